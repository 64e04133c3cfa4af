/*
 * Shows a plan's text above a container of child rows, which are log entries and clickable action
 * rows, and sends taps to an ActionListener. setPlanInfo fills the plan text and clears the
 * container. When asked to check logs, it reads the plan's start and end times, builds a list of
 * days with buildWeekLogs and hands that list to setLogInfo. Formatted text for the plan and for
 * each log is computed once after layout and cached on the model object, so later binds reuse it.
 * setClickListeners should run before binding, because the listeners are copied onto each text
 * view as it is bound.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.utils.LinkMovementMethod;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PlanLogView extends LinearLayout implements View.OnClickListener {

    /**
     * Receives taps routed through onClick: on the plan text, on a log row together with the plan
     * that owns it, or on an action row together with the current plan's message id.
     */
    public interface ActionListener {
        void onPlanClick(String planId, MessageDetail messageDetail);
        void onLogClick(String logId, MessageDetail plan);
        void onActionClick(MessageDetail.MessageLog actionLog, String messageId, MessageDetail messageDetail);
    }

    private TextView contentText;

    private LinearLayout childContainer;

    private TopicSpans.TopicClickableSpan.OnTopicClickListener topicClickListener;
    private MentionUtils.MentionSpan.MentionClickListener atClickListener;
    private ActionListener actionListener;

    /**
     * Rows added by the previous setLogInfo call. addLogItem and addActionItem take rows from the
     * front of these lists before inflating new ones, and setLogInfo replaces both lists with the
     * rows it has just added.
     */
    private ArrayList<View> actionViewPool;
    private ArrayList<View> logViewPool;
    /**
     * Plan last bound by setPlanInfo; log and action taps report it as the owning plan.
     */
    private MessageDetail currentPlan;
    /**
     * Width handed to Utility.formatTextPreview when the deferred formatting runs.
     */
    private int textWidth;


    public PlanLogView(Context context) {
        super(context);
        // Each constructor sets vertical orientation so the plan text and the child rows stack top
        // to bottom.
        setOrientation(LinearLayout.VERTICAL);
    }

    public PlanLogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    public PlanLogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
    }

    public PlanLogView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Binds one log row, taken from the pool or freshly inflated, records it in list so it can be
     * pooled again, and appends it to childContainer.
     */
    private void addLogItem(final MessageDetail.MessageLog log, LayoutInflater inflater, ArrayList<View> list) {
        View view;
        if (logViewPool != null && !logViewPool.isEmpty()) {
            view = logViewPool.remove(0);
        } else {
            view = inflater.inflate(R.layout.plan_log_text, childContainer, false);
        }

        final TextView textView = (TextView) view.findViewById(R.id.log_content);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setTag(R.id.tag_on_topic_click_listener, topicClickListener);
        textView.setTag(R.id.tag_on_at_click_listener, atClickListener);
        // The untagged slot holds the log so onClick can read it back, while the keyed slots carry
        // the topic and mention listeners.
        textView.setTag(log);
        textView.setOnClickListener(this);
        CharSequence logText = log.getParsedContent();
        // With no cached text, the raw title and content are shown at once, and formatting is
        // posted so it runs after the TextView has lines to measure.
        if (logText == null) {
            String title = log.getTitle();
            String tt = StringUtils.isEmpty(title) ? log.getContent() : title + "：" + log.getContent();
            textView.setText(tt);
            textView.post(new Runnable() {
                @Override
                public void run() {
                    CharSequence logText = textView.getText();
                    // At four or more lines, the text is cut just before the start of the fourth
                    // line and "..." is added; for example, with a fourth line starting at offset
                    // 60, characters 0 to 58 are kept.
                    if (textView.getLineCount() >= 4) {
                        int len = textView.getLayout().getLineStart(3);
                        logText = textView.getText().subSequence(0, len - 1) + "...";
                    }
                    // Spans are applied after the cut, because joining with "..." yields a plain
                    // String.
                    logText = TextSpanHelper.formatSpans(getContext(), logText);
                    logText = Utility.formatTextPreview(getContext(), logText, textWidth);
                    // The cache on the log lets the next bind skip the posted pass.
                    log.setParsedContent(logText);
                    textView.setText(logText);
                }
            });
        } else {
            textView.setText(logText);
        }

        list.add(view);
        childContainer.addView(view);
    }

    /**
     * Binds one action row whose label is the entry's title; tapping it routes the entry through
     * onClick.
     */
    private void addActionItem(final MessageDetail.MessageLog action, LayoutInflater inflater, ArrayList<View> views, int index) {
        View view;
        if (actionViewPool != null && !actionViewPool.isEmpty()) {
            view = actionViewPool.remove(0);
        } else {
            view = inflater.inflate(R.layout.card_action_item, childContainer, false);
        }
        View actionItem = view.findViewById(R.id.action_item);
        actionItem.setTag(action);
        actionItem.setOnClickListener(this);

        TextView keyView = (TextView) view.findViewById(R.id.key);
        keyView.setText(StringUtils.emptyIfNull(action.getTitle()));

        childContainer.addView(view);
        actionItem.setBackgroundResource(R.drawable.bg_card_action_item);
        views.add(view);
    }

    /**
     * Fills in placeholder day entries for up to five days starting at date. Placeholders carry
     * only a title and a formatted time and get no msgId, which suits setLogInfo's check that
     * shows entries with an empty msgId as action rows.
     */
    protected ArrayList<MessageDetail.MessageLog> buildWeekLogs(Context context, ArrayList<MessageDetail.MessageLog> plans,
                                                                Date date, boolean isParent) {
        ArrayList<MessageDetail.MessageLog> messageLogs = null;
        // With no existing logs, a non-parent gets an empty list and a parent gets one placeholder
        // for each recent day.
        if (plans == null || plans.isEmpty()) {
            if (!isParent) {
                return new ArrayList<MessageDetail.MessageLog>();
            }

            messageLogs = new ArrayList<MessageDetail.MessageLog>();

            Calendar c = Calendar.getInstance();
            c.setTime(date);
            String[] weekArray = context.getResources().getStringArray(R.array.week_array);
            int weekIndex;
            final Date now = new Date();
            // Goes through at most five consecutive days and stops at the first day that is later
            // than now.
            for (int i = 1; i <= 5; i++) {
                if (c.getTime().after(now)) {
                    break;
                }

                // Days that are not recent are skipped but still advance the calendar, so the loop
                // keeps moving forward.
                if (!isRecentDate(c.getTime())) {
                    c.add(Calendar.DAY_OF_MONTH, 1);
                    continue;
                }

                MessageDetail.MessageLog messageLog = new MessageDetail.MessageLog();
                weekIndex = c.get(Calendar.DAY_OF_WEEK);
                // The week array is indexed from Monday, so Monday (DAY_OF_WEEK 2) reads index 0
                // and Friday (6) reads index 4.
                messageLog.setTitle(context.getString(R.string.week_log_title_fmt, weekArray[weekIndex - 2]));
                messageLog.setMTime(TimeFormatUtil.formatGmtDateTime(context, c.getTime()));
                c.add(Calendar.DAY_OF_MONTH, 1);
                messageLogs.add(messageLog);
            }
            return messageLogs;
        }

        messageLogs = new ArrayList<MessageDetail.MessageLog>();

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        String gmtTime;

        String[] weekArray = context.getResources().getStringArray(R.array.week_array);
        int weekIndex;
        final Date now = new Date();
        for (int i = 1; i <= 5; i++) {
            if (c.getTime().after(now)) {
                break;
            }

            gmtTime = TimeFormatUtil.formatGmtDateTime(context, c.getTime());
            MessageDetail.MessageLog temp = null;
            // An existing log counts for a day only when its stored time string exactly equals
            // that day's formatted time.
            for (MessageDetail.MessageLog m : plans) {
                if (StringUtils.isEqual(gmtTime, m.getMTime())) {
                    temp = m;
                    break;
                }
            }

            // Placeholders are made only for a parent, only for missing days, and only for recent
            // days.
            if (temp == null && isParent && isRecentDate(c.getTime())) {
                temp = new MessageDetail.MessageLog();
                weekIndex = c.get(Calendar.DAY_OF_WEEK);
                temp.setTitle(context.getString(R.string.week_log_title_fmt, weekArray[weekIndex - 2]));
                temp.setMTime(TimeFormatUtil.formatGmtDateTime(context, c.getTime()));
                messageLogs.add(temp);
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }

        if (!messageLogs.isEmpty()) {
            // Placeholders are appended to the caller's list itself, and that same list is
            // returned.
            plans.addAll(messageLogs);
        }
        return plans;
    }

    public void setClickListeners(TopicSpans.TopicClickableSpan.OnTopicClickListener topicClickListener,
                                  MentionUtils.MentionSpan.MentionClickListener atClickListener, ActionListener actionListener) {
        this.topicClickListener = topicClickListener;
        this.atClickListener = atClickListener;
        this.actionListener = actionListener;
    }

    /**
     * Binds a plan, or hides the view when plan is null. checkLog turns on building log rows, and
     * groupId is used both for the time query and for the parent check.
     */
    public void setPlanInfo(final MessageDetail plan, int textWidth, boolean checkLog, String groupId) {
        if (plan == null) {
            setVisibility(GONE);
            return;
        }

        this.currentPlan = plan;
        this.textWidth = textWidth;

        setVisibility(VISIBLE);

        CharSequence contentText = plan.getParsedContent();
        // As in addLogItem, formatting is deferred until layout, here through a global layout
        // listener rather than a posted runnable.
        if (contentText == null) {
            final String title = plan.getTitle();
            String content = StringUtils.isEmpty(title) ? plan.getContent() :  title + "：" + plan.getContent();
            this.contentText.setText(content);
            this.contentText.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            CharSequence text = null;
                            if (PlanLogView.this.contentText.getLineCount() >= 4) {
                                int len = PlanLogView.this.contentText.getLayout().getLineStart(3);
                                text = PlanLogView.this.contentText.getText().subSequence(0, len - 1) + "...";
                            } else {
                                text = PlanLogView.this.contentText.getText();
                            }
                            text = TextSpanHelper.formatSpans(getContext(), text);
                            text = Utility.formatTextPreview(getContext(), text, PlanLogView.this.textWidth);
                            plan.setParsedContent(text);
                            PlanLogView.this.contentText.setText(text);
                            // Removing the listener makes formatting run once; otherwise every
                            // layout pass would truncate and re-set the text again.
                            PlanLogView.this.contentText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
            );

        } else {
            this.contentText.setText(contentText);
        }

        this.contentText.setTag(plan);
        this.contentText.setOnClickListener(this);
        this.contentText.setMovementMethod(LinkMovementMethod.getInstance());
        this.contentText.setTag(R.id.tag_on_topic_click_listener, topicClickListener);
        this.contentText.setTag(R.id.tag_on_at_click_listener, atClickListener);

        // Old rows are detached before any early return, so a plan with no recorded times shows no
        // children. This also frees pooled rows so they can be added again.
        childContainer.removeAllViews();

        if (checkLog) {
            String fromUserId = plan.getFromUserId();

            ArrayList<ContentQueries.TimeEntry> times = plan.getTimes();
            if (times == null || times.isEmpty()) {
                // When the plan holds no times, they are loaded for this group and message and
                // cached on the plan.
                times = ContentQueries.TimeEntry.queryByMsgId(getContext(), groupId, plan.getMsgId());
                // 如果没有记录过,直接返回
                if (times == null || times.isEmpty()) {
                    return;
                }
                plan.setTimes(times);
            }

            // 结束时间
            Date endTime = null;
            // 开始时间
            Date startTime = null;
            // Later entries overwrite earlier ones, so the last "start" and the last "end" with
            // non-empty times are the ones used.
            for (ContentQueries.TimeEntry e : times) {
                if ("end".equals(e.getType())) {
                    if (!StringUtils.isEmpty(e.getTime())) {
                        Context c = getContext();
                        endTime = TimeFormatUtil.parseGmtTime(c, e.getTime());
                    }
                }

                if ("start".equals(e.getType())) {
                    if (!StringUtils.isEmpty(e.getTime())) {
                        startTime = TimeFormatUtil.parseGmtTime(getContext(), e.getTime());
                    }
                }
            }

            if (endTime != null && startTime != null) {
                Date endWeekDay = TimeFormatUtil.getEndOfWeek(new Date());
                // Rows are built only when the end time falls on or before the end of the current
                // week.
                if (endTime.equals(endWeekDay) || endTime.before(endWeekDay)) {
                    ArrayList<MessageDetail.MessageLog> synthesisLogs = plan.getSynthetizedLogs();
                    // Placeholders are shown only when groupId matches the plan's sender id.
                    boolean showSyntheticLog = StringUtils.equals(groupId, fromUserId);
                    // Logs already built are reused from the plan; they are still set back on it
                    // and rendered.
                    if (synthesisLogs == null || synthesisLogs.isEmpty()) {
                        synthesisLogs = buildWeekLogs(getContext(), plan.getLogs(), startTime, showSyntheticLog);
                    }
                    plan.setSynthetizedLogs(synthesisLogs);
                    setLogInfo(synthesisLogs);
                }
            }
        }
    }

    /**
     * Returns true when date plus 36 hours has not yet passed. For example, Monday 00:00 gives
     * Tuesday 12:00, so this is true at Tuesday 10:00 and false at Tuesday 13:00.
     */
    protected boolean isRecentDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.HOUR_OF_DAY, 12);
        Date end = calendar.getTime();
        Date now = new Date();
        return !end.before(now);
    }

    @Override
    public void onClick(View v) {
        // The three cases share their guards: no listener, no tag, or a blocked local status means
        // the tap is dropped.
        switch (v.getId()) {
            case R.id.plan_content: {
                if (actionListener == null) {
                    return;
                }
                MessageDetail detail = (MessageDetail)v.getTag();
                if (detail == null) {
                    return;
                }
                int localStatus = detail.getLocalStatus();
                // 这些本地状态下点击无效
                if (localStatus == -14
                        || localStatus == -12
                        || localStatus == -13) {
                    return;
                }
                actionListener.onPlanClick(detail.getMsgId(), detail);
                break;
            }

            case R.id.log_content: {
                if (actionListener == null) {
                    return;
                }
                MessageDetail.MessageLog log = (MessageDetail.MessageLog)v.getTag();
                if (log == null) {
                    return;
                }
                int localStatus = log.getLocalStatus();
                // 这些本地状态下点击无效
                if (localStatus == -14
                        || localStatus == -12
                        || localStatus == -13) {
                    return;
                }
                actionListener.onLogClick(log.getMsgId(), currentPlan);
                break;
            }

            case R.id.action_item: {
                if (actionListener == null) {
                    return;
                }
                MessageDetail.MessageLog action = (MessageDetail.MessageLog)v.getTag();
                if (action == null) {
                    return;
                }
                // Action rows carry no plan of their own, so the current plan's id and the plan
                // itself are passed.
                actionListener.onActionClick(action, currentPlan.getMsgId(), currentPlan);
                break;
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentText = (TextView) findViewById(R.id.plan_content);
        childContainer = (LinearLayout) findViewById(R.id.child_view);
    }

    /**
     * Adds rows in list order: entries with an empty msgId become action rows and all others
     * become log rows. Rows are appended without clearing, so clearing is left to the caller, as
     * setPlanInfo does.
     */
    public void setLogInfo(ArrayList<MessageDetail.MessageLog> logs) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        ArrayList<View> actionViews = new ArrayList<View>();
        ArrayList<View> logViews = new ArrayList<View>();

        int actionIndex = 0;

        for (MessageDetail.MessageLog l : logs) {
            if (StringUtils.isEmpty(l.getMsgId())) {
                addActionItem(l, inflater, actionViews, actionIndex++);
            } else {
                addLogItem(l, inflater, logViews);
                // 日志之后重新计数
                if (actionIndex > 0) {
                    actionIndex = 0;
                }
            }
        }

        // The rows from this call become the pools for the next call.
        actionViewPool = actionViews;
        logViewPool = logViews;
    }
}
