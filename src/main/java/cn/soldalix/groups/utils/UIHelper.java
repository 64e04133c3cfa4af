package cn.soldalix.groups.utils;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

/**
 * Keyboard and size helpers (see {@link KeyboardUtils}).
 */
public class UIHelper {

    public static int dpToPx(Context context, float dp) {
        return KeyboardUtils.dpToPx(context, dp);
    }

    public static void hideKeyboard(View view) {
        KeyboardUtils.hideSoftInput(view);
    }

    public static void showKeyboard(Context context, EditText editText) {
        KeyboardUtils.showSoftInput(context, editText);
    }
}
