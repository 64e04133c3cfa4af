/*
 * Configures RecyclerView drag-and-drop through ItemTouchHelper. A long press starts a drag in any
 * of four directions, and swiping is off. Each move is forwarded to ItemMoveListener with both
 * adapter positions, and clearView reports the end of the interaction. Every callback calls the
 * listener directly, so it must be non-null.
 */
package cn.soldalix.groups.utils;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public  class DragTouchCallback extends ItemTouchHelper.Callback {
    public interface ItemMoveListener {
        void onItemMoved(RecyclerView parent, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target, int fromPosition, int toPosition);
        void onItemCleared(RecyclerView parent, RecyclerView.ViewHolder viewHolder);
    }

    private ItemMoveListener listener;


    public DragTouchCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags cover all four directions so items can also move sideways, for example in a
        // grid. The swipe flag 0 agrees with isItemViewSwipeEnabled returning false.
        return ItemTouchHelper.Callback.makeMovementFlags
                (ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                        ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    //拖拽移动回调函数
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        listener.onItemMoved(recyclerView,source,target,source.getAdapterPosition(),target.getAdapterPosition());
        // Returning true tells ItemTouchHelper that the item now sits at the target's position,
        // whether or not the listener reorders the adapter data.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Runs when the drag ends, after the last onMove, so the listener sees the final
        // arrangement.
        listener.onItemCleared(recyclerView,viewHolder);
    }


}
