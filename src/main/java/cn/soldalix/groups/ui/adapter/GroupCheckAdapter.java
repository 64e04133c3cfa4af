/*
 * Presents GroupInfo entries as a checkable list that mixes section headers with selectable rows.
 * getItemViewType sorts each entry by its id, and getItemView builds either a header showing the
 * name or a checkbox row. A checkbox row shows the name, an optional resident label, and a check
 * mark when its id is in checkedIds. The constructor turns the base dividers off, and
 * getDividerRes returns the check-list divider when isNextChild is true and an empty divider
 * otherwise.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.ui.view.GridItemViews.CategoryViewHolder;
import cn.soldalix.groups.ui.view.GridItemViews.SectionViewHolder;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.ui.comm_view.CheckBoxView.CheckableChild;

import java.util.ArrayList;


public class GroupCheckAdapter extends DividerListAdapter {

    private final Context context;

    /**
     * Held by reference and checked on each bind, so the caller's changes show up on the next
     * redraw.
     */
    private ArrayList<Long> checkedIds;

    private LayoutInflater inflater;

    public GroupCheckAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Base dividers are switched off right from construction.
        setDividersEnabled(false);
    }

    @Override
    protected int getDividerRes(int position, boolean isNextChild) {
        if (isNextChild) {
            return R.drawable.bg_check_list_item_divider;
        }

        return R.drawable.bg_pref_item_divider_none;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent, int type) {
        // The item is cast before the switch, so every entry must be a GroupInfo.
        GroupInfo item = (GroupInfo) getItem(position);
        switch (type) {
            // Header rows: the section title shows the group name, or an empty string when it is
            // null.
            case 0: {
                SectionViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                    holder = new SectionViewHolder();
                    holder.init(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (SectionViewHolder) convertView.getTag();
                }
                holder.title.setText(StringUtils.nullToEmpty(item.getName()));
            }
            break;

            case 1: {
                CategoryViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.select_list_item_a, parent, false);
                    holder = new CategoryViewHolder();
                    holder.groupView = convertView.findViewById(R.id.group);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                    holder.keyView = (TextView) convertView.findViewById(R.id.key);
                    holder.valueView = (TextView) convertView.findViewById(R.id.value);
                    // The arrow area is hidden in every selectable row.
                    convertView.findViewById(R.id.arrow_root).setVisibility(View.GONE);
                    ((CheckableChild) holder.groupView).setCheckableChild(holder.checkBox);
                    convertView.setTag(holder);
                } else {
                    holder = (CategoryViewHolder) convertView.getTag();
                }
                holder.keyView.setText(StringUtils.nullToEmpty(item.getName()));
                // When groupName is set, it is shown through the resident_fmt string. When it is
                // empty, the value view is hidden, so a recycled row does not keep an old label.
                String groupName = item.groupName;
                if (StringUtils.isNotEmpty(groupName)) {
                    holder.valueView.setVisibility(View.VISIBLE);
                    holder.valueView.setText(context.getString(R.string.resident_fmt, groupName));
                } else {
                    holder.valueView.setVisibility(View.GONE);
                }
                // contains compares with Long.equals, so an id of 7L matches an entry of 7L. Both
                // branches set the state, so no recycled row keeps its old check.
                if (checkedIds != null && checkedIds.contains(item.getId())) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
            break;
        }
        return convertView;
    }

    public void setCheckedIds(ArrayList<Long> checkedIds) {
        this.checkedIds = checkedIds;
    }

    @Override
    public int getItemViewType(int position) {
        GroupInfo item = (GroupInfo) getItem(position);
        // An id whose string form is empty marks a section header (type 0). Every other entry is a
        // selectable row (type 1).
        if (StringUtils.isEmpty(item.getId().toString())) {
            return 0;
        }
        return 1;
    }

}
