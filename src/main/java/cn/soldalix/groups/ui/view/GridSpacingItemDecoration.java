/*
 * RecyclerView decoration that spaces the items of a grid evenly. It splits the gap between
 * columns so every gap comes out the same, and the outer edges can optionally get the full spacing
 * as well.
 */
package cn.soldalix.groups.ui.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 *
 * GridLayoutManager 各项之间的间隔Decoration，只支持等间隔
 *
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    //每行个数
    private int spanCount;

    /**
     * Gap between items, in the same pixel units as the Rect offsets.
     */
    private int spacing;

    //边缘是否需要间距
    private boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount,int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect out, View view, RecyclerView parent, RecyclerView.State state) {
        // For each column, left plus right equals one spacing, so inner gaps come out even. With 3
        // columns and spacing 30 including edges, the columns get left/right of 30/10, 20/20 and
        // 10/30, so every gap between items is 30. Without edges they get 0/20, 10/10 and 20/0.
        int position = parent.getChildAdapterPosition(view);
        int column = position%spanCount;
        if (includeEdge) {
            out.left = spacing-column*spacing/spanCount;
            out.right = (column+1)*spacing/spanCount;
            // With edges, only the first row gets top spacing; every row gets bottom spacing.
            if (position<spanCount) {
                out.top = spacing;
            }
            out.bottom = spacing;
        }else {
            out.left = column*spacing/spanCount;
            out.right = spacing-(column+1)*spacing/spanCount;
            // Without edges, every row except the first gets top spacing only, so nothing lines
            // the outer border.
            if (position>=spanCount) {
                out.top = spacing;
            }
        }
    }
}
