package cn.soldalix.groups.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.contract.Groups;
import cn.soldalix.groups.logic.transport.data.SchoolResp;
import cn.soldalix.groups.logic.transport.data.TimeLockInfo;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.SpEditorUtil;

/**
 * Settings of the user's screens: list sorting, floating layers and tips already shown, the group
 * last open. Those kept per user go through UserPrefsCache (the user's own file); the others live
 * in one preferences file, with the group they belong to in the key.
 */
@SuppressLint("CommitPrefEdits")
public final class UserPrefs {

    private UserPrefs() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    private static void putBooleanValue(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, value);
        SpEditorUtil.saveEditor(editor);
    }

    private static void putStringValue(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        SpEditorUtil.saveEditor(editor);
    }

    /** A flag such as a floating layer still to show; true until put false. */
    public static Boolean getBoolean(Context context, String key) {
        return getPrefs(context).getBoolean(key, true);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        putBooleanValue(context, key, value);
    }

    /** The sort tab chosen on the group's message list; 1 (the first) when none. */
    public static int getSortTab(String groupNumber) {
        return getPrefs(MGApp.getInstance()).getInt("sort_tab_" + groupNumber, 1);
    }

    public static void saveSortTab(String groupNumber, int tab) {
        SharedPreferences.Editor editor = getPrefs(MGApp.getInstance()).edit();
        editor.putInt("sort_tab_" + groupNumber, tab);
        SpEditorUtil.saveEditor(editor);
    }

    /** The sort order ("1" or the other) of the group's sort tab; "1" when none. */
    public static String getSortType(String groupNumber) {
        return getPrefs(MGApp.getInstance()).getString("sort_type_" + groupNumber, "1");
    }

    public static void saveSortType(String groupNumber, String type) {
        putStringValue(MGApp.getInstance(), "sort_type_" + groupNumber, type);
    }

    /** Whether the device shows the dark (night) theme. */
    public static boolean isDarkMode() {
        int mode = MGApp.getInstance().getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return mode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /** Whether the account was activated on this device. */
    public static Boolean isActivated(Context context) {
        return getPrefs(context).getBoolean("activated", false);
    }

    public static void setActivated(Context context, boolean activated) {
        putBooleanValue(context, "activated", activated);
    }

    /** Whether the tip of that VC entry (parent id) was shown to the user already. */
    public static boolean isTipShown(Context context, String userId, String id) {
        return UserPrefsCache.isVcMessageTipHidden(context, userId, id);
    }

    public static void setTipShown(Context context, String userId, String id) {
        UserPrefsCache.markVcMessageTipHidden(context, userId, id);
    }

    /** Records that the user has seen the summary of that type in the school. */
    public static void markViewed(Context context, String userId, String schoolId, String type, boolean viewed) {
        SharedPreferences.Editor editor = UserPrefsCache.getUserPrefs(context, userId).edit();
        editor.putBoolean("viewed_" + schoolId + "_" + type, viewed);
        SpEditorUtil.saveEditor(editor);
    }

    /**
     * The school of the user's group: type "28" with the school's id and name when the stored
     * group names one, else the group itself (its id, name and type). Null when the group is not
     * stored.
     */
    public static SchoolResp.Item getSchool(Context context, String userId, String groupNumber) {
        ContentQueries.GroupInfo2 group = ContentQueries.GroupInfo2.queryByNumber(context, Groups.CONTENT_URI,
                groupNumber, userId);
        if (group == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        String schoolId = group.getSchoolId();
        if (schoolId != null && schoolId.length() > 0) {
            json.addProperty("id", schoolId);
            json.addProperty("name", group.getSchoolName());
            json.addProperty("type", "28");
        } else {
            json.addProperty("id", group.getGroupId());
            json.addProperty("name", group.getName());
            json.addProperty("type", group.getType());
        }
        try {
            return GsonUtil.getGson().fromJson(json, SchoolResp.Item.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Whether the account is still reminded to change its password. */
    public static boolean isPasswordTipEnabled(Context context, String account) {
        return UserPrefsCache.isShowChangePwd(context, account);
    }

    public static void setPasswordTipEnabled(Context context, String account, boolean enabled) {
        UserPrefsCache.saveShowChangePwd(context, account, enabled);
    }

    /** The version (timestamp) of the user's notify groups last synced; 0 when never. */
    public static long getNotifyVersion(Context context, String userId) {
        return UserPrefsCache.loadNotifyGroupsTs(context, userId);
    }

    /** The user's time lock state as last stored (JSON, key "time_lock"), or null. */
    public static TimeLockInfo getTimeLockInfo(Context context, String userId) {
        String json = UserPrefsCache.loadStringByKey(context, userId, "time_lock", null);
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return GsonUtil.getGson().fromJson(json, TimeLockInfo.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** The group the user had open last. */
    public static void setCurrentGroupId(Context context, String userId, String groupId) {
        UserPrefsCache.saveLastViewGroupId(context, userId, groupId);
    }

    public static void setCurrentGroupNumber(Context context, String userId, String groupNumber) {
        UserPrefsCache.saveLastViewGroupNumber(context, userId, groupNumber);
    }
}
