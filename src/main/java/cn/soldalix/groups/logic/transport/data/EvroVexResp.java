package cn.soldalix.groups.logic.transport.data;

import android.os.Parcel;
import android.os.Parcelable;

import cn.soldalix.groups.ui.base.KeyValueItem;

import java.io.Serializable;
import java.util.List;

public class EvroVexResp extends BaseResp {
    private int currentPage;
    public List<Device> devices;
    public List<EvroVexResp.GroupInfo> groups;
    private boolean hasNextPage;
    public List<Message> messages;
    public List<MetaData> metaDatas;
    public List<EvroVexResp.Recording> recordings;
    public TemplatePageResp.Template template;
    public List<TemplatePageResp.Template> templates;
    public List<EvroVexResp.UserInfo2> userInfos;
    public List<ProtocolAccount> visionCameraProtocolAccounts;
    public List<EvroVexResp.Place> visionPlaces;

    public int getCurrentPage() {
        return currentPage;
    }

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    public static class AddressItem implements Serializable {
        public String address;
        public String name;

        public AddressItem() {
        }

        public AddressItem(String address, String name) {
            this.address = address;
            this.name = name;
        }
    }

    /**
     * A camera. One found on the network is known by its device id (kept as the name) and its
     * address; two devices with the same address are the same device.
     */
    public static class Device extends KeyValueItem implements Serializable, Parcelable {
        public String channel;
        public Long id;
        public String localAddress;
        public String name;
        public String protocolId;
        public String protocolName;
        public Integer sort;
        public String status;

        public Device() {
        }

        public Device(String name, String localAddress) {
            this.name = name;
            this.localAddress = localAddress;
        }

        protected Device(Parcel in) {
            channel = in.readString();
            id = (Long) in.readValue(Long.class.getClassLoader());
            localAddress = in.readString();
            name = in.readString();
            protocolId = in.readString();
            protocolName = in.readString();
            sort = (Integer) in.readValue(Integer.class.getClassLoader());
            status = in.readString();
        }

        @Override
        public String getKey() {
            return name;
        }

        @Override
        public String getValue() {
            return localAddress;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Device)) {
                return false;
            }
            String address = ((Device) o).localAddress;
            return localAddress == null ? address == null : localAddress.equals(address);
        }

        @Override
        public int hashCode() {
            return localAddress == null ? 0 : localAddress.hashCode();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(channel);
            dest.writeValue(id);
            dest.writeString(localAddress);
            dest.writeString(name);
            dest.writeString(protocolId);
            dest.writeString(protocolName);
            dest.writeValue(sort);
            dest.writeString(status);
        }

        public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
            @Override
            public Device createFromParcel(Parcel in) {
                return new Device(in);
            }

            @Override
            public Device[] newArray(int size) {
                return new Device[size];
            }
        };
    }

    public static class GroupInfo extends KeyValueItem implements Serializable {
        public String cid;
        public String description;
        public String extension;
        public String groupId;
        public String name;
        public String userId;

        @Override
        public String getKey() {
            return name;
        }

        @Override
        public String getValue() {
            return description;
        }
    }

    public static class Place implements Serializable {
        public String centralControlAddress;
        public List<EvroVexResp.Device> devices;
        public Long id;
        public String name;
        public Long placeId;
        public String quality;
        public String recordingServerAddress;
        public String schoolId;
        public String screenAddress;
        public String status;
        public String streamingServerAddress;
        private String value;

        public String getValue() {
            return value;
        }

    }

    public static class ProtocolAccount implements Serializable {
        public String account;
        public Long id;
        public String name;
        public String password;
        public String protocolType;
    }

    public static class Recording implements Serializable, monitoring.MonitoringListFragment.MonitoringItem {
        public String cover;
        public Long duration;
        public String groupId;
        public Long id;
        public Long placeId;
        public String pushUrl;
        public String schoolId;
        public String startTime;

        /**
         * A recording has no title of its own; it is listed by its start time.
         */
        @Override
        public String getName() {
            return startTime;
        }

        @Override
        public String getCover() {
            return cover;
        }
    }

    public static class UserInfo2 implements Serializable {
        public String avatar;
        public String name;
    }
}
