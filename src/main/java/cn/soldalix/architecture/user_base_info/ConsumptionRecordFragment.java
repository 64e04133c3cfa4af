/*
 * Shows a user's consumption records page by page, turning month groups into one flat list where
 * each month is a header row followed by its records. onActivityCreated creates BandLogic and
 * requests the current page. Each reply with id 12038 either replaces or appends rows, depending
 * on loadingMore, and the reply's pageNum decides whether loading more stays enabled.
 * onLoadMoreRequested increments page and requests again. newInstance supplies the user name, user
 * id, title flag and school id as arguments.
 */
package cn.soldalix.architecture.user_base_info;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BandLogic;
import cn.soldalix.groups.logic.transport.data.BillData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionAndContentFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

@FragmentName("ConsumptionRecordFragment")
public class ConsumptionRecordFragment extends SectionAndContentFragment<BillData.BillMonth.BillRecord> implements BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Created in onActivityCreated; loadRecords relies on that having run first.
     */
    private BandLogic recordManager;

    @SimpleAutowire("userName")
    String userName;

    @SimpleAutowire("userId")
    Long userId;

    private String schoolId;

    /**
     * Starts at 1 and is incremented before each load-more request, so the first scroll to the end
     * asks for page 2.
     */
    int page = 1;

    private boolean showTitle;

    /**
     * Once onLoadMoreRequested sets it, it stays true, so every later reply appends rather than
     * replaces.
     */
    private boolean loadingMore;

    /**
     * The "title" flag is always false here, so fragments built this way hide their title bar.
     */
    public static ConsumptionRecordFragment newInstance(String userName, Long userId,String schoolId) {
        Bundle extras = new Bundle();
        extras.putString("userName", userName);
        extras.putLong("userId", userId);
        extras.putBoolean("title", false);
        extras.putString("school_id", schoolId);
        ConsumptionRecordFragment fragment = new ConsumptionRecordFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_consume_record;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, BillData.BillMonth.BillRecord billRecord) {
        super.convertItem(holder, billRecord);
        holder.setText(R.id.consume_location,billRecord.remark);
        holder.setText(R.id.time,billRecord.tradeTime);
        holder.setText(R.id.amount, billRecord.amount);
        String balance = billRecord.balance;
        // A missing balance is shown as the balance_fmt text instead.
        if (balance == null){
            balance = getString(R.string.balance_fmt);
        }
        holder.setText(R.id.balance, balance);
        holder.setText(R.id.type,billRecord.card);
    }

    @Override
    protected boolean hasSubTitle() {
        return true;
    }

    @Override
    public void onContentItemClick(BaseRVHolderWrapper holder, BillData.BillMonth.BillRecord billMonth) {
        super.onContentItemClick(holder, billMonth);
        // Tapping a row writes that record's remark into the section_title view of the tapped
        // holder.
        holder.setText(R.id.section_title,billMonth.remark);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 12038:
                BillData data = (BillData) response.getData();
                List<BillData.BillMonth> recordList = data.details;
                // An empty first page reveals the empty view. An empty load-more page ends
                // paging and keeps the rows already shown.
                if (Utility.isEmpty(recordList)) {
                    if (loadingMore) {
                        adapter.loadMoreEnd();
                    } else {
                        View emptyView = adapter.getEmptyView().findViewById(R.id.empty_view);
                        ViewUtil.setVisible(emptyView);
                    }
                } else {
                    // Flattens months into rows. For example, two months with 3 and 2 records give
                    // 7 rows: header, 3 records, header, 2 records.
                    List<BillData.BillMonth.BillRecord> billRecordList = new ArrayList<>();
                    for (BillData.BillMonth recordResp : recordList) {
                        BillData.BillMonth.BillRecord record = new BillData.BillMonth.BillRecord();
                        // itemType 1 marks a month header; the month text is stored in remark for
                        // display.
                        record.itemType = 1;
                        record.remark = recordResp.month;
                        //section
                        billRecordList.add(record);
                        List<BillData.BillMonth.BillRecord> list = recordResp.records;
                        billRecordList.addAll(list);
                    }
                    if (loadingMore) {
                        adapter.addData(billRecordList);
                    } else {
                        adapter.setNewData(billRecordList);
                    }
                    Integer pageNum = data.pageNum;
                    // A positive pageNum keeps load-more attached. A null or 0 value ends paging
                    // and detaches the listener so no further pages are requested.
                    if (pageNum != null && pageNum > 0) {
                        adapter.loadMoreComplete();
                        adapter.setOnLoadMoreListener(this, recyclerView);
                    } else {
                        adapter.loadMoreEnd();
                        adapter.setOnLoadMoreListener(null, recyclerView);
                    }
                }
                break;
            default:
                super.onResponse(response);
        }
    }

    @Override
    public void onLoadMoreRequested() {
        loadingMore = true;
        page++;
        loadRecords();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bundle.getBoolean returns false when the key is absent, so the title bar is hidden
        // unless "title" was set to true.
        if (!showTitle) {
            view.findViewById(R.id.title_bar).setVisibility(View.GONE);
        }
        UIAction.setTitleRes(this, R.string.consume);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(userName));

        updateEmptyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set up before the first request so the reply can be delivered.
        ensureHandler();
        recordManager = new BandLogic(getActivity().getApplicationContext());
        loadRecords();
    }

    private void loadRecords() {
        // Sends the current page together with the user and school ids; replies arrive in
        // onResponse as 12038.
        recordManager.getConsumeRecordsByUserId(userId, schoolId, page, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        showTitle = extras.getBoolean("title");
        // Read here rather than autowired, before onActivityCreated issues the first request.
        schoolId = extras.getString("school_id");
    }
}
