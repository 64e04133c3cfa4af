/*
 * Holds an image's local file URI and an optional message JSON, and can move by Java serialization
 * or as an Android Parcel, where CREATOR rebuilds it through the Parcel constructor.
 */
package cn.soldalix.groups.logic.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Image implements Serializable, Parcelable {

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {

        @Override
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
    /**
     * 本地文件URI
     */
    private String localUri;

    /**
     * 消息体
     */
    private String msgJson;

    public Image() {
    }

    public Image(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLocalUri() {
        return localUri;
    }

    public String getMsgJson() {
        return msgJson;
    }

    /**
     * Reads only localUri, matching the single string writeToParcel writes. msgJson does not
     * travel through a Parcel and is null after unparcelling.
     */
    protected void readFromParcel(Parcel in) {
        localUri = in.readString();
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    public void setMsgJson(String msgJson) {
        this.msgJson = msgJson;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localUri);
    }
}
