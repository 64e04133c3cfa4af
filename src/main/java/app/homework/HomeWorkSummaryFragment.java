/*
 * Shows a homework summary report for one ReportResp.TabItem, with a switch list when the tab has
 * named children. setSummary must be called before onActivityCreated, which turns the children
 * into ReportQuery entries, selects the first and issues the first request; when summary is null
 * nothing is requested. Each request sends a map from buildQueryParams through getSummaryLogic,
 * and tapping a switch entry repeats the request with that entry's report type, query type and
 * extension. handleResponse adjusts the spreadsheet and title for request id 10496 and then passes
 * every response on to SummaryFragment.
 */
package app.homework;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.logic.transport.data.ReportQuery;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.fragment.SummaryFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 作用: 查看作业汇总
 */
@FragmentName("HomeWorkSummaryFragment")
public class HomeWorkSummaryFragment extends SummaryFragment {
    /** 表单标识 */
    protected ReportResp.TabItem summary;

    /**
     * Both come from the arguments and are added to every query when non-empty. recordId goes out
     * under the key "id".
     */
    protected String userId;
    private String recordId;

    @Override
    protected boolean isEmptyFallbackType() {
        return false;
    }

    /**
     * Left empty on purpose. Loading starts from onActivityCreated and onItemClick6 instead.
     */
    @Override
    protected void loadData() {
    }

    /**
     * Marks the tapped entry as selected and requests its report. A null or empty list is ignored.
     */
    @Override
    public void onItemClick6(View view, int position, List<ReportQuery> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        switchAdapter.setSelectedPosition(position);
        ReportQuery report = data.get(position);
        String queryType = report.queryType;
        String reportType = report.reportType;
        String extension = report.extension;
        requestSummary(reportType, queryType,extension);
    }

    public void setSummary(ReportResp.TabItem summary) {
        this.summary = summary;
    }

    /**
     * Only non-empty values become keys; startDate, endDate and msgId are SummaryFragment fields.
     * Example: with only msgId "m1" and queryType "q" set, the map is {msgId=m1, queryType=q}.
     */
    @NonNull
    protected HashMap<String, String> buildQueryParams(String reportType, String queryType, String extension) {
        HashMap<String, String> parameter = new HashMap<String, String>();
        if (!StringUtils.isEmpty(startDate)) {
            parameter.put("startDate", startDate);
        }
        if (!StringUtils.isEmpty(endDate)) {
            parameter.put("endDate", endDate);
        }
        if (!StringUtils.isEmpty(msgId)) {
            parameter.put("msgId", msgId);
        }
        if (!StringUtils.isEmpty(recordId)) {
            parameter.put("id", recordId);
        }
        if (!StringUtils.isEmpty(userId)) {
            parameter.put("userId", userId);
        }
        if (!StringUtils.isEmpty(queryType)) {
            parameter.put("queryType", queryType);
        }
        if (!StringUtils.isEmpty(reportType)) {
            parameter.put("reportType", reportType);
        }
        if (!StringUtils.isEmpty(extension)) {
            parameter.put("extension", extension);
        }
        return parameter;
    }

    /**
     * Responses that arrive after the fragment is detached are dropped before any view is touched.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 10496) {
            ReportResp resp = (ReportResp) response.getData();
            // A missing response, or a code other than 1, shows the response's message and hides
            // the spreadsheet. A successful response with an empty table also hides it.
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                if (spreadSheet != null) {
                    spreadSheet.setVisibility(View.GONE);
                }
            } else {
                ReportResp.TableData table = resp.getTable();
                if (table == null || table.getDatas() == null || table.getDatas().isEmpty()) {
                    spreadSheet.setVisibility(View.GONE);
                } else {
                    spreadSheet.setVisibility(View.VISIBLE);
                }
            }
            // After each such response, the title from the summary params is written back into
            // dateText.
            if (summary != null && summary.getParams() != null && !StringUtils.isEmpty(summary.getParams().getTitle())) {
                dateText.setText(StringUtils.emptyIfNull(summary.getParams().getTitle()));
            }
        }
        // Every response, whatever its request id, still goes to SummaryFragment.
        super.handleResponse(response);
    }

    /**
     * ensureHandler runs before each request. Results come back in handleResponse through a
     * WeakRefResponseListener wrapping this fragment.
     */
    protected void requestSummary(String reportType,String queryType,String extension) {
        HashMap<String, String> map = buildQueryParams(reportType, queryType,extension);
        ensureHandler();
        getSummaryLogic().loadNewSummaryReportByGroup(getCurrentUserId(), groupNumber, messageType, map, new WeakRefResponseListener(this));
    }

    @Override
    protected void loadPushSetting(String category) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (summary != null) {//加载表单数据
            List<ReportResp.TabItem.TabChild> children = summary.getChildren();
            if (summary.getParams() != null && !StringUtils.isEmpty(summary.getParams().getTitle())) {
                dateText.setText(StringUtils.emptyIfNull(summary.getParams().getTitle()));
            }
            String reportType = null;
            String queryType = null;
            String extension = null;
            if (children != null && !children.isEmpty()) {//班级切换列表显示
                ArrayList<ReportQuery> list = new ArrayList<ReportQuery>();
                ReportQuery reportQuery;
                ReportResp.TabItem.TabParams item;
                for (int i = 0; i < children.size(); i++) {
                    ReportResp.TabItem.TabChild child = children.get(i);
                    // Null or unnamed children are skipped and get no switch entry.
                    if (child == null || StringUtils.isEmpty(child.getName())) {
                        continue;
                    }
                    reportQuery = new ReportQuery();
                    item = child.getParams();
                    if (item != null) {
                        if (!StringUtils.isEmpty(item.getReportType())) {
                            reportQuery.reportType = item.getReportType();
                        }
                        if (!StringUtils.isEmpty(item.getQueryType())) {
                            reportQuery.queryType = item.getQueryType();
                        }
                        if (!StringUtils.isEmpty(item.getExtension())) {
                            reportQuery.extension = item.getExtension();
                        }
                    }
                    reportQuery.setData(child.getName());

                    // Only index 0 sets the first request's parameters. If that child was skipped
                    // above, no entry is selected and the first request goes out without tab
                    // parameters.
                    if (i == 0) {
                        reportType = reportQuery.reportType;
                        queryType = reportQuery.queryType;
                        extension = reportQuery.extension;
                        reportQuery.setIsSelect(true);
                    }
                    list.add(reportQuery);
                }
                showSwitchList(list);
            }
            requestSummary(reportType,queryType,extension);
        }
    }

    /**
     * Keys are read only when present, so a missing key leaves the field as it was.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("msg_id")) {
                msgId = arguments.getString("msg_id");
            }
            if (arguments.containsKey("userId")) {
                userId = arguments.getString("userId");
            }
            if (arguments.containsKey("id")) {
                recordId = arguments.getString("id");
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the title bar. showPushSet and hasHistory are SummaryFragment flags and are set
        // after super.onViewCreated has run.
        Utility.hideTitleBar(view, getActivity());
        showPushSet = false;
        hasHistory = true;
    }
}
