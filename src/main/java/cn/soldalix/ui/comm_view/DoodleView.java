package cn.soldalix.ui.comm_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view to draw on with a finger. Finished strokes are kept in cacheBitmap; the stroke being
 * drawn is path. Drawing can be switched off.
 */
public class DoodleView extends View {

    protected Bitmap cacheBitmap;
    protected Canvas cacheCanvas;
    protected Path path;
    protected Paint paint;
    protected Paint bitmapPaint;
    private boolean drawEnabled = true;
    private float lastX;
    private float lastY;

    public DoodleView(Context context) {
        super(context);
        init(context);
    }

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DoodleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public DoodleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    protected void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        path = new Path();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public void setDrawEnabled(boolean enabled) {
        this.drawEnabled = enabled;
    }

    public boolean isDrawEnabled() {
        return drawEnabled;
    }

    /**
     * Erases everything drawn.
     */
    public void clear() {
        if (path != null) {
            path.rewind();
        }
        if (cacheCanvas != null) {
            cacheCanvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
        }
        invalidate();
    }

    /**
     * Called when the view gets its size, after the cache bitmap is made for it.
     */
    protected void onSizeLayout(int w, int h, int oldw, int oldh) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0 && (cacheBitmap == null || cacheBitmap.getWidth() != w || cacheBitmap.getHeight() != h)) {
            Bitmap old = cacheBitmap;
            cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
            if (old != null) {
                cacheCanvas.drawBitmap(old, 0, 0, null);
            }
        }
        onSizeLayout(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cacheBitmap != null) {
            if (bitmapPaint == null) {
                bitmapPaint = new Paint(Paint.DITHER_FLAG);
            }
            canvas.drawBitmap(cacheBitmap, 0, 0, bitmapPaint);
        }
        if (path != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawEnabled) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.rewind();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                path.lineTo(x, y);
                if (cacheCanvas != null) {
                    cacheCanvas.drawPath(path, paint);
                }
                path.rewind();
                break;
            default:
                return true;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
