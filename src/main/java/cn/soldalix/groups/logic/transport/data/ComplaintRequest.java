/*
 * Write-only request body for a complaint tied to a message. The caller fills msgId, msgType,
 * refId, type, reason and sender through setters, and nothing in this class reads them back.
 */
package cn.soldalix.groups.logic.transport.data;

public class ComplaintRequest {

    private String msgId;
    private String msgType;
    private String refId;
    private String complainType;
    private String fromUserId;
    private String complainReason;

    public void setComplainReason(String complainReason) {
        this.complainReason = complainReason;
    }

    public void setComplainType(String complainType) {
        this.complainType = complainType;
    }

    /**
     * The parameter is named userId but it is stored in fromUserId.
     */
    public void setFromUserId(String userId) {
        this.fromUserId = userId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }


}
