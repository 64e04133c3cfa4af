/*
 * Composes a summary message (type "1191") about one contact for one season. When the activity is
 * created, it requests existing summary text, and onResponse fills the editor with the non-empty
 * items, one per line. On send, buildMessage moves the editor text into a JSON payload tagged with
 * the contact's user id. It replaces the visible content with a mention of the contact and
 * notifies the contact. The contact id, season and contact name all come from the arguments read
 * in onCreate.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CruxManager;
import cn.soldalix.groups.logic.transport.data.ChatListResp;
import cn.soldalix.groups.logic.transport.data.ContentMessage;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

@FragmentName("PublishCruxSummaryFragment")
public class PublishCruxSummaryFragment extends BaseContentFragment {

    /**
     * Parsed as a long in buildMessage, and also used as the mention target and the only notify
     * entry.
     */
    private String contactId;
    private String season;
    private String contactName;

    @Override
    protected int getTitleRes() {
        return R.string.crux_summary_title;
    }

    @Override
    protected int getHintRes() {
        return R.string.crux_summary_hint;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.crux_summary_empty_toast;
    }

    @Override
    protected Message buildMessage(boolean checkContent) {
        // The parent returns null when its content check fails, and nothing is built then.
        Message msg = super.buildMessage(checkContent);
        if (msg == null) {
            return null;
        }
        ContentMessage msgJson = new ContentMessage();

        // Example: contact "42" and the text "Good progress" give a payload with user id 42 and
        // that text; the visible content becomes the mention markup for the contact's name, and
        // the notify list is ["42"].
        msgJson.setUserId(Long.parseLong(contactId));
        msgJson.setContent(msg.getContent());

        msg.setMsgJson(msgJson.toJsonString());
        msg.setContent(MentionUtils.buildMentionMarkup(contactName, contactId, true));
        ArrayList<String> notify = new ArrayList<>();
        notify.add(contactId);
        msg.setNotify(notify);
        return msg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // Sent each time the activity is created; the reply is handled in onResponse.
        new CruxManager(getActivity().getApplicationContext()).requestCruxSummary(getCurrentUserId(), groupNumber, contactId, season, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the screen closes and all three fields stay null.
        if (args == null) {
            finishCurrent();
            return;
        }
        contactId = args.getString("contact_id");
        season = args.getString("season");
        contactName = args.getString("contact_name");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View chapterInfo = view.findViewById(R.id.options);
        // The options row from the parent layout is hidden on this screen.
        chapterInfo.setVisibility(View.GONE);
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Items with empty content are skipped, and every kept item ends with a newline; for
            // example, "a", "" and "b" become "a\nb\n". The text replaces whatever is in the
            // editor, and the cursor moves to the end. Failures and empty lists leave the editor
            // unchanged without any message.
            case 11265: {
                ChatListResp data = (ChatListResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    return;
                }
                List<ChatListResp.ContentItem> items = data.getDatas();
                if (items == null || items.isEmpty()) {
                    return;
                }
                StringBuilder sb = new StringBuilder();
                for (ChatListResp.ContentItem item : items) {
                    if (StringUtils.isEmpty(item.getContent())) {
                        continue;
                    }
                    sb.append(StringUtils.nullToEmpty(item.getContent()));
                    sb.append("\n");
                }
                getEditor().setText(sb.toString());
                getEditor().setSelection(getEditor().getText().length());
            }
            break;

            default:
                super.onResponse(response);
        }
    }

    @Override
    protected String getMessageType() {
        return "1191";
    }
}
