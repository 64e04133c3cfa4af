/*
 * Carries a login response built by Gson. User and server details arrive in userData or, failing
 * that, aasInfo, and the top-level getters read through whichever one is present. The nested types
 * mirror parts of the JSON (user, children, servers, skin colors, account and two social
 * profiles). Most of them only expose getters. Several extend CommonContactInfo or BaseData, so
 * fields declared there are filled as well.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * 登陆操作响应
 */
public class LoginResp extends BaseResp {
    public static final int NEED_TO_BINDING = 18;
    public static final int PASSWORD_ERROR = 27; // 密码错误

    /**
     * Main source for the delegating getters below; aasInfo stands in when this is null.
     */
    protected UserData userData;

    /**
     * Same shape as userData; read only when userData is absent.
     */
    protected UserData aasInfo;

    public WeixinUserInfo weixinUserInfo;
    public QqUserInfo qqUserInfo;

    /**
     * A primitive, so it reads false when the JSON omits it.
     */
    public boolean isVistor;

    public Account account;

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Replaces whatever resolveUserData may have copied in from aasInfo; getters called afterwards
     * use this value.
     */
    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    protected AppSkin appSkin;

    /**
     * The first time userData is found null while aasInfo is set, aasInfo is copied into userData.
     * After that both fields point at the same object, and later calls do not look at aasInfo
     * again.
     */
    private UserData resolveUserData() {
        if (userData == null && aasInfo != null)
            userData = aasInfo;
        return userData;
    }

    /**
     * The same null-guarded pattern repeats in the getters below: each returns null when neither
     * userData nor aasInfo is set. resolveUserData runs twice per call, but the second call
     * returns the same field.
     */
    public String getAccountStatus() {
        return resolveUserData() != null ? resolveUserData().getAccountStatus() : null;
    }

    /**
     * No null guard: with neither userData nor aasInfo present, this throws NullPointerException,
     * so callers must already know a user data block exists.
     */
    public int getAccountType() {
        return resolveUserData().getAccountType();
    }

    public AppSkin getAppSkin() {
        return appSkin;
    }

    public ServerInfo getBusinessServer() {
        return resolveUserData() != null ? resolveUserData().getBusinessServer() : null;
    }

    public ServerInfo getChannelServer() {
        return resolveUserData() != null ? resolveUserData().getChannelServer() : null;
    }

    public ServerInfo getFileServer() {
        return resolveUserData() != null ? resolveUserData().getFileServer() : null;
    }

    public List<MetaData> getMetaDatas() {
        return resolveUserData() != null ? resolveUserData().getMetaDatas() : null;
    }

    public List<OnLineServer> getOnlineServices() {
        return resolveUserData() != null ? resolveUserData().getOnlineServices() : null;
    }

    public ServerInfo getPainterServer() {
        return resolveUserData() != null ? resolveUserData().getPainterServer() : null;
    }

    public String getId() {
        return resolveUserData() != null ? resolveUserData().getId() : null;
    }

    /**
     * Returns an empty string, not null, when no user data exists, unlike the getters around it. A
     * null tokenId inside existing data still comes back as null.
     */
    public String getTokenId() {
        return resolveUserData() != null ? resolveUserData().getTokenId() : "";
    }

    public String getUpdateAccount() {
        return resolveUserData() != null ? resolveUserData().getUpdateAccount() : null;
    }

    public UserInfo getUserInfo() {
        return resolveUserData() != null ? resolveUserData().getUserInfo() : null;
    }

    /**
     * Login payload of server entries, metadata, identity and token. Gson fills it, and the
     * setters let code build or adjust one by hand.
     */
    public static class UserData {
        private ServerInfo termianlServer;
        private ServerInfo businessServer;
        private ServerInfo channelServer;
        private ServerInfo painterServer;
        private ServerInfo privateServer;
        private ServerInfo terminalServer;
        private ServerInfo fileServer;
        private List<MetaData> metaDatas;
        private List<OnLineServer> onlineServices;
        private String accountStatus;
        private String id;
        private String tokenId;
        /**
         * A primitive, so it reads 0 when the JSON omits it.
         */
        private int accountType;
        private String updateAccount;
        private UserInfo userInfo;
        private VposInfo vpos;
        /**
         * Kept as raw Gson trees keyed by name, so the shape of each value is left to whoever
         * reads it; screen likewise stays an untyped JsonObject.
         */
        private Map<String, JsonElement> vscreenData;
        private JsonObject screen;
        private String groupId;

        /** The id of the login account, taken from the response's account. */
        private String accountId;

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getAccountStatus() {
            return accountStatus;
        }

        public void setBusinessServer(ServerInfo businessServer) {
            this.businessServer = businessServer;
        }

        public void setUserInfo(UserInfo userInfo) {
            this.userInfo = userInfo;
        }

        public void setAccountStatus(String accountStatus) {
            this.accountStatus = accountStatus;
        }

        public int getAccountType() {
            return accountType;
        }

        public void setChannelServer(ServerInfo channelServer) {
            this.channelServer = channelServer;
        }

        public void setTokenId(String tokenId) {
            this.tokenId = tokenId;
        }

