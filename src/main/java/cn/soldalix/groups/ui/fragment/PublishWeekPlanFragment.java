/*
 * Publishes a week plan: the user picks a week, the server confirms it, then the plan text is sent
 * with the week's start and end times. onCreate looks up the app entry for this message type, and
 * its name, when present, goes into the screen title, toasts and message title. The picker starts
 * on the current week and opens only from the week row. Confirming a week sends
 * queryWeekPlanExisted2, and a code-1 reply with request id 1047 stores the DutyTime carried by
 * its request in timeInfo. doSend needs timeInfo and content, builds the titled message, and
 * either uploads media first or saves it directly; a request 1026 reply finishes the fragment on
 * success.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.DutyTime;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.view.picker.DayWeekMonthPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@FragmentName("PublishWeekPlanFragment")
public class PublishWeekPlanFragment extends BaseContentFragment implements PickerBase.PickerEventListener {

    private DayWeekMonthPicker weekPicker;
    private TextView weekText;
    /**
     * Null when no entry matches; getTitle and doSend then fall back to the strings without an app
     * name.
     */
    private ContentQueries.AppEntry planInfo;
    /**
     * Week accepted by the server; null until a code-1 reply with request id 1047, reset to null
     * on a failed one, and doSend will not send while it is null.
     */
    private DutyTime timeInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        planInfo = ContentQueries.AppEntry.queryByType(getActivity(), getCurrentUserId(), getMessageType());
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_week_plan;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        weekPicker = (DayWeekMonthPicker) view.findViewById(R.id.date_picker);
        weekPicker.init();
        weekPicker.setPickerEventListener(this);
        weekPicker.setTypes(new int[1]);

        weekPicker.setDate(new Date());
        DutyTime time = new DutyTime();
        // The default is the current week from its start to its end with type 1; the picker is
        // then hidden so it opens only from the week row.
        time.setStartDate(TimeFormatUtil.getStartOfWeek(new Date()));
        time.setEndDate(TimeFormatUtil.getEndOfWeek(new Date()));
        time.setType(1);
        weekPicker.setTimeInfo(time);
        weekPicker.hide();


        View weekItem = view.findViewById(R.id.week_item);
        weekItem.setOnClickListener(this);
        UIAction.setKeyTextRes(weekItem, R.string.week);
        weekText = (TextView) weekItem.findViewById(R.id.value);
        UIAction.setValueHintRes(weekItem, R.string.hint_should);
    }

    @Override
    protected String getTitle() {
        return planInfo != null && !StringUtils.isEmpty(planInfo.getName())
                ? getString(R.string.publish_week_plan_title_fmt, planInfo.getName())
                : getString(R.string.publish_week_plan_title);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.week_item) {
            if (weekPicker != null) {
                weekPicker.show();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onConfirm() {
        if (weekPicker == null) {
            return;
        }
        weekPicker.hide();
        // This local only feeds the query; the field timeInfo is set only from the reply in
        // onRequestResponse.
        DutyTime timeInfo = weekPicker.getTimeInfo();
        if (timeInfo == null) {
            return;
        }
        ensureHandler();

        MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());

        manager.queryWeekPlanExisted2(getGroupNumber(), getCurrentUserId(), timeInfo, new WeakRefResponseListener(this));
    }

    @Override
    protected void doSend() {
        // An empty appName selects the toast and title strings without an app name.
        String appName = planInfo == null ? "" : planInfo.getName();
        if (timeInfo == null) {
            if (StringUtils.isEmpty(appName)) {
                showShortToast(R.string.please_select_plan_time);
            } else {
                showShortToast(getString(R.string.please_select_plan_time_fmt, appName));
            }
            return;
        }
        Message message = buildMessage(true);
        if (message == null) {
            return;
        }
        // Content is checked after buildMessage, so a message with media but no text still gets
        // the empty-content toast.
        if (StringUtils.isEmpty(message.getContent())) {
            showShortToast(getEmptyContentErrorRes());
            return;
        }
        hideKeyboard();
        String title;
        if (StringUtils.isEmpty(appName)) {
            title = getString(R.string.week_plan_title_fmt, timeInfo.getTitle());
        } else {
            title = getString(R.string.week_plan_title_app_fmt, appName, timeInfo.getTitle());
        }

        message.setTitle(title);
        message.setRefId(MessageManager.randomId());
        message.setGroupId(getGroupNumber());

        Utility.fillSenderInfo(message);
        fillMessageInfo(message);

        // The start and end of the confirmed week are sent as GMT strings tagged start and end.
        List<MsgTime> msgTimeList = new ArrayList<>();
        MsgTime mt = new MsgTime();
        mt.setType("start");
        mt.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), timeInfo.getStartDate()));
        msgTimeList.add(mt);
        mt = new MsgTime();
        mt.setType("end");
        mt.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), timeInfo.getEndDate()));
        msgTimeList.add(mt);
        message.setTimes(msgTimeList);


        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);

        // With media, the message waits in pendingMessage for uploadMedia; without media it is
        // saved at once and the reply arrives in onRequestResponse.
        List<Media> medias = message.getMedias();
        if (medias != null && !medias.isEmpty()) {
            pendingMessage = message;
            uploadMedia();
        } else {
            MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
            manager.saveMessage(message, getCurrentUserId(), new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        weekPicker.dismiss();
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        if (requestId != 1026) {
            if (requestId != 1047) {
                super.onRequestResponse(response);
            } else {
                BaseResp resp = (BaseResp) response.getData();
                // A failed check shows the server message and clears timeInfo, so an earlier
                // accepted week can no longer be sent.
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    timeInfo = null;
                    return;
                }
                DutyTime time = (DutyTime) requestInfo.getData();
                if (time != null) {
                    timeInfo = time;
                    weekText.setText(StringUtils.emptyIfNull(timeInfo.getTitle()));
                }
            }
        } else {
            // On a save reply, success finishes with an empty result intent; failure shows the
            // server message and stores the current time in lastSendTime.
            dismissProgress();
            MessageResp resp = (MessageResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                lastSendTime = System.currentTimeMillis();
            } else {
                setResultAndFinish(new Intent());
            }
        }
    }

    @Override
    protected int getHintRes() {
        return R.string.week_plan;
    }

    @Override
    public void onCancel() {
        if (weekPicker != null) {
            weekPicker.hide();
        }
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.please_week_plan;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }
}
