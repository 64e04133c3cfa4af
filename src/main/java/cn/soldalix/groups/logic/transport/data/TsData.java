/*
 * Response with a ts value, plus a nested TypeQueryParams filled only through setters.
 */
package cn.soldalix.groups.logic.transport.data;

public class TsData extends BaseResp {
    private Long ts;

    public Long getTs() {
        return ts;
    }


    /**
     * All six fields are private strings with setters and no getters, so nothing in this class
     * reads them back.
     */
    public static class TypeQueryParams {
        /**
         * 用户id
         */
        private String userId;
        private String type;
        /**
         * 群id
         */
        private String groupId;

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        /**
         * recipientId, sender and categoryId sit next to userId, type and groupId, and each field
         * gets its own setter.
         */
        private String recipientId;
        private String sender;
        private String categoryId;

        public void setRecipientId(String recipientId) {
            this.recipientId = recipientId;
        }

        public void setSender(String sender) {
            this.sender = sender;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }
    }

}
