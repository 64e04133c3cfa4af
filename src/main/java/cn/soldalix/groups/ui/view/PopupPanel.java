package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/** A panel that pops up over a screen and closes on a touch outside it. */
public class PopupPanel extends PopupWindow {

    public PopupPanel(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public PopupPanel(View contentView) {
        this(contentView.getContext());
        setContentView(contentView);
    }
}
