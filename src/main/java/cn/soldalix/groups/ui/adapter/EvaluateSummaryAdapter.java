/*
 * Lists teacher evaluation summaries as ranked rows with an avatar, a name and extension text,
 * plus an arrow when the item is marked clickable. When a click listener is set, each row's item
 * view carries its EvaluateTeacherItem as its tag, so one shared listener can read which entry was
 * tapped.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.EncourageSummary;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;

 
public class EvaluateSummaryAdapter extends BaseListAdapter2<EncourageSummary.EvaluateTeacherItem> {

    private View.OnClickListener clickListener;

    public EvaluateSummaryAdapter(Context context) {
        super(context);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        SummaryViewHolder holder;
        if (convertView == null) {
            holder = new SummaryViewHolder();
            convertView = getInflater().inflate(R.layout.evaluate_summary_item, parent, false);
            holder.item = convertView.findViewById(R.id.item);
            holder.key = (TextView) convertView.findViewById(R.id.key);
            holder.value = (TextView) convertView.findViewById(R.id.value);
            holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
            holder.number = (TextView) convertView.findViewById(R.id.number);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (SummaryViewHolder) convertView.getTag();
        }
        EncourageSummary.EvaluateTeacherItem item = getItem(position);

        // The rank becomes a string before nullToEmpty is applied.
        holder.number.setText(StringUtils.nullToEmpty(String.valueOf(item.getRank())));
        holder.key.setText(StringUtils.nullToEmpty(item.getName()));
        holder.value.setText(StringUtils.nullToEmpty(item.getExtension()));

        ImageLoaderUtils.displayAvatar(holder.icon, item.getAvatar());
        // isClick is compared as text with the string form of ToggleFlag.ENABLED. A match shows
        // the arrow, and null or any other value hides it.
        if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(item.getIsClick())) {
            holder.arrow.setVisibility(View.VISIBLE);
        } else {
            holder.arrow.setVisibility(View.GONE);
        }
        // The listener and the tag are attached only if the listener was set before this bind.
        // Rows bound earlier get them only when they are bound again.
        if (clickListener != null) {
            holder.item.setTag(item);
            holder.item.setOnClickListener(clickListener);
        }

        return convertView;
    }

    /**
     * Set this before the list first binds its rows, or existing rows stay without a listener
     * until they are rebound.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Kept as the row's tag. item is the clickable area, separate from the root view.
     */
    class SummaryViewHolder {
        View item;
        TextView number;
        TextView key;
        TextView value;
        ImageView arrow;
        ImageView icon;
    }
}
