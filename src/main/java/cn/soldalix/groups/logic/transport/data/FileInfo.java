package cn.soldalix.groups.logic.transport.data;

/**
 * Only userId and msgId can be set here. msgIds and readed stay null.
 */
public class FileInfo {

    private String userId;
    private String msgId;
    private String[] msgIds ;
    private String readed;

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
