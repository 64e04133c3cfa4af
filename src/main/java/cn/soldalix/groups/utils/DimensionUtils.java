package cn.soldalix.groups.utils;

import android.content.Context;

/**
 * dp to pixel conversion.
 */
public class DimensionUtils {

    public static int dpToPx(Context context, float dp) {
        return KeyboardUtils.dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }
}
