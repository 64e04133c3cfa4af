/*
 * Renders a meeting message's log entries as a vertical list of clickable text rows or, when there
 * are no logs, an optional single action entry. setMessage clears existing children and picks one
 * of three outcomes: one row per log, the action entry, or hiding the whole view. Each row's
 * TextView carries its log as the plain tag, so onClick can read it back, and carries the topic
 * and mention listeners under keyed tags. Those two listeners are copied onto rows when the rows
 * are built, so setListeners has to run before setMessage for them to take effect.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.utils.LinkMovementMethod;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MeetingNoteView extends LinearLayout implements View.OnClickListener {

    private MessageDetail message;
    private int linkColor;

    /**
     * Rows are taken from the front of this pool when it holds any; otherwise a fresh row is
     * inflated.
     */
    private ArrayList<View> recycledViews;
    private TopicSpans.TopicClickableSpan.OnTopicClickListener topicClickListener;
    private MentionUtils.MentionSpan.MentionClickListener atClickListener;
    private MeetingNoteListener listener;

    public MeetingNoteView(Context context) {
        super(context);
    }

    public MeetingNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetingNoteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MeetingNoteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Builds one log row and appends it. The displayed text is computed once and cached on the log
     * with setParsedContent, so binding the same MessageDetail again skips span building. Example:
     * title "T" and content "hello" give "T：hello" with a full-width colon, and an empty title
     * gives just "hello". When the joined text is empty the cached value is "" rather than null,
     * so it is not rebuilt next time either.
     */
    private void addMessageItem(MessageDetail.MessageLog log, LayoutInflater inflater) {
        View v;
        if (recycledViews != null && !recycledViews.isEmpty()) {
            v = recycledViews.remove(0);
        } else {
            // attachToRoot is false, so the row gets this layout's LayoutParams but only joins the
            // layout through the addView call at the end.
            v = inflater.inflate(R.layout.plan_log_text, this, false);
        }

        TextView contentView = (TextView) v.findViewById(R.id.log_content);
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setTag(R.id.tag_on_topic_click_listener, topicClickListener);
        contentView.setTag(R.id.tag_on_at_click_listener, atClickListener);
        // The untagged slot holds the log itself; onClick casts it back to MessageLog.
        contentView.setTag(log);
        contentView.setOnClickListener(this);

        CharSequence text = log.getParsedContent();
        if (text == null) {
            String owner = log.getTitle();
            String logContent;
            if (StringUtils.isEmpty(owner)) {
                logContent = log.getContent();
            } else {
                logContent = owner + "：" + log.getContent();
            }
            if (!StringUtils.isEmpty(logContent)) {
                // Spans are built first and the link colour is applied afterwards, using the
                // colour stored by setMessage before any rows are added.
                CharSequence content = TextSpanHelper.buildSpannable(getContext(), logContent);
                text = Utility.applyLinkColor(getContext(), content, linkColor);
            } else {
                text = "";
            }

            log.setParsedContent(text);
        }

        contentView.setText(text);

        addView(v);
    }

    /**
     * Clears previous children first, so a rebind replaces rows instead of appending to them.
     * userId is compared with the sender to decide whether the sender-only action entry can
     * appear.
     */
    public void setMessage(MessageDetail message, String userId, int linkColor) {
        removeAllViews();
        this.linkColor = linkColor;
        this.message = message;

        List<MessageDetail.MessageLog> logs = message.getLogs();

        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        if (logs != null && !logs.isEmpty()) {
            setVisibility(VISIBLE);
            for (MessageDetail.MessageLog log : logs) {
                addMessageItem(log, inflater);
            }
        } else {
            // 如果logs 为空，而且发送者不是当前用户，则不显示
            if (!StringUtils.equals(message.getFromUserId(), userId)) {
                setVisibility(GONE);
            } else {
                List<MessageDetail.AddressDate> addrs = message.getAddressDates();
                if (addrs != null && !addrs.isEmpty()) {
                    // Only the first address/date entry is consulted; a null first entry hides the
                    // view.
                    MessageDetail.AddressDate identity2 = addrs.get(0);
                    if (identity2 == null) {
                        setVisibility(GONE);
                        return;
                    }

                    // 会议开始后才显示入口
                    Date start = TimeFormatUtil.parseGmtTime(context, identity2.getStartTime());
                    // A start time that cannot be parsed is treated like a future one, so the
                    // entry stays hidden until a parsed start time has passed.
                    if (start == null || start.after(new Date())) {
                        setVisibility(GONE);
                        return;
                    }
                    setVisibility(VISIBLE);

                    View view = inflater.inflate(R.layout.card_action_item, this, false);
                    addView(view);
                    // Inflating with this view as parent yields LinearLayout params; the entry's
                    // top margin is forced to zero whatever the layout file says.
                    LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                    params.topMargin = 0;

                    View actionItem = view.findViewById(R.id.action_item);
                    // The action row is tagged with the whole message, while log rows are tagged
                    // with a single log; onClick tells them apart by view id.
                    actionItem.setTag(message);
                    actionItem.setOnClickListener(this);
                    TextView keyTextView = (TextView) view.findViewById(R.id.key);
                    Resources r = getResources();

                    keyTextView.setPadding(r.getDimensionPixelOffset(R.dimen.dp_15), 0, 0, 0);
                    keyTextView.setText(StringUtils.nullToEmpty(context.getString(R.string.meeting_note_title)));
                } else {
                    setVisibility(GONE);
                }
            }
        }
    }

    public void setListeners(TopicSpans.TopicClickableSpan.OnTopicClickListener topicClickListener,
            MentionUtils.MentionSpan.MentionClickListener atClickListener, MeetingNoteListener listener) {
        this.topicClickListener = topicClickListener;
        this.atClickListener = atClickListener;
        this.listener = listener;
    }

    /**
     * Both branches return early when no MeetingNoteListener is set. For a log row, onAtClick
     * receives the log's msgId together with the message last passed to setMessage, not the log
     * itself.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_item) {
            if (listener == null)
                return;

            MessageDetail message = (MessageDetail) v.getTag();
            if (message == null)
                return;

            listener.onActionClick(message.getMsgId(), message);
        }

        if (id == R.id.log_content) {
            if (listener == null)
                return;

            MessageDetail.MessageLog tag = (MessageDetail.MessageLog) v.getTag();
            if (tag == null)
                return;

            // 这些状态的日志不响应点击
            int status = tag.getLocalStatus();
            // Logs whose local status is -14, -12 or -13 swallow the click without notifying the
            // listener.
            if (status == -14 ||
                    status == -12 ||
                    status == -13) {

                return;
            }

            listener.onAtClick(tag.getMsgId(), message);
        }
    }

    public interface MeetingNoteListener {

        void onActionClick(String msgId, MessageDetail message);

        void onAtClick(String msgId, MessageDetail message);
    }

}
