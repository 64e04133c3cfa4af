/*
 * Multi-type adapter for an app management screen. Its rows are section headers that expand and
 * collapse on tap, plain titled entries, a three-ring progress entry, a tab grid held in a nested
 * RecyclerView, and an about entry with a group number. Each section header stores its holder, its
 * SectionItem and its arrow view as tags, and onClick reads the first two back to find the row and
 * toggle it. A click on the container view is forwarded to OnItemActionListener with type -100.
 */
package cn.soldalix.architecture.comm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.AppSummaryResp;
import cn.soldalix.groups.logic.transport.data.ManagerItem;
import cn.soldalix.groups.logic.transport.data.SectionItem;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.ui.view.CustomProgressView;
import cn.soldalix.groups.utils.StateDrawables;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.ViewUtil;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.List;

public class AppManagerViewAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseRVHolderWrapper> implements View.OnClickListener {

    protected AppManagerViewAdapter() {
        super(null);
    }

    @Override
    protected void convert(BaseRVHolderWrapper holder, MultiItemEntity item) {
        // The holder's view type picks the binding: 1 section header, 2 divider only, 4 progress,
        // 5 tab grid, 6 about; any other type binds a title and a divider.
        switch (holder.getItemViewType()) {
            case 1:
                SectionItem sectionItem = (SectionItem) item;
                holder.setText(R.id.section_title, sectionItem.section);
                holder.itemView.setOnClickListener(this);
                // The plain tag holds the holder and custom_id holds the section; onClick relies
                // on both to toggle the right row.
                holder.itemView.setTag(holder);
                holder.itemView.setTag(R.id.custom_id, sectionItem);
                View imageView = holder.getView(R.id.ic_arrow);
                animateArrow(sectionItem, (ImageView) imageView);
                holder.itemView.setTag(R.id.ic_arrow, imageView);
                break;
            case 2:
                if (item instanceof ManagerItem) {
                    ManagerItem managerItem = (ManagerItem) item;
                    // setGone with !dividerGone shows the section view only when dividerGone is
                    // false.
                    holder.setGone(R.id.section, !managerItem.dividerGone);
                }
                break;
            default:
                if (item instanceof ManagerItem) {
                    ManagerItem managerItem = (ManagerItem) item;
                    String title = managerItem.title;
                    // A null title leaves whatever text a recycled view already shows.
                    if (title != null) {
                        holder.setText(R.id.app_name, title);
                    }
                    holder.setGone(R.id.section, !managerItem.dividerGone);
                }
                    break;
            case 4:
                ManagerItem itemA = (ManagerItem) item;
                holder.setText(R.id.app_name, itemA.title);
                holder.setGone(R.id.section, !itemA.dividerGone);
                CustomProgressView processView = (CustomProgressView) holder.getView(R.id.first_circle);
                // All three rings are set to 50 whatever the item holds.
                processView.setValue(50);
                processView = (CustomProgressView) holder.getView(R.id.second_circle);
                processView.setValue(50);
                processView = (CustomProgressView) holder.getView(R.id.third_circle);
                processView.setValue(50);
                break;
            case 5:
                RecyclerView recyclerView = (RecyclerView) holder.getView(R.id.recycle_view);
                ManagerItem indexItem = (ManagerItem) item;
                // The nested adapter, layout manager, header and footer are built once per view;
                // later binds of a recycled view skip to the height reset below.
                if (recyclerView.getAdapter() == null) {
                    TabAdapter adapter = new TabAdapter();
                    adapter.setOnItemClickListener(clickListener);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setBackgroundColor(Color.WHITE);
                    GridLayoutManager layoutManager = new GridLayoutManager(holder.itemView.getContext(), 3);
                    final List<AppSummaryResp.AppSummary> tabs = new ArrayList<>();
                    // 头部和尾部占满整行
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // In this 3-column grid, position 0 is the header and tabs.size()+1 is
                            // the footer, and both span the full row; with 4 tabs, positions 0 and
                            // 5 take 3 columns and positions 1 to 4 take one each.
                            if (position == 0 || tabs.size() + 1 == position) {
                                return 3;
                            }
                            return 1;
                        }
                    });
                    recyclerView.setLayoutManager(layoutManager);
                    View header = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.app_manager_index_view, recyclerView, false);
                    header.setOnClickListener(this);
                    header.setTag(indexItem);
                    View footer = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.list_section_item, recyclerView, false);
                    adapter.addHeaderView(header);
                    adapter.addFooterView(footer);
                    TextView textView = (TextView) header.findViewById(R.id.app_name);
                    textView.setText(indexItem.title);
                    TabAdapter tabAdapter = (TabAdapter) recyclerView.getAdapter();
                    // The span lookup reads the size of this same list instance.
                    tabAdapter.setNewData(tabs);
                }
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
                // The height is reset to wrap content on every bind; the cast requires the
                // RecyclerView's parent to be a LinearLayout.
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                recyclerView.setLayoutParams(params);
                break;
            case 6:
                String number;
                if (item instanceof ManagerItem) {
                    number = ((ManagerItem) item).groupNumber;
                    holder.setText(R.id.group_number, StringUtil.nullToEmpty(number));
                    // The title is a fixed literal rather than the item's title.
                    holder.setText(R.id.app_name, "关于");
                }
                break;
        }
    }

    /**
     * When expand adds no rows for the section, it is collapsed instead, so each tap flips its
     * state.
     */
    private void toggleSection(SectionItem sectionItem, int pos) {
        if (expand(pos) == 0) {
            collapse(pos);
        }
    }

    private void animateArrow(SectionItem sectionItem, ImageView imageView) {
        ViewUtil.animateRotation(imageView, 100, interpolator);
    }

    @Override
    public void onClick(View v) {
        BaseRVHolderWrapper holderWrapper;
        switch (v.getId()) {
            case R.id.container:
                if (itemListener != null) {
                    // The container's own tag is passed on as the object, with -100 as the type.
                    itemListener.onAction(v, v.getTag(), -100);
                }
                break;
            default:
                // Any other clicked view is treated as a section header whose plain tag is its
                // holder; getAdapterPosition gives its current position.
                holderWrapper = (BaseRVHolderWrapper) v.getTag();
                if (holderWrapper != null) {
                    toggleSection((SectionItem) v.getTag(R.id.custom_id), holderWrapper.getAdapterPosition());
                }
                break;
        }
    }

    /**
     * The type tells the kind of click apart; this adapter sends -100 for container clicks.
     */
    public interface OnItemActionListener {
        void onAction(View view, Object obj, int type);
    }

    private Context context;

    private AccelerateInterpolator interpolator;

    private OnItemActionListener itemListener;

    private BaseQuickAdapter.OnItemClickListener clickListener;

    /**
     * Binds one tab of the nested grid: the summary's name, its type shown in the count field, and
     * a tinted background.
     */
    private class TabAdapter extends SimpleAdapter<AppSummaryResp.AppSummary> {

        public TabAdapter() {
            super(R.layout.table_tab);
        }

        @Override
        protected void convert(BaseRVHolderWrapper holder, AppSummaryResp.AppSummary appSummary) {
            super.convert(holder, appSummary);
            // The summary is stored on the row so click handlers can read it back.
            holder.itemView.setTag(R.id.custom_id, appSummary);
            holder.setText(R.id.title, appSummary.name);
            holder.setText(R.id.left_count, appSummary.type);
            View window = holder.getView(R.id.window);
            Drawable drawable = window.getBackground();
            // Only a GradientDrawable background is tinted app_manager_tab and wrapped in a bubble
            // selector; any other background is left unchanged.
            if (drawable instanceof GradientDrawable) {
                int color = window.getContext().getResources().getColor(R.color.app_manager_tab);
                ((GradientDrawable) drawable).setColor(color);
                drawable = StateDrawables.bubbleSelector(holder.itemView.getContext(), drawable, R.color.app_manager_tab);
                window.setBackground(drawable);
            }
        }
    }
}
