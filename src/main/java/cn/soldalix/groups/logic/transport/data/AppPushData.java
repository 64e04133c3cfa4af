/*
 * Carries a course push setting: the outer object adds an app type to one nested CoursePush. That
 * push holds its schedule both as flat strings and as lists of week and grade entries. All fields
 * are public and are read or written directly, with no accessors.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class AppPushData extends BaseResp {

    public CoursePush coursePush;
    public String appType;

    public static class CoursePush {
        public Long id;

        public String groupId;
        public String type;
        public String time;
        public Integer isAccept;
        public Integer lastRecordId;
        public Integer schoolId;
        public Integer courseId;
        public String weekNames;
        public Integer pushCount;
        public String week;
        public String grades;
        public Integer frequency;
        public String ispush;
        public String appType;

        /**
         * Week and grade choices arrive as entry lists, and each entry marks its choice with an
         * int isSelect rather than a boolean.
         */
        public List<WeekSetting> weekSettings;
        public List<GradeSetting> gradeSettings;

        public static class WeekSetting {
            public String name;
            public int isSelect;
            public int id;
            public String type;
        }

        public static class GradeSetting {
            public String name;
            public String value;
            public int isSelect;
        }
    }
}
