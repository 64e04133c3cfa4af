package cn.soldalix.groups.utils;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

/**
 * Display helpers.
 */
public class DisplayUtil {

    public static int getStatusBarHeight(Context context) {
        return KeyboardUtils.getStatusBarHeight(context);
    }

    public static int dp2px(Context context, float dp) {
        return KeyboardUtils.dpToPx(context, dp);
    }

    public static void hideSoftInput(Context context, View view) {
        KeyboardUtils.hideSoftInput(context, view);
    }

    /** Stops a running fling or scroll of the view. */
    public static void stopScroll(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof AbsListView) {
            ((AbsListView) view).smoothScrollBy(0, 0);
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        view.dispatchTouchEvent(cancel);
        cancel.recycle();
    }
}
