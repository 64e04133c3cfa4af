package cn.soldalix.ui.comm_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pad to sign on: a {@link DoodleView} drawing in black that knows whether anything has been
 * drawn since it was last cleared, and hands out what was drawn as a bitmap.
 */
public class CanvasView extends DoodleView {

    private boolean hasDrawing;

    public CanvasView(Context context) {
        super(context);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (handled && isDrawEnabled() && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            hasDrawing = true;
        }
        return handled;
    }

    public boolean hasDrawing() {
        return hasDrawing;
    }

    /** What was drawn, at the view's size; null before the view was laid out. */
    public Bitmap getBitmap() {
        return cacheBitmap;
    }

    @Override
    public void clear() {
        super.clear();
        hasDrawing = false;
    }

    /** Frees the drawing; the view is not used afterwards. */
    public void release() {
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
            cacheBitmap = null;
            cacheCanvas = null;
        }
        hasDrawing = false;
    }
}
