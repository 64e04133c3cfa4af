package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class LeaveMessageData extends Message {
    private String clientMsgId;
    private String groupNumber;
    private List<LeaveTime> leaveTimes;
    private String localId;
    private String messageType;
    private List<PraiseInfo> praiseInfos;
    private List<PraiseInfo> receivers;

    public String getLocalId() {
        return localId;
    }

    public List<PraiseInfo> getPraiseInfos() {
        return praiseInfos;
    }

    public void setClientMsgId(String clientMsgId) {
        this.clientMsgId = clientMsgId;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public void setLeaveTimes(List<LeaveTime> leaveTimes) {
        this.leaveTimes = leaveTimes;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setPraiseInfos(List<PraiseInfo> praiseInfos) {
        this.praiseInfos = praiseInfos;
    }

    public void setReceivers(List<PraiseInfo> receivers) {
        this.receivers = receivers;
    }

    public static class LeaveTime implements Serializable {
        private String name;
        private String type;

        public void setName(String name) {
            this.name = name;
        }

        public void setType(String type) {
            this.type = type;
        }

    }
}
