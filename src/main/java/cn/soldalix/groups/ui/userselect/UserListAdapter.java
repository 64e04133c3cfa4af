/*
 * Binds two kinds of rows in a BaseMultiItemQuickAdapter: items of type 0 become selectable user
 * rows and items of type 1 become section titles, each with its own layout. For user rows, the
 * select option set by the owning fragment and the showValue flag decide which parts are visible.
 */
package cn.soldalix.groups.ui.userselect;

import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class UserListAdapter extends BaseMultiItemQuickAdapter<GroupRelationInfo, BaseViewHolder> {

    /**
     * Defaults to true, so the value column is shown until setShowValue(false); a change takes
     * effect on the next bind.
     */
    private boolean showValue = true;

    public UserSelectOption selectOption;

    public UserListAdapter(List<GroupRelationInfo> data) {
        super(data);
        // Each item's getItemType must return one of these two keys to get a layout.
        addItemType(0, R.layout.pref_item_user_select);
        addItemType(1, R.layout.list_read_section_item);
    }

    public void setSelectOption(UserSelectOption selectOption) {
        this.selectOption = selectOption;
    }

    @Override
    protected void convert(BaseViewHolder helper, GroupRelationInfo item) {
        int itemType = helper.getItemViewType();
        switch (itemType) {
            case 0: {
                helper.setChecked(R.id.checkbox, item.getIsSelect());
                // With no select option, the checkbox and arrow keep whatever visibility the
                // layout or the recycled view already had.
                if (selectOption != null) {
                    // setGone shows the view when the flag is true, so the checkbox appears only
                    // in multiple-select mode.
                    helper.setGone(R.id.checkbox, selectOption.multipleSelect);
                }
                ImageView avatar = (ImageView) helper.getView(R.id.icon);
                // A null or empty avatar falls back to the item's default avatar URL.
                String iconUrl = StringUtils.isNotEmpty(item.getAvatar()) ? item.getAvatar() : item.getDefaultAvatar();
                ImageLoader.displayAvatar(mContext, iconUrl, avatar);
                helper.setText(R.id.key, StringUtils.nullToEmpty(item.getName()));
                helper.setTextColor(R.id.remark, mContext.getResources().getColor(item.getIsUnusual() ? R.color.text_warn : R.color.pref_item_value_normal));
                helper.setText(R.id.remark, StringUtils.nullToEmpty(item.getRemark()));
                helper.setText(R.id.value, StringUtils.nullToEmpty(item.studentNo));
                helper.setGone(R.id.value, showValue);
                if (selectOption != null) {
                    helper.setGone(R.id.arrow, selectOption.showArrow);
                }
            }
            break;

            case 1: {
                helper.setText(R.id.section_title, item.getName());
            }
            break;
        }
    }

    public void setShowValue(boolean showValue) {
        this.showValue = showValue;
    }
}
