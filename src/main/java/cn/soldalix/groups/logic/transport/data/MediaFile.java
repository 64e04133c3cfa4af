/*
 * Describes one media file, with its ID, name, type, remark and read count exposed through
 * getters; readed has no getter.
 */
package cn.soldalix.groups.logic.transport.data;

public class MediaFile {

    private String type;
    /**
     * Integer, so it is null when unset, and unboxing it into an int throws.
     */
    private Integer readCount;
    private String readed;
    private String fileId;
    private String fileName;
    private String remark;

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public Integer getReadCount() {
        return readCount;
    }

    public String getRemark() {
        return remark;
    }

    public String getType() {
        return type;
    }
}
