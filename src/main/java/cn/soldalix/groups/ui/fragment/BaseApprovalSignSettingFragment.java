/*
 * Hosts the approval and sign settings screen for one group and message type, which arrive as
 * "group_number" and "message_type". onCreate copies both values out of the fragment arguments.
 * onViewCreated then wires a RemindDataReceiver to the layout's top child and binds
 * ApprovalSignSettingView to the same message type and group number. The receiver is created in
 * onViewCreated and released in onDestroyView, so it lives only as long as the view.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.architecture.comm.click.RemindDataReceiver;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.ApprovalSignSettingView;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("BaseApprovalSignSettingFragment")
public class BaseApprovalSignSettingFragment extends TitleBarFragment {

    private String groupNumber;
    private String messageType;

    private RemindDataReceiver remindReceiver;

    /**
     * The extras are put on the intent under the same keys that onCreate reads back from
     * getArguments.
     */
    public static final Intent createIntent(Context context, String groupNumber, String messageType) {
        Intent intent = NormalActivity.createIntent(context, BaseApprovalSignSettingFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This assumes arguments are always set; a fragment created without them would throw
        // NullPointerException on the next line.
        Bundle arg = getArguments();
        groupNumber = arg.getString("group_number");
        messageType = arg.getString("message_type");
    }

    @Override
    protected int popFragment() {
        return R.layout.base_approval_sign_setting_fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver is only assigned in onViewCreated, so the null check covers a view that is
        // torn down before that point.
        if (remindReceiver != null) {
            remindReceiver.unregister();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.exam_score_grade_set);
        // The receiver is keyed by the group's pId, which ContentQueries looks up from the group
        // number. It also takes the message type and the current user id.
        remindReceiver = new RemindDataReceiver(this, getActivity(),
                ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNumber), messageType, getCurrentUserId());
        View root = view;
        //找到顶层布局
        root = ((ViewGroup) root).getChildAt(0);
        remindReceiver.attachGroup((ViewGroup) root, 1);
        ApprovalSignSettingView approvalSignSettingView = (ApprovalSignSettingView) view.findViewById(R.id.approval_sign_setting_view);
        // The settings view is bound after the receiver, with the same messageType and
        // groupNumber.
        approvalSignSettingView.bindGroup(messageType, groupNumber);

    }
}
