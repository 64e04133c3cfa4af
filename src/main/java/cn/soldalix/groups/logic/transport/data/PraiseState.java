package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class PraiseState implements Serializable {
    private Long replyId;
    private String state;

    public Long getReplyId() {
        return replyId;
    }

    public String getState() {
        return state;
    }

}
