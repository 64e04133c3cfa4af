/*
 * RecyclerView adapter with header rows (view type 0) and rank item rows (any other type). The
 * adapter binds no data itself: a RankCallback decides each row's type and fills both kinds of
 * holder, and the items list only sets the row count. Item rows use the adapter as their click
 * listener; the bind step stores the holder and position in view tags, and a click reads them back
 * to call the ItemClickListener.
 */
package cn.soldalix.groups.ui.adapter;

import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;

import java.util.List;

public class RankAdapter<T> extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Must return 0 for header rows; any other value produces a rank item row.
     */
    public static interface RankCallback {
        public int getItemViewType(int position);
        public void bindHeader(HeaderViewHolder vh, int position);
        public void bindItem(RankItemViewHolder vh, int position);

    }

    public static interface ItemClickListener {
        void onItemClick(RankItemViewHolder vh, int position);
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public View switchRootView;
        public TextView titleView;
        public RecyclerView switchList;

        public HeaderViewHolder(View root) {
            super(root);
            switchRootView = root.findViewById(R.id.switch_root_view);
            titleView = (TextView) root.findViewById(R.id.title);
            switchList = (RecyclerView) root.findViewById(R.id.switch_list);
            // The header's inner list scrolls horizontally.
            switchList.setHorizontalScrollBarEnabled(false);
            LinearLayoutManager llm = new LinearLayoutManager(root.getContext());
            llm.setOrientation(LinearLayoutManager.HORIZONTAL);
            // The layout manager is set only on Gingerbread or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                switchList.setLayoutManager(llm);
            }
        }

    }


    public static class RankItemViewHolder extends RecyclerView.ViewHolder {

        public TextView numberView;
        public TextView keyView;
        public TextView valueView;
        public ImageView iconView;

        public RankItemViewHolder(View root) {
            super(root);
            numberView = (TextView) root.findViewById(R.id.number);
            keyView = (TextView) root.findViewById(R.id.key);
            valueView = (TextView) root.findViewById(R.id.value);
            iconView = (ImageView) root.findViewById(R.id.icon);
        }
    }


    public void setCallback(RankCallback callback) {
        this.callback = callback;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private RankCallback callback;
    private ItemClickListener itemClickListener;
    /**
     * Public, so it can be replaced directly; getItemCount reads it on each call.
     */
    public List<T> items;

    public void setItems(List<T> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Without a callback, the superclass returns 0 for every position, so every row becomes a
        // header.
        return callback != null ? callback.getItemViewType(position) : super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // The type computed here must match the type the holder was created with, or the cast
        // below fails.
        if (getItemViewType(position) != 0) {
            RankItemViewHolder holder = (RankItemViewHolder) vh;
            // The keyed tag holds the holder, and the plain tag holds the position as of the last
            // bind.
            vh.itemView.setTag(R.id.icon_arrow, holder);
            vh.itemView.setTag(position);
            if (callback != null) {
                callback.bindItem(holder, position);
            }
        } else {
            HeaderViewHolder holder = (HeaderViewHolder) vh;
            if (callback != null) {
                callback.bindHeader(holder, position);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            // Only rank item rows get this listener, so both tags are set by the time a click
            // arrives.
            itemClickListener.onItemClick((RankItemViewHolder) v.getTag(R.id.icon_arrow), (Integer) v.getTag());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType != 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rank_item, parent, false);
            // The listener is attached once, when the view is created.
            v.setOnClickListener(this);
            vh = new RankItemViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rank_header_item, parent, false);
            vh = new HeaderViewHolder(v);
        }
        return vh;
    }
}
