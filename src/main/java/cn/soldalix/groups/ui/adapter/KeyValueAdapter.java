/*
 * Generic adapter for key/value rows built on BaseListAdapter3, using the layout given to the
 * constructor. Each row is bound by the first binding strategy that is set: ValueFormatter, then
 * DetailProvider, then LabelProvider. Row creation goes through the overridable createHolder and
 * inflateItem, and the holder is kept in the view's tag for reuse.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.StringUtils;

public class KeyValueAdapter<T> extends BaseListAdapter3<T> {

    /**
     * The primary text goes to the key view and the secondary text to the value view.
     */
    public static interface ValueFormatter<T> {
        CharSequence getPrimaryText(T t);

        CharSequence getSecondaryText(T t);
    }

    public static interface LabelProvider<T> {
        CharSequence getLabel(T t);
    }

    /**
     * The title goes to the key view; the hint is never displayed and only decides whether the
     * arrow shows.
     */
    public static interface DetailProvider<T> {
        CharSequence getTitle(T t);
        CharSequence getHint(T t);
    }

    public KeyValueAdapter(Context context, int layoutId) {
        this(context, layoutId, true);
    }

    public KeyValueAdapter(Context context, int layoutId, boolean showDivider) {
        inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.showDivider = showDivider;
    }

    @Override
    protected int getDividerRes(int position) {
        // When showDivider is false, the last row gets no divider and every other row gets one;
        // otherwise the base class decides.
        if (!showDivider) {
            return position == getCount() - 1 ? R.drawable.bg_pref_item_divider_none :
                    R.drawable.bg_pref_item_divider;
        } else {
            return super.getDividerRes(position);
        }
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        KeyValueHolder holder;
        if (view == null) {
            // Subclasses can override createHolder and inflateItem; bindItem relies on the
            // keyView, valueView and arrowView fields that inflateItem fills.
            holder = createHolder();
            view = inflateItem(holder, parent, position);
            view.setTag(holder);
        } else {
            holder = (KeyValueHolder) view.getTag();
        }

        T item = getItem(position);
        bindItem(view, holder, item, position);
        return view;
    }

    protected View inflateItem(KeyValueHolder holder, ViewGroup parent, int position) {
        View view = getInflater().inflate(getLayoutId(), parent, false);
        holder.keyView = (TextView) view.findViewById(R.id.key);
        holder.valueView = (TextView) view.findViewById(R.id.value);
        holder.arrowView = (ImageView) view.findViewById(R.id.arrow);
        return view;
    }

    protected void bindItem(View view, KeyValueHolder holder, T item, int position) {
        CharSequence text;
        CharSequence text2;
        if (valueFormatter != null) {
            text = valueFormatter.getPrimaryText(item);
            text = text == null ? "" : text;
            holder.keyView.setText(text);
            text = valueFormatter.getSecondaryText(item);
            // Secondary text that is null, empty, "null" or "0" is shown as blank, so a count of
            // "0" displays nothing.
            if (text == null || StringUtils.isEmpty(text.toString()) || StringUtils.isEqual(text.toString(), "null") || StringUtils.isEqual(text.toString(), "0")) {
                text = "";
            }
            if (arrowHidden) {
                holder.arrowView.setVisibility(View.GONE);
            } else {
                holder.valueView.setText(text);
            }
        } else if (detailProvider != null) {
            text = detailProvider.getTitle(item);
            text = text == null ? "" : text;
            holder.keyView.setText(text);
            text2 = detailProvider.getHint(item);
            // The arrow shows only when the hint is non-empty.
            if (text2 == null || StringUtils.isEmpty(text2.toString())) {
                holder.arrowView.setVisibility(View.GONE);
            } else {
                holder.arrowView.setVisibility(View.VISIBLE);
            }

        }else {
            // Reached when neither a formatter nor a detail provider is set, so a label provider
            // must be set before rows are bound.
            text = labelProvider.getLabel(item);
            text = text == null ? "" : text;
            holder.keyView.setText(text);
        }
    }

    public void setValueFormatter(ValueFormatter<T> valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public void setLabelProvider(LabelProvider<T> labelProvider) {
        this.labelProvider = labelProvider;
    }

    public int getLayoutId() {
        return layoutId;
    }

    private int layoutId;

    private LayoutInflater inflater;
    private ValueFormatter<T> valueFormatter;
    private DetailProvider<T> detailProvider;
    private boolean showDivider;
    /**
     * Protected so subclasses can read or replace it.
     */
    protected LabelProvider<T> labelProvider;

    private boolean arrowHidden;

    protected KeyValueHolder createHolder() {
        return new KeyValueHolder();
    }

    /**
     * An inner (non-static) class, so each holder keeps a reference to its adapter.
     */
    class KeyValueHolder {
        TextView keyView;
        TextView valueView;
        ImageView arrowView;
    }
}
