/*
 * Sets item insets by the parity of the adapter position, as for two columns. Every item gets top
 * inset space and bottom 0. One side of each item gets the full space and the other side half of
 * it.
 */
package cn.soldalix.groups.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpaceDecoration extends RecyclerView.ItemDecoration {

    private int space;
    private boolean includeEdge;

    public GridSpaceDecoration(int space, boolean includeEdge) {
        this.space = space;
        this.includeEdge = includeEdge;
    }

    @Override
    @SuppressLint("NewApi")
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (includeEdge) {
            // With edges included, layout position 0 gets only a top inset. Odd positions take the
            // wide left inset: space 20 gives left 20 and right 10, and even positions get the
            // mirror.
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = space;
                outRect.left = 0;
                outRect.right = 0;
            } else {
                outRect.top = space;
                if(parent.getChildAdapterPosition(view) % 2 != 0){
                    outRect.left = space;
                    outRect.right = outRect.left / 2;
                }else{
                    outRect.right = space;
                    outRect.left = outRect.right / 2;
                }
            }
        } else {
            // Without edges, even positions get left space and right half of it, and odd positions
            // the mirror. This holds for the first two items and all later ones alike.
            if((parent.getChildLayoutPosition(view) == 0 || parent.getChildLayoutPosition(view) == 1)){
                outRect.top = space;
                if(parent.getChildAdapterPosition(view) % 2 == 0){
                    outRect.left = space;
                    outRect.right = outRect.left / 2;
                }else{
                    outRect.right = space;
                    outRect.left = outRect.right / 2;
                }
            }else{
                outRect.top = space;
                if(parent.getChildAdapterPosition(view) % 2 == 0){
                    outRect.left = space;
                    outRect.right = outRect.left / 2;
                }else{
                    outRect.right = space;
                    outRect.left = outRect.right / 2;
                }
            }
        }

        // Bottom is always cleared, so vertical gaps come only from each item's top inset.
        outRect.bottom = 0;
    }

}
