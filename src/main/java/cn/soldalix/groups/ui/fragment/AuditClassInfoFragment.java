/*
 * Reuses the class info screen to audit a class instead of joining it. The join button opens a
 * pass/ignore picker, and the choice is sent as an audit request for the shown group under the
 * parent group given in the arguments. A successful reply broadcasts an audit-success action
 * locally and finishes with an empty result. Other replies show the server's message.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.R;
import cn.soldalix.groups.extend.school.ui.joinclass.ClassInfoFragment;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

@FragmentName("AuditClassInfoFragment")
public class AuditClassInfoFragment extends ClassInfoFragment implements OptionPicker.OnOptionSelectedListener {
    private String parentGroupNumber;
    private OptionPicker actionDialog;
    /**
     * Group passed to the last startJoin call. submitAudit reads its id and sends nothing while it
     * is null.
     */
    private GroupInfo groupInfo2;

    @Override
    protected int getLayoutResId() {
        return R.layout.audit_class_info;
    }

    @Override
    protected int getJoinButtonTextResId() {
        return R.string.audit_text;
    }

    @Override
    protected void startJoin(GroupInfo response) {
        showAuditDialog(response);
    }

    private void showAuditDialog(GroupInfo groupInfo) {
        // Stored before the showing check, so a second call while the picker is open changes the
        // target without reopening the picker.
        groupInfo2 = groupInfo;
        if ((actionDialog != null && actionDialog.isPickerShowing())) {
            return;
        }

        if (actionDialog == null) {
            actionDialog = new OptionPicker(getActivity());
            actionDialog.setOnOptionSelectedListener(this);
        }
        // Options are cleared first because the picker is reused; without this, each show would
        // add two more entries.
        actionDialog.clearOptions();
        actionDialog.addOption(0, R.string.audit_pass);
        actionDialog.addOption(1, R.string.audit_ignore);
        actionDialog.showPicker();
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem option) {
        if (picker == actionDialog) {
            String type = null;
            // Picker ids map to audit codes: 0 to "2" and 1 to "3". Any other id sends nothing.
            switch (option.getId()) {
                case 0:
                    type = "2";//通过
                    break;
                case 1:
                    type = "3";//不通过
                    break;
                default:
                    return;
            }
            submitAudit(type);
        }
    }

    private void submitAudit(String type) {
        if (groupInfo2 == null) return;
        // parentGroupNumber must be a decimal number, because a non-numeric value throws in
        // parseLong below.
        if (StringUtils.isEmpty(parentGroupNumber)) return;
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.setGroupIdCopy(groupInfo2.getGroupId());
        groupInfo.setParentId(Long.parseLong(parentGroupNumber));
        groupInfo.setIdentify(type);

        // The request carries exactly one group, wrapped in a GroupResp list.
        List<GroupInfo> list = new ArrayList<>();
        list.add(groupInfo);

        GroupResp groupResp = new GroupResp();
        groupResp.setGroups(list);
        ensureHandler();
        // The loading indicator stays up until handleResponse receives request 290 and dismisses
        // it.
        showLoadingWithId(R.string.submitting_data, false);
        new GroupManager(getActivity()).applyAuth(groupResp, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) return;
        int requestId = response.getRequestInfo().getRequestId();
        // Only request 290 is handled here; every other reply goes to the parent class.
        if (requestId == 290) {
            dismissProgress();
            BaseResp data = (BaseResp) response.getData();
            if (data != null && data.getCode() == 1) {
                Intent intent = new Intent();
                intent.setAction("cn.soldalix.classtree.action.AUDIT_SUCCESS");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                setResultAndFinish(new Intent());
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentGroupNumber = getArguments().getString("parent_group_number");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the picker and drops it so it is not left showing. showAuditDialog builds a
        // new one for the next view.
        if (actionDialog != null) {
            actionDialog.dismissPicker();
            actionDialog = null;
        }
    }
}
