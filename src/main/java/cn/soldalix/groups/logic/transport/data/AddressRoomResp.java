/*
 * Holds a parsed server reply with room entries, address-date entries and address data lists. It
 * also defines a Room entry type that converts itself to and from JSON through the shared Gson
 * from GsonUtil. Each list stays null when its key is absent from the reply.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class AddressRoomResp extends BaseResp {
    public static class Room {
        private Long id;
        private String name;
        private String status;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStatus() {
            return status;
        }

        /**
         * Returns null instead of throwing when Gson rejects the text, so callers must null-check
         * the result.
         */
        public static Room parseJson(String json) {
            try {
                return GsonUtil.getGson().fromJson(json, Room.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Serializes the entry's non-transient fields; any failure is printed and becomes a null
         * result.
         */
        public String toJsonString() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Pairs a group id with one AddressDate; both fields are private and have no accessors here.
     */
    public static class AddressDateRequest {
        private String groupId;
        private AddressDate addressDate;
    }

    public List<AddressDate> addressDates;

    public List<AddressDate> getAddressDates() {
        return addressDates;
    }

    private List<Room> rooms;

    public List<Room> getRooms() {
        return rooms;
    }

    private List<AddressData> list;

    public List<AddressData> getList() {
        return list;
    }
}
