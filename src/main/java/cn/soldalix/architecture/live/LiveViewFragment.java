/*
 * Runs a viewer screen for a live room: it parses the launching message, builds the portrait and
 * landscape layouts, and reacts to callbacks from a TrtcLiveRoom that it creates in
 * onActivityCreated and releases in onDestroyView or exitPage. Control commands arrive in
 * onCommand. Most of them flow into handleRemoteLiveStatus, which binds one of three video views
 * (remote camera, screen share or own preview), and then into updateLiveStatus, which refreshes
 * the status labels and the per-second live timer. Stream availability callbacks record per-client
 * flags in two maps. After the message channel reports a timeout, those flags drive
 * handleMqttOffline, debounced through the handler, so the anchor's stream shows without waiting
 * for a command. Speaking requests move speakState between 0, 1 and 2 and send type-16 commands,
 * while the comment, member and speaker lists feed adapters shared by the portrait tabs and the
 * landscape overlay.
 */
package cn.soldalix.architecture.live;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.live.adapter.MemberListThumbAdapter;
import cn.soldalix.architecture.live.adapter.ReplyListAdapter;
import cn.soldalix.architecture.live.adapter.SpeakUserAdapter;
import cn.soldalix.architecture.live.setting.LiveActionSettings;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.logic.VideoMeetingLogic;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.trtc.TrtcLiveRoom;
import cn.soldalix.groups.trtc.listener.ConnectionConfig;
import cn.soldalix.groups.trtc_live.util.MemberManager;
import cn.soldalix.groups.trtc_live.view.VideoScaleLayout;
import cn.soldalix.groups.ui.adapter.LayoutLoadMoreView;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.DrawableBuilder;
import cn.soldalix.groups.utils.danmu.model.DanmakuEntity;
import cn.soldalix.groups.utils.WeakCallbackHandler;
import cn.soldalix.groups.utils.GridDividerDecoration;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.rxutil.wrap.RxFragmentLifeCycle;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ClickThrottleUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.PreferenceUtils.ObjectHelper;
import cn.sharesdk.onekeyshare.themes.classic.PlatformPageAdapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.chad.library.adapter.base.loadmore.SimpleLoadMoreView;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the ConnectionConfig listener that TrtcLiveRoom reports to, as the tab listener for the
 * portrait TabLayout, as the load-more and up-fetch listener for the reply adapter, and as the
 * Handler.Callback behind messageHandler. Every UI field below is assigned in onViewCreated, so
 * room callbacks that touch views assume the view exists.
 */
