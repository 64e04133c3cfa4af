package cn.soldalix.architecture.comm;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseListFragment;

/**
 * A list whose rows are the plain preference row (key, value, arrow).
 */
public abstract class SimpleListFragment<T> extends BaseListFragment<T> {

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }
}
