/*
 * Lets the user pick the members who must answer an existing message again, then saves a new
 * message that points back to the original. The parent fragment handles selection. This subclass
 * narrows the candidate list in excludeSelected, builds the message in finishWithSelection and
 * saves it through MessageManager; the result comes back to handleResponse. onCreate must read
 * msg_id and message_type from the arguments before any selection. Message type "1129" changes the
 * prompts and title and turns off filtering by user type.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 重新回答的时候选择接收对象
 */
@FragmentName("SelectAgainAnswerFragment")
public class SelectAgainAnswerFragment extends SelectGroupMembersFragment {

    /**
     * Id of the message being answered again; it is parsed as a long when the new message is
     * built, so it must be a decimal number.
     */
    private String msgId;
    /**
     * Type of the original message. "1129" selects the task-answer wording and keeps every member
     * selectable.
     */
    private String messageType;

    @Override
    protected void showSelectPrompt() {
        showShortToast(R.string.please_select_again_answer_student);
    }

    @Override
    protected void finishWithSelection(ArrayList<GroupRelationInfo> selectedMembers, boolean needValidate) {
        // A null or empty selection stops here with a prompt that depends on the message type, and
        // nothing is saved.
        if (selectedMembers == null || selectedMembers.isEmpty()) {
            showShortToast("1129".equals(messageType) ? R.string.please_select_task_answer_member
                    : R.string.please_select_again_answer_student);
            return;
        }
        Message message = new Message();
        // 设置消息id
        message.setRefId(MessageManager.randomId());
        // Long.parseLong throws NumberFormatException if msg_id is null or not numeric.
        message.setOriginalId(Long.valueOf(Long.parseLong(msgId)));
        // 发送者信息
        Utility.fillSenderInfo(message);
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());
        message.setType("1002");
        message.setGroupId(groupNumber);
        // Each selected member becomes one recipient entry of type "to" with status "1", copying
        // the member's name, avatar, numeric user id and user type.
        List<PraiseInfo> toUsers = new ArrayList<PraiseInfo>();
        for (GroupRelationInfo member : selectedMembers) {
            PraiseInfo to = new PraiseInfo();
            to.setType("to");
            to.setName(member.getName());
            to.setAvatar(member.getAvatar());
            to.setUserId(member.getUserIdLong());
            to.setStatus("1");
            to.setUserType(member.getUserType());
            toUsers.add(to);
        }
        message.setToUsers(toUsers);
        message.setIsPrivate(String.valueOf(Constants.ToggleFlag.ENABLED));
        // The handler is prepared before the save because the save's result is delivered back
        // through handleResponse.
        ensureHandler();
        // A weak-reference listener wraps the fragment, so the pending save does not hold the
        // fragment in memory.
        MessageManager.getInstance(getActivity().getApplicationContext()).saveMessage(message, getCurrentUserId(), new WeakRefResponseListener<SelectAgainAnswerFragment>(this));
    }

    @Override
    protected List<GroupRelationInfo> excludeSelected(List<GroupRelationInfo> selectedMembers) {
        if (selectedMembers == null || selectedMembers.isEmpty()) {
            super.excludeSelected(selectedMembers);
            return selectedMembers;
        } else {
            if ("1129".equals(messageType)) {
                return selectedMembers;
            } else {
                List<GroupRelationInfo> result = new ArrayList<>();
                for (GroupRelationInfo selectedMember : selectedMembers) {
                    if ("4".equals(selectedMember.getUserType())) {
                        result.add(selectedMember);
                    }
                }
                return result;
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handleResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Only request 1026 is handled here; every other request id goes to the parent.
        if (requestId != 1026) {
            super.handleResponse(response);
            return;
        }
        dismissProgress();

        Object data = response.getData();
        MessageResp resp = (MessageResp) data;
        // A missing body or any code other than 1 shows the server message and keeps the screen
        // open.
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        Intent intent = new Intent();
        // On success an empty result intent is set and the screen closes.
        setResultAndFinish(intent);
    }


    @Override
    protected void updateTitle(String typeName) {
        UIAction.setTitleRes(this, "1129".equals(messageType) ? R.string.select_task_answer_member : R.string.select_again_answer_student);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(typeName));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bd = getArguments();
        // getArguments must not be null here; both keys are read from the caller's arguments.
        this.msgId = bd.getString("msg_id");
        this.messageType = bd.getString("message_type");
    }
}
