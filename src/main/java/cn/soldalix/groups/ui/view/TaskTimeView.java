package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.MessageItem;

/**
 * The time rows of a task message (type 1039): one row per time item of the task ("name: value"),
 * and the message's own time when asked. A tap on the view tells the listener.
 */
public class TaskTimeView extends LinearLayout implements View.OnClickListener {

    /** A tap on a task's times. */
    public interface TaskTimeListener {
        void onTaskTimeClick(MessageDetail message);
    }

    /** A tap on a task of a message list. */
    public interface Callback {
        void onTaskClick(MessageItem item);
    }

    private TaskTimeListener listener;
    private MessageDetail message;

    public TaskTimeView(Context context) {
        this(context, null);
    }

    public TaskTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setOnClickListener(this);
    }

    public void setTaskInfo(List<MessageDetail.ApprovalItem> times, String type, String msgId, String groupName,
                            String status, boolean showMessageTime, TaskTimeListener listener, MessageDetail message) {
        this.listener = listener;
        this.message = message;
        removeAllViews();
        if (times != null) {
            for (MessageDetail.ApprovalItem item : times) {
                if (item == null) {
                    continue;
                }
                String name = item.getPersonName();
                String value = item.getValue();
                addRow((name != null ? name + ": " : "") + (value != null ? value : ""));
            }
        }
        if (showMessageTime && message != null && message.getCreateTime() > 0) {
            addRow(cn.soldalix.groups.utils.TimeFormatUtil.formatDateMinute(message.getCreateTime()));
        }
        setVisibility(getChildCount() > 0 ? VISIBLE : GONE);
    }

    private void addRow(CharSequence text) {
        TextView row = new TextView(getContext());
        row.setText(text);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onTaskTimeClick(message);
        }
    }
}
