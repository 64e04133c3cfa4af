/*
 * Plays a live video broadcast tied to one group message, using the application's AppBridge for
 * the real-time channel. The arguments give the message id, the group number, a role and checkMsg.
 * With checkMsg set, refreshLiveState reads the stored message, parses its time window and joins
 * the channel only while the window is open. Without it, the role decides whether this device
 * publishes (1) or shows remote video (2). RtcCallback events are filtered and turned into
 * Messages for handleMessage, which swaps the placeholder liveView for a video surface. A Timer
 * posts a tick every second so the elapsed time text updates through the same handler.
 */
package cn.soldalix.groups.ui.fragment;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.PeriodInfo;
import cn.soldalix.groups.rtc.AppBridge;
import cn.soldalix.groups.rtc.RtcCallback;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@FragmentName("ChannelFragment")
public class LiveChannelFragment extends BaseFragment implements View.OnClickListener, Handler.Callback, RtcCallback {

    private ScaleFixedImageView liveIcon;
    private TextView liveValue;
    private ImageView liveSmallIcon;
    private FrameLayout userLocalView;


    /**
     * Placeholder shown when no video is playing; it is swapped against userLocalView and timeView
     * throughout.
     */
    private View liveView;
    private String msgId;
    private String groupNumber;
    /**
     * Record whose author is treated as the broadcaster; it is set only at the end of a full
     * refreshLiveState pass and is never set when checkMsg is false.
     */
    private ContentQueries.ContentRecord liveRecord;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.channel_activity, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            msgId = args.getString("msg_id");
            groupNumber = args.getString("group_number");
            args.getString("group_id");
            // Defaults to 0; role 1 publishes local video, and role 2 accepts remote decode and
            // offline events, both only when checkMsg is false.
            role = args.getInt("role", 0);
            checkMsg = args.getBoolean("check_msg", true);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        liveView = view.findViewById(R.id.live_view);
        liveIcon = (ScaleFixedImageView) view.findViewById(R.id.live_icon);
        liveSmallIcon = (ImageView) view.findViewById(R.id.live_small_icon);
        liveValue = (TextView) view.findViewById(R.id.live_value);
        userLocalView = (FrameLayout) view.findViewById(R.id.user_local_view);
        // The video container uses LiveClickListener, so taps toggle previewLayout rather than
        // going to this fragment's onClick.
        userLocalView.setOnClickListener(new LiveClickListener());
        timeView = (FrameLayout) view.findViewById(R.id.time_view);
        timeText = (TextView) view.findViewById(R.id.time);
    }

    /**
     * Handler codes: 3 comes from onUserJoined and is ignored, and 4 is the once-per-second timer
     * tick.
     */
    static final int MSG_USER_REMOTE_VIDEO_DECODE = 1;
    static final int MSG_EXIT = 2;
    /**
     * Routes every posted message to handleMessage on the looper of the thread that constructs the
     * fragment.
     */
    private Handler handler = new Handler(this);
    /**
     * Elapsed seconds, incremented on each tick and reset to 0 by stopTimer.
     */
    private int seconds = 0;

    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            return false;
        }
        boolean ret = false;
        switch (msg.what) {
            case MSG_USER_REMOTE_VIDEO_DECODE: {
                Integer uid = (Integer) msg.obj;
                // A missing uid or a uid of 0 is dropped before any view changes.
                if (uid == null || uid == 0) {
                    break;
                }

                if (userLocalView == null) {
                    break;
                }
                // Clearing first means a repeated decode event replaces the surface instead of
                // stacking a second one.
                userLocalView.removeAllViews();
                AppBridge appBridge = ((MGApp) (getActivity().getApplication())).getDataStore();
                if (appBridge == null) {
                    break;
                }
                userLocalView.setVisibility(View.VISIBLE);
                timeView.setVisibility(View.VISIBLE);
                startTimer();
                if (liveView != null) {
                    liveView.setVisibility(View.GONE);
                }
                final SurfaceView surface = appBridge.createRendererView(getActivity());
                surface.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                surface.setOnClickListener(new LiveClickListener());
                userLocalView.addView(surface, new FrameLayout.LayoutParams(-1, -1));
                appBridge.enableVideo();
                // A negative result is treated as failure; the call is retried once after 500 ms,
                // and the retry's result is not checked.
                if (appBridge.setupRemoteVideo(surface, uid) < 0) {
                    // retry once the view has been laid out
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }
                            appBridge.setupRemoteVideo(surface, uid);
                            surface.invalidate();
                        }
                    }, 500);
                }
                break;
            }
            case MSG_EXIT:
                // The broadcaster went offline: the timer stops, which resets seconds, the video
                // views are cleared and hidden, and the placeholder returns.
                showShortToast(R.string.live_end);
                stopTimer();
                if (userLocalView != null) {
                    userLocalView.removeAllViews();
                    userLocalView.setVisibility(View.GONE);
                    timeView.setVisibility(View.GONE);
                }

                if (liveView != null) {
                    liveView.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                break;
            case 4:
                // The counter is incremented before it is shown, and hours appear only from 3600
                // on: 75 gives "01:15" and 3725 gives "1:02:05".
                ++seconds;
                if (seconds >= 3600) {
                    timeText.setText(String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60));
                } else {
                    timeText.setText(String.format("%02d:%02d", seconds % 3600 / 60, seconds % 60));
                }
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Leaves the channel first, then lets the activity handle back navigation.
     */
    public void exitLive() {
        AppBridge appBridge = ((MGApp) (getActivity().getApplication())).getDataStore();
        if (appBridge != null) {
            appBridge.leaveChannel();
        }
        getActivity().onBackPressed();
    }

    private boolean checkMsg = true;
    private int role = 0;

    @Override
    public void onResume() {
        super.onResume();
        AppBridge appBridge = ((MGApp) (getActivity().getApplication())).getDataStore();
        if (appBridge == null) {
            return;
        }
        appBridge.unmuteRemote();
    }

    /**
     * Early returns in checkMsg mode hide the placeholder without joining: a missing record (which
     * also finishes the screen), empty content, unparsable PeriodInfo, or unparsable begin or end
     * times. When the window is not open, the placeholder shows either the start time or the ended
     * text, and the method returns before joining.
     */
    private void refreshLiveState() {
        ContentQueries.ContentRecord record = null;
        if (checkMsg) {
            Uri messageUri = MessageManager.buildMessageUri(groupNumber);
            record = ContentQueries.ContentRecord.query(getActivity(), messageUri, msgId, getCurrentUserId());
            if (record == null) {
                finishCurrent();
                liveView.setVisibility(View.GONE);
                return;
            }
            liveView.setVisibility(View.VISIBLE);

            String content = record.getContent();
            if (StringUtils.isEmpty(content)) {
                liveView.setVisibility(View.GONE);
                return;
            }
            PeriodInfo info = PeriodInfo.parseJson(content);
            if (info == null) {
                liveView.setVisibility(View.GONE);
                return;
            }
            final FragmentActivity context = getActivity();
            Date beginTime = TimeFormatUtil.parseGmtTime(context, info.getBeginTime());
            Date endTime = TimeFormatUtil.parseGmtTime(context, info.getEndTime());
            if (beginTime == null || endTime == null) {
                liveView.setVisibility(View.GONE);
                return;
            }
            boolean liveing = false;
            liveIcon.setBackgroundResource(R.drawable.bg_video_item);
            liveIcon.setOnClickListener(new LiveClickListener());
            liveSmallIcon.setOnClickListener(new LiveClickListener());
            String beginTimeStr = TimeFormatUtil.formatChineseDateTimeWeek(context, beginTime);
            Date now = new Date();
            if (now.before(beginTime)) {
                liveSmallIcon.setBackgroundResource(R.drawable.ico_wait);
                liveValue.setText(StringUtils.emptyIfNull(beginTimeStr));
            } else if (!endTime.before(now)) {
                liveSmallIcon.setBackgroundResource(R.drawable.ico_play);
                liveValue.setText(getLiveTitle());
                liveing = true;
            } else {
                liveSmallIcon.setBackgroundResource(R.drawable.ico_play);
                liveValue.setText(getString(R.string.live_end_fmt, beginTimeStr));
            }
            if (!liveing) {
                userLocalView.setVisibility(View.GONE);
                timeView.setVisibility(View.GONE);
                liveView.setVisibility(View.VISIBLE);
                return;
            }

        } else {
            liveView.setVisibility(View.VISIBLE);
            liveIcon.setBackgroundResource(R.drawable.bg_video_item);
            liveIcon.setOnClickListener(new LiveClickListener());
            liveSmallIcon.setOnClickListener(new LiveClickListener());
            liveSmallIcon.setBackgroundResource(R.drawable.ico_play);
            liveValue.setText(getLiveTitle());

        }
        // Reached only while the window is open, or always when checkMsg is false.
        userLocalView.setVisibility(View.VISIBLE);
        if (initLiveSdk()) {
            boolean local = false;
            // This device publishes when its user wrote the record (checkMsg mode) or when role is
            // 1.
            if (checkMsg) {
                if (record != null) {
                    local = StringUtils.isEqual(getCurrentUserId(), record.getUserId());
                }
            } else {
                if (role == 1) {
                    local = true;
                } else {
                    local = false;
                }
            }


            AppBridge appBridge = ((MGApp) (getActivity().getApplication())).getDataStore();
            if (appBridge == null) {
                return;
            }
            appBridge.setLocalVideoAndAudio(local, false);

            // The publisher shows its own preview and starts the timer at once; viewers wait for
            // onFirstRemoteVideoDecoded before showing video.
            if (local) {
                attachSurfaceView();
                liveView.setVisibility(View.GONE);
                startTimer();
                timeView.setVisibility(View.VISIBLE);
            }

            // Every device that gets this far joins the channel, whether or not it publishes.
            notifyLiveStart();
        }


        // Assigned last, so callbacks that check liveRecord in checkMsg mode return early until
        // this line runs.
        liveRecord = record;
    }

    /**
     * Initializes the bridge with the application context and this fragment as the callback
     * target. It reports success via isInitialized and shows a toast when that is false.
     */
    private boolean initLiveSdk() {
        AppBridge appBridge = ((MGApp) (getActivity().getApplication())).getDataStore();
        if (appBridge == null) {
            return false;
        }
        appBridge.init(getActivity().getApplicationContext(), this, "YOUR_LIVE_APP_ID");
        boolean suc = appBridge.isInitialized();
        if (!suc) {
            showShortToast(R.string.init_live_fail);
        }
        return suc;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the microphone permission, and the screen finishes if the user cancels.
        PermissionManager permissionManager = PermissionManager.getInstance();
        permissionManager.setFinishOnCancel(true);
        permissionManager.requestPermissions(this, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Builds the local preview surface only once per view; onDestroyView nulls surfaceView, so a
     * recreated view gets a fresh surface.
     */
    private void attachSurfaceView() {
        AppBridge appBridge;
        if (surfaceView == null) {
            appBridge = ((MGApp) (getActivity().getApplication())).getDataStore();
            if (appBridge == null) {
                return;
            }
            surfaceView = appBridge.createRendererView(getActivity());
            surfaceView.setOnClickListener(new LiveClickListener());
            userLocalView.addView(surfaceView, new FrameLayout.LayoutParams(-1, -1));
            appBridge.enableVideo();
            appBridge.previewLocalVideo(surfaceView);
            surfaceView.setTag(Integer.valueOf(0));
        }
    }


    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        // Also drops queued ticks, so a tick already posted cannot advance the counter after the
        // reset.
        handler.removeMessages(4);
        seconds = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppBridge appBridge = ((MGApp) (getActivity().getApplication())).getDataStore();
        if (appBridge == null) {
            return;
        }
        appBridge.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        surfaceView = null;
        AppBridge appBridge = ((MGApp) (getActivity().getApplication())).getDataStore();
        if (appBridge == null) {
            return;
        }
        // Leaves the channel only if the bridge was initialized.
        if (appBridge.isInitialized()) {
            appBridge.leaveChannel();
        }
        stopTimer();
    }

    @Override
    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {

    }

    @Override
    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {

    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        // In checkMsg mode the event is forwarded only when this user is not the broadcaster and
        // the uid matches the record's author (for example, record user "1001" and uid 1001).
        // Otherwise it is forwarded only for role 2.
        if (checkMsg) {
            if (liveRecord == null) {
                return;
            }
            if (StringUtils.isEqual(liveRecord.getUserId(), getCurrentUserId())) {
                return;
            }
            if (!StringUtils.isEqual(liveRecord.getUserId(), String.valueOf(uid))) {
                return;
            }
        } else {
            if (role != 2) {
                return;
            }
        }
        Message obtainMessage = handler.obtainMessage();
        obtainMessage.what = MSG_USER_REMOTE_VIDEO_DECODE;
        obtainMessage.obj = uid;
        handler.sendMessage(obtainMessage);
    }

    private SurfaceView surfaceView;

    @Override
    public void onUserJoined(int uid, int elapsed) {
        // Posts code 3, which handleMessage ignores.
        Message obtainMessage = handler.obtainMessage();
        obtainMessage.what = 3;
        obtainMessage.obj = uid;
        handler.sendMessage(obtainMessage);
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        // Uses the same filter as onFirstRemoteVideoDecoded, so only the broadcaster's departure
        // ends playback here.
        if (checkMsg) {
            if (liveRecord == null) {
                return;
            }
            if (StringUtils.isEqual(liveRecord.getUserId(), getCurrentUserId())) {
                return;
            }
            if (!StringUtils.isEqual(liveRecord.getUserId(), String.valueOf(uid))) {
                return;
            }
        } else {
            if (role != 2) {
                return;
            }
        }
        Message obtainMessage = handler.obtainMessage();
        obtainMessage.what = MSG_EXIT;
        obtainMessage.obj = uid;
        handler.sendMessage(obtainMessage);
    }

    @Override
    public void onError(int err) {

    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        AppBridge appBridge = ((MGApp) (getActivity().getApplication())).getDataStore();
        if (appBridge == null) {
            return;
        }
        appBridge.unmuteRemote();
    }

    @Override
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {

    }

    @Override
    public void onConnectionLost() {

    }

    @Override
    public void onConnectionInterrupted() {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // The live state is rebuilt from this permission callback.
        refreshLiveState();
    }

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Cancels any previous timer before starting, so at most one ticks at a time. The first tick
     * comes after 1 s, then one every second. Ticks run on the Timer thread and only post
     * messages, so the view updates happen in handleMessage.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = handler.obtainMessage();
                message.what = 4;
                // handleMessage ignores this value and uses the seconds field instead.
                message.obj = seconds;
                handler.sendMessage(message);
            }
        };
        timer.schedule(timerTask, 1000, 1000);
    }

    @Override
    public void setRemoteMuted(boolean muted) {
        AppBridge appBridge = ((MGApp) (getActivity().getApplication())).getDataStore();
        if (appBridge == null) {
            return;
        }
        if (muted) {
            userLocalView.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
            liveView.setVisibility(View.VISIBLE);
        } else {
            userLocalView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.VISIBLE);
            liveView.setVisibility(View.GONE);
        }
        appBridge.setSpeakerMute(muted);
    }

    private TextView timeText;
    private FrameLayout timeView;

    /**
     * Toggles the externally supplied previewLayout and hides the keyboard; it does nothing until
     * setPreviewLayout has been called.
     */
    private class LiveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (previewLayout == null) {
                return;
            }
            KeyboardUtils.hideSoftInput(getActivity(), getView());
            previewLayout.setVisibility(previewLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.live_icon:
            case R.id.live_small_icon:
            case R.id.user_local_view:
                if (previewLayout == null) {
                    return;
                }
                previewLayout.setVisibility(previewLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private FrameLayout previewLayout;

    public void setPreviewLayout(FrameLayout previewLayout) {
        this.previewLayout = previewLayout;
    }

    protected String getGroupNumber() {
        return groupNumber;
    }

    protected CharSequence getLiveTitle() {
        return getString(R.string.liveing_title);
    }

    protected String getMsgId() {
        return msgId;
    }

    /**
     * 加入当前消息对应的直播频道
     */
    private void notifyLiveStart() {
        AppBridge appBridge = ((MGApp) (getActivity().getApplication())).getDataStore();
        if (appBridge == null) {
            return;
        }
        // The message id is the channel name, so every device opening the same message meets in
        // one channel. parseInt throws NumberFormatException if the current user id is not
        // numeric.
        appBridge.joinChannel("YOUR_LIVE_APP_ID", msgId, "", Integer.parseInt(getCurrentUserId()));
    }

    /**
     * 释放资源
     */
    public void releaseLive() {
        // Leaves the channel only when this user authored the record; it does nothing when
        // liveRecord is null, which is always the case when checkMsg is false.
        if (liveRecord == null) {
            return;
        }
        if (!StringUtils.isEqual(liveRecord.getUserId(), getCurrentUserId())) {
            return;
        }
        AppBridge appBridge = ((MGApp) (getActivity().getApplication())).getDataStore();
        if (appBridge == null) {
            return;
        }
        appBridge.leaveChannel();
    }
}
