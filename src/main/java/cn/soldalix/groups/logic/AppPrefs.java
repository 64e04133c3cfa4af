/*
 * Stores app settings and per-user or per-item values as key-value pairs in one private
 * SharedPreferences file, and reads them back with fixed defaults. Every method goes through
 * getPrefs, either with the caller's Context or with the MGApp instance, so all keys share that
 * one file. Per-item settings build their keys with String.format from ids, so each id gets its
 * own entry. Most setters hand the editor to SpEditorUtil.saveEditor, while a few call commit() or
 * apply() directly. Dates are stored as GMT strings made by TimeFormatUtil and parsed back with
 * the same helper.
 */
package cn.soldalix.groups.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.logic.transport.data.CheckVersionUpdateResp;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.SpEditorUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.Date;

/**
 * All methods are static and the class has no fields, so the only shared state is the preferences
 * file itself.
 */
@SuppressLint("CommitPrefEdits")
public class AppPrefs {

    @SuppressLint("InlinedApi")
    private static SharedPreferences getPrefs(Context context) {
        // Every accessor opens the file named default_v2 with MODE_PRIVATE combined with
        // MODE_MULTI_PROCESS, so every key below lives in that single store.
        return context.getSharedPreferences("default_v2", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    public static void setCurrVersionCode(Context context, int versionCode) {  // 当前应用VersionCode
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("curr_version_code", versionCode);
        SpEditorUtil.saveEditor(editor);
    }

    public static int getCurrVersionCode(Context context) {
        // Returns 0 until setCurrVersionCode has stored a value.
        return getPrefs(context).getInt("curr_version_code", 0);
    }

    /** 设置默认推荐性work展示类型*/
    public static void setCardShowType(String targetId, int showType) {
        SharedPreferences.Editor editor = AppPrefs.getPrefs(MGApp.getInstance()).edit();
        // No separator is added between prefix and id: targetId "42" gives key "card_show_type42",
        // and a null targetId gives "card_show_typenull".
        editor.putInt(String.format("card_show_type%s", targetId), showType);
        SpEditorUtil.saveEditor(editor);
    }

    /** 获取默认推荐性work展示类型*/
    public static int getCardShowType(String targetId) {
        // Reads the same targetId-based key as setCardShowType and returns 1 when nothing was
        // stored for that id.
        return AppPrefs.getPrefs(MGApp.getInstance()).getInt(String.format("card_show_type%s", targetId), 1);
    }
    public static void setLastLoginAccountName(Context context, String value) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("last_login_account_name", value);
        SpEditorUtil.saveEditor(editor);
    }

    public static String getLastLoginAccountName(Context context) {
        // Returns null until setLastLoginAccountName has run.
        return getPrefs(context).getString("last_login_account_name", null);
    }

    public static boolean isFirstLogin(Context context) {
        // The flag is kept as the string "1", not as a boolean. With no stored value the default
        // "0" makes this false, so it turns true only after setFirstLogin has stored "1".
        return "1".equals(getPrefs(context).getString("first_login", "0"));
    }

    public static void setFirstLogin(Context context) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("first_login", "1");
        SpEditorUtil.saveEditor(editor);
    }

    public static void setWatchGuide(boolean isFirst) {
        final SharedPreferences.Editor editor = getPrefs(MGApp.getInstance()).edit();
        editor.putBoolean("ket_watch_guide", isFirst);
        SpEditorUtil.saveEditor(editor);
    }

    public static void setAppShowStyle(String userId, String key) {
        final SharedPreferences.Editor editor = getPrefs(MGApp.getInstance()).edit();
        // userId "u1" gives key "ket_app_show_style_u1". A null userId is formatted as the text
        // "null", so it shares one entry with every other null call.
        editor.putString(String.format("ket_app_show_style_%s", userId), key);
        SpEditorUtil.saveEditor(editor);
    }
    public static String getAppShowStyle(String userId) {
        // Returns the string "1" when this user has no stored style.
        return getPrefs(MGApp.getInstance()).getString(String.format("ket_app_show_style_%s", userId), "1");
    }