@FragmentName("LiveViewFragment22")
public class LiveViewFragment extends TitleBarFragment implements TabLayout.OnTabSelectedListener,ConnectionConfig<LiveRoomResp.LiveRoomInfo>,
        BaseQuickAdapter.RequestLoadMoreListener, Selectable, BaseQuickAdapter.UpFetchListener, Handler.Callback{
    /**
     * Set to true only by onConnectionTimeout. It goes back to false on onMsgHandleInit and on
     * every onCommand. While it is true, stream availability callbacks fall back to
     * handleMqttOffline instead of waiting for a status command.
     */
    private boolean mqttReady;

    /**
     * Created in onActivityCreated and used directly by most methods without a null check, so any
     * room callback or click must come after that point.
     */
    private TrtcLiveRoom trtcRoom;
    /**
     * Taken from trtcRoom in onActivityCreated, so it is the same manager that toggleSpeakRequest
     * and handleSpeakActive reach through trtcRoom.getMemberManager().
     */
    private MemberManager memberManager;

    private View portraitBottomRoot;
    private RecyclerView portraitRecycler;
    private TabLayout tabLayout;
    private ImageView speakImage;//申请上麦按钮
    private ImageView speakExpandImage;//展开的申请上麦按钮
    private ImageView commentImage;//全屏评论按钮
    private ImageView shareImage;//分享转发按钮
    private TextView netSignalText;//网速文本
    private ImageView netSignalImage;//网速按钮
    private TextView onlineCountText;
    private TextView speakActionText;//申请/取消上麦
    private SpeakUserAdapter speakAdapter;
    private View landCenterArea;//横屏时中部区域
    private View landReplyRoot;//横屏时的回复弹窗布局
    private View landStateLayout;//横屏时的直播状态区
    private View portraitReplyRoot;//竖屏时的回复弹窗布局
    private EditText landReplyEdit;//横屏回复输入框
    /** 视频播放页面 */
    private VideoScaleLayout videoRoot;
    private TXCloudVideoView videoView;//主播
    private TXCloudVideoView destVideoView;//桌面推流者
    private TXCloudVideoView selfVideoView;//自己的主播画面
    private List<TXCloudVideoView> videoViews;
    private ImageView enterFullImage;//进入全屏
    private View elementRoot;
    /** 视频加载 */
    private View videoLoading;
    private TextView portraitLiveStatusText;//竖屏直播状态
    private TextView landLiveStatusText;//横屏直播状态
    private TextView landLiveTimeText;//横屏时的直播时间
    private TextView portraitLiveTimeText;//竖屏时的直播时间
    private ScaleFixedImageView liveCoverImage;//直播封面
    private ImageView livePersonImage;//直播人头像
    private TextView livePersonNameText;//直播人姓名
    private EditText replyEdit;//回复的输入框
    private View portraitSpeakLayout;//竖屏时的发言区域
    private View backBtn;//返回按钮
    private TextView titleView;//直播标题
    private TextView descriptionText;//直播描述
    private TabLayout.Tab commentTab,infoTab,memberTab,speakTab;//记录tab
    private ImageView commentSwitchImage;//评论开关
    private RecyclerView landCommentRecycler;//横屏的评论列表
    private DetectKeyboardRelativeLayout keyboardLayout;
    /* 主持人在线时为true，离开后更新为false*/
    private boolean authorActive;
    public boolean speaking;//当前是否在发言
    public boolean selfVideoShowing;//本端视频图像
    public boolean remoteVideoShowing;//远端视频图像
    public boolean screenSharing;//是否有屏幕分享
    private boolean screenPushing;//本地是否在推流
    public boolean screenShowing;//远端共享屏幕
    private String remoteClientId;
    private String screenClientId;
    private Vibrator vibrator;
    /**
     * Holds the last role passed to trtcRoom.switchRole. setStreamMode compares against it, so the
     * initial 21 means a first request for 21 sends nothing.
     */
    private int streamMode = 21;
    /**
     * Maps a client id to its last camera availability report. handleRemoteView2 refuses to bind a
     * client whose entry is absent or false, and handleMqttOffline scans it for the anchor.
     */
    private Map<String, Boolean> remoteVideoStatus = new ConcurrentHashMap<>();
    /**
     * Maps a client id to its last screen-share availability. screenSharing is recomputed from the
     * whole map, so it stays true while any client still reports true.
     */
    private Map<String, Boolean> remoteScreenStatus = new ConcurrentHashMap<>();

    private LoadMoreView simpleLoadMoreView;
    private LoadMoreView layoutLoadMoreView;

    /**
     * Sends the reply on the IME send action. It returns true for every action, so the editor
     * never applies its own handling of other actions either.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_SEND){
                sendReplyText((EditText) v);
            }
            return true;
        }
    };

    /**
     * Maps a view id to a toggle flag. onClick unboxes the stored value directly, so onViewCreated
     * must seed both the comment switch id and the element root id before either can be clicked.
     */
    private Map<Integer,Boolean> viewStateMap = new HashMap<>();
    /**
     * Elapsed live time in milliseconds, where -1 means unknown. A type-12 command sets it from
     * the room start time, status "1" turns -1 into 0, each timer tick adds 1000, and status "6"
     * resets it to 0.
     */
    private long liveStartOffset = -1;
    /** 当前上麦状态 */
    private int speakState = 0;//0 未申请,1 申请中 2 上麦中

    /**
     * Created in onCreate with this fragment as callback. Message what 1 is the debounced trigger
     * for handleMqttOffline.
     */
    private WeakCallbackHandler messageHandler;
    /** 配置项 */
    private LiveActionSettings actionSettings;

    /** 消息转发处理*/
    private LiveResponseHandler responseHandler;

    private MessageDetail messageDetail;
    private ActivityData activityData;
    /** 群id */
    public String groupNumber;
    /** 直播标题 */
    private String title;
    /** 描述 */
    public String description;
    /** 直播封面 */
    private String coverUrl;
    /** 是否为竖屏(非全屏)模式 */
    private boolean fullScreen = true;
    /** 当前是否可以弹幕 */
    private boolean danmuEnabled;
    private LiveInfoDialogFragment infoDialog;
    private LiveMemberListDialogFragment memberDialog;
    public String msgId;//当前消息id


    protected Disposable liveTimerDisposable;

    /**
     * updateLiveStatus calls this before it may start a new interval, so at most one ticker at a
     * time advances liveStartOffset.
     */
    private void disposeTimer() {
        // The field is always cleared, even when it was disposed elsewhere.
        if (liveTimerDisposable != null && !liveTimerDisposable.isDisposed()) {
            liveTimerDisposable.dispose();
        }
        liveTimerDisposable = null;
    }

    /**
     * The reference is cleared only when the dialog was actually added, so showLiveInfo can reuse
     * an instance that is still pending or reattach one found by its tag.
     */
    private void dismissInfoDialog() {
        if (infoDialog != null && infoDialog.isAdded()) {
            infoDialog.dismiss();
            infoDialog = null;
        }
    }

    private void dismissMemberDialog() {
        if (memberDialog != null && memberDialog.isAdded()) {
            memberDialog.dismiss();
            memberDialog = null;
        }
    }

    /** 收到的评论总数 */
    public Integer replyCount;
    private String fromUserId;
    /** 当前直播状态 默认设置为 未开始 */
    private String liveStatus = "3";

    /** 退出页面 */
    private void exitPage() {
        logMessage("「页面退出处理」");
        showLoadingWithId(R.string.loading_data, false);
        refreshLiveState(true);
        // The Disposable is registered through addDisposable, so the base fragment can dispose it
        // together with its other subscriptions.
        addDisposable(io.reactivex.schedulers.Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                try {
                    Utility.sleepQuietly(30L);
                    // Sends a type-6 request for this message through the room, then waits briefly
                    // so it can be delivered before release.
                    sendCommand(newRequest(6).toJsonString());
                    if (StringUtils.isNotEmpty(liveStatus)) {
                        // An empty status is skipped, so the stored message keeps whatever status
                        // it had.
                        MessageManager.updateMessageStatus(getActivity(), null, groupNumber, msgId, getCurrentUserId(), liveStatus);
                    }
                    Utility.sleepQuietly(100L);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    releaseLiveService();
                    Utility.sleepQuietly(10L);
                    dismissProgress();
                    finishCurrent();
                }
            }
        }));
    }

    /**
     * Chooses the anchor's stream from the recorded availability maps when the message channel has
     * timed out. It does nothing unless the anchor is active, no screenClientId has come from a
     * command, and mqttReady is true. A screen share is preferred whenever any client shares;
     * otherwise the anchor's camera is tried.
     */
    private void handleMqttOffline() {
        /* 主播上线 & 主播画面未展示 & 消息通道超时 */
        if (!authorActive || screenClientId != null || !mqttReady) return;
        if (remoteScreenStatus.containsValue(true)) {
            for (Map.Entry<String, Boolean> entry : remoteScreenStatus.entrySet()) {
                String userTag = entry.getKey();
                // Keys are matched by substring against the message sender's id. For example,
                // fromUserId "42" matches a client tag "42_android" and also any tag that merely
                // contains "42".
                if (!userTag.contains(fromUserId)) continue;
                if (entry.getValue() != null && entry.getValue().booleanValue()) {
                    setScreenSharing(true);

                    stopRemoteViews();
                    handleScreenShareView(userTag, true);
                    updateScreenShare(userTag, speaking);
                    updateLiveStatus("1");
                    logMessage("MQ 超时播放主播屏幕 screenClientId：" + userTag);
                }
                // The loop stops at the first key matching the anchor even if its value is false,
                // so a second matching key is never examined.
                break;
            }
        }else if(remoteVideoStatus.containsValue(true)){//主播的摄像头
            for (Map.Entry<String, Boolean> entry : remoteVideoStatus.entrySet()) {
                String userTag = entry.getKey();
                if (!userTag.contains(fromUserId)) continue;
                if (entry.getValue() != null && entry.getValue().booleanValue()) {
                    setScreenSharing(false);

                    stopRemoteViews();
                    handleRemoteView2(userTag, true);
                    updateScreenShare(userTag, speaking);
                    updateLiveStatus("1");
                    logMessage("MQ 超时播放主播摄像头 screenClientId：" + userTag);
                }
                break;
            }
        }
    }

    /**
     * ~~~~~~~~~~~~ create start ~~~~~~~~~~~~~~
     */

    private void parseArguments() {
        // Reads the extras written by createIntent. When the bundle or the parsed message is
        // missing, actionSettings, msgId and fromUserId stay null.
        Bundle args = getArguments();
        if (args == null) return;
        groupNumber = args.getString("group_number");
        messageDetail = MessageDetail.parseWithoutParsedContent(args.getString("json"));
        if (messageDetail == null) return;
        String jsonContent = messageDetail.getMsgJson();
        // Settings start from the defaults given by the constructor argument, so a message without
        // JSON content still has settings for updateTabs.
        actionSettings = new LiveActionSettings(true);
        if (StringUtils.isNotEmpty(jsonContent)) {
            activityData = ActivityData.parse(jsonContent);
            actionSettings.update(activityData);
            coverUrl = activityData.cover;
            title = activityData.getTitle();
            // The description comes from the message content rather than from the activity data,
            // even when activity JSON exists.
            description = messageDetail.getContent();
        }
        msgId = messageDetail.getMsgId();
        fromUserId = messageDetail.getFromUserId();
    }

    /**
     * Keeps the screen on during playback. SOFT_INPUT_ADJUST_RESIZE shrinks the layout when the
     * keyboard opens, so the reply inputs stay visible; STATE_HIDDEN keeps the keyboard closed on
     * entry.
     */
    private void setupWindowFlags() {
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Enables keyboard detection on the root layout with measure-time detection. The callback
     * takes no action on layout, show or hide events.
     */
    private void initKeyboardLayout(View view) {
        keyboardLayout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        keyboardLayout.setDetectOnMeasure(true);
        keyboardLayout.setCallback(new KeyboardCallback() {
            @Override
            public void onLayoutChanged(boolean changed, int left, int top, int right, int bottom) {
            }

            @Override
            public boolean onKeyboardHidden(int height) {
                return false;
            }

            @Override
            public void onKeyboardShown(int height) {
            }

            @Override
            public boolean isKeyboardListening() {
                return true;
            }
        });
    }

    /** create end & destroy start**/

    private void stopRemoteViews() {

        if (null != destVideoView.getUserId()) {
            handleScreenShareView(destVideoView.getUserId(), false);
        }
        if (null != selfVideoView.getUserId()) {
            handleSelfView(selfVideoView.getUserId(), false);
        }
        if(null != videoView.getUserId()){
            handleRemoteView2(videoView.getUserId(), false);
        }
    }

    /**
     * Called both from exitPage and from onDestroyView, so it can run twice on the way out.
     */
    private void releaseLiveService() {
        if (trtcRoom != null) {
            trtcRoom.release();
        }
    }

    /**
     * Shows the host's name and avatar only when a screenClientId is set, that client is found
     * among the members, and the status is "1"; in every other case both views are hidden.
     */
    private void updateLivePerson() {
        if (screenClientId != null) {
            LiveRoomResp.LiveParticipant hostMember = memberManager.findMemberByUserId(screenClientId);
            if (hostMember == null || !"1".equals(liveStatus)) {
                ViewUtil.setGone(livePersonNameText);
                ViewUtil.setGone(livePersonImage);
                return;
            }
            String hostName = StringUtils.nullToEmpty(hostMember.userName);

            livePersonNameText.setText(hostName);
            ImageLoader.loadAvatar(getActivity(),hostMember.avatar,livePersonImage);

            ViewUtil.setVisibleIfHidden(livePersonNameText);
            ViewUtil.setVisibleIfHidden(livePersonImage);

        } else {
            ViewUtil.setGone(livePersonNameText);
            ViewUtil.setGone(livePersonImage);
        }
    }

    /**
     * Rebuilds the action buttons and portrait tabs from actionSettings. All four tab fields are
     * reset first, so refreshMemberList and updateReplyCount skip tabs that are not rebuilt. Tabs
     * are added in the order info, comment, member, speak. TabLayout selects the first tab added
     * after removeAllTabs, so onTabSelected runs for the info tab.
     */
    private void updateTabs() {
        ViewUtil.updateVisibility(shareImage, actionSettings.allowShare);//分享转发按钮是否显示

        ViewUtil.updateVisibility(commentSwitchImage, actionSettings.allowReply);
        ViewUtil.updateVisibility(commentImage, actionSettings.allowReply);
        if (!actionSettings.allowReply) {
            ViewUtil.updateVisibility(portraitReplyRoot, false);
            ViewUtil.updateVisibility(landReplyRoot, false);
        }
        ViewUtil.updateVisibility(landCommentRecycler,actionSettings.allowReply);//横屏时的评论列表
        if (replyAdapter != null){
            replyAdapter.notifyDataSetChanged();
        }
        ViewUtil.updateVisibility(speakImage, actionSettings.allowSpeak);
        if (!actionSettings.allowSpeak) {
            ViewUtil.setGone(speakExpandImage);
            ViewUtil.updateVisibility(portraitSpeakLayout, false);
        }
        infoTab = null;
        commentTab = null;
        memberTab = null;
        speakTab = null;
        // When the settings call for no tab row, the description text takes the portrait area and
        // the recycler loses its adapter.
        if (!actionSettings.showPortraitTabLayout()) {
            ViewUtil.updateVisibility(tabLayout, false);//无互动与用户列表时,应该隐藏
            descriptionText.setVisibility(View.VISIBLE);
            portraitRecycler.setVisibility(View.GONE);
            portraitRecycler.setAdapter(null);//清理 adapter
            return;
        }
        portraitRecycler.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.INVISIBLE);
        tabLayout.removeAllTabs();
        infoTab = tabLayout.newTab().setText(R.string.subscriber_info).setTag("info");
        tabLayout.addTab(infoTab);
        if (actionSettings.allowReply) {//是否评论
            commentTab = tabLayout.newTab().setText(R.string.evalution_commend).setTag("comment");//用户评论
            tabLayout.addTab(commentTab);
        }
        if (actionSettings.showUserList) {//用户列表
            String memberTitle = AppResources.getString(R.string.online);
            if (memberManager != null) {
                int allUserCount = memberManager.getAllMembers().size();
                // With 3 of 10 members online the title is formatted from 3 and 10. When the
                // member list is empty, the plain online label is used instead.
                memberTitle = allUserCount > 0 ? AppResources.getFormattedString(R.string.live_online_user_fmt, new Object[]{memberManager.getOnlineCount(), allUserCount}) : AppResources.getString(R.string.online);
            }
            memberTab = tabLayout.newTab().setText(memberTitle).setTag("member");
            tabLayout.addTab(memberTab);
        }
        if (actionSettings.allowSpeak) {
            speakTab = tabLayout.newTab().setText(R.string.live_tab_speak).setTag("speak");
            tabLayout.addTab(speakTab);
        }
        UIAction.adjustTabLayout(tabLayout);
    }

    /**
     * Renders the elapsed time from liveStartOffset in milliseconds, showing 0 while it is
     * unknown. After 65 timer ticks from zero, 65000 is passed.
     */
    private void updateLiveTime() {
        String timeText = TimeFormatUtil.formatDurationHms(liveStartOffset == -1 ? 0 : liveStartOffset, true);
        portraitLiveTimeText.setText(timeText);
        landLiveTimeText.setText(timeText);
    }

    /**
     * Builds a control request of the given type bound to this message id. exitPage sends type 6
     * with it.
     */
    public LiveRoomResp.LiveRoomInfo newRequest(int type) {
        return new LiveRoomResp.LiveRoomInfo(type, msgId);
    }

    /**
     * Fetches the vibrator service on first use and then gives a 50 ms pulse on each call.
     */
    private void vibrateOnce() {
        if (vibrator == null) {
            vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(50);
    }

    /**
     * Packs the message JSON and group number under the keys that parseArguments reads back.
     */
    public static Intent createIntent(Context context, String messageJsonStr, String groupNumber) {
        return newNormalIntent(context, LiveViewFragment.class)
                .putExtra("json", messageJsonStr)
                .putExtra("na_back", true)
                .putExtra("group_number", groupNumber);
    }

    /**
     * Applies a remote state. The status comes from roomInfo.status, or else forceStatus, or else
     * "3". onCommand passes the current status for type 1, so an update without a status keeps it,
     * and passes "3" for types 7 and 12. With no client and a status other than "1", everything is
     * torn down. Otherwise every view is stopped and the client is bound to the screen-share view
     * when isDesktop is true, to the local preview when the client is this device, and to the
     * remote camera view in any other case.
     */
    private void handleRemoteLiveStatus(LiveRoomResp.LiveRoomInfo roomInfo, String forceStatus) {
        liveStatus = roomInfo.status != null ? roomInfo.status : (forceStatus != null ? forceStatus : "3");
        logMessage("「处理远端状态」## handleRemoteLiveStatus isDesktop：" + roomInfo.isDesktop + "; screenClientId: " + roomInfo.screenClientId + "; status: " + liveStatus + " desc: " + getStatusDesc(liveStatus));
        final boolean isDesktopOpen = Utility.getBooleanOrDefault(roomInfo.isDesktop, false);
        final String remoteClient =  roomInfo.screenClientId;  /* 上麦人的身份标识 */
        // Captured before stopRemoteViews, which resets remoteClientId to null.
        final String lastClientId = remoteClientId;
        final boolean opened = "1".equals(liveStatus);
        // Stored before any view changes, so handleMqttOffline and updateLivePerson see the new
        // client (or null) right away.
        screenClientId = remoteClient;
        /** 全为空的状态 */
        if (remoteClient == null && !opened) {
            setScreenSharing(false);//屏幕共享处理
            stopRemoteViews();//清空画面视频/屏幕分享/自己视频
            updateScreenShare(lastClientId, false);//停止推流
            updateLiveStatus(liveStatus);
            return;
        }
        /* 停止之前所有视频显示,但保持当前麦上用户状态及 speaking */
        stopRemoteViews();
        if (lastClientId != null) {
            updateScreenShare(lastClientId, false);
        }
        if (isDesktopOpen) {
            setScreenSharing(opened);
            // When the status is not "1", opened is false and this call only stops the previous
            // share without binding a new one.
            handleScreenShareView(remoteClient, opened);//显示屏幕共享
        } else {
            setScreenSharing(false);//屏幕共享页面未打开
            if (isSelfClient(remoteClient)) {//自己
                handleSelfView(remoteClient, opened);//显示自己的主播摄像头
            } else {
                handleRemoteView2(remoteClient, opened);//远端的摄像头
            }
        }
        // Starts or stops audio recording for the new state of speaking, using the screenPushing
        // flag to avoid a second start.
        updateScreenShare(remoteClient, speaking);
        updateLiveStatus(liveStatus);//1直播中 2暂停 3未开始 6结束
    }

    /**
     * Shows the given view and hides the other two; passing null hides all three.
     */
    private void showOnlyVideoView(@Nullable TXCloudVideoView video) {
        if (videoViews == null || videoViews.isEmpty()) return;
        for (TXCloudVideoView t : videoViews) {
            if (video == t) {
                ViewUtil.setVisible(t);
            } else {
                ViewUtil.setGone(t);
            }
        }
    }

    public void logMessage(String msg) {
    }

    /**
     * setSpeaking always passes true for enterRoom. The role follows speaking only while this
     * device's own camera preview is off, because handleSelfView sets the role itself while the
     * preview is on. Audio recording always follows speaking.
     */
    private void setSpeakingState(boolean speaking, boolean enterRoom) {
        if (enterRoom) {
            //自己没有视频状态时,按是否发言切换角色
            if (!selfVideoShowing) {
                setStreamMode(speaking);
            }
        }
        if (speaking) {
            trtcRoom.startRecordAudio();
        } else {
            trtcRoom.stopRecordAudio();
        }
    }

    /**
     * Keeps audio recording matched to speaking through the screenPushing flag. A second start is
     * ignored while the flag is set, and a stop only happens when a start happened before. The
     * remoteUser argument does not change the outcome.
     */
    private void updateScreenShare(String remoteUser, boolean speaking) {
        boolean sharing = screenPushing;
        if (speaking) {
            if (sharing) return;
            trtcRoom.startRecordAudio();
            screenPushing = true;

        } else {
            if (sharing) {
                screenPushing = false;
                trtcRoom.stopRecordAudio();
            }
        }
    }

    /**
     * Moves the speak request state: 0 goes to 1 (requested), 1 goes back to 0 (cancelled), and 2
     * goes to 0 (stopped speaking). With canLine true, a type-16 command addressed to this client
     * is sent: mute false when requesting, mute true when cancelling or stopping. The three
     * buttons are made unclickable during the update so a second tap cannot interleave, and
     * buttonColor ends up as the fill of the rounded background built at the end.
     */
    private void toggleSpeakRequest(boolean canLine) {
        speakActionText.setClickable(false);
        speakImage.setClickable(false);
        speakExpandImage.setClickable(false);
        int buttonColor = R.color.bg_new_normal;
        if (speakState == 0) {//未申请
            speakState = 1;
            speakActionText.setText(R.string.live_cancel_req);
            speakActionText.setBackgroundResource((buttonColor = R.color.live_cancel_apply));
            speakImage.setVisibility(View.GONE);
            speakExpandImage.setVisibility(View.VISIBLE);
            speakExpandImage.setImageResource(R.drawable.ic_live_req_to_speak);
            if (canLine) {
                LiveRoomResp.LiveRoomInfo roomInfo = new LiveRoomResp.LiveRoomInfo(16, msgId);
                roomInfo.mute = false;
                roomInfo.toClientId = getSelfClientId();
                sendCommand(roomInfo.toJsonString());
            }
        } else if (speakState == 1) {//申请中
            speakState = 0;
            speakActionText.setText(R.string.live_req_speak);
            speakActionText.setBackgroundResource((buttonColor = R.color.bg_new_normal));
            speakImage.setVisibility(View.VISIBLE);
            speakExpandImage.setVisibility(View.GONE);
            if (canLine) {
                LiveRoomResp.LiveRoomInfo roomInfo = new LiveRoomResp.LiveRoomInfo(16, msgId);
                roomInfo.toClientId = getSelfClientId();
                roomInfo.mute = true;
                sendCommand(roomInfo.toJsonString());
            }
        } else if (speakState == 2) {
            speakState = 0;
            /** 正在发言 */
            speakActionText.setText(R.string.live_req_speak);
            speakActionText.setBackgroundResource((buttonColor = R.color.bg_new_normal));
            speakImage.setVisibility(View.VISIBLE);
            speakExpandImage.setVisibility(View.GONE);
            // Removes this client from the shared speak map and list at once, so the speaker list
            // changes before any reply from the anchor arrives.
            MemberManager members = trtcRoom.getMemberManager();
            Map<String, LiveRoomResp.LiveParticipant> speakMemberMap = members.getSpeakMap();
            List<LiveRoomResp.LiveParticipant> speakMemberList = members.getSpeakList();
            LiveRoomResp.LiveParticipant participant = speakMemberMap.get(getSelfClientId());
            if (participant != null) {
                speakMemberMap.remove(getSelfClientId());
                speakMemberList.remove(participant);
                speakAdapter.notifyDataSetChanged();
                setSpeaking(false);
            }
            if (canLine) {//停止发言
                LiveRoomResp.LiveRoomInfo roomInfo = new LiveRoomResp.LiveRoomInfo(16, msgId);
                roomInfo.mute = true;
                roomInfo.toClientId = getSelfClientId();
                sendCommand(roomInfo.toJsonString());
            }
        }
        DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
        builder.createGradient();
        builder.setView(speakActionText);
        builder.setColor2(buttonColor);
        builder.setCornerRadius2(R.dimen.dp_5);
        builder.apply();
        speakActionText.setClickable(true);
        speakImage.setClickable(true);
        speakExpandImage.setClickable(true);
    }

    /**
     * Withdraws any pending or active speak state locally: canLine is false, so no command is
     * sent. It then clears pending requests and refreshes the speaker list. It is used on exit,
     * when the anchor goes away, and on a type-19 command.
     */
    private void refreshLiveState(boolean cancelRequest) {
        if (speakState != 0) {
            toggleSpeakRequest(false);
        }
        memberManager.clearPendingLists();
        speakAdapter.notifyDataSetChanged();
    }


    /**
     * ~~~~~~~~~~~~ base 与 UI 处理 ~~~~~~~~~~~~~~
     */

    protected void showLiveInfo() {
        if (getFragmentManager() == null) return;

        dismissInfoDialog();
        Fragment fragment = getFragmentManager().findFragmentByTag("LiveInfoDialogFragment");
        if (fragment == null) {
            infoDialog = LiveInfoDialogFragment.newInstance();
        } else {
            infoDialog = (LiveInfoDialogFragment) fragment;
        }
        infoDialog.setDescription(description);
        infoDialog.show(getFragmentManager(), "LiveInfoDialogFragment");
    }

    /**
     * Fills the dialog with current data through refreshMemberList before it shows, so it never
     * opens with stale counts.
     */
    protected void showMemberList() {
        if (getFragmentManager() == null) return;

        dismissMemberDialog();
        Fragment fragment = getFragmentManager().findFragmentByTag("MemberListDialogFragment");
        if (fragment == null) {
            memberDialog = LiveMemberListDialogFragment.newInstance();
        } else {
            memberDialog = (LiveMemberListDialogFragment) fragment;
        }
        refreshMemberList();
        memberDialog.setReadOnly();
        memberDialog.show(getFragmentManager(), "MemberListDialogFragment");
    }

    /** 刷新成员列表*/
    public void refreshMemberList() {
        List<LiveRoomResp.LiveParticipant> allMembers = memberManager.getAllMembers();
        int onlineCount = memberManager.getOnlineCount();
        int allCount = allMembers.size();
        ArrayList<LiveRoomResp.LiveParticipant> memberList = new ArrayList<>(memberManager.getAllMembers());

        if (memberDialog != null) {
            memberDialog.updateMembers(memberList, allCount, onlineCount);
        }
        if (memberTab != null) {
            memberTab.setText(AppResources.getFormattedString(R.string.live_online_user_fmt, new Object[]{onlineCount, allCount}));
        }
        onlineCountText.setText(AppResources.getFormattedString(R.string.live_online_user_num_fmt, new Object[]{onlineCount}));//在线用户数量
        memberAdapter.setNewData(memberList);
    }

    @Override
    protected boolean enableDefaultBack() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        exitPage();
        return true;
    }

    /** 全屏模式与横竖屏切换 */
    public void updateFullScreen() {
        LoadMoreView loadMoreView;
        if (fullScreen) {
            videoRoot.setOnClickListener(null);
            loadMoreView = simpleLoadMoreView;
        } else {
            videoRoot.setOnClickListener(this);
            loadMoreView = layoutLoadMoreView;
        }
        replyAdapter.setLoadMoreView(loadMoreView);
        updateDanmakuStatus();
        ViewGroup.LayoutParams params = videoRoot.getLayoutParams();
        replyAdapter.setLightTheme(fullScreen);
        replyAdapter.notifyDataSetChanged();
        params.height = fullScreen ? (int) getResources().getDimension(R.dimen.dp_220) : ViewGroup.LayoutParams.MATCH_PARENT;
        videoRoot.setMeasureMode(fullScreen ? 0 : 1);
        videoRoot.setLayoutParams(params);
        ViewUtil.updateVisibility(portraitBottomRoot, fullScreen);

        ViewUtil.updateVisibility(landCenterArea, !fullScreen);
        ViewUtil.updateVisibility(landStateLayout, !fullScreen);
        ViewUtil.updateVisibility(portraitLiveTimeText, fullScreen);
        // The portrait status badge stays hidden while the status is "3".
        ViewUtil.updateVisibility(portraitLiveStatusText, fullScreen && !liveStatus.equals("3"));

        enterFullImage.setImageResource(fullScreen ? R.drawable.ic_live_enter_full : R.drawable.select_new_live_exit_full_btn);
    }

    /**
     * ~~~~~~~~~~~~ action 区域 ~~~~~~~~~~~~~~
     */

    public void sendCommand(String command) {
        trtcRoom.notifyPresenter(2, command);
    }

    /**
     * ~~~~~~~~~~~~ trtc 通信 ~~~~~~~~~~~~~~
     */

    @Override
    public void onFirstVideoFrame(String clientId, int code) {
        setVideoLoading(false);
    }

    @Override
    public void onMembersChanged() {
        refreshMemberList();
        updateLivePerson();
    }

    @Override
    public void onLocalUserEntered() {
        logMessage("「自己加入房间成功」## onEnterRoom: ");
        dismissProgress();
    }

    /** 摄像头画面连接状态 */
    @Override
    public void onUserVideoAvailable(String clientId, boolean hasCamera) {
        remoteVideoStatus.put(clientId, hasCamera);
        if (screenSharing) {//正在进行屏幕共享
            logMessage("「已有屏幕分享」");
            return;
        }
        if (mqttReady && messageHandler != null) {
            if (messageHandler.hasMessages(1)) {
                messageHandler.removeMessages(1);
            }
            messageHandler.sendEmptyMessageDelayed(1, 500);
        }else if (hasCamera && clientId.equals(screenClientId)) {
            handleRemoteView2(clientId, true);
        }
    }
    /** 屏幕分享画面连接状态 */
    @Override
    public void onUserSubStreamAvailable(String clientId, boolean hasTex) {
        remoteScreenStatus.put(clientId, hasTex);
        setScreenSharing(remoteScreenStatus.containsValue(true));
        if (mqttReady && messageHandler != null) {
            if (messageHandler.hasMessages(1)) {
                messageHandler.removeMessages(1);
            }
            messageHandler.sendEmptyMessageDelayed(1, 500);
        }else if (hasTex && clientId.equals(screenClientId)) {
            handleScreenShareView(clientId, true);
        }
    }

    @Override
    public void onMemberOnline(String clientId, LiveRoomResp.LiveParticipant participant) {
        logMessage("「其他用户加入房间」## onOtherUserEnter: " + clientId);
        refreshMemberList();
    }

    @Override
    public void onMemberOffline(String clientId, LiveRoomResp.LiveParticipant participant) {//其他用户的离开
        logMessage("「用户退出房间」## onOtherUserExit: " + clientId);
        refreshMemberList();
    }

    @Override
    public void onUserAudioAvailable(String clientId) {
    }

    @Override
    public void onAnchorPresenceChanged(boolean active) {
        logMessage("「主持人状态」## onAuthorActive: " + active);
        authorActive = active;
        if (!active) {
            refreshLiveState(false);
        }
    }

    /** 网络质量回调 */
    @Override
    public void onNetworkQuality(TRTCCloudDef.TRTCQuality local, ArrayList<TRTCCloudDef.TRTCQuality> atrRemote) {
        String netType = AppResources.getString(R.string.live_net_quality_vbad);
        // A report with a null userId is still taken as this device's. A report for another user,
        // or a null report, is ignored.
        if (local == null || (local.userId != null && !getSelfClientId().equals(local.userId))) return;

        int resId = R.drawable.ic_live_signal_3, signalColor = R.color.live_net_q1;
        switch (local.quality) {
            case 2:
            case 1:
                netType = AppResources.getString(R.string.live_net_quality_good);
                resId = R.drawable.ic_live_signal_1;
                break;
            case 3:
                netType = AppResources.getString(R.string.live_net_quality_poor);
                resId = R.drawable.ic_live_signal_2;
                signalColor = R.color.live_net_q2;
                break;
            case 0:
            case 6:
                netType = AppResources.getString(R.string.live_net_quality_down);
                signalColor = R.color.live_net_q3;
                break;
            case 4:
                netType = AppResources.getString(R.string.live_net_quality_bad);
                signalColor = R.color.live_net_q3;
                break;
            case 5:
                netType = AppResources.getString(R.string.live_net_quality_vbad);
                signalColor = R.color.live_net_q3;
                break;
        }

        netSignalText.setText(netType);//网络显示到页面
        netSignalText.setTextColor(AppResources.getColor(signalColor));
        netSignalImage.setImageResource(resId);
    }

    @Override
    public void onStatistics(TRTCStatistics statistics) {
        int uploadLoss = statistics.upLoss;//总上行丢包数
        if (uploadLoss < 50) {
            int downLoss = statistics.downLoss;//总下行丢包数
        }
    }

    /**
     * ************ mqtt 协议回调 ************
     */

    /** msg 协议初始化完成 */
    @Override
    public void onMsgHandleInit() {
        logMessage("「消息通道成功init」## onMsgHandleInit:");
        mqttReady = false;
    }

    @Override
    public void onConnectionTimeout() {
        mqttReady = true;
        handleMqttOffline();
    }

    /**
     * Binds the main video view to a remote camera. If the same client is already showing, nothing
     * changes. Otherwise the previous client is stopped first, and the role drops when this device
     * is not speaking. Binding only happens when the client has reported its camera as available;
     * for example, a client with no entry in remoteVideoStatus is stopped but never started.
     */
    private void handleRemoteView2(String clientId, boolean has) {
        logMessage("「处理远端视频画面」## handleRemoteView() clientId: " + clientId + " available: " + has);

        String lastClientId = videoView.getUserId();
        if (has && remoteVideoShowing && ObjectHelper.safeEquals(clientId, lastClientId)) {
            logMessage("「已显示远端视频画面」");
            return;
        }
        /** 视频画面结束播放 */
        if (remoteVideoShowing && lastClientId != null) {
            trtcRoom.stopRemoteVideo(videoView, lastClientId);
            remoteVideoShowing = false;
            remoteClientId = null;
            if (!speaking) {
                setStreamMode(false);
            }
            logMessage("「已停止上次远端视频画面」" + "lastClientId: " + lastClientId);
        }
        if (!has) return;
        /** 如果有摄像头 */
        if (clientId == null || !Utility.getBooleanOrDefault(remoteVideoStatus.get(clientId), false)) {
            logMessage("「远端视频画面未就绪」");
            return;
        }
        showOnlyVideoView(videoView);
        trtcRoom.startRemoteVideo(videoView, clientId);
        remoteClientId = clientId;
        remoteVideoShowing = true;

        logMessage("「开始显示远端视频画面」");
    }

    /**
     * Binds the local camera preview. The role is raised before the preview starts, and a
     * vibration plus toast mark the start. Stopping the preview lowers the role only when this
     * device is not speaking, and vibrates again in that case.
     */
    private void handleSelfView(String clientId, boolean has) {
        logMessage("「处理自己主持的视频画面」## handleRemoteView() clientId: " + clientId + " available: " + has);

        String lastClientId = selfVideoView.getUserId(); /* 上次的麦上用户 */
        if (has && selfVideoShowing && ObjectHelper.safeEquals(clientId, lastClientId)) {
            logMessage("「已显示视频画面」");
            return;
        }
        /** 画面结束播放 */
        if (selfVideoShowing) {
            selfVideoShowing = false;
            trtcRoom.stopLocalPreview(selfVideoView);
            selfVideoView.setVisibility(View.GONE);
            remoteClientId = null;
            if (!speaking) {
                setStreamMode(false);
                vibrateOnce();
            }
        }
        if (!has) return;
        showOnlyVideoView(selfVideoView);
        setStreamMode(true);
        trtcRoom.startLocalPreview(selfVideoView, 0);//播放自己的摄像头
        remoteClientId = clientId;
        selfVideoShowing = true;
        vibrateOnce();
        showShortToast(R.string.live_camera_rebroadcast_hint);
        logMessage("「开始画面转播」");
    }

    /**
     * Binds the screen-share view to a client's sub stream. It uses the same pattern as the camera
     * handler: skip if the same client is already showing, stop the previous client, then start
     * only when remoteScreenStatus reports the new client as true. The role is not changed here.
     */
    private void handleScreenShareView(String clientId, boolean hasScreenShare) {
        logMessage("「处理屏幕分享」## handleSubRemoteView() clientId: " + clientId + " available: " + hasScreenShare);

        String lastClientId = destVideoView.getUserId();
        if (hasScreenShare && screenShowing && ObjectHelper.safeEquals(clientId, lastClientId)) {
            logMessage("「已显示屏幕分享」");
            return;
        }
        if (screenShowing && lastClientId != null) {
            screenShowing = false;
            /** 停止播放于上次推流端用户 */
            trtcRoom.stopSubRemoteVideo(destVideoView, lastClientId);
            remoteClientId = null;
        }
        if (!hasScreenShare) return;
        if (clientId == null || !Utility.getBooleanOrDefault(remoteScreenStatus.get(clientId), false)) {//本次画面是否可以播放
            logMessage("「屏幕分享视频画面未就绪」");
            return;
        }
        showOnlyVideoView(destVideoView);
        trtcRoom.startSubRemoteVideo(destVideoView, clientId);
        screenShowing = true;
        /** 开始播放新的推流端 */
        remoteClientId = clientId;
        logMessage("「开始显示屏幕分享」");
    }

    /**
     * The cover image is shown whenever the spinner is, so the viewer sees the cover until the
     * first frame arrives.
     */
    public void setVideoLoading(boolean loading) {
        videoLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        ViewUtil.updateVisibility(liveCoverImage, loading);
    }

    /**
     * Calls equals on the local tag, so a null argument returns false rather than throwing.
     */
    boolean isSelfClient(String remoteUser) {
        return getSelfClientId().equals(remoteUser);
    }

    /**
     * Ignored when the fragment is detached. Any command clears mqttReady, which cancels the
     * fallback: a queued message 1 then returns early in handleMessage. Cases that return skip
     * updateTabs. Cases that break (10, 12, 15, 18) change actionSettings and then rebuild the
     * tabs.
     */
    @Override
    public void onCommand(int subType, LiveRoomResp.LiveRoomInfo room, String senderId) {
        if (!isAdded()) return;
        mqttReady = false;
        String toClientId = room.toClientId;
        switch (subType) {
            case 1: /** 主播端状态 */
                handleRemoteLiveStatus(room, liveStatus);
                return;
            case 2: {/** 移除用户 */
                if (isSelfClient(toClientId)){
                    showShortToast(R.string.video_meeting_on_kick_out);
                    exitPage();
                }
            }
            return;
            case 3: {/** 主播处理上麦 */
                if(isSelfClient(toClientId)){
                    // room.mute is unboxed here, so a type-3 command for this client must carry
                    // it.
                    setSpeaking(!room.mute.booleanValue());
                }
            }
            return;
            case 7: {/* 主播端关闭直播 */
                handleRemoteLiveStatus(room, "3");
                return;
            }
            case 10: //评论开关
                actionSettings.allowReply = Utility.getBooleanOrDefault(room.allowReply, false);
                break;
            case 12: //房间信息初始化
                logMessage("观众端房间信息初始化成功 startTime:" + room.startTime);
                memberManager.setPendingSpeakIds(room.speakClientIds);
                trtcRoom.loadMembers(msgId);
                // For example, if the room started at 10:00:00 and the local clock reads 10:00:30,
                // the offset becomes 30000. Math.abs keeps it non-negative when startTime is ahead
                // of the local clock. A startTime of 0 leaves the previous offset.
                if (room.startTime > 0L) {
                    liveStartOffset = Math.abs(System.currentTimeMillis() - room.startTime);
                }
                actionSettings.update(room);
                // Runs after actionSettings.update, so the status and view bindings use the new
                // settings before the tabs are rebuilt.
                handleRemoteLiveStatus(room, "3");
                break;
            case 15: /** 发言开关 */
                actionSettings.allowSpeak = Utility.getBooleanOrDefault(room.allowSpeak, false);
                break;
            case 16: {/** 申请发言动作 */
                handleSpeakActive(senderId, room);
            }
            return;
            case 17: //分享开关
                actionSettings.allowShare = Utility.getBooleanOrDefault(room.allowShare, false);
                // Only the share button depends on this flag, so it is updated in place and the
                // tab rebuild is skipped.
                ViewUtil.updateVisibility(shareImage, actionSettings.allowShare);//展示或者隐藏分享转发
                return;
            case 18: //参会人员列表的显示与否
                actionSettings.showUserList = Utility.getBooleanOrDefault(room.showUserList, false);
                break;
            case 19:
                refreshLiveState(false);
                return;
            default:
                return;
        }
        updateTabs();
    }

    /**
     * Applies a speak grant or revoke that another client sent. Commands sent by this device,
     * commands with no target, and targets that are not known members are ignored. mute false adds
     * the target to the speak map and list once, keyed by clientId; mute true removes it. When the
     * target is this device, speakState moves to 2 or 0, the buttons are updated and setSpeaking
     * changes audio.
     */
    public void handleSpeakActive(String fromClientId, LiveRoomResp.LiveRoomInfo roomInfo) {
        logMessage("「接收申请发言动作」## doReceiveSpeakActive: fromClientId：" + fromClientId + " toClientId:" + roomInfo.toClientId);
        if (isSelfClient(fromClientId)) {//自己触发
            return;
        }
        String targetToClient = roomInfo.toClientId;
        if (targetToClient == null){//无上麦目标
            return;
        }
        /* 无效的用户 */
        LiveRoomResp.LiveParticipant participant = memberManager.findMemberByUserId(targetToClient);
        if (participant == null) {
            return;
        }

        MemberManager manager = trtcRoom.getMemberManager();
        Map<String, LiveRoomResp.LiveParticipant> speakMembersMap = manager.getSpeakMap();
        List<LiveRoomResp.LiveParticipant> speakMembersList = manager.getSpeakList();
        // Unboxes the Boolean, so a type-16 command must carry mute.
        if (!roomInfo.mute) {//true 取消发言
            //主播允许发言/接受邀请发言
            LiveRoomResp.LiveParticipant speaker = speakMembersMap.get(participant.clientId);
            if (speaker == null) {
                speakMembersMap.put(participant.clientId, participant);
                speakMembersList.add(participant);
            }
            if(isSelfClient(roomInfo.toClientId)){
                speakState = 2;
                speakActionText.setText(R.string.live_cancel_speak);
                speakActionText.setBackgroundResource(R.color.live_cancel_speak);
                speakImage.setVisibility(View.GONE);
                speakExpandImage.setVisibility(View.VISIBLE);
                speakExpandImage.setImageResource(R.drawable.ic_live_speaking);
                setSpeaking(true);
            }
        } else {//主播取消发言/拒绝发言
            LiveRoomResp.LiveParticipant speaker = speakMembersMap.get(participant.clientId);
            if (speaker != null) {
                speakMembersMap.remove(speaker.clientId);
                speakMembersList.remove(speaker);
            }
            if(isSelfClient(roomInfo.toClientId)){
                speakState = 0;
                speakActionText.setText(R.string.live_req_speak);
                speakActionText.setBackgroundResource(R.color.bg_new_normal);
                speakImage.setVisibility(View.VISIBLE);
                speakExpandImage.setVisibility(View.GONE);
                setSpeaking(false);
            }
        }
        speakAdapter.notifyDataSetChanged();
    }

    public void showDanmu(Reply reply) {
        if (!danmuEnabled) return;
        DanmakuEntity danmakuEntity = new DanmakuEntity();
        danmakuEntity.setType(1);
        danmakuEntity.setAvatar(reply.getAvatar());//头像url
        danmakuEntity.setContent(reply.getContent());//评论
        danmakuEntity.setUserId(String.valueOf(reply.getUserId()));//用户id
    }

    /** 弹幕状态更新 */
    private void updateDanmakuStatus() {
    }

    /**
     * Blank input is dropped. The field is cleared before sending, so a quick second send finds it
     * empty. The keyboard is closed and the landscape reply popup hidden, whichever editor was
     * used.
     */
    public void sendReplyText(EditText edit) {
        String content = edit.getText().toString();
        if (StringUtils.isEmpty(content)) return;
        edit.setText("");
        trtcRoom.sendReply(content, msgId);/* 发送评论 */
        KeyboardUtils.hideSoftInput((Context) getActivity(), (View) edit);
        ViewUtil.setGone(landReplyRoot);
    }

    /** 评论区 */
    public LinearLayoutManager portraitLayoutManager;
    public LinearLayoutManager landCommentLayoutManager;
    public LinearLayoutManager speakLayoutManager;
    public GridLayoutManager memberLayoutManager;

    private ReplyListAdapter replyAdapter;
    private MemberListThumbAdapter memberAdapter;

    @Override
    @SuppressWarnings("unchecked")
    public void onReplyList(List replies, boolean has, Integer count) {
        logMessage("「接收评论-接口历史」## onReceiveReplys: hasNext:" + has);
        if (!historyLoaded) {
            historyLoaded = true;
            updateReplyCount(count == null ? 0 : count);
        }
        replyAdapter.addData(replies);
        replyAdapter.loadMoreComplete();
        replyAdapter.setUpFetching(false);//结束
        if (!has) {//无更多历史评论
            replyAdapter.loadMoreEnd();
            replyAdapter.setEnableLoadMore(false);
            replyAdapter.setUpFetchEnable(false);
        }
        landCommentRecycler.post(new Runnable() {
            @Override
            public void run() {
                landCommentLayoutManager.scrollToPositionWithOffset(0, Integer.MIN_VALUE);
            }
        });
    }

    @Override
    public void onFailure() {
        replyAdapter.loadMoreFail();
        replyAdapter.setUpFetching(false);
    }

    /**
     * 接收到MQTT评论回复
     *
     * @param reply
     */
    @Override
    public void onReply(Reply reply) {
        logMessage("「接收评论-MQTT」## onReceiveReply: ");
        replyAdapter.addData(0,reply);
        if (portraitLayoutManager != null && portraitLayoutManager.findFirstVisibleItemPosition() == 0) {//展示第一个评论
            portraitLayoutManager.scrollToPosition(0);
        }
        if (!landCommentRecycler.canScrollVertically(1) && landCommentLayoutManager != null) {
            landCommentLayoutManager.scrollToPositionWithOffset(0, 0);
        }
        updateReplyCount((replyCount == null ? 0 : replyCount) + 1);
        showDanmu(reply);//展示弹幕
    }

    /**
     * The comment tab shows the plain label at zero and the formatted count otherwise. When there
     * is no comment tab, only the field changes.
     */
    public void updateReplyCount(int replies) {
        replyCount = replies;
        if (commentTab != null) {
            commentTab.setText(replyCount == 0 ? getString(R.string.evalution_commend) : getString(R.string.evalution_commend_fmt, replyCount));//回复总数
        }
    }

    /** 直播信息入口 */
    private TextView liveInfoText;
    private ImageView liveInfoImage;

    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) return true;
        if (msg.what == 1) {
            if (!mqttReady) return true;
            logMessage("「msg handleMqttOffline」 ");
            handleMqttOffline();
        }
        return false;
    }

    /** 是否发言 */
    public void setSpeaking(boolean speaking) {
        if (this.speaking != speaking) {
            vibrateOnce();
        }
        this.speaking = speaking;
        if (this.speaking) {
            showShortToast(R.string.speeching_hint);
        }
        setSpeakingState(speaking, true);
    }

    /**
     * Maps true to role 20 and false to role 21, and calls switchRole only when the role differs
     * from the last one sent.
     */
    public void setStreamMode(boolean normal) {
        int mode = normal ? 20 : 21;
        if (mode == streamMode) return;
        streamMode = mode;
        trtcRoom.switchRole(mode);
    }

    /**
     * Any code other than "3", "1" or "2", including "6", gets the closed label.
     */
    public String getStatusDesc(String liveStatus) {
        int resId;
        switch (liveStatus) {
            case "3":
                resId = R.string.not_started;
                break;
            case "1"://开始
                resId = R.string.liveing_title;
                break;
            case "2"://暂停
                resId = R.string.status_live_pause;
                break;
            case "6"://已结束
            default:
                resId = R.string.live_already_close;
                break;
        }
        return AppResources.getString(resId);
    }

    /** 是否有屏幕共享 */
    public void setScreenSharing(boolean screenSharing) {
        this.screenSharing = screenSharing;
    }

    /**
     * Applies a status to both badges and the time labels. "1" makes an unknown offset zero and
     * keeps a one-second ticker running. "2" and any unknown code show a toast; "6" also resets
     * the offset after the timer is stopped. "3" shows the scheduled start from activityData
     * instead of elapsed time. Only "1" shows the loading spinner; every other status shows the
     * cover.
     */
    public void updateLiveStatus(String liveStatus) {//处理直播状态展示
        this.liveStatus = liveStatus;
        logMessage("「当前房间状态」## updateLiveStatus " + liveStatus + " desc: " + getStatusDesc(liveStatus));
        int latestStatusResId;
        int statusBgColor = R.color.live_status_started;
        switch (liveStatus) {
            case "1"://直播中
                latestStatusResId = R.string.liveing_title;
                if (liveStartOffset == -1) {
                    liveStartOffset = 0;
                }
                break;
            case "3"://未开始
                latestStatusResId = R.string.not_started;
                break;
            case "2"://直播暂停
                latestStatusResId = R.string.status_live_pause;
                statusBgColor = R.color.live_status_pause;
                showShortToast(AppResources.getStringsConcat(new int[]{R.string.live, R.string.status_live_pause}));
                break;
            case "6"://直播处于关闭状态
            default:
                latestStatusResId = R.string.live_already_close;
                statusBgColor = R.color.live_status_stop;
                showShortToast(AppResources.getStringsConcat(new int[]{R.string.live, R.string.live_already_close}));
                break;
        }

        boolean create = "3".equals(liveStatus);
        portraitLiveStatusText.setText(latestStatusResId);
        landLiveStatusText.setText(latestStatusResId);

        DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
        builder.createGradient();
        builder.setView(portraitLiveStatusText);
        builder.setColor2(statusBgColor);
        builder.setCornerRadius2(R.dimen.dp_7);
        builder.apply();

        DrawableBuilder.ShapeBuilder builder2 = DrawableBuilder.create();
        builder2.createGradient();
        builder2.setView(landLiveStatusText);
        builder2.setColor2(statusBgColor);
        builder2.setCornerRadius2(R.dimen.dp_7);
        builder2.apply();

        ViewUtil.updateVisibility(portraitLiveStatusText, fullScreen && !create);
        if (create) {
            if (activityData != null) {//默认直播时间,直播未开始时
                // The planned start is parsed from activityData.startTime, and the landscape clock
                // shows zero until the live starts.
                String startTime = TimeFormatUtil.formatDate(null, TimeFormatUtil.parseDate(getActivity(), activityData.startTime));
                portraitLiveTimeText.setText(AppResources.getFormattedString(R.string.live_create_start_time, new Object[]{startTime}));
                landLiveTimeText.setText(TimeFormatUtil.formatDurationHms(0, true));
            }
        } else {
            updateLiveTime();
        }
        boolean ENABLE_POLL_LIVE_STATUS = "1".equals(this.liveStatus);
        // Any previous ticker is always stopped, so changing to a status other than "1" freezes
        // the displayed time.
        disposeTimer();
        if (ENABLE_POLL_LIVE_STATUS && liveTimerDisposable == null) {//正在直播
            // Ticks every second on the computation scheduler and is observed on the main thread.
            // It is bound to DESTROY_VIEW, so it stops when the view goes away even without
            // disposeTimer.
            liveTimerDisposable = Observable.interval(1L, TimeUnit.SECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindUntilEvent(RxFragmentLifeCycle.DESTROY_VIEW))
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) {
                            // Each tick adds exactly 1000 ms. For example, an offset of 30000
                            // becomes 31000 and the label is redrawn.
                            liveStartOffset += 1000;
                            updateLiveTime();
                        }
                    });
            addDisposable(liveTimerDisposable);
        }
        if ("6".equals(this.liveStatus)) {
            liveStartOffset = 0;
        }

        videoLoading.setVisibility(ENABLE_POLL_LIVE_STATUS ? View.VISIBLE : View.GONE);//加载的视图只在正在播放的视图时展示
        if (!ENABLE_POLL_LIVE_STATUS) {//活动封面展示
            ViewUtil.updateVisibility(liveCoverImage, true);
        }
        updateLivePerson();//直播人员区域
    }

    /**
     * ~~~~~~~~~~~~ live status 处理 ~~~~~~~~~~~~~~
     */

    public boolean historyLoaded;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setupWindowFlags();
        super.onActivityCreated(savedInstanceState);
        PlatformPageAdapter.ssetNighStyle(true);
        trtcRoom = new TrtcLiveRoom(getActivity(), this, groupNumber);
        trtcRoom.setAnchorId(fromUserId);

        memberManager = trtcRoom.getMemberManager();
        memberManager.setPollEnabled(true);
        PermissionManager permissionManager = PermissionManager.getInstance();
        permissionManager.setFinishOnCancel(true);
        // Cancelling the permission dialog finishes the page. Joining the room at the initial role
        // happens in onPermissionsDenied.
        permissionManager.requestPermissions(this, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        //已上麦人员
        speakAdapter.setNewData(trtcRoom.getMemberManager().getSpeakList());
        trtcRoom.loadMembers(msgId);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        String tag = (String) tab.getTag();
        if ("info".equals(tab.getTag())) {
            descriptionText.setVisibility(View.VISIBLE);
            portraitRecycler.setVisibility(View.GONE);
        } else if ("comment".equals(tab.getTag())) {
            descriptionText.setVisibility(View.GONE);
            portraitRecycler.setLayoutManager(portraitLayoutManager);
            portraitRecycler.setAdapter(replyAdapter);
            portraitRecycler.setVisibility(View.VISIBLE);
            ViewUtil.setGone(portraitSpeakLayout);
            ViewUtil.updateVisibility(portraitReplyRoot, fullScreen && actionSettings.allowReply);
            return;
        } else if ("member".equals(tab.getTag())) {
            descriptionText.setVisibility(View.GONE);
            portraitRecycler.setLayoutManager(memberLayoutManager);
            portraitRecycler.setAdapter(memberAdapter);
            portraitRecycler.setVisibility(View.VISIBLE);
        } else if ("speak".equals(tab.getTag())) {//已上麦人员
            descriptionText.setVisibility(View.GONE);
            portraitRecycler.setLayoutManager(speakLayoutManager);
            portraitRecycler.setAdapter(speakAdapter);
            portraitRecycler.setVisibility(View.VISIBLE);
            ViewUtil.setGone(portraitReplyRoot);
            ViewUtil.updateVisibility(portraitSpeakLayout,fullScreen && actionSettings.allowSpeak);//上麦才展示
            return;
        } else {
            descriptionText.setVisibility(View.VISIBLE);
            portraitRecycler.setVisibility(View.GONE);
            return;
        }
        ViewUtil.setGone(portraitReplyRoot);
        ViewUtil.setGone(portraitSpeakLayout);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }


    /** 设置按钮事件 */
    @Override
    public void onClick(View v) {
        if (ClickThrottleUtil.isRapidClick(v, 200)) return;
        int vid = v.getId();
        if (vid == R.id.send_reply || vid == R.id.land_send_reply) {//发送回复
            sendReplyText(vid == R.id.send_reply ? replyEdit : landReplyEdit);
        } else if (vid == R.id.comment_switch_img) {//评论展示
            // The stored flag is the list's current visibility. For example, true (visible)
            // switches the icon, stores false and hides the landscape comment list.
            boolean isSelect = viewStateMap.get(vid);
            commentSwitchImage.setImageResource(!isSelect ? R.drawable.select_new_live_comment_swo_btn : R.drawable.select_new_live_comment_sw_btn);
            viewStateMap.put(vid, !isSelect);
            ViewUtil.updateVisibility(landCommentRecycler, !isSelect);//根据状态展示
        } else if (vid == R.id.comment_img) {//全屏评论区域
            ViewUtil.updateVisibility(landReplyRoot, true);
            landReplyEdit.requestFocus();
            landReplyEdit.post(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showSoftInput(getActivity(), landReplyEdit);
                }
            });
        } else if (vid == R.id.back_btn) {//退出
            exitPage();
        } else if (vid == R.id.speak_img || vid == R.id.speak_expand_img) {//申请上麦
            toggleSpeakRequest(true);
        } else if (vid == R.id.live_share_img) {//分享
            if (responseHandler == null) {
                responseHandler = new LiveResponseHandler(getActivity());
            }
            responseHandler.forwardMessage(messageDetail, msgId, groupNumber);
        } else if (vid == R.id.enter_full_img) {//全屏
            // From portrait, the keyboard is closed, the orientation becomes adaptive and the
            // window goes fullscreen. From landscape, the orientation is locked to portrait and
            // the fullscreen flag is cleared. updateFullScreen runs after fullScreen is set in
            // both directions.
            if (!UIAction.isLandscape((Activity) getActivity())) {
                KeyboardUtils.hideSoftInput((Context) getActivity(), (View) replyEdit);
                UIAction.setAdaptiveOrientation(getActivity());//全屏
                fullScreen = false;
                updateFullScreen();
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                fullScreen = true;
                updateFullScreen();
            }

        } else if (vid == R.id.speak_action_tv) {//申请上麦
            toggleSpeakRequest(true);
        } else if (vid == R.id.live_online_per_img || vid == R.id.live_online_tv) { /** 在线人数 */
            if (actionSettings != null && actionSettings.showUserList) {//用户列表
                showMemberList();
            }
        } else if (vid == R.id.live_info_tv || vid == R.id.live_info_img) {//直播描述
            showLiveInfo();
        } else if (vid == R.id.video_root) {//视频区域
            KeyboardUtils.hideSoftInput((Context) getActivity(), (View) landReplyEdit);
            ViewUtil.hideIfVisible(landReplyRoot);
            // The stored value is true while the controls are visible. A tap with true hides them
            // with INVISIBLE, so the layout keeps its space, and stores false.
            boolean isGone = viewStateMap.get(R.id.element_root);
            viewStateMap.put(R.id.element_root, !isGone);
            if (isGone) {
                ViewUtil.setInvisible(elementRoot);
            } else {
                ViewUtil.setVisible(elementRoot);
            }
        } else {
            super.onClick(v);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler exists before any room callback can queue message 1, and the arguments are
        // parsed before onViewCreated reads title, description and coverUrl.
        messageHandler = new WeakCallbackHandler(this);
        parseArguments();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Releases the room when the view is destroyed, which also covers leaving without exitPage.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PlatformPageAdapter.ssetNighStyle(false);
        releaseLiveService();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initKeyboardLayout(view);
        findViewInRoot(R.id.live_title_area);
        backBtn = findViewInRoot(R.id.back_btn);
        backBtn.setOnClickListener(this);

        titleView = (TextView) findViewInRoot(R.id.title_view);//title
        findViewInRoot(R.id.camera_state);
        findViewInRoot(R.id.mic_state);

        descriptionText = (TextView) findViewInRoot(R.id.des_tv);//直播描述
        descriptionText.setText(description);

        findViewInRoot(R.id.live_console_area);
        landCenterArea = findViewInRoot(R.id.live_land_center_content_area);//横屏中间区域

        portraitReplyRoot = findViewInRoot(R.id.portrait_bottom_reply_root);
        videoLoading = findViewInRoot(R.id.video_loading);
        landReplyRoot = findViewInRoot(R.id.land_bottom_reply_root);
        landReplyEdit = (EditText) findViewInRoot(R.id.land_reply_edit);
        findViewInRoot(R.id.land_send_reply).setOnClickListener(this);
        landReplyEdit.setOnEditorActionListener(editorActionListener);

        videoView = (TXCloudVideoView) findViewInRoot(R.id.video_view);
        // Clearing the user ids means stopRemoteViews sees nothing bound until a handler binds a
        // view.
        videoView.setUserId(null);
        destVideoView = (TXCloudVideoView) findViewInRoot(R.id.dest_video_view);
        destVideoView.setUserId(null);
        selfVideoView = (TXCloudVideoView) findViewInRoot(R.id.self_video_view);
        selfVideoView.setUserId(null);
        // These three views are the whole set that showOnlyVideoView switches between.
        videoViews = new ArrayList<>(3);
        videoViews.add(videoView);
        videoViews.add(destVideoView);
        videoViews.add(selfVideoView);

        portraitBottomRoot = findViewInRoot(R.id.portrait_bottom_root);//底部区域
        portraitRecycler = (RecyclerView) findViewInRoot(R.id.portrait_rv);//列表
        portraitRecycler.setHasFixedSize(true);

        // The member tab shows thumbnails in five columns.
        memberLayoutManager = new GridLayoutManager(getActivity(), 5);
        portraitLayoutManager = new LinearLayoutManager(getActivity());
        portraitRecycler.setLayoutManager(portraitLayoutManager);
        portraitRecycler.addItemDecoration(new GridDividerDecoration(KeyboardUtils.dp2px(getActivity(), 5.0F), 0));

        memberAdapter = new MemberListThumbAdapter();
        memberAdapter.setHasStableIds(true);

        speakLayoutManager = new LinearLayoutManager(getActivity());
        speakAdapter = new SpeakUserAdapter();
        speakAdapter.setHasStableIds(true);

        replyAdapter = new ReplyListAdapter();
        replyAdapter.setLightTheme(true);//白色样式
        // Load-more is attached to the portrait recycler, while the landscape list uses up-fetch;
        // both end in onLoadMoreRequested.
        replyAdapter.setOnLoadMoreListener(this, portraitRecycler);

        replyEdit = (EditText) findViewInRoot(R.id.reply_edit);//回复区域
        replyEdit.setOnEditorActionListener(editorActionListener);
        findViewInRoot(R.id.send_reply).setOnClickListener(this);

        portraitLiveStatusText = (TextView) findViewInRoot(R.id.portrait_live_status_tv);//直播状态
        landLiveStatusText = (TextView) findViewInRoot(R.id.land_live_status_tv);
        landLiveTimeText = (TextView) findViewInRoot(R.id.land_live_time_tv);
        portraitLiveTimeText = (TextView) findViewInRoot(R.id.portrait_live_time_tv);

        findViewInRoot(R.id.live_online_per_img).setOnClickListener(this);
        onlineCountText = (TextView) findViewInRoot(R.id.live_online_tv);//在线人数
        onlineCountText.setOnClickListener(this);
        netSignalImage = (ImageView) findViewInRoot(R.id.live_net_signal_img);//网络信号
        netSignalText = (TextView) findViewInRoot(R.id.live_net_signal_tv);
        speakActionText = (TextView) findViewInRoot(R.id.speak_action_tv);//申请上麦
        speakActionText.setOnClickListener(this);

        //横屏评论
        landCommentRecycler = (RecyclerView) findViewInRoot(R.id.land_comment_rv);
        landCommentRecycler.setHasFixedSize(true);

        // The reversed layout, combined with stack-from-end, draws index 0 (the newest reply) at
        // the bottom of the landscape overlay.
        landCommentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);

        landCommentLayoutManager.setStackFromEnd(true);
        landCommentRecycler.setLayoutManager(landCommentLayoutManager);
        landCommentRecycler.setAdapter(replyAdapter);

        simpleLoadMoreView = new SimpleLoadMoreView();
        layoutLoadMoreView = new LayoutLoadMoreView(R.layout.brvah_quick_view_load_more_w);
        replyAdapter.setLoadMoreView(simpleLoadMoreView);
        replyAdapter.disableLoadMoreIfNotFullPage();
        replyAdapter.setUpFetchListener(this);
        landStateLayout = findViewInRoot(R.id.land_state_ll);
        portraitSpeakLayout = findViewInRoot(R.id.portrait_bottom_speak_layout);

        shareImage = (ImageView) findViewInRoot(R.id.live_share_img);//点击转发
        shareImage.setOnClickListener(this);

        commentSwitchImage = (ImageView) findViewInRoot(R.id.comment_switch_img);//横屏时的评论列表开关
        commentSwitchImage.setOnClickListener(this);
        // Seeded as visible, matching the landscape comment list shown by default.
        viewStateMap.put(commentSwitchImage.getId(), true);
        commentImage = (ImageView) findViewInRoot(R.id.comment_img);//评论按钮
        commentImage.setOnClickListener(this);

        speakImage = (ImageView) findViewInRoot(R.id.speak_img);
        speakImage.setOnClickListener(this);
        speakExpandImage = (ImageView) findViewInRoot(R.id.speak_expand_img);//上麦按钮
        speakExpandImage.setOnClickListener(this);
        enterFullImage = (ImageView) findViewInRoot(R.id.enter_full_img);
        enterFullImage.setOnClickListener(this);

        tabLayout = (TabLayout) findViewInRoot(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(this);

        videoRoot = (VideoScaleLayout) findViewInRoot(R.id.video_root);
        titleView.setText(StringUtils.nullToEmpty(title));
        liveCoverImage = (ScaleFixedImageView) findViewInRoot(R.id.live_cover_img);
        liveCoverImage.setMode(1);
        liveCoverImage.setWidthScale(16.f);
        liveCoverImage.setHeightScale(9.f);
        ImageLoaderUtils.displayMp4Image(liveCoverImage, coverUrl);//缩略图

        liveInfoImage = (ImageView) findViewInRoot(R.id.live_info_img);
        liveInfoText = (TextView) findViewInRoot(R.id.live_info_tv);
        liveInfoImage.setOnClickListener(this);
        liveInfoText.setOnClickListener(this);

        livePersonImage = (ImageView) findViewInRoot(R.id.live_per_img);//直播头像
        livePersonNameText = (TextView) findViewInRoot(R.id.live_per_name_tv);//直播人员姓名

        elementRoot = findViewInRoot(R.id.element_root);
        viewStateMap.put(R.id.element_root, true);
        updateTabs();
    }

    @Override
    public void onLoadMoreRequested() {
        List<Reply> replyData = replyAdapter.getData();
        String replyId = null;
        if (Utility.isNotEmpty(replyData)) {
            Reply lastReply = replyData.get(replyData.size() - 1);
            Long id = lastReply.getId();
            if (id != null) replyId = String.valueOf(id);
        }
        trtcRoom.requestData(msgId, replyId);
    }

    @Override
    public void onUpFetch() {
        replyAdapter.setUpFetching(true);
        landCommentRecycler.post(new Runnable() {
            @Override
            public void run() {
                onLoadMoreRequested();
            }
        });
    }

    @Override
    protected int popFragment() {
        return R.layout.live_view_fragment;
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> annoyingPerms) {
        super.onPermissionsDenied(requestCode, annoyingPerms);
        trtcRoom.join(Integer.parseInt(msgId), 1, 21);
        trtcRoom.requestData(msgId, null);
    }

    /**
     * Each comparison against this device's client id goes through this call, so all of them use
     * the same user tag.
     */
    public String getSelfClientId() {
        return VideoMeetingLogic.getUserTag();
    }
}
