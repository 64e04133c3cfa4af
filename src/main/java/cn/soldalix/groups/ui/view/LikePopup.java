package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The "+1" that rises and fades above a like button when it is tapped.
 */
public class LikePopup {

    private static final long DURATION_MS = 600;

    private final PopupWindow popup;
    private final TextView text;

    public LikePopup(Context context) {
        text = new TextView(context);
        text.setText("+1");
        text.setTextColor(Color.RED);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setTouchable(false);
    }

    /**
     * Shows the "+1" over the anchor within parent's window.
     */
    public void show(View parent, View anchor) {
        if (parent == null || anchor == null || parent.getWindowToken() == null) {
            return;
        }
        dismiss();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        text.setAlpha(1f);
        text.setTranslationY(0);
        popup.showAtLocation(parent, Gravity.NO_GRAVITY, location[0] + anchor.getWidth() / 2, location[1] - anchor.getHeight());
        text.animate().translationY(-anchor.getHeight()).alpha(0f).setDuration(DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }).start();
    }

    public void dismiss() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }
}
