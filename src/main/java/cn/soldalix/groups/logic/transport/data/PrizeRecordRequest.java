/*
 * Request body wrapping one PrizeRecord of userId, groupId and prizeId, filled through setters.
 */
package cn.soldalix.groups.logic.transport.data;

public class PrizeRecordRequest {
    private PrizeRecord record;

    public void setRecord(PrizeRecord record) {
        this.record = record;
    }


    public static class PrizeRecord {
        private String userId;
        private String groupId;
        /**
         * A primitive long, so an unset prizeId is 0 rather than null.
         */
        private long prizeId;


        public void setPrizeId(long prizeId) {
            this.prizeId = prizeId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }
}
