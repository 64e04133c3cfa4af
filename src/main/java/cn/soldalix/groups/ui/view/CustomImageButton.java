/*
 * Draws a filled circle behind a bitmap icon, switching the fill between two resource colours
 * while a finger is down. The paint, colours and icon are created only in onFinishInflate, so
 * drawing depends on the button having been inflated from layout XML. The touch listener sets the
 * pressed flag and requests a redraw, and onDraw reads that flag to pick the colour. The icon
 * bitmap is recycled on detach and decoded again from the same resource on the next attach.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.utils.StringUtils;

@SuppressLint("AppCompatCustomView")
public class CustomImageButton extends ImageButton {
    private Paint paint;
    /**
     * This is true from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, and it picks the circle
     * colour in onDraw.
     */
    private boolean pressed = false;
    private int pressedColor;
    private int normalColor;
    /**
     * Decoded in onFinishInflate, recycled in onDetachedFromWindow and re-decoded in
     * onAttachedToWindow.
     */
    private Bitmap icon;

    public CustomImageButton(Context context) {
        super(context);
    }

    public CustomImageButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomImageButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recycling frees the bitmap's pixel memory. After this the bitmap can no longer be drawn
        // until onAttachedToWindow decodes it again.
        if (icon != null) {
            if (!icon.isRecycled()) {
                icon.recycle();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The bitmap is replaced only if it was recycled, so the first attach after inflation
        // keeps the bitmap decoded in onFinishInflate.
        if (icon != null && icon.isRecycled()) {
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_publish_new_normal);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circle is centred at half the width and half the height, with a radius of half the
        // width. For example, a 100x100 view draws a circle centred at (50,50) with radius 50.
        int top = getHeight() / 2;
        int radius = getWidth() / 2;
        paint.setColor(pressed ? pressedColor : normalColor);
        canvas.drawCircle(radius, top, radius, paint);
        canvas.save();
        // The icon's top-left corner is offset by radius/2 plus the padding dimension on both
        // axes. For example, width 100 and padding 4 place it at (29,29).
        canvas.drawBitmap(icon, radius / 2 + getResources().getDimensionPixelOffset(R.dimen.custom_image_btn_padding), radius / 2 + getResources().getDimensionPixelOffset(R.dimen.custom_image_btn_padding), paint);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pressedColor = getResources().getColor(R.color.bg_new_pressed);
        normalColor = getResources().getColor(R.color.bg_new_normal);
        paint = new Paint();
        paint.setAntiAlias(true);
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_publish_new_normal);
        UserInfo.getInstance();
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // invalidate only schedules a redraw, so setting the flag just after it
                        // still takes effect in the next onDraw.
                        invalidate();
                        pressed = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pressed = false;
                        invalidate();
                        break;
                }
                // Returning false lets the normal ImageButton click handling run as well.
                return false;
            }
        });
    }

    public void setNormalColor(String normalColor) {
        StringUtils.isEmpty(normalColor);
    }

    public void setPressColor(String pressColor) {
        StringUtils.isEmpty(pressColor);
    }
}
