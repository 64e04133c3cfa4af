package cn.soldalix.groups.ui.view.praxismatch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.groups.logic.transport.data.AnswerItem;

/**
 * The lines between the two columns of a matching question. Rows are numbered as the match view
 * numbers them: left row k is 2k, right row m is 2m + 1. A line goes from the middle of its left
 * row on the left edge to the middle of its right row on the right edge, in the paint's colour
 * at the time it was drawn.
 */
public class DrawLineView extends View {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<int[]> lines = new ArrayList<int[]>();
    private int leftCount;
    private int rightCount;

    public DrawLineView(Context context) {
        this(context, null);
    }

    public DrawLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public Paint getLinePaint() {
        return linePaint;
    }

    /** Counts the rows of each column (sort 1: left, any other sort: right) and clears the lines. */
    public void setPointText(List<AnswerItem> items) {
        leftCount = 0;
        rightCount = 0;
        lines.clear();
        if (items != null) {
            for (AnswerItem item : items) {
                if (item.getSort() == null) {
                    continue;
                }
                if (item.getSort() == 1) {
                    leftCount++;
                } else {
                    rightCount++;
                }
            }
        }
        invalidate();
    }

    /** Draws a line between a left and a right row (either order), replacing lines from either. */
    public void drawLine(int first, int second) {
        int left = first % 2 == 0 ? first : second;
        int right = first % 2 == 0 ? second : first;
        for (int i = lines.size() - 1; i >= 0; i--) {
            int[] line = lines.get(i);
            if (line[0] == left || line[1] == right) {
                lines.remove(i);
            }
        }
        lines.add(new int[]{left, right, linePaint.getColor()});
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int color = linePaint.getColor();
        float width = getWidth();
        float height = getHeight();
        for (int[] line : lines) {
            if (leftCount == 0 || rightCount == 0) {
                break;
            }
            float y1 = (line[0] / 2 + 0.5f) * height / leftCount;
            float y2 = ((line[1] - 1) / 2 + 0.5f) * height / rightCount;
            linePaint.setColor(line[2]);
            canvas.drawLine(0, y1, width, y2, linePaint);
        }
        linePaint.setColor(color);
    }
}
