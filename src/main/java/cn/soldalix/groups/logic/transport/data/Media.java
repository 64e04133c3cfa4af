package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * Attachment metadata, mapped by Gson by field name. Absent keys leave fields null, except
 * downLoadCount.
 */
public class Media extends BaseData {
    private Long id;
    private Long duration;
    private String fileId;
    private String fileName;
    /**
     * Size is stored as text and is not parsed here.
     */
    private String size;
    /**
     * Gson uses the field name, so this is read and written under the key "_localFileSize". The
     * accessors drop the underscore and do not change that key.
     */
    private String _localFileSize;
    private String type;
    private String extension;
    private String extensionType;
    private String description;
    private String modifyTime;
    private String createTime;
    /**
     * A primitive, so it reads 0 when the key is absent.
     */
    private int downLoadCount;
    private String remark;
    private Long watchTime;
    private Long msgId;

    /**
     * Returns null on malformed JSON, printing the stack trace rather than throwing.
     */
    public static Media fromJson(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, Media.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setWatchTime(Long watchTime) {
        this.watchTime = watchTime;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getDescription() {
        return description;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getDownLoadCount() {
        return downLoadCount;
    }

    public void setLocalFileSize(String localFileSize) {
        this._localFileSize = localFileSize;
    }

    public Long getDuration() {
        return duration;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getId() {
        return id;
    }

    public String getExtension() {
        return extension;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getExtensionType() {
        return extensionType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLocalFileSize() {
        return _localFileSize;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public Long getMsgId() {
        return msgId;
    }

    public String getRemark() {
        return remark;
    }

    public String getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    public Long getWatchTime() {
        return watchTime;
    }

    /**
     * Returns null if serialization fails. Callers must handle null even though the object itself
     * exists.
     */
    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
