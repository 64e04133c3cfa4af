/*
 * Runs the broadcaster's side of a live room screen. onCreate parses the message arguments.
 * onActivityCreated builds the TrtcLiveRoom and the time-limit manager and requests camera and
 * audio permissions. onPermissionsDenied then joins the room, and onLocalUserEntered starts the
 * local preview and the stream mix. The room calls back through the ConnectionConfig methods;
 * these update the MemberManager's pending and speaking collections (shared with the room), the
 * reversed comment list and the status bar. Status changes go through changeLiveStatus or
 * applyLiveStatus and are broadcast as room messages. Every outgoing message passes through
 * sendRoomMessage, which drops it while checkNetwork reports the reply channel inactive.
 */
package cn.soldalix.architecture.live;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.architecture.live.adapter.ReplyListAdapter;
import cn.soldalix.architecture.live.setting.AnchorSettingsFragment;
import cn.soldalix.architecture.live.setting.LiveActionSettings;
import cn.soldalix.groups.R;
import cn.soldalix.groups.trtc.TrtcLiveRoom;
import cn.soldalix.groups.trtc.listener.ConnectionConfig;
import cn.soldalix.groups.trtc_live.util.MemberManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.VideoMeetingLogic;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.ui.adapter.LoadMoreView;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.AlertDialog;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.ClickThrottleUtil;
import cn.soldalix.groups.utils.DrawableBuilder;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.PreferenceUtils;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.rxutil.wrap.RxFragmentLifeCycle;
import cn.sharesdk.onekeyshare.themes.classic.PlatformPageAdapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCStatistics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The fragment is its own listener for the drawer, reply load-more, reply up-fetch and view
 * clicks; onViewCreated wires all of these, so that method must run before any of those callbacks
 * can arrive.
 */
@FragmentName("BaseLiveAnchorFragment")
public class LiveBaseFragment extends TitleBarFragment implements ConnectionConfig<LiveRoomResp.LiveRoomInfo>, BaseQuickAdapter.RequestLoadMoreListener, DrawerLayout.DrawerListener, Selectable, BaseQuickAdapter.UpFetchListener {

    /**
     * Locked closed in onViewCreated, so only openSettingsPanel and openSpeakPanel open it;
     * closing it removes whichever panel fragment is showing.
     */
    private DrawerLayout drawerLayout;
    protected RecyclerView recyclerView;
    protected ReplyListAdapter replyAdapter;
    protected TextView statusTv, timeTv, onlineCountTv, netSignalTv;
    protected LinearLayoutManager layoutManager;
    private ImageView netSignalImg, cameraSwitchImg, onlineIconImg, commentSwitchImg;
    private ImageView stopImg, startPauseImg, speakListImg, speakNotifyImg;
    protected ProgressBar loadingBar;
    /**
     * Null until onLocalUserEntered calls initTranscodingConfig; updateMixConfig replaces its
     * mixUsers list on every call.
     */
    protected TRTCCloudDef.TRTCTranscodingConfig transcodingConfig;
    protected TrtcLiveRoom liveRoom;
    protected MemberManager memberManager;
    protected String roomKey;
    protected String groupNumber;
    protected String msgId;
    protected String title;
    protected String type;
    /**
     * Set to true by switchScreenClient when switching back to self while the secondary view still
     * has a user id; onUserVideoAvailable reads it to decide which view to hide.
     */
    public boolean mainViewHidden;
    /**
     * Incremented once per trace call, so log lines carry a rising sequence number across threads.
     */
    protected final AtomicInteger traceCounter = new AtomicInteger();
    protected TXCloudVideoView mainVideoView;
    protected TXCloudVideoView otherVideoView;
    private LiveMemberListDialogFragment memberListDialog;
    private SpeakTabFragment speakTabFragment;
    /**
     * Always the first entry in mixUsers: the current user at zOrder 0 covering the full 1080x720
     * canvas.
     */
    protected TRTCCloudDef.TRTCMixUser localMixUser;
    private AnchorSettingsFragment settingsFragment;
    private MessageDetail messageDetail;
    private MessageDialog quitDialog;
    private ActivityData activityData;
    private LiveResponseHandler responseHandler;
    private LiveActionSettings actionSettings;
    /**
     * Id of the user whose picture fills the main screen; changed only through switchScreenClient,
     * which also broadcasts it.
     */
    private String screenClientId;
    private LiveTimeLimitManager timeLimitManager;
    /**
     * -1 means no timing is running; updateTimeText shows -1 as zero, status "1" turns -1 into 0,
     * and status "6" puts it back to -1.
     */
    private long elapsedMillis = -1;
    protected Disposable timerDisposable;
    /**
     * Overlay views that a tap on big_win_view hides or shows together.
     */
    private List<View> toggleViews = new ArrayList<>();
    /**
     * Keyed by view id. The comment switch starts at true in onViewCreated; the camera switch has
     * no entry until its first tap and is then read as true.
     */
    private Map<Integer, Boolean> toggleStates = new HashMap<>();
    private int speakingCount;
    /**
     * Last status applied; onMsgHandleInit resends it when the message channel comes up.
     */
    private String liveStatus;

    /**
     * Connects timer events to statuses: both onTimingStarted and onLiveNotAllowed apply "1", and
     * onLiveFinished applies "6".
     */
    private void setupLimitListener() {
        timeLimitManager.setListener(new LiveTimeLimitManager.LiveLimitListener() {
            @Override
            public void onTimingStarted() {
                applyLiveStatus("1");
            }

            @Override
            public void onLiveFinished() {
                applyLiveStatus("6");
            }

            @Override
            public void onLiveNotAllowed() {
                applyLiveStatus("1");
            }
        });
    }

    /**
     * updateStatusUi calls this before it may start a new ticker, so at most one one-second ticker
     * updates elapsedMillis at a time.
     */
    private void cancelTimer() {
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
    }

