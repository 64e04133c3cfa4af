/*
 * Builds checkable list rows from a caller-supplied layout and fills them through an ItemProvider
 * that gives each item's text and checked state. getItemView calls inflateItem only for a new row,
 * keeps the found views in a holder on the row's tag, and then calls bindItem on every call.
 * getDividerRes picks each row's divider drawable from customDivider and dividerResource.
 * setItemProvider has to be called before the first bind, because bindItem calls the provider
 * without a null check.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.ui.comm_view.CheckBoxView.CheckableChild;

public class CheckableListAdapter<T> extends BaseListAdapter3<T> {

    private int layoutResource;
    private LayoutInflater inflater;
    private boolean showCheckbox;
    private int dividerResource;
    private boolean customDivider;
    private ItemProvider<T> itemProvider;

    public CheckableListAdapter(Context context, int layoutResource, boolean customDivider) {
        inflater = LayoutInflater.from(context);
        this.layoutResource = layoutResource;
        this.customDivider = customDivider;
    }

    @Override
    protected int getDividerRes(int position) {
        // Without custom dividers, the last row gets no divider. For example, with 4 rows,
        // position 3 returns bg_pref_item_divider_none. Every other row uses the divider that was
        // set, or bg_check_list_item_divider when dividerResource is still 0.
        if (!customDivider) {
            if (position == getCount() - 1) {
                return R.drawable.bg_pref_item_divider_none;
            }
            return dividerResource == 0 ? R.drawable.bg_check_list_item_divider : dividerResource;
        }
        // With custom dividers, a dividerResource of 0 leaves the choice to the base adapter for
        // every position, including the last one.
        return dividerResource == 0 ? super.getDividerRes(position) : dividerResource;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        View view;
        CheckableViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = createViewHolder();
            view = inflateItem(viewHolder, parent, position);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (CheckableViewHolder)view.getTag();
        }

        bindItem(viewHolder, getItem(position), position);
        return view;
    }

    /**
     * Subclasses can override this to use other views. The checkbox id is optional here, but the
     * text id is not, because bindItem writes to textView with no null check.
     */
    protected View inflateItem(CheckableViewHolder viewHolder, ViewGroup parent, int position) {
        View view = getInflater().inflate(getLayoutResource(), parent, false);

        viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        viewHolder.textView = (TextView) view.findViewById(R.id.text);
        // checkableRoot is set only when the row root implements CheckableChild, and the root is
        // then given the checkbox. Otherwise checkableRoot stays null, and bindItem skips the
        // checked state for that row.
        if (view instanceof CheckableChild) {
            viewHolder.checkableRoot = (CheckableChild) view;
            if (viewHolder.checkBox != null) {
                viewHolder.checkableRoot.setCheckableChild(viewHolder.checkBox);
            }
        }
        return view;
    }

    protected void bindItem(CheckableViewHolder viewHolder, T item, int position) {
        viewHolder.textView.setText(itemProvider.getItemText(item));

        // Checked state is written only when checkboxes are shown and the root is a
        // CheckableChild. In any other case a recycled row keeps the checked state from its
        // earlier use.
        if (showCheckbox && viewHolder.checkableRoot != null) {
            viewHolder.checkBox.setChecked(itemProvider.isItemChecked(item));
        }
    }

    public void setItemProvider(ItemProvider<T> itemProvider) {
        this.itemProvider = itemProvider;
    }

    public void setShowCheckbox(boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
    }

    public int getLayoutResource() {
        return layoutResource;
    }

    protected CheckableViewHolder createViewHolder() {
        return new CheckableViewHolder();
    }

    /**
     * A value of 0 means unset, and getDividerRes then falls back to a default drawable.
     */
    public void setDividerResource(int dividerResource) {
        this.dividerResource = dividerResource;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Asked on every bind for the row's label and its checked state, so changes show up once the
     * list redraws.
     */
    public interface ItemProvider<T> {
        CharSequence getItemText(T item);

        boolean isItemChecked(T item);
    }

    /**
     * Kept as the row view's tag so that a recycled row skips the findViewById lookups.
     */
    class CheckableViewHolder {
        CheckBox checkBox;
        TextView textView;
        CheckableChild checkableRoot;
    }

}
