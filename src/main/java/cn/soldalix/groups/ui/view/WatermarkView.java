package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The watermark layer laid over a message list.
 */
public class WatermarkView extends View {

    public WatermarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the watermark off the list. */
    public void clear() {
        setBackgroundDrawable(null);
        setVisibility(GONE);
    }
}
