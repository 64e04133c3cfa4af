package cn.soldalix.groups.logic.transport.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AttendanceInnerEntinty extends BaseResp {

    public List<WorkAttendanceWifi> workAttendanceWifis;

    public WorkAttendance workAttendance;

    public static class WorkAttendance {
        // 备注信息
        public String remark;
        public String id;
    }

    /**
     * The write order in writeToParcel must match the read order in the Parcel constructor field
     * for field. A new field needs both.
     */
    public static class WorkAttendanceWifi implements Parcelable {

        // 信息主键
        public Long id;

        public String schoolId;

        public String groupId;

        public String wifiName;

        public String wifiAddr;

        public String createTime;

        public String method;

        /**
         * No-arg constructor for building the object outside a Parcel.
         */
        public WorkAttendanceWifi() {
        }

        @Override
        public int describeContents() {
            // No file descriptors are written.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeValue is used so a null id survives; writeLong cannot carry null.
            dest.writeValue(this.id);
            dest.writeString(this.schoolId);
            dest.writeString(this.groupId);
            dest.writeString(this.wifiName);
            dest.writeString(this.wifiAddr);
            dest.writeString(this.createTime);
            dest.writeString(this.method);
        }

        protected WorkAttendanceWifi(Parcel in) {
            // Returns null when a null id was written.
            this.id = (Long) in.readValue(Long.class.getClassLoader());
            this.schoolId = in.readString();
            this.groupId = in.readString();
            this.wifiName = in.readString();
            this.wifiAddr = in.readString();
            this.createTime = in.readString();
            this.method = in.readString();
        }

        public static final Parcelable.Creator<WorkAttendanceWifi> CREATOR = new Parcelable.Creator<WorkAttendanceWifi>() {
            @Override
            public WorkAttendanceWifi createFromParcel(Parcel source) {
                return new WorkAttendanceWifi(source);
            }

            @Override
            public WorkAttendanceWifi[] newArray(int size) {
                return new WorkAttendanceWifi[size];
            }
        };
    }

}
