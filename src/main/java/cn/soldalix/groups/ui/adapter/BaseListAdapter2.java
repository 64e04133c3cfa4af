package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.groups.R;

/**
 * A ListView adapter over a list of T. Subclasses make each row in {@link #getItemView}.
 */
public abstract class BaseListAdapter2<T> extends BaseAdapter {

    protected Context context;
    protected List<T> items;
    private LayoutInflater inflater;

    public BaseListAdapter2(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setData(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    public void addItems(List<T> more) {
        if (more == null) {
            return;
        }
        if (items == null) {
            items = new ArrayList<>();
        }
        items.addAll(more);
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

    /**
     * The background of the row at position, 0 to keep the row's own.
     */
    protected int getDividerResId(int position) {
        return 0;
    }

    /**
     * The background of a preference-style row: the last row has no divider.
     */
    protected int getItemBackground(int position) {
        return position == getCount() - 1 ? R.drawable.bg_pref_item_divider_none : R.drawable.bg_pref_item_divider;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getItemView(position, convertView, parent);
        int res = getDividerResId(position);
        if (view != null && res != 0) {
            view.setBackgroundResource(res);
        }
        return view;
    }

    /**
     * Makes the row at position. Subclasses that override {@link #getView} instead need not
     * override this.
     */
    public View getItemView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
