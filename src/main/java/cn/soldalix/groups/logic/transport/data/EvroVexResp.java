package cn.soldalix.groups.logic.transport.data;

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

    public static class Device implements Serializable {
        public String channel;
        public Long id;
        public String localAddress;
        public String name;
        public String protocolId;
        public String protocolName;
        public Integer sort;
        public String status;
    }

    public static class GroupInfo implements Serializable {
        public String cid;
        public String description;
        public String extension;
        public String groupId;
        public String name;
        public String userId;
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
