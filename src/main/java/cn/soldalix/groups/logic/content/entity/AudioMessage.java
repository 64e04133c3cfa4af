package cn.soldalix.groups.logic.content.entity;

/**
 * An audio chat message and its attachment, as the chat plays it: the message id, the file
 * (local path once downloaded, else the remote file id), the message time and the download state.
 */
public class AudioMessage {

    private String msgId;
    private String localPath;
    private String fileId;
    private long time;
    private String attachmentId;
    private int downloadProgress;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    /** The attachment's local status: how far its download got. */
    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }
}
