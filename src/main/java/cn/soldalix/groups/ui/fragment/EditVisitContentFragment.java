/*
 * Edits the text of an existing message in BaseContentFragment's editor. onCreate reads the
 * message id and type, and onActivityCreated loads the stored content and cuts it down to the
 * editable part. buildMessage then stamps the original id and type, and sendMessageToServer sends
 * an update, not a new message. Type "1119" switches the title and hint from visit content to
 * server content.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

@FragmentName("EditVisitContentFragment")
public class EditVisitContentFragment extends BaseContentFragment {

    private String messageId;
    private String messageType;

    @Override
    protected String getTitle() {
        return getString(StringUtils.equals(messageType, "1119") ? R.string.edit_server_content : R.string.edit_visit_content);
    }

    @Override
    protected int getHintRes() {
        return StringUtils.equals(messageType, "1119") ? R.string.server_content_hint : R.string.visit_content_hint;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    @Override
    protected void sendMessageToServer() {
        ensureHandler();
        // Sends an update of the existing message through the group's message URI.
        MessageManager.getInstance(getActivity().getApplicationContext()).
                updateGroupMessage4(pendingMessage, getCurrentUserId(), 1, new WeakRefResponseListener(this),
                        MessageManager.buildMessageUri(groupNumber));
    }

    @Override
    protected Message buildMessage(boolean checkChange) {
        Message message = super.buildMessage(checkChange);
        if (message == null) {
            return null;
        }
        // onCreate guarantees a non-empty id; it must also be numeric to parse.
        message.setId(Long.parseLong(messageId));
        message.setType(messageType);
        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads this user's stored copy of the message from the group's content URI.
        ContentQueries.ContentRecord record = ContentQueries
                .ContentRecord.query(getActivity(), MessageManager.buildMessageUri(groupNumber), messageId, getCurrentUserId());
        if(record == null) {
            return;
        }
        String txt = record.getContent();
        if (StringUtils.isEmpty(txt)) {
            return;
        }
        // For type "1083", three lines keep the middle one, and other counts keep the first:
        // "a\nb\nc" gives "b", "a\nb" gives "a".
        if ("1083".equals(messageType)) {
            String array[] = txt.split("\n");
            String text;
            if (array.length == 3) {
                text = array[1];
                txt = StringUtils.emptyIfNull(text);
            } else if (array.length > 0) {
                text = array[0];
                txt = StringUtils.emptyIfNull(text);
            }
        } else if (txt.contains("\n")) {
            // Other types drop everything up to the first line break: "Title\nBody" gives "Body".
            txt = txt.substring(txt.indexOf("\n") + 1);
        }
        if (StringUtils.isEmpty(txt)) {
            return;
        }
        EditText editText = getEditor();
        editText.setText(StringUtils.emptyIfNull(txt));
        // Puts the cursor at the end of the loaded text.
        editText.setSelection(StringUtils.emptyIfNull(txt).length());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are expected here; a missing or empty msg_id closes the fragment.
        messageId = args.getString("msg_id");
        if(StringUtils.isEmpty(messageId)) {
            finishCurrent();
            return;
        }

        messageType = args.getString("message_type");
    }
}
