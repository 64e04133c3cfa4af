/*
 * Shows a spreadsheet report whose query params arrive as a JSON string argument. lazyLoad parses
 * that JSON, flattens it into a string map and requests the report for the group and message type.
 * handleResponse takes reply 10496, dismisses the progress dialog and passes the table to
 * showSheetData. onViewCreated sets the title and forces the visible hint to true.
 */
package cn.soldalix.architecture.reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.AbsSpreadSheetFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.JsonUtil;

import com.google.gson.JsonObject;
import com.soldalix.SimpleAutowire;

@FragmentName("NormalReportsFragment")
public class NormalReportsFragment extends AbsSpreadSheetFragment {

    @SimpleAutowire("json")
    String json;

    @SimpleAutowire("message_type")
    String mMessageType;

    @SimpleAutowire("group_number")
    String mGroupNumber;

    @SimpleAutowire("title")
    String title;

    public static Intent newIntent(Context context, String json, String groupNumber, String messagetype, String title) {
        Intent intent = TitleBarFragment.newNormalIntent(context, NormalReportsFragment.class);
        ArgumentInjector.injectIntent(intent, NormalReportsFragment.class, json, groupNumber, messagetype, title);
        return intent;
    }

    @Override
    protected void handleResponse(Response response) {
        if (response.getRequestInfo().getRequestId() == 10496) {
            dismissProgress();
            // The table is passed to showSheetData without checking the reply's code.
            ReportResp data = (ReportResp) response.getData();
            showSheetData(data.getTable());
        } else {
            // Replies with any other request id go to the base class.
            super.handleResponse(response);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(title);
        setUserVisibleHint(true);
    }

    @Override
    protected void lazyLoad() {
        // The json argument must parse to a JSON object. Gson's getAsJsonObject throws
        // IllegalStateException for arrays and primitives.
        JsonObject asJsonObject = JsonUtil.parseJson(json).getAsJsonObject();
        // Each call builds a new loader from the application context.
        SummaryLogic logic = new SummaryLogic(getAppContext());
        logic.loadNewSummaryReportByGroup(getCurrentUserId(),
                mGroupNumber, mMessageType, JsonUtil.toStringMap(asJsonObject), getWeakListener());
    }
}
