/*
 * Shows the answer options of a sort question, with one status icon per row. Result view takes
 * precedence and marks each item right or wrong from its correctness flag. Otherwise drag mode
 * shows a drag handle, and the normal mode hides the icon.
 */
package cn.soldalix.groups.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

public class PraxisSortAdapter extends RecyclerView.Adapter<PraxisSortAdapter.SortViewHolder> {

    /**
     * Held by reference, so a reorder made on the caller's list shows after the next bind.
     */
    private List<AnswerItem> items;
    private boolean showResult;
    private boolean dragMode;


    class SortViewHolder extends RecyclerView.ViewHolder {

        TextView textView;
        ImageView imageView;

        public SortViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.item_text);
            imageView = (ImageView) view.findViewById(R.id.item_image);
        }
    }

    public PraxisSortAdapter(List<AnswerItem> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(SortViewHolder holder, int position) {
        //设置数据等
        AnswerItem item = items.get(position);
        holder.textView.setText(StringUtils.nullToEmpty(item.getDisplayContent()));

        if (showResult) {
            // Only a value equal to ENABLED counts as correct; null or any other value shows the
            // wrong icon.
            if (item.getIsCorrent() != null && Constants.ToggleFlag.ENABLED.equals(item.getIsCorrent())) {
                holder.imageView.setImageResource(R.drawable.ico_right);
            } else {
                holder.imageView.setImageResource(R.drawable.ico_wrong);
            }
            holder.imageView.setVisibility(View.VISIBLE);
        } else {
            if (dragMode) {
                holder.imageView.setImageResource(R.drawable.ic_drag);
                holder.imageView.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so outside result and drag modes the icon takes no
                // space.
                holder.imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Neither setter notifies the adapter; rows already bound keep their icon until they are
     * rebound.
     */
    public void setDragMode(boolean dragMode) {
        this.dragMode = dragMode;
    }

    public void setShowResult(boolean showResult) {
        this.showResult = showResult;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public SortViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.praxis_sort_item_view, parent, false);
        return new SortViewHolder(root);
    }
}
