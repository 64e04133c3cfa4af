/*
 * Summary report screen whose filters all come from its arguments: title, user, grade name,
 * message type, group number, category and query type. The parent SummaryFragment calls loadData,
 * which builds a parameter map from the non-empty filters and the inherited date range, then
 * requests the report. The response comes back through onResponse, which shows the spreadsheet
 * only when the table has rows and then passes the response to the parent. Tapping a row that
 * carries params opens a detail screen, with the row's params layered over this screen's own
 * filters. Push settings are turned off for this screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

@FragmentName("CustomInnerSummaryFragment")
public class CustomInnerSummaryFragment extends SummaryFragment {
    private String title;
    private String messageType;
    private String groupNumber;
    private String queryType;
    private String categoryId;
    private String userId;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        title = args.getString("title");
        userId = args.getString("userId");
        // gradeName is an inherited field; openUrlIfPresent later forwards it to the detail screen
        // as the grade id.
        gradeName = args.getString("grade_name");
        messageType = args.getString("message_type");
        groupNumber = args.getString("group_number");
        categoryId = args.getString("categoryId");
        queryType = args.getString("queryType");
    }

    /**
     * Hides the title's add button and the date text, and sets the parent's showPushSet and
     * hasHistory flags for the parent's own use.
     */
    private void initViews(View view) {
        UIAction.setTitleText(this, StringUtils.emptyIfNull(title));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        View addView = view.findViewById(R.id.title_right_btn);
        ViewUtil.setGone(addView);
        ViewUtil.setGone(dateText);
        showPushSet = false;
        hasHistory = true;
    }

    @Override
    protected void loadData() {
        requestReport();
    }

    private void requestReport() {
        // Only non-empty values go into the map, so unset filters are left out rather than sent
        // blank. messageType is sent under "type" and groupNumber under "groupId"; startDate and
        // endDate are inherited.
        HashMap<String, String> map = new HashMap<>();
        if (!StringUtils.isEmpty(startDate)) {
            map.put("startDate",startDate);
        }
        if (!StringUtils.isEmpty(endDate)) {
            map.put("endDate",endDate);
        }
        if (!StringUtils.isEmpty(categoryId)) {
            map.put("categoryId",categoryId);
        }
        if (!StringUtils.isEmpty(queryType)) {
            map.put("queryType",queryType);
        }
        if (!StringUtils.isEmpty(messageType)) {
            map.put("type",messageType);
        }
        if (!StringUtils.isEmpty(groupNumber)) {
            map.put("groupId",groupNumber);
        }
        if (!StringUtils.isEmpty(userId)) {
            map.put("userId",userId);
        }

        showProgressDialog();
        // groupNumber and messageType are passed both as arguments and inside the map; the result
        // arrives in onResponse through the weak-reference listener.
        getSummaryLogic().loadNewSummaryReportByGroup(getCurrentUserId(), groupNumber, messageType, map, new  WeakRefResponseListener(this));
    }

    /**
     * Left empty so this screen loads no push settings.
     */
    @Override
    protected void loadPushSetting(String type) {

    }

    @Override
    protected boolean openUrlIfPresent(ReportResp.TableData.TableRow2 rowData) {
        if (null != rowData) {
            String title = null;
            List<String> columns = rowData.getColumns();
            if (null != columns && !columns.isEmpty()) {
                title = columns.get(0);
            }
            JsonObject json = rowData.getParams();
            if (null == json) {
                return false;
            }
            // Grade and message type always come from this screen; a row's params cannot override
            // them.
            String gradeId = gradeName;
            String msgType = messageType;
            String groupNumber = this.groupNumber;
            String userId = this.userId;
            String startDate = null;
            String endDate = null;
            String queryType = null;
            String categoryId = null;
            // Keys absent from params stay null, except groupNumber and userId, which fall back to
            // this screen's values.
            if (json.has("startDate")) {
                startDate = json.get("startDate").getAsString();
            }
            if (json.has("endDate")) {
                endDate = json.get("endDate").getAsString();
            }
            if (json.has("queryType")) {
                queryType =  json.get("queryType").getAsString();
            }
            if (json.has("categoryId")) {
                categoryId =  json.get("categoryId").getAsString();
            }
            if (json.has("groupId")) {
                groupNumber =  json.get("groupId").getAsString();
            }
            if (json.has("userId")) {
                // The row's userId applies only to the detail screen, not to later report
                // requests.
                userId =  json.get("userId").getAsString();
            }

            startActivity(NormalActivity.createSummaryDetailIntent(getActivity(), title, userId, gradeId, msgType, groupNumber, startDate, endDate, queryType, categoryId));
            return true;
        }
        return false;
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // Only this request id gets the visibility handling below; every response, including
        // others, still reaches super.onResponse.
        if (response.getRequestInfo().getRequestId() == 10496) {
            ReportResp r = (ReportResp)response.getData();
            // A code of 1 counts as success. On success the spreadsheet is visible only when the
            // table has at least one data row; on any other code the server message is shown and
            // the sheet is hidden.
            if (r != null && r.getCode() == 1) {
                ReportResp.TableData table = r.getTable();
                if (table != null) {
                    if (table.getDatas() != null && !table.getDatas().isEmpty()) {
                        spreadSheet.setVisibility(View.VISIBLE);
                    } else {
                        spreadSheet.setVisibility(View.GONE);
                    }
                } else {
                    spreadSheet.setVisibility(View.GONE);
                }
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                if (null != spreadSheet) {
                    spreadSheet.setVisibility(View.GONE);
                }
            }
        }
        super.onResponse(response);
    }
}