    public static void setAreaInfo(String userId, String value) {
        final SharedPreferences.Editor editor = getPrefs(MGApp.getInstance()).edit();
        // Uses the same per-user key scheme as setAppShowStyle, with the prefix key_area_info_.
        editor.putString(String.format("key_area_info_%s", userId), value);
        SpEditorUtil.saveEditor(editor);
    }
    public static String getAreaInfo(String userId) {
        // Returns the string "1" when this user has no stored area info.
        return getPrefs(MGApp.getInstance()).getString(String.format("key_area_info_%s", userId), "1");
    }

    public static void setUserGuideVersion(Context context, int versionCode) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("user_guide_version", versionCode);
        SpEditorUtil.saveEditor(editor);
    }

    /**
     * 获取使用引导页版本号, 默认为0
     */
    public static int getUserGuideVersion(Context context) {
        return getPrefs(context).getInt("user_guide_version", 0);
    }

    public static void setPlayIdAndUrl(String url, String playId, String userId) {
        final SharedPreferences.Editor editor = getPrefs(MGApp.getInstance()).edit();
        // The key puts playId before userId and stores the url as the value. For example, playId
        // "p1" and userId "u1" give key "key_play_id_and_url_p1_u1".
        editor.putString(String.format("key_play_id_and_url_%s_%s", playId, userId), url);
        SpEditorUtil.saveEditor(editor);
    }

    public static String getPlayIdAndUrl(String playId, String userId) {
        // Returns "1" when no url was stored for this playId and userId pair.
        return getPrefs(MGApp.getInstance()).getString(String.format("key_play_id_and_url_%s_%s", playId, userId), "1");
    }


    public static void setSortType(Context context, String groupId, int sortType) {
        // Calls apply() directly instead of SpEditorUtil. apply() updates the in-memory values at
        // once and writes to disk asynchronously.
        getPrefs(context).edit().putInt(String.format("key_sort_type_%s", groupId), sortType).apply();
    }

    public static Integer getSortType(Context context, String groupId) {
        // The primitive int from getInt is autoboxed, so the Integer is never null. The default is
        // 1 for a groupId with no saved sort type.
        return getPrefs(context).getInt(String.format("key_sort_type_%s", groupId), 1);
    }

    public static void setDiary(Context context, String accountName) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("diary", accountName);
        SpEditorUtil.saveEditor(editor);
    }

    public static String getDiary(Context context) {
        // Returns an empty string, not null, when nothing was stored.
        return getPrefs(context).getString("diary", "");
    }

    public static void setKickOutMessage(Context context, String value) {
        // commit() writes synchronously. Its boolean result is ignored.
        getPrefs(context).edit().putString("kick_out_message", value).commit();
    }

    public static String getKickOutMessage(Context context) {
        // Returns null while no message is stored, including after clearKickOutMessage.
        return getPrefs(context).getString("kick_out_message", null);
    }

    public static void clearKickOutMessage(Context context) {
        // Removes the key, so getKickOutMessage falls back to null afterwards.
        SpEditorUtil.saveEditor(getPrefs(context).edit().remove("kick_out_message"));
    }

    public static void setLanguage(Context context, String language) {
        // Saved with a synchronous commit() whose result is ignored.
        getPrefs(context).edit().putString("language", language).commit();
    }

    public static String getLanguage(Context context) {
        // Returns "auto" when no language has been set.
        return getPrefs(context).getString("language", "auto");
    }

    public static void setVcScreen(Context context, int vcScreen) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("vc_screen", vcScreen);
        SpEditorUtil.saveEditor(editor);
    }

    /**
     * 设置用户身份信息
     */
    public static void saveTeacherInfo(Context context, String teacherId, String teacherName, String userType) {
        // All three values go into one editor, so they are saved in a single write and
        // fillTeacherInfo later finds them together.
        final SharedPreferences.Editor editor = getPrefs(context).edit().
                putString("teacher_name", teacherName).putString("user_type", userType).putString("teacher_id", teacherId);
        SpEditorUtil.saveEditor(editor);
    }

    public static void setStudentParent(Context context, boolean studentParent) {
        final SharedPreferences.Editor editor = AppPrefs.getPrefs(context).edit();
        editor.putBoolean("student_parent", studentParent);
        SpEditorUtil.saveEditor(editor);
    }

    /**
     * 填充老师用户身份信息
     */
    public static void fillTeacherInfo(Context context, TeacherManager.TeacherInfoParams info) {
        // The three keys are read even when info is null, and in that case nothing is copied. The
        // name defaults to "" while id and user type default to null.
        SharedPreferences sp = getPrefs(context);
        final String teacherName = sp.getString("teacher_name", "");
        String teacherId = sp.getString("teacher_id", null);
        String userType = sp.getString("user_type", null);
        if (info != null) {
            info.name = teacherName;
            info.id = teacherId;
            info.userType = userType;
        }
    }

    public static Boolean getStudentParent(Context context) {
        // Autoboxed from the primitive getBoolean result, so the result is never null. It is false
        // when unset.
        return getPrefs(context).getBoolean("student_parent", false);
    }

    //获取当前最新apk的文件信息
    public static CheckVersionUpdateResp.VersionInfo getVersionInfo(Context context) {
        SharedPreferences sp = getPrefs(context);

        // A new VersionInfo is filled on each call. Missing fields fall back to 0 or "", and
        // status falls back to 1, the same default that getVersionStatusNew uses.
        CheckVersionUpdateResp.VersionInfo info = new CheckVersionUpdateResp.VersionInfo();
        info.setBuildCount(sp.getInt("version_code_new", 0));
        info.setCurrentVersion(sp.getString("version_name_new", ""));
        info.setDownloadUri(sp.getString("version_url_new", ""));
        info.setFileSize(sp.getLong("version_size_new", 0));
        info.setStatus(sp.getInt("version_status_new", 1));
        info.setVersionDesc(sp.getString("version_desc_new", ""));
        return info;
    }

    //保存当前最新版本apk的文件信息
    public static void saveVersionInfo(Context context, CheckVersionUpdateResp.VersionInfo info) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        // Saving version info also stamps version_last_check_time with the current time. This is
        // the same key that setVersionLastCheckTime writes and getVersionLastCheckTime reads.
        editor.putString("version_last_check_time", TimeFormatUtil.formatGmtDateTime(context, new Date()));
        editor.putInt("version_code_new", info.getBuildCount());
        editor.putString("version_name_new", info.getCurrentVersion());
        editor.putString("version_desc_new", info.getVersionDesc());
        editor.putString("version_url_new", info.getDownloadUri());
        editor.putLong("version_size_new", info.getFileSize());
        editor.putInt("version_status_new", info.getStatus());
        // Uses commit() rather than SpEditorUtil, so the write happens synchronously. Its boolean
        // result is ignored.
        editor.commit();
    }

    /**
     * 获取最新版本号
     */
    public static int getVersionCodeNew(Context context) {
        return getPrefs(context).getInt("version_code_new", 0);
    }

    public static int getVersionStatusNew(Context context) {
        // Default 1 matches the status that getVersionInfo fills in when nothing was saved.
        return getPrefs(context).getInt("version_status_new", 1);
    }

    public static Date getVersionLastCheckTime(Context context) {
        SharedPreferences sp = getPrefs(context);
        String time = sp.getString("version_last_check_time", "");
        // A missing key reads as "", which returns null instead of trying to parse an empty
        // string.
        if (StringUtils.isEmpty(time)) {
            return null;
        } else {
            // Parsed with the same GMT helper that saveVersionInfo and setVersionLastCheckTime use
            // to format the value.
            return TimeFormatUtil.parseGmtTime(context, time);
        }
    }

    public static void setVersionLastCheckTime(Context context, Date value) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("version_last_check_time", TimeFormatUtil.formatGmtDateTime(context, value));
        SpEditorUtil.saveEditor(editor);
    }

    public static void setDomainConfigUrl(String value) {
        final SharedPreferences.Editor editor = getPrefs(MGApp.getInstance()).edit();
        editor.putString("key_domain_config_url", value);
        SpEditorUtil.saveEditor(editor);
    }

    public static void setUnfilledOrders(Context context,int unfilledOrders) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("key_has_unfilled_orders", unfilledOrders);
        SpEditorUtil.saveEditor(editor);
    }

    public static int getUnfilledOrders(Context context) {
        // Returns 0 when no value was stored.
        return getPrefs(context).getInt("key_has_unfilled_orders", 0);
    }

    public static void setShopRedotTime(Context context, Date value) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        // The Date is stored as a GMT string, like the other time values in this file.
        editor.putString("key_shop_redot_time", TimeFormatUtil.formatGmtDateTime(context, value));
        SpEditorUtil.saveEditor(editor);
    }

    public static void setShopRedot(Context context, int shopRedot) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("key_shop_redot", shopRedot);
        SpEditorUtil.saveEditor(editor);
    }

    public static int getShopRedot(Context context) {
        // Returns 0 when no value was stored.
        return getPrefs(context).getInt("key_shop_redot", 0);
    }

    public static void setHomeWorkLastScoreType(Context context, String type) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("key_home_work_last_score_type", type);
        SpEditorUtil.saveEditor(editor);
    }

    public static String getHomeWorkLastScoreType(Context context) {
        // Returns "-1" when no score type was stored.
        return getPrefs(context).getString("key_home_work_last_score_type", "-1");
    }

    public static void setReviewMethod(String reviewMethod) {
        final SharedPreferences.Editor editor = AppPrefs.getPrefs(MGApp.getInstance()).edit();
        editor.putString("key_review_method", reviewMethod);
        SpEditorUtil.saveEditor(editor);
    }

    public static String getReviewMethod() {
        // Returns "0" when no review method was stored.
        return getPrefs(MGApp.getInstance()).getString("key_review_method", "0");
    }

    public static void setReciteLastScoreType(Context context, String type) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("key_recite_last_score_type", type);
        SpEditorUtil.saveEditor(editor);
    }

    public static String getReciteLastScoreType(Context context) {
        // Returns "-1" when no score type was stored, the same fallback used for the home-work
        // key.
        return getPrefs(context).getString("key_recite_last_score_type", "-1");
    }

    public static void setLastKeyboardHeight(Context context, int lastKeyboardHeight) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("last_keyboard_height", lastKeyboardHeight);
        SpEditorUtil.saveEditor(editor);
    }

    public static int getLastKeyboardHeight(Context context) {
        // Returns 0 until a keyboard height has been stored.
        return getPrefs(context).getInt("last_keyboard_height", 0);
    }

    public static void setFlags(Context context, String[] keys, boolean flag) {
        // Every key gets the same value inside one editor, so all of them are saved in one call.
        // An empty array still calls saveEditor, but with no changes.
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        for (String k : keys) {
            editor.putBoolean(k, flag);
        }
        SpEditorUtil.saveEditor(editor);
    }

    public static void setFlag(Context context, String key, boolean flag) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, flag);
        SpEditorUtil.saveEditor(editor);
    }

    public static boolean getFlag(Context context, String key) {
        // Returns false for any key that was never set through setFlag or setFlags.
        return getPrefs(context).getBoolean(key, false);
    }

    public static Date getWelcomeCoverLastTime(Context context) {
        SharedPreferences sp = getPrefs(context);
        // Follows the same rule as getVersionLastCheckTime: an empty or missing string gives null,
        // and any other value is parsed as GMT.
        String time = sp.getString("welcome_cover_last_time", "");
        if (StringUtils.isEmpty(time)) {
            return null;
        } else {
            return TimeFormatUtil.parseGmtTime(context, time);
        }
    }

    public static void setWelcomeCoverLastTime(Context context, Date value) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("welcome_cover_last_time", TimeFormatUtil.formatGmtDateTime(context, value));
        SpEditorUtil.saveEditor(editor);
    }

    public static void setRatingLastCheckTime(Context context, Date value) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("rating_last_check_time", TimeFormatUtil.formatGmtDateTime(context, value));
        SpEditorUtil.saveEditor(editor);
    }

    public static void setTime(Context context, String apkAlias) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        // The String argument is stored under the plain key "time". saveCodeAndTime also writes to
        // that key.
        editor.putString("time", apkAlias);
        SpEditorUtil.saveEditor(editor);
    }
    public static String getTimeString(Context context) {
        // Returns null when nothing is stored under "time".
        return getPrefs(context).getString("time", null);
    }

    public static long getTime() {
        try {
            return getPrefs(MGApp.getInstance()).getLong("time", 0);
        } catch (ClassCastException e) {
            // setTime may have stored a string under the same key.
            return 0;
        }
    }

    public static String getCode() {
        return getPrefs(MGApp.getInstance()).getString("code", null);
    }

    public static void saveCodeAndTime(String code, long time) {
        SharedPreferences.Editor editor = getPrefs(MGApp.getInstance()).edit();
        // code and time go into one editor, so they are saved together. getCode and getTime read
        // them back.
        editor.putString("code", code);
        editor.putLong("time", time);
        SpEditorUtil.saveEditor(editor);
    }

    public static void setShowFloatingLayer(Context context, int showFloatingLayer) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("show_floating_layer", showFloatingLayer);
        SpEditorUtil.saveEditor(editor);
    }
    // 计数小于2时显示浮层
    public static boolean shouldShowFloatingLayer(Context context) {
        // The stored counter is compared against 2. An unset counter reads 0 and gives true, a
        // stored 1 gives true, and a stored 2 or higher gives false.
        return 2 > getPrefs(context).getInt("show_floating_layer", 0);
    }

    public static void setBleDevice(Context context, BLEDevice ble, String musicId, boolean remove) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // The editor is obtained first. With a null ble the method returns before anything is put
        // or saved.
        if (null == ble) {
            return;
        }
        // The key is built from the device name and musicId. For example, deviceName "D1" and
        // musicId "m1" give key "ble_device_D1_m1".
        String key = String.format("ble_device_%s_%s", ble.deviceName, musicId);
        String json = GsonUtil.getGson().toJson(ble);
        // When remove is true the stored entry is deleted. Otherwise the device is stored as Gson JSON.
        if (remove) {
            editor.remove(key);
        } else {
            editor.putString(key, json);
        }

        SpEditorUtil.saveEditor(editor);
    }

    public static String getUserLastLoginTime(Context context) {
        return getPrefs(context).getString("USER_LAST_LOGIN_TIME", null);
    }

    public static boolean isStartFromOtherApp() {
        // Returns false when the flag was never stored.
        return getPrefs(MGApp.getInstance()).getBoolean("start_from_other_app", false);
    }

    public static void setStartFromOtherApp(boolean startFromOtherApp) {
        SpEditorUtil.saveEditor(getPrefs(MGApp.getInstance()).edit().putBoolean("start_from_other_app", startFromOtherApp));
    }

    public static String getBleDevice(Context context, String musicId, String userId) {
        // Formats musicId and then userId after the ble_device_ prefix. It returns the stored
        // string, or null when that key is absent.
        return getPrefs(context).getString(String.format("ble_device_%s_%s", musicId, userId), null);
    }

    public static void setViotModelTab(int value) {
        final SharedPreferences.Editor editor = getPrefs(MGApp.getInstance()).edit();
        editor.putInt("key_viot_model_tab", value);
        SpEditorUtil.saveEditor(editor);
    }

    public static int getViotModelTab() {
        // Returns -1 when no tab was stored.
        return getPrefs(MGApp.getInstance()).getInt("key_viot_model_tab", -1);
    }
}
