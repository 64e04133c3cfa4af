/*
 * Shows a report summary for one group in two steps: first it fetches the list of report tabs,
 * then it fetches the table for the selected tab. loadData requests the tabs, and the 10508
 * response builds the tab switch list, preselects the first tab and requests that tab's table.
 * Picking another tab in onItemClick6 requests a new table, and the 10496 response shows or hides
 * the spreadsheet. Start and end dates, the spreadsheet, the switch adapter and several flags come
 * from SummaryFragment. Clicking a table row opens a detail screen built from that row's JSON
 * params.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ReportQuery;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 报表汇总界面
 */
@FragmentName("TabSummaryFragment")
public class ReportSummaryFragment extends SummaryFragment {
    
    /**
     * Read from the fragment arguments in onCreate; messageType27 and groupNumber23 are sent with
     * every request this class makes.
     */
    private String title3;
    private String messageType27;
    private String groupNumber23;
    /**
     * The tabs from the last successful 10508 response, indexed the same way as the server list,
     * including tabs later skipped for having no name.
     */
    private List<ReportResp.TabItem> reportItems;

    /**
     * 显示所选选项的标题
     */
    private void showItemDescription(int position) {
        // Positions at or past the end of the list are ignored, so an index from the switch
        // adapter that has no matching tab leaves the date text unchanged.
        if (reportItems != null && position < reportItems.size()) {
            ReportResp.TabItem item = reportItems.get(position);
            ReportResp.TabItem.TabParams tabParams = item.getParams();
            if (tabParams != null) {
                // The tab's params title is written into dateText, passed through
                // StringUtils.safeString.
                dateText.setText(StringUtils.safeString(tabParams.getTitle()));
            }
        }
    }
    
    /**
     * Requests the tab list (answered as request 10508). Empty group id and dates are left out of
     * the parameters rather than sent blank.
     */
    private void showApprovePopup() {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        if (!StringUtils.isEmpty(groupNumber23)) {
            requestParams.put("groupId", groupNumber23);
        }
        if (!StringUtils.isEmpty(startDate)) {
            requestParams.put("startDate", startDate);
        }
        if (!StringUtils.isEmpty(endDate)) {
            requestParams.put("endDate", endDate);
        }
        // ensureHandler runs before the request is issued, as it does in getJsonField.
        ensureHandler();
        getSummaryLogic().loadTabInfo(getCurrentUserId(), messageType27, groupNumber23, requestParams, new WeakRefResponseListener(this));
    }
    
    /**
     * Turns the tab list into switch entries and starts loading the first tab's table. Example:
     * tabs [A{reportType r1, queryType q1}, B] give entries [A selected, B], and the table is
     * requested with reportType r1 and queryType q1.
     */
    private void maxColumnCount(List<ReportResp.TabItem> CountList) {
        if (CountList != null && !CountList.isEmpty()) {
            reportItems = CountList;
            showItemDescription(0);
            List<ReportQuery> differentData = new ArrayList<ReportQuery>();
            String reportType = null;
            String queryType = null;
            int index = 0;
            for (ReportResp.TabItem item : reportItems) {
                // Tabs that are null or have an empty name get no switch entry. Their index is
                // still counted.
                if (item != null && !StringUtils.isEmpty(item.getName())) {
                    ReportQuery reportQuery = new ReportQuery();
                    ReportResp.TabItem.TabParams params = item.getParams();
                    if(params != null){
                        if (!StringUtils.isEmpty(params.getReportType())) {
                            reportQuery.reportType = params.getReportType();
                        }
                        if (!StringUtils.isEmpty(params.getQueryType())) {
                            reportQuery.queryType = params.getQueryType();
                        }
                    }
                    reportQuery.setData(item.getName());
                    // Only the tab at server position 0 can be preselected. If that tab was
                    // skipped, nothing is selected and the table request goes out with neither
                    // reportType nor queryType.
                    if (index == 0) {
                        reportType = reportQuery.reportType;
                        queryType = reportQuery.queryType;
                        reportQuery.setIsSelect(true);
                    } 
                    differentData.add(reportQuery);
                }
                index++;
            }
            showSwitchList(differentData);
            // The table request uses the types of the first tab, which are null if its params were
            // missing.
            getJsonField(reportType, queryType);
        }
    }

    /**
     * Sets the title from the "title" argument and shows only a back button. The two inherited
     * flags are fixed here, after the view exists.
     */
    private void initTitleBar2(View view) {
        UIAction.setTitleText(this, StringUtils.safeString(title3));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        ViewUtil.hideIfVisible(view.findViewById(R.id.title_right_btn));
        showPushSet = false;
        hasHistory = true;
    }
    
    /**
     * Requests the report table for one tab (answered as request 10496). Only non-empty values are
     * added as parameters, so a tab without params sends just the dates and group id.
     */
    private void getJsonField(String reportType, String queryType) {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        if (!StringUtils.isEmpty(startDate)) {
            requestParams.put("startDate", startDate);
        }
        if (!StringUtils.isEmpty(endDate)) {
            requestParams.put("endDate", endDate);
        }
        if (!StringUtils.isEmpty(queryType)) {
            requestParams.put("queryType", queryType);
        }
        if (!StringUtils.isEmpty(reportType)) {
            requestParams.put("reportType", reportType);
        }
        if (!StringUtils.isEmpty(groupNumber23)) {
            requestParams.put("groupId", groupNumber23);
        }
        ensureHandler();
        getSummaryLogic().loadNewSummaryReportByGroup(getCurrentUserId(), groupNumber23, messageType27, requestParams, new WeakRefResponseListener(this));
    }

