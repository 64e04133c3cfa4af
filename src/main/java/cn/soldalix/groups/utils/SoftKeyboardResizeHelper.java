/*
 * Keeps an activity's layout sized to the part of the window the soft keyboard leaves visible.
 * assistActivity creates an instance that hooks a global layout listener onto the first child of
 * the content frame, and that listener is what holds the instance. On each layout pass the visible
 * frame height is compared with the last one seen. On a change, the child's height is set either
 * to the visible height or back to the height recorded on the first layout.
 */
package cn.soldalix.groups.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 软键盘弹出或收起时调整内容布局的高度
 */
public class SoftKeyboardResizeHelper {
    private int initialHeight;
    private View contentView;
    private FrameLayout.LayoutParams contentLayoutParams;
    private boolean firstLayout = true;
    private int lastVisibleHeight;

    private SoftKeyboardResizeHelper(final Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // Must run after the content view is set, since this first child is the view that gets
        // resized.
        contentView = content.getChildAt(0);
        if (contentView.getViewTreeObserver() != null) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (firstLayout) {
                        initialHeight = contentView.getHeight();
                        firstLayout = false;
                    }
                    adjustContentHeight(activity);
                }
            });
        }
        // The listener fires on a later layout pass, so these params are assigned before
        // adjustContentHeight first reads them.
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private int getVisibleFrameHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int result = 0;
        // Looks up the platform status bar dimension by name and returns 0 when it cannot be
        // found.
        int resId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resId != 0) {
            try {
                result = res.getDimensionPixelSize(resId);
            } catch (Resources.NotFoundException e) {
                FileLogger.errorWithThrowable("SoftHideKeyBoardUtils", "getStatusBarHeight error", e);
            }
        }
        return result;
    }

    /**
     * 为Activity注册软键盘弹出时的布局调整
     */
    public static void assistActivity(Activity activity) {
        new SoftKeyboardResizeHelper(activity);
    }

    private void adjustContentHeight(Activity activity) {
        int visibleHeight = getVisibleFrameHeight();
        // lastVisibleHeight starts at 0, so the first pass with a non-zero visible height adjusts.
        if (visibleHeight != lastVisibleHeight) {
            //根布局的高度
            int usableHeightSansKeyboard = contentView.getRootView().getHeight();
            //用实际可用的高度减去给予软键盘的高度（visibleHeight是有软键盘时的高度)
            int heightDifference = usableHeightSansKeyboard - visibleHeight;
            //高度差超过根布局高度的1/4时视为软键盘已弹出
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                //当高度更大时（表示有软键盘），则改变画布的高度
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Example: root 1920 and visible 1100 give a difference of 820, above 1920 / 4
                    // = 480. The height becomes 1100, plus the status bar height on KitKat and
                    // later.
                    contentLayoutParams.height = usableHeightSansKeyboard - heightDifference + getStatusBarHeight(activity);
                } else {
                    contentLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                }
            } else {
                // if keyboard is hidden, we recover it.
                //当没有软键盘的情况下，重置画布高度
                contentLayoutParams.height = initialHeight;
            }
            //强制重绘
            contentView.requestLayout();
            //动态改变画布高度后，上一次可见的高度也要更新
            lastVisibleHeight = visibleHeight;
        }
    }
}
