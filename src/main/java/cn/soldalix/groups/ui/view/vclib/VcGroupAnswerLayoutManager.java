package cn.soldalix.groups.ui.view.vclib;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays the answer cells out in rows, left to right, wrapping at the width. A team's answer and
 * its members ({@link #setGroupItemCount}) make one group that starts on a new row and is followed
 * by a row break. It does not scroll: the list is measured to {@link #getTotalHeight()}, the height of all rows,
 * and its parent scrolls.
 */
public class VcGroupAnswerLayoutManager extends RecyclerView.LayoutManager {

    private int groupItemCount = 1;
    private int totalHeight;

    public VcGroupAnswerLayoutManager() {
    }

    /** How many cells make one team group (the team plus its members). */
    public void setGroupItemCount(int count) {
        this.groupItemCount = Math.max(1, count);
        requestLayout();
    }

    /** The height of all rows as last laid out. */
    public int getTotalHeight() {
        return totalHeight;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        if (right <= left) {
            right = left + Integer.MAX_VALUE / 4;
        }
        int x = left;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int w = getDecoratedMeasuredWidth(child);
            int h = getDecoratedMeasuredHeight(child);
            boolean groupStart = groupItemCount > 1 && i % groupItemCount == 0 && i > 0;
            if (x > left && (x + w > right || groupStart)) {
                x = left;
                y += rowHeight;
                rowHeight = 0;
            }
            layoutDecoratedWithMargins(child, x, y, x + w, y + h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
        totalHeight = y + rowHeight - getPaddingTop();
    }
}
