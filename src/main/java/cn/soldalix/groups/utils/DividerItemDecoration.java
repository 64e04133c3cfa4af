/*
 * RecyclerView decoration that reserves a fixed gap after each item and paints a band for every
 * attached child. The band uses a drawable read from styled attributes and, when built with a
 * color, a solid fill paint. getItemOffsets supplies the gap the layout manager leaves free.
 * onDraw paints before the children, picking one of the two draw routines by orientation.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.soldalix.groups.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Single-entry attribute array passed to obtainStyledAttributes; index 0 of the result is read
     * as the divider drawable.
     */
    private static final int[] attrs = new int[]{R.color.transparent};

    /**
     * May be null when the attribute yields no drawable, which is why each draw routine checks it
     * first.
     */
    private Drawable divider;
    /**
     * Set only by the four-argument constructor. When both this and the drawable exist, both are
     * drawn over the same bounds.
     */
    private Paint dividerPaint;
    /**
     * Band thickness in pixels: 6 unless the four-argument constructor overrides it.
     */
    private int dividerSize = 6;
    private int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation;
        final TypedArray a = context.obtainStyledAttributes(attrs);
        divider = a.getDrawable(0);
        // A TypedArray must be recycled once read, and the drawable has already been taken from
        // it.
        a.recycle();
    }

    public DividerItemDecoration(Context context, int orientation, int size, int dividerColor) {
        this(context, orientation);
        this.dividerSize = size;
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 垂直方向的分割线
     */
    private void drawVertical(Canvas canvas, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The band starts below the child's bottom margin, is dividerSize tall and spans from
            // the parent's left padding to its right padding.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerSize;
            if (null != divider) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            if (null != dividerPaint) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }

    /**
     * 水平方向的分割线
     */
    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The band sits right of the child's right margin, is dividerSize wide and spans the
            // padded height.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerSize;
            if (null != divider) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            if (null != dividerPaint) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only one side gets the gap: bottom for a vertical list, right for a horizontal one. For
        // example, size 6 on a vertical item gives (0, 0, 0, 6).
        outRect.set(0, 0, orientation == LinearLayoutManager.VERTICAL ? 0 : dividerSize, orientation == LinearLayoutManager.VERTICAL ? dividerSize : 0);
    }
}
