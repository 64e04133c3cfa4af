package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A short "+1" shown over a tapped like button for a moment. */
public class TipPopup extends PopupWindow {

    private static final long SHOW_TIME = 800L;

    private final TextView tipText;
    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public TipPopup(Context context) {
        super(context);
        tipText = new TextView(context);
        tipText.setText("+1");
        tipText.setTextColor(Color.RED);
        tipText.setGravity(Gravity.CENTER);
        setContentView(tipText);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0));
        setTouchable(false);
    }

    /** Shows the tip just above the anchor, inside parent's window, and hides it soon after. */
    public void show(View parent, View anchor) {
        if (anchor.getWindowToken() == null) {
            return;
        }
        if (isShowing()) {
            dismiss();
        }
        showAsDropDown(anchor, 0, -anchor.getHeight() * 2);
        anchor.removeCallbacks(dismissTask);
        anchor.postDelayed(dismissTask, SHOW_TIME);
    }
}
