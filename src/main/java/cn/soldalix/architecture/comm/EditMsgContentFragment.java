/*
 * Screen for editing the text of an already sent group message, which arrives as JSON.
 * createIntent stores the group ids, the name and the JSON as extras. onCreate reads the JSON, and
 * onActivityCreated parses it into a MessageDetail and fills the inherited editor.
 * sendMessageToServer sends the edited pendingMessage back under the original message id, with the
 * reader-notify checkbox as a flag. After a send completes, onMessageDone broadcasts a refresh
 * before the base handling runs.
 */
package cn.soldalix.architecture.comm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("EditMsgContentFragment")
public class EditMsgContentFragment extends BaseContentFragment {

    /**
     * Parsed from json in onActivityCreated. It stays null if the fragment finishes early because
     * json is empty.
     */
    private MessageDetail message;

    private String json;

    private CheckBox notifyReaderCheck;

    public static Intent createIntent(Context context, String groupId, String groupNumber,
                                      String groupName, String json) {
        return NormalActivityIntents.createIntent(context, EditMsgContentFragment.class)
                .putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber)
                .putExtra("group_name", groupName)
                .putExtra("json", json);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.frag_edit_msg_content;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected boolean shouldSaveLocally() {
        return false;
    }

    @Override
    protected void onMessageDone(Message data) {
        MGReceiver.sendIntBroadcast("action_refrsh", 0);
        super.onMessageDone(data);
    }
    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    @Override
    protected void sendMessageToServer() {
        if (message != null) {
            // The outgoing message carries the original id. Long.parseLong throws
            // NumberFormatException if getMsgId() is null or not a decimal number.
            pendingMessage.setId(Long.parseLong(message.getMsgId()));
        }
        // notifyReaderCheck is bound in onViewCreated, so this must run after the view exists. A
        // checked box sends "1" and an unchecked one sends "0".
        pendingMessage.notifyOnModify = notifyReaderCheck.isChecked() ? "1" : "0";
        ensureHandler();
        MessageManager.getInstance(getActivity().getApplicationContext()).updateGroupMessage4(pendingMessage, getCurrentUserId(),
                1, new WeakRefResponseListener(this), MessageManager.buildMessageUri(groupNumber));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without JSON there is nothing to edit, so the screen closes at once and the fields below
        // stay unset.
        if (StringUtil.isEmpty(json)) {
            finishCurrent();
            return;
        }
        message = MessageDetail.parseWithoutParsedContent(json);
        messageType = message.getType();
        UIAction.setTitleText(this, message.getBusinessName());
        textEditor.setText(message.getContent());
        // Puts the cursor after the last character, for example at index 12 for a 12-character
        // text.
        textEditor.setSelection(message.getContent().length());

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        json = getArguments().getString("json");

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        notifyReaderCheck = UIAction.setCheckBoxItem(view, R.id.notify_reader_layout, R.string.notify_reader_per, false);
    }
}
