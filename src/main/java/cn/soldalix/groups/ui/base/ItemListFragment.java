/*
 * Binds KeyValueItem rows to a plain key/value layout, and lets each item decide whether its value
 * text and trailing arrow are shown.
 */
package cn.soldalix.groups.ui.base;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.StringUtil;

/**
 * 普通的列表显示
 */
public class ItemListFragment<T extends KeyValueItem> extends BaseListFragment<T> {

    /**
     * 获取Item的布局
     */
    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }



    /**
     * 转换Item的实现
     *
     * @param helper Adapter扩展类
     * @param item Item项的具体实现
     */
    @Override
    public void convertItem(BaseRVHolderWrapper helper, T item) {
        super.convertItem(helper, item);
        helper.setText(R.id.key, StringUtil.nullToEmpty(item.getKey()));
        // Value text is only set while visible. A hidden value view keeps whatever text it last
        // held, which the user does not see.
        boolean valueVisible = item.isValueVisible();
        helper.setVisible(R.id.value, valueVisible);
        if (valueVisible) {
            helper.setText(R.id.value, StringUtil.nullToEmpty(item.getValue()));
        }
        helper.setVisible(R.id.arrow, item.isArrowVisible());
    }
}
