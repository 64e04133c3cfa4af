/*
 * Completes a stored group message by attaching a chosen school and posting a system reply, then
 * returns to the caller. onCreate reads the message id and group number, and onActivityCreated
 * looks up the stored message record. The school row opens a picker whose Parcelable result is
 * kept in selectedSchool. The right title-bar button builds an updated Message from the record and
 * the school and hands it to MessageManager. The screen closes only when the response with request
 * id 1027 arrives, returning an empty result Intent.
 */
package cn.soldalix.architecture.crm.open_an_account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 开户立即执行
 */

@FragmentName("OpenAnAccountExecuteFragment")
public class OpenAnAccountExecuteFragment extends TitleBarFragment {

    /**
     * The message id must be a decimal string, because onRightImageClicked parses it with
     * Long.valueOf.
     */
    public static final Intent createIntent(Context context, String messageId, String groupNumber) {
        Intent intent = TitleBarFragment.newNormalIntent(context, OpenAnAccountExecuteFragment.class);
        intent.putExtra("msg_id", messageId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    private TextView schoolView;

    private EditText inputEdit;

    private String msgId;

    private String groupNumber;

    /**
     * The stored message being updated; null when neither lookup in onActivityCreated finds it,
     * and then the submit button does nothing.
     */
    private ContentQueries.ContentRecord messageContent;

    /**
     * The school chosen in the picker; submission does nothing until it is set.
     */
    private GroupResp.PesSchool selectedSchool;

    @Override
    protected int popFragment() {
        return R.layout.open_an_account_execute_fragment;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Any other request id is left to the superclass.
        if (requestId != 1027) {
            super.onResponse(response);
            return;
        }

        // The caller receives an empty Intent, so no data is passed back beyond the screen
        // closing.
        dismissProgress();
        setResultAndFinish(new Intent());
    }

    @Override
    protected void onRightImageClicked(View v, int position) {
        super.onRightImageClicked(v, position);

        // Without the stored record or a chosen school the button returns at once, with no message
        // shown.
        if (messageContent == null || selectedSchool == null) {
            return;
        }

        Message message = new Message();
        // Copies the identifying fields from the stored record so the update refers to the same
        // message; its status is then set to "8".
        message.setId(Long.valueOf(msgId));
        message.setType(messageContent.getType());
        message.setFromClientId(messageContent.getFromClientId());
        message.setFromUserAvatar(messageContent.getFromUserAvatar());
        message.setFromUserId(Long.valueOf(messageContent.getFromUserId()));
        message.setFromUserName(messageContent.getFromUserName());
        message.setGroupId(messageContent.getGroupId());
        message.setRefId(messageContent.getRefId());
        message.setStatus("8");
        // An empty stored JSON, or one ActivityData cannot parse, also ends the action silently,
        // before any progress dialog is shown.
        String msgJson = messageContent.getMsgJson();
        if (StringUtils.isNotEmpty(msgJson)) {
            ActivityData activityData = ActivityData.parse(msgJson);
            if (activityData != null) {
                // The new relation links the message's client id to the chosen school's id, name,
                // group id, type and area id.
                activityData.schoolClientRelation = new ActivityData.SchoolClientRelation();
                activityData.schoolClientRelation.clientId = activityData.clientId;
                activityData.schoolClientRelation.peSchoolId = selectedSchool.id;
                activityData.schoolClientRelation.peSchoolName = selectedSchool.name;
                activityData.schoolClientRelation.peSchoolGroupId = selectedSchool.groupId;
                activityData.schoolClientRelation.peSchoolType = selectedSchool.schoolType;
                activityData.schoolClientRelation.areaId = selectedSchool.areaId;
            }
            if (activityData == null) {
                return;
            }
            message.setMsgJson(activityData.toJson());

            Reply reply = new Reply();
            reply.setUserId(Long.valueOf(getCurrentUserId()));
            StringBuilder builder = new StringBuilder();
            // Uses the user's latest name in this group, falling back to the role name when that
            // is empty. Example: name N, school S and input "ok" give the content "N：S,ok"; with
            // no input the content is "N：S".
            String userName = StringUtils.defaultIfEmpty(ContentQueries.GroupMember.getLatestName(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId()), UserInfo.getInstance().getRoleName());
            builder.append(userName).append("：").append(selectedSchool.name);
            String inputContent = inputEdit.getText().toString();
            if (StringUtils.isNotEmpty(inputContent)) {
                builder.append(",").append(inputContent);
            }
            reply.setContent(builder.toString());
            reply.setDepartmentName(UserInfo.getInstance().getDepartmentName());
            reply.setMsgId(Long.valueOf(msgId));
            reply.setRoleName(UserInfo.getInstance().getRoleName());
            reply.setType("system");
            // Each reply gets a fresh random ref id from MessageManager.
            reply.setRefId(MessageManager.randomId());
            ArrayList<Reply> replies = new ArrayList<>(1);
            replies.add(reply);
            message.setReplys(replies);

            // The progress dialog stays up until onResponse dismisses it for request id 1027.
            showProgress(R.string.submitting_data);

            ensureHandler();
            MessageManager messageManager = MessageManager.getInstance(getAppContext());
            // Sends the update with this fragment as listener, so the server response reaches
            // onResponse.
            messageManager.updateGroupMessage4(message, getCurrentUserId(), 4, this, MessageManager.buildMessageUri(GroupSessionFacade.getGroupNumber()));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looks in the group's message store first and falls back to the mcSUri store when the
        // message is not there.
        messageContent = ContentQueries.ContentRecord.query(getActivity(), MessageManager.buildMessageUri(groupNumber), this.msgId, getCurrentUserId());
        if (messageContent == null) {
            messageContent = ContentQueries.ContentRecord.query(getActivity(), ClassTreeContract.McUris.mcSUri, this.msgId, getCurrentUserId());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 0:
                // A missing result Intent leaves any earlier school in place.
                if (data == null) {
                    return;
                }
                // The picker returns the school as a Parcelable in the "data" extra; a null value
                // keeps the old text shown.
                selectedSchool = data.getParcelableExtra("data");
                if (selectedSchool != null) {
                    schoolView.setText(selectedSchool.name);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.relevance_school_item) {
            Intent intent = SelectPesSchoolsFragment.createIntent(getActivity());
            // Request code 0 ties the picker's result to the matching case in onActivityResult.
            startActivityForResult(intent, 0);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        msgId = arguments.getString("msg_id");
        groupNumber = arguments.getString("group_number");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the school row's value view so that onActivityResult can show the picked name.
        schoolView = UIAction.bindRequiredValueItem(view, R.id.relevance_school_item, R.string.relevance_school, this, false);
        inputEdit = view.findViewById(R.id.text);

        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setTitleRes(this, R.string.immediately_execute);
        ((EditText) view.findViewById(R.id.text)).setHint(R.string.input_content_please);
    }
}
