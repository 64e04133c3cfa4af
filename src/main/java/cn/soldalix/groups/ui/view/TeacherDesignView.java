package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.soldalix.groups.logic.model.MessageDetail;

/**
 * A teacher's design (type 1031) on a message card: shown as a plan with its logs, as
 * {@link PlanLogView} shows plans.
 */
public class TeacherDesignView extends PlanLogView {

    public TeacherDesignView(Context context) {
        super(context);
    }

    public TeacherDesignView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListeners(TopicSpans.TopicClickableSpan.OnTopicClickListener topicClickListener,
                             MentionUtils.MentionSpan.MentionClickListener atClickListener, ActionListener actionListener) {
        setClickListeners(topicClickListener, atClickListener, actionListener);
    }

    /** Shows the design over the screen's width, with its logs. */
    public void setMessage(MessageDetail message, int groupType) {
        setVisibility(VISIBLE);
        setPlanInfo(message, getResources().getDisplayMetrics().widthPixels, true,
                message != null ? message.getGroupId() : null);
    }
}
