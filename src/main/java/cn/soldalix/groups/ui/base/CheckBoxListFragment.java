/*
 * Renders list rows that carry a key, a value and a checked state, using a checkbox row layout.
 * Subclasses supply the CheckItem data; list handling itself comes from BaseListFragment.
 */
package cn.soldalix.groups.ui.base;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;

/**
 * 可选择的CheckBox列表Fragment
 */
@FragmentName("CheckBoxRecycleViewFragment")
public abstract class CheckBoxListFragment extends BaseListFragment<CheckBoxListFragment.CheckItem> {

    /**
     * Row data read by convertItem. The checked state is only read, never written, so the box
     * shown follows the item each time a row is bound.
     */
    public interface CheckItem {
        /**
         * 获得Item的键
         */
        String getKey();

        /**
         * 获得Item的值
         */
        String getValue();

        /**
         * 是否选中了
         *
         * @return 选中了返回true,否则返回false.
         */
        boolean isChecked();
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_with_check;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, CheckItem item) {
        // Base binding runs first. A null key or value is shown as empty text.
        super.convertItem(helper, item);
        helper.setText(R.id.key, StringUtil.nullToEmpty(item.getKey()));
        helper.setText(R.id.value, StringUtil.nullToEmpty(item.getValue()));
        helper.setChecked(R.id.checkbox, item.isChecked());
    }
}
