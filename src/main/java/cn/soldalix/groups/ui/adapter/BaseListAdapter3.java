package cn.soldalix.groups.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import cn.soldalix.groups.R;

/**
 * A ListView adapter of preference-style rows: each row made by {@link #getItemView} gets the
 * divider background {@link #getDividerRes} picks, the last row none.
 */
public abstract class BaseListAdapter3<T> extends BaseAdapter {

    protected LayoutInflater inflater;
    protected List<T> items;

    public void setItems(List<T> items) {
        this.items = items;
    }

    public void setData(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setList(List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items == null || position < 0 || position >= items.size() ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected int getDividerRes(int position) {
        return position == getCount() - 1 ? R.drawable.bg_pref_item_divider_none : R.drawable.bg_pref_item_divider;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getItemView(position, convertView, parent);
        int res = getDividerRes(position);
        if (view != null && res != 0) {
            view.setBackgroundResource(res);
        }
        return view;
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent);
}
