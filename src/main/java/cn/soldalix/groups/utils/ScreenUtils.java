package cn.soldalix.groups.utils;

import android.content.Context;

import cn.soldalix.groups.R;

/**
 * Screen measures.
 */
public class ScreenUtils {

    /** The title bar's height, in pixels. */
    public static int getTitleBarHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.title_bar_height);
    }
}
