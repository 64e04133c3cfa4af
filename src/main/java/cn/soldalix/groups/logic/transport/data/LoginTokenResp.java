/*
 * Maps a login token reply: the token pair, expiry, user id and an error pair, plus an obj payload
 * with the user's account, profiles and schools. Each School carries a ServerList of ServerInfo
 * entries, so callers walk getObj, then getSchools, then getConfig to reach a server. The
 * underscore field names are what the reply's keys bind to, and the getters expose them under
 * camelCase names. Renaming a field would change which key fills it.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 用户登录token
 */
public class LoginTokenResp extends BaseResp  {
    private String token_type;

    /**
     * expires_in is a boxed Integer and may be null, so unboxing getExpiresIn without a check can
     * throw.
     */
    private Integer expires_in;

    private String access_token;

    private String refresh_token;

    private Long user_id;

    private String user_name;

    private String login_type;

    private String open_id;

    /**
     * currentTime is the only token field with a setter, so it is the one value a caller adds
     * after the reply is read.
     */
    private Long currentTime;

    private String error;

    private LoginObj obj;

    private String error_description;

    public String getAccessToken() {
        return access_token;
    }

    public void setCurrentTime(Long currentTime) {
        this.currentTime = currentTime;
    }

    public Long getCurrentTime() {
        return currentTime;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return error_description;
    }

    public Integer getExpiresIn() {
        return expires_in;
    }

    public LoginObj getObj() {
        return obj;
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    public Long getUserId() {
        return user_id;
    }


    /**
     * LoginObj reuses the user, account and third-party profile types nested in LoginResp rather
     * than declaring its own.
     */
    public class LoginObj {
        private LoginResp.UserInfo userInfo;

        private LoginResp.Account account;

        private List<School> schools;

        private LoginResp.QqUserInfo qqUserInfo;

        private LoginResp.WeixinUserInfo weixinUserInfo;

        public LoginResp.Account getAccount() {
            return account;
        }

        public LoginResp.QqUserInfo getQqUserInfo() {
            return qqUserInfo;
        }

        public List<School> getSchools() {
            return schools;
        }

        public LoginResp.UserInfo getUserInfo() {
            return userInfo;
        }

        public LoginResp.WeixinUserInfo getWeixinUserInfo() {
            return weixinUserInfo;
        }
    }

    public class School {

        private String regionname;

        public ServerList getConfig() {
            return config;
        }

        private ServerList config;

        private String schoolname;

        private String schoolid;
    }

    /**
     * ServerList holds one ServerInfo per server role; each getter returns null when the reply
     * omits that role.
     */
    public class ServerList {
        private LoginResp.ServerInfo channelServer;

        private LoginResp.ServerInfo termianlServer;

        public LoginResp.ServerInfo getBusinessServer() {
            return businessServer;
        }

        private LoginResp.ServerInfo businessServer;

        public LoginResp.ServerInfo getChannelServer() {
            return channelServer;
        }

        public LoginResp.ServerInfo getFileServer() {
            return fileServer;
        }

        public LoginResp.ServerInfo getPainterServer() {
            return painterServer;
        }

        public LoginResp.ServerInfo getPrivateServer() {
            return privateServer;
        }

        private LoginResp.ServerInfo fileServer;
        private LoginResp.ServerInfo painterServer;
        private LoginResp.ServerInfo privateServer;

        private LoginResp.ServerInfo terminalServer;

        public LoginResp.ServerInfo getTerminalServer() {
            return terminalServer;
        }
    }
}
