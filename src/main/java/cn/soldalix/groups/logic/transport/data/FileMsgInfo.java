/*
 * Describes a file message by message id, file id, name and creation time; only the name and
 * message id are exposed.
 */
package cn.soldalix.groups.logic.transport.data;

public class FileMsgInfo {
    private Long msgId;
    private String fileId;
    private String fileName;
    private String createTime;

    public String getFileName() {
        return fileName;
    }

    public Long getMsgId() {
        return msgId;
    }
}
