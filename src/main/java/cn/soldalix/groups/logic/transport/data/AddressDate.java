package cn.soldalix.groups.logic.transport.data;

public class AddressDate {
    private String msgId;
    private String timeText;

    public String getTimeText() {
        return timeText;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

}
