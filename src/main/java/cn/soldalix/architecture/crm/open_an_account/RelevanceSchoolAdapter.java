/*
 * Binds KeyValueItem rows in a list. Each row shows its key and shows or hides its arrow per item.
 * The value is shown, and its text set, only when the item marks it visible; otherwise the value
 * view is hidden and its text left unchanged.
 */
package cn.soldalix.architecture.crm.open_an_account;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.KeyValueItem;
import cn.soldalix.groups.utils.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

public class RelevanceSchoolAdapter extends BaseQuickAdapter<KeyValueItem, BaseRVHolderWrapper> {
    @Override
    protected void convert(BaseRVHolderWrapper helper, KeyValueItem item) {
        helper.setText(R.id.key, StringUtils.emptyIfNull(item.getKey()));
        boolean value = item.isValueVisible();
        helper.setVisible(R.id.value, value);
        if (value) {
            helper.setText(R.id.value, StringUtils.emptyIfNull(item.getValue()));
        }

        helper.setVisible(R.id.arrow, item.isArrowVisible());
    }

    protected RelevanceSchoolAdapter() {
        super(0);
    }
}
