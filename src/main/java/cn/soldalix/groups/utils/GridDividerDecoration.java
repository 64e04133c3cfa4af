/*
 * Spaces and paints the gaps between items of a RecyclerView laid out by a grid or staggered grid
 * manager. getItemOffsets reserves space around each item from its adapter position and the span
 * count. onDraw then fills a bar of that width below and to the right of each attached child,
 * using one shared paint. The row helpers classify a position as first or last row for whichever
 * layout manager is in use.
 */
package cn.soldalix.groups.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * 九宫格/流式布局 分割线 留空
 *
 */
public class GridDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Gap width in pixels, used both for the reserved offsets and for the thickness of the painted
     * bars.
     */
    private int space;
    private Paint dividerPaint;

    public GridDividerDecoration(int space, @ColorInt int color) {
        this.space = space;
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(color);
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Returns -1 when the layout manager is neither grid type, so callers need one of those two
     * managers.
     */
    private int getSpanCount(RecyclerView parent) {
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        return spanCount;
    }

    /**
     * For a grid manager the row count is childCount divided by spanCount, rounded up: with 7
     * items and 3 spans there are 3 rows, so pos 6 (row 6/3+1 = 3) is last. Vertical staggered
     * grids treat the trailing partial row as last, here pos >= 7 - 1 = 6. Horizontal ones treat
     * every spanCount-th item as last, here pos 2, 5 and 8.
     */
    private boolean isLastRow(RecyclerView parent, int pos, int spanCount, int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            int remainCount = childCount % spanCount;
            int totalRows = childCount / spanCount;
            if (remainCount != 0) {
                totalRows += 1;
            }
            int currentRow = pos / spanCount + 1;
            return totalRows == currentRow;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                if (pos >= childCount - childCount % spanCount) {
                    return true;
                }
            } else if ((pos + 1) % spanCount == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * GridLayoutManager: true for positions 0 to spanCount - 1. StaggeredGridLayoutManager
     * vertical: also positions 0 to spanCount - 1. Horizontal: every spanCount-th position from 0.
     */
    private boolean isFirstRow(RecyclerView parent, int pos, int spanCount, int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            int remainCount = childCount % spanCount;
            int totalRows = childCount / spanCount;
            if (remainCount != 0) {
                totalRows += 1;
            }
            int currentRow = pos / spanCount + 1;
            return currentRow == 1;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                if (pos < spanCount) {
                    return true;
                }
            } else if (pos % spanCount == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks only the children currently attached, so drawing cost follows the visible items, not
     * the adapter size.
     */
    private void drawDividers(Canvas canvas, RecyclerView parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getLeft();
            final int right = child.getRight();
            // The bottom bar starts past the bottom margin and spans the child's width.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + space;
            if (dividerPaint != null) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }

            final int top1 = child.getTop();
            // The right bar runs down to bottom + space so it also fills the corner where it meets
            // the bottom bar.
            final int bottom1 = child.getBottom() + space;
            final int left1 = child.getRight() + params.rightMargin;
            final int right1 = left1 + space;

            if (dividerPaint != null) {
                canvas.drawRect(left1, top1, right1, bottom1, dividerPaint);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        drawDividers(c, parent);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
        int spanCount = getSpanCount(parent);
        int childCount = parent.getAdapter().getItemCount();
        isLastRow(parent, pos, spanCount, childCount);

        int topOffSet = 0;
        int bottomOffSet = space;
        // Splits the gap so every column reserves the same total width. With space 12 and 3 spans,
        // rightOffSet is 8. Columns 0, 1 and 2 get left 0, 4, 8 and right 8, 4, 0, so each inner
        // gap is 8 + 4 = 12 and the outer edges get none.
        int rightOffSet = space * (spanCount - 1) / spanCount;
        // The column is taken as pos % spanCount, which treats every item as taking one span.
        int column = pos % spanCount;
        int leftOffSet = column * (space - rightOffSet);

        if (isFirstRow(parent, pos, spanCount, childCount)) {
            topOffSet = space * (spanCount - 1) / spanCount;
        }


        outRect.set(leftOffSet, topOffSet, rightOffSet - leftOffSet, bottomOffSet);
    }
}
