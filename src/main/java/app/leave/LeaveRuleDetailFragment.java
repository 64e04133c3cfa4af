/*
 * Edits one leave approval rule, made of an upper limit in days and the ordered approver steps
 * that apply up to it. An optional UPPER_LIMIT extra marks an existing rule: it becomes the rule
 * parameter of the approver query, prefills the day field and, when above 1, adds a delete button.
 * Selecting in the last step appends another empty step, so a trailing slot is kept. The right
 * title button goes on to the base handling only when a day count is entered. Each collected
 * approver is stamped with that count and stripped of personal fields before the list is sent
 * through addApprovePerson.
 */
package app.leave;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.SelectManagerGroup;
import cn.soldalix.groups.ui.view.SelectManagerView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("LeaveRuleDetailFragment")
public class LeaveRuleDetailFragment extends BaseApproveFragment {

    private EditText dayInput;

    /**
     * Stays null for a new rule; buildParams, the prefill and the delete button all branch on
     * this.
     */
    public Integer upperLimit;

    /**
     * The limit extra is written only when non-null, so onCreate sees its -1 default and leaves
     * upperLimit null.
     */
    public static final Intent createIntentWithLimit(Context context, Integer upperLimit, String groupNumber, String groupName, String groupId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, LeaveRuleDetailFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_id", groupId);
        if (upperLimit != null) {
            intent.putExtra("UPPER_LIMIT", upperLimit);
        }
        return intent;
    }

    public static final Intent createIntent(Context context, String groupNumber, String groupName, String groupId) {
        return createIntentWithLimit(context, null, groupNumber, groupName, groupId);
    }

    /**
     * Null for a new rule, which makes the base skip the approver query and show one empty step.
     */
    @Override
    Map<String, String> buildParams() {
        Map<String, String> params = null;
        if (upperLimit != null) {
            params = new HashMap<String, String>(1);
            params.put("rule", String.valueOf(upperLimit));
        }
        return params;
    }

    @Override
    protected void onSelectionChanged(SelectManagerView v) {
        super.onSelectionChanged(v);
        // The view tag holds the zero-based index of the step group.
        int index = (int) v.getTag();
        int size = approveItems.size();
        // selecting in the last group appends a new empty group
        if (index == size - 1) {
            // With two groups, selecting in index 1 appends group 3, titled with order 3.
            int order = size + 1;
            approveItems.add(new SelectManagerGroup.GroupData(order, getString(R.string.leave_rule_approve_index_fmt, order)));
        }
        approveListView.refreshAdapter();
    }

    @Override
    protected void onRelationCollected(GroupRelationInfo info) {
        super.onRelationCollected(info);
        // The saved rule is the day count typed now, not upperLimit, so an edited limit replaces
        // the opened one in what is sent.
        info.rule = dayInput.getText().toString();
        // These fields are cleared so the request carries only the approver and rule data set
        // here.
        info.id = null;
        info.sex = null;
        info.isStay = null;
        info.isHeadteacher = null;
        info.mobile = null;
        info.setFlag("1");
        info.setType("to");
    }

    @Override
    public void onRelationsLoaded(List<GroupRelationInfo> relations) {
        super.onRelationsLoaded(relations);
        GroupRelationResp r = new GroupRelationResp();
        r.teacherLeavePersons = relations;
        presenter.addApprovePerson(r, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 9742:
            case 9744:
                // Both replies finish the screen with an empty OK result, which the opener can use
                // to reload.
                setResultAndFinish(new Intent());
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void updateApproveList(List<SelectManagerGroup.GroupData> items) {
        // Adds one trailing empty group after the loaded ones as a slot for the next step, unless
        // the last group is still empty (the base's first step). For example, two loaded groups
        // get an empty group 3.
        if (items != null && !items.isEmpty() && !items.get(items.size() - 1).members.isEmpty()) {
            approveItems.add(new SelectManagerGroup.GroupData(items.size() + 1, getString(R.string.leave_rule_approve_index_fmt, items.size() + 1)));
        }
        super.updateApproveList(items);
    }

    @Override
    protected void onRightImageClicked(View v, int resId) {
        String dayCount = dayInput.getText().toString();
        // Without a day count, the base handling of the button is not reached and only a hint is
        // shown.
        if (StringUtils.isNotEmpty(dayCount)) {
            super.onRightImageClicked(v, resId);
        } else {
            showShortToast(R.string.upper_limit_day_emty_hint);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.del_btn) {
            GroupRelationResp r = new GroupRelationResp();
            // Deletion targets the rule by the limit the screen was opened with, together with the
            // group number.
            r.rule = String.valueOf(upperLimit);
            r.groupId = groupNumber;
            showLoadingRes(R.string.submitting_data);
            presenter.deleteLeaveApproveRule(r, new WeakRefResponseListener(this));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // -1 is the marker for a missing extra.
        int upperLimit = arguments.getInt("UPPER_LIMIT", -1);
        if (upperLimit != -1) {
            this.upperLimit = upperLimit;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View header = approveListView.addHeader(R.layout.pref_item_edit_text);
        ((TextView) header.findViewById(R.id.key)).setText(R.string.upper_limit_day);
        dayInput = (EditText) header.findViewById(R.id.value);
        dayInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        dayInput.setHint(R.string.hint_should);
        if (upperLimit != null) {
            dayInput.setText(String.valueOf(upperLimit));
            // The delete footer is added only for existing rules with a limit above 1.
            if (upperLimit > 1) {
                View footer = approveListView.addFooter(R.layout.leave_rule_detail_footer_view);
                footer.findViewById(R.id.del_btn).setOnClickListener(this);
            }
        }
        showShortToast2(R.string.edit_teacher_leave_rule);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }
}
