package cn.soldalix.groups.utils;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing between the cells of a grid (or the items of a list), and a margin at the edges.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int edge;

    /**
     * @param spacing the space between two cells, in pixels
     * @param edge    the space between the cells and the list's edges, in pixels
     */
    public SpacingItemDecoration(int spacing, int edge) {
        this.spacing = spacing;
        this.edge = edge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int spanCount = 1;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        }
        int column = position % spanCount;
        int count = state.getItemCount();
        int lastRowStart = count - 1 - (count - 1) % spanCount;
        // Each cell gives up the same width, so columns stay equal.
        outRect.left = column == 0 ? edge : column * spacing / spanCount;
        outRect.right = column == spanCount - 1 ? edge : spacing - (column + 1) * spacing / spanCount;
        outRect.top = position < spanCount ? edge : spacing;
        outRect.bottom = position >= lastRowStart ? edge : 0;
    }
}
