/*
 * Turns smart-pen Dot samples into view coordinates, draws them as line segments on the DrawView
 * canvas, and keeps them per page so a page can be drawn again at once or step by step. Live dots
 * come in through onDot and go to processDot. Pen-down starts a segment, moves extend it, and
 * pen-up closes it. Each drawn sample is also stored by page id. When the page changes, the view
 * is reset and that page's stored samples are drawn back. setup() must run before the 10x15 grid
 * records dots or answers touches; until then pointGrid is null and both paths do nothing.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.hardware.pen.cache.PenSample;

import com.midera.tqlpencomm.Dot;

import io.reactivex.functions.BiConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class DrawViewWrapper implements Comparable<DrawViewWrapper>, View.OnTouchListener {

    public interface OnCellTouchListener {
        /**
         * Receives the dots stored for the touched cell, its column and row as a Point, the cell's
         * top-left corner in view pixels, and a RectF of one cell's size anchored at 0,0.
         */
        void onCellTouched(View v, List<Dot> dots, Point pos, PointF point, RectF rect);
    }

    // paper size in mm
    private static double paperWidthMm = 144.10266450246175;
    /**
     * These paper sizes are static, so setPaperSize on any instance changes the scaling used by
     * every instance.
     */
    private static double paperHeightMm = 204.0466636021932;
    private static double dotGap = 1.524;
    private boolean disabled = false;

    /**
     * Stays at -1 while idle, becomes 0 on pen-down, and goes up on each move and on pen-up. It is
     * set back to -1 after pen-up and after every replay.
     */
    private int eventCount = -1;
    private boolean cancelled;

    private int pressure;
    private int moveCount;
    private float penX;
    private float penY;
    private float lastX;
    private float lastY;
    public float lastDrawX;
    public float lastDrawY;
    public float drawX;
    public float drawY;
    /**
     * pointX/pointY hold the last dot position before scaleX/scaleY are applied; screenX/screenY
     * hold it after.
     */
    public float pointX;
    public float pointY;
    public float screenX;
    public float screenY;

    private int defaultStrokeWidth = 3;

    /**
     * Maps a page id to its samples in arrival order; replays draw them in this same order.
     */
    private Map<Integer, List<PenSample>> strokesByPage = new HashMap<>();

    private int sortOrder;
    private int pageId = -1;
    private int bookId = -1;

    private float zoom = 1;
    private int colorIndex = 6;
    private int strokeWidth = defaultStrokeWidth;

    private float offsetX = 0;
    private float offsetY = 0;
    private float scaleX = 1;
    private float scaleY = 1;

    /**
     * Indexed [column][row]; a cell's list is created only when its first dot lands there.
     */
    private List<Dot>[][] pointGrid = null;

    private Handler handler;

    public DrawView view;
    private float viewWidth;
    private float viewHeight;
    private float marginX;
    private float marginY;

    private float gridOriginX;
    private float gridOriginY;
    private float cellWidth;
    private float cellHeight;
    private OnCellTouchListener gridListener;


    /**
     * The drawable area is the given size minus the total margins on each axis.
     */
    public DrawViewWrapper(DrawView view, float width, float height, int horizontalMargins, int verticalMargins) {
        this.view = view;
        this.viewWidth = width - horizontalMargins;
        this.viewHeight = height - verticalMargins;

        // Both expressions evaluate to zero, so the margins take effect only once setMarginX or
        // setMarginY is called.
        this.marginX = (this.viewWidth - this.viewWidth) / 2;
        this.marginY = (this.viewHeight - this.viewHeight) / 2;
    }

    /**
     * Maps a view point to a grid cell using ceil(...) - 1, so an offset exactly on the grid
     * origin gives -1 and is rejected. With cellWidth 100, x offset 50 gives column 0 and 100
     * gives column 0; 100.1 gives column 1. Points outside 10 columns by 15 rows are dropped
     * without calling back.
     */
    private void forEachCell(float x, float y, BiConsumer<Integer, Integer> callback) {
        x -= gridOriginX;
        y -= gridOriginY;
        int col = (int) (Math.ceil(x / cellWidth) - 1);
        int row = (int) (Math.ceil(y / cellHeight) - 1);
        if (col >= 0 && col < 10 && row >= 0 && row < 15) {
            try {
                // Any exception thrown by the callback is swallowed, so a failing grid update
                // never interrupts drawing.
                callback.accept(col, row);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * flag0 is the pen state: 0 for down, 1 for move, 2 for up. The line always runs from the
     * previous draw point to (x, y).
     */
    private void drawSegment(DrawView v, float zoom, float offsetX, float offsetY, int strokeWidth,
                             float x, float y, int pressure, int flag0) {
        // On pen-down the previous point is moved to the new point, so the first line has zero
        // length and is not joined to the end of the last stroke.
        if (flag0 == 0) {
            lastDrawX = x;
            lastDrawY = y;
            drawX = x;
            drawY = y;
        }

        drawX = x;
        drawY = y;

        if (flag0 == 2) {
            Log.i("TEST", "--------draw pen up--------");
        }

        v.getPaint().setStrokeWidth(strokeWidth);

        v.canvas.drawLine(lastDrawX, lastDrawY, drawX, drawY, v.getPaint());
        // Repaints only a box around the segment, padded by 30 px on each side so the stroke width
        // and round caps are included.
        v.postInvalidate((int) Math.min(lastX, x) - 30, (int) Math.min(lastY, y) - 30, (int) Math.max(lastX, x) + 30, (int) Math.max(lastY, y) + 30);

        lastDrawX = drawX;
        lastDrawY = drawY;
    }

    /**
     * The replay version of drawSegment. It applies the sample's stored color and does not
     * invalidate, so callers must post their own invalidate.
     */
    private void drawSegmentColored(DrawView v, float zoom, float offsetX, float offsetY, int strokeWidth,
                             float x, float y, int pressure, int flag0, int color) {
        if (flag0 == 0) {
            lastDrawX = x;
            lastDrawY = y;
            drawX = x;
            drawY = y;
        }

        drawX = x;
        drawY = y;

        if (flag0 == 2) {
            Log.i("TEST", "--------draw pen up--------");
        }

        v.getPaint().setStrokeWidth(strokeWidth);

        // setPenColor also overwrites colorIndex, so after a replay the live pen keeps drawing in
        // the color of the last replayed sample that had a valid index.
        setPenColor(color);

        v.canvas.drawLine(lastDrawX, lastDrawY, drawX, drawY, v.getPaint());

        lastDrawX = drawX;
        lastDrawY = drawY;
    }

    /**
     * Does nothing until setup() has created the grid.
     */
    private void addDotToGrid(final Dot dot, float x, float y) {
        if (pointGrid == null) {
            return;
        }

        forEachCell(x, y, new BiConsumer<Integer, Integer>() {
            @Override
            public void accept(Integer ox, Integer oy) {
                if (pointGrid[ox][oy] == null) {
                    pointGrid[ox][oy] = new ArrayList<>();
                }
                pointGrid[ox][oy].add(dot);
            }
        });
    }

    /**
     * Samples are grouped by pageId alone. penState uses the same 0/1/2 codes as drawSegment, so
     * replay can restart segments where they began.
     */
    private void recordStroke(Integer bookId, Integer pageId, float x, float y, int pressure, int penState,
                              int strokeWidth, int penColor, int counter, int angle) {
        PenSample sample = new PenSample(x, y, pressure, penState, strokeWidth, penColor, counter, angle);
        List<PenSample> arr = strokesByPage.get(pageId);

        if (arr == null) {
            arr = new ArrayList<>();
        }

        arr.add(sample);
        // The put is needed for a list created just above; for an existing list it only re-stores
        // the same list.
        strokesByPage.put(pageId, arr);
    }

    /**
     * Builds the dot position from its integer part and its hundredths fraction, scales it to the
     * view, and then draws and records it according to pressure and dot type.
     */
    private void processDot(Dot dot) {
        int x = 0;
        int y = 0;
        pressure = dot.force;

        int counter = dot.Counter;

        // A dot with negative force is dropped before any state changes.
        if (pressure < 0) {
            return;
        } else {
            x = dot.x;
        }

        // fx holds hundredths, so x=10 with fx=50 gives 10.5 dot units.
        penX = dot.fx;
        penX = (float) (penX / 100.0);
        penX += x;

        y = dot.y;
        penY = dot.fy;
        penY = (float) (penY / 100.0);
        penY += y;

        // Divides by the number of dot gaps across the paper. With the default width that is about
        // 94.56, so 10.5 units on a 946 px view give about 105 px.
        penX = penX * viewWidth;
        penX /= (float) (paperWidthMm / dotGap);

        penY = penY * viewHeight;
        penY /= (float) (paperHeightMm / dotGap);

        penX += marginX;
        penY += marginY;

        pointX = penX;
        pointY = penY;
        penX *= scaleX;
        penY *= scaleY;
        screenX = penX;
        screenY = penY;
        // Every dot that passes the force check goes into the grid, pen-up dots included.
        addDotToGrid(dot, screenX, screenY);

        if (pressure > 0) { // on paper
            Dot.DotType type = dot.type;
            if (type == Dot.DotType.PEN_DOWN) {
                eventCount = 0;

                int curPageId = dot.PageID;
                int curBookId = dot.BookID;
                // A pen-down with a negative page or book id is ignored completely: nothing is
                // drawn or recorded, and lastX/lastY keep their old values.
                if (curPageId >= 0 && curBookId >= 0) {
                    // On a page change the canvas is reset and the new page's stored samples are
                    // drawn back before the new stroke begins.
                    if (curPageId != pageId || curBookId != bookId) {
                        pageId = curPageId;
                        bookId = curBookId;
                        resetPen();
                        replayStrokes(view, bookId, pageId);
                    }
                    setPenColor(colorIndex);
                    drawSegment(view, zoom, offsetX, offsetY, strokeWidth, penX, penY, pressure, 0);
                    recordStroke(bookId, pageId, penX, penY, pressure, 0, strokeWidth, colorIndex, dot.Counter, dot.angle);
                    lastX = penX;
                    lastY = penY;
                }
            } else if (type == Dot.DotType.PEN_MOVE) {
                // Moves are recorded under the page and book set by the latest valid pen-down.
                eventCount++;
                moveCount++;

                setPenColor(colorIndex);
                drawSegment(view, zoom, offsetX, offsetY, strokeWidth, penX, penY, pressure, 1);
                lastX = penX;
                lastY = penY;
                recordStroke(bookId, pageId, penX, penY, pressure, 1, strokeWidth, colorIndex, dot.Counter, dot.angle);
            }
        } else { // off paper
            if (dot.type == Dot.DotType.PEN_UP) {
                // A pen-up with a zero coordinate ends the stroke at the last drawn position.
                if (dot.x == 0 || dot.y == 0) {
                    penX = lastX;
                    penY = lastY;
                }

                eventCount++;
                drawSegment(view, zoom, offsetX, offsetY, strokeWidth, penX, penY, pressure, 2);
                recordStroke(bookId, pageId, penX, penY, pressure, 2, strokeWidth, colorIndex, dot.Counter, dot.angle);
                view.postInvalidate();
                // Clears the pen position and both counters, ready for the next pen-down.
                penX = 0;
                penY = 0;

                moveCount = 0;
                eventCount = -1;
            }
        }
    }

    // 10 x 15 grid, inset from the page edges by a fixed proportion
    private void computeGrid() {
        // Insets the grid by 162/1702 of the width and 172/2410 of the height. On a 1702 px wide
        // view the origin is 162 and cellWidth is (1702 - 324) / 10 = 137.8.
        gridOriginX = 162.0F / (1702.0F / viewWidth);
        gridOriginY = 172.0F / (2410.0F / viewHeight);

        cellWidth = (viewWidth - gridOriginX * 2) / 10.0F;
        cellHeight = (viewHeight - 2 * gridOriginY) / 15.0F;
    }

    private void initGrid() {
        // Every cell starts as null; addDotToGrid fills cells lazily.
        pointGrid = new ArrayList[10][15];
    }

    @Override
    public int compareTo(@NonNull DrawViewWrapper rhs) {
        // Orders wrappers by sortOrder.
        return Utility.compareInts(sortOrder, rhs.sortOrder);
    }

    public Future redrawAsync(final DrawView view, ExecutorService executor, final Integer pageId, final Integer delayMs) {
        // Returns null for a negative page id. In that case the canvas is left untouched and no
        // task is submitted.
        if (pageId < 0) {
            return null;
        }

        resetPen();
        // The canvas is cleared on the calling thread before the task is queued, so the slow
        // replay always starts from a blank canvas.
        view.getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                replayPageWithDelay(view, pageId, delayMs);
            }
        });
    }

    public void clearCanvas() {
        view.getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
        view.invalidate();
    }

    public void setMarginX(float marginX) {
        this.marginX = marginX;
    }

    /**
     * 设置画笔颜色
     * @param enumIndex 整型枚举
     */
    public void setPenColor(int enumIndex) {
        // Keeps the index and the paint color in step. An index outside 0 to 6 changes neither.
        switch(enumIndex){
            case 0:
                this.colorIndex = 0;
                this.view.getPaint().setColor(Color.GRAY);
            break;
            case 1:
                this.colorIndex = 1;
                this.view.getPaint().setColor(Color.RED);
                break;
            case 2:
                this.colorIndex = 2;
                this.view.getPaint().setColor(Color.rgb(192, 192, 0));
                break;
            case 3:
                this.colorIndex = 3;
                this.view.getPaint().setColor(Color.rgb(0, 128, 0));
                break;
            case 4:
                this.colorIndex = 4;
                this.view.getPaint().setColor(Color.rgb(0, 0, 192));
                break;
            case 5:
                this.colorIndex = 5;
                this.view.getPaint().setColor(Color.BLUE);
                break;
            case 6:
                this.colorIndex = 6;
                this.view.getPaint().setColor(Color.BLACK);
                break;
            default:
                break;

        }
    }

    public void setPaperSize(int dotWidth, int dotHeight) {
        // Converts a size in dots at 300 per inch to millimetres. A width of 1702 dots gives 1702
        // / 300 × 25.4 ≈ 144.10 mm, which matches the default.
        paperWidthMm = dotWidth / 300.0 * 25.4f;
        paperHeightMm = dotHeight / 300.0 * 25.4f;
    }

    public void setHandler(Handler hnd) {
        this.handler = hnd;
    }

    /**
     * Redraws every stored sample of pageId at once, followed by one invalidate. Samples recorded
     * with state 0 restart the segment, so separate strokes are not joined.
     */
    public  void replayStrokes(DrawView view, int bookId, int pageId) {
        if(strokesByPage.isEmpty()){
            return;
        }
        Iterator iterator = strokesByPage.keySet().iterator();
        while(iterator.hasNext()){
            int key = (int)iterator.next();
            if(key == pageId){
                List<PenSample> strokes = strokesByPage.get(key);
                for (PenSample stroke : strokes) {
                    drawSegmentColored(view, zoom, offsetX, offsetY, stroke.strokeWidth , stroke.x , stroke.y , stroke.pressure, stroke.penState, stroke.color);
                }
            }
        }
        view.postInvalidate();
        eventCount = -1;

    }

    @SuppressLint("ClickableViewAccessibility")
    public void setGridListener(OnCellTouchListener listener) {
        if (view != null) {
            // The listener is stored only when a view exists; without a view, touches are never
            // reported.
            view.setOnTouchListener(this);
            gridListener = listener;
        }
    }

    /**
     * Entry point for live pen data; dots are dropped while disabled is true.
     */
    public void onDot(Dot dot) {
        if (disabled) {
            return;
        }
        processDot(dot);
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void release() {
        // Discards all stored samples and lets the view release its own resources.
        if (Utility.isMapNotEmpty(strokesByPage)) {
            strokesByPage.clear();
            strokesByPage = null;
        }
        if (view != null) {
            view.release();
        }
    }

    public void setMarginY(float marginY) {
        this.marginY = marginY;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Blocking step-by-step replay meant for redrawAsync's executor. It sleeps delayMs after each
     * sample and posts progress as message 124 with a percentage in arg1.
     */
    public void replayPageWithDelay(DrawView view, int pageId, int delayMs) {
        Iterator iterator = strokesByPage.keySet().iterator();
        while(iterator.hasNext()){
            int key = (int)iterator.next();
            FileLogger.debug("DrawViewWrapper","=========pageID======="+pageId+"=====Key====="+key);

            if(key == pageId){
                List<PenSample> strokes = strokesByPage.get(key);
                int total = strokes.size();
                int index = 0;
                while (index < total) {
                    PenSample stroke = strokes.get(index);
                    try {
                        // Cancellation is checked before every sample, so a cancel stops the
                        // replay within one sample.
                        if (cancelled) {
                            return;
                        }
                        drawSegmentColored(view, zoom, offsetX, offsetY, stroke.strokeWidth , stroke.x , stroke.y , stroke.pressure , stroke.penState, stroke.color);
                        view.postInvalidate();
                        SystemClock.sleep(delayMs);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    index++;
                    // Integer percentage of samples drawn so far; with 8 samples it reads 25 after
                    // the second and 100 after the last.
                    int percent = (index * 100) / total;

                    if (handler != null) {
                        Message msg = Message.obtain();
                        msg.what = 124;
                        msg.arg1 = percent;
                        handler.sendMessage(msg);
                    }
                }

            }
        }
        eventCount = -1;

    }

    /**
     * Resets the view, then applies the current color index, round caps, fill style and
     * anti-aliasing to its paint, so new strokes look the same after a page switch.
     */
    public void resetPen() {
        view.reset();
        view.setVcolor(Color.WHITE); // 默认白色画笔
        view.setVwidth(1);
        setPenColor(this.colorIndex);
        view.getPaint().setStrokeCap(Paint.Cap.ROUND);
        view.getPaint().setStyle(Paint.Style.FILL);
        view.getPaint().setAntiAlias(true);
        view.postInvalidate();
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    /**
     * Applies to segments drawn and samples recorded after this call; stored samples keep their
     * own widths.
     */
    public void setStrokeWidth2(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * Creates the empty grid and works out its geometry from the view size set in the constructor.
     * Returns this so it can be chained.
     */
    public DrawViewWrapper setup() {
        initGrid();
        computeGrid();
        return this;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Reports a touch only when it lands in a grid cell that already holds dots.
        if (gridListener != null) {
            forEachCell(event.getX(), event.getY(), new BiConsumer<Integer, Integer>() {
                @Override
                public void accept(Integer ox, Integer oy) {
                    if (pointGrid == null || pointGrid[ox][oy] == null) {
                        return;
                    }
                    // Top-left corner of the touched cell in view pixels.
                    float posX = ox * cellWidth + gridOriginX;
                    float posY = oy * cellHeight + gridOriginY;
                    gridListener.onCellTouched(v, pointGrid[ox][oy], new Point(ox, oy),
                            new PointF(posX, posY), new RectF(0, 0, cellWidth, cellHeight));
                }
            });
        }
        // Returning false leaves the touch unconsumed, so the view's own handling still runs.
        return false;
    }
}
