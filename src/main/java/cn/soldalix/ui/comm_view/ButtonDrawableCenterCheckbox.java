package cn.soldalix.ui.comm_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A check box whose button drawable is drawn in the middle of the view when it has no text.
 */
public class ButtonDrawableCenterCheckbox extends CheckBox {

    private Drawable button;

    public ButtonDrawableCenterCheckbox(Context context) {
        super(context);
    }

    public ButtonDrawableCenterCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonDrawableCenterCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setButtonDrawable(Drawable drawable) {
        super.setButtonDrawable(drawable);
        button = drawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = button != null ? button : getButtonDrawable();
        if (drawable == null || getText().length() > 0) {
            super.onDraw(canvas);
            return;
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        int left = (getWidth() - w) / 2;
        int top = (getHeight() - h) / 2;
        drawable.setState(getDrawableState());
        drawable.setBounds(left, top, left + w, top + h);
        drawable.draw(canvas);
    }
}
