/*
 * Shows an arrangement table from a summary report and opens a detail table when a row is tapped.
 * requestTableData registers the row callback and asks SummaryLogic for report type "116401". It
 * uses the query parameters passed in the arguments or, when there are none, only examRoomId. The
 * reply with id 10507 is drawn by showTable. A tapped row's JSON params become the query
 * parameters of a detail screen built on this same class, so the detail screen repeats the request
 * with those parameters.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

@FragmentName("NewTestingArrangeTableFragment")
public class NewTestingArrangeTableFragment extends TestingArrangeTableFragment implements SpreadSheet.ItemClickCallback {

    /**
     * Turns a tapped row's params into string query parameters for the detail screen; rows without
     * params do nothing. Each value is converted with getAsString, so the number 12 becomes "12".
     */
    @Override
    public void onItemSelected(int position, Object item) {
        ReportResp.TableData.TableRow2 itemObject = (ReportResp.TableData.TableRow2) item;
        JsonObject params = itemObject.getParams();
        if (params == null) {
            return;
        }
        HashMap<String, String> queryParams = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            queryParams.put(entry.getKey(), entry.getValue().getAsString());
        }
        startActivity(NormalActivity.createTableDetailIntent(getActivity(), null, groupNumber, null, queryParams, NewTestingArrangeTableFragment.class));
    }

    @Override
    protected void requestTableData(long tableId) {
        //添加点击事件,查看详情
        Bundle arguments = getArguments();
        // The "data" argument is present when this screen was opened from a row tap; the cast
        // expects a HashMap of strings.
        Map<String, String> queryParams = (HashMap<String, String>) arguments.getSerializable("data");
        // The click callback is set on every request, so rows drawn from the reply respond to
        // taps.
        sheet.setOnItemClickListener(this);
        Map<String, String> params = new HashMap<>();
        // Passed parameters are used as they are; otherwise a new map holds only msgId, set to
        // examRoomId.
        if (queryParams != null) {
            params = queryParams;
        } else {
            params.put("msgId", examRoomId);
        }
        SummaryLogic summaryLogic = new SummaryLogic(getActivity().getApplicationContext());
        summaryLogic.loadNewSummaryReportByType(groupNumber, "116401", params, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Reply 10507 carries the report; a null body or a code other than 1 shows the server
        // message and draws nothing.
        if (requestId == 10507) {
            ReportResp result = (ReportResp) response.getData();
            if (result == null || result.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            showTable(result.getTable());
        } else {
            super.handleResponse(response);
        }
    }

    /**
     * Replaces the parent's title with this table's own string resource.
     */
    @Override
    protected String getTitleText() {
        return getString(R.string.testing_arrange_new_title);
    }

}
