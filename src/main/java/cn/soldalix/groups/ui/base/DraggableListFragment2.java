/*
 * Draggable list fragment preset with the pref_item_drag row layout and the R.id.drag view as each
 * row's drag handle.
 */
package cn.soldalix.groups.ui.base;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("SimpleDraggableAdapterFragment")
public class DraggableListFragment2<T> extends DraggableListFragment<T> {

    @Override
    protected int getItemLayoutId() {
        return R.layout.pref_item_drag;
    }

    @Override
    protected int getDragViewId() {
        return R.id.drag;
    }
}
