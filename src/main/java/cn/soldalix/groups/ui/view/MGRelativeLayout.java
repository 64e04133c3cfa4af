package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The root layout of the app's screens. With a translucent status bar set, the layout extends
 * under the status bar: the top inset of that height is not applied as padding, the screen
 * makes room for it itself.
 */
public class MGRelativeLayout extends RelativeLayout {

    private int translucentStatusHeight;

    public MGRelativeLayout(Context context) {
        super(context);
    }

    public MGRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MGRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MGRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setTranslucentStatus(int statusBarHeight) {
        this.translucentStatusHeight = statusBarHeight;
        requestLayout();
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        if (translucentStatusHeight > 0 && insets != null) {
            insets.top = Math.max(0, insets.top - translucentStatusHeight);
        }
        return super.fitSystemWindows(insets);
    }
}
