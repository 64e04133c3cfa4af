/*
 * Shows a ranking table for a group in a RecyclerView, with an optional title row. onCreate turns
 * the fragment arguments into query parameters, and onViewCreated builds the adapter and sends the
 * report request. The response for request id 10507 goes to onSummaryLoaded, which fills the
 * adapter. The fragment is also the adapter's callback: getItemViewType types each row by whether
 * it carries a title, and bindHeader and bindItem fill rows from adapter.items.
 */
package cn.soldalix.groups.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.RankAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;
import java.util.List;

/**
 * 排行榜
 */
@FragmentName("SummaryLeaderboardFragment")
public class SummaryLeaderboardFragment extends BaseFragment implements RankAdapter.RankCallback, RankAdapter.ItemClickListener {

    private RankAdapter<ReportResp.MemberInfo> adapter;
    private String groupNumber;
    private String messageType;
    private String startTime;
    private String endTime;
    private SummaryLogic rankService;
    private HashMap<String, String> queryParams;
    private View emptyView;
    private List<ReportResp.MemberInfo> rankItems;
    private ReportResp.TableData summary;
    /**
     * Constant state of the first item-row background seen, used to restore rows earlier drawn as
     * the last row. rowBackgroundSaved records that the capture happened even when the background
     * was null.
     */
    private Drawable.ConstantState rowBackground;
    private boolean rowBackgroundSaved;

    /**
     * A response without a table, or whose table has no items, shows the empty view and leaves the
     * adapter as it was.
     */
    private void onSummaryLoaded(ReportResp orderData) {
        summary = orderData.getTable();
        if (summary == null) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        rankItems = summary.getItems();
        if (rankItems != null && !rankItems.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            if (!StringUtils.isEmpty(summary.getTitle())) {
                ReportResp.MemberInfo title = new ReportResp.MemberInfo();
                title.setTitle(StringUtils.nullToEmpty(summary.getTitle()));
                // A non-empty table title becomes an extra first row holding only the title. It is
                // inserted into the response's own item list, and getItemViewType reports it as
                // type 0.
                rankItems.add(0, title);
            }
            adapter.setItems(rankItems);
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the report service on first use and reuses it afterwards.
     */
    private SummaryLogic popFragment() {
        if (rankService == null) {
            rankService = new SummaryLogic(getActivity().getApplicationContext());
        }
        return rankService;
    }

    private void finishActivity() {
        ensureHandler();
        // Requests the report for the group and message type with the queryParams built in
        // onCreate.
        popFragment().loadNewSummaryReportByType(groupNumber, messageType, queryParams, new WeakRefResponseListener(this));
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rank_layout, container, false);
    }

    @Override
    public void bindHeader(RankAdapter.HeaderViewHolder holder, int position) {
        ReportResp.MemberInfo item = adapter.items.get(position);
        holder.titleView.setText(StringUtils.nullToEmpty(item.getTitle()));
    }

    @Override
    public void bindItem(RankAdapter.RankItemViewHolder holder, int position) {
        ReportResp.MemberInfo item = adapter.items.get(position);
        // The background is captured before this method changes it. The saved state is therefore
        // the layout's own background, even when the first row bound is the last one.
        if (!rowBackgroundSaved) {
            Drawable bg = holder.itemView.getBackground();
            rowBackground = bg != null ? bg.getConstantState() : null;
            rowBackgroundSaved = true;
        }
        holder.numberView.setText(StringUtils.nullToEmpty(item.getRank()));
        holder.keyView.setText(StringUtils.nullToEmpty(item.getName()));
        holder.valueView.setTextColor(getResources().getColor(R.color.list_section_text));
        holder.valueView.setText(StringUtils.nullToEmpty(item.getValue()));
        ImageLoaderUtils.displayAvatar(holder.iconView, StringUtils.nullToEmpty(item.getAvatar()));
        // The last row loses its divider. Other rows get a fresh drawable from the saved state,
        // undoing the divider-less background a recycled holder may still carry.
        if (position == adapter.items.size() - 1) {
            UIAction.setBackgroundKeepPadding(holder.itemView, R.drawable.bg_pref_item_divider_none);
        } else {
            View row = holder.itemView;
            // Padding is saved and set back because setting a background drawable can replace the
            // view's padding with the drawable's.
            int left = row.getPaddingLeft();
            int top = row.getPaddingTop();
            int right = row.getPaddingRight();
            int bottom = row.getPaddingBottom();
            row.setBackgroundDrawable(rowBackground != null ? rowBackground.newDrawable(getResources()) : null);
            row.setPadding(left, top, right, bottom);
        }
    }

    @Override
    public void onItemClick(RankAdapter.RankItemViewHolder holder, int position) {

    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        if (response.getRequestInfo().getRequestId() == 10507) {
            ReportResp resp = (ReportResp) response.getData();
            // A missing body or a code other than 1 only shows the response message.
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            onSummaryLoaded(resp);
        } else {
            super.handleResponse(response);
        }
    }


    @Override
    public int getItemViewType(int position) {
        int viewType = 1;
        List<ReportResp.MemberInfo> memberInfoList = adapter.items;
        // Returns 0 for a row with a non-empty title and 1 otherwise. With no items list the
        // result is 1.
        if (memberInfoList != null && !StringUtils.isEmpty(memberInfoList.get(position).getTitle())) {
            viewType = 0;
        }
        return viewType;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        messageType = bundle.getString("message_type");
        startTime = bundle.getString("start_time");
        endTime = bundle.getString("end_time");
        queryParams = new HashMap<>();
        // reportType is always sent as "1". startDate and endDate are added only when the
        // arguments hold non-empty values.
        queryParams.put("reportType", "1");
        if (!StringUtils.isEmpty(startTime)) {
            queryParams.put("startDate", startTime);
        }
        if (!StringUtils.isEmpty(endTime)) {
            queryParams.put("endDate", endTime);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty_view);
        Utility.hideTitleBar(view, getActivity());
        adapter = new RankAdapter<>();
        adapter.setCallback(this);
        adapter.setItemClickListener(this);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        // The layout manager and adapter are attached only on GINGERBREAD or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(adapter);
        }
        recyclerView.setVerticalScrollBarEnabled(false);
        // The request starts only after the adapter exists, since onSummaryLoaded writes into it.
        finishActivity();
    }
}