    /**
     * Sets the field, broadcasts "6" and stores the status through MessageManager without touching
     * any view, because exitRoom runs it on an io thread.
     */
    private void closeLive() {
        liveStatus = "6";
        sendLiveStatus("6");
        MessageManager.updateMessageStatus(getActivity(), null, groupNumber, msgId, getCurrentUserId(), liveStatus);
    }

    /**
     * Ticks once a second on the computation scheduler and is delivered on the main thread, where
     * timeTv may be touched. Each tick adds 1000 ms; for example, three ticks from 0 give 3000 ms,
     * formatted as hours, minutes and seconds. The subscription ends at DESTROY_VIEW.
     */
    private void startElapsedTimer() {
        timerDisposable = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.bindUntilEvent(RxFragmentLifeCycle.DESTROY_VIEW))
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        elapsedMillis = elapsedMillis + 1000;
                        updateTimeText();
                    }
                });
        // Also registered with the fragment's disposables, so cancelTimer and the base class can
        // both end it.
        addDisposable(timerDisposable);
    }

    /**
     * The reference is cleared only when the dialog was added; a dialog that was never shown keeps
     * its reference.
     */
    private void dismissMemberDialog() {
        if (memberListDialog != null && memberListDialog.isAdded()) {
            memberListDialog.dismiss();
            memberListDialog = null;
        }
    }

    /**
     * Shows the loading indicator and submits the used time when the time limit applies. It then
     * does the rest off the main thread: it sends the "6" status, pauses, sends the type 6 stop
     * message, and finally releases the room and finishes the screen.
     */
    private void exitRoom() {
        trace("「页面退出处理」");
        showLoadingWithId(R.string.loading_data, false);
        if (timeLimitManager.isLimited()) {
            submitLiveTime();
        }
        // The work runs on Schedulers.io so that the sleeps never block the main thread; the
        // returned disposable is tracked like the timer.
        addDisposable(io.reactivex.schedulers.Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                try {
                    Utility.sleepQuietly(30);
                    closeLive();
                    Utility.sleepQuietly(100);
                    sendStopMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    releaseRoom();
                    Utility.sleepQuietly(10);
                    dismissProgress();
                    finishCurrent();
                }
            }
        }));
    }

    /**
     * With no arguments every field stays null. Without message JSON, msgId, type and roomKey stay
     * null; changeLiveStatus("1") then skips the time-limit path.
     */
    private void parseArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) return;
        actionSettings = (LiveActionSettings) arguments.getSerializable("option");
        if (actionSettings == null) {
            // A missing "option" falls back to a settings object built with true.
            actionSettings = new LiveActionSettings(true);
        }
        this.messageDetail = MessageDetail.parseWithoutParsedContent(arguments.getString("json"));
        this.groupNumber = arguments.getString("group_number");
        if (messageDetail != null && StringUtil.isNotEmpty(messageDetail.getMsgJson())) {
            this.activityData = ActivityData.parse(messageDetail.getMsgJson());
            if (activityData != null) {
                title = activityData.getTitle();
                // Values from the activity JSON override the settings passed in "option".
                actionSettings.update(activityData);
            }
            msgId = messageDetail.getMsgId();
            type = messageDetail.getType();
            // roomKey is derived from the current user id and the group number; submitLiveTime and
            // the time-limit manager key on it.
            this.roomKey = Utility.getMediaTitle(getActivity(), getCurrentUserId(), groupNumber);
        }
    }

    /**
     * Fixes the mixed output at 1080x720, 15 fps, GOP 2 and 1500 kbps video, with 48 kHz stereo
     * audio at 64 kbps. The local user is placed at zOrder 0 over the whole canvas.
     */
    private void initTranscodingConfig() {
        transcodingConfig = new TRTCCloudDef.TRTCTranscodingConfig();
        transcodingConfig.appId = 1256737727;
        transcodingConfig.bizId = 58698;
        transcodingConfig.videoWidth = 1080;
        transcodingConfig.videoHeight = 720;
        transcodingConfig.videoBitrate = 1500;
        transcodingConfig.audioSampleRate = 48000;
        transcodingConfig.audioBitrate = 64;
        transcodingConfig.audioChannels = 2;
        transcodingConfig.videoFramerate = 15;
        transcodingConfig.videoGOP = 2;
        localMixUser = new TRTCCloudDef.TRTCMixUser();
        localMixUser.userId = getUserTag();
        localMixUser.zOrder = 0;
        localMixUser.x = 0;
        localMixUser.y = 0;
        localMixUser.width = 1080;
        localMixUser.height = 720;
    }

    /**
     * Opens the right drawer and shows the settings fragment in speak_frag. The fragment is reused
     * until the drawer closes. Each toggle sends its own room-info type with msgId: 15 carries
     * allowSpeak, 17 allowShare, 10 allowReply and 18 showUserList.
     */
    private void openSettingsPanel() {
        drawerLayout.openDrawer(Gravity.RIGHT);
        if (settingsFragment == null) {
            settingsFragment = AnchorSettingsFragment.newInstance();
        }
        settingsFragment.setActionSettings(actionSettings);
        settingsFragment.setListener(new AnchorSettingsFragment.SettingChangeListener() {
            @Override
            public void onSpeakChanged(boolean value) {
                LiveRoomResp.LiveRoomInfo info = new LiveRoomResp.LiveRoomInfo(15, msgId);
                info.allowSpeak = value;
                sendRoomMessage(info.toJsonString());
            }

            @Override
            public void onShareChanged(boolean value) {
                LiveRoomResp.LiveRoomInfo info = new LiveRoomResp.LiveRoomInfo(17, msgId);
                info.allowShare = value;
                sendRoomMessage(info.toJsonString());
            }

            @Override
            public void onReplyChanged(boolean value) {
                LiveRoomResp.LiveRoomInfo info = new LiveRoomResp.LiveRoomInfo(10, msgId);
                info.allowReply = value;
                sendRoomMessage(info.toJsonString());
            }

            @Override
            public void onUserListChanged(boolean value) {
                LiveRoomResp.LiveRoomInfo info = new LiveRoomResp.LiveRoomInfo(18, msgId);
                info.showUserList = value;
                sendRoomMessage(info.toJsonString());
            }
        });
        // speak_frag is also the speak panel's container; replace leaves only one panel in it.
        getChildFragmentManager().beginTransaction().replace(R.id.speak_frag, settingsFragment).commit();
    }

    /**
     * Resets the speak icon and hides the notify dot, then opens the speak panel. The maps and
     * lists are taken from the room's MemberManager, so the listener below edits shared state that
     * handleSpeakRequest also changes.
     */
    private void openSpeakPanel() {
        speakListImg.setImageResource(R.drawable.ic_live_speak_list_g);
        ViewUtil.setGone(speakNotifyImg);
        drawerLayout.openDrawer(Gravity.RIGHT);
        if (speakTabFragment == null) {
            speakTabFragment = SpeakTabFragment.newInstance();
        }
        // updateSpeakIndicator stores {pendingChanged, speakChanged} in this tag, and the first
        // flag selects apply mode. The tag is null until the first speak request arrives.
        Object tag = speakListImg.getTag();
        if (tag != null) {
            Object[] args = (Object[]) tag;
            speakTabFragment.setApplyMode((Boolean) args[0]);
        }
        MemberManager mm = liveRoom.getMemberManager();
        Map<String, LiveRoomResp.LiveParticipant> pendingMap = mm.getPendingMap();
        List<LiveRoomResp.LiveParticipant> pendingList = mm.getPendingList();
        Map<String, LiveRoomResp.LiveParticipant> sMap = mm.getSpeakMap();
        List<LiveRoomResp.LiveParticipant> sList = mm.getSpeakList();
        speakTabFragment.setListener(new SpeakTabFragment.OnSpeakActionListener() {
            @Override
            public void onSpeak(LiveRoomResp.LiveParticipant model) {
                // Caps speakers at 8: when the speak map already holds 8 entries, a toast is shown
                // and nothing is sent.
                if (sMap.size() >= 8) {
                    showShortToast(R.string.live_mic_max_count_hint);
                    return;
                }
                // Only a pending member can be promoted. It leaves both pending collections with
                // speakBtnStatus 2 and enters the speak collections once. A type 16 message with
                // mute false then goes to that client.
                LiveRoomResp.LiveParticipant remove = pendingMap.get(model.clientId);
                if (remove != null) {
                    remove.speakBtnStatus = 2;
                    pendingMap.remove(model.clientId);
                    pendingList.remove(remove);
                    LiveRoomResp.LiveParticipant pushModel = sMap.get(model.clientId);
                    if (pushModel == null) {
                        sMap.put(model.clientId, remove);
                        sList.add(remove);
                    }
                    if (speakTabFragment != null) speakTabFragment.refreshTabs();
                    LiveRoomResp.LiveRoomInfo info = new LiveRoomResp.LiveRoomInfo(16, msgId);
                    info.mute = false;
                    info.toClientId = remove.clientId;
                    sendRoomMessage(info.toJsonString());
                }
            }

            @Override
            public void onCancelSpeak(LiveRoomResp.LiveParticipant model) {
                trace("onStopSpeak:" + model.userName);
                // The client is removed from the speak collections if present, but the type 16
                // mute message is sent either way.
                LiveRoomResp.LiveParticipant remove = sMap.get(model.clientId);
                if (remove != null) {
                    sList.remove(remove);
                    sMap.remove(model.clientId);
                    trace("remove:" + remove.userName);
                }
                if (speakTabFragment != null) speakTabFragment.refreshTabs();
                LiveRoomResp.LiveRoomInfo info = new LiveRoomResp.LiveRoomInfo(16, msgId);
                info.mute = true;
                info.toClientId = model.clientId;
                sendRoomMessage(info.toJsonString());
            }
        });
        // Hands the MemberManager to the panel before it is shown.
        speakTabFragment.onSingleSelected(memberManager);
        getChildFragmentManager().beginTransaction().replace(R.id.speak_frag, speakTabFragment).commit();
    }

    private void sendStopMessage() {
        // Type 6 room info; exitRoom sends it after the "6" status message.
        LiveRoomResp.LiveRoomInfo info = createRoomInfo(6);
        sendRoomMessage(info.toJsonString());
    }

    /**
     * Fullscreen, keep-screen-on and sensor landscape. It is called before
     * super.onActivityCreated, while the activity window is already available.
     */
    private void configureWindow() {
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Reports the used live time for roomKey and type. Callers call this only when
     * timeLimitManager.isLimited() is true.
     */
    private void submitLiveTime() {
        VideoMeetingLogic.getInstance(getAppContext()).requestSubmitLiveTime(roomKey, type, getCurrentUserId(), getWeakListener());
    }

    /**
     * Null-checked because liveRoom is created only in onActivityCreated, and both exitRoom and
     * onDestroyView call this.
     */
    private void releaseRoom() {
        if (liveRoom != null) {
            liveRoom.release();
        }
    }

    private void updateTimeText() {
        // A value of -1 shows as zero, so the label never shows a negative time.
        String s = TimeFormatUtil.formatDurationHms(elapsedMillis == -1 ? 0 : elapsedMillis, true);
        timeTv.setText(s);
    }

    /**
     * Online count comes from the manager and the total is the size of all members. The member
     * dialog, when present, gets a copied list.
     */
    private void updateOnlineCount() {
        List<LiveRoomResp.LiveParticipant> members = memberManager.getAllMembers();
        int onlineCount = memberManager.getOnlineCount();
        int totalCount = members.size();
        onlineCountTv.setText(AppResources.getFormattedString(R.string.live_online_user_num_fmt, onlineCount));
        if (memberListDialog != null) {
            memberListDialog.updateMembers(new ArrayList<>(members), totalCount, onlineCount);
        }
    }

    private void handleRoomInfo(LiveRoomResp.LiveRoomInfo roomInfo) {
        // Null counts are read as 0.
        long dueCount = roomInfo.dueCount == null ? 0 : roomInfo.dueCount;
        long joinCount = roomInfo.joinCount == null ? 0 : roomInfo.joinCount;
    }

    /**
     * Muting stops audio capture and unmuting starts it. The current user's own member entry, when
     * found, records the new mic state.
     */
    private void setSpeakState(boolean mute) {
        if (mute) {
            liveRoom.stopRecordAudio();
        } else {
            liveRoom.startRecordAudio();
        }
        if (mute) liveRoom.stopRecordAudio(); else liveRoom.startRecordAudio();
        LiveRoomResp.LiveParticipant member = memberManager.findMemberByUserId(getUserTag());
        if (member != null) {
            member.setMicStatus(mute);
        }
    }

    /**
     * The mic is open only for "1"; for example, "2" mutes. Views are updated before the status is
     * broadcast. When progress is showing, its text switches to the submitting message.
     */
    private void applyLiveStatus(String status) {
        if (isProgressShowing()) showLoadingRes(R.string.submitting_data);
        this.liveStatus = status;
        setSpeakState(!"1".equals(liveStatus));
        updateStatusUi(status);
        sendLiveStatus(status);
    }

    /**
     * [Other] 更新直播状态相应视图
     */
    private void updateStatusUi(String status) {
        // updateStatusUi hides progress and stops any ticker first; only the "1" branch starts a
        // new one.
        dismissProgress();
        cancelTimer();
        // This branch reads the field and the others read the parameter; applyLiveStatus sets the
        // field to the same value before calling.
        if ("1".equals(liveStatus)) {
            statusTv.setText(R.string.liveing_title);
            DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
            builder.createGradient();
            builder.setView(statusTv);
            builder.setColor2(R.color.live_status_started);
            builder.setCornerRadius2(R.dimen.dp_7);
            builder.apply();
            startPauseImg.setImageResource(R.drawable.select_new_live_pause_btn);
            // The button tags hold the status that onClick applies next: the pause button carries
            // "2" and the stop button "6".
            startPauseImg.setTag("2");
            stopImg.setVisibility(View.VISIBLE);
            stopImg.setTag("6");
            // A resume after "2" keeps the elapsed time; only a first start or a start after "6"
            // begins again at 0.
            if (elapsedMillis == -1) {
                elapsedMillis = 0;
            }
            startElapsedTimer();
        } else if ("2".equals(status)) {
            statusTv.setText(R.string.status_live_pause);
            DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
            builder.createGradient();
            builder.setView(statusTv);
            builder.setColor2(R.color.live_status_pause);
            builder.setCornerRadius2(R.dimen.dp_7);
            builder.apply();
            startPauseImg.setImageResource(R.drawable.select_new_live_play_btn);
            startPauseImg.setTag("1");
            stopImg.setVisibility(View.VISIBLE);
            stopImg.setTag("6");
        } else if ("6".equals(status)) {
            statusTv.setText(R.string.live_already_close);
            DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
            builder.createGradient();
            builder.setView(statusTv);
            builder.setColor2(R.color.live_status_stop);
            builder.setCornerRadius2(R.dimen.dp_7);
            builder.apply();
            startPauseImg.setImageResource(R.drawable.select_new_live_play_btn);
            startPauseImg.setTag("1");
            // With a null tag, a later tap on the stop button does nothing.
            stopImg.setTag(null);
            stopImg.setVisibility(View.GONE);
            // Reset so the next "1" starts counting from zero.
            elapsedMillis = -1;
        }
        updateTimeText();
    }

    private void sendLiveStatus(String status) {
        trace("更新直播状态 " + status);
        // Status updates travel as type 7 room info with the status string.
        LiveRoomResp.LiveRoomInfo info = new LiveRoomResp.LiveRoomInfo(7, msgId);
        info.status = status;
        sendRoomMessage(info.toJsonString());
    }

    public boolean checkNetwork() {
        // Returns true when the reply channel is not active, meaning messages cannot go out;
        // callers stop on true. The toast is shown on each such check.
        boolean rode = !liveRoom.isReplyActive();
        if (rode) {
            showShortToast(R.string.network_loading_try_again);
        }
        return rode;
    }

    public void showQuitDialog() {
        // Built once and reused; only the positive button leads to exitRoom.
        if (quitDialog == null) {
            quitDialog = AlertDialog.create(getActivity()).build();
            quitDialog.setMaxProgress(R.string.quit_live_hint);
            quitDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitRoom();
                }
            });
            quitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    quitDialog.dismiss();
                }
            });
        }
        quitDialog.show();
    }

    protected void showMemberList() {
        // Any older dialog is dismissed first. A fragment already registered under the tag is
        // reused, and counts are refreshed before it is shown read-only.
        if (getFragmentManager() == null) return;
        dismissMemberDialog();
        Fragment fragment = getFragmentManager().findFragmentByTag("MemberListDialogFragment");
        memberListDialog = fragment == null ? LiveMemberListDialogFragment.newInstance() : (LiveMemberListDialogFragment) fragment;
        updateOnlineCount();
        memberListDialog.setReadOnly();
        memberListDialog.show(getFragmentManager(), "MemberListDialogFragment");
    }

    @Override
    public void onFailure() {
        // Ends both the bottom load-more and the top up-fetch states so the adapter can request
        // again.
        replyAdapter.loadMoreComplete();
        replyAdapter.setUpFetching(false);
    }

    protected void sendScreenClientId() {
        // Type 1 room info tells the room which client fills the main screen.
        LiveRoomResp.LiveRoomInfo info = new LiveRoomResp.LiveRoomInfo(1, msgId);
        info.screenClientId = screenClientId;
        sendRoomMessage(info.toJsonString());
    }

    public LiveRoomResp.LiveRoomInfo createRoomInfo(int type) {
        return new LiveRoomResp.LiveRoomInfo(type, msgId);
    }

    @Override
    public void onMembersChanged() {
        trace("「成员列表数据被更新」onUserListUpdate: ");
        updateOnlineCount();
    }

    @Override
    public boolean onBackPressed() {
        showQuitDialog();
        return true;
    }

    @Override
    public void onConnectionTimeout() {
    }

    @Override
    public void onMsgHandleInit() {
        trace("「消息通道成功init」## onMsgHandleInit:");
        if (StringUtil.isNotEmpty(liveStatus)) {
            sendLiveStatus(liveStatus);
        }
    }

    @Override
    public void onCommand(int what, LiveRoomResp.LiveRoomInfo item, String curClientId) {
        // Case 12 loads members and applies the room's settings, then falls through so that 12
        // also gets the case 13 handling. Case 16 carries speak requests, and other codes are
        // ignored.
        switch (what) {
            case 12:
                trace("主播端房间信息初始化成功 startTime:" + item.startTime);
                liveRoom.loadMembers(msgId);
                actionSettings.update(item);
                // fall through
            case 13:
                handleRoomInfo(item);
                break;
            case 16:
                handleSpeakRequest(curClientId, item);
                break;
            default:
                break;
        }
    }

    @Override
    public void onReply(Reply reply) {
        trace("onReceiveReply: ");
        // The layout is reversed, so index 0 is the newest reply at the bottom. It scrolls only
        // when position 0 is already the first visible one, so a reader of older replies is not
        // moved.
        replyAdapter.addData(0, reply);
        if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() == 0) {
            layoutManager.scrollToPosition(0);
        }
    }

    @Override
    public void onNetworkQuality(TRTCCloudDef.TRTCQuality trtcQuality, ArrayList<TRTCCloudDef.TRTCQuality> arrayList) {
        String quality = AppResources.getString(R.string.live_net_quality_vbad);
        if (trtcQuality != null && (trtcQuality.userId == null || getUserTag().equals(trtcQuality.userId))) {
            int color = R.color.live_net_q1;
            int drawable = R.drawable.ic_live_signal_3;
            switch (trtcQuality.quality) {
                case 0:
                case 6:
                    quality = AppResources.getString(R.string.live_net_quality_down);
                    color = R.color.live_net_q3;
                    break;
                case 1:
                case 2:
                    quality = AppResources.getString(R.string.live_net_quality_good);
                    drawable = R.drawable.ic_live_signal_1;
                    break;
                case 3:
                    quality = AppResources.getString(R.string.live_net_quality_poor);
                    drawable = R.drawable.ic_live_signal_2;
                    color = R.color.live_net_q2;
                    break;
                case 4:
                    quality = AppResources.getString(R.string.live_net_quality_bad);
                    color = R.color.live_net_q3;
                    break;
                case 5:
                    quality = AppResources.getString(R.string.live_net_quality_vbad);
                    color = R.color.live_net_q3;
                    break;
                default:
                    break;
            }
            netSignalTv.setText(quality);
            netSignalTv.setTextColor(AppResources.getColor(color));
            netSignalImg.setImageResource(drawable);
        }
    }

    @Override
    public void onStatistics(TRTCStatistics trtcStatistics) {
        // Each callback with upLoss or downLoss of 50 or more shows the toast; for example, 50
        // triggers it and 49 does not.
        if (trtcStatistics.upLoss >= 50 || trtcStatistics.downLoss >= 50) {
            showShortToast(R.string.video_meeting_weak_neak_hint);
        }
    }

    @Override
    public void onFirstVideoFrame(String userId, int streamType) {
        trace("「开始渲染本地或远程用户的首帧画面。」## onFirstVideoFrame: " + userId);
        loadingBar.setVisibility(View.GONE);
        // 如果当前是选中的某个远端画面，那么启动混流转码
        if (!isSelf(userId) && PreferenceUtils.ObjectHelper.safeEquals(userId, screenClientId)) {
            trace("「启动(更新)云端的混流转码：通过腾讯云的转码服务，将房间里的多路画面叠加到一路画面上 」## changeMixConfig: " + userId);
            updateMixConfig(userId);
        }
    }

    /**
     * Skips messages addressed to self or sent by self and messages from unknown members. With
     * mute false the sender enters the pending list, or its status is refreshed to 1 if it is
     * already pending. With mute true it leaves both the speak and pending collections. The
     * indicator is refreshed only when something changed.
     */
    public void handleSpeakRequest(String curClientId, LiveRoomResp.LiveRoomInfo item) {
        trace("「接收申请发言动作」## doReceiveSpeakActive: fromClientId：" + curClientId + " toClientId:" + item.toClientId);
        if (isSelf(item.toClientId) || isSelf(curClientId)) return;
        LiveRoomResp.LiveParticipant member = memberManager.findMemberByUserId(curClientId);
        if (member == null) return;
        boolean pendingChanged = false;
        boolean speakChanged = false;
        if (!item.mute) {
            Map<String, LiveRoomResp.LiveParticipant> pendingMap = memberManager.getPendingMap();
            LiveRoomResp.LiveParticipant pendingMember = pendingMap.get(curClientId);
            if (pendingMember != null) {
                pendingMember.speakBtnStatus = 1;
            } else {
                member.speakBtnStatus = 1;
                pendingMap.put(curClientId, member);
                memberManager.getPendingList().add(member);
            }
            // Any unmute request counts as a pending change, even when the member was already
            // pending.
            pendingChanged = true;
        } else {
            Map<String, LiveRoomResp.LiveParticipant> speakMap = memberManager.getSpeakMap();
            LiveRoomResp.LiveParticipant participant = speakMap.get(curClientId);
            if (participant != null) {
                participant.speakBtnStatus = 0;
                speakMap.remove(curClientId);
                memberManager.getSpeakList().remove(participant);
                speakChanged = true;
            }

            Map<String, LiveRoomResp.LiveParticipant> pendingMap = memberManager.getPendingMap();
            LiveRoomResp.LiveParticipant pendingParticipant = pendingMap.get(curClientId);
            if (pendingParticipant != null) {
                pendingMap.remove(curClientId);
                memberManager.getPendingList().remove(pendingParticipant);
                pendingChanged = true;
            }
        }
        if (pendingChanged || speakChanged) {
            updateSpeakIndicator(pendingChanged, speakChanged);
        }
    }

    @Override
    public void onMemberOnline(String clientId, LiveRoomResp.LiveParticipant enterMember) {
        trace("「其他用户进入房间」## onOtherUserEnter(): userId: " + clientId);
        updateOnlineCount();
    }

    @Override
    public void onUserSubStreamAvailable(String userId, boolean vsAvailable) {
        trace("「userid 对应的远端辅路（屏幕分享等）画面的状态通知」## onUserSubStreamAvailable: ");
    }

    /**
     * 加载评论回调
     */
    @Override
    public void onReplyList(List<Reply> replies, boolean hasNext, Integer count) {
        // Pages arrive oldest-last and are appended. Both loading states end, and when hasNext is
        // false, load-more and up-fetch are turned off for good.
        trace("onReceiveReplys:");
        replyAdapter.addData(replies);
        replyAdapter.loadMoreComplete();
        replyAdapter.setUpFetching(false);
        if (!hasNext) {
            replyAdapter.loadMoreEnd();
            replyAdapter.setEnableLoadMore(false);
            replyAdapter.setUpFetchEnable(false);
        }
        // Posted so the scroll runs after the RecyclerView has taken the newly added items.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                layoutManager.scrollToPositionWithOffset(0, Integer.MIN_VALUE);
            }
        });
    }

    /**
     * The flags are stored in the speak icon's tag for openSpeakPanel to read. The dot stays
     * visible while any request is pending.
     */
    public void updateSpeakIndicator(boolean pendingChanged, boolean speakChanged) {
        speakListImg.setTag(new Object[]{pendingChanged, speakChanged});
        ViewUtil.updateVisibility(speakNotifyImg, !memberManager.getPendingList().isEmpty());
        if (speakTabFragment != null) {
            speakTabFragment.refreshTabs();
        }
    }

    @Override
    public void onLocalUserEntered() {
        trace("「房间加入成功」## onEnterRoom():  ");
        liveRoom.startLocalPreview(mainVideoView, 0);
        initTranscodingConfig();
        switchScreenClient(getUserTag());
        changeLiveStatus("1");
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        loadingBar.post(new Runnable() {
            @Override
            public void run() {
                showLoadingRes(R.string.loading_data);
            }
        });
        trace(" 准备进入直播房间: " + msgId);
        liveRoom.join(Integer.parseInt(msgId), 1, 20);
        liveRoom.requestData(msgId, null);
    }

    @Override
    public void onMemberOffline(String clientId, LiveRoomResp.LiveParticipant removePosition) {
        trace("「其他用户退出房间」## onOtherUserExit(): clientId: " + clientId + " removePosition: " + removePosition);
        updateOnlineCount();
        MemberManager mm = liveRoom.getMemberManager();
        Map<String, LiveRoomResp.LiveParticipant> speakMap = mm.getSpeakMap();
        LiveRoomResp.LiveParticipant participant = speakMap.get(clientId);
        if (participant != null) {
            speakingCount--;
            participant.speakBtnStatus = 0;
            speakMap.remove(clientId);
            mm.getSpeakList().remove(participant);
        }
        if (clientId.equals(screenClientId)) {
            switchScreenClient(getUserTag());
            showShortToast(R.string.live_taget_user_quit_room_hint);
        }
    }

    /*
    主播收到的其他人的视频轨道
     */
    @Override
    public void onUserVideoAvailable(final String userId, boolean available) {
        trace("onUserVideoAvailable:" + userId + "available:" + available);
        if (available && screenClientId.equals(userId)) {
            if (mainViewHidden) {
                mainVideoView.setVisibility(View.GONE);
            } else {
                liveRoom.startRemoteVideo(otherVideoView, otherVideoView.getUserId());
            }
            otherVideoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    liveRoom.startRemoteVideo(otherVideoView, userId);
                }
            }, 500);
        }
    }


    @Override
    public void onAnchorPresenceChanged(boolean active) {
        trace("onAuthorActive: available:" + active);
    }

    @Override
    protected void onLeftButtonClicked(View v, int id) {
        showQuitDialog();
    }

    @Override
    public void onUserAudioAvailable(String userId) {
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    /**
     * Builds a new list each time with the local user first. A non-null id adds that remote user
     * above it; null leaves only the local picture.
     */
    public void updateMixConfig(@Nullable String mixedId) {
        transcodingConfig.mixUsers = new ArrayList<>();
        transcodingConfig.mixUsers.add(localMixUser);
        if (mixedId != null) {
            TRTCCloudDef.TRTCMixUser remoteMixUser = createMixUser(mixedId);
            transcodingConfig.mixUsers.add(remoteMixUser);
        }
        liveRoom.setMixTranscodingConfig(transcodingConfig);
    }

    /**
     * For "1" with roomKey and type present, control passes to timeLimitManager, whose listener
     * later applies the status. Without them, "1" falls through to the "2"/"6" path. That path
     * stops the timer, submits the time if limited, then applies the status; any other value is
     * applied directly.
     */
    public void changeLiveStatus(String desiredStatus) {
        showLoadingRes(R.string.submitting_data);
        switch (desiredStatus) {
            case "1":
                if (StringUtil.areAllNotEmpty(roomKey, type)) {
                    timeLimitManager.startLive(roomKey, type, getCurrentUserId());
                    return;
                }
                // fall through
            case "2":
            case "6":
                timeLimitManager.stopTimer();
                if (timeLimitManager.isLimited()) {
                    submitLiveTime();
                }
                applyLiveStatus(desiredStatus);
                break;
            default:
                applyLiveStatus(desiredStatus);
                break;
        }
    }

    /**
     * For example, the third call logs "TraceNum：3 " followed by the message.
     */
    public void trace(String msg) {
        FileLogger.debug("MLIVE_ANCHOR_ACTION", String.format("TraceNum：%s %s", traceCounter.addAndGet(1), msg));
    }

    /**
     * zOrder 1 draws the remote user over the local picture at zOrder 0 on the same full 1080x720
     * area.
     */
    public TRTCCloudDef.TRTCMixUser createMixUser(String userId) {
        TRTCCloudDef.TRTCMixUser remoteMixUser = new TRTCCloudDef.TRTCMixUser();
        remoteMixUser.userId = userId;
        remoteMixUser.zOrder = 1;
        remoteMixUser.x = 0;
        remoteMixUser.y = 0;
        remoteMixUser.width = 1080;
        remoteMixUser.height = 720;

        return remoteMixUser;
    }

    /**
     * Compares the current user tag with the id, so a null id gives false.
     */
    public boolean isSelf(String clientId) {
        return getUserTag().equals(clientId);
    }

    public void sendRoomMessage(String message) {
        // Empty messages, and any message while checkNetwork returns true, are dropped without
        // being queued.
        if (StringUtil.isEmpty(message) || checkNetwork()) {
            return;
        }
        liveRoom.notifyPresenter(2, message);
    }

    /**
     * Shows the main view for self and the secondary view for anyone else. For a remote user the
     * spinner stays until onFirstVideoFrame hides it. For self with no user id on the secondary
     * view, it returns before broadcasting the screen id.
     */
    protected void switchScreenClient(String scid) {
        screenClientId = scid;
        ViewUtil.updateVisibility(mainVideoView, isSelf(scid));
        ViewUtil.updateVisibility(otherVideoView, !isSelf(scid));
        if (isSelf(scid)) {
            loadingBar.setVisibility(View.GONE);
            if (otherVideoView.getUserId() == null) return;
            if (StringUtil.isNotEmpty(otherVideoView.getUserId())) {
                liveRoom.startRemoteVideo(otherVideoView, otherVideoView.getUserId());
            }
            mainViewHidden = true;
            updateMixConfig(null);
        } else {
            loadingBar.setVisibility(View.VISIBLE);
        }
        sendScreenClientId();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        configureWindow();
        super.onActivityCreated(savedInstanceState);
        PlatformPageAdapter.ssetNighStyle(true);
        ensureHandler();
        responseHandler = new LiveResponseHandler(getActivity());

        liveRoom = new TrtcLiveRoom(getActivity(), this, groupNumber);
        memberManager = liveRoom.getMemberManager();
        timeLimitManager = new LiveTimeLimitManager(getActivity());
        setupLimitListener();
        PermissionManager permissionManager = PermissionManager.getInstance();
        permissionManager.setFinishOnCancel(true);
        permissionManager.requestPermissionsFragment(this, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @Override
    public void onClick(View v) {
        // Taps on the same view within 120 ms are ignored.
        if (ClickThrottleUtil.isRapidClick(v, 120)) return;
        int id = v.getId();
        if (id == R.id.ic_back || id == R.id.title_text) {
            showQuitDialog();
        } else if (id == R.id.live_setting_img) {
            openSettingsPanel();
        } else if (id == R.id.live_share_img) {
            responseHandler.forwardMessage(messageDetail, msgId, groupNumber);
        } else if (id == R.id.live_online_tv || id == R.id.live_online_per_img) {
            showMemberList();
        } else if (id == R.id.comment_switch_img) {
            // Starts true: the first tap stores false, shows the sw icon and makes the list
            // INVISIBLE; the next tap stores true, shows the swo icon and makes it VISIBLE.
            boolean isVisible = toggleStates.get(id);
            commentSwitchImg.setImageResource(!isVisible ? R.drawable.select_new_live_comment_swo_btn : R.drawable.select_new_live_comment_sw_btn);
            toggleStates.put(id, !isVisible);
            recyclerView.setVisibility(!isVisible ? View.VISIBLE : View.INVISIBLE);
        } else if (id == R.id.camera_switch_img) {
            // A missing entry counts as front: the first tap switches camera with mirroring off
            // and stores false; the second tap turns mirroring on.
            boolean isFront = toggleStates.containsKey(id) ? toggleStates.get(id) : true;
            liveRoom.switchCamera();
            liveRoom.setMirror(!isFront);
            toggleStates.put(id, !isFront);
        } else if (id == R.id.speak_list_img) {
            openSpeakPanel();
        } else if (id == R.id.start_or_pause_live || id == R.id.stop_live) {
            // The tag holds the target status and is applied directly, without going through
            // changeLiveStatus.
            if (checkNetwork()) return;
            Object tag = v.getTag();
            if (tag != null) applyLiveStatus((String) tag);
        } else if (id == R.id.big_win_view) {
            // The tag starts true: a tap hides every overlay view and stores false, and the next
            // tap shows them again.
            boolean visible = (boolean) v.getTag();
            v.setTag(!visible);
            for (View item : toggleViews) {
                if (visible) ViewUtil.setInvisible(item);
                else ViewUtil.setVisible(item);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parsed here so that title is ready when onViewCreated fills the title text.
        parseArguments();
    }

    @Override
    public void onDestroyView() {
        // Releases the room and closes any open dialogs along with the view.
        super.onDestroyView();
        PlatformPageAdapter.ssetNighStyle(false);
        releaseRoom();
        if (quitDialog != null) {
            if (quitDialog.isShowing()) quitDialog.dismiss();
            quitDialog = null;
        }
        timeLimitManager.dismissDialogs();
        dismissMemberDialog();
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        // Each panel fragment is removed and dropped, so the next open builds a fresh one; the
        // speak icon gets its normal image back.
        if (settingsFragment != null) {
            getChildFragmentManager().beginTransaction().remove(settingsFragment).commit();
            settingsFragment = null;
        }
        if (speakTabFragment != null) {
            getChildFragmentManager().beginTransaction().remove(speakTabFragment).commit();
            speakTabFragment = null;
            speakListImg.setImageResource(R.drawable.select_new_live_speak_list_btn);
        }
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onLoadMoreRequested() {
        // The cursor is the id of the last reply in the adapter, which is the oldest. An empty
        // list or a null id gives a null cursor, the same request as the first page.
        List<Reply> dataList = replyAdapter.getData();
        String lastId = null;
        if (Utility.isNotEmpty(dataList)) {
            Reply last = dataList.get(dataList.size() - 1);
            Long id = last.getId();
            if (id != null) lastId = String.valueOf(id);
        }
        liveRoom.requestData(msgId, lastId);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Null-checked because the manager is created only in onActivityCreated.
        if (timeLimitManager != null) {
            timeLimitManager.stopTimer();
        }
    }

    @Override
    public void onUpFetch() {
        // Marks up-fetch as running, then posts the same request used for loading more.
        replyAdapter.setUpFetching(true);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                onLoadMoreRequested();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up here, so callbacks that touch them need the view to exist.
        drawerLayout = (DrawerLayout) findViewInRoot(R.id.drawer_layout);
        drawerLayout.addDrawerListener(this);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mainVideoView = (TXCloudVideoView) findViewInRoot(R.id.main_video_view);
        otherVideoView = (TXCloudVideoView) findViewInRoot(R.id.other_video_view);
        loadingBar = (ProgressBar) findViewInRoot(R.id.video_loading_bar);
        findViewInRoot(R.id.ic_back).setOnClickListener(this);
        TextView titleText = (TextView) findViewInRoot(R.id.title_text);
        titleText.setText(title);
        titleText.setOnClickListener(this);
        findViewInRoot(R.id.live_setting_img).setOnClickListener(this);
        findViewInRoot(R.id.live_share_img).setOnClickListener(this);
        statusTv = (TextView) findViewInRoot(R.id.live_status_tv);
        timeTv = (TextView) findViewInRoot(R.id.live_time_tv);
        timeTv.setText(TimeFormatUtil.formatDurationHms(0, true));
        onlineIconImg = (ImageView) findViewInRoot(R.id.live_online_per_img);
        onlineIconImg.setOnClickListener(this);
        onlineCountTv = (TextView) findViewInRoot(R.id.live_online_tv);
        onlineCountTv.setOnClickListener(this);
        onlineCountTv.setText(AppResources.getFormattedString(R.string.live_online_user_num_fmt, 0));
        netSignalImg = (ImageView) findViewInRoot(R.id.live_net_signal_img);
        netSignalTv = (TextView) findViewInRoot(R.id.live_net_signal_tv);
        recyclerView = (RecyclerView) findViewInRoot(R.id.comment_rv);
        // Reversed with stackFromEnd, so item 0, the newest reply, sits at the bottom of the list.
        layoutManager = new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        replyAdapter = new ReplyListAdapter();
        replyAdapter.setLightTheme(false);
        replyAdapter.setLoadMoreView(new LoadMoreView(R.layout.brvah_quick_view_load_more_w));
        recyclerView.setAdapter(replyAdapter);
        replyAdapter.setUpFetchListener(this);
        replyAdapter.setOnLoadMoreListener(this, recyclerView);
        commentSwitchImg = (ImageView) findViewInRoot(R.id.comment_switch_img);
        commentSwitchImg.setOnClickListener(this);
        // Seeds the comment switch state that onClick unboxes; without it the first tap would find
        // no value.
        toggleStates.put(commentSwitchImg.getId(), true);
        cameraSwitchImg = (ImageView) findViewInRoot(R.id.camera_switch_img);
        cameraSwitchImg.setOnClickListener(this);
        speakNotifyImg = (ImageView) findViewInRoot(R.id.init_speak_notify_number_view);
        speakListImg = (ImageView) findViewInRoot(R.id.speak_list_img);
        speakListImg.setOnClickListener(this);
        startPauseImg = (ImageView) findViewInRoot(R.id.start_or_pause_live);
        startPauseImg.setOnClickListener(this);
        stopImg = (ImageView) findViewInRoot(R.id.stop_live);
        stopImg.setOnClickListener(this);
        findViewInRoot(R.id.big_win_view).setOnClickListener(this);
        // Seeds the overlay toggle that onClick casts to boolean.
        findViewInRoot(R.id.big_win_view).setTag(true);
        toggleViews.add(findViewInRoot(R.id.title_shape_gradient));
        toggleViews.add(findViewInRoot(R.id.top_content_layout));
        toggleViews.add(findViewInRoot(R.id.center_content_layout));
        toggleViews.add(findViewInRoot(R.id.bottom_content_layout));
    }

    @Override
    protected int popFragment() {
        return R.layout.base_live_anchor_fragment;
    }

    /**
     * 当前用户的标志符
     */
    public String getUserTag() {
        // Used as the local TRTC user id in the mix config, in quality filtering and in isSelf.
        return VideoMeetingLogic.getUserTag();
    }
}
