package cn.soldalix.groups.utils;

import android.support.v7.widget.RecyclerView;

public class SwipeDeleteCallback extends android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback {

    /**
     * A swipe triggers no action here.
     */
    @Override
    public void onSwiped(RecyclerView.z viewHolder, int direction) {
    }
}
