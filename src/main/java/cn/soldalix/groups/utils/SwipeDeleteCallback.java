/*
 * Abstract ItemTouchHelper callback allowing vertical drags and no swipe directions, so onSwiped
 * stays empty and subclasses must provide onMove.
 */
package cn.soldalix.groups.utils;

import android.support.v7.widget.RecyclerView;

public abstract class SwipeDeleteCallback extends android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback {

    /** Rows are dragged up or down; swiping is off. */
    public SwipeDeleteCallback() {
        super(android.support.v7.widget.helper.ItemTouchHelper.UP | android.support.v7.widget.helper.ItemTouchHelper.DOWN, 0);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
