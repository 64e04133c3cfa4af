/*
 * List fragment whose rows use the praxis_rank_item layout and whose behaviour is otherwise
 * inherited.
 */
package cn.soldalix.groups.ui.base;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("WithAvatarKVFragment")
public class WithAvatarListFragment<T> extends BaseListFragment<T> {

    @Override
    protected int getItemLayout() {
        return R.layout.praxis_rank_item;
    }
}
