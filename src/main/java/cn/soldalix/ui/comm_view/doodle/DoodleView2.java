package cn.soldalix.ui.comm_view.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.ui.comm_view.doodle.core.DoodleColorSpec;
import cn.soldalix.ui.comm_view.doodle.core.DoodleItem;
import cn.soldalix.ui.comm_view.doodle.core.DoodleOptions;
import cn.soldalix.ui.comm_view.doodle.core.DoodlePenType;
import cn.soldalix.ui.comm_view.doodle.core.DoodleShapeItem;
import cn.soldalix.ui.comm_view.doodle.core.DoodleShapeType;

/**
 * A doodle board: the picture fitted into the view (and zoomed within the min and max scale),
 * with the strokes drawn over it in picture coordinates. Touches go to the touch detector set
 * with {@link #setDefaultTouchDetector}; saving draws the picture and strokes at the picture's
 * own size.
 */
public class DoodleView2 extends View implements DoodleItem {

    private final Bitmap bitmap;
    private final boolean autoSaveAndReadPath;
    private final DoodleViewListener viewListener;
    private final DoodleOptions options;
    private final List<DoodleShapeItem> items = new ArrayList<DoodleShapeItem>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private DoodleTouchDetector touchDetector;
    private DoodlePenType pen = DoodlePen.BRUSH;
    private DoodleShapeType shape = DoodleShape.HAND_WRITE;
    private DoodleColorSpec color = new DoodleColor(Color.RED);
    private float size;
    private float zoomerScale;
    private boolean drawableOutside = true;
    private float minScale = 0.25f;
    private float maxScale = 5f;
    private float baseScale = 1f;
    private float scale = 1f;
    private float transX;
    private float transY;
    private boolean ready;

    public DoodleView2(Context context, Bitmap bitmap, boolean autoSaveAndReadPath,
                       DoodleViewListener viewListener, DoodleOptions options) {
        super(context);
        this.bitmap = bitmap;
        this.autoSaveAndReadPath = autoSaveAndReadPath;
        this.viewListener = viewListener;
        this.options = options;
        this.size = getUnitSize() * 4;
    }

    public void setDefaultTouchDetector(DoodleTouchDetector detector) {
        this.touchDetector = detector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchDetector != null) {
            return touchDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == 0 || h == 0) {
            return;
        }
        baseScale = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
        center();
        if (!ready) {
            ready = true;
            if (viewListener != null) {
                viewListener.onReady(this);
            }
        }
    }

    private void center() {
        float s = baseScale * scale;
        transX = (getWidth() - bitmap.getWidth() * s) / 2f;
        transY = (getHeight() - bitmap.getHeight() * s) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(transX, transY);
        float s = baseScale * scale;
        canvas.scale(s, s);
        drawContent(canvas);
        canvas.restore();
    }

    private void drawContent(Canvas canvas) {
        paint.reset();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.save();
        if (!drawableOutside) {
            canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        for (DoodleShapeItem item : items) {
            item.draw(canvas, paint);
        }
        canvas.restore();
    }

    /** A view x as picture x. */
    public float toX(float x) {
        return (x - transX) / (baseScale * scale);
    }

    /** A view y as picture y. */
    public float toY(float y) {
        return (y - transY) / (baseScale * scale);
    }

    /** Starts a stroke at the view point with the current pen, shape, colour and size. */
    public DoodleShapeItem startStroke(float x, float y) {
        DoodleShapeItem item = new DoodleShapeItem(pen, shape, color, size);
        item.addPoint(toX(x), toY(y));
        items.add(item);
        invalidate();
        return item;
    }

    public void continueStroke(DoodleShapeItem item, float x, float y) {
        item.addPoint(toX(x), toY(y));
        invalidate();
    }

    /** Zooms by the factor about the view point, within the min and max scale. */
    public void zoomBy(float factor, float focusX, float focusY) {
        float newScale = Math.max(minScale, Math.min(maxScale, scale * factor));
        float px = toX(focusX);
        float py = toY(focusY);
        scale = newScale;
        float s = baseScale * scale;
        transX = focusX - px * s;
        transY = focusY - py * s;
        invalidate();
    }

    public boolean isAutoSaveAndReadPath() {
        return autoSaveAndReadPath;
    }

    public float getZoomerScale() {
        return zoomerScale;
    }

    @Override
    public float getUnitSize() {
        return Math.max(1f, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 200f);
    }

    @Override
    public float getSize() {
        return size;
    }

    @Override
    public void setSize(float size) {
        this.size = size;
    }

    @Override
    public void setPen(DoodlePenType pen) {
        this.pen = pen;
    }

    @Override
    public void setShape(DoodleShapeType shape) {
        this.shape = shape;
    }

    @Override
    public void setColor(DoodleColorSpec color) {
        this.color = color;
    }

    @Override
    public void setZoomerScale(float scale) {
        this.zoomerScale = scale;
    }

    @Override
    public void setIsDrawableOutside(boolean drawableOutside) {
        this.drawableOutside = drawableOutside;
        invalidate();
    }

    @Override
    public void setDoodleMinScale(float minScale) {
        this.minScale = minScale;
    }

    @Override
    public void setDoodleMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    @Override
    public void refresh() {
        invalidate();
    }

    @Override
    public void save() {
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        boolean outside = drawableOutside;
        drawableOutside = false;
        drawContent(canvas);
        drawableOutside = outside;
        if (viewListener != null) {
            viewListener.onSaved(this, out, null);
        }
    }

    @Override
    public boolean undo() {
        if (items.isEmpty()) {
            return false;
        }
        items.remove(items.size() - 1);
        invalidate();
        return true;
    }

    @Override
    public void clear() {
        items.clear();
        invalidate();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
