/*
 * Base for report screens where a row of switch tabs picks a query and the table below reloads
 * with it. Subclasses supply the tab list through maxColumnCount and turn a chosen ReportQuery
 * into request parameters through buildParams. The inherited summary logic sends the request, and
 * handleResponse shows or hides the spreadsheet depending on whether rows came back.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.logic.transport.data.ReportQuery;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@FragmentName("TabSwitchTableFragment")
public abstract class TabSwitchTableFragment extends SummaryFragment {

    /**
     * Must return the parameters sent with the report request for the given tab's query.
     */
    public abstract Map<String, String> buildParams(ReportQuery reportQuery);

    @Override
    public void onItemClick6(View view, int position, List<ReportQuery> reportQueries) {
        super.onItemClick6(view, position, reportQueries);
        // The tab is marked before loading, so the highlight moves even if the request then fails.
        switchAdapter.setSelectedPosition(position);
        ReportQuery reportQuery = reportQueries.get(position);
        Map<String,String> queryMap = buildParams( reportQuery);
        String userId = getCurrentUserId();
        loadData(userId, messageType, groupNumber, true, queryMap);
    }

    public void loadData(String userId, String messageType,String groupNumber, boolean enabled, Map<String, String> queryMap) {
        ensureHandler();
        getSummaryLogic().loadNewSummaryReportWithMap(userId, messageType, groupNumber, enabled,
                queryMap, new WeakRefResponseListener(this));
    }

    /**
     * Receives an empty list in onActivityCreated, and whatever it returns becomes the tab list.
     */
    protected abstract List<ReportQuery> maxColumnCount(List<ReportQuery> reportQueries);

    @Override
    protected void handleResponse(Response response) {

        Request request = response.getRequestInfo();
        int action = request.getRequestId();
        // For this id, a failed response shows a message and stops, and a success without a table
        // stops before the base class. Otherwise the spreadsheet is hidden when there are no rows
        // and the base class handles the rest.
        if(action == 10496) {
            ReportResp reportResp  = (ReportResp) response.getData();
            if (reportResp != null && reportResp.getCode() == 1) {
                ReportResp.TableData tableData = reportResp.getTable();
                if (tableData == null) {
                    return;
                }
                List<ReportResp.TableData.TableRow2> rowList = tableData.getDatas();
                if (rowList == null || rowList.isEmpty()) {
                    spreadSheet.setVisibility(View.GONE);
                } else {
                    spreadSheet.setVisibility(View.VISIBLE);
                }
            }
            else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return ;
            }
        }
        super.handleResponse( response);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<ReportQuery> reportQueries = new ArrayList<ReportQuery>();
        List<ReportQuery> newReportQueries =  maxColumnCount(reportQueries);
        showSwitchList(newReportQueries);
    }
}
