/*
 * Response listing prize records, each with a status, logo, name and creation time read through
 * getters.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class PrizeRecordResp extends BaseResp {

    private List<PrizeRecord> records;

    public List<PrizeRecord> getRecords() {
        return records;
    }

    /**
     * A non-static inner class, so each record is tied to an enclosing PrizeRecordResp instance.
     */
    public class PrizeRecord {
        /**
         * id has no getter, so it is reachable only by reflection.
         */
        private Long id;

        private String status;

        private String prizeLogo;

        private String createTime;

        private String prizeName;

        public String getCreateTime() {
            return createTime;
        }

        public String getPrizeLogo() {
            return prizeLogo;
        }

        public String getPrizeName() {
            return prizeName;
        }

        public String getStatus() {
            return status;
        }
    }
}
