package cn.soldalix.ui.comm_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A relative layout whose pressed state is not passed on to its children, so pressing the row
 * does not press its buttons.
 */
public class NoDispatchSetPressedRelativeLayout extends RelativeLayout {

    public NoDispatchSetPressedRelativeLayout(Context context) {
        super(context);
    }

    public NoDispatchSetPressedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDispatchSetPressedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NoDispatchSetPressedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
    }
}
