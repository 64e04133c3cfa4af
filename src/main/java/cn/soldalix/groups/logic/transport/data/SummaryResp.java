package cn.soldalix.groups.logic.transport.data;

public class SummaryResp extends BaseResp {
    private String messageId;

    public String getMessageId() {
        return messageId;
    }

}
