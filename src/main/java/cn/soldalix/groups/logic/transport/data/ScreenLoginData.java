/*
 * A screen login result moves between JSON text and objects through the shared Gson instance.
 * ScreenLoginData carries the access token, QR code, places, categories, a record, the user and
 * the screen, and both the outer class and ScreenInfo have their own parseJson and toJsonString.
 * ScreenInfo can therefore be parsed, changed through its setters and re-serialized on its own,
 * and the result attached back with setScreen. Every conversion catches any exception, prints it
 * and returns null.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class ScreenLoginData extends BaseResp {
    /**
     * Public as well as readable through getAccessToken, so it can be written directly.
     */
    public String accessToken;
    public String qrcode;
    public List<PlaceInfo> places;
    public List<CategoryResp.Category> categories;
    public ScreenRecord record;
    public LoginResp.UserInfo user;
    /**
     * Public field, also replaced through setScreen.
     */
    public ScreenInfo screen;

    /**
     * num and schoolId are private with no accessor. setName lets callers rename a place in place.
     */
    public static class PlaceInfo {
        private Long id;
        private String name;
        private String groupName;
        private String typeName;
        private String floorName;
        private Integer num;
        private Long schoolId;
        private String resident;

        public String getResident() {
            return resident;
        }

        public String getGroupName() {
            return groupName;
        }

        /**
         * The only setter on PlaceInfo. It overwrites the name that getName then returns.
         */
        public void setName(final String name) {
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    /**
     * Returns null on any parse exception, after printing it.
     */
    public static ScreenLoginData parseJson(String jsonString) {
        try {
            return GsonUtil.getGson().fromJson(jsonString, ScreenLoginData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Replaces the screen object, for example one built through ScreenInfo.parseJson and its
     * setters.
     */
    public void setScreen(final ScreenInfo screen) {
        this.screen = screen;
    }

    public List<CategoryResp.Category> getCategories() {
        return categories;
    }

    public List<PlaceInfo> getPlaces() {
        return places;
    }

    public String getQrcode() {
        return qrcode;
    }

    public ScreenRecord getRecord() {
        return record;
    }

    public ScreenInfo getScreen() {
        return screen;
    }

    public LoginResp.UserInfo getUser() {
        return user;
    }

    /**
     * Returns null when serialization throws.
     */
    public String toJsonString() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Carries its own JSON round trip, so it can be stored and rebuilt apart from the outer login
     * data.
     */
    public static class ScreenInfo {
        private Long categoryId;
        private String serialNumber;
        private Long placeId;
        private String placeName;
        private Long schoolId;
        private String extension;
        private String status;
        /**
         * Write-only here: set through setClientId, with no getter.
         */
        private String clientId;

        public void setClientId(final String clientId) {
            this.clientId = clientId;
        }

        /**
         * Returns null and prints the exception when parsing fails.
         */
        public static ScreenInfo parseJson(String jsonString) {
            try {
                return GsonUtil.getGson().fromJson(jsonString, ScreenInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public String getExtension() {
            return extension;
        }

        public void setCategoryId(final Long categoryId) {
            this.categoryId = categoryId;
        }

        public void setSerialNumber(final String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public String getPlaceName() {
            return placeName;
        }

        public void setPlaceId(final Long placeId) {
            this.placeId = placeId;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSchoolId(final Long schoolId) {
            this.schoolId = schoolId;
        }

        public String getStatus() {
            return status;
        }

        /**
         * Null on failure. Check before storing or sending the string.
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
     * Read-only through getters. No setters exist.
     */
    public static class ScreenRecord {
        private String title;
        private String message;
        private String userName;
        private String userAvatar;

        public String getMessage() {
            return message;
        }

        public String getTitle() {
            return title;
        }

        public String getUserAvatar() {
            return userAvatar;
        }

        public String getUserName() {
            return userName;
        }
    }
}
