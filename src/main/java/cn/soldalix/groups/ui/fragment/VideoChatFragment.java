/*
 * Runs a one-to-one audio or video call started from an IM call message passed as JSON in the
 * arguments. onActivityCreated parses the call's session info, works out whether this side is
 * calling or being called, loads the peer's name and avatar and asks for microphone and camera
 * permissions. After that, timed handler messages drive ringing, the busy notice, the no-answer
 * timeout and the call clock. The RTC bridge reports the peer joining through onUserJoined, which
 * marks the call connected and starts the clock. Call status goes out as type "1009" messages. A
 * broadcast receiver closes the screen when the peer sends a cancel, reject or end status for the
 * same session.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.content.ClassTreeContract.ImUris;
import cn.soldalix.groups.logic.content.ContentQueries.MessageRecord2;
import cn.soldalix.groups.logic.content.ContentQueries.PersonNameQuery;
import cn.soldalix.groups.logic.content.ContentQueries.WorkUnitRecord;
import cn.soldalix.groups.logic.transport.data.LiveInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.rtc.AppBridge;
import cn.soldalix.groups.rtc.RtcCallback;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.RemoteServiceHelper;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import io.agora.rtc.RtcEngine;

import java.util.List;

@FragmentName("VideoChatFragment")
public class VideoChatFragment extends BaseFragment implements View.OnClickListener, Selectable, Handler.Callback,
        RtcCallback {

    /**
     * Handler message codes. 1 ticks the call clock every second. 2 polls every 500 ms to stop the
     * ringtone. 3 shows the busy text 30 s after dialing. 4 gives up 90 s after the call UI
     * starts.
     */
    private static final int HANDLE_MEDIA_MESSAGE = 1;
    private static final int HANDLE_MEDIA_SEND_CALL = 2;
    private static final int HANDLE_MEDIA_BUSY = 3;
    private static final int HANDLE_MEDIA_NO_ANSWER = 4;

    private TextView callTimeView;

    private TextView usernameView;
    private ImageView avatarView;
    private TextView statusView;
    private ImageView answerButton;

    private View imagesView;
    private FrameLayout userImageContainer;
    private FrameLayout myImageContainer;
    private SurfaceView remoteView;
    private SurfaceView localView;

    /**
     * Toggled by each tap on the local container; it records which surface currently shows which
     * stream.
     */
    private boolean swapped;
    /**
     * Set in loadPeerInfo when the current user sent the call message, which means this side is
     * calling.
     */
    private boolean outgoing;
    /**
     * Set once, on the first remote join. It stops the busy and no-answer handling and picks
     * status "4" in endCall.
     */
    private boolean connected;
    /**
     * Set when the callee taps answer. An incoming call that was never answered ends with status
     * "3".
     */
    private boolean answered;
    /**
     * True when the fragment is recreated from saved state. Every lifecycle step then finishes or
     * returns early, so no second call is set up.
     */
    private boolean restored;
    private Long peerId;
    /**
     * Live id from the call message's JSON. Incoming status broadcasts are matched against it.
     */
    private String sessionId;

    /**
     * True when the message extension is "LIVE", compared without case, meaning a video call. When
     * false, no video surfaces are created and showCallUi stops after hiding the call type label.
     */
    private boolean live;

    private Message message;

    private MediaPlayer ringtone;
    private Handler handler;

    private ChatMessageReceiver receiver;

    private DisplayImageOptions displayOptions;

    @Override
    public void onPermissionsDenied(int result, List<String> permissions) {
        super.onPermissionsDenied(result, permissions);
        // The call only starts ringing or joining once both permissions are granted. When one of
        // them is refused, onPermissionsGranted ends the call instead.
        if (PermissionManager.hasPermissions(getActivity(), "android.permission.RECORD_AUDIO", "android.permission.CAMERA")) {
            initCallUi();
        }
    }

    @Override
    public void onPermissionsGranted(int result, List<String> permissions) {
        super.onPermissionsGranted(result, permissions);
        endCall();
    }

    /**
     * Passed unchanged as the third argument of setCallMode.
     */
    protected int popFragment() {
        return 55;
    }

    protected boolean finishActivity() {
        return true;
    }

    @Override
    public void onConnectionInterrupted() {
    }

    @Override
    public void onConnectionLost() {

    }

    protected void setStatusText(String text) {
        statusView.setText(text);
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    protected boolean shouldAdjustNotch() {
        return false;
    }

    /**
     * Hides the call type label on every connect. Only for video calls does it go on to reveal
     * both video containers, hide the avatar and, since finishActivity returns true, hide the
     * username.
     */
    protected void showCallUi() {
        callTimeView.setVisibility(View.GONE);

        if (!live) {
            return;
        }
        if (imagesView != null) {
            imagesView.setVisibility(View.VISIBLE);
        }
        myImageContainer.setVisibility(View.VISIBLE);
        userImageContainer.setVisibility(View.VISIBLE);
        avatarView.setVisibility(View.GONE);

        if (finishActivity()) {
            usernameView.setVisibility(View.GONE);
        }
    }

    private void initCallUi() {
        // Caller: set up the bridge, join the channel, ring, and show the busy text after 30 s.
        // Callee: show the answer button and start ringing after 1 s. Both arm the 90 s no-answer
        // timeout. For example, if no one joins an outgoing call, the busy text appears at 30 s
        // and endCall sends status "2" at 90 s.
        if (outgoing) {
            statusView.setText(R.string.video_chat_connecting);
            joinChannel(true);
            sendInvite();
            playRingtone();
            handler.sendEmptyMessageDelayed(HANDLE_MEDIA_BUSY, 1000 * 30);
        } else {
            answerButton.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    if (myImageContainer.getVisibility() == View.VISIBLE) {
                        // 如果已经在播音了，就不重复响铃
                        return;
                    }
                    playRingtone();
                }
            }, 1000);
        }
        handler.sendEmptyMessageDelayed(HANDLE_MEDIA_NO_ANSWER, 1000 * 90);

        callTimeView.setText(live ? R.string.im_footer_panel_video_chat : R.string.im_footer_panel_audio_chat);
    }

    /**
     * Any earlier player is released before a new looping one is created, so only one ringtone
     * plays at a time. Setup failures are only logged.
     */
    private void playRingtone() {
        if (ringtone != null) {
            ringtone.reset();
            ringtone.release();
        }
        ringtone = new MediaPlayer();
        try
        {
            ringtone.setDataSource(getActivity(),
                    Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131623948"));
            ringtone.setAudioStreamType(AudioManager.STREAM_MUSIC);
            ringtone.setLooping(true);
            ringtone.prepare();
            ringtone.start();
            // Starts the poll that stops ringing once the local video container becomes visible.
            handler.sendEmptyMessageDelayed(HANDLE_MEDIA_SEND_CALL, 500);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("VideoChatFragment", "playMusic error", e);
        }
    }

    private void stopRingtone() {
        if (handler != null) {
            // Code 2 is HANDLE_MEDIA_SEND_CALL. Removing it ends the polling loop that
            // playRingtone started.
            handler.removeMessages(2);
        }
        if (ringtone != null) {
            ringtone.reset();
            ringtone.release();
            ringtone = null;
        }
    }

    private void sendCallMessage(String result) {
        // Status message to the peer. Extension and message JSON are copied from the original call
        // message, so the peer's receiver finds the same live id and can match the session.
        Message m = new Message();
        Utility.fillSenderInfo(m);
        m.setType("1009");
        m.setUserId(peerId);
        m.setRefId(MessageManager.randomId());
        m.setAction(result);
        m.setExtension(message.getExtension());
        m.setMsgJson(message.getMsgJson());
        // Only an end status carries content: the milliseconds since the peer joined. For example,
        // joining at uptime 10,000 ms and ending at 75,000 ms gives "65000".
        m.setContent("4".equals(result)
                ? String.valueOf(SystemClock.uptimeMillis() - MGApp.getTimeOffset())
                : "");

        try {
            String msgJson = m.toJsonString();
            RemoteServiceHelper.sendRemote(0L,  null, null, null,
                    getCurrentUserId(), msgJson, false);
        } catch (Exception e) {
            showShortToast(R.string.action_failed);
        }
    }

    private void addLocalView() {
        if (!live) {
            return;
        }
        // A null bridge means there is no RTC engine to draw into, so no surface is created.
        AppBridge appBridge = ((MGApp) getActivity().getApplication()).getDataStore();
        if (appBridge == null) {
            return;
        }
        localView = appBridge.createRendererView(getActivity());
        myImageContainer.addView(localView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // The current user id must be numeric; Integer.parseInt throws NumberFormatException
        // otherwise.
        appBridge.setupLocalVideoWithMode(localView, 3, Integer.parseInt(getCurrentUserId()));
    }

    private void addRemoteView() {
        if (!live) {
            return;
        }
        AppBridge appBridge = ((MGApp) getActivity().getApplication()).getDataStore();
        if (appBridge == null) {
            return;
        }
        remoteView = appBridge.createRendererView(getActivity());
        userImageContainer.addView(remoteView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The peer's Long id is narrowed to int with intValue, the same way as in the swap
        // handler.
        appBridge.setupRemoteVideoWithMode(remoteView, 3, peerId.intValue());
    }

    private void endCall() {
        // Outgoing and not connected gives "2". Incoming and not answered gives "3". Anything else
        // gives "4"; for example, a caller whose peer has joined hangs up with "4".
        String status = outgoing && !connected ?
                // 取消
                "2":
                // 挂断
                (!outgoing && !answered ?
                        // 拒绝
                        "3"
                        :
                        // 结束
                        "4"
                );

        // The status is sent before leaving the channel and closing, so the peer is told even
        // though the screen is going away.
        sendCallMessage(status);
        AppBridge appBridge = ((MGApp) getActivity().getApplication()).getDataStore();
        if (appBridge != null) {
            appBridge.leaveChannel();
        }
        stopRingtone();
        finishCurrent();
    }

    /**
     * Only initializes the bridge and sets the call mode; the channel itself is joined in
     * sendInvite. The caller passes true for the stream flag and the callee passes false.
     */
    private void joinChannel(boolean isBigStream) {
        AppBridge appBridge = ((MGApp) getActivity().getApplication()).getDataStore();
        if (appBridge == null) {
            return;
        }
        appBridge.init(getActivity(), this, "YOUR_AGORA_APP_ID");
        appBridge.setCallMode(live, isBigStream, popFragment(), false);
    }

    private void sendInvite() {
        AppBridge appBridge = ((MGApp) getActivity().getApplication()).getDataStore();
        if (appBridge == null) {
            return;
        }
        // The channel name is the call message's id, and the local uid is the numeric current user
        // id.
        appBridge.joinChannel("YOUR_AGORA_APP_ID", String.valueOf(message.getId()), "",
                Integer.parseInt(getCurrentUserId()));
    }

    /**
     * Returns true when the screen is already closing: no message JSON, JSON that does not parse
     * to a LiveInfo, an empty live id or no sender id. The caller must stop setting up the call in
     * that case.
     */
    private boolean prepareCall() {
        live = "LIVE".equalsIgnoreCase(message.getExtension());
        String msgJson = message.getMsgJson();
        LiveInfo li = null;
        if (!StringUtils.isEmpty(msgJson)) {
            li = LiveInfo.fromJson(msgJson);
        }
        if (li == null) {
            finishCurrent();
            return true;
        }
        sessionId = li.getLiveId();
        if (StringUtils.isEmpty(sessionId) || li.getLiveFromUserId() == null) {
            finishCurrent();
            return true;
        }
        return false;
    }

    private boolean loadPeerInfo() {
        String uid = getCurrentUserId();
        Long otherId;
        String fromName;
        String fromAvatar;
        // Call direction comes from the message sender. When the sender is the current user, the
        // peer is the recipient and the name and avatar come from local lookups; otherwise they
        // come from the message itself.
        if (StringUtils.equals(String.valueOf(message.getFromUserId()), uid)) {
            outgoing = true;
            Long toId = message.getToUserId();
            // The person name is tried first and the work-unit name is the fallback. The avatar
            // comes only from the work-unit record.
            fromName = PersonNameQuery.getPersonName(getActivity(), String.valueOf(toId), uid);
            WorkUnitRecord wor = WorkUnitRecord.findByWuId(getActivity(), String.valueOf(toId), uid);
            fromAvatar = null;
            if (wor != null) {
                if (fromName == null) {
                    fromName = wor.getWuName();
                }
                fromAvatar = wor.getWuAvatar();
            }
            otherId = toId;
        } else {
            otherId = message.getFromUserId();
            fromName = message.getFromUserName();
            fromAvatar = message.getFromUserAvatar();
        }
        // When MessageRecord2.existsWithJson finds a record for this peer and session id, the
        // screen closes without ringing.
        if (MessageRecord2.existsWithJson(getActivity(), ImUris.imUri, String.valueOf(otherId), sessionId, getCurrentUserId())) {
            finishCurrent();
            return true;
        }
        peerId = otherId;
        if (fromName != null) {
            usernameView.setText(fromName);
        }
        if (!StringUtils.isEmpty(fromAvatar)) {
            // Avatar options: a circular crop, with the default avatar shown while loading, for an
            // empty URI and on failure.
            DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
            builder.resetViewBeforeLoading(true);
            builder.cacheInMemory(true);
            builder.considerExifParams(true);
            builder.imageScaleType(ImageScaleType.EXACTLY);
            builder.showImageOnLoading(R.drawable.ic_avatar_def);
            builder.showImageForEmptyUri(R.drawable.ic_avatar_def);
            builder.showImageOnFail(R.drawable.ic_avatar_def);

            builder.postProcessor(new ImageLoaderUtils.CircleBitmapProcessor(true));
            displayOptions = builder.build();
            ImageLoaderUtils.displayImageOrPlaceholder(avatarView,
                    UrlHelper.ApiUrls.getFullUrl(fromAvatar),
                    displayOptions, null, R.drawable.ic_avatar_def);
        } else {
            avatarView.setImageResource(R.drawable.ic_avatar_def);
        }
        return false;
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        // Delayed messages can fire after the fragment is detached. They are dropped so they do
        // not touch views.
        if (!isAdded()) {
            return false;
        }
        switch (msg.what) {
            case HANDLE_MEDIA_MESSAGE: {
                // Reschedules itself first, so the clock ticks until onDestroyView clears the
                // handler. Minutes are not capped: 125 s shows "02:05" and 3,725 s shows "62:05".
                handler.sendEmptyMessageDelayed(HANDLE_MEDIA_MESSAGE, 1000);
                long nowTime = SystemClock.uptimeMillis();
                int time = (int) ((nowTime - MGApp.getTimeOffset()) / 1000);


                int minute = time / 60;
                int sec = time % 60;
                String mm = String.format("%02d", minute), ss = String.format("%02d", sec);
                setStatusText(mm + ":" + ss);
                return true;
            }
            case HANDLE_MEDIA_SEND_CALL: {
                // The local container only becomes visible through showCallUi on a video call.
                // Until then, this re-posts itself every 500 ms, unless stopRingtone removes it.
                if (myImageContainer.getVisibility() == View.VISIBLE) {
                    // 开始通话, 停止播放响铃音乐
                    stopRingtone();
                } else {
                    handler.sendEmptyMessageDelayed(HANDLE_MEDIA_SEND_CALL, 500);
                }
                return true;
            }
            case HANDLE_MEDIA_BUSY: {
                // Only changes the text; the call keeps waiting until the 90 s timeout.
                if (!connected) {
                    statusView.setText(R.string.video_chat_busy);
                }
                return true;
            }
            case HANDLE_MEDIA_NO_ANSWER: {
                // An unconnected caller ends with a status message. A callee who never answered
                // just closes without sending anything.
                if (outgoing) {
                    if (!connected) {
                        endCall();
                    }
                } else if (!answered) {
                    finishCurrent();
                }
                return true;
            }

        }
        return false;
    }

    /**
     * Replies with status "5" to the sender of the call message in the intent. It ignores missing
     * or unparseable JSON and messages sent by the current user, and send failures are silent.
     */
    public void rejectCall(Intent intent) {
        String jsonString = intent.getStringExtra("json_string");
        if (StringUtils.isEmpty(jsonString)) {
            return;
        }
        Message message = Message.fromJsonString(jsonString);
        if (message == null) {
            return;
        }
        Long fromId = message.getFromUserId();
        if (fromId == null || StringUtils.equals(getCurrentUserId(), String.valueOf(fromId))) {
            return;
        }
        Message m = new Message();
        Utility.fillSenderInfo(m);
        m.setType("1009");
        m.setUserId(fromId);
        m.setRefId(MessageManager.randomId());
        m.setAction("5");
        m.setExtension(message.getExtension());
        m.setMsgJson(message.getMsgJson());
        m.setContent("");

        try {
            String msgJson = m.toJsonString();
            RemoteServiceHelper.sendRemote(0L, null, null, null,
                    getCurrentUserId(), msgJson, false);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters here. Restored or message-less screens close first. The handler and
        // receiver exist before loadPeerInfo can close the screen, and onDestroyView releases them
        // either way. Permissions are requested last.
        if (restored) {
            finishCurrent();
            return;
        }
        if (message == null) {
            finishCurrent();
            return;
        }
        if (prepareCall()) {
            return;
        }

        handler = new Handler(this);
        receiver = new ChatMessageReceiver();
        IMManager.registerStatusReceiver(getActivity(), receiver);

        if (loadPeerInfo()) {
            return;
        }

        PermissionManager pm = PermissionManager.getInstance();
        // When the permission dialog is cancelled, the activity is finished.
        pm.setFinishOnCancel(true);
        pm.requestPermissions(this, "android.permission.RECORD_AUDIO", "android.permission.CAMERA");
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored fragment leaves all view fields null. The other lifecycle methods return
        // early for the same flag, so none of them reach the views.
        if (restored) {
            return;
        }

        usernameView = (TextView) view.findViewById(R.id.username);
        avatarView = (ImageView) view.findViewById(R.id.user_avatar);
        imagesView = view.findViewById(R.id.images);

        userImageContainer = (FrameLayout) view.findViewById(R.id.user_image_container);
        myImageContainer = (FrameLayout) view.findViewById(R.id.my_image_container);
        myImageContainer.setOnClickListener(this);
        statusView = (TextView) view.findViewById(R.id.status);
        answerButton = (ImageView) view.findViewById(R.id.answer);
        answerButton.setOnClickListener(this);
        view.findViewById(R.id.hangup).setOnClickListener(this);

        callTimeView = (TextView) view.findViewById(R.id.time);
    }

    @Override
    public boolean isStatusBarTranslucent() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (restored) {
            return;
        }
        // The screen stays on while the call screen is visible; onStop clears the flag even for a
        // restored fragment.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every pending tick, poll and timeout, so none of them runs against destroyed
        // views.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (receiver != null) {
            IMManager.unregisterStatusReceiver(getActivity(), receiver);
            receiver = null;
        }

        AppBridge appBridge = ((MGApp) getActivity().getApplication()).getDataStore();
        if (appBridge != null) {
            appBridge.leaveChannel();
            // After leaving the channel, the shared RTC engine is destroyed as well.
            RtcEngine.destroy();

        }
        stopRingtone();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any saved state marks the fragment restored, and the arguments are not parsed.
        if (savedInstanceState != null) {
            restored = true;
            return;
        }
        Bundle data = getArguments();
        if (data != null) {
            String jsonString = data.getString("json_string");
            if (!StringUtils.isEmpty(jsonString)) {
                message = Message.fromJsonString(jsonString);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.answer) {
            // Answering stops the ringing, sets up the bridge with the stream flag false, adds the
            // video surfaces when live, joins the channel and switches to the in-call layout.
            answerButton.setVisibility(View.GONE);
            answered = true;
            stopRingtone();
            joinChannel(false);
            addLocalView();
            addRemoteView();
            sendInvite();
            showCallUi();
        } else if (id == R.id.hangup) {
            endCall();
        } else if (id == R.id.my_image_container) {
            // Both surfaces exist only on a video call that has been answered or connected;
            // otherwise the tap does nothing.
            if (localView == null || remoteView == null) {
                return;
            }
            AppBridge appBridge = ((MGApp) getActivity().getApplication()).getDataStore();
            if (appBridge == null) {
                return;
            }
            // Swap which surface shows the local and the remote stream
            SurfaceView selfView, peerView;
            // Each tap reassigns the local and remote streams to the opposite surface and then
            // flips swapped.
            if (!swapped) {
                selfView = remoteView;
                peerView = localView;
                appBridge.setupLocalVideo(selfView, Integer.parseInt(getCurrentUserId()));
                appBridge.setupRemoteVideo(peerView, peerId.intValue());
            } else {
                selfView = localView;
                peerView = remoteView;
                appBridge.setupLocalVideo(selfView, Integer.parseInt(getCurrentUserId()));
                appBridge.setupRemoteVideo(peerView, peerId.intValue());
            }
            swapped = !swapped;
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {

    }

    @Override
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {

    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {

    }

    @Override
    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {

    }

    @Override
    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {

    }

    @Override
    public void onUserOffline(int uid, int reason) {

    }

    @Override
    public void onError(int error) {

    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        // Only the first join counts; later joins, for example after a reconnect, do not restart
        // the clock or redo the UI.
        if (connected) {
            return;
        }
        connected = true;

        // The shared time offset marks the connect moment. The clock ticks and the content of an
        // end status both measure from it.
        MGApp.setTimeOffset(SystemClock.uptimeMillis());

        if (outgoing) {
            handler.removeMessages(HANDLE_MEDIA_BUSY);
            handler.removeMessages(HANDLE_MEDIA_NO_ANSWER);

            // UI work is posted to the handler, which was created in onActivityCreated. The
            // caller's setup then runs on that thread after isAdded is checked again.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    stopRingtone();
                    addLocalView();
                    addRemoteView();
                    showCallUi();
                    AppBridge appBridge = ((MGApp) getActivity().getApplication()).getDataStore();
                    if (appBridge != null) {
                        // Local audio is explicitly unmuted for the caller once the peer is
                        // present.
                        appBridge.muteLocalAudio(false);
                    }
                    statusView.setText("00:00");
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    statusView.setText("00:00");
                }
            });
        }
        // The first tick comes 1 s after the join and replaces "00:00".
        handler.sendEmptyMessageDelayed(HANDLE_MEDIA_MESSAGE, 1000);
    }

    @Override
    public void setRemoteMuted(boolean muted) {

    }

    /**
     * Listens for IM status broadcasts while the call screen exists. It is registered in
     * onActivityCreated and unregistered in onDestroyView.
     */
    private class ChatMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (!isAdded()) {
                return;
            }

            String messageJson = intent.getStringExtra("message");
            if (StringUtils.isEmpty(messageJson)) {
                return;
            }
            Message info = Message.fromJsonString(messageJson);
            if (info == null) {
                return;
            }
            String xml = info.getMsgJson();
            LiveInfo liveInfo = null;
            if (!StringUtils.isEmpty(xml)) {
                liveInfo = LiveInfo.fromJson(xml);
            }
            if (liveInfo == null) {
                return;
            }
            // Broadcasts for other sessions are ignored, so a status from another call cannot
            // close this one.
            if (!StringUtils.equals(liveInfo.getLiveId(), sessionId)) {
                return;
            }
            // The other side cancelled, rejected or ended this call
            final String type1 = info.getAction();
            // Statuses "2", "3" and "4" close the screen. Any other action, including "5", is
            // ignored here.
            if ("3".equals(type1) || "4".equals(type1) || "2".equals(type1)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        finishCurrent();
                    }
                });
            }


        }
    }
}
