/*
 * Spaces items in a two-column RecyclerView grid. The parity of the adapter position picks the
 * column, the first two layout positions get top spacing, and the last two items get a larger
 * bottom gap.
 */
package cn.soldalix.groups.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.soldalix.groups.utils.KeyboardUtils;

public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public GridSpaceItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @SuppressLint("NewApi")
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if(parent.getChildLayoutPosition(view) == 0 || parent.getChildLayoutPosition(view) == 1) {
            outRect.top = spacing;
        }

        // Odd positions form the right column. With spacing 10, a left item gets left 10 and right
        // 5, and a right item gets left 5 and right 10. Outer edges are therefore 10 and the
        // middle gap is also 10.
        if(parent.getChildAdapterPosition(view) % 2 != 0) {
            outRect.right = spacing;
            outRect.left = spacing / 2;
        } else {
            outRect.left = spacing;
            outRect.right = spacing / 2;
        }

        // 第一行之外的项才考虑最后两项的底部间距
        if(parent.getChildLayoutPosition(view) != 0 && parent.getChildLayoutPosition(view) != 1 && parent.getAdapter().getItemCount() > 0){
            if(parent.getChildLayoutPosition(view) == parent.getAdapter().getItemCount() - 1 || parent.getChildLayoutPosition(view) == parent.getAdapter().getItemCount() - 2){
                outRect.bottom = KeyboardUtils.dp2px(view.getContext(),72);// 最后两项留出更大的底部间距
            } else {
                outRect.bottom = spacing;
            }
        } else {
            outRect.bottom = spacing;
        }
    }
}
