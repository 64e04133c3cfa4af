/*
 * Carries an evaluation summary reply: a remark and a list of per-category member statistics, each
 * with a logo, name, count and value. MemberIdentity and ItemStat are plain id holders whose
 * fields are all strings, each with a getter and a setter.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class EvaluationSummaryResp extends BaseResp {

    public String remark;

    /**
     * A non-static inner class, so creating one with new needs an enclosing EvaluationSummaryResp.
     * Of its fields, only categoryLogo, categoryName, count and value can be read here.
     */
    public class EvaluationMember {

        private Long userId;
        private Long id;

        private String categoryLogo;

        /**
         * A boxed Integer that may be null, so callers that unbox it must check it first.
         */
        private Integer count;

        private Long categoryId;

        private String categoryName;

        private String value;

        private String groupId;

        private String extension;

        public String getCategoryLogo() {
            return categoryLogo;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public Integer getCount() {
            return count;
        }

        public String getValue() {
            return value;
        }
    }

    public static class MemberIdentity {
        private String groupNumber;
        private String studentId;
        private String userId;

        public String getGroupNumber() {
            return groupNumber;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public String getStudentId() {
            return studentId;
        }

        public void setStudentId(String studentId) {
            this.studentId = studentId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

    }

    /**
     * The ids a class-group request was made for, handed back with its reply.
     */
    public static class ItemStat {
        private String userId;
        private String schoolId;
        private String targetId;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getSchoolId() {
            return schoolId;
        }

        public void setSchoolId(String schoolId) {
            this.schoolId = schoolId;
        }

        public String getTargetId() {
            return targetId;
        }

        public void setTargetId(String targetId) {
            this.targetId = targetId;
        }
    }

    /**
     * Returns the list field itself, not a copy, so a caller's edits change this reply; it is null
     * until filled.
     */
    public List<EvaluationMember> getItemStatistics() {
        return itemStatistics;
    }

    private List<EvaluationMember> itemStatistics;

}
