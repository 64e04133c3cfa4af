/*
 * Shows categories as a sectioned list on top of DividerListAdapter. Each item is either a header
 * row (view type 0: a null item or type "9" or "74") or a selectable row (view type 1). The base
 * getView asks getItemViewType for the type, calls getItemView to inflate or reuse a holder for
 * that type, then picks a background through getDividerRes. Three flags decide the right-hand side
 * of a selectable row: the arrow, the count (on by default) and the extension (off by default).
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.StringUtils;

public class CategoryListAdapter extends DividerListAdapter{

    public CategoryListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected int getDividerRes(int position, boolean dividers) {
        // 最后一个
        if (position == (getCount() -1)) {
            // The last row gets no divider whatever the base adapter's dividersEnabled flag says.
            return R.drawable.bg_pref_item_divider_none;
        }

        // This is reached only when position is not the last, so position + 1 is a valid index.
        int i = position + 1;
        // The view type is checked first, so when the next item is null the check stops there and
        // getType is only called on non-null items.
        if (getItemViewType(i) == 0 || "13".equals(((CategoryResp.Category)getItem(i)).getType()) ||
                "11".equals(((CategoryResp.Category)getItem(i)).getType()) ||
                "28".equals(((CategoryResp.Category)getItem(i)).getType())) {
            return R.drawable.bg_pref_item_divider;
        }
        return R.drawable.bg_pref_item_divider;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
        CategoryResp.Category item = (CategoryResp.Category)getItem(position);
        View view = convertView;
        GridItemViews.ItemViewHolder2 holder2;
        GridItemViews.SectionViewHolder holder;
        // getViewTypeCount in the base returns 2, so ListView only hands back a convertView of the
        // same type, and the tag cast in each case matches.
        switch (viewType) {
            case 0:
                if (convertView == null) {
                    holder = new GridItemViews.SectionViewHolder();
                    view = getInflater().inflate(R.layout.list_section_item, parent, false);
                    holder.bind(view);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (GridItemViews.SectionViewHolder) view.getTag();
                }
                bindSection(item, holder);
                break;

            case 1:
                if (convertView == null) {
                    holder2 = new GridItemViews.ItemViewHolder2();
                    view = getInflater().inflate(R.layout.pref_item_a, parent, false);
                    holder2.bind(view);
                    // The row height is fixed to a dimension resource only when the row is first
                    // inflated; recycled rows keep these layout params.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            context.getResources().getDimensionPixelOffset(R.dimen.bg_pref_item_min_height_divider));
                    holder2.rootView.setLayoutParams(params);
                    view.setTag(holder2);
                } else {
                    view = convertView;
                    holder2 = (GridItemViews.ItemViewHolder2) view.getTag();
                }

                bindItem(item, holder2, showArrow, position);
                break;
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected.
        return getItemViewType(position) != 0;
    }

    @Override
    public int getItemViewType(int position) {
        CategoryResp.Category item = (CategoryResp.Category) getItem(position);
        // A null item is treated as a header, which also keeps later getType calls off null.
        if (item == null
                || "9".equals(item.getType()) || "74".equals(item.getType())) {
            return 0;
        }
        return 1;
    }

    protected void bindItem(CategoryResp.Category item, GridItemViews.ItemViewHolder2 holder, boolean showArrow, int position) {
        holder.keyView.setText(StringUtils.nullToEmpty(item.getName()));

        holder.arrowView.setVisibility(showArrow ? View.VISIBLE : View.GONE);

        String value = "";
        TextView target = holder.valueView;
        // The count takes precedence over the extension. For example, count 5 shows "5"; count 0
        // shows an empty value, and the extension is not used even when showExtension is on.
        if (item.getCount() != null && showCount) {
            value = String.valueOf(item.getCount());
            if (StringUtils.isEqual(value, "0")) {
                value = "";
            }
        } else if (showExtension && !StringUtils.isEmpty(item.getExtension())) {
            value = item.getExtension();
        } else {
            // The text is cleared explicitly so a recycled row does not keep an old value.
            holder.valueView.setText("");
            return ;
        }
        target.setText(value);
    }

    protected void bindSection(CategoryResp.Category category, GridItemViews.SectionViewHolder holder) {
        holder.titleView.setText(StringUtils.nullToEmpty(category.getName()));
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }

    protected LayoutInflater getInflater() {
        return inflater;
    }

    public void setShowCount(boolean showCount) {
        this.showCount = showCount;
    }

    public void setShowExtension(boolean showExtension) {
        this.showExtension = showExtension;
    }

    private boolean showArrow;
    /**
     * Defaults: the count is shown, and the extension is not.
     */
    private boolean showCount = true;
    private boolean showExtension = false;

    private LayoutInflater inflater;

    /**
     * Used only to read the row height dimension.
     */
    private Context context;
}
