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
 * Settings kept per user (or per account or group) in one preferences file: list sorting, tips
 * already shown, the group last open. Keys carry the user, account or group they belong to.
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

    /** Whether the account was activated on this device. */
    public static Boolean isActivated(Context context) {
        return getPrefs(context).getBoolean("activated", false);
    }

    public static void setActivated(Context context, boolean activated) {
        putBooleanValue(context, "activated", activated);
    }

    /** Whether the tip of that entry (parent id) was shown to the user already. */
    public static boolean isTipShown(Context context, String userId, String id) {
        return getPrefs(context).getBoolean("tip_shown_" + userId + "_" + id, false);
    }

    public static void setTipShown(Context context, String userId, String id) {
        putBooleanValue(context, "tip_shown_" + userId + "_" + id, true);
    }

    /** Records that the user has seen the summary of that type in the school. */
    public static void markViewed(Context context, String userId, String schoolId, String type, boolean viewed) {
        putBooleanValue(context, "viewed_" + userId + "_" + schoolId + "_" + type, viewed);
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
        return getPrefs(context).getBoolean("password_tip_" + account, true);
    }

    public static void setPasswordTipEnabled(Context context, String account, boolean enabled) {
        putBooleanValue(context, "password_tip_" + account, enabled);
    }

    /** The version of the user's notify data last synced; 0 when never. */
    public static long getNotifyVersion(Context context, String userId) {
        return getPrefs(context).getLong("notify_version_" + userId, 0L);
    }

    /** The user's time lock state as last stored (JSON), or null. */
    public static TimeLockInfo getTimeLockInfo(Context context, String userId) {
        String json = getPrefs(context).getString("time_lock_" + userId, null);
        if (json == null) {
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
        putStringValue(context, "current_group_id_" + userId, groupId);
    }

    public static void setCurrentGroupNumber(Context context, String userId, String groupNumber) {
        putStringValue(context, "current_group_number_" + userId, groupNumber);
    }
}
