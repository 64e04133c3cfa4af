package cn.soldalix.groups.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Every item gets the same four insets, set once in a constructor. Offsets don't depend on
 * position, so the gap between neighbours is the sum of their facing insets.
 */
public class SpaceItemDecoration2 extends RecyclerView.ItemDecoration {

    private int left;
    private int right;
    private int top;
    private int bottom;

    /**
     * Applies the configured insets to every item.
     *
     * @param outRect Rect to receive the output.
     * @param view    The child view to decorate
     * @param parent  RecyclerView this ItemDecoration is decorating
     * @param state   The current state of RecyclerView.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = top;
        outRect.left = left;
        outRect.right = right;
        outRect.bottom = bottom;
    }

    public SpaceItemDecoration2(int space) {
        this.top = space;
        this.bottom = space;
        this.left = space;
        this.right = space;
    }

    /**
     * Parameters are in top, bottom, left, right order, not the left, top, right, bottom order of
     * Rect.
     */
    public SpaceItemDecoration2(int top, int bottom, int left, int right) {
        this.top = top;
        this.bottom = bottom;
        this.right = right;
        this.left = left;
    }
}
