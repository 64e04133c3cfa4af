package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * A surface the pen strokes are drawn on: a screen-sized bitmap with its canvas and paint, shown
 * as the view's content. Callers draw on {@link #canvas} and invalidate.
 */
public class DrawView extends View {

    public Canvas canvas;
    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawView(Context context) {
        super(context);
        init();
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        bitmap = Bitmap.createBitmap(Math.max(1, dm.widthPixels), Math.max(1, dm.heightPixels), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
    }

    public Paint getPaint() {
        return paint;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void setVcolor(int color) {
        paint.setColor(color);
    }

    public void setVwidth(int width) {
        paint.setStrokeWidth(width);
    }

    /**
     * Erases the strokes.
     */
    public void reset() {
        if (bitmap == null || bitmap.isRecycled()) {
            init();
        } else {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        invalidate();
    }

    /**
     * Frees the bitmap; drawing after this needs reset().
     */
    public void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        if (bitmap != null && !bitmap.isRecycled()) {
            c.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
