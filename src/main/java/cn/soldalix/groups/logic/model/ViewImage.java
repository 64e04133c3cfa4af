/*
 * Describes one image for an external viewer: its source, local, thumbnail and server locations
 * with their sizes, an attachment id, a fallback drawable resource, a file name and a has-original
 * flag. It crosses component boundaries as an Android Parcel, where the Parcel constructor reads
 * the eleven fields in exactly the order writeToParcel writes them. The extra caller values
 * declared after writeToParcel are held only in memory and are not parcelled: corrected size and
 * URL, edited path, file id, initial size, path, preview name and thumbnail URL.
 */
package cn.soldalix.groups.logic.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 外部浏览图片（缩略图、原始）
 */
public class ViewImage implements Parcelable {

    public static final Parcelable.Creator<ViewImage> CREATOR = new Parcelable.Creator<ViewImage>() {

        @Override
        public ViewImage createFromParcel(Parcel source) {
            return new ViewImage(source);
        }

        @Override
        public ViewImage[] newArray(int size) {
            return new ViewImage[size];
        }
    };

    /**
     * 原始URL
     */
    private String sourceImgUri;

    /**
     * 原始的大小
     */
    private long sourceImgSize;

    /**
     * 本地缩略图URI
     */
    private String thumbLocalUri;

    /**
     * 本地URI
     */
    private String localUri;

    /**
     * 服务器URL
     */
    private String remoteUri;

    /**
     * 服务器的大小
     */
    private long remoteSize;

    /**
     * 附件ID索引值
     */
    private long attachmentId;

    /**
     * 图片资源
     */
    private int drawableResId;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 文件大小
     */
    private long size;

    /**
     * 是否有大图标识
     */
    private String hasOriginal;

    /**
     * Leaves every field at its default, for callers that fill the object through setters.
     */
    public ViewImage() {
    }

    /**
     * The read order is fixed: string, long, string, string, string, long, long, int, string,
     * long, string. Adding or moving a field here without the same change in writeToParcel shifts
     * every later read onto the wrong value or type. The extra fields declared below stay null
     * after unparcelling.
     */
    public ViewImage(Parcel source) {
        sourceImgUri = source.readString();
        sourceImgSize = source.readLong();
        thumbLocalUri = source.readString();
        localUri = source.readString();
        remoteUri = source.readString();
        remoteSize = source.readLong();
        attachmentId = source.readLong();
        drawableResId = source.readInt();
        fileName = source.readString();
        size = source.readLong();
        hasOriginal = source.readString();
    }

    /**
     * Sets only the local and server locations and the attachment id. The sizes and drawableResId
     * start at 0 and the other strings at null.
     */
    public ViewImage(String localUri, String remoteUri, long attachmentId) {
        this.localUri = localUri;
        this.remoteUri = remoteUri;
        this.attachmentId = attachmentId;
    }

    public long getAttachmentId() {
        return attachmentId;
    }

    public void setDrawableResId(int drawableResId) {
        this.drawableResId = drawableResId;
    }

    public void setAttachmentId(long attachmentId) {
        this.attachmentId = attachmentId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    public void setRemoteSize(long remoteSize) {
        this.remoteSize = remoteSize;
    }

    /**
     * hasOriginal is a String rather than a boolean and is parcelled as a string, so null, empty
     * and any text value all survive a round trip unchanged.
     */
    public void setHasOriginal(String hasOriginal) {
        this.hasOriginal = hasOriginal;
    }

    public String getFileName() {
        return fileName;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    public String getLocalUri() {
        return localUri;
    }

    public void setSourceImgSize(long sourceImgSize) {
        this.sourceImgSize = sourceImgSize;
    }

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getRemoteSize() {
        return remoteSize;
    }

    public void setSourceImgUri(String sourceImgUri) {
        this.sourceImgUri = sourceImgUri;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public void setThumbLocalUri(String thumbLocalUri) {
        this.thumbLocalUri = thumbLocalUri;
    }

    public long getSize() {
        return size;
    }

    public long getSourceImgSize() {
        return sourceImgSize;
    }

    public String getSourceImgUri() {
        return sourceImgUri;
    }

    public String getThumbLocalUri() {
        return thumbLocalUri;
    }

    /**
     * Each write pairs with the read at the same position in the Parcel constructor. For example,
     * drawableResId is the eighth value, an int between attachmentId and fileName.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sourceImgUri);
        dest.writeLong(sourceImgSize);
        dest.writeString(thumbLocalUri);
        dest.writeString(localUri);
        dest.writeString(remoteUri);
        dest.writeLong(remoteSize);
        dest.writeLong(attachmentId);
        dest.writeInt(drawableResId);
        dest.writeString(fileName);
        dest.writeLong(size);
        dest.writeString(hasOriginal);
    }

    // Values the callers read and write by these names.
    private Long correctSize;
    private String correctUrl;
    private String editedPath;
    private String fileId;
    /**
     * These boxed Longs, like correctSize, start as null rather than 0. Unboxing getInitialSize or
     * getCorrectSize before either is set throws NullPointerException.
     */
    private Long initialSize;
    private String path;
    private String previewFileName;
    private String thumbUrl;

    public Long getCorrectSize() {
        return correctSize;
    }

    public void setCorrectSize(Long correctSize) {
        this.correctSize = correctSize;
    }

    public String getCorrectUrl() {
        return correctUrl;
    }

    public void setCorrectUrl(String correctUrl) {
        this.correctUrl = correctUrl;
    }

    public String getEditedPath() {
        return editedPath;
    }

    public void setEditedPath(String editedPath) {
        this.editedPath = editedPath;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public Long getInitialSize() {
        return initialSize;
    }

    public void setInitialSize(Long initialSize) {
        this.initialSize = initialSize;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPreviewFileName(String previewFileName) {
        this.previewFileName = previewFileName;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
}
