/*
 * Shows a ranking list in a RecyclerView, filled from a summary report request and topped by a
 * header row that carries the table title and a list of switchable sub-queries. onCreate reads the
 * group, message type, time and grade arguments, and onViewCreated builds the RankAdapter with
 * this fragment as both its binding callback and its click listener. requestRank sends the report
 * request through SummaryLogic, and onResponse passes request 10507 to updateRankData, which puts
 * a header row built from finishActivity() and the table title in front of the data rows. Tapping
 * a sub-query in the header marks it selected, turns it into parameters through getQueryParams and
 * calls requestRank again, so subclasses supply both abstract methods.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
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
import cn.soldalix.groups.logic.transport.data.ReportQuery;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.data.ReportResp.TableData;
import cn.soldalix.groups.logic.transport.data.ReportResp.TableData.TableRow2;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.RankAdapter;
import cn.soldalix.groups.ui.adapter.SummarySwitchAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@FragmentName("RankFragment")
public abstract class BaseRankFragment extends BaseFragment implements RankAdapter.RankCallback, RankAdapter.ItemClickListener {

    /**
     * 排行榜数据
     */
    protected TableData rankData;

    /**
     * Group and message type are passed with every report request in requestRank.
     */
    protected String groupNumber;
    protected String messageType;
    protected String startTime;
    protected String endTime;
    protected String timeType;
    protected String queryType;
    protected String gradeId;

    protected RankAdapter<TableRow2> rankAdapter;
    /**
     * Defaults to true and is replaced only when the arguments hold "isNeedApprove".
     */
    protected Boolean needApprove = true;
    /**
     * When false, onViewCreated hides the title bar.
     */
    protected Boolean showDividers = true;

    private RecyclerView recyclerView;
    private SummaryLogic rankService;
    /**
     * Built once, on the first header bind that has a non-empty sub-query list, and reused after
     * that together with itemListener.
     */
    private SummarySwitchAdapter nestedAdapter;
    private RankItemClickListener itemListener;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout comes from popFragment and must contain recycle_view, because onViewCreated
        // looks it up and uses it without a null check.
        return inflater.inflate(popFragment(), container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created, since the bundle is read here
        // without a null check.
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        messageType = bundle.getString("message_type");
        startTime = bundle.getString("start_time");
        endTime = bundle.getString("end_time");
        timeType = bundle.getString("timeType");
        queryType = bundle.getString("queryType");
        // The containsKey check keeps the default of true when the key is absent, rather than
        // taking getBoolean's false.
        if (bundle.containsKey("isNeedApprove")) {
            needApprove = bundle.getBoolean("isNeedApprove");
        }
        gradeId = bundle.getString("grade_id");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!showDividers) {
            Utility.hideTitleBar(view, getActivity());
        }

        // A new adapter is made for each created view, and this fragment answers its view-type,
        // bind and click callbacks.
        rankAdapter = new RankAdapter<TableRow2>();
        rankAdapter.setCallback(this);
        rankAdapter.setItemClickListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        // The layout manager and the adapter are attached only on GINGERBREAD or later; below that
        // the list gets neither.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(rankAdapter);
        }
        recyclerView.setVerticalScrollBarEnabled(false);
        view.findViewById(R.id.empty_view);
    }

    /**
     * 排行榜数据请求
     * @param params 请求的参数
     */
    protected void requestRank(Map<String, String> params) {
        // Built lazily on the application context rather than the activity, then reused for every
        // later request.
        if (rankService == null) {
            rankService = new SummaryLogic(getActivity().getApplicationContext());
        }
        // The listener wraps this fragment, and replies with request id 10507 are handled in
        // onResponse.
        rankService.loadNewSummaryReportByType(groupNumber, messageType, params, new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped, because the handlers
        // use getActivity and the adapter.
        if (!isAdded()) {
            return;
        }

        if (response.getRequestInfo().getRequestId() == 10507) {
            ReportResp data = (ReportResp) response.getData();
            // A null body or any code other than 1 shows the response message and leaves the
            // current list unchanged.
            if (data == null || data.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            updateRankData(data);
        } else {
            // Other request ids fall through to the base class.
            super.onResponse(response);
        }
    }

    @Override
    public int getItemViewType(int position) {
        List<TableRow2> items = rankAdapter.items;
        if (items != null) {
            TableRow2 row = items.get(position);
            // A row with both list and title null gets type 1 and any other row gets 0; with no
            // items yet the result is 1. The header row from updateRankData gets 0 whenever its
            // title or its sub-query list is non-null.
            if (row.list == null && row.title == null) {
                return 1;
            }
            return 0;
        }
        return 1;
    }

    @Override
    public void bindHeader(RankAdapter.HeaderViewHolder viewHolder, int position) {
        // The title shows as empty when null, and the sub-query list goes to setupNestedList
        // together with the holder's switch views.
        TableRow2 row = rankAdapter.items.get(position);
        viewHolder.titleView.setText(StringUtils.nullToEmpty(row.title));
        setupNestedList(row.list, viewHolder.switchList, getActivity(), viewHolder.switchRootView);
    }

    @Override
    public void bindItem(RankAdapter.RankItemViewHolder viewHolder, int position) {
        TableRow2 row2 = rankAdapter.items.get(position);
        // Columns are read by position: 0 rank number, 1 avatar passed to displayAvatar, 2 key
        // text, 3 value text. The list needs at least four entries, or get throws.
        List<String> datas = row2.getColumnList();

        String number = datas.get(0);
        // An empty rank number is shown as two spaces.
        viewHolder.numberView.setText(StringUtils.isEmpty(number) ? "  " : number);
        viewHolder.keyView.setText(datas.get(2));
        viewHolder.valueView.setText(datas.get(3));
        ImageLoaderUtils.displayAvatar(viewHolder.iconView, datas.get(1));

        // The last row gets the background without a divider and every other row gets the divider
        // background, with padding kept. For example, with a header and four data rows, only
        // position 4 gets the no-divider background.
        if (position == rankAdapter.items.size() - 1) {
            UIAction.setBackgroundKeepPadding(viewHolder.itemView, R.drawable.bg_pref_item_divider_none);
        } else {
            UIAction.setBackgroundKeepPadding(viewHolder.itemView, R.drawable.bg_notify_list_item);
        }
    }

    /**
     * 排行榜子视图
     */
    protected void setupNestedList(List<ReportQuery> nestedList, RecyclerView nestedListView, Context context, View mRootView) {
        // Returns without changes for a null view or a null or empty list, so the root view keeps
        // its earlier visibility.
        if (nestedListView == null || nestedList == null || nestedList.isEmpty()) {
            return;
        }

        // The adapter is built from the list given on the first call and then kept; later calls
        // only reset the click listener and show the root view.
        if (nestedAdapter == null) {
            nestedAdapter = new SummarySwitchAdapter(nestedList, context);
            itemListener = new RankItemClickListener();

            // Below GINGERBREAD the nested adapter is created but not attached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                nestedListView.setAdapter(nestedAdapter);
            }
        }
        nestedAdapter.setOnItemClickListener(itemListener);
        mRootView.setVisibility(View.VISIBLE);
    }

    /**
     * Supplies the sub-query list for the header row, and is called again on every updateRankData.
     */
    protected abstract List<ReportQuery> finishActivity();

    /**
     * 排行榜header子选项的点击监听
     */
    private class RankItemClickListener implements SummarySwitchAdapter.OnSwitchItemClickListener {

        @Override
        public void onItemClick6(View v, int pos, List<ReportQuery> subList) {
            // Marks the tapped entry selected, then requests the ranking with the parameters of
            // subList.get(pos); the reply rebuilds the list through updateRankData.
            nestedAdapter.setSelectedPosition(pos);
            ReportQuery selectedQuery = subList.get(pos);
            Map<String, String> params = getQueryParams(selectedQuery);
            requestRank(params);
        }
    }

    /**
     * 参数转换
     * @param query 子选项
     * @return 参数Map
     */
    protected abstract Map<String, String> getQueryParams(ReportQuery query);

    /**
     * Default layout for createView; an override has to keep the recycle_view id.
     */
    protected int popFragment() {
        return R.layout.rank_layout;
    }

    /**
     * 更新适配器数据
     * @param report 排行榜响应数据
     */
    protected void updateRankData(ReportResp report) {
        // A reply without a table leaves the previous ranking on screen.
        if (report.getTable() == null) {
            return;
        }
        rankData = report.getTable();
        if (rankData == null) {
            return;
        }

        // The response's own list is changed in place by the insert below, and a null list becomes
        // an empty one so the header still shows on its own.
        List<TableRow2> datas = rankData.getDatas();
        if (datas == null) {
            datas = new ArrayList<TableRow2>();
        }

        TableRow2 headerRow = new TableRow2();
        headerRow.list = finishActivity();
        headerRow.title = rankData.getTitle();

        // The header always takes position 0: three data rows become four items, with the last
        // data row at position 3.
        datas.add(0, headerRow);

        // Replaces the adapter's items and then refreshes the whole list.
        rankAdapter.setItems(datas);
        rankAdapter.notifyDataSetChanged();
    }
}
