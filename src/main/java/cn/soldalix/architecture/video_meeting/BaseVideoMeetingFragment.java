/*
 * Shared screen for a video meeting held through a TrtcLiveRoom. onCreate reads the meeting name,
 * id, host id and group number from the arguments that newIntent fills in, and it locks the screen
 * to landscape. onActivityCreated asks for the microphone and camera. onViewCreated builds the
 * room object and finds the views. A main video view shows one user and a self view shows the
 * local preview. One RecyclerView shows either the participant adapter or the reply adapter,
 * depending on the checked tab. The user id stored on mainVideoView is the shared state that
 * decides who is on the main screen, and closeMainVideo sets it to "0". Room events arrive through
 * the ConnectionConfig callbacks, and many of them are empty here so subclasses can override them.
 * Outgoing commands are JSON LiveMsg objects sent on channel 2.
 */
package cn.soldalix.architecture.video_meeting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageQueries;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.trtc.TrtcLiveRoom;
import cn.soldalix.groups.trtc.listener.ConnectionConfig;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.DrawableBuilder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.SpaceItemDecoration2;
import cn.soldalix.groups.utils.StringUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCStatistics;

import java.util.ArrayList;
import java.util.List;

@FragmentName("BaseVideoMeetingFragment")
public abstract class BaseVideoMeetingFragment extends TitleBarFragment implements ConnectionConfig<LiveRoomResp.LiveUserStatus>, RadioGroup.OnCheckedChangeListener {

    /**
     * Created in onViewCreated and released in onDestroy. Any use before the view exists would
     * find it null.
     */
    protected TrtcLiveRoom meetingManager;
    protected TXCloudVideoView selfVideoView;
    protected TXCloudVideoView mainVideoView;
    protected RecyclerView recyclerView;

    private View replyRoot;


    private EditText replyEdit;


    private View contentArea;
    private View fullScreenButton;
    private View rightArea;

    private View playingMask;

    private TextView mainUserNameView;
    private ImageView micStatusView;

    /**
     * The last value given to setMicOn. toggleMic does not change it, and switchMainUser reads it
     * to decide whether to start or stop audio.
     */
    private boolean micOn;

    private boolean fullScreen;

    /**
     * Changed only by openMainVideo (true) and closeMainVideo (false).
     */
    private boolean mainVideoActive;

    protected String groupNumber;
    protected String meetingName;
    protected String meetingId;

    /**
     * Taken from the "messaeg_from_user_id" extra. isHost compares the current user against it.
     */
    protected String hostUserId;
    protected RadioGroup tabGroup;

    protected TextView roomNameView;
    /**
     * Created on first use by getCurrentAdapter, which also wires both click listeners to it.
     */
    VideoListAdapter videoListAdapter;
    private VideoThumbAdapter videoThumbAdapter;

    ReplyListAdapter replyListAdapter;


