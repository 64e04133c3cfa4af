/*
 * Renders remote drawing strokes and local touch input onto a cache bitmap sized to the view.
 * Incoming strokes arrive as ClassroomMessage points in the sender's coordinate space (maxX by
 * maxY). They are scaled to this view's width and height, smoothed into quadratic curves and
 * painted permanently into cacheBitmap, which onDraw copies to the screen together with the
 * current path. Local touches are gated by isDrawEnabled and optionPermission, collected into a
 * points list from down to up, and reported through DrawListener. cacheBitmap and cacheCanvas are
 * created lazily by whichever entry point runs first and are discarded by clearDrawing.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.ui.comm_view.DoodleView;

import java.util.ArrayList;
import java.util.List;

public class VcDoodleView extends DoodleView {

    /**
     * Display density read in init, used to turn a message's pen size from dp into pixels.
     */
    private float density;
    /**
     * Current drawing area, set from onSizeChanged or the setters; it is both the scaling target
     * for incoming points and the size of any newly created cache bitmap.
     */
    private int screenWidth, screenHeight;
    /**
     * When false, touches are refused and reported through onDrawDenied instead of being drawn.
     */
    private boolean optionPermission; // 是都有激活权限
    /**
     * Points of the local stroke in progress; replaced with a new list on each ACTION_DOWN and
     * handed to onDrawFinished.
     */
    private List<ClassroomMessage.Point> points;

    private DrawListener drawListener;

    public VcDoodleView(Context context) {
        super(context);
    }

    public VcDoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VcDoodleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VcDoodleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * True only when the sender's coordinate space matches this view's size exactly, so points can
     * be used without scaling.
     */
    private boolean isScreenPoint(float maxX, float maxY) {
        return maxX == screenWidth && maxY == screenHeight;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeLayout(int w, int h, int oldw, int oldh) {

    }

    public void onBitmapReady(Bitmap bitmap, int width, int height) {

    }

    /**
     * Draws the sender's background (sized for its maxX by maxY screen) over this view's whole
     * cache bitmap; strokes drawn afterwards go on top of it.
     */
    public void setBackgroundBitmap(Bitmap bitmap, int maxX, int maxY) {
        // Creates the cache lazily at the current screen size, so screenWidth and screenHeight
        // must already be non-zero or createBitmap throws.
        if (cacheBitmap == null) {
            cacheBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
        }
        // A null source rect takes the whole bitmap and stretches it into the destination rect,
        // which covers the entire cache.
        cacheCanvas.drawBitmap(bitmap, null, new android.graphics.Rect(0, 0, screenWidth, screenHeight), bitmapPaint);
        invalidate();
    }

    public void drawPoints(List<ClassroomMessage.Point> points, ClassroomMessage.Paint paint2, int maxX, int maxY) {
        drawPointsScaled(points, paint2, maxX, maxY, 1);
    }

    /**
     * Strokes a list of remote points into the cache bitmap. A scaled value above 1 halves the pen
     * width, and any value of 1 or less leaves it unchanged.
     */
    public void drawPointsScaled(List<ClassroomMessage.Point> points, ClassroomMessage.Paint paint2, int maxX, int maxY, int scaled) {
        if (cacheBitmap == null) {
            cacheBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
        }

        String color = paint2.getColor();
        Integer size = paint2.getSize();
        final float penSize;
        // Without a size, the small pen dimension is used; getDimensionPixelOffset returns an int,
        // so halving truncates (5 becomes 2). A given size is in dp and multiplied by density:
        // size 4 at density 2 gives 8 px, or 4 px when scaled.
        if (size == null) {
            if (scaled > 1) {
                penSize = getResources().getDimensionPixelOffset(R.dimen.vc_paint_small_size) / 2;
            } else {
                penSize = getResources().getDimensionPixelOffset(R.dimen.vc_paint_small_size);
            }
        } else {
            if (scaled > 1) {
                penSize = (size * density / 2);
            } else {
                penSize = (size * density);
            }
        }
        setStrokeWidth(penSize);
        String colorValue = color;
        int colorInt;
        // Empty and unparsable colour strings both fall back to the red paint colour, so the
        // stroke is still drawn.
        if (StringUtils.isEmpty(colorValue)) {
            colorInt = getResources().getColor(R.color.vc_paint_read_color);
        } else {
            try {
                colorInt = Color.parseColor(color);
            } catch (Exception e) {
                colorInt = getResources().getColor(R.color.vc_paint_read_color);
            }
        }
        setColor(colorInt);

        // One Path is reused, and rewind clears it so earlier strokes are not drawn again; those
        // already live in the cache bitmap.
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        // sx and sy hold the previous point, while x and y hold the current one.
        float sx = 0.0f;
        float sy = 0.0f;
        float x = 0.0f;
        float y = 0.0f;
        int i = 0;
        for (ClassroomMessage.Point point2 : points) {
            if (i == 0) {
                // Scaling example: with sender maxX 1280, view width 640 and incoming x 400, the
                // result is 400 * 640 / 1280 = 200.
                if (isScreenPoint(maxX, maxY)) {
                    sx = (x = point2.getX());
                    sy = (y = point2.getY());
                } else {
                    sx = (x = point2.getX() * screenWidth / maxX);
                    sy = (y = point2.getY() * screenHeight / maxY);
                }
                path.moveTo(x, y);
                i++;
                continue;
            }

            if (isScreenPoint(maxX, maxY)) {
                x = point2.getX();
                y = point2.getY();
            } else {
                x = point2.getX() * screenWidth / maxX;
                y = point2.getY() * screenHeight / maxY;
            }
            // 以上一个点为控制点、中点为终点，画平滑曲线
            path.quadTo(sx, sy, (x + sx) / 2, (y + sy) / 2);

            // For points A, B, C the path becomes moveTo A, quadTo(A, mid AB), quadTo(B, mid BC),
            // so each curve bends toward the previous point and ends halfway to the next.
            sx = x;
            sy = y;
            i++;
        }
        // Joins the last midpoint to the last real point so the stroke ends where the sender's
        // did.
        path.lineTo(x, y);
        // Drawn into the cache so the stroke persists after the path is rewound by the next call.
        cacheCanvas.drawPath(path, paint);
        invalidate();
    }

    /**
     * Drops the cache rather than erasing it; the next setBackgroundBitmap, drawPointsScaled or
     * touch-down recreates a blank one at the current size.
     */
    public void clearDrawing() {
        if (path != null) {
            path.rewind();
        }
        if (cacheCanvas != null) {
            cacheCanvas = null;
        }
        if (cacheBitmap != null) {
            if (!cacheBitmap.isRecycled()) {
                cacheBitmap.recycle();
            }
            cacheBitmap = null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cacheBitmap != null) {
            if (bitmapPaint == null) {
                bitmapPaint = new Paint(Paint.DITHER_FLAG);
            }
            // The cache is normally the view's size, giving zero offsets. If the view has since
            // grown, the bitmap is centred, and negative offsets from a smaller view are clamped
            // to 0.
            int offsetX = (screenWidth - cacheBitmap.getWidth()) / 2;
            int offsetY = (screenHeight - cacheBitmap.getHeight()) / 2;
            canvas.drawBitmap(cacheBitmap, offsetX > 0 ? offsetX : 0, offsetY > 0 ? offsetY : 0, bitmapPaint);
        }
        // The live path is drawn over the cache, so the latest stroke appears above the
        // background.
        if (path != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the scaling target in step with layout; the setters below can override it.
        screenWidth = getWidth();
        screenHeight = getHeight();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on refusal means this view does not take the gesture.
        if (!isDrawEnabled()) {
            return false;
        }
        if (!optionPermission) {
            if (drawListener != null) {
                drawListener.onDrawDenied();
            }
            return false;
        }
        // Fired on every accepted event, moves included, not only on down.
        if (drawListener != null) {
            drawListener.onDrawStart();
        }

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        float px = event.getX();
        float py = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Each down starts a fresh list, so a list already given to onDrawFinished is not
                // touched by later strokes.
                points = new ArrayList<>();
                if (cacheBitmap == null) {
                    cacheBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                    cacheCanvas = new Canvas(cacheBitmap);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (drawListener != null) {
                    drawListener.onDrawFinished(points);
                }
                break;
            default:
                break;
        }
        // The raw view coordinates of every event, whether down, move or up, are appended without
        // scaling, so receivers get them in this view's space.
        ClassroomMessage.Point p = new ClassroomMessage.Point();
        p.setX(px);
        p.setY(py);
        points.add(p);

        // The event is then passed on to DoodleView's touch handling, and its result is returned.
        return super.onTouchEvent(event);
    }

    public void setDrawListener(DrawListener drawListener) {
        this.drawListener = drawListener;
    }

    public void setOptionPerssion(boolean optionPermission) {
        this.optionPermission = optionPermission;
    }

    /**
     * Overrides the size taken from layout; this affects point scaling and the size of the next
     * cache bitmap created.
     */
    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * Callbacks for local drawing: onDrawStart on each accepted event, onDrawFinished with the
     * stroke's points on up or cancel, and onDrawDenied when optionPermission is off.
     */
    public interface DrawListener {
        public void onDrawStart();

        public void onDrawFinished(List<ClassroomMessage.Point> points);

        public void onDrawDenied();
    }

}
