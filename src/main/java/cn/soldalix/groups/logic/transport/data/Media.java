/*
 * Describes one media attachment. Server fields such as fileId, size, duration and timestamps come
 * from JSON through fromJson. A larger set of local file, upload and display fields sits beside
 * them and is written out by toJson as well. Every field is private and reached through getters
 * and setters; the remote-uri pair is another name for fileId. Both JSON helpers print the stack
 * trace and return null on failure instead of throwing.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * Extends BaseData, so Gson also fills and writes the inherited fields.
 */
public class Media extends BaseData {
    /**
     * Boxed, so it is null when the JSON carries no id.
     */
    private Long id;
    private Long duration;
    private String fileId;
    private String fileName;
    /**
     * Kept as text, not as a number. The separate local size is stored in _localFileSize, which is
     * reached only through getLocalFileSize and setLocalFileSize.
     */
    private String size;
    private String _localFileSize;
    private String type;
    private String extension;
    private String extensionType;
    private String description;
    private String modifyTime;
    private String createTime;
    /**
     * A primitive with no setter, so only deserialization sets it, and it reads 0 when the JSON
     * omits it.
     */
    private int downLoadCount;
    private String remark;
    private Long watchTime;
    /**
     * Has a getter but no setter in this class, so only Gson fills it.
     */
    private Long msgId;

    /**
     * Prints the stack trace and returns null for text Gson cannot parse; a null json also gives
     * null.
     */
    public static Media fromJson(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, Media.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A bare null literal matches both setDuration overloads and does not compile, so cast it to
     * Long or String.
     */
    public void setDuration(Long duration) {
        this.duration = duration;
    }

    /**
     * Parses decimal text with Long.valueOf: "1500" becomes 1500L and null stays null. Text such
     * as "" or "1.5" throws NumberFormatException to the caller, since nothing here catches it.
     */
    public void setDuration(String duration) {
        this.duration = duration == null ? null : Long.valueOf(duration);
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
     * Writes every non-static field, including the local file, upload and display fields below, so
     * JSON built here carries local paths and flags along with server data. If Gson fails, it
     * prints the stack trace and returns null.
     */
    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Local file, upload and display state the attachment code reads and writes by these names.
    private String attachmentFlag;
    private String contentType;
    private Long downloadRate;
    private String extra;
    private String extraType;
    /**
     * Flags and statuses here are all free-form strings; this class never checks their values.
     */
    private String fileFlag;
    private String filePath;
    private String fileType;
    private String flag;
    /**
     * Boxed, so null means no size was recorded rather than 0.
     */
    private Integer height;
    private String local;
    private String localFlag;
    /**
     * Several location fields sit side by side: path, filePath, localPath, localUri, uri, url and
     * remoteUrl. Each is its own field, and setting one does not update the others, unlike the
     * remote-uri alias of fileId.
     */
    private String localPath;
    private String localStatus;
    private String localUri;
    private String mediaKind;
    private String mediaType;
    private String mimeType;
    private String operation;
    private Long ownerId;
    private String path;
    /**
     * Boxed like writeTime and downloadRate, so each stays null until something sets it.
     */
    private Long playTime;
    private String previewFileName;
    private String recordId;
    private String remoteUrl;
    private String sort;
    private String status;
    private String thumbnail;
    private String updateTime;
    private String uploadFlag;
    private String uri;
    private String url;
    private Integer width;
    private Long writeTime;

    public String getAttachmentFlag() {
        return attachmentFlag;
    }

    public void setAttachmentFlag(String attachmentFlag) {
        this.attachmentFlag = attachmentFlag;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Long getDownloadRate() {
        return downloadRate;
    }

    public void setDownloadRate(Long downloadRate) {
        this.downloadRate = downloadRate;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtraType() {
        return extraType;
    }

    public void setExtraType(String extraType) {
        this.extraType = extraType;
    }

    public String getFileFlag() {
        return fileFlag;
    }

    public void setFileFlag(String fileFlag) {
        this.fileFlag = fileFlag;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public String getLocalFlag() {
        return localFlag;
    }

    public void setLocalFlag(String localFlag) {
        this.localFlag = localFlag;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalStatus() {
        return localStatus;
    }

    public void setLocalStatus(String localStatus) {
        this.localStatus = localStatus;
    }

    public String getLocalUri() {
        return localUri;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    public String getMediaKind() {
        return mediaKind;
    }

    public void setMediaKind(String mediaKind) {
        this.mediaKind = mediaKind;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getPlayTime() {
        return playTime;
    }

    public void setPlayTime(Long playTime) {
        this.playTime = playTime;
    }

    public String getPreviewFileName() {
        return previewFileName;
    }

    public void setPreviewFileName(String previewFileName) {
        this.previewFileName = previewFileName;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    /**
     * Returns fileId, not remoteUrl or uri, so getFileId and getRemoteUri always return the same
     * value.
     */
    public String getRemoteUri() {
        return fileId;
    }

    /**
     * Overwrites fileId, so setting either name changes both: setRemoteUri("abc") makes getFileId
     * return "abc".
     */
    public void setRemoteUri(String remoteUri) {
        this.fileId = remoteUri;
    }

    /**
     * Separate from getRemoteUri despite the similar name; it has its own field and is not tied to
     * fileId.
     */
    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getUploadFlag() {
        return uploadFlag;
    }

    public void setUploadFlag(String uploadFlag) {
        this.uploadFlag = uploadFlag;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Long getWriteTime() {
        return writeTime;
    }

    public void setWriteTime(Long writeTime) {
        this.writeTime = writeTime;
    }
}
