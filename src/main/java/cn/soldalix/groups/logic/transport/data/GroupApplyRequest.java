/*
 * Request body for an application on a group: top-level groupId and userId plus one ApplyDetail
 * with a type, a date range, and from/to user, cell and course ids. Every member is set through
 * setters, and none is read back here.
 */
package cn.soldalix.groups.logic.transport.data;

public class GroupApplyRequest {

    private String groupId;
    private String userId;
    private ApplyDetail apply;

    public void setApply(ApplyDetail apply) {
        this.apply = apply;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * A non-static inner class, so an ApplyDetail can only be created through an existing
     * GroupApplyRequest, as outer.new ApplyDetail(). Its own groupId is separate from the outer
     * one and must be set on its own.
     */
    public class ApplyDetail {
        private String type;
        private String startDate;
        private String endDate;
        private String groupId;
        private String fromUserId;
        private String fromCellId;
        private String toUserId;
        private String toCellId;
        private String toCourseId;

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public void setFromCellId(String fromCellId) {
            this.fromCellId = fromCellId;
        }

        public void setFromUserId(String fromUserId) {
            this.fromUserId = fromUserId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public void setToCellId(String toCellId) {
            this.toCellId = toCellId;
        }

        public void setToCourseId(String toCourseId) {
            this.toCourseId = toCourseId;
        }

        public void setToUserId(String toUserId) {
            this.toUserId = toUserId;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * fromPoint and toPoint have no setters in this class.
         */
        private String fromPoint;
        private String toPoint;
    }

}
