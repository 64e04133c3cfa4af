/*
 * Renders category rows in a list that recycles row views. A holder is built once per inflated
 * row, stored as the view's tag and reused on later binds. Each bind writes the name and, only
 * when count display is switched on and the item has a count, the count. The row background comes
 * from the base adapter for that position.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

public class CategoryAdapter extends BaseListAdapter2<CategoryResp.Category> {

    public CategoryAdapter(Context context) {
        super(context);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        GridItemViews.ItemViewHolder2 holder;
        View view;
        if (convertView == null) {
            holder = new GridItemViews.ItemViewHolder2();
            view = getInflater().inflate(R.layout.pref_item_a, parent, false);
            holder.bind(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (GridItemViews.ItemViewHolder2) view.getTag();
        }
        CategoryResp.Category item = getItem(position);
        holder.keyView.setText(StringUtils.nullToEmpty(item.getName()));
        // Both branches write the value text, so a recycled row never keeps a count left over from
        // an earlier item.
        if (showCount && item.getCount() != null) {
            holder.valueView.setText(String.valueOf(item.getCount()));
        } else {
            holder.valueView.setText("");
        }

        // The padding is kept while the background is swapped.
        UIAction.setBackgroundKeepPadding(holder.rootView, getItemBackground(position));
        return view;
    }

    public void setShowCount(boolean showCount) {
        this.showCount = showCount;
    }

    /**
     * Off by default, so counts stay hidden until setShowCount(true) is called; the new value
     * applies when rows are next bound.
     */
    private boolean showCount = false;

}
