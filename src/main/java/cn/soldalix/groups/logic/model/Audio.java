/*
 * Carries an audio clip's local file URI, its duration and an optional message JSON, and can move
 * between components by Java serialization or as an Android Parcel. CREATOR rebuilds instances
 * through the Parcel constructor, which reads fields back in the order writeToParcel wrote them.
 */
package cn.soldalix.groups.logic.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Audio implements Serializable, Parcelable {

    public static final Parcelable.Creator<Audio> CREATOR = new Parcelable.Creator<Audio>() {

        @Override
        public Audio createFromParcel(Parcel source) {
            return new Audio(source);
        }

        @Override
        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };
    /**
     * 本地文件URI
     */
    private String localUri;

    /**
     * 时长
     */
    private long duration;

    /**
     * 消息体
     */
    private String msgJson;

    public Audio() {
    }

    public Audio(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getDuration() {
        return duration;
    }

    public String getLocalUri() {
        return localUri;
    }

    public String getMsgJson() {
        return msgJson;
    }

    /**
     * Reads must follow the order writeToParcel writes, a string then a long. msgJson is not in
     * the parcel and stays null on the receiving side.
     */
    protected void readFromParcel(Parcel in) {
        localUri = in.readString();
        duration = in.readLong();
    }

    public void setDuration(long duration) {
        this.duration = duration;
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
        dest.writeLong(duration);
    }
}
