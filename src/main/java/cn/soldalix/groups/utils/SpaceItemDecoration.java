/*
 * Gives every RecyclerView item, the last one included, the same right-hand offset, in the pixel
 * value passed to the constructor.
 */
package cn.soldalix.groups.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int rightSpace;

    public SpaceItemDecoration(int space) {
        this.rightSpace = space;
    }

    @SuppressLint("NewApi")
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView rv, RecyclerView.State state) {
        outRect.right = rightSpace;
    }
}
