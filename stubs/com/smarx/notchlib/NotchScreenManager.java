// Stand-in for notchlib's NotchScreenManager (com.smarx.notchlib), which no registry serves. It reads
// the display cutout the platform reports (Android 9+) for the activity's window; none means no notch.
package com.smarx.notchlib;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;

public class NotchScreenManager {
    private static final NotchScreenManager INSTANCE = new NotchScreenManager();

    public static NotchScreenManager getInstance() {
        return INSTANCE;
    }

    public boolean hasNotch(Activity activity) {
        return getNotchRects(activity) != null;
    }

    /** Reports the result once the window's decor view has been laid out. */
    public void getNotchInfo(final Activity activity, final INotchScreen.NotchScreenCallback callback) {
        if (activity == null || callback == null) {
            return;
        }
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                INotchScreen.NotchScreenInfo info = new INotchScreen.NotchScreenInfo();
                info.notchRects = getNotchRects(activity);
                info.hasNotch = info.notchRects != null;
                callback.onResult(info);
            }
        });
    }

    private static List<Rect> getNotchRects(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        View decor = activity.getWindow().getDecorView();
        WindowInsets insets = decor.getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout == null || cutout.getBoundingRects().isEmpty()) {
            return null;
        }
        return cutout.getBoundingRects();
    }
}
