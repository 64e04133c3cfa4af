/*
 * Keeps one long timestamp per user in a SharedPreferences file chosen by type: file "crm_<type>",
 * key "ts_<userId>". getTimestamp returns 0 when nothing was saved for that user.
 */
package cn.soldalix.groups.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import cn.soldalix.groups.utils.SpEditorUtil;

public class CrmTimestampStore {

	public static long getTimestamp(Context context, String userId, String type) {
		SharedPreferences preferences = getPreferences(context, type);
		return preferences.getLong(String.format("ts_%s", userId), 0);
	}

	@SuppressLint("InlinedApi")
	public static SharedPreferences getPreferences(Context context, String type) {
		// The InlinedApi suppression covers the MODE_MULTI_PROCESS constant combined here with
		// MODE_PRIVATE.
		return context.getSharedPreferences(String.format("crm_%s", type), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
	}

	public static void saveTimestamp(Context context, String userId, String type, long timestamp) {
		SharedPreferences preferences = getPreferences(context, type);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(String.format("ts_%s", userId), timestamp);
		SpEditorUtil.apply(editor);
	}
}
