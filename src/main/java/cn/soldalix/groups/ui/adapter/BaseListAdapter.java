package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A ListView adapter over a list of T. Unless a subclass makes its own rows in
 * {@link #getItemView}, each row is an icon with a title and a content line, filled by the
 * {@link ItemClickListener}.
 */
public class BaseListAdapter<T> extends BaseAdapter {

    public interface ItemClickListener {
        void onBindItemView(ItemViewHolder holder, int position, View view);
    }

    public static class ItemViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView content;
    }

    protected Context context;
    protected List<T> items;
    private LayoutInflater inflater;
    private ItemClickListener itemClickListener;

    public BaseListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public void setData(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    public View getItemView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        View view = convertView;
        if (view == null || !(view.getTag() instanceof ItemViewHolder)) {
            int pad = dp(12);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            holder = new ItemViewHolder();
            holder.icon = new ImageView(context);
            row.addView(holder.icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(pad, 0, 0, 0);
            holder.title = new TextView(context);
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.content = new TextView(context);
            holder.content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            texts.addView(holder.title);
            texts.addView(holder.content);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.setTag(holder);
            view = row;
        } else {
            holder = (ItemViewHolder) view.getTag();
        }
        if (itemClickListener != null) {
            itemClickListener.onBindItemView(holder, position, view);
        }
        return view;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
