package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class CoursePushPayload extends BaseResp {
    public String appType;
    public CoursePush coursePush;

    public static class CoursePush {
        public List<GradeSetting> gradeSettings;
        public String grades;
        public String groupId;
        public Long id;
        public String ispush;
        public String week;
        public List<WeekSetting> weekSettings;

        public static class GradeSetting {
            public Integer isSelect;
            public String name;
            public String value;
        }

        public static class WeekSetting {
            public Long id;
            public Integer isSelect;
            public String name;
        }
    }
}
