/*
 * Fills preference rows from categories, each showing the category name as the key and a value
 * text chosen from the category's status. The same null-safe name is also passed to
 * UIAction.setKeyLabel for the row container, so both uses share one source.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

public class PrefItemAdapter extends BaseListAdapter2<CategoryResp.Category> {

    public PrefItemAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PrefViewHolder holder;
        // Views are looked up only when a new row is inflated, and the holder is stored as the tag
        // for recycled rows to read back.
        if (convertView == null) {
            holder = new PrefViewHolder();
            convertView = getInflater().inflate(R.layout.pref_item_a, parent, false);
            holder.container = convertView.findViewById(R.id.item);
            holder.keyView = (TextView) convertView.findViewById(R.id.key);
            holder.valueView = (TextView) convertView.findViewById(R.id.value);
            convertView.setTag(holder);
        } else {
            holder = (PrefViewHolder) convertView.getTag();
        }

        CategoryResp.Category category = getItem(position);
        // A null name shows as empty text instead of failing.
        String name = StringUtils.nullToEmpty(category.getName());
        holder.keyView.setText(name);

        // Status "1" shows the value, or the unbound text when the value is empty. Status "0"
        // shows the exception text. An empty status shows the unbound text. Any other status
        // clears the value view's text.
        String status = category.getStatus();
        if (!StringUtils.isEmpty(status)) {
            String value = category.getValue();
            if (status.equals("1")) {
                if (!StringUtils.isEmpty(value)) {
                    holder.valueView.setText(value);
                } else {
                    holder.valueView.setText(R.string.unbound_status);
                }
            } else if (status.equals("0")) {
                holder.valueView.setText(R.string.exception_name);
            } else {
                holder.valueView.setText("");
            }
        } else {
            holder.valueView.setText(R.string.unbound_status);
        }

        // Uses the same null-safe name as the key text, fetched again through getLabel.
        UIAction.setKeyLabel(holder.container, getLabel(position));
        return convertView;
    }

    /**
     * Reads the item again by position and returns an empty string when its name is null.
     */
    private String getLabel(int position) {
        return StringUtils.nullToEmpty(getItem(position).getName());
    }

    /**
     * Public fields filled once at inflation and read back from the view tag on reuse.
     */
    public class PrefViewHolder {
        public View container;
        public TextView keyView;
        public TextView valueView;
    }
}
