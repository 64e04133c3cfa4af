/*
 * Asks the server whether a live session may start, then runs a main-thread countdown that warns
 * near the time limit and ends the live when the limit is reached. startLive clears any running
 * ticks and sends the request; onResponse reads the limit, the checkOpen flag and the distance to
 * start. It then either reports not-allowed to the listener or shows a prompt whose positive
 * button calls startTiming. startTiming records the start time and arms a 10-second tick that
 * compares elapsed minutes with the limit.
 */
package cn.soldalix.architecture.live;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VideoMeetingLogic;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.Date;

public class LiveTimeLimitManager implements Response.ResponseListener {

    private MessageDialog limitDialog; // 未开启计时, 提示
    private MessageDialog timeLimitDialog; //直播未到允许时间
    private MessageDialog timeTipDialog; //直播还有10分钟就结束的提示
    private MessageDialog finishDialog; // 直播已结束，提示
    private boolean isLimited = false; // 默认不限制

    /**
     * Compared directly with elapsed minutes in handleMessage; a value of 0 turns the finish check
     * off.
     */
    private int totalSeconds; //直播时长限制

    private Activity activity;
    private VideoMeetingLogic service;
    /**
     * Zero routes to the limit prompt or an immediate start; any other value shows the time-limit
     * prompt.
     */
    private int remainingSeconds; //距离直播开始的时长
    /**
     * Makes the limit prompt appear at most once per manager; later zero-distance responses start
     * timing directly.
     */
    private boolean limitShown = false; //是否弹出了 未开启计时的提示框
    private LiveLimitListener listener;
    /**
     * Set by startTiming and used as the base for the elapsed-minute count on each tick.
     */
    private Date startTime;

    public LiveTimeLimitManager(Activity activity) {
        this.activity = activity;
        // The service is obtained once from the Activity and reused for every request.
        this.service = VideoMeetingLogic.getInstance(this.activity);
    }

    private Activity getActivity() {
        return this.activity;
    }

    public void setListener(LiveLimitListener listener) {
        this.listener = listener;
    }

    public void startLive(String groupId, String userId, String token) {
        // Clearing pending ticks first keeps an earlier countdown from running while the new
        // request is pending.
        stopTimer();
        getService().requestLiveAble(groupId, userId, token, new WeakRefResponseListener(this));
    }

    public VideoMeetingLogic getService() {
        return service;
    }

    public boolean isLimited() {
        return isLimited;
    }

    public void startTimer() {
        // Removing any pending tick first leaves at most one queued tick of what 1.
        if (timer.hasMessages(1))
            timer.removeMessages(1);
        timer.sendEmptyMessageDelayed(1, 10 * 1000);
    }

    public void stopTimer() {
        timer.removeMessages(1);
        // Also drops every other message and callback posted to this Handler.
        timer.removeCallbacksAndMessages(null);
    }

    /**
     * Bound to the main Looper, so ticks and the dialogs they open run on the UI thread.
     */
    public Handler timer = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    removeMessages(1);
                    // Stops ticking once the Activity is finishing; no further tick is posted.
                    if (getActivity().isFinishing()) {
                        return;
                    }

                    // Elapsed minutes from startTime to now, as returned by TimeFormatUtil.
                    int diffInMinute = TimeFormatUtil.getMinuteDiff(startTime, new Date());

