package cn.soldalix.groups.logic.transport.data;

public class CoursePushPayload {
    public static class CoursePush {
        public static class GradeSetting {
        }
        public static class WeekSetting {
        }
    }
}
