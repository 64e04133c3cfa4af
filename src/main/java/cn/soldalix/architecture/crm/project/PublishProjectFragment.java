/*
 * Builds a form for creating or editing a CRM project and sends it as a group message. Most fields
 * are chosen on child screens started for result, and onActivityResult turns each reply into a
 * field value plus the text in its view. Expected sign date and delivery date use inline pickers,
 * and need-bid uses an option picker. buildMessage checks the required choices and packs them into
 * a ProjectListResp.Project, which becomes the message's JSON data. When the arguments carry
 * msg_id, the form edits that message: loadData fetches it and buildMessage reuses its id;
 * otherwise onActivityCreated preselects the current user as principal.
 */
package cn.soldalix.architecture.crm.project;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AgentSchoolResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.ProjectListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditCRMClientInfoField;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NumberParser;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

@FragmentName("PublishProjectFragment")
public class PublishProjectFragment extends BaseContentFragment implements PickerBase.PickerListener {

    /**
     * When non-null, buildMessage copies this into the project's id; otherwise the project id is
     * left unset.
     */
    protected Long relatedId;
    protected TextView clientNameView;
    /**
     * Client picked through request 306; buildMessage needs it when validating and reads its id
     * and name.
     */
    protected CrmClientInfoResp.ClientInfo clientInfo;
    /**
     * Money detail returned by request 307; its payments become the project's money list, and its
     * total is what moneyView shows.
     */
    protected ContractDetail projectInfo;
    protected TextView agentView;
    protected AgentSchoolResp.AgentItem agentInfo;
    protected DateHourPicker mDatePicker;
    protected TextView moneyView;
    /**
     * Expected sign date; set to now in onViewCreated and replaced only by a confirmed pick that
     * is not earlier than today.
     */
    protected Date date;
    /**
     * Principal user; defaults to the current member for new projects and is replaced by request
     * 211.
     */
    protected GroupRelationInfo principal;
    protected TextView principalView;
    protected TextView powerView;
    /**
     * Power id and label from request 308's category_id and category_name; buildMessage requires
     * only the label.
     */
    protected String powerId;
    protected String powerDesc;
    protected TextView stateView;
    /**
     * Progress id and label from request 309, stored the same way as power.
     */
    protected String progress;// 进度
    protected String progressDesc;// 进度
    /**
     * Taken from the "msg_id" argument; when empty the form creates a project, otherwise it edits
     * that message.
     */
    protected String msgId;
    protected EditText nameEdit;
    /**
     * Null until chosen in bidsPicker; 1 means yes and 2 means no, matching the option ids.
     */
    protected Integer isNeedBid;
    private OptionPicker bidsPicker;
    protected TextView bidsView;
    protected TextView dateView;
    protected OptionPicker optionsPicker;

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_project_message;
    }

    @Override
    protected boolean isShowMediaBar() {
        return false;
    }

    @Override
    protected boolean isConfirmOnExit() {
        return true;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.publish_project_text_empty;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_project_text_hint;
    }

    @Override
    protected boolean hasContent() {
        // A chosen client or a non-blank project name counts as content, in addition to whatever
        // the base class checks.
        return clientInfo != null || !StringUtils.isEmpty(nameEdit.getText().toString().trim()) || super.hasContent();
    }

    /**
     * The checks run only when answerIsMultiple is true, in a fixed order, and the first one that
     * fails shows a toast and returns null. For example, with a name and principal set but no
     * client, the user sees only the client prompt on that attempt.
     */
    @Override
    protected Message buildMessage(boolean answerIsMultiple) {

        String projectName = nameEdit.getText().toString().trim();
        if (answerIsMultiple && StringUtils.isEmpty(projectName)) {
            String string = getStringWithArg(R.string.hint_input_what, R.string.crm_project_name);
            showShortToast(string);
            return null;
        }
        if (answerIsMultiple && null == principal) {
            String string = getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_project_principle);
            showShortToast(string);
            return null;
        }
        if (answerIsMultiple && clientInfo == null) {
            String string = getStringWithArg(R.string.please_select_fmt_toast, R.string.publish_sign_client);
            showShortToast(string);
            return null;
        }
        // An empty payment list fails even when projectInfo exists, so the money screen must
        // return at least one payment.
        if (answerIsMultiple && (projectInfo == null || projectInfo.getPayments() == null || projectInfo.getPayments().isEmpty())) {
            String string = getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_project_money);
            showShortToast(string);
            return null;
        }
        if (answerIsMultiple && StringUtils.isEmpty(powerDesc)) {
            String string = getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_client_info_v1p1_power);
            showShortToast(string);
            return null;
        }
        if (answerIsMultiple && null == isNeedBid) {
            String string = getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_project_need_bids);
            showShortToast(string);
            return null;
        }
        if (answerIsMultiple && StringUtils.isEmpty(progressDesc)) {
            String string = getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_project_state);
            showShortToast(string);
            return null;
        }
        // The base class builds the message from the text input; a null result from it aborts the
        // build.
        Message in = super.buildMessage(answerIsMultiple);
        if (in == null) {
            return null;
        }
        // The text is kept before the content is cleared below, because it becomes the project
        // description.
        String text = in.getContent();
        in.setAppType(getMessageType());
        Utility.fillSenderInfo(in);
        in.setLocalId(MessageManager.randomId());
        fillMessageInfo(in);
        // The body is cleared because the text now travels inside the project JSON set as data.
        in.setContent((String) null);

        ProjectListResp.Project project =
                new ProjectListResp.Project();
        if (relatedId != null) {
            project.setId(relatedId);
        }
        project.setClientId(clientInfo.getId());
        project.setClientName(clientInfo.getName());
        if (agentInfo != null) {
            project.agentId = agentInfo.getId();
            project.agentName = agentInfo.getName();
        }
        // The sign date is sent as formatted GMT date-time text, the same format used for the
        // optional delivery date.
        project.setExpectSignDate(TimeFormatUtil.formatGmtDateTime(getActivity(), date));
        // deliveryDate stays null until the plan picker is confirmed, and only then is it sent.
        if (deliveryDate != null) {
            project.deliveryDate = TimeFormatUtil.formatGmtDateTime(getActivity(), deliveryDate);
        }
        project.setName(projectName);
        project.userId = principal.getUserId();
        project.userName = principal.getName();
        project.setMoneyList(projectInfo.getPayments());
        project.setDescription(text);
        project.setPower(powerId);
        project.powerDesc = powerDesc;
        project.isNeedBid = isNeedBid;
        project.progress = progress;
        project.progressDesc = progressDesc;

        // When editing, the message takes the numeric id parsed from msgId; a non-numeric msgId
        // makes Long.parseLong throw NumberFormatException.
        if (!StringUtils.isEmpty(msgId)) {
            in.setId(Long.parseLong(msgId));
        }
        in.setData(project.toJsonString());
        // The fixed type string is set after the data, just before the message is returned.
        in.setType("108501");
        return in;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // getArguments() must be non-null here, because msgId is read from it unchecked.
        msgId = data.getString("msg_id");
        data.getString("text");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a new project gets a default principal; an edited one keeps what the loaded message
        // supplies.
        if (StringUtils.isEmpty(msgId)) {
            // a new project defaults to the current user as principal
            ContentQueries.GroupMember member = ContentQueries.GroupMember.query(getActivity(), groupNumber, getCurrentUserId(),
                    getCurrentUserId());
            // If the current user is not found as a group member, principal stays null and
            // buildMessage later asks for a selection.
            if (member == null) {
                return;
            }
            GroupRelationInfo info = new GroupRelationInfo();
            info.setUserId(member.getUserId());
            info.setId(NumberParser.parseLong(member.getId()));
            info.setName(member.getName());
            info.setAvatar(member.getAvatar());
            principal = info;
            principalView.setText(member.getName());
        }
    }

    @Override
    public void onClick(View v) {
        // Both inline pickers are hidden before any click is handled, so at most one of them is
        // open at a time.
        if (mDatePicker != null) {
            mDatePicker.hide();
        }

        if (planDatePicker != null) {
            planDatePicker.hide();
        }
        int id = v.getId();
        Intent intent = null;
        int requestCode = 0;
        // Each screen started here has its own request code (306, 210, 308, 309, 211), and
        // onActivityResult routes replies by those codes.
        if (id == R.id.crm_client_item) {
            intent = NormalActivity.newSelectClientIntent(getActivity(), groupNumber, groupName);
            requestCode = 306;
        } else if (id == R.id.crm_agent_item) {
            intent = NormalActivity.newSelectAgentIntent(getActivity(), groupNumber, 2);
            requestCode = 210;
        } else if (id == R.id.crm_project_power_item) {
            // Power and state open the same field editor with different codes; their distinct
            // request codes (308, 309) keep the results apart.
            intent = EditCRMClientInfoField.newIntent(getActivity(), "53", groupNumber, false, getString(R.string.crm_client_info_v1p1_power), null);
            requestCode = 308;
        } else if (id == R.id.crm_project_state_item) {
            intent = EditCRMClientInfoField.newIntent(getActivity(), "166", groupNumber, false, getString(R.string.crm_project_state), null);
            requestCode = 309;
        } else if (id == R.id.crm_project_principle) {
            // The current principal's user id is passed so the member picker can show it as
            // selected; null means nothing is preselected.
            ArrayList<String> dids = null;
            if (null != principal) {
                dids = new ArrayList<>();
                dids.add(principal.getUserId());
            }
            intent = GroupMembers.newPickerIntent(getActivity(), String.valueOf(groupId), groupNumber, groupName, false, null, dids);
            requestCode = 211;
        } else if (id == R.id.crm_project_money_item) {
            clearGridDeleteMode();
            return;
        } else if (id == R.id.crm_project_date_item) {
            mDatePicker.show();
            return;
        } else if (id == R.id.crm_project_bids_item) {
            showKeyboard();
            return;
        } else if (id == R.id.crm_project_plan_item) {
            planDatePicker.show();
            return;
        } else {
            super.onClick(v);
            return;
        }

        startActivityForResult(intent, requestCode);
    }

    private void showKeyboard() {
        // The option picker is created on first use and then reused, so its two items and listener
        // are added only once.
        if (null == bidsPicker) {
            bidsPicker = new OptionPicker(getActivity());
            bidsPicker.addItem(1, getString(R.string.yes));
            bidsPicker.addItem(2, getString(R.string.no));

            bidsPicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                    int key = item.getId();
                    switch (key) {
                        case 1:
                            bidsView.setText(getString(R.string.yes));
                            isNeedBid = 1;
                            break;
                        case 2:
                            bidsView.setText(getString(R.string.no));
                            isNeedBid = 2;
                            break;
                    }
                }
            });
        }
        bidsPicker.show();
    }

    @Override
    public void onConfirm() {
        // Dates before the start of today are rejected, and the early return leaves the picker
        // open. For example, picking today passes, while picking yesterday shows the toast and
        // keeps the old date.
        Date temp = mDatePicker.getDate();
        if (temp.before(TimeFormatUtil.getStartOfDay(new Date()))) {
            showShortToast(R.string.crm_project_before_date);
            return;
        } else {
            date = temp;
        }
        dateView.setText(TimeFormatUtil.formatDate(getActivity(), date));
        mDatePicker.hide();
    }

    @Override
    public void loadData() {
        // New projects use the base loading; editing asks MessageManager for the message by id,
        // with this fragment as a weakly held listener.
        if (StringUtils.isEmpty(msgId)) {
            super.loadData();
        } else {
            MessageManager mm = MessageManager.getInstance(getActivity().getApplicationContext());
            mm.getMessageById2(msgId, groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
        }
    }

    /**
     * Overridden with an empty body, so no recommend checkbox is set up here.
     */
    @Override
    protected void setupRecommendCheckbox(View v) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are dropped, because the views and
        // resources it would update are no longer available.
        if (!isAdded()) {
            return;
        }
        // Non-OK results and unlisted request codes are passed to the base class.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                case 210: {
                    String text = data.getStringExtra("text");
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }
                    // An unparseable agent reply is ignored, so the previous agent stays selected.
                    agentInfo = AgentSchoolResp.AgentItem.parse(text);
                    if (agentInfo == null) {
                        return;
                    }
                    agentView.setText(StringUtils.nullToEmpty(agentInfo.getName()));
                }
                break;
                //已选联系人
                case 211: {
                    if (data == null) {
                        return;
                    }
                    String userIds = data.getStringExtra("text");
                    if (StringUtils.isEmpty(userIds)) {
                        return;
                    }
                    GroupRelationInfo info = GroupRelationInfo.fromJson(userIds);

                    if (info == null) {
                        return;
                    }
                    principal = info;
                    principalView.setText(principal.getName());
                }
                break;
                //已选客户
                case 306: {
                    if (data == null) {
                        return;
                    }
                    String name = data.getStringExtra("text");
                    if (StringUtils.isEmpty(name)) {
                        return;
                    }
                    CrmClientInfoResp.ClientInfo info = CrmClientInfoResp.ClientInfo.fromJson(name);
                    if (info == null) {
                        return;
                    }
                    clientInfo = info;
                    clientNameView.setText(StringUtils.nullToEmpty(clientInfo.getName()));
                }
                break;
                case 307: {
                    if (data == null) {
                        return;
                    }
                    String name = data.getStringExtra("text");
                    if (StringUtils.isEmpty(name)) {
                        return;
                    }
                    ContractDetail info = ContractDetail.parse(name);
                    if (info == null) {
                        return;
                    }
                    projectInfo = info;
                    // The total goes through double into a BigDecimal. For example, a total of
                    // 1500 is shown as "1500.0", because BigDecimal.valueOf(1500.0) has scale 1
                    // and adding it to zero keeps that scale.
                    BigDecimal all = new BigDecimal("0");
                    all = all.add(BigDecimal.valueOf(projectInfo.getTotalAmount().doubleValue()));
                    moneyView.setText(all + "");
                }
                break;
                case 308:
                // Both codes read the same extras; 309 fills progress and anything else here (308)
                // fills power.
                case 309: {
                    String desc = data.getStringExtra("category_name");
                    String value = data.getStringExtra("category_id");
                    if (requestCode == 309){
                        progress = value;
                        progressDesc = desc;
                        stateView.setText(StringUtils.nullToEmpty(progressDesc));
                    }else {
                        powerId = value;
                        powerDesc = desc;
                        powerView.setText(StringUtils.nullToEmpty(powerDesc));
                    }
                }
                break;
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Both request ids treat code 1 as success and finish with an empty result intent;
            // only 1027 also sends the local "is_from_project" broadcast first.
            case 1026:
            case 1027: {
                dismissProgress();
                BaseResp r = (MessageResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    if (requestId == 1027){
                        Intent intent = new Intent("is_from_project");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                    setResultAndFinish(new Intent());
                } else {
                    // A missing response body, or a code other than 1, is shown to the user
                    // through UIAction.
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;
            // On success only the first returned group is opened, and an empty group list is
            // ignored without a message.
            case 3847: {
                dismissProgress();
                ClientResp clientResp = (ClientResp) response.getData();
                if (clientResp == null || clientResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                List<GroupInfo> groups = clientResp.getGroups();
                if (Utility.isEmpty((Collection) groups)) {
                    return;
                }
                GroupInfo info = groups.get(0);
                startActivity(NormalActivity.newGroupIntent(getActivity(), String.valueOf(info.getId()), info.getNumber(), info.getName(), groupNumber));
            }
            break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title depends on msgId: a new-project title, or an edit title built from the project
        // label.
        if (StringUtils.isEmpty(msgId)) {
            UIAction.setTitleRes(this, R.string.crm_new_project_title);
        } else {
            UIAction.setTitleText(this, getStringWithArg(R.string.edit_fmt, R.string.crm_project_title));
        }

        View openView = view.findViewById(R.id.crm_client_item);
        openView.setOnClickListener(this);
        clientNameView = (TextView) openView.findViewById(R.id.value);
        UIAction.setKeyTextRes(openView, R.string.publish_sign_client);
        UIAction.setValueHintRes(openView, R.string.hint_should);

        nameEdit = (EditText) view.findViewById(R.id.crm_project_name);

        // Each value row uses this fragment as its click listener, so taps reach onClick and are
        // dispatched by the row id.
        principalView = UIAction.bindRequiredValueItem(view, R.id.crm_project_principle, R.string.crm_project_principle, this, false);
        agentView = UIAction.bindRequiredValueItem(view, R.id.crm_agent_item, R.string.crm_client_info_v1p1_channel, this, true);
        moneyView = UIAction.bindRequiredValueItem(view, R.id.crm_project_money_item, R.string.crm_project_money, this, false);
        dateView = UIAction.bindRequiredValueItem(view, R.id.crm_project_date_item, R.string.crm_project_date, this, false);
        bidsView = UIAction.bindRequiredValueItem(view, R.id.crm_project_bids_item, R.string.crm_project_need_bids, this, false);
        stateView = UIAction.bindRequiredValueItem(view, R.id.crm_project_state_item, R.string.crm_project_state, this, false);

        mDatePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        // date starts at now, so a sign date is always present even if the picker is never
        // confirmed.
        date = new Date();
        mDatePicker.setDate(date);
        // With hours disabled the picker selects only a calendar day, and onConfirm compares it
        // with the start of today.
        mDatePicker.setHourEnabled(false);
        mDatePicker.setPickerEventListener(this);

        dateView.setText(TimeFormatUtil.formatDate(getActivity(), date));

        // These base-layout controls are hidden because the project form does not use them.
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.tag).setVisibility(View.GONE);
        view.findViewById(R.id.visual_range).setVisibility(View.GONE);
        view.findViewById(R.id.record).setVisibility(View.GONE);
        view.findViewById(R.id.file).setVisibility(View.GONE);

        powerView = UIAction.bindRequiredValueItem(view, R.id.crm_project_power_item, R.string.crm_client_info_v1p1_power, this, false);

        // The plan (delivery) picker starts hidden, allows future dates, and unlike the sign date
        // has no lower-bound check.
        planView = UIAction.bindRequiredValueItem(view, R.id.crm_project_plan_item, R.string.crm_contract_plan, this, false);
        planDatePicker = (DatePicker) view.findViewById(R.id.date_picker_ymd);
        planDatePicker.hide();
        planDatePicker.setDate(new Date());
        planDatePicker.setSelectFutureEnabled(true);
        // A separate listener is used so that the fragment's own onConfirm and onCancel serve only
        // mDatePicker.
        planDatePicker.setPickerEventListener(new PickerBase.PickerListener() {
            @Override
            public void onConfirm() {
                deliveryDate = planDatePicker.getDate();
                planView.setText(TimeFormatUtil.formatDate(getActivity(), deliveryDate));
                planDatePicker.hide();
            }

            @Override
            public void onCancel() {
                planDatePicker.hide();
            }
        });
    }

    private void clearGridDeleteMode() {
        // The current money detail is passed as JSON so the next screen can start from it; it is
        // null before anything is chosen.
        String allInfo = null;
        if (projectInfo != null) {
            allInfo = projectInfo.toJsonString();
        }
        Intent intent = NormalActivity.newMoneyDetailIntent(getActivity(), getMessageType(), allInfo, getString(R.string.crm_project_money));
        // the products are the school's above this group (ProjectMoneyPredictFragment reads its number)
        intent.putExtra("group_number", groupNumber);
        // The reply comes back as request 307, which fills projectInfo and moneyView.
        startActivityForResult(intent, 307);
    }

    @Override
    public void onCancel() {
        mDatePicker.hide();
    }

    @Override
    public void onKeyboardShown( int requestType) {
        super.onKeyboardShown(requestType);
        // Dismissing the date picker when the keyboard appears keeps the two from sharing the
        // screen.
        if (mDatePicker != null){
            mDatePicker.dismiss();
        }
    }

    @Override
    protected boolean hasChapterInfo() {
        // Returns true unconditionally.
        return true;
    }

    /**
     * Delivery-date picker bound in onViewCreated; onClick checks it for null before hiding it.
     */
    private DatePicker planDatePicker;

    protected TextView planView;

    /**
     * Null until the plan picker is confirmed, and only then included in the project.
     */
    public Date deliveryDate;
}
