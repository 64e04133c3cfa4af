/*
 * Loads a student assessment report table for one message and group, optionally narrowed to a
 * single user, and lets the user drill into nested reports of the same kind. onCreate reads the
 * "msg_id" and "text" arguments into msgId and userId, and loadData sends them to the summary
 * logic. handleResponse handles only request id 10499 and passes every other id to the parent.
 * openSummaryReport reads the child ids from a JSON region and opens a new screen that hosts this
 * same fragment class, passing them back under the keys onCreate reads.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取学生测评表格
 */
@FragmentName("StudentAssessmentInnerTableFragment")
public class StudentAssessmentInnerTableFragment extends SummaryInnerFragment {

    private String userId;

    @Override
    protected void loadData() {
        final HashMap<String, String> requestMap = new HashMap<String, String>();
        requestMap.put("msgId", msgId);
        requestMap.put("type", "1196");
        requestMap.put("groupId", groupNumber);
        // The userId key is only sent when a user was passed in, so a report with no user is
        // requested without that key.
        if(!StringUtils.isEmpty(userId)) {
            requestMap.put("userId", userId);
        }
        ensureHandler();
        getSummaryLogic().loadNewSummaryReportByMap(requestMap, messageType, groupNumber, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped, because both branches
        // below need getActivity().
        if (!isAdded()) {
            return;
        }

        final Request requestInfo = response.getRequestInfo();
        int id = requestInfo.getRequestId();
        if(id != 10499) {
            super.handleResponse(response);
            return;
        }

        Object data = response.getData();
        ReportResp t = (ReportResp) data;
        // Only code 1 counts as success; the table is bound and reportData is kept, and anything
        // else, including a null body, shows the server message.
        if (t != null && t.getCode() == 1) {
            reportData = t;
            bindSummaryData(reportData.getTable());
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void requestSummary(String msgId, String groupId) {

    }

    @Override
    protected void openSummaryReport(String title, String type, String msgId, String groupNumber, String dataRegion, boolean back) {
        // Defaults are the current msgId and userId. On a JSONException they stay unchanged, and
        // groupNumber stays as passed. If "msgId" parses but "groupId" is missing, only childMsgId
        // has changed.
        String childMsgId = this.msgId;
        String childUserId = userId;
        try {
            JSONObject jsonObject = new JSONObject(dataRegion);
            childMsgId = jsonObject.getString("msgId");
            groupNumber = jsonObject.getString("groupId");
            if (jsonObject.has("userId")) {
                childUserId = jsonObject.getString("userId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = NormalActivity.createReportIntent(getActivity(), title, "2", type, msgId, groupNumber, null, null, false, StudentAssessmentInnerTableFragment.class);
        // Uses the same "msg_id" and "text" keys that onCreate reads, so the new instance requests
        // the child report for that user.
        intent.putExtra("msg_id", childMsgId);
        if(!StringUtils.isEmpty(childUserId)) {
            intent.putExtra("text", childUserId);
        }
        startActivity(intent);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        this.msgId = args.getString("msg_id");
        userId = args.getString("text");
    }
}
