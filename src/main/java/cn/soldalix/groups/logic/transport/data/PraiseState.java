package cn.soldalix.groups.logic.transport.data;

public class PraiseState {
    private boolean replyId;
    private String state;

    public boolean getReplyId() {
        return replyId;
    }

    public String getState() {
        return state;
    }

}
