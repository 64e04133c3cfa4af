package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A bar telling of news from a group app over the message list, until it is dismissed. */
public class AppNotifyView extends LinearLayout {

    /** Implemented by the screens that show the bar. */
    public interface OnAppNotifyListener {
    }

    public AppNotifyView(Context context) {
        this(context, null);
    }

    public AppNotifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Hides the bar and drops what it showed. */
    public void dismiss() {
        clearAnimation();
        removeAllViews();
        setVisibility(GONE);
    }
}
