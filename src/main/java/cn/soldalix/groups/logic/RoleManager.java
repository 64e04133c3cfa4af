package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.SharedPreferences;

import cn.soldalix.groups.utils.SpEditorUtil;

/**
 * The role (Constants.Role) the user acts in on the screen opened next, for example manager when
 * a VC course is opened from its owner's list.
 */
public final class RoleManager {

    private RoleManager() {
    }

    public static void setRole(Context context, int role) {
        SharedPreferences.Editor editor = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit();
        editor.putInt("current_role", role);
        SpEditorUtil.saveEditor(editor);
    }
}
