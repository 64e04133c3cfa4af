/*
 * Supplies rows for a list of groups and picks each item's layout from its data. Items with an
 * empty name become non-clickable section headers, and the rest become group rows showing name,
 * remark and a cover image. Each inflated view keeps its holder in the view tag, so a recycled
 * view is filled through the holder that matches its type. getDividerRes picks a different
 * background for a row that comes just before a header.
 */
package c.a.a.grouplist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews.ItemViewHolder2;
import cn.soldalix.groups.ui.view.GridItemViews.SectionHolder;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.StringUtils;

public class GroupInfoAdapter extends  DividerListAdapter{

    private LayoutInflater inflater;

    public GroupInfoAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected int getDividerRes(int position, boolean isNextItemHeader) {
        // The list-item background is used when the next row is a header, otherwise a divider-free
        // background.
        return isNextItemHeader ? R.drawable.bg_notify_list_item
                : R.drawable.bg_pref_item_divider_none;
    }

    @Override
    public int getViewTypeCount() {
        // Four types, 0 to 3, matching the cases in getItemView so that a recycled view is only
        // reused for its own layout.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // The item must be a GroupInfo. An empty name gives 0, a non-null rootType gives 3, and
        // anything else gives 2. For example, name "" gives 0, and name "Class" with rootType set
        // gives 3.
        GroupInfo groupInfo = (GroupInfo) getItem(position);

        if (StringUtils.isEmpty(groupInfo.getName()) ) {
            return 0;
        } else if (groupInfo.rootType!=null) {
            return 3;
        }
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only section headers are disabled, so taps on them do nothing.
        int type = getItemViewType(position);

        if (type == 0) {
            return false;
        }

        return true;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent, int type) {
        GroupInfo group = (GroupInfo) getItem(position);

        ItemViewHolder2 itemHolder = null;
        SectionHolder sectionHolder = null;
        switch (type) {
            case 0:
                // A view is inflated only when none is recycled; otherwise the holder stored in
                // its tag is reused.
                if (null == convertView) {
                    convertView = getInflater().inflate(R.layout.list_section_item,
                            parent, false);
                    sectionHolder = new SectionHolder();
                    sectionHolder.bind(convertView);
                    convertView.setTag(sectionHolder);
                } else {
                    sectionHolder = (SectionHolder) convertView.getTag();
                }

                sectionHolder.titleView.setText(group.getName());
                break;
            case 1:
                if (null == convertView) {
                    itemHolder = new ItemViewHolder2();
                    convertView = getInflater().inflate(R.layout.praxis_rank_item,
                            parent, false);
                    itemHolder.bind(convertView);
                    itemHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                    convertView.setTag(itemHolder);
                } else {
                    itemHolder = (ItemViewHolder2) convertView.getTag();
                }
                itemHolder.nameView.setText(StringUtils.nullToEmpty(group.getName()));
                String type2 = group.getGroupStatus();
                //已毕业、未认证时显示数量
                if ("graduate".equals(type2) || "un_auth".equals(type2)) {
                    itemHolder.descView.setText(String.valueOf(group.getCount()));
                } else {
                    itemHolder.descView.setText(StringUtils.nullToEmpty(group.remark));
                }
                UIAction.loadClassCover(parent.getContext(), itemHolder.iconView, group.getCover(), type2);

                break;
            case 2:
            // Types 2 and 3 share one layout and differ only in the header view, which is toggled
            // on whether the type is 3.
            case 3:
                BaseRVHolderWrapper holder = null;
                if (null == convertView) {
                    convertView = getInflater().inflate(R.layout.org_arch_item, parent,
                            false);
                    holder = new BaseRVHolderWrapper(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (BaseRVHolderWrapper) convertView.getTag();
                }
                String type1 = group.getGroupStatus();
                holder.setText(R.id.mobile_num, StringUtils.nullToEmpty(group.getName()));
                holder.setText(R.id.remark, StringUtils.nullToEmpty(group.remark));
                holder.setGone(R.id.header, type == 3);
                //设置图标
                UIAction.loadClassCover(parent.getContext(), (ImageView) holder.getView(R.id.icon_wrapper), group.getCover(), type1);
                break;
        }
        return convertView;
    }

    protected LayoutInflater getInflater() {
        return inflater;
    }
}
