/*
 * Shows one group's attendance-style spreadsheet report for a single message, and lets the user
 * attach a remark to a row. newIntent puts the group number and message id into the intent, and
 * the SimpleAutowire fields read them from there. onActivityCreated sets the title and calls
 * lazyLoad, which requests report type "1237" for the current user. handleResponse takes the reply
 * tagged 10509 and passes its table to showSheetData. Tapping a row opens the remark editor for
 * the row's "id" param, and any return from that editor reloads the whole sheet through lazyLoad.
 */
package cn.soldalix.architecture.reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.base.AbsSpreadSheetFragment;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.AttendanceRemarkFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.UIAction;

import com.google.gson.JsonObject;
import com.soldalix.SimpleAutowire;

import java.util.HashMap;
import java.util.Map;

@FragmentName("AttendanceDetailReportsFragment")
public class AttendanceDetailReportsFragment extends AbsSpreadSheetFragment {

    @SimpleAutowire("group_number")
    String groupNumber;

    @SimpleAutowire("msg_id")
    String msgId;

    public static Intent newIntent(Context context, String mGroupNumber, String mMsgId) {
        Intent intent = NormalActivityIntents.createIntent(context, AttendanceDetailReportsFragment.class);
        ArgumentInjector.injectIntent(intent, AttendanceDetailReportsFragment.class, mGroupNumber, mMsgId);
        return intent;
    }

    @Override
    public void onItemSelected(int position, Object object) {
        super.onItemSelected(position, object);
        // The sheet is expected to pass TableRow2 rows. A null row, or a row without params,
        // returns quietly and opens nothing.
        ReportResp.TableData.TableRow2 item = (ReportResp.TableData.TableRow2) object;
        if (item == null) {
            return;
        }
        JsonObject params = item.getParams();
        if (params == null) {
            return;
        }
        // When params has no "id", studentId is null, and String.valueOf then hands the remark
        // screen the four-letter text "null".
        String studentId = JsonUtil.getStringValue(params,"id", null);
        Intent intent = AttendanceRemarkFragment.createIntent(getActivity(), String.valueOf(studentId));

        // 备注编辑
        EditSingleText.putTextExtras(intent, getString(R.string.crm_client_info_v1p1_remark),
                null, getString(R.string.patrol_content_hint),
                R.string.patrol_content_hint, getString(R.string.patrol_content_hint), 10, true, 1000);
        // The callback ignores requestCode and resultCode, so the sheet reloads after every return
        // from the editor, including a cancel.
        startActivityWithCallback(intent, 4105, new BaseFragment.ResultCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                lazyLoad();
            }
        });
    }

    @Override
    protected void handleResponse(Response response) {
        // 报表数据
        if (response.getRequestInfo().getRequestId() == 10509) {
            ReportResp resp = (ReportResp) response.getData();
            // A missing body, or any code other than 1, shows the server's message and leaves the
            // sheet that is already displayed unchanged.
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            ReportResp.TableData table = resp.getTable();
            showSheetData(table);
        } else {
            // Replies with any other request id go to the base class, which handles errors and
            // shared requests.
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitleText(R.string.attendance_title);
        // The data is loaded as soon as the activity exists, not when the fragment first becomes
        // visible.
        lazyLoad();
    }

    @Override
    protected void lazyLoad() {
        // The group number is sent twice: as the "groupId" entry here and as the first argument of
        // the loader call. "noTempletReport" is always "1" for this screen.
        Map<String, String> map = new HashMap<String, String>();
        map.put("fromUserId", getCurrentUserId());
        map.put("groupId", groupNumber);
        map.put("msgId", msgId);
        map.put("noTempletReport", "1");
        new SummaryLogic(getActivity().getApplicationContext())
                .loadNewSummaryReportByTypeMap(groupNumber, "1237", map, getWeakListener());
    }
}