        public ServerInfo getBusinessServer() {
            return businessServer;
        }

        public void setFileServer(ServerInfo fileServer) {
            this.fileServer = fileServer;
        }

        public ServerInfo getChannelServer() {
            return channelServer;
        }

        public void setPainterServer(ServerInfo painterServer) {
            this.painterServer = painterServer;
        }

        public ServerInfo getFileServer() {
            return fileServer;
        }

        public void setPrivateServer(ServerInfo privateServer) {
            this.privateServer = privateServer;
        }

        public List<MetaData> getMetaDatas() {
            return metaDatas;
        }

        public void setTermianlServer(ServerInfo termianlServer) {
            this.termianlServer = termianlServer;
        }

        public List<OnLineServer> getOnlineServices() {
            return onlineServices;
        }

        public void setTerminalServer(ServerInfo terminalServer) {
            this.terminalServer = terminalServer;
        }

        public ServerInfo getPainterServer() {
            return painterServer;
        }

        public String getId() {
            return id;
        }

        public String getTokenId() {
            return tokenId;
        }

        public String getUpdateAccount() {
            return updateAccount;
        }

        public UserInfo getUserInfo() {
            return userInfo;
        }
    }

    /**
     * Fields shared with other contact records come from CommonContactInfo; children holds nested
     * Children entries from the same JSON.
     */
    public static class UserInfo extends CommonContactInfo {
        private List<Children> children;
        private String name;
        private String phone;
        private String email;
        private String status;
        private String qq;

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }

        public String getStatus() {
            return status;
        }

        public String getQq() {
            return qq;
        }

        public List<Children> getChildren() {
            return children;
        }
    }

    public static class Children extends CommonContactInfo {
        private String name;
        private String status;
        private String idcard;
        private String birthDay;
        /**
         * Boxed numbers stay null when the JSON omits them instead of reading 0.
         */
        private Integer sex;
        private String modifyTime;
        private String createTime;
        private Integer age;
        private Integer isStay;

        public Integer getAge() {
            return age;
        }

        public String getBirthDay() {
            return birthDay;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getIdcard() {
            return idcard;
        }

        public Integer getIsStay() {
            return isStay;
        }

        public String getModifyTime() {
            return modifyTime;
        }

        public Integer getSex() {
            return sex;
        }

        public String getName() {
            return name;
        }

        public String getStatus() {
            return status;
        }
    }

    public static class OnLineServer extends CommonContactInfo {
        private String name;
        private String status;
        private String createTime;
        private List<MetaData> metaDatas;
        private String modifyTime;

        public String getCreateTime() {
            return createTime;
        }

        public List<MetaData> getMetaDatas() {
            return metaDatas;
        }

        public String getModifyTime() {
            return modifyTime;
        }

        public String getName() {
            return name;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * One server entry, read through getUri and getProtocol; any shared fields come from BaseData.
     */
    public static class ServerInfo extends BaseData {
        private int type;
        private String uri;
        private String protocol;

        public String getProtocol() {
            return protocol;
        }

        public String getUri() {
            return uri;
        }
    }

    /**
     * Declares no accessors, so Gson fills these fields by reflection and code in this class never
     * reads them.
     */
    public static class VposInfo {
        private Long id;
        private Long placeId;
        private String extension;
        private String floorName;
        private String attendanceTakePhoto;
        private String createTime;
        private String isFaceDetect;
        private Integer offLineDay;
        private Integer offLineDayLimit;
        private String code;
        private String status;
        private String modifyTime;
        private String modelType;
        private String isTakeMealModel;
        private String roadGateId;
        private String name;
        private String type;
        private Long schoolId;
        private String vPosType;
        private String vPosOffLineConsumer;
        private String canteenName;
    }

    /**
     * Public fields, read directly by callers without getters.
     */
    public static class QqUserInfo {
        public String openId;
        public String nickname;
        public String figureurl_2;
    }

    public static class WeixinUserInfo {
        public String openId;
        public String city;
        public String nickName;
        public String headimgurl;
        public String id;
        public String unionId;
        public String province;
    }

    public static class AppSkin {
        private String color;
        private String tipColor;
        private String pressColor;
        private String fontColor;

        public String getColor() {
            return color;
        }

        public String getFontColor() {
            return fontColor;
        }

        public String getPressColor() {
            return pressColor;
        }

        public String getTipColor() {
            return tipColor;
        }
    }

    /**
     * Account record from the response's account field. The numeric id is exposed only as text,
     * through getAccountId.
     */
    public static class Account {
        private Long id;
        private String status;
        private String type;
        private String modifytime;
        private String updateAccount;
        private String userid;
        private String createtime;
        private String account;

        public String getStatus() {
            return status;
        }

        public String getUpdateAccount() {
            return updateAccount;
        }

        /**
         * Turns the numeric id into text, so 1024 becomes "1024". A null id stays null rather than
         * becoming the text "null", which String.valueOf would give for a null object.
         */
        public String getAccountId() {
            return id == null ? null : String.valueOf(id);
        }

        public String getType() {
            return type;
        }
    }
}
