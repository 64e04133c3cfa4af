package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.ui.comm_view.FixedAspectRelativeLayout;

/**
 * A text message as the screen device shows it: a box of the screen's aspect with a background
 * and the text (id "text"). Font sizes are given for a template {@link #BASE_WIDTH} units wide
 * and drawn scaled to the box's real width, so the preview looks as the screen will.
 */
public class VScreenTextMessageTemplateLayout extends FixedAspectRelativeLayout {

    /** The template width font sizes are given for. */
    public static final int BASE_WIDTH = 360;

    private int textSize;

    public VScreenTextMessageTemplateLayout(Context context) {
        super(context);
    }

    public VScreenTextMessageTemplateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A font size given for the template, scaled to a box the given width wide. */
    public static int scaleTextSize(int textSize, int width) {
        return Math.round(textSize * (float) width / BASE_WIDTH);
    }

    /** The template's font size, applied once the width is known. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        if (getWidth() > 0) {
            applyTextSize(textSize);
        } else {
            requestLayout();
        }
    }

    /** Sizes the text for the current width. */
    public void applyTextSize(int textSize) {
        this.textSize = textSize;
        TextView text = (TextView) findViewById(R.id.text);
        if (text != null && getWidth() > 0) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleTextSize(textSize, getWidth()));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (textSize > 0 && w > 0) {
            final int size = textSize;
            post(new Runnable() {
                @Override
                public void run() {
                    applyTextSize(size);
                }
            });
        }
    }
}
