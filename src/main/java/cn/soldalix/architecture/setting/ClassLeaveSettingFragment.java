/*
 * Lets a user view and change the one person who approves class leave requests. onCreate reads the
 * group number from the arguments, and onViewCreated binds the single clickable row whose TextView
 * shows the approver. onActivityCreated then asks TeacherManager for the current rules, and
 * handleResponse puts the returned person's name into that row. Tapping the row opens a group
 * member picker. The picked person is shown at once, a progress indicator appears, and the choice
 * is sent with addApprovePerson. The reply with id 9744 hides the indicator. The calls run in
 * lifecycle order, so approvalText exists before any response is handled.
 */
package cn.soldalix.architecture.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GroupMembersIntents;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;

/**
 * 班级请假设置
 */
@FragmentName("ClassLeaveSettingFragment")
public class ClassLeaveSettingFragment extends TitleBarFragment {

    /**
     * Written from two places: the loaded rule in handleResponse and the person picked in the
     * member picker callback.
     */
    private TextView approvalText;
    /**
     * Read in onCreate under "group_number", the same key newIntent writes, and used only for the
     * initial rules query.
     */
    private String groupNumber;

    /**
     * Holds whichever TeacherManager createRequest built most recently.
     */
    private TeacherManager leaveRequest;

    public static Intent newIntent(Context context, String groupNumber) {
        return NormalActivityIntents.createIntent(context, ClassLeaveSettingFragment.class)
                .putExtra("group_number", groupNumber);
    }

    /**
     * Builds a fresh TeacherManager on every call, keeps it in leaveRequest and returns it so the
     * request call can chain. The query and each add request get their own instance.
     */
    private TeacherManager createRequest() {
        leaveRequest = new TeacherManager(getAppContext());
        return leaveRequest;
    }

    @Override
    protected void handleResponse(Response response) {
        // The request id chosen by the logic layer decides which branch handles this response.
        int requestId = response.getRequestInfo().getRequestId();

        switch (requestId) {
            case 9741:
                GroupRelationResp resp = (GroupRelationResp) response.getData();
                GroupRelationInfo item = resp.person;
                // With no person in the reply, the row keeps the placeholder text bound in
                // onViewCreated.
                if (item == null) {
                    return;
                }
                approvalText.setText(item.getName());
                break;
            // Only closes the progress indicator that the picker callback opened before
            // addApprovePerson. The row text was already updated there.
            case 9744:
                dismissProgress();
                break;
            default:
                // Any other request id, including failures the subclass does not match, goes to
                // the superclass handler.
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate, so groupNumber is set. The reply comes back through the weak
        // listener into handleResponse.
        createRequest().requestLeaveApproveRules(groupNumber, this.getWeakListener());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.approval_item: {
                // The picker is built from GroupSessionFacade's current group id, number and name,
                // not from the groupNumber argument. The two false flags and 14 are passed through
                // unchanged.
                Intent intent = GroupMembersIntents.newGroupMembersIntent(getActivity(), GroupSessionFacade.getGroupId(),
                        GroupSessionFacade.getGroupNumber(), GroupSessionFacade.getGroupName(),
                        false, false, 14,
                        null, null);
                // The callback below receives the picker's result for request code 16385.
                startActivityWithCallback(intent, 16385, new BaseFragment.ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        String json = Utility.getTextExtra(data);
                        // A cancelled or empty pick returns here, so nothing is shown or sent.
                        if (StringUtils.isEmpty(json)) {
                            return;
                        }
                        GroupRelationInfo info = GroupRelationInfo.fromJson(json);
                        if (info == null) {
                            return;
                        }
                        // The name is displayed before the server confirms. This code does not
                        // roll it back if the add request fails.
                        approvalText.setText(info.getName());

                        showLoadingRes(R.string.please_wait);

                        // addApprovePerson takes a GroupRelationResp, so the single picked person
                        // is wrapped as the only entry of teacherLeavePersons.
                        GroupRelationResp response = new GroupRelationResp();
                        response.teacherLeavePersons = new ArrayList<GroupRelationInfo>();
                        response.teacherLeavePersons.add(info);
                        createRequest().addApprovePerson(response, getWeakListener());
                    }
                });
            }
            break;
            default:
                super.onClick(v);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to be present. The value stays null if the "group_number" key was
        // never set.
        groupNumber = getArguments().getString("group_number");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.default_approval_person);

        // The click listener is this fragment, so taps on R.id.approval_item reach onClick. The
        // returned TextView is the one later filled with the approver's name.
        approvalText = UIAction.bindRightAlignedClickItem(view, R.id.approval_item, R.string.default_approval_person, this);
    }

    @Override
    protected int popFragment() {
        // Supplies this screen's layout resource to the base fragment.
        return R.layout.class_leave_setting_layout;
    }
}