    /**
     * Handles the buttons inside a participant row. A kick first removes the user locally and then
     * sends message code 2 naming them. The progress dialog closes right away because sendCommand
     * returns without waiting. A mic tap flips the stored flag and refreshes the row. It then
     * sends code 3 with mute set to the opposite of the new flag, so a mic that was on ends up
     * with mic false and mute true.
     */
    BaseQuickAdapter.OnItemChildClickListener itemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            switch (view.getId()) {
                case R.id.kick: {
                    showLoadingRes(R.string.submitting_data);
                    // The user id is read from the adapter chosen by getCurrentAdapter, not from
                    // the adapter passed in.
                    String userId = String.valueOf(getCurrentAdapter().getItem(position));
                    meetingManager.onUserExit(userId, 0);
                    LiveRoomResp.LiveMsg liveMsg = new LiveRoomResp.LiveMsg(String.valueOf(meetingId), Integer.valueOf(2), userId);
                    sendCommand(2, liveMsg.toJsonString());
                    dismissProgress();
                    break;
                }

                case R.id.mic_status: {
                    String userId = (String) adapter.getItem(position);
                    LiveRoomResp.LiveParticipant participant = meetingManager.getMemberManager().getOnlineMember(userId);
                    if (participant == null) {
                        break;
                    }
                    participant.setMicStatus(!participant.getMicStatus());
                    adapter.notifyItemChanged(position);

                    LiveRoomResp.LiveUserStatus liveUserStatus = new LiveRoomResp.LiveUserStatus();
                    liveUserStatus.userId = Long.valueOf(userId);
                    liveUserStatus.mute = !participant.getMicStatus();
                    LiveRoomResp.LiveMsg liveMsg = new LiveRoomResp.LiveMsg(meetingId, Integer.valueOf(3), liveUserStatus);
                    sendCommand(2, liveMsg.toJsonString());
                    break;
                }

                // Clears the participant's request-to-speak mark, which hides the marker on the
                // next bind.
                case R.id.declare_status: {
                    String userId = (String) adapter.getItem(position);
                    LiveRoomResp.LiveParticipant participant = meetingManager.getMemberManager().getOnlineMember(userId);
                    participant.setDeclareStatus(false);
                    adapter.notifyItemChanged(position);
                    break;

                }

            }
        }
    };

    public class VideoListAdapter extends BaseQuickAdapter<String, BaseRVHolderWrapper> {


        public VideoListAdapter() {
            super(R.layout.video_meeting_item);
        }

        @Override
        protected void convert(BaseRVHolderWrapper wrapper, String userId) {
            TXCloudVideoView videoView = wrapper.getView(R.id.video_view);
            String currentUserId = videoView.getUserId();

            if (!userId.equals(currentUserId) && !userId.equals(mainVideoView.getUserId())) {
                meetingManager.startRemoteVideo(videoView, userId);
            }
            videoView.invalidate();

            LiveRoomResp.LiveParticipant participant = meetingManager.getMemberManager().getOnlineMember(userId);
            String userName = userId;
            if (participant != null) {
                userName = participant.userName;
            }
            // setGone shows the view when the flag is true, so the mask appears only on the row of
            // the user in the main view.
            wrapper.setGone(R.id.playing_mask, userId.equals(mainVideoView.getUserId()));
            wrapper.setText(R.id.user_name, StringUtil.nullToEmpty(userName));
            // The kick button is offered only to the host, and never on the host's own row.
            wrapper.setVisible(R.id.kick, isHost() && !getCurrentUserId().equals(userId));
            wrapper.setGone(R.id.declare_status, participant != null ? participant.declareStatus : false);
            // The open-mic icon needs a known participant whose mic flag is on. An unknown user
            // shows as muted.
            wrapper.setImageResource(R.id.mic_status, participant != null && participant.getMicStatus() ? R.drawable.ic_video_metting_mic_open : R.drawable.ic_video_metting_mic_close);
            wrapper.addOnClickListener(R.id.kick);
            wrapper.addOnClickListener(R.id.mic_status);
            wrapper.addOnClickListener(R.id.declare_status);
        }

    }

    public class VideoThumbAdapter extends BaseQuickAdapter<String, BaseRVHolderWrapper> {


        public VideoThumbAdapter() {
            super(R.layout.item_video_thumb);

        }

        @Override
        protected void convert(BaseRVHolderWrapper wrapper, String userId) {
            String userName = userId;
            LiveRoomResp.LiveParticipant participant = meetingManager.getMemberManager().getOnlineMember(userId);

            if (participant != null) {
                userName = participant.userName;
                ImageLoader.load(getActivity(), participant.avatar, wrapper.<ImageView>getView(R.id.avatar));
            }
            wrapper.setText(R.id.user_name, StringUtil.nullToEmpty(userName));
            wrapper.setGone(R.id.playing_status, userId.equals(mainVideoView.getUserId()));


            wrapper.setVisible(R.id.kick, isHost() && !getCurrentUserId().equals(userId));
            wrapper.setGone(R.id.declare_status, participant != null ? participant.declareStatus : false);
            wrapper.setImageResource(R.id.mic_status, participant != null && participant.getMicStatus() ? R.drawable.ic_video_metting_mic_open : R.drawable.ic_video_metting_mic_close);
            wrapper.addOnClickListener(R.id.kick);
            wrapper.addOnClickListener(R.id.mic_status);
            wrapper.addOnClickListener(R.id.declare_status);
        }
    }

    public class ReplyListAdapter extends BaseQuickAdapter<Reply, BaseRVHolderWrapper> {

        public ReplyListAdapter() {
            super(R.layout.video_meeting_reply_item);
        }

        @Override
        protected void convert(BaseRVHolderWrapper wrapper, Reply item) {

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(item.getFromUserName() + "：");
            int length = builder.length();
            builder.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.model_essay_tag_select_color)), 0,
                    length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(item.getContent());

            wrapper.setText(R.id.reply_content, builder);
        }
    }

    BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        // A tap on a row moves that user into the main view. A tap on the user already there does
        // nothing.
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            final String userId = (String) adapter.getItem(position);
            if (userId.equals(mainVideoView.getUserId())) {
                return;
            }
            // The base findUserIndex returns -1, so these row refreshes run only when a subclass
            // overrides it.
            int i = findUserIndex(StringUtil.nullToEmpty(mainVideoView.getUserId()));
            if (i >= 0) {
                getCurrentAdapter().notifyItemChanged(i);
            }

            final int ii = findUserIndex(userId);
            // The holder is null if the row is off screen, and then no preview is started in the
            // row.
            BaseViewHolder vh = (BaseViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (vh != null) {
                meetingManager.startRemoteVideo(vh.<TXCloudVideoView>getView(R.id.video_view), userId);
            }

            showLoadingRes(R.string.loading_data);
            // The main view switches 1000 ms later, behind a loading dialog. ii is read before the
            // delay, so it holds the row index from the time of the tap.
            mainVideoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    switchMainUser(userId);
                    if (ii >= 0) {
                        getCurrentAdapter().notifyItemChanged(ii);
                    }
                }
            }, 1000);
        }
    };

    /**
     * Loaded once from the local query for this meeting and the current user. After that, onReply
     * only adds new replies to the front.
     */
    private BaseQuickAdapter getReplyAdapter() {
        if (replyListAdapter == null) {
            replyListAdapter = new ReplyListAdapter();
            ArrayList<Reply> replies = MessageQueries.queryReplies(getActivity(), ClassTreeContract.RUris.vmrUri, String.valueOf(meetingId), getCurrentUserId(), false);
            replyListAdapter.setNewData(replies);
        }

        return replyListAdapter;
    }

    /**
     * The extra keys must match the ones onCreate reads, including the spelling
     * "messaeg_from_user_id", or hostUserId stays null. tClass is cast to a Fragment class without
     * a check.
     */
    public static Intent newIntent(Context context, String name, String userId, String groupNumber, String id, Class<?> tClass) {
        Intent intent = TitleBarFragment.newNormalIntent(context, (Class<? extends android.support.v4.app.Fragment>) tClass);
        NormalActivity.markIntent(intent);
        intent.putExtra("name", name);
        intent.putExtra("id", id);
        intent.putExtra("messaeg_from_user_id", userId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    @Override
    protected int popFragment() {
        return R.layout.video_meeting_fragment;
    }

    /**
     * 2 selects the reply tab when onViewCreated checks the tab group. Subclasses return 1 for the
     * participant tab.
     */
    public int getTabType() {
        return 2;
    }

    /**
     * With an online count of zero or less, the full video list is used. Otherwise the thumbnail
     * list is used. Both adapters share the same click handlers.
     */
    protected BaseQuickAdapter getCurrentAdapter() {
        BaseQuickAdapter adapter;
        if (meetingManager.getMemberManager().getOnlineCount() <= 0) {
            if (videoListAdapter == null) {
                videoListAdapter = new VideoListAdapter();
                videoListAdapter.setOnItemChildClickListener(itemChildClickListener);
                videoListAdapter.setOnItemClickListener(itemClickListener);
            }
            adapter = videoListAdapter;
        } else {
            if (videoThumbAdapter == null) {
                videoThumbAdapter = new VideoThumbAdapter();
                videoThumbAdapter.setOnItemChildClickListener(itemChildClickListener);
                videoThumbAdapter.setOnItemClickListener(itemClickListener);
            }
            adapter = videoThumbAdapter;
        }

        return adapter;
    }

    protected void requestUserList() {
        showLoadingRes(R.string.loading_data);
        // meetingId must parse as an int. The loading dialog shown here is closed by
        // onLocalUserEntered.
        meetingManager.join(Integer.parseInt(meetingId), 0, 21);
    }

    public boolean isHost() {
        return getCurrentUserId().equals(hostUserId);
    }

    public boolean isMainVideoActive() {
        return mainVideoActive;
    }

    /**
     * When false, the tab group is hidden. It is still checked in onViewCreated, which picks the
     * initial list.
     */
    public boolean isTabVisible() {
        return false;
    }

    @Override
    public void onLocalUserEntered() {
        dismissProgress();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        requestUserList();
    }

    protected void sendSelfStatus() {
        // Announces the main view's user with message code 1, the code the attendant screen
        // handles as a main speaker change.
        LiveRoomResp.LiveMsg liveMsg = new LiveRoomResp.LiveMsg(meetingId, Integer.valueOf(1), mainVideoView.getUserId());
        sendCommand(2, liveMsg.toJsonString());
    }

    public void sendCommand(int tcMessageId, String message) {
        meetingManager.notifyPresenter(tcMessageId, message);
    }

    @Override
    public void onNetworkQuality(TRTCCloudDef.TRTCQuality trtcQuality, ArrayList<TRTCCloudDef.TRTCQuality> arrayList) {

    }

    @Override
    public void onStatistics(TRTCStatistics trtcStatistics) {
        // A loss of 50 or more in either direction shows a toast. It repeats on every statistics
        // callback while the loss stays that high.
        int upLost = trtcStatistics.upLoss;
        int downLost = trtcStatistics.downLoss;
        if (upLost >= 50 || downLost >= 50) {
            showShortToast(R.string.video_meeting_weak_neak_hint);
        }
    }

    @Override
    public void onMemberOnline(String userId, LiveRoomResp.LiveParticipant participant) {

    }

    @Override
    public void onMemberOffline(String userId, LiveRoomResp.LiveParticipant participant) {

    }

    @Override
    public void onUserVideoAvailable(String userId, boolean videoOn) {

    }

    @Override
    public void onUserAudioChanged(String userId, boolean audioOn) {

    }

    @Override
    public void onUserAudioAvailable(String userId) {

    }

    @Override
    public void onReplyList(List<Reply> replies, boolean hasMore, Integer count) {

    }

    @Override
    public void onRoomClosed() {

    }

    @Override
    public void onRoomEnded() {

    }

    public void onCommand(int meetingCode, LiveRoomResp.LiveUserStatus status, String userId) {

    }

    @Override
    public void onReply(Reply reply) {
        // New replies go in at position 0, so the newest reply is at the top.
        getReplyAdapter().addData(0, reply);
    }

    /**
     * Only the right-hand area is hidden. The video views keep their layout settings.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        rightArea.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
    }

    /**
     * Returning -1 means "not found". Every caller checks for an index of 0 or more before using
     * it.
     */
    public int findUserIndex(String userId) {
        return -1;
    }

    /**
     * Unlike toggleMic, this also records the choice for later main-view switches.
     */
    public void setMicOn(boolean micOn) {
        this.micOn = micOn;
        toggleMic(micOn);
    }

    /**
     * When the local user takes over, the camera preview moves from the small view to the main
     * view, and a host also stops the previous user's remote stream there. When another user takes
     * over, any local preview in the main view goes back to the small view and that user's remote
     * stream starts. Example: host A, main view holding B, switchMainUser("A") stops B's stream,
     * previews A in the main view, shows A's name and sends code 1.
     */
    protected void switchMainUser(final String userId) {
        String userIdText = mainVideoView.getUserId();
        if (getCurrentUserId().equals(userId)) {
            if (userId.equals(userIdText)) {
                return;
            }

            meetingManager.stopLocalPreview(selfVideoView);
            playingMask.setVisibility(View.VISIBLE);

            if (isHost()) {
                final int index = findUserIndex(userIdText);
                meetingManager.stopRemoteVideo(mainVideoView, userIdText);
                if (index >= 0) {
                    showLoadingRes(R.string.loading_data);
                    mainVideoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            getCurrentAdapter().notifyItemChanged(index);
                        }
                    }, 1000);
                }
            }

            meetingManager.startLocalPreview(mainVideoView, 1);
            // This starts audio without changing micOn, so the stored choice stays as it was.
            if (!micOn) {
                toggleMic(true);
            }

        } else {
            if (getCurrentUserId().equals(userIdText)) {
                resetMainVideo();
            }

            if (isHost()) {
                int index = findUserIndex(userIdText);

                // The host sets the main view's id before refreshing rows, so the row binders
                // already see the new main user.
                mainVideoView.setUserId(userId);
                if (index >= 0) {
                    getCurrentAdapter().notifyItemChanged(index);
                }

                index = findUserIndex(userId);
                if (index >= 0) {
                    getCurrentAdapter().notifyItemChanged(index);
                }
            }

            // The remote stream is restarted only if the main user actually changes.
            if (!userIdText.equals(userId)) {
                meetingManager.startRemoteVideo(mainVideoView, userId);
            }
            if (!micOn) {
                toggleMic(false);
            }

        }
        updateMainUserName(userId);
        // Only the host broadcasts who is on the main screen.
        if (isHost()) {
            sendSelfStatus();
        }

    }

    /**
     * Starts or stops audio recording and changes the toolbar icon. It does not change micOn.
     */
    public void toggleMic(boolean on) {
        if (on) {
            meetingManager.startRecordAudio();
        } else {
            meetingManager.stopRecordAudio();
        }
        micStatusView.setImageResource(on ? R.drawable.ic_video_metting_mic_open : R.drawable.ic_video_metting_mic_close);
    }

    public void openMainVideo(String userId) {
        mainVideoActive = true;
        meetingManager.startRemoteVideo(mainVideoView, userId);
        mainVideoView.setUserId(userId);
    }

    public void closeMainVideo(String userId) {
        mainVideoActive = false;
        meetingManager.stopRemoteVideo(mainVideoView, userId);
        // "0" marks an empty main view. A later check against a real user id will not match it.
        mainVideoView.setUserId("0");
    }

    public void updateMainUserName(String userId) {
        LiveRoomResp.LiveParticipant currentParticipant = meetingManager.getMemberManager().getOnlineMember(userId);
        if (currentParticipant != null) {
            // displayName gets both the participant's name and the id. An unknown user shows as
            // the raw id.
            mainUserNameView.setText(StringUtil.displayName(currentParticipant.userName, userId));
        } else {
            mainUserNameView.setText(userId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PermissionManager pm = PermissionManager.getInstance();
        // Cancelling the permission prompt is set to finish the screen.
        pm.setFinishOnCancel(true);
        pm.requestPermissionsFragment(this, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        BaseQuickAdapter adapter;
        // The participant tab hides the reply input and clears the backdrop. Any other tab shows
        // the replies and the reply input over a styled background.
        if (checkedId == R.id.user_btn) {
            adapter = getCurrentAdapter();
            replyRoot.setVisibility(View.GONE);
            contentArea.setBackgroundResource(R.color.transparent);

        } else {
            adapter = getReplyAdapter();
            replyRoot.setVisibility(View.VISIBLE);
            contentArea.setBackgroundResource(R.drawable.bg_evrovex_reply_area);
        }
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.ic_back) {
            finishCurrent();
        } else if (id == R.id.reply_send) {
            // Empty input only shows a hint. Otherwise the text is sent, the field is cleared and
            // the keyboard is closed.
            String text = replyEdit.getText().toString();
            if (StringUtil.isEmpty(text)) {
                showShortToast(R.string.reply_footer_panel_hint_text);
                return;
            }
            meetingManager.sendReply(text, String.valueOf(meetingId));
            replyEdit.setText("");
            KeyboardUtils.hideKeyboard(getActivity(), replyEdit);
        } else if (id == R.id.full_screen) {
            setFullScreen(!fullScreen);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        // The screen is locked to landscape as soon as it is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // getArguments must be non-null here, as it is when the screen is started through
        // newIntent.
        groupNumber = arguments.getString("group_number");
        hostUserId = arguments.getString("messaeg_from_user_id");
        meetingName = arguments.getString("name");
        meetingId = arguments.getString("id");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        meetingManager.release();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The room is created first, because the tab check at the end of this method can call
        // getCurrentAdapter, which reads its member manager.
        meetingManager = new TrtcLiveRoom(getActivity(), this, groupNumber);
        selfVideoView = findViewInRoot(R.id.self_video_view);
        mainVideoView = findViewInRoot(R.id.main_video_view);

        recyclerView = findViewInRoot(R.id.rv);
        micStatusView = findViewInRoot(R.id.mic_status);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A pool size of 0 for view type 0 keeps no spare row holders, so video views are not
        // reused from the pool for other users.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerView.addItemDecoration(new SpaceItemDecoration2(KeyboardUtils.dp2px(getActivity(), 2.0f)));

        tabGroup = findViewInRoot(R.id.rg);
        tabGroup.setVisibility(isTabVisible() ? View.VISIBLE : View.GONE);

        roomNameView = findViewInRoot(R.id.room_name);
        playingMask = findViewInRoot(R.id.playing_mask);
        findViewInRoot(R.id.ic_back).setOnClickListener(this);

        roomNameView.setText(StringUtil.nullToEmpty(meetingName));
        replyRoot = findViewInRoot(R.id.reply_root);
        replyEdit = findViewInRoot(R.id.reply_edit);
        findViewInRoot(R.id.reply_send).setOnClickListener(this);

        contentArea = findViewInRoot(R.id.content_area);

        fullScreenButton = view.findViewById(R.id.full_screen);

        DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
        builder.setView(fullScreenButton);
        builder.createGradient();
        builder.setCornerRadius2(R.dimen.oval_corner);
        builder.setColor2(R.color.full_screen_bg_color);
        builder.apply();

        DrawableBuilder.ShapeBuilder builder2 = DrawableBuilder.create();
        builder2.setView(micStatusView);
        builder2.createGradient();
        builder2.setCornerRadius2(R.dimen.oval_corner);
        builder2.setColor2(R.color.full_screen_bg_color);
        builder2.apply();
        fullScreenButton.setOnClickListener(this);
        rightArea = findViewInRoot(R.id.right_area);

        mainUserNameView = findViewInRoot(R.id.main_user_name);


        DrawableBuilder.ShapeBuilder builder4 = DrawableBuilder.create();
        builder4.setView(mainUserNameView);
        builder4.createGradient();
        builder4.setCornerRadius2(R.dimen.map_view_rounded);
        builder4.setColor2(R.color.full_screen_bg_color);
        builder4.apply();


        // The listener is attached before the check, so onCheckedChanged can install the first
        // adapter unless that tab is already checked. By then all the views it touches are already
        // found.
        tabGroup.setOnCheckedChangeListener(this);
        tabGroup.check(getTabType() == 1 ? R.id.user_btn : R.id.evaluation_btn);
    }

    public void resetMainVideo() {
        // Stops the local preview in the main view, hides the mask, and restores the preview in
        // the small view.
        meetingManager.stopLocalPreview(mainVideoView);
        playingMask.setVisibility(View.GONE);
        meetingManager.startLocalPreview(selfVideoView, 1);
    }
}
