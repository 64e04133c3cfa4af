/*
 * Keeps per-user settings, timestamps and cached server objects in a SharedPreferences file named
 * "usr" plus a user ID, so each user ID maps to its own file. getUserPrefs opens that file.
 * Methods that take no Context or user ID reach it through defaultPrefs, defaultEditor or MGApp's
 * context with UserInfo's current user ID, so which file they touch depends on who is logged in at
 * call time. Each save gets an editor, puts one value under a fixed key or a key from one of the
 * private builders at the bottom, and then calls apply or SpEditorUtil.apply. Each object load
 * reads a JSON string and returns null when StringUtils.isEmpty reports it empty; otherwise it
 * parses the string with Gson or the type's own parser.
 */
package cn.soldalix.groups.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.data.AttendancePeriodResp;
import cn.soldalix.groups.logic.transport.data.CategoryInfoResponse;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ClickableOption;
import cn.soldalix.groups.logic.transport.data.CourseResp2;
import cn.soldalix.groups.logic.transport.data.EntityListResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSelection;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.TimeRecord;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.SpEditorUtil;
import cn.soldalix.groups.utils.StringUtils;

/**
 * 按用户区分的 SharedPreferences（文件名 usr + 用户 ID）读写。
 */
@SuppressLint("CommitPrefEdits")
public class UserPrefsCache {

    /**
     * Looks up the current user's file again on every call, so once UserInfo reports a different
     * user ID, the same no-argument methods read and write a different file.
     */
    private static SharedPreferences defaultPrefs() {
        return getUserPrefs(MGApp.getInstance(), UserInfo.getInstance().getUserId());
    }

    /**
     * Opens the same file as defaultPrefs; the values put on the returned editor only take effect
     * when apply is called on it.
     */
    private static SharedPreferences.Editor defaultEditor() {
        return getUserPrefs(MGApp.getInstance(), UserInfo.getInstance().getUserId()).edit();
    }

    @SuppressLint("InlinedApi")
    public static SharedPreferences getUserPrefs(Context context,
                                                 String userId)
    {
        // The file name is "usr" followed by the user ID, so user "42" opens "usr42"; a null ID is
        // formatted as "usrnull", which means every call with a null ID shares one file.
        // MODE_MULTI_PROCESS asks the platform to reload the file when another process has changed
        // it.
        return context.getSharedPreferences(String.format("usr%s", userId),
                Context.MODE_MULTI_PROCESS);
    }


    // ===========================================================================
    // 用户级偏好（userId-keyed）
    // ===========================================================================

    public static int loadStyle(){
        SharedPreferences prefs = defaultPrefs();
        // Style and use mode both read 0 when the current user has never saved a value.
        return prefs.getInt("style", 0);
    }

    public static void saveStyle(int style){
        // The current user ID is resolved here, when the editor is made, not when apply runs.
        SharedPreferences.Editor editor = defaultEditor();
        editor.putInt("style", style);
        // apply updates the in-memory map right away and queues the disk write, so a loadStyle
        // call straight after this already sees the new value.
        editor.apply();
    }

    public static void saveUseMode(int mode) {
        SharedPreferences.Editor editor = defaultEditor();
        editor.putInt("use_mode", mode);
        editor.apply();
    }

    public static int loadUseMode() {
        SharedPreferences prefs = defaultPrefs();
        // Stored under a different key from style, so the two ints are independent of each other.
        return prefs.getInt("use_mode", 0);
    }

    public static String loadString(String key) {
        // Returns null, not an empty string, when the key was never written to the current user's
        // file.
        return defaultPrefs().getString(key, null);
    }

    public static void saveString(String key, String value) {
        // The caller supplies the key, and it shares one namespace with every fixed key in the
        // file, so passing a name such as "style" overwrites that setting.
        SpEditorUtil.apply(defaultEditor().putString(key, value));
    }