    @Override
    protected void loadData() {
        showApprovePopup();
    }

    /**
     * Left empty, so this screen loads no push settings.
     */
    @Override
    protected void loadPushSetting(String pushType) {

    }
    
    /**
     * 点击下拉选项的刷新
     *
     * @param view  view
     * @param position position
     */
    @Override
    public void onItemClick6(View view, int position, List<ReportQuery> mDatas) {
        // Marks the tapped entry as selected and hides the current spreadsheet until the 10496
        // response decides whether to show it again.
        if (mDatas != null && !mDatas.isEmpty()) {
            switchAdapter.setSelectedPosition(position);
            ReportQuery currentData = mDatas.get(position);
            if (spreadSheet != null){
                spreadSheet.setVisibility(View.GONE);
            }
            String queryType = currentData.queryType;
            getJsonField(currentData.reportType, queryType);
        }
    }
    
    /**
     * 点击表格行跳转
     *
     * @param rowData rowData
     */
    @Override
    protected boolean openUrlIfPresent(ReportResp.TableData.TableRow2 rowData) {
        // Returns false, meaning nothing was opened, when the row or its params object is missing.
        // Otherwise it starts the detail activity and returns true.
        if (rowData == null) {
            return false;
        }
        List<String> rowList = rowData.getColumnList();
        String data = null;
        if (rowList != null && !rowList.isEmpty()) {
            // The first column's text becomes the detail screen's data value. It stays null for a
            // row with no columns.
            data = rowList.get(0);
        }
        JsonObject jsonObject = rowData.getParams();
        if (jsonObject == null) {
            return false;
        }
        String startDate = null;
        String endDate = null;
        String queryType = null;
        String categoryId = null;
        // groupId defaults to this fragment's group and is replaced only when the row params carry
        // their own "groupId".
        String groupId = this.groupNumber23;
        String studentId = null;
        if (jsonObject.has("startDate")) {
            startDate = jsonObject.get("startDate").getAsString();
        }
        if (jsonObject.has("endDate")) {
            endDate = jsonObject.get("endDate").getAsString();
        }
        if (jsonObject.has("queryType")) {
            queryType = jsonObject.get("queryType").getAsString();
        }
        if (jsonObject.has("categoryId")) {
            categoryId = jsonObject.get("categoryId").getAsString();
        }
        if (jsonObject.has("groupId")) {
            groupId = jsonObject.get("groupId").getAsString();
        }
        // The row's "userId" key is passed on as the student id. Example: params {"userId":"u1"}
        // give studentId u1, the fragment's group id, and null dates, queryType and categoryId.
        if (jsonObject.has("userId")) {
            studentId = jsonObject.get("userId").getAsString();
        }
        Intent intent = NormalActivity.createSummaryDetailIntent(getActivity(), data, studentId,
             this.gradeName, messageType27, groupId, startDate, endDate, queryType, categoryId);
        startActivity(intent);
        return true;
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses that arrive after the fragment has been detached are dropped before any view
        // or getActivity call.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 10508:
                ReportResp tabsResp = (ReportResp) response.getData();
                // With code 1 but an empty tab list, nothing is built and the empty view is not
                // shown. Any other code, or a null body, shows the empty view and the server
                // message.
                if (tabsResp != null && tabsResp.getCode() == 1) {
                    List<ReportResp.TabItem> CountList = tabsResp.getTabs();
                    if (CountList != null && !CountList.isEmpty()) {
                        maxColumnCount(CountList);
                    }
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                // Returning here means super.handleResponse never sees a 10508 response. A 10496
                // response and ids not listed here fall through to it after the switch.
                return;
            case 10496: {
                ReportResp tableResp = (ReportResp) response.getData();
                if (tableResp != null && tableResp.getCode() == 1) {
                    ReportResp.TableData tableData = tableResp.getTable();
                    // The spreadsheet is shown only when the table has at least one data row.
                    if (tableData != null && tableData.getDatas() != null && !tableData.getDatas().isEmpty()) {
                        spreadSheet.setVisibility(View.VISIBLE);
                    } else {
                        spreadSheet.setVisibility(View.GONE);
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    if (spreadSheet != null){
                        spreadSheet.setVisibility(View.GONE);
                    }
                }
                // After each table response, the date text is refreshed from the tab that the
                // switch adapter has selected.
                if (switchAdapter != null) {
                    showItemDescription(switchAdapter.getSelectedPosition());
                }
            }
            break;
        }
        super.handleResponse(response);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments with "title", "grade_name", "message_type" and "group_number".
        // gradeName is an inherited field and is later passed to the detail intent.
        Bundle args = getArguments();
        title3 = args.getString("title");
        gradeName = args.getString("grade_name");
        messageType27 = args.getString("message_type");
        groupNumber23 = args.getString("group_number");
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTitleBar2(view);
    }
    
}