                    // For example, a limit of 60 at 50 elapsed minutes gives 10 and shows the tip.
                    // Only the finish branch stops scheduling the next tick.
                    if (totalSeconds - diffInMinute == 10) {
                        showTimeTipDialog();
                        sendEmptyMessageDelayed(1, 10 * 1000);
                    } else if (totalSeconds != 0 && Math.abs(totalSeconds - diffInMinute) == 0) {
                        showFinishDialog();
                    } else {
                        sendEmptyMessageDelayed(1, 10 * 1000);
                    }
                    break;
            }
        }
    };

    private void showFinishDialog() {
        // Ticks stop and the listener hears onLiveFinished before any Activity check, so the
        // callback runs even when no dialog can be shown.
        stopTimer();
        if (null != listener) {
            listener.onLiveFinished();
        }
        // dismissDialogs also nulls finishDialog, so a fresh finish dialog is built below every
        // time.
        dismissDialogs();
        if (getActivity().isFinishing()) {
            return;
        }
        if (null == finishDialog) {
            finishDialog = UIAction.createCommonDialog((Context) getActivity());
            finishDialog.setMaxProgress(R.string.current_live_finish_tip);
            finishDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppResources.getString(R.string.ok), null);
        }

        finishDialog.show();
    }

    private void showLimitDialog() {
        if (null == limitDialog) {
            limitDialog = UIAction.createCommonDialog((Context) getActivity());
            limitDialog.setMaxProgress(R.string.live_limit_tip);
            limitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppResources.getString(R.string.cancel), null);
            // Only the positive button starts timing; cancel leaves no timer running.
            limitDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppResources.getString(R.string.start),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startTiming();
                }
            });
        }
        // Lazy creation plus this isShowing check keeps repeated responses from stacking the same
        // prompt.
        if (limitDialog.isShowing()) {
            return;
        }
        limitDialog.show();
    }

    private void showTimeLimitDialog() {
        if (null == timeLimitDialog) {
            timeLimitDialog = UIAction.createCommonDialog((Context) getActivity());
            timeLimitDialog.setMaxProgress(R.string.live_time_limit_space);
            timeLimitDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppResources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming starts timing the same way the limit prompt's start button does.
                    startTiming();
                }
            });
        }
        if (timeLimitDialog.isShowing()) {
            return;
        }
        timeLimitDialog.show();
    }

    private void showTimeTipDialog() {
        if (getActivity().isFinishing()) {
            return;
        }
        if (null == timeTipDialog) {
            timeTipDialog = UIAction.createCommonDialog((Context) getActivity());
            timeTipDialog.setMaxProgress(R.string.current_live_time_tip);
            timeTipDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppResources.getString(R.string.ok), null);
        }
        // Every 10-second tick during the matching minute calls this method again, and this check
        // keeps a single tip on screen.
        if (timeTipDialog.isShowing()) {
            return;
        }
        timeTipDialog.show();
    }

    private void startTiming() {
        // A new Date resets the elapsed-minute base each time timing starts.
        startTime = new Date();
        startTimer();
        if (null != listener) {
            listener.onTimingStarted();
        }
    }

    /**
     * 关闭并释放所有提示框
     */
    public void dismissDialogs() {
        if (null != limitDialog) {
            if (limitDialog.isShowing()) {
                limitDialog.dismiss();
            }
            // Nulling each reference releases dialogs tied to this Activity; the show methods
            // rebuild them on demand.
            limitDialog = null;
        }
        if (null != timeLimitDialog) {
            if (timeLimitDialog.isShowing()) {
                timeLimitDialog.dismiss();
            }
            timeLimitDialog = null;
        }
        if (null != timeTipDialog) {
            if (timeTipDialog.isShowing()) {
                timeTipDialog.dismiss();
            }
            timeTipDialog = null;
        }
        if (null != finishDialog) {
            if (finishDialog.isShowing()) {
                finishDialog.dismiss();
            }
            finishDialog = null;
        }
    }

    @Override
    public void onResponse(Response response) {
        // Only the response whose request id is 73733 is handled here; any other id is ignored.
        if (response.getRequestInfo().getRequestId() == 73733) {
            LiveRoomResp data = (LiveRoomResp) response.getData();
            // A null body or any code other than 1 is reported to the listener as not allowed.
            if (data == null || data.getCode() != 1) {
                if (null != listener) {
                    listener.onLiveNotAllowed();
                }
                return;
            }
            // A missing limit becomes 0, which turns the finish check off.
            totalSeconds = NullSafe.intOrZero(data.getLiveTimeLimit());
            String checkOpen = data.getCheckOpen();
            // Only checkOpen equal to "1" enables limiting; any other value reports not-allowed
            // and shows no prompt.
            isLimited = "1".equals(checkOpen);
            remainingSeconds = NullSafe.intOrZero(data.getDistanceLiveStart());
            if (!isLimited) {
                if (null != listener) {
                    listener.onLiveNotAllowed();
                }
                return;
            }
            // With zero distance the first response shows the limit prompt, and later ones start
            // timing at once.
            if (remainingSeconds == 0) {
                if (!limitShown) {
                    limitShown = true;
                    showLimitDialog();
                } else {
                    //提示框已弹出过，直接开始计时
                    startTiming();
                }
                return;
            }
            // A nonzero distance shows the time-limit prompt, whose OK button also starts timing.
            showTimeLimitDialog();
        }
    }


    /**
     * onLiveFinished is called from the main-looper Handler just before the finish dialog is
     * shown.
     */
    public interface LiveLimitListener {
        void onLiveFinished();

        void onTimingStarted();

        void onLiveNotAllowed();
    }
}
