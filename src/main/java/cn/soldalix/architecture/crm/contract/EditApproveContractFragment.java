/*
 * Edits only the remark of an existing contract message. buildIntent packs the group extras and,
 * when present, the id of the message to edit. onActivityCreated calls loadEditableMessage, and
 * restoreMessage receives that message, parses its JSON and puts the remark into the editor.
 * buildMessage then reuses the source message's id and category and drops the JSON and recipients.
 * When the message is done, the activity finishes with an empty result intent.
 */
package cn.soldalix.architecture.crm.contract;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

@FragmentName("EditApproveContractFragment")
public class EditApproveContractFragment extends BaseContentFragment {

    /**
     * Parsed from the source message; holds the remark shown in the editor.
     */
    private ContractDetail contractDetail;
    /**
     * Set in restoreMessage and read in buildMessage, so buildMessage depends on restoreMessage
     * having run first.
     */
    private Message sourceMessage;

    @Override
    protected int getHintRes() {
        return R.string.crm_client_info_v1p1_remark;
    }

    @Override
    protected int getTitleRes() {
        return R.string.edit_contract_title;
    }

    @Override
    protected void onMessageDone(Message msg) {
        setResultAndFinish(new Intent());
    }

    public static Intent buildIntent(Context context, String groupNumber,
                                     String groupId, String groupName, String groupType,
                                     String sourceId) {
        Intent intent = NormalActivity.createIntent(context, EditApproveContractFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        // message_id is added only for a non-empty sourceId, so a null or empty id leaves the
        // extra absent.
        if (StringUtils.isNotEmpty(sourceId)) {
            intent.putExtra("message_id", sourceId);
        }

        return intent;
    }

    @Override
    protected void restoreMessage(@NonNull Message message) {
        sourceMessage = message;
        String json = message.getMsgJson();
        // With empty JSON the editor and contractDetail stay untouched.
        if (StringUtils.isNotEmpty(json)) {
            contractDetail = ContractDetail.parse(json);
            String remark = contractDetail.remark;
            textEditor.setText(StringUtils.nullToEmpty(remark));
        }
    }

    @Override
    protected Message buildMessage(boolean render) {
        // sourceMessage must already be set by restoreMessage. Its id and category make this an
        // edit of the same message.
        Message message = super.buildMessage(render);
        message.setId(sourceMessage.getId());
        message.setCategoryId(sourceMessage.getCategoryId());
        // Both are set to null, so the built message carries neither the contract JSON nor any
        // recipients.
        message.setMsgJson(null);
        message.setToUsers((List<PraiseInfo>) null);

        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadEditableMessage();
    }
}