    public static void saveQueryGroupListTs(Context context, String userId, long ts) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        // The two query timestamps live in the same file under separate fixed keys, so saving one
        // leaves the other unchanged.
        editor.putLong("query_group_list_v2_ts", ts);
        SpEditorUtil.apply(editor);
    }

    public static long loadQueryGroupListTs(Context context, String userId) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        // Returns 0 if no timestamp has been saved for this user ID.
        return prefs.getLong("query_group_list_v2_ts", 0);
    }

    public static void saveNotifyGroupsTs(Context context, String userId, long ts) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        editor.putLong("query_notify_groups_ts", ts);
        SpEditorUtil.apply(editor);
    }

    public static long loadNotifyGroupsTs(Context context, String userId) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        // Returns 0 when saveNotifyGroupsTs has never run for this user ID.
        return prefs.getLong("query_notify_groups_ts", 0);
    }

    public static void saveGroupMessageTime(Context context, String userId, String groupId, long timeMillis) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        // The key includes the user ID as well as the group, even though the file is already per
        // user. For example, user "42" and group "g7" give "get_group_message_time_42_g7".
        editor.putLong(groupMessageTimeKey(userId, groupId), timeMillis);
        SpEditorUtil.apply(editor);
    }

    public static long loadGroupMessageTime(Context context, String userId, String groupId) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        // Returns 0 when no time has been stored for this group.
        return prefs.getLong(groupMessageTimeKey(userId, groupId), 0);
    }

    public static void saveUserSelectIndex(Context context, String userId, int index) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        editor.putInt("user_select_index", index);
        SpEditorUtil.apply(editor);
    }

    public static int loadUserSelectIndex(Context context, String userId) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        // The index reads 0 until a value is saved.
        return prefs.getInt("user_select_index", 0);
    }

    public static void saveHideClassRecorderTip(Context context, String userId, boolean hide) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        editor.putBoolean("hide_class_recorder_tip", hide);
        SpEditorUtil.apply(editor);
    }

    public static boolean isHideClassRecorderTip(Context context, String userId) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        // Reads false until saveHideClassRecorderTip stores true.
        return prefs.getBoolean("hide_class_recorder_tip", false);
    }

    public static void saveCategory(Context context, String userId, String groupId, String category, CategoryResp.Category data) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        // data.toJson() is evaluated before the put, so a null data throws NullPointerException
        // and nothing is written.
        editor.putString(categoryKey(userId, groupId, category), data.toJson());
        SpEditorUtil.apply(editor);
    }

    public static CategoryResp.Category loadCategory(Context context, String userId, String groupId, String category) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        // A missing entry comes back as the empty-string default. The method then returns null
        // whenever StringUtils.isEmpty reports the text empty, and parses it into a Category
        // otherwise.
        String v = prefs.getString(categoryKey(userId, groupId, category), "");
        return StringUtils.isEmpty(v) ? null : CategoryResp.Category.fromJson(v);
    }

    public static void saveUserAgreementPrivate(Context context, String userId, boolean isCheck){
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        // The privacy and protocol agreement flags use separate keys, so one can be true while the
        // other is false.
        editor.putBoolean("user_agreement_private", isCheck);
        SpEditorUtil.apply(editor);
    }

    public static boolean isUserAgreementPrivate(Context context, String userId){
        SharedPreferences prefs = getUserPrefs(context, userId);
        // Reads false when the flag has never been saved.
        return prefs.getBoolean("user_agreement_private", false);
    }

    public static void saveUserAgreementProtocol(Context context, String userId, boolean isCheck){
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        editor.putBoolean("user_agreement_protocol", isCheck);
        SpEditorUtil.apply(editor);
    }

    public static boolean isUserAgreementProtocol(Context context, String userId){
        SharedPreferences prefs = getUserPrefs(context, userId);
        // Like the privacy flag, this reads false until it is saved.
        return prefs.getBoolean("user_agreement_protocol", false);
    }

    public static void saveDoodlePaintSize(Context context, String userId, float size) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        // Stored as a float under one fixed key, replacing any earlier size.
        editor.putFloat("doodle_paint_size", size);
        SpEditorUtil.apply(editor);
    }

    public static void saveDoodleColor(Context context, String userId, int color) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        // Stored as a plain int under a fixed key.
        editor.putInt("doodle_color", color);
        SpEditorUtil.apply(editor);
    }

    public static void saveSingleLineFloatCount(Context context, String userId, float count) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        // putFloat returns the same editor, so passing the chained call to SpEditorUtil.apply
        // gives the same result as putting first and applying afterwards.
        SpEditorUtil.apply(editor.putFloat("style_char_single_line_float_count", count));
    }

    public static float loadSingleLineFloatCount(Context context, String userId) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        // Reads 0 until a count has been saved.
        return prefs.getFloat("style_char_single_line_float_count", 0);
    }

    public static void saveSiteCharSingleLineCount(Context context, String userId, int value) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        // An int key, separate from the float count saved by saveSingleLineFloatCount.
        SpEditorUtil.apply(editor.putInt("site_char_single_line_count", value));
    }

    public static int loadSiteCharSingleLineCount(Context context, String userId) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        return prefs.getInt("site_char_single_line_count", 0);
    }

    public static void saveUserDir(Context context, String userId, int from, EntityListResp resp) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        // The key depends only on from, so from 3 gives "cache_user_dir_3". Users are kept apart
        // by the file, not by the key.
        editor.putString(userDirKey(from), resp.toJson());
        SpEditorUtil.apply(editor);
    }

    public static EntityListResp loadUserDir(Context context, String userId, int from) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        String v = prefs.getString(userDirKey(from), "");
        // EntityListResp.parse rebuilds the object from the stored JSON; nothing stored means
        // null.
        return StringUtils.isEmpty(v) ? null : EntityListResp.parse(v);
    }

    public static void saveUserTimeLocker(Context context, String userId, String data) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        // data is stored exactly as passed, with no serialization, and loadUserTimeLocker hands it
        // to Gson as TimeRecord JSON.
        editor.putString(schoolTimeKey(userId), data);
        SpEditorUtil.apply(editor);
    }

    public static TimeRecord loadUserTimeLocker(Context context, String userId) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        String v = prefs.getString(schoolTimeKey(userId), "");
        // Text that is not valid JSON makes Gson throw JsonSyntaxException instead of returning
        // null.
        return StringUtils.isEmpty(v) ? null : GsonUtil.getGson().fromJson(v, TimeRecord.class);
    }

    public static void saveWaitToDoTime(String userId, Long time) {
        // The file is always the logged-in user's; the userId argument only picks the key inside
        // it. For example, userId "42" writes "wait_to_do_time_42" in the current user's file.
        SharedPreferences.Editor editor = getUserPrefs(MGApp.getInstance(), UserInfo.getInstance().getUserId()).edit();
        if (time == null) {
            // putLong takes a primitive long, so a null time is stored as 0.
            time = 0L;
        }
        editor.putLong(waitToDoTimeKey(userId), time);
        editor.apply();
    }

    public static Long loadWaitToDoTime(String userId) {
        SharedPreferences prefs = getUserPrefs(MGApp.getInstance(), UserInfo.getInstance().getUserId());
        // The primitive from getLong is boxed, so this never returns null, and a missing key gives
        // 0.
        return prefs.getLong(waitToDoTimeKey(userId), 0L);
    }

    public static void saveFirstLogin(Context context, String userId, boolean first) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        editor.putBoolean("first_login", first);
        SpEditorUtil.apply(editor);
    }

    public static boolean isFirstLogin(Context context, String userId) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        // Defaults to true, so a user counts as logging in for the first time until saveFirstLogin
        // stores false.
        return prefs.getBoolean("first_login", true);
    }

    public static void saveSoundOn(Context context, String userId, boolean isOn) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        // The flag is stored as the string "1" or "0", not as a boolean. isSoundOn reads it with
        // getString, which throws ClassCastException if a boolean were ever stored under this key.
        editor.putString("is_sound_on", isOn ? "1" : "0");
        SpEditorUtil.apply(editor);
    }

    public static boolean isSoundOn(Context context, String userId) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        // Any stored value other than "0" counts as on. A missing key falls back to "0", so sound
        // reads as off until it is saved as on.
        return !"0".equals(prefs.getString("is_sound_on", "0"));
    }

    public static void saveVibrateOn(Context context, String userId, boolean isOn) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        editor.putString("is_vibrate_on", isOn ? "1" : "0");
        // Uses the same "1"/"0" string encoding as the sound flag.
        SpEditorUtil.apply(editor);
    }

    public static boolean isVibrateOn(Context context, String userId) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        // Follows the same rule as isSoundOn: off unless a value other than "0" is stored.
        return !"0".equals(prefs.getString("is_vibrate_on", "0"));
    }

    public static final String userDirKey(int from) {
        // This key builder is public, while the others are private. %d needs an int, so from 12
        // gives "cache_user_dir_12".
        return String.format("cache_user_dir_%d", from);
    }

    private static String schoolTimeKey(String userId) {
        // For example, "42" gives "user_time_locker_42".
        return String.format("user_time_locker_%s", userId);
    }

    private static String waitToDoTimeKey(String key) {
        // For example, "42" gives "wait_to_do_time_42".
        return String.format("wait_to_do_time_%s", key);
    }

    public static void saveClickEnable(Context context, String userId, boolean enable) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        // putBoolean returns the editor, so the put and the apply happen in one statement.
        SpEditorUtil.apply(editor.putBoolean("click_enable", enable));
    }

    public static boolean isClickEnabled(Context context, String userId) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        // Defaults to true, so clicks count as enabled until false is saved.
        return prefs.getBoolean("click_enable", true);
    }

    /**
     * 查询工作台模块是否开启
     */
    public static boolean isWorkspaceEnabled() {
        SharedPreferences prefs = getUserPrefs(MGApp.getInstance(), UserInfo.getInstance().getUserId());
        int workspace = prefs.getInt("workspace", 0);
        // Integer.parseInt("1") is 1, so only a stored value of exactly 1 counts as enabled. The
        // default 0, or any other number, reads as disabled.
        return workspace == Integer.parseInt("1");
    }

    /**
     * 保存工作台模块是否开启的数据
     */
    public static void saveWorkspace(int workspace) {
        SharedPreferences.Editor editor = getUserPrefs(MGApp.getInstance(), UserInfo.getInstance().getUserId()).edit();
        // Stores the raw int in the current user's file; isWorkspaceEnabled treats only 1 as on.
        editor.putInt("workspace", workspace);
        editor.apply();
    }

    public static String loadRecentlyUse(String groupChildType) {
        SharedPreferences prefs = getUserPrefs(MGApp.getInstance(), UserInfo.getInstance().getUserId());
        // The key is "recently_use_" plus the type, so "x" gives "recently_use_x". Returns null
        // when nothing was saved.
        return prefs.getString(String.format("recently_use_%s", groupChildType), null);
    }

    public static void saveRecentlyUse(String groupChildType, String value) {
        SharedPreferences.Editor editor = getUserPrefs(MGApp.getInstance(), UserInfo.getInstance().getUserId()).edit();
        // Uses the same key pattern as loadRecentlyUse, so each group child type keeps one value,
        // and saving again replaces it.
        editor.putString(String.format("recently_use_%s", groupChildType), value);
        editor.apply();
    }

    public static boolean needsClassOverTip(Context context, String userId) {
        SharedPreferences preferences = UserPrefsCache.getUserPrefs(context, userId);
        int ver = preferences.getInt("show_class_over_tip_ver", 0);
        // Works as a version check: a missing key reads 0, and 0 < 1, so this returns true. Once
        // markClassOverTipShown writes 1, 1 < 1 is false.
        return ver < 1;
    }

    public static void markClassOverTipShown(Context context, String userId) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // Writes version 1, the threshold needsClassOverTip compares against.
        editor.putInt("show_class_over_tip_ver", 1);
        SpEditorUtil.apply(editor);
    }

    public static void saveLastPublishApp(Context context, String userId, String categoryCode, String text) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // Through lastPublishAppKey the key is built with categoryCode before userId.
        editor.putString(lastPublishAppKey(userId, categoryCode), text);
        SpEditorUtil.apply(editor);
    }

    public static String loadLastViewGroupId(Context context, String userId) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        // Returns null when no group ID has been saved.
        return prefs.getString("last_view_group_id_new", null);
    }

    public static void saveLastViewGroupId(Context context, String userId, String groupId) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        editor.putString("last_view_group_id_new", groupId);
        SpEditorUtil.apply(editor);
    }

    public static String loadLastViewGroupNumber(Context context, String userId) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        // Returns null when no group number has been saved.
        return prefs.getString("last_view_group_number", null);
    }

    public static void saveLastViewGroupNumber(Context context, String userId, String number) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        editor.putString("last_view_group_number", number);
        SpEditorUtil.apply(editor);
    }

    public static boolean isStartUpSyviLia(Context context, String userId) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        // Stays false until markStartUpSyviLia runs. No method here resets it.
        return prefs.getBoolean("is_start_up_every_day_sport", false);
    }

    public static void markStartUpSyviLia(Context context, String userId) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // Writes true into the same key that isStartUpSyviLia reads.
        editor.putBoolean("is_start_up_every_day_sport", true);
        SpEditorUtil.apply(editor);
    }

    public static void saveEduManager(Context context, String userId, boolean isManager) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // The key includes the user ID, for example "edu_manager_42". isEduManager reads that same
        // key and defaults to false.
        editor.putBoolean(eduManagerKey(userId), isManager);
        SpEditorUtil.apply(editor);
    }

    public static boolean isEduManager(Context context, String userId) {
        String key = eduManagerKey(userId);
        return UserPrefsCache.getUserPrefs(context, userId).getBoolean(key, false);
    }

    public static void saveResourceLibValue(Context context, String userId, String groupId, String type, String value) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // The value is stored as-is. loadResourceLibValue supplies a default that depends on the
        // type when nothing is stored.
        editor.putString(resourceLibKey(userId, groupId, type), value);
        SpEditorUtil.apply(editor);
    }

    public static void saveApproveToUser(Context context, String userId, String groupNumber, String type, String json) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // The JSON is stored as text and is not parsed when it is loaded again.
        editor.putString(approveToUserKey(userId, groupNumber, type), json);
        SpEditorUtil.apply(editor);
    }

    public static String loadApproveToUser(Context context, String userId, String groupNumber, String type) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        // Returns an empty string, not null, when nothing is stored for that group number and
        // type.
        return prefs.getString(approveToUserKey(userId, groupNumber, type), "");
    }

    public static void saveEvaluateOn(Context context, String userId, String groupId, boolean isOn) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // A per-group flag stored as the string "1" or "0", under a key such as
        // "is_evaluate_on_42_g7".
        editor.putString(evaluateKey(userId, groupId), isOn ? "1" : "0");
        SpEditorUtil.apply(editor);
    }

    public static boolean isEvaluateOn(Context context, String userId, String groupId) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        // Off unless a stored value other than "0" exists for this group.
        return !"0".equals(prefs.getString(evaluateKey(userId, groupId), "0"));
    }

    public static void saveEyeCare(Context context, String userId, boolean isOn) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        editor.putString("eye_care", isOn ? "1" : "0");
        SpEditorUtil.apply(editor);
    }

    public static boolean isEyeCare(Context context, String userId) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        // Eye care follows the same string rule, so it reads off when the key is missing.
        return !"0".equals(prefs.getString("eye_care", "0"));
    }

    public static ClickableOption loadVisualRange(Context context, String userId, String groupId, String type) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        String v = prefs.getString(visualRangeKey(userId, groupId, type), "");
        // Returns null when no range was saved; otherwise Gson maps the JSON to a ClickableOption.
        return StringUtils.isEmpty(v) ? null : GsonUtil.getGson().fromJson(v, ClickableOption.class);
    }

    public static void saveVisualRange(Context context, String userId, String groupId, String type, ClickableOption clickableOption) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // Written with ClickableOption.toJson and read back with Gson, so any change to either
        // format must keep the two compatible.
        editor.putString(visualRangeKey(userId, groupId, type), clickableOption.toJson());
        SpEditorUtil.apply(editor);
    }

    public static void saveToPersonInfo(Context context, String userId, String groupId, String familyGroupNumber, String familyUserId, GroupRelationInfo relationInfo) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // The key has four variable parts, for example "cache_to_person_42_g7_F1_u9". A null
        // relationInfo throws before anything is written.
        editor.putString(toPersonKey(userId, groupId, familyGroupNumber, familyUserId), relationInfo.toJson());
        SpEditorUtil.apply(editor);
    }

    public static boolean isShowChangePwd(Context context, String userId) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        // Reads false until saveShowChangePwd stores true.
        return prefs.getBoolean("show_change_pwd", false);
    }

    public static void saveShowChangePwd(Context context, String userId, boolean flag) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        editor.putBoolean("show_change_pwd", flag);
        SpEditorUtil.apply(editor);
    }

    public static void savePraxisInfo(Context context, String userId, String type, PushContent content) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // The key has the form "praxis_info_<user>_<type>", for example "praxis_info_42_t".
        // savePraxisInfoById's keys add "_<id>" after this, so the two stay separate entries.
        editor.putString(praxisInfoSimpleKey(userId, type), content.toJson());
        SpEditorUtil.apply(editor);
    }

    public static PushContent loadPraxisInfo(Context context, String userId, String type) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        String v = prefs.getString(praxisInfoSimpleKey(userId, type), "");
        return StringUtils.isEmpty(v) ? null : GsonUtil.getGson().fromJson(v, PushContent.class);
    }

    public static void savePraxisInfoById(Context context, String userId, String type, String id, PushContent content) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // The id is added after the type, so user "42", type "t" and id "9" give
        // "praxis_info_42_t_9".
        editor.putString(praxisInfoKey(userId, type, id), content.toJson());
        SpEditorUtil.apply(editor);
    }

    public static PushContent loadPraxisInfoReversed(Context context, String userId, String type, String id) {
        // 键中 id 在前、type 在后，与参数顺序相反
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        // Because the arguments are swapped, the entry saved with type "t" and id "9"
        // ("praxis_info_42_t_9") is found here only when the call passes type "9" and id "t".
        String v = prefs.getString(praxisInfoKey(userId, id, type), "");
        return StringUtils.isEmpty(v) ? null : GsonUtil.getGson().fromJson(v, PushContent.class);
    }

    public static void savePraxisCategory(Context context, String userId, String type, String id, CategoryInfoResponse response) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // Serialized directly with Gson, then rebuilt by CategoryInfoResponse.parse in
        // loadPraxisCategory.
        editor.putString(praxisCategoryKey(userId, type, id), GsonUtil.getGson().toJson(response));
        SpEditorUtil.apply(editor);
    }

    public static CategoryInfoResponse loadPraxisCategory(Context context, String userId, String type, String id) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        String key = praxisCategoryKey(userId, type, id);
        String v = prefs.getString(key, "");
        // Returns null when nothing is stored under the type and id key.
        return StringUtils.isEmpty(v) ? null : CategoryInfoResponse.parse(v);
    }

    public static void saveCourseInfo(Context context, String userId, String groupId, CourseResp2.CourseItem item) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // Stored through CourseItem's own toJsonString and read back with its parseJson.
        editor.putString(courseInfoKey(userId, groupId), item.toJsonString());
        SpEditorUtil.apply(editor);
    }

    public static CourseResp2.CourseItem loadCourseInfo(Context context, String userId, String groupId) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        String v = prefs.getString(courseInfoKey(userId, groupId), "");
        // Returns null for a group with no saved course.
        return StringUtils.isEmpty(v) ? null : CourseResp2.CourseItem.parseJson(v);
    }

    public static void markVcMessageTipHidden(Context context, String userId, String callId) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // Only ever writes true, one key per call ID, for example "hide_vc_message_tip_42_c1".
        editor.putBoolean(vcMessageHideTipKey(userId, callId), true);
        SpEditorUtil.apply(editor);
    }

    public static boolean isVcMessageTipHidden(Context context, String userId, String callId) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        // Reads false until markVcMessageTipHidden runs for this call ID.
        return prefs.getBoolean(vcMessageHideTipKey(userId, callId), false);
    }

    public static void saveMeetingMessageDatas(Context context, String userId, String datas) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // A raw string under a fixed key, so saving again replaces the earlier text.
        editor.putString("meeting_message_datas", datas);
        SpEditorUtil.apply(editor);
    }

    public static String loadMeetingMessageDatas(Context context, String userId) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        // Returns null when nothing has been saved.
        return prefs.getString("meeting_message_datas", null);
    }

    public static void saveCategoryJson(Context context, String groupId, String json) {
        // Goes through saveString, so it writes to the current logged-in user's file under
        // "category_json_" plus the group ID. For example, "g7" gives "category_json_g7", and a
        // null group ID gives "category_json_null".
        saveString("category_json_" + groupId, json);
    }

    public static String getCategoryJson(Context context, String groupId) {
        // Reads from the current user's file through loadString, so it returns null when the key
        // is missing.
        return loadString("category_json_" + groupId);
    }

    public static AttendancePeriodResp.PeriodItem loadPeriodAttendance(Context context, String userId, String type) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        String v = prefs.getString(periodAttendanceKey(userId, type), "");
        // Returns null when the entry is empty; otherwise Gson maps the text to a PeriodItem.
        return StringUtils.isEmpty(v) ? null : GsonUtil.getGson().fromJson(v, AttendancePeriodResp.PeriodItem.class);
    }

    public static void savePeriodAttendance(Context context, String userId, String type, AttendancePeriodResp.PeriodItem item) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // Written and read with the same Gson instance from GsonUtil.
        editor.putString(periodAttendanceKey(userId, type), GsonUtil.getGson().toJson(item));
        SpEditorUtil.apply(editor);
    }

    public static void saveSearchModel(Context context, String userId, String groupId, String type, boolean isOn) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // A boolean for each group and type; isSearchModelEnabled defaults to false.
        editor.putBoolean(searchModelKey(userId, groupId, type), isOn);
        SpEditorUtil.apply(editor);
    }

    public static boolean isSearchModelEnabled(Context context, String userId, String groupId, String type) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        return prefs.getBoolean(searchModelKey(userId, groupId, type), false);
    }

    public static String loadResourceLibValue(Context context, String userId, String groupId, String type) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        // The default depends on the type: "1072" gives "9", and any other type gives "8".
        // "1072".equals(null) is false, so a null type does not throw and gets "8".
        String defaultVal = "1072".equals(type) ? "9" : "8";
        // A stored value always takes precedence over the type-based default.
        return prefs.getString(resourceLibKey(userId, groupId, type), defaultVal);
    }

    public static void saveRawString(Context context, String userId, String key, String value) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        // The key is chosen by the caller and shares this user's file with all the fixed keys.
        SpEditorUtil.apply(prefs.edit().putString(key, value));
    }

    public static String loadStringByKey(Context context, String userId, String key, String defValue) {
        SharedPreferences prefs = getUserPrefs(context, userId);
        // Returns defValue when the key is absent.
        return prefs.getString(key, defValue);
    }

    private static String ccPersonKey(String userId, String groupId, String category, String identity) {
        // For example, user "42", group "g7", category "c" and identity "i" give
        // "cache_cc_person_42_g7_c_i".
        return String.format("%s_%s_%s_%s_%s", "cache_cc_person", userId, groupId, category, identity);
    }

    public static void saveCcPerson(Context context, String userId, String groupId, String category, String identity, GroupSelection relation) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        // A null relation throws from toJson before the put happens.
        editor.putString(ccPersonKey(userId, groupId, category, identity), relation.toJson());
        SpEditorUtil.apply(editor);
    }

    public static GroupSelection loadCcPerson(Context context, String userId, String groupId, String category, String identity) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        String v = prefs.getString(ccPersonKey(userId, groupId, category, identity), "");
        // Returns null when empty; otherwise GroupSelection.fromJson rebuilds the selection.
        return StringUtils.isEmpty(v) ? null : GroupSelection.fromJson(v);
    }

    private static String personKey(String userId, String groupId, String category, String identity, String subId) {
        // Same shape as ccPersonKey with a sixth part added, for example
        // "cache_person_42_g7_c_i_s1".
        return String.format("%s_%s_%s_%s_%s_%s", "cache_person", userId, groupId, category, identity, subId);
    }

    public static void savePerson(Context context, String userId, String groupId, String category, String identity, String subId, GroupSelection relation) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        editor.putString(personKey(userId, groupId, category, identity, subId), relation.toJson());
        SpEditorUtil.apply(editor);
    }

    public static GroupSelection loadPerson(Context context, String userId, String groupId, String category, String identity, String subId) {
        SharedPreferences prefs = UserPrefsCache.getUserPrefs(context, userId);
        String v = prefs.getString(personKey(userId, groupId, category, identity, subId), "");
        // Returns null when nothing is stored for the full five-part combination.
        return StringUtils.isEmpty(v) ? null : GroupSelection.fromJson(v);
    }

    public static void saveGroupRelationTs(Context context, String userId, String sourceKey, long timeMillis) {
        SharedPreferences.Editor e = UserPrefsCache.getUserPrefs(context, userId).edit();
        // Stored as a long under "group_relation_list_<user>_<sourceKey>".
        e.putLong(groupRelationKey(userId, sourceKey), timeMillis);
        SpEditorUtil.apply(e);
    }

    private static String eduManagerKey(String userId) {
        // For example, "42" gives "edu_manager_42".
        return String.format("edu_manager_%s", userId);
    }

    private static String groupRelationKey(String userId, String sourceKey) {
        // For example, "group_relation_list_42_src".
        return String.format("%s_%s_%s", "group_relation_list", userId, sourceKey);
    }

    private static String approveToUserKey(String userId, String groupNumber, String type) {
        // For example, "approve_to_user_42_N1_t".
        return String.format("%s_%s_%s_%s", "approve_to_user", userId, groupNumber, type);
    }

    private static String courseInfoKey(String userId, String groupId) {
        // For example, "cache_resource_course_info_42_g7".
        return String.format("%s_%s_%s", "cache_resource_course_info", userId, groupId);
    }

    private static String categoryKey(String userId, String groupId, String category) {
        // For example, "cache_category_42_g7_c".
        return String.format("%s_%s_%s_%s", "cache_category", userId, groupId, category);
    }

    private static String toPersonKey(String userId, String groupId, String familyGroupNumber, String familyUserId) {
        // A null part is formatted as "null", so entries whose only difference is which part is
        // null can share a key.
        return String.format("%s_%s_%s_%s_%s", "cache_to_person", userId, groupId, familyGroupNumber, familyUserId);
    }

    // 键中分类码在前、用户 ID 在后
    private static String lastPublishAppKey(String userId, String categoryCode) {
        // For example, user "42" and category "A1" give "last_publish_app_A1_42".
        return String.format("%s_%s_%s", "last_publish_app", categoryCode, userId);
    }

    private static String praxisCategoryKey(String userId, String type, String id) {
        // For example, "cache_praxis_category_42_t_9".
        return String.format("%s_%s_%s_%s", "cache_praxis_category", userId, type, id);
    }

    private static String evaluateKey(String userId, String groupId) {
        // For example, "is_evaluate_on_42_g7".
        return String.format("%s_%s_%s", "is_evaluate_on", userId, groupId);
    }

    private static String visualRangeKey(String userId, String groupId, String type) {
        // The prefix is "visual_rang" exactly as written, for example "visual_rang_42_g7_t".
        return String.format("%s_%s_%s_%s", "visual_rang", userId, groupId, type);
    }

    private static String groupMessageTimeKey(String userId, String groupId) {
        // For example, "get_group_message_time_42_g7".
        return String.format("%s_%s_%s", "get_group_message_time", userId, groupId);
    }

    private static String praxisInfoKey(String userId, String type, String id) {
        // Shares the "praxis_info" prefix with praxisInfoSimpleKey but always has one more "_"
        // part.
        return String.format("%s_%s_%s_%s", "praxis_info", userId, type, id);
    }

    private static String vcMessageHideTipKey(String userId, String callId) {
        // For example, "hide_vc_message_tip_42_c1".
        return String.format("%s_%s_%s", "hide_vc_message_tip", userId, callId);
    }

    private static String resourceLibKey(String userId, String groupId, String type) {
        // For example, "resource_lib_key_42_g7_1072".
        return String.format("%s_%s_%s_%s", "resource_lib_key", userId, groupId, type);
    }

    private static String periodAttendanceKey(String userId, String type) {
        // For example, "period_attendance_42_t".
        return String.format("%s_%s_%s", "period_attendance", userId, type);
    }

    private static String searchModelKey(String userId, String groupId, String type) {
        // For example, "cache_search_model_42_g7_t".
        return String.format("%s_%s_%s_%s", "cache_search_model", userId, groupId, type);
    }

    private static String praxisInfoSimpleKey(String userId, String type) {
        // For example, "praxis_info_42_t", with no id part.
        return String.format("%s_%s_%s", "praxis_info", userId, type);
    }
}
