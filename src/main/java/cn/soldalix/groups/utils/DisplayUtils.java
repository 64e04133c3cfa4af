package cn.soldalix.groups.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Display helpers.
 */
public class DisplayUtils {

    public static int dip2px(Context context, float dp) {
        return KeyboardUtils.dpToPx(context, dp);
    }

    /** Clears the selected state of the group and all its children. */
    public static void clearSelection(ViewGroup group) {
        if (group == null) {
            return;
        }
        group.setSelected(false);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                clearSelection((ViewGroup) child);
            } else {
                child.setSelected(false);
            }
        }
    }
}
