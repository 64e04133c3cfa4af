/*
 * Base adapter for lists that mix header rows (view type 0) with body rows. getView is final:
 * subclasses supply the row through getItemView and the type through getItemViewType, and getView
 * then sets divider backgrounds on body rows. A body row gets a divider when the next row is also
 * a body row, or, when it is the last row, when dividersEnabled is true. The chosen resource id is
 * remembered in the view's R.id.tag_bg tag, so the background is only reset when it changes.
 */
package cn.soldalix.groups.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.soldalix.groups.R;

import java.util.List;

public abstract class DividerListAdapter extends BaseAdapter {

    /**
     * The list is held as passed in, with no copy; subclasses cast the elements themselves.
     */
    private List items;

    /**
     * whether the last row of the list gets a divider background
     */
    private boolean dividersEnabled = true;

    /**
     * return appropriate background resource given any item
     */
    protected int getDividerRes(int position, boolean dividers) {
        return dividers ? R.drawable.bg_pref_item_divider : R.drawable.bg_pref_item_divider_none;
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent, int viewType);

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void setDividersEnabled(boolean dividers) {
        dividersEnabled = dividers;
    }

    protected boolean isFirstRow(int viewType) {
        return (viewType == 0);
    }

    protected boolean isEnabledForType(int position, int viewType) {
        return !(viewType == 0);
    }

    protected boolean isDividersEnabled() {
        return dividersEnabled;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when no list is set; an index out of range throws from List.get.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        View view = getItemView(position, convertView, parent, viewType);
        // Header rows are left with whatever background their layout gives them.
        if (!isFirstRow(viewType)) {
            int backgroundRes;
            // Example with rows [header, A, B, header, C] and dividers enabled: A is followed by
            // body row B and gets a divider; B is followed by a header and gets none; C is the
            // last row and gets a divider because dividersEnabled is true.
            if (position < (getCount() - 1) ?
                (!isFirstRow(getItemViewType(position + 1))) : isDividersEnabled()) {
                backgroundRes = getDividerRes(position, true);
            } else {
                backgroundRes = getDividerRes(position, false);
            }
            // A resource of 0 means no background change.
            if (backgroundRes != 0) {
                Integer oldRes = (Integer) view.getTag(R.id.tag_bg);
                if (oldRes == null || oldRes.intValue() != backgroundRes) {
                    // The padding is saved and restored because setBackgroundResource can apply
                    // the new drawable's own padding.
                    int top = view.getPaddingTop();
                    int bottom = view.getPaddingBottom();
                    int left = view.getPaddingLeft();
                    int right = view.getPaddingRight();
                    view.setBackgroundResource(backgroundRes);
                    view.setPadding(left, top, right, bottom);
                    view.setTag(R.id.tag_bg, Integer.valueOf(backgroundRes));
                }
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Exactly two types are declared, so subclasses' getItemViewType must return only 0 or 1.
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // With the default isEnabledForType, header rows are disabled and body rows are enabled.
        return isEnabledForType(position, getItemViewType(position));
    }
}
