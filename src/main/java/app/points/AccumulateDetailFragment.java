/*
 * Shows the detail table for a single message, reusing the summary screen it extends. newIntent
 * packs the message id, group number and message type as extras; onCreate reads them back from the
 * fragment arguments, and loadData sends them to the summary logic. The response with request id
 * 10501 is stored in reportData and its table bound, while other ids fall through to the parent.
 * Several parent hooks are overridden as no-ops, so the summary request, footer and manager item
 * do nothing here.
 */
package app.points;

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

@FragmentName("AccumluateDetailFragmetn")
public class AccumulateDetailFragment extends SummaryFragment {
    /**
     * The extra keys must match the ones onCreate reads from the arguments, or the fields stay
     * null.
     */
    public static Intent newIntent(Context context, String msgId, String groupId, String messageType) {
        Intent intent = NormalActivity.createIntent(context, AccumulateDetailFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupId);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    @Override
    protected boolean isEmptyFallbackType() {
        return false;
    }

    @Override
    protected void loadData() {
        // Uses the three values set in onCreate, so it relies on onCreate having run first; the
        // result comes back through onResponse.
        getSummaryLogic().loadDetailTableWithMsg(
                groupNumber, messageType, msgId, new WeakRefResponseListener(this));
    }

    @Override
    protected void showManagerItem(int requestId) {
    }

    @Override
    public void onResponse(Response response) {
        int rid = response.getRequestInfo().getRequestId();
        if (rid != 10501) {
            super.onResponse(response);
        } else {
            ReportResp result = (ReportResp)response.getData();
            // A null body or any code other than 1 shows the response message instead of binding,
            // and reportData keeps its previous value.
            if (result == null || result.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            } else {
                this.reportData = result;
                bindSummaryData(result.getTable());
            }
        }
    }

    @Override
    protected void initTitleBar(View view) {
        UIAction.setTitleRes(this, R.string.view_message_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
    }

    @Override
    public void requestSummary(String groupName, String isView) { }

    @Override
    protected synchronized void showFooterView(boolean isSubmitted) { }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the parent call so the parent's date label exists before it is hidden.
        dateText.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        this.msgId = bundle.getString("msg_id");
        this.gradeName = bundle.getString("group_name");
        this.groupNumber = bundle.getString("group_number");
        this.messageType = bundle.getString("message_type");
    }
}
