/*
 * Progress dialog with a fixed-size rounded box on a full-screen transparent window that stays
 * visible for at least 500 ms. show stamps the time with SystemClock.elapsedRealtime. dismiss asks
 * delayDismiss whether to defer; if so, a runnable posted on the message view calls dismiss again
 * once 500 ms have passed. onStop and onDetachedFromWindow clear the stamp and remove any pending
 * runnable.
 */
package cn.soldalix.groups.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.view.LoadingView;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.KeyboardUtils;

public class LoadingDialog extends Dialog {

    private TextView messageView;
    /**
     * Size in dp, read only by initView in the constructor, so later changes do not resize the
     * box.
     */
    public int dialogHeight = 100;
    public int dialogWidth = 150;
    /**
     * -1 means not shown; otherwise the show time in elapsedRealtime milliseconds.
     */
    private long showTimestamp = -1;
    private Runnable dismissTask;

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.dialog);
        initView();
    }

    /**
     * Example: shown at 10,000 ms and dismissed at 10,180 ms gives delta 180, so the close is
     * posted 320 ms later and true is returned; when the runnable dismisses again, delta is 500
     * and the dialog closes normally.
     */
    private boolean delayDismiss() {
        if (messageView == null || showTimestamp == -1) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        long delta = now - showTimestamp;
        if (delta < 500) {
            dismissTask = new Runnable() {
                @Override
                public void run() {
                    // Skips when the dialog was stopped or hidden in the meantime.
                    if (showTimestamp != -1 && isShowing()) {
                        dismiss();
                    }
                }
            };
            messageView.postDelayed(dismissTask, 500 - delta);
            return true;
        }
        return false;
    }

    private void initView() {
        setContentView(R.layout.progress_dialog_layout);
        LinearLayout root = (LinearLayout) findViewById(R.id.dialog_layout);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(getContext().getResources().getDimensionPixelOffset(R.dimen.chat_bubble_left_margin_left));
        shape.setColor(getContext().getResources().getColor(R.color.table_normal_text));
        root.setBackgroundDrawable(shape);
        KeyboardUtils.getScreenWidth(getContext());
        ViewGroup.LayoutParams params = root.getLayoutParams();
        params.width = KeyboardUtils.dpToPx(getContext(), dialogWidth);
        params.height = KeyboardUtils.dpToPx(getContext(), dialogHeight);
        root.setLayoutParams(params);
        LoadingView progressBar = (LoadingView) findViewById(R.id.progress_bar);
        messageView = (TextView) findViewById(R.id.progress_text);
    }

    public void setMessage(CharSequence message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public void setMessageRes(@StringRes int resId) {
        if (messageView != null) {
            messageView.setText(resId);
        }
    }

    @Override
    public void dismiss() {
        if (delayDismiss()) {
            return;
        }
        super.dismiss();
        // Reset after closing, so a later dismiss does not defer.
        showTimestamp = -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        showTimestamp = -1;
        if (dismissTask != null && messageView != null) {
            messageView.removeCallbacks(dismissTask);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            // Dimming is cleared; the window's own transparent_1 background covers the screen
            // instead.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = KeyboardUtils.getScreenHeight(getContext());
            // 把显示的内容放在中间位置
            params.gravity = Gravity.CENTER;
            window.setBackgroundDrawable(new ColorDrawable(AppResources.getColor(R.color.transparent_1)));
            getWindow().setAttributes(params);
            // 把Window 置为无进入退出动画
            getWindow().setWindowAnimations(R.style.NoAnimationDialog);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        showTimestamp = -1;
        // Removing the runnable keeps a deferred dismiss from firing on a stopped dialog.
        if (dismissTask != null && messageView != null) {
            messageView.removeCallbacks(dismissTask);
        }
    }

    @Override
    public void show() {
        super.show();
        // Stamped after super.show, so the 500 ms minimum counts from when the dialog is shown.
        showTimestamp = SystemClock.elapsedRealtime();
    }
}
