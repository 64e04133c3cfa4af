package cn.soldalix.groups.utils;

import android.content.Context;
import android.view.View;

/**
 * Keyboard helpers under the name some views use; the rest are in {@link KeyboardUtils}.
 */
public class KeyboardUtil extends KeyboardUtils {

    public static void hide(Context context, View view) {
        hideSoftInput(context, view);
    }
}
