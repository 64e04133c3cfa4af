package cn.soldalix.ui.comm_view.doodle.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/** One stroke on a doodle board: its points in picture coordinates, pen, shape, colour and size. */
public class DoodleShapeItem {

    private final DoodlePenType pen;
    private final DoodleShapeType shape;
    private final DoodleColorSpec color;
    private final float size;
    private float[] points = new float[32];
    private int count;

    public DoodleShapeItem(DoodlePenType pen, DoodleShapeType shape, DoodleColorSpec color, float size) {
        this.pen = pen;
        this.shape = shape;
        this.color = color;
        this.size = size;
    }

    public void addPoint(float x, float y) {
        if (count + 2 > points.length) {
            float[] bigger = new float[points.length * 2];
            System.arraycopy(points, 0, bigger, 0, count);
            points = bigger;
        }
        points[count++] = x;
        points[count++] = y;
    }

    public void draw(Canvas canvas, Paint paint) {
        if (count == 0) {
            return;
        }
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(size);
        if (color != null) {
            color.config(paint);
        }
        if (pen != null) {
            pen.config(paint);
        }
        if (count == 2) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(points[0], points[1], size / 2f, paint);
            return;
        }
        Path path = shape.buildPath(points, count);
        canvas.drawPath(path, paint);
    }
}
