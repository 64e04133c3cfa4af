/*
 * Generic list fragment that keeps all behaviour of the base list and only supplies pref_item_a as
 * the row layout.
 */
package cn.soldalix.architecture.comm;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.utils.FragmentName;

/**
 * kv的RecycleView 通用列表
 */
@FragmentName("WithKVRecycleViewFragment")
public class KvRecycleViewFragment<T> extends BaseListFragment<T> {

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }
}
