package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class ConsumeSetsResp extends BaseResp {
    private ConsumeSets consumeSets;

    public void setConsumeSets(ConsumeSets consumeSets) {
        this.consumeSets = consumeSets;
    }

    public static class ConsumeSets implements Serializable {
        private Long defaultOnceLimit;
        private String schoolId;
        private Long studentDayLimit;
        private Long teacherDayLimit;
        private Long teacherOnceLimit;

        public void setDefaultOnceLimit(Long defaultOnceLimit) {
            this.defaultOnceLimit = defaultOnceLimit;
        }

        public void setSchoolId(String schoolId) {
            this.schoolId = schoolId;
        }

        public void setStudentDayLimit(Long studentDayLimit) {
            this.studentDayLimit = studentDayLimit;
        }

        public void setTeacherDayLimit(Long teacherDayLimit) {
            this.teacherDayLimit = teacherDayLimit;
        }

        public void setTeacherOnceLimit(Long teacherOnceLimit) {
            this.teacherOnceLimit = teacherOnceLimit;
        }

    }
}
