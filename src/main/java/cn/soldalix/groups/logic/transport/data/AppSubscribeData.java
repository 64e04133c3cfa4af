/*
 * Wraps subscription use records, either one record or a list, each filled through write-only
 * setters. Neither class offers a getter.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class AppSubscribeData extends BaseResp {

    /**
     * A single record, beside the useRecords list; the two fields are independent and both stay
     * null until set.
     */
    private JallaNiaRegistItem useRecord;

    private List<JallaNiaRegistItem> useRecords;

    public void setUseRecord(JallaNiaRegistItem useRecord) {
        this.useRecord = useRecord;
    }

    public void setUseRecords(List<JallaNiaRegistItem> useRecords) {
        this.useRecords = useRecords;
    }

    public static class JallaNiaRegistItem {
        public Long userId;
        private String groupId;
        private String msgId;
        private String appType;
        private Integer type;

        public String extension;

        /**
         * Takes a primitive int and boxes it into the Integer field, so once set the type is never
         * null.
         */
        public void setType(int type) {
            this.type = type;
        }

        public void setAppType(String appType) {
            this.appType = appType;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

    }
}
