/*
 * Replaces the inherited group-info submission with an audit step. submitGroupInfo stores the
 * school and shows a picker with pass and ignore options. The chosen option becomes identify "2"
 * or "3", and submitAudit sends applyBelongAuth, using the group number as id and the parent group
 * number as parentId. A response with request id 355 and code 1 broadcasts AUDIT_SUCCESS and
 * finishes with an empty result. Any other code shows the response message.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("WaitSchoolInfoFragment")
public class WaitSchoolInfoFragment extends SearchBelongGroupInfoFragment implements OptionPicker.OnOptionSelectedListener {

    private OptionPicker optionPicker;

    private SchoolResponse.School school;

    private String parentGroupNumber;

    private void showAuditOptions(SchoolResponse.School school) {
        // The school is saved before the showing check, so a later submit uses the latest school
        // even when the picker is already open.
        this.school = school;
        if (optionPicker != null && optionPicker.isShowing()) {
            return;
        }
        // The picker is created once and reused. Its items are cleared and added again each time,
        // so they never double up.
        if (optionPicker == null) {
            optionPicker = new OptionPicker(getActivity());
            optionPicker.setOnOptionSelectedListener(WaitSchoolInfoFragment.this);
        }
        optionPicker.clearItems();
        optionPicker.addItem(0, R.string.audit_pass);
        optionPicker.addItem(1, R.string.audit_ignore);
        optionPicker.show();
    }

    /**
     * 提交审核信息
     *
     * @param identify 审核结果
     */
    private void submitAudit(String identify) {
        // submitAudit only needs the school field to be non-null; the request body is built from
        // the group numbers.
        if (school == null) {
            return;
        }
        // Without a parent group number nothing is sent, and the user gets no message.
        if (StringUtils.isEmpty(parentGroupNumber)) {
            return;
        }

        SchoolResponse resp = new SchoolResponse();
        SchoolResponse.School school = new SchoolResponse.School();
        resp.school = school;
        // Long.parseLong throws NumberFormatException if groupNumber or parentGroupNumber is not
        // numeric.
        school.id = Long.parseLong(groupNumber);
        school.parentId = Long.parseLong(parentGroupNumber);
        school.identify = identify;
        ensureHandler();
        // The loading indicator shown here is dismissed in handleResponse when request id 355
        // returns.
        showLoadingRes(R.string.submitting_data);
        new GroupManager(getActivity().getApplicationContext()).applyBelongAuth(resp, getWeakListener());
    }

    @Override
    protected void submitGroupInfo(SchoolResponse.School school, String groupNumber) {
        showAuditOptions(school);
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // The listener only acts on the picker it created.
        if (picker == optionPicker) {
            String identify;
            switch (item.getId()) {
                // Option 0 (audit_pass) maps to "2" and option 1 (audit_ignore) maps to "3". Any
                // other id does nothing.
                case 0:
                    identify = "2";
                    break;
                case 1:
                    identify = "3";
                    break;
                default:
                    return;
            }
            submitAudit(identify);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 355) {
            super.handleResponse(response);
        } else {
            // Progress is dismissed before checking the code, so it closes on both success and
            // failure.
            dismissProgress();
            BaseResp resp = (BaseResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                Intent intent = new Intent();
                intent.setAction("cn.soldalix.classtree.action.AUDIT_SUCCESS");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                // The result is a new, empty intent, separate from the broadcast one.
                setResultAndFinish(new Intent());
            } else {
                UIAction.showResponseMessage(WaitSchoolInfoFragment.this, getActivity(), response, 0);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent group number comes only from the arguments. When it is missing, submitAudit
        // returns early.
        parentGroupNumber = getArguments().getString("parent_group_number");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView auditView = (TextView) view.findViewById(R.id.audit);
        // The audit label is optional in the layout, so it is only set when the view exists.
        if (auditView != null) {
            auditView.setText(R.string.audit_text);
        }
    }
}
