/*
 * Shows paged item entries in a list adapter, putting each entry's name into the key TextView of a
 * pref_item_a row.
 */
package cn.soldalix.architecture.publishentry.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.PagedItemResp;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;

public class PrefItemAdapter extends BaseListAdapter2<PagedItemResp.ItemEntry> {
    public PrefItemAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PrefItemViewHolder holder = null;
        // A row is inflated and its holder stored as the view tag only when convertView is null; a
        // recycled row reuses the tag's holder, so the tag must always be a PrefItemViewHolder.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.pref_item_a, null);
            holder = new PrefItemViewHolder();
            holder.keyText = (TextView) convertView.findViewById(R.id.key);
            convertView.setTag(holder);
        } else {
            holder = (PrefItemViewHolder) convertView.getTag();
        }

        PagedItemResp.ItemEntry entry = getItem(position);
        holder.keyText.setText(entry.getName());
        return convertView;
    }

    /**
     * Caches the key TextView so recycled rows skip findViewById.
     */
    public static class PrefItemViewHolder {
        public TextView keyText;
    }
}
