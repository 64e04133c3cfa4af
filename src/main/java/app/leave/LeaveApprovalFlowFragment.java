package app.leave;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;

/**
 * The approval flow of a teacher's leave in a group of type "1": shows the leave's group and times
 * and sends the leave message waiting to be published (JSON) to the group for approval; the caller
 * gets RESULT_OK (its request 427) once the server took it.
 */
@FragmentName("LeaveApprovalFlowFragment")
public class LeaveApprovalFlowFragment extends BaseFragment implements View.OnClickListener {

    public static Intent newIntent(Context context, String startTime, String endTime, String groupNumber,
                                   String groupId, String groupName, String text) {
        Intent intent = NormalActivity.newIntent(context, LeaveApprovalFlowFragment.class);
        intent.putExtra("start_time", startTime);
        intent.putExtra("end_time", endTime);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("text", text);
        return intent;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.leave_approval_flow, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.group_name)).setText(args.getString("group_name"));
        ((TextView) view.findViewById(R.id.start_time)).setText(args.getString("start_time"));
        ((TextView) view.findViewById(R.id.end_time)).setText(args.getString("end_time"));
        view.findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Message message = GsonUtil.getGson().fromJson(getArguments().getString("text"), Message.class);
        showLoadingRes(R.string.please_wait);
        MessageManager.getInstance(getActivity().getApplicationContext())
                .publishGroupMessage2(message, getArguments().getString("group_number"), getWeakListener());
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (response.getRequestInfo().getRequestId() == 1026) {
            dismissProgress();
            MessageResp resp = (MessageResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
            return;
        }
        super.onRequestResponse(response);
    }
}
