/*
 * Shows a generic list whose rows can be reordered by dragging. onViewCreated gets the adapter,
 * creating it on first use, and attaches it to the recycler view with a layout manager. It then
 * wraps the adapter in an ItemDragAndSwipeCallback that subclasses can tune, hands that callback
 * to an ItemTouchHelper attached to the same recycler view, and turns dragging on for the
 * drag-handle view id. Row binding goes through convertItem, and the three drag callbacks are
 * empty hooks for subclasses.
 */
package cn.soldalix.groups.ui.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;

public abstract class DraggableListFragment<T> extends RecyclerViewFragment implements
        SimpleAdapter.SimpleAdapterListener<T>,
        OnItemDragListener{

    /**
     * Created once by getDraggableAdapter and then shared by onViewCreated and setDragEnabled.
     */
    protected BaseItemDraggableAdapter<T, BaseRVHolderWrapper> adapter;
    /**
     * Assigned only in onViewCreated, and only when the adapter is non-null.
     */
    private ItemTouchHelper dragCallbackHelper;

    /**
     * Lazy: the first call builds the adapter through createDraggableAdapter, and later calls
     * return that same instance.
     */
    public BaseItemDraggableAdapter getDraggableAdapter() {
        if (adapter == null) {
            adapter = createDraggableAdapter();
        }
        return adapter;
    }

    protected abstract int getItemLayoutId();
    protected abstract int getDragViewId();

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    protected BaseItemDraggableAdapter createDraggableAdapter() {
        // Starts with null data; each row's binding is delegated to convertItem, so subclasses
        // only override that method.
        return new BaseItemDraggableAdapter<T, BaseRVHolderWrapper>(getItemLayoutId(), null) {
            @Override
            protected void convert(BaseRVHolderWrapper holder, T item) {
                convertItem(holder, item);
            }
        };
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, T item) {

    }

    /**
     * Called before the callback is wrapped in the ItemTouchHelper, so any change made here is in
     * force from the first drag.
     */
    protected void configureDragCallback(ItemDragAndSwipeCallback cb) {
    }

    /**
     * Enabling reuses the helper built in onViewCreated, so this is meant to be called only after
     * the view is created.
     */
    public void setDragEnabled(boolean enabled) {
        if (enabled) {
            adapter.enableDragItem(dragCallbackHelper, getDragViewId(), true);
        } else {
            adapter.disableDragItem();
        }
    }

    @Override
    public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {

    }

    @Override
    public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {

    }

    @Override
    public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = getDraggableAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(createLayoutManager());

        // Skipped only when createDraggableAdapter is overridden to return null; the list then has
        // no adapter and no drag support.
        if (adapter != null) {
            ItemDragAndSwipeCallback cb = new ItemDragAndSwipeCallback(adapter);
            configureDragCallback(cb);

            dragCallbackHelper = new ItemTouchHelper(cb);
            dragCallbackHelper.attachToRecyclerView(recyclerView);

            // Dragging is enabled by default once the helper is attached; setDragEnabled(false)
            // can turn it off later.
            adapter.enableDragItem(dragCallbackHelper, getDragViewId(), true);
            adapter.setOnItemDragListener(this);
        }
    }
}
