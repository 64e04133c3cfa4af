/*
 * Binds category items into two-column rows, showing each item's name and either its extension
 * text or a fixed prompt string when the extension is empty. Rows are reused through a view holder
 * kept in the row's tag. Each row's background comes from the base adapter's per-position
 * background, set through a helper that keeps the view's padding.
 */
package cn.soldalix.groups.ui.demandwork.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

public class CategoryAdapter extends BaseListAdapter2<CategoryResp.Category> {

    public CategoryAdapter(Context context) {
        super(context);
    }

    /**
     * Holds the row's child views, so a recycled row is bound without repeated findViewById calls;
     * it is stored as the row's tag when the row is inflated.
     */
    public class ViewHolder {
        public View rootView;
        public TextView nameView;
        public TextView extensionView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = getInflater().inflate(R.layout.pref_item_a, parent, false);
            holder.rootView = convertView.findViewById(R.id.item);
            holder.nameView = (TextView) convertView.findViewById(R.id.key);
            holder.extensionView = (TextView) convertView.findViewById(R.id.value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CategoryResp.Category category = getItem(position);
        holder.nameView.setText(StringUtils.nullToEmpty(category.getName()));
        String userNames = category.getExtension();
        // A null or empty extension shows the add-handler prompt instead. Setting text in both
        // branches keeps a recycled row from showing the previous item's extension.
        if (!StringUtils.isEmpty(userNames)) {
            holder.extensionView.setText(userNames);
        }else{
            holder.extensionView.setText(R.string.approval_item_add_handler);
        }

        UIAction.setBackgroundKeepPadding(holder.rootView, getItemBackground(position));
        return convertView;
    }
}
