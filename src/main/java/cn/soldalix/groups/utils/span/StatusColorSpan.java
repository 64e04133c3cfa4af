package cn.soldalix.groups.utils.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.style.ReplacementSpan;

/**
 * A status label drawn as white text on a rounded badge of the status color.
 */
public class StatusColorSpan extends ReplacementSpan {

    private final int color;
    private final String text;
    private final float padding;
    private final float radius;

    /**
     * @param colorRes the badge color; 0 gives the default gray
     * @param text     the label
     */
    public StatusColorSpan(Context context, int colorRes, String text) {
        this.color = colorRes != 0 ? ContextCompat.getColor(context, colorRes) : Color.GRAY;
        this.text = text == null ? "" : text;
        float density = context.getResources().getDisplayMetrics().density;
        this.padding = 4 * density;
        this.radius = 2 * density;
    }

    @Override
    public int getSize(Paint paint, CharSequence t, int start, int end, Paint.FontMetricsInt fm) {
        return (int) (paint.measureText(text) + 2 * padding + padding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence t, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int oldColor = paint.getColor();
        float width = paint.measureText(text) + 2 * padding;
        paint.setColor(color);
        canvas.drawRoundRect(new RectF(x, top, x + width, bottom), radius, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, x + padding, y, paint);
        paint.setColor(oldColor);
    }
}
