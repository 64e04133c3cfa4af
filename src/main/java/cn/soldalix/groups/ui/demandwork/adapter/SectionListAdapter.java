/*
 * Renders a table's items as one list that mixes section headers with name/value rows. The view
 * type chosen for each position decides both the layout to inflate and the holder stored in the
 * tag. With the two types reported to the list, a recycled view handed back comes from the same
 * type, so the tag cast matches the branch.
 */
package cn.soldalix.groups.ui.demandwork.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.view.GridItemViews.SectionViewHolder;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 带分组标题的名称/数值列表适配器（类型为 section 的项显示为分组标题）
 */
public class SectionListAdapter extends BaseListAdapter2<TableResp.TableData.TableItem> {

    public SectionListAdapter(Context context) {
        super(context);
    }

    public class ViewHolder {
        public View rootView;
        public TextView nameView;
        public TextView valueView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // Type 0 is a header. Any other item, including one with a missing or empty type, is type
        // 1.
        int itemViewType = getItemViewType(position);

        TableResp.TableData.TableItem item = getItem(position);

        if (itemViewType == 0) {
            SectionViewHolder holder;
            if (convertView == null) {
                holder = new SectionViewHolder();
                convertView = getInflater().inflate(R.layout.list_section_item,
                        parent, false);
                holder.bind(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SectionViewHolder) convertView.getTag();
            }
            // Headers bind only their title and get no per-position background, unlike name/value
            // rows.
            String titleText = StringUtils.nullToEmpty(item.getName());
            holder.titleView.setText(titleText);
        } else if (itemViewType == 1) {

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getInflater().inflate(R.layout.pref_item_a, parent, false);
                holder.rootView = convertView.findViewById(R.id.item);
                holder.nameView = (TextView) convertView.findViewById(R.id.key);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // Null names and values are shown as empty text.
            holder.nameView.setText(StringUtils.nullToEmpty(item.getName()));
            holder.valueView.setText(StringUtils.nullToEmpty(item.getValue()));

            UIAction.setBackgroundKeepPadding(holder.rootView, getItemBackground(position));
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the exact lowercase type "section" marks a header, so "Section" or "" yields type
        // 1. The empty check runs before equals, so a null type does not throw.
        String type = getItem(position).getType();
        if (!StringUtils.isEmpty(type) && type.equals("section")) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the values returned by getItemViewType, which lie in the range 0..1.
        return 2;
    }
}
