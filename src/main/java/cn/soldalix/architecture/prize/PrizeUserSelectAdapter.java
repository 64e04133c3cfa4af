/*
 * Binds group members and section headers into one list with two row types. Type 0 rows show a
 * member's checkbox, avatar, name, remark and student number, and type 1 rows show a section
 * title. The checkbox and arrow follow selectOption, so it must be set before any member row
 * binds.
 */
package cn.soldalix.architecture.prize;

import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class PrizeUserSelectAdapter extends BaseMultiItemQuickAdapter<GroupRelationInfo, BaseViewHolder> {

    /**
     * 选择属性
     */
    public UserSelectOption selectOption;

    /**
     * 设置选择属性
     *
     * @param selectOption 选择的配置
     */
    public void setSelectOption(UserSelectOption selectOption) {
        this.selectOption = selectOption;
    }

    /**
     * @param data 数据
     */
    public PrizeUserSelectAdapter(List<GroupRelationInfo> data) {
        // Item types map to layouts: 0 for member rows and 1 for section headings; each item's
        // type picks the branch convert takes.
        super(data);
        addItemType(0, R.layout.pref_item_user_select);
        addItemType(1, R.layout.list_read_section_item);
    }

    @Override
    protected void convert(BaseViewHolder helper, GroupRelationInfo item) {
        switch (helper.getItemViewType()) {
            case 0: {
                // A null select flag counts as unchecked.
                helper.setChecked(R.id.checkbox, Boolean.TRUE.equals(item.getIsSelect()));
                // setGone shows the checkbox only when multipleSelect is true and removes it
                // otherwise.
                helper.setGone(R.id.checkbox, selectOption.multipleSelect);
                ImageView imageView = helper.getView(R.id.icon);
                ImageLoader.loadAvatar(mContext, item.getAvatar(), imageView);
                helper.setText(R.id.key, StringUtils.nullToEmpty(item.getName()));
                // The remark turns the warning color for unusual members and uses the normal value
                // color otherwise.
                helper.setTextColor(R.id.remark, mContext.getResources().getColor(item.getIsUnusual() ? R.color.text_warn : R.color.pref_item_value_normal));
                helper.setText(R.id.remark, StringUtils.nullToEmpty(item.getRemark()));
                helper.setText(R.id.value, StringUtils.nullToEmpty(item.studentNo));
                // The student number is bound but the view is always set to gone.
                helper.setGone(R.id.value, false);
                // The arrow shows only when the options mark the list as searchable.
                helper.setGone(R.id.arrow, selectOption.searchable);
            }
            break;
            case 1: {
                helper.setText(R.id.section_title, item.getName());
            }
            break;
            // Rows of any other type are left unbound.
            default:
                break;
        }
    }
}
