/*
 * Shows report query options as selectable text rows, with one selected at a time. Selection lives
 * in each item's isSelect flag, which setSelectedPosition rewrites for all items before
 * refreshing, and binding turns that flag into the text view's selected state. The adapter is
 * itself the click listener for every row: it reports the tapped position and the full list to its
 * listener but changes no selection.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ReportQuery;

import java.util.List;

public class SummarySwitchAdapter extends RecyclerView.Adapter<SummarySwitchAdapter.SwitchViewHolder> implements View.OnClickListener {

    private List<ReportQuery> items;
    private Context context;
    private OnSwitchItemClickListener listener;
    private int layoutRes = R.layout.summary_switch_item;
    /**
     * Starts at 0, but no item is flagged until setSelectedPosition runs.
     */
    private int selectedPosition = 0;

    class SwitchViewHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public SwitchViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.value);
        }
    }

    public SummarySwitchAdapter(List<ReportQuery> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        // Clears every flag first so exactly one item ends up selected; an index outside the list
        // makes the get below throw.
        for (ReportQuery item : items) {
            item.isSelect = false;
        }

        this.selectedPosition = selectedPosition;
        items.get(selectedPosition).isSelect = true;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(SwitchViewHolder holder, int position) {
        ReportQuery query = items.get(position);
        Boolean isSelected = query.isSelect;
        // A null flag counts as not selected.
        if (isSelected != null) {
            holder.textView.setSelected(isSelected.booleanValue());
        } else {
            holder.textView.setSelected(false);
        }
        holder.textView.setText(query.data);
        // The bound position is stored as the tag for onClick to read back.
        holder.textView.setTag(position);
    }

    public void setOnItemClickListener(OnSwitchItemClickListener listener) {
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // The tag is cast back to Integer; the listener decides whether to call
            // setSelectedPosition.
            listener.onItemClick6(view, (Integer) view.getTag(), items);
        }
    }

    @Override
    public SwitchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        // One listener instance serves all rows, which is why the position travels through the
        // tag.
        root.setOnClickListener(this);
        return new SwitchViewHolder(root);
    }

    public interface OnSwitchItemClickListener {
        void onItemClick6(View view, int position, List<ReportQuery> items);
    }
}
