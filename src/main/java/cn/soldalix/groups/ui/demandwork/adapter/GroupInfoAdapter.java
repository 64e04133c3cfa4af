/*
 * Shows each group entry as a single-label row that binds only its name, with a null name shown as
 * empty text. Row views are inflated once and reused through a shared holder kept in the view tag.
 * The background is set per position and keeps the view's padding.
 */
package cn.soldalix.groups.ui.demandwork.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.view.GridItemViews.CategoryViewHolder;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

public class GroupInfoAdapter extends BaseListAdapter2<GroupInfo> {

    public GroupInfoAdapter(Context context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder holder;
        if (convertView == null) {
            holder = new CategoryViewHolder();
            convertView = getInflater().inflate(R.layout.pref_item, parent, false);
            holder.rootView = convertView.findViewById(R.id.item);
            holder.nameView = (TextView) convertView.findViewById(R.id.key);
            convertView.setTag(holder);
        } else {
            // A recycled row carries the holder stored when it was inflated, so this cast relies
            // on the row having been created by the branch above.
            holder = (CategoryViewHolder) convertView.getTag();
        }

        GroupInfo groupInfo = getItem(position);

        holder.nameView.setText(StringUtils.nullToEmpty(groupInfo.getName()));

        UIAction.setBackgroundKeepPadding(holder.rootView, getItemBackground(position));
        return convertView;
    }
}
