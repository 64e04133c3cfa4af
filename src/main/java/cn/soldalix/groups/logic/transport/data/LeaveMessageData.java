package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class LeaveMessageData extends Message {
    private String clientMsgId;
    private List<LeaveTime> leaveTimes;
    private List<PraiseInfo> receivers;

    public void setClientMsgId(String clientMsgId) {
        this.clientMsgId = clientMsgId;
    }

    public void setLeaveTimes(List<LeaveTime> leaveTimes) {
        this.leaveTimes = leaveTimes;
    }

    public void setReceivers(List<PraiseInfo> receivers) {
        this.receivers = receivers;
    }

    public static class LeaveTime implements Serializable {
        private String name;
        private String type;
        private String number;

        public void setName(String name) {
            this.name = name;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setNumber(String number) {
            this.number = number;
        }

    }
}
