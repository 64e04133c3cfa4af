/*
 * Describes a file by id, name, path and URL, along with the user and message it belongs to and a
 * read marker. Access is split: userId, msgId and fileName can only be set, path and url can only
 * be read, fileId can be set and read, and msgIds and readed have no accessor.
 */
package cn.soldalix.groups.logic.transport.data;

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

    // Values the callers read and write by these names.
    private String fileId;
    private String fileName;
    private String path;
    private String url;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }
}
