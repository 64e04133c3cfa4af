/*
 * Builds the rows of a category list inside a divider-drawing list adapter, with two row kinds:
 * section titles and plain content rows. getItemViewType picks the kind from each category's type
 * code, and getItemView inflates the matching layout once. It then keeps a holder in the view's
 * tag and rebinds only the name text when a row is recycled.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.StringUtil;

public class CatalogAdapter extends DividerListAdapter {

    private LayoutInflater inflater;

    public CatalogAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    class CatalogContentViewHolder {
        TextView nameView;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
        View view = convertView;
        CategoryResp.Category item = (CategoryResp.Category) getItem(position);
        // viewType is 0 for a category whose type is "11" and 1 otherwise. The recycled view's tag
        // is cast to that branch's holder class, so a convertView must come from a row of the same
        // type.
        switch (viewType) {
            // 分组
            case 0: {
                GridItemViews.SectionViewHolder holder;
                if (view == null) {
                    view = inflater.inflate(R.layout.catalog_item_group, parent, false);
                    holder = new GridItemViews.SectionViewHolder();
                    holder.titleView = (TextView) view.findViewById(R.id.key);
                    view.setTag(holder);
                } else {
                    holder = (GridItemViews.SectionViewHolder) view.getTag();
                }
                // A null name becomes empty text, so a reused row never keeps the previous
                // category's title.
                holder.titleView.setText(StringUtil.emptyIfNull(item.getName()));
                return view;
            }
            // 内容
            case 1: {
                CatalogContentViewHolder holder;
                if (view == null) {
                    view = inflater.inflate(R.layout.catalog_item_content, parent, false);
                    holder = new CatalogContentViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.key);
                    TextView valueView = (TextView) view.findViewById(R.id.value);
                    view.setTag(holder);
                } else {
                    holder = (CatalogContentViewHolder) view.getTag();
                }
                holder.nameView.setText(StringUtil.emptyIfNull(item.getName()));
                return view;
            }
            default:
                return view;
        }
    }

    @Override
    protected boolean isFirstRow(int position) {
        // Returns true for every position, so the base class treats each row as a first row.
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        CategoryResp.Category item = (CategoryResp.Category) getItem(position);
        // A missing item counts as a content row, type 1, not a section title.
        if (item == null) {
            return 1;
        }
        if ("11".equals(item.getType())) {
            return 0;
        } else {
            return 1;
        }
    }
}
