/*
 * Shows the summary table for one pushed message by reusing its parent summary screen, but
 * fetching that single message's table instead. onCreate copies the message id, group number and
 * message type from the fragment arguments into inherited fields. loadData passes them to the
 * summary logic with a weak-reference listener, and onRequestResponse binds the returned table.
 * Several parent hooks are overridden as no-ops, so the summary request, manager items and footer
 * do nothing here.
 */
package app.pushdetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SummaryFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("PushMessageDetailFragment")
public class PushMessageDetailFragment extends SummaryFragment {

    /**
     * onCreate reads these extras back under the same keys, so a renamed key must be changed in
     * both places.
     */
    public static Intent createIntent(Context context, String msgId, String groupNumber, String messageType) {
        Intent intent = NormalActivity.createFragmentIntent(context, PushMessageDetailFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /**
     * Left empty because the data comes from loadData, not from the parent's summary request.
     */
    @Override
    public void requestSummary(String msgId, String type) {
    }

    @Override
    protected boolean isEmptyFallbackType() {
        return false;
    }

    @Override
    protected void loadData() {
        getSummaryLogic().loadDetailTableWithMsg(groupNumber, messageType, msgId, new WeakRefResponseListener(this));
    }

    @Override
    protected void showManagerItem(int index) {
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Only the reply to request id 10501 is handled here; every other id goes to the parent
        // unchanged.
        if (response.getRequestInfo().getRequestId() != 10501) {
            super.onRequestResponse(response);
            return;
        }

        ReportResp resp = (ReportResp) response.getData();
        // A missing body or any code other than 1 shows the response message and leaves reportData
        // and the table as they were.
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }

        // reportData is stored before binding, so the inherited state matches the table on screen.
        reportData = resp;
        bindSummaryData(resp.getTable());
    }

    @Override
    protected void initTitleBar(View view) {
        UIAction.setTitleRes(this, R.string.view_message_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
    }

    @Override
    protected synchronized void showFooterView(boolean show) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after the parent has set up its views, so dateText exists; the date row is
        // hidden for a single message.
        dateText.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        msgId = bundle.getString("msg_id");
        gradeName = bundle.getString("group_name");
        groupNumber = bundle.getString("group_number");
        messageType = bundle.getString("message_type");
    }


}
