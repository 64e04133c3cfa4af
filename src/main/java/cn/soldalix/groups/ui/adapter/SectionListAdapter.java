/*
 * Lists items that each report their own view type, title and value. Type 0 rows are key/value
 * rows built from layoutRes and filled from the item itself, while any other type shows the
 * list_section_item layout with no data bound. Each item is passed to its own SectionItem methods,
 * so every item answers for itself.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.view.GridItemViews;

public class SectionListAdapter<T extends SectionListAdapter.SectionItem> extends BaseListAdapter2<T> {
    private LayoutInflater inflater;

    private int layoutRes;

    private int gravity = Gravity.RIGHT;

    public SectionListAdapter(Context context, int layoutRes) {
        super(context);
        inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        View view;
        // ListView hands back only a convertView of the same view type, so the cast to the holder
        // type holds within each branch.
        int type = getItemViewType(position);
        if (type == 0) {
            GridItemViews.ItemViewHolder holder;
            if (convertView == null) {
                holder = createHolder();
                view = inflateItemView(holder, parent, position);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (GridItemViews.ItemViewHolder) view.getTag();
            }
            SectionItem item = getItem(position);
            bindView(holder, (T) item, position);
        } else {
            // Section views are reused as they are; nothing in them is bound for the position.
            view = convertView;
            if (view == null) {
                view = getInflater().inflate(R.layout.list_section_item, parent, false);
            }
        }
        return view;
    }

    @Override
    public LayoutInflater getInflater() {
        return inflater;
    }

    public int getLayoutRes() {
        return layoutRes;
    }

    protected void bindView(GridItemViews.ItemViewHolder holder, T item, int position) {
        // keyView is required; valueView may be missing from the layout, in which case only the
        // title is set. Null texts become empty strings.
        CharSequence s = item.getTitle(item);
        if (s == null) {
            s = "";
        }
        holder.keyView.setText(s);
        if (holder.valueView != null) {
            s = item.getValue(item);
            if (s == null) {
                s = "";
            }
            holder.valueView.setText(s);
        }
    }

    protected GridItemViews.ItemViewHolder createHolder() {
        return new GridItemViews.ItemViewHolder();
    }

    protected View inflateItemView(GridItemViews.ItemViewHolder holder, ViewGroup parent, int position) {
        View view = getInflater().inflate(getLayoutRes(), parent, false);
        holder.keyView = (TextView) view.findViewById(R.id.key);
        holder.valueView = (TextView) view.findViewById(R.id.value);
        if (holder.valueView != null) {
            holder.valueView.setGravity(gravity);
        }
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // The item decides its type when passed to itself; ListView requires the result to be at
        // least 0 and below getViewTypeCount().
        SectionItem item = getItem(position);
        return item.getItemType(item);
    }

    @Override
    public int getViewTypeCount() {
        // Reports one more type than the base adapter, leaving room for the section type next to
        // type 0.
        return super.getViewTypeCount() + 1;
    }

    public interface SectionItem<T> {

        int getItemType(T t);

        CharSequence getTitle(T t);

        CharSequence getValue(T t);
    }
}
