/*
 * Keeps a keyboard-height value in a static field, read once from preferences and written back
 * only when it changes, and uses it to decide whether text input is available. -1 marks that
 * preferences have not been read yet.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.os.Build;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.AppPrefs;

import java.util.List;

public class InputMethodHelper {
    private static int inputMethodMode = -1;

    public static int getInputMode() {
        if (inputMethodMode == -1) {
            inputMethodMode = AppPrefs.getLastKeyboardHeight(MGApp.getInstance());
        }
        return inputMethodMode;
    }

    public static void setInputMode(int mode) {
        // Values below 1 are ignored, so the cached value can never be reset to zero or unset.
        if (mode < 1) {
            return;
        }
        // Preferences are written only for a changed value on API 9 and above, while the in-memory
        // value is always updated.
        if (mode != inputMethodMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            AppPrefs.setLastKeyboardHeight(MGApp.getInstance(), mode);
        }
        inputMethodMode = mode;
    }

    public static boolean hasEnabledInputMethod(Context context) {
        // Without a stored value of at least 1 it returns false before querying the system.
        if (getInputMode() < 1) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return false;
        }
        List<InputMethodInfo> infoList = imm.getEnabledInputMethodList();
        return infoList != null && infoList.size() >= 1;
    }
}
