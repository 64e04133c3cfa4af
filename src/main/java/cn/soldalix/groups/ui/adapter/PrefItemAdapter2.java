/*
 * Shows rows of any type T as key/value pairs, reusing convertView through a holder stored in the
 * view's tag. Rows come from setItems in the base adapter, and a TextItemSource turns each row
 * into its key and value text, so both must be set before the list is drawn.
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

@SuppressWarnings("unused")
public class PrefItemAdapter2<T> extends BaseListAdapter3<T> {
    private LayoutInflater inflater;

    private int layoutRes;

    protected TextItemSource<T> source;

    private boolean showDivider;

    /**
     * Applied to every value view when it is inflated; nothing in the class changes it.
     */
    private int gravity = Gravity.RIGHT;

    public PrefItemAdapter2(Context context, int layoutRes, boolean showDivider) {
        inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
        this.showDivider = showDivider;
    }

    @Override
    protected int getDividerRes(int position) {
        // With dividers off, every row but the last gets bg_pref_item_divider and the last gets
        // the none variant; with dividers on, the base adapter decides.
        if (!showDivider) {
            return position == getCount() - 1 ? R.drawable.bg_pref_item_divider_none : R.drawable.bg_pref_item_divider;
        }
        return super.getDividerRes(position);
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        GridItemViews.ItemViewHolder holder;
        View view;
        // A recycled view already carries its holder in the tag, so only new views are inflated
        // and have their children looked up.
        if (convertView == null) {
            holder = createHolder();
            view = inflateItemView(holder, parent, position);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (GridItemViews.ItemViewHolder) view.getTag();
        }
        T item = getItem(position);
        bindView(holder, item, position);
        return view;
    }

    /**
     * The layout must contain TextViews with ids key and value; the value view is required because
     * its gravity is set here.
     */
    protected View inflateItemView(GridItemViews.ItemViewHolder holder, ViewGroup parent, int position) {
        View view = getInflater().inflate(getLayoutRes(), parent, false);
        holder.keyView = (TextView) view.findViewById(R.id.key);
        holder.valueView = (TextView) view.findViewById(R.id.value);
        holder.valueView.setGravity(gravity);
        return view;
    }

    /**
     * Required, because bindView reads it for every row.
     */
    public void setSource(TextItemSource<T> source) {
        this.source = source;
    }

    /**
     * The rows themselves; same as {@link #setItems(java.util.List)}.
     */
    public void setSource(java.util.List<T> items) {
        setItems(items);
    }

    /**
     * A null title or value is shown as an empty string.
     */
    protected void bindView(GridItemViews.ItemViewHolder holder, T t, int position) {
        CharSequence title = source.getTitle(t);
        if (title == null) {
            title = "";
        }
        holder.keyView.setText(title);
        title = source.getValue(t);
        if (title == null) {
            title = "";
        }
        holder.valueView.setText(title);
    }

    public int getLayoutRes() {
        return layoutRes;
    }

    protected GridItemViews.ItemViewHolder createHolder() {
        return new GridItemViews.ItemViewHolder();
    }

    public interface TextItemSource<T> {
        CharSequence getTitle(T t);

        CharSequence getValue(T t);
    }
}
