/*
 * Response holding one set of user counts for parents, students, inactive users, all users and
 * teachers.
 */
package cn.soldalix.groups.logic.transport.data;

@SuppressWarnings("unused")
public class UserStatResp extends BaseResp {

    private UserStatistics userStatistics;

    public UserStatistics getUserStatistics() {
        return userStatistics;
    }

    /**
     * Counts are Integer wrappers, so a missing count is null and unboxing it into an int throws
     * NullPointerException.
     */
    public class UserStatistics {
        private Integer parentCount;
        private Integer studentCount;
        private Integer unActiveCount;
        private Integer userCount;
        private Integer teacherCount;

        public Integer getParentCount() {
            return parentCount;
        }

        public Integer getStudentCount() {
            return studentCount;
        }

        public Integer getUnActiveCount() {
            return unActiveCount;
        }

        public Integer getUserCount() {
            return userCount;
        }

        public Integer getTeacherCount() {
            return teacherCount;
        }
    }
}
