/*
 * Media file record with id, type, file id, name, read marker and extension, plus a local flag for
 * hiding the five-second tip. The id and read marker have chaining setters that return the same
 * instance.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 媒体文件
 */
@SuppressWarnings({"unused"})
public class MediaFile2 {
    private String id;
    private String type;
    private String fileId;
    private String fileName;
    // Stored as a String, not a boolean, so callers compare its text rather than test it directly.
    private String readed;
    private String extension;
    // Defaults to false; with no setter, it changes only through reflection such as
    // deserialization.
    private boolean isHideFiveSecTips; //用于隐藏5秒的提示信息

    // Returns this so setId and setReaded can be chained on one instance.
    public MediaFile2 setId(String id) {
        this.id = id;
        return this;
    }

    public MediaFile2 setReaded(String readed) {
        this.readed = readed;
        return this;
    }


    public String getExtension() {
        return extension;
    }


    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getId() {
        return id;
    }

    public String getReaded() {
        return readed;
    }

    public String getType() {
        return type;
    }

    public boolean isHideFiveSecTips() {
        return isHideFiveSecTips;
    }

}
