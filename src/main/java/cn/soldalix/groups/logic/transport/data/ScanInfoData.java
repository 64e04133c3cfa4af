/*
 * Decoded contents of a scanned code. A type string, matched against the TYPE_ constants, tells
 * which action applies, and the other fields carry the ids, terminal details, random value and URL
 * that action uses. fromJson builds an instance from JSON text and returns null if parsing throws,
 * so callers must check for null before switching on getType.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.io.Serializable;

/**
 * Serializable, so an instance can be passed whole inside an Intent or Bundle.
 */
public class ScanInfoData implements Serializable {

    /**
     * Type codes are strings, not numbers, so compare them with equals; TYPE_BIND_RFID is a word,
     * so parsing getType as a number would fail for it.
     */
    public static final String TYPE_PRAXIS = "1"; // 绑定设备
    public static final String TYPE_SIGN = "2"; // 签到
    public static final String TYPE_SCAN_REVIEW = "3";// 互评/点评
    public static final String TYPE_MEETING_SIGN = "4";// 会议签到
    public static final String TYPE_SCAN_ATTENDANCE = "5";// 扫码考勤
    public static final String TYPE_SCAN_LOGIN = "6";// vbook扫码登录
    public static final String TYPE_BIND_VSCREEN = "7";//绑定商学投屏
    public static final String TYPE_MANAGER_PASSWORD = "8";//管理员密码
    public static final String TYPE_GET_TERMINAL_INFO = "9";//获取终端信息
    public static final String TYPE_OPEN_PASSWORD = "10";//获取开门密码
    public static final String TYPE_CHECK_OPEN_AUTH = "11";//检测是否支持开门权限
    public static final String TYPE_VPOS_ATTENDANCE = "12";//vPos考勤
    public static final String TYPE_BIND_RFID = "bind_rfid";

    private String appType;
    private String clientId;
    private String groupId;
    private String userId;
    private String fileId;
    private String url;
    private String random;
    private String mobile;
    private String mac;
    private String terminal;
    /**
     * msgId is the only Long; every other id here is a string.
     */
    private Long msgId;
    private String type;

    private String terminalType;

    /**
     * Catches every exception from parsing, prints it and returns null.
     */
    public static ScanInfoData fromJson(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, ScanInfoData.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getAppType() {
        return appType;
    }

    public String getClientId() {
        return clientId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getMac() {
        return mac;
    }

    public String getMobile() {
        return mobile;
    }

    public Long getMsgId() {
        return msgId;
    }

    public String getRandom() {
        return random;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getTerminalType() {
        return terminalType;
    }


    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getUserId() {
        return userId;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    /**
     * signTime, rfid and v are public fields with no accessors and are read and written directly.
     */
    public String signTime;
    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }


    public void setUrl(String url) {
        this.url = url;
    }

    public String rfid;//卡信息

    public String v;//解析的盲文信息

    /**
     * 登录盲文对象
     */
    public static final String LOGIN_TYPE_V_BOOK = "vbook_login";
}
