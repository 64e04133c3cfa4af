/*
 * Shows the expenditure report as a spreadsheet and lets the user drill into the messages behind a
 * row. loadData hides the empty view and the right title button, then asks SummaryLogic for the
 * report with the extension and current user as parameters. A response with request id 10499 is
 * bound to the sheet when its code is 1 and reported as an error otherwise. A local "refresh_list"
 * broadcast reaches handleMessage as message 589 and reloads. Once the sheet is laid out, and
 * unless the extension is "executedRecord", two footers are added. One of them opens the same
 * screen as an executed-record sub-report.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.google.gson.JsonObject;

import java.util.HashMap;

@FragmentName("ExpenditureTableFragment")
public class ExpenditureTableFragment extends SummaryFragment implements Handler.Callback {

    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so it lives as long as the
     * view does.
     */
    private UIAction.CommonReceiver refreshReceiver;
    /**
     * Created on the first loadData from the application context and reused by every later reload.
     */
    private SummaryLogic expenditureLoader;
    /**
     * Non-null once the footers have been added, which stops onLayoutFinished from adding them
     * again on later layout passes.
     */
    private View historyItemView;
    /**
     * Read from the "extension" argument and sent as a request parameter. The value
     * "executedRecord" also suppresses the history footer.
     */
    private String extensionType;
    private String messageType13;

    /**
     * Bundles the extras this fragment and SummaryFragment read back. Note that gradeId is stored
     * under the "grade_name" key.
     */
    public static Intent createIntent(Context context, String groupId, String messageType, String gradeId, String groupNumber, String groupType) {
        return NormalActivity.createIntent(context, ExpenditureTableFragment.class).putExtra("grade_name", gradeId)
                .putExtra("group_number", groupNumber).putExtra("group_id", groupId)
                .putExtra("group_type", groupType).putExtra("message_type", messageType);
    }

    @Override
    protected void loadData() {
        // Hidden before each request so an earlier empty state is not shown while new data loads.
        emptyView.setVisibility(View.GONE);
        View view = getView();
        // getView is null before the view exists or after it is destroyed, which is possible when
        // a refresh broadcast triggers loadData.
        if (view != null) {
            view.findViewById(R.id.title_right_btn).setVisibility(View.GONE);
        }
        ensureHandler();

        if (expenditureLoader == null) {
            expenditureLoader = new SummaryLogic(getActivity().getApplicationContext());
        }
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("extension", extensionType);
        paramsMap.put("fromUserId", getCurrentUserId());
        // The current user id goes both into the parameter map as fromUserId and as a separate
        // argument.
        expenditureLoader.loadNewSummaryReportByMapExt(paramsMap, groupNumber, getCurrentUserId(),
                messageType, new WeakRefResponseListener(this));
    }

    /**
     * Left empty: this screen loads only through loadData and does not react to date-range
     * requests.
     */
    @Override
    public void requestSummary(String startTime, String endTime) {
    }

    @Override
    public void onItemSelected(int index, Object data) {
        ReportResp.TableData.TableRow2 row = (ReportResp.TableData.TableRow2) data;
        // A null row, for example a non-data cell, is ignored.
        if (row == null) {
            return;
        }
        JsonObject params = row.getParams();

        // userId is optional and becomes an empty source id when absent. startDate and endDate are
        // read without a presence check.
        String userId = null;
        if (params.has("userId")) {
            userId = params.get("userId").getAsString();
        }
        String startDate = JsonUtil.getElement(params, "startDate").getAsString();
        String endDate = JsonUtil.getElement(params, "endDate").getAsString();
        // The first column's text becomes the subtitle of the search screen.
        String topTitle = row.getColumns().get(0);

        SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, gradeName);
        searchParams.setRemark(startDate);
        searchParams.setEndTime(endDate);
        searchParams.setCategory(2);
        searchParams.setMessageType("1111");
        searchParams.setSourceId(StringUtils.nullToEmpty(userId));
        searchParams.setSubtitleText(topTitle);
        searchParams.setTitle(getString(R.string.expenditure));
        Intent intent = NormalActivity.createSearchIntent(getActivity(), searchParams, false, userId, 1, messageType13);
        this.startActivity(intent);
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses can arrive after the fragment is detached. Dropping them avoids touching a
        // null activity.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 10499) {
            ReportResp data = (ReportResp) response.getData();
            // Code 1 is success. A null body or any other code shows the server message instead.
            if (data == null || data.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            } else {
                ReportResp.TableData tableData = data.getTable();
                if (tableData != null) {
                    // 取日期范围
                    JsonObject params = tableData.getParams();
                    if (params.has("startDate")) {
                        params.get("startDate").getAsString();

                    }
                    if (params.has("endDate")) {
                        params.get("endDate").getAsString();
                    }
                }
                // tableData is passed even when null, leaving bindSummaryData to handle an empty
                // report.
                bindSummaryData(tableData);
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // 589 is the value the refresh receiver was created with in onViewCreated. A
            // "refresh_list" broadcast therefore ends here and reloads the report.
            case 589:
                loadData();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onLayoutFinished(int index, int i) {
        // Example: opening the sub-report via the footer sets extension to "executedRecord", so
        // that screen gets no footers and cannot nest another sub-report.
        if (historyItemView == null && !"executedRecord".equals(extensionType)) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View addressHeader = inflater.inflate(R.layout.list_section_item, spreadSheet.getLvContent(), false);
            // The section header is added first so it sits above the history row.
            spreadSheet.addFooterView(addressHeader);
            historyItemView = inflater.inflate(R.layout.pref_item, spreadSheet.getLvContent(), false);
            // This id is how onClick tells the history row apart from other clicks.
            historyItemView.setId(R.id.custom_id);
            historyItemView.setOnClickListener(this);
            // Assumes the root of pref_item is a LinearLayout whose first child is a TextView. Any
            // other layout fails with a ClassCastException.
            LinearLayout historyVG = (LinearLayout) historyItemView;
            TextView historyPart = (TextView) historyVG.getChildAt(0);
            historyPart.setText(getString(R.string.crm_history_message));

            spreadSheet.addFooterView(historyItemView);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.custom_id) {
            // Reopens this fragment with message type "1109" and extension "executedRecord", which
            // produces the sub-report described in onLayoutFinished.
            Intent intent = createIntent(getActivity(), groupId, "1109", gradeName, groupNumber, groupType);
            intent.putExtra("is_sub_report", true);
            intent.putExtra("extension", "executedRecord");
            startActivity(intent);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // Arguments are assumed present. A missing "extension" leaves null, which is then sent as
        // the parameter and keeps the footers enabled.
        extensionType = bundle.getString("extension");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Guarded because onViewCreated may not have run, leaving the receiver null.
        if (refreshReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.expenditure);
        // The Handler is created on the main thread here, so reloads triggered by the broadcast
        // run there too.
        refreshReceiver = new UIAction.CommonReceiver(this, new Handler(this), 589);
        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh_list");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);
    }
}
