package cn.soldalix.groups.utils;

import android.content.SharedPreferences;

/**
 * Saving preference edits.
 */
public class SpEditorUtil {

    /** Writes the edit in the background. */
    public static void apply(SharedPreferences.Editor editor) {
        if (editor != null) {
            editor.apply();
        }
    }

    /** Writes the edit now; false when it could not be written. */
    public static boolean saveEditor(SharedPreferences.Editor editor) {
        return editor != null && editor.commit();
    }
}
