/*
 * Runs a live classroom patrol screen. It loads a group's classroom camera setup, plays RTSP
 * streams, drives a recording box over a command connection, and lets the user score evaluation
 * categories before submitting. Startup is a chain of HTTP replies: the place reply builds the
 * stream lists and opens the connection, then the template list and template detail replies fill
 * the scoring list. Commands go through sendCommand; for most codes it shows a loading state and
 * arms a ten-second timeout, which onResult clears when a reply with a matching code arrives.
 * Replies switch the blinking indicators and the one-second tick timers, which all share
 * timerHandler. onDestroy tears down the players, every pending handler message and the shared TCP
 * connection.
 */
package cn.soldalix.architecture.patrol_class;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.streaming_console.ConsoleListener;
import cn.soldalix.architecture.streaming_console.TcpConnectUtil;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VisionService;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.BaseResp2;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CommandMsg;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.OpenClassSubmitMessageData;
import cn.soldalix.groups.logic.transport.data.TemplateData;
import cn.soldalix.groups.logic.transport.data.TemplatePageResp;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.fragment.VisionRecordListFragment;
import cn.soldalix.groups.ui.view.AlertDialog;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.video.LiveVideoView;
import cn.soldalix.groups.utils.BitmapUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.SpaceItemDecoration2;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@FragmentName("PatrolClassLiveDetailFragment")
public class PatrolClassLiveDetailFragment extends TitleBarFragment implements View.OnClickListener,
        BaseQuickAdapter.OnItemClickListener,
        Selectable,
        DialogInterface.OnClickListener, ConsoleListener.ToggleListener, ConsoleListener.ResultListener, OptionPicker.OnOptionSelectedListener {

    /**
     * Main player, showing the streamUrls entry picked by selectStream; the thumbnails in
     * deviceList each run their own player.
     */
    protected LiveVideoView videoView;
    protected ImageView recordingIndicator;
    DeviceAdapter deviceAdapter;
    protected ImageView liveIndicator;
    protected RecyclerView deviceList;
    /**
     * Taken from the first recording of a 65546 reply, then sent with command 4 and later written
     * into the published activity data as recordingId.
     */
    private Long recordId;
    /**
     * First template from the 65549 reply; its id is sent as templateId, or null if no template
     * list arrived.
     */
    private TemplatePageResp.Template evaluateTemplate;
    /**
     * Seconds counted by handler message 0; it is also saved as the recording duration and read by
     * confirmExitIfBusy.
     */
    private long liveDuration;
    /**
     * Seconds counted by handler message 1.
     */
    private long recordDuration;
    private ConsoleListener streamingController;
    private MessageDialog workingDialog;
    private String title;
    public String groupNumber;
    private String schoolId;
    /**
     * Thumbnail entries, two per device (paths /3 and /4) plus the teacher screen, so each adapter
     * position lines up with the same index in streamUrls.
     */
    private ArrayList<EvroVexResp.AddressItem> deviceItems;
    /**
     * Streams sent to the box and played in the main view, two per device (paths /1 and /2) plus
     * the screen stream. For two devices both lists hold 5 entries, indexes 0 to 4.
     */
    private ArrayList<String> streamUrls;
    private RecyclerView evaluateList;
    private EvaluateAdapter evaluateAdapter;

    private boolean isFinished = false;
    /**
     * Last state passed to setLiveState; 2 means the live indicator is shown and blinking.
     */
    private int liveState = 0;
    /**
     * Root view of the highlighted thumbnail, kept so a tap can clear its highlight without
     * rebinding the list.
     */
    private View selectedView;
    /**
     * Adapter position of the highlighted thumbnail, and the streamUrls index the main player
     * shows.
     */
    public int selectedPosition = 0;
    private MessageDialog confirmDialog;
    private MessageDialog finishDialog;
    private OptionPicker scorePicker;
    /**
     * Category whose row was tapped last; onOptionSelected writes the picked score into it.
     */
    private CategoryResp.Category selectedCategory;
    private cn.soldalix.groups.logic.transport.data.Message submitMessage;


    /**
     * Does nothing unless a message has been set. Otherwise it marks the message with status "6"
     * and sends an update to the group's message uri, replying to this fragment.
     */
    private void submitMessage() {
        if (null != submitMessage) {
            showLoadingRes(R.string.action_submit);
            submitMessage.setStatus("6");
            MessageManager.getInstance(getAppContext())
                    .updateGroupMessage4(submitMessage, getCurrentUserId(), 4, this, MessageManager.buildMessageUri(groupNumber));
        }
    }

    /**
     * Flow behind the OK button. It grabs the current main-player frame, saves it as a PNG named
     * by the current milliseconds and uploads it. The 768 reply then saves the recording with the
     * file id as its cover.
     */
    private void captureAndUpload() {
        showLoadingRes(R.string.submitting_data);
        Bitmap bp = videoView.getViewBp();
        if (null != bp) {
            File cpm = BitmapUtil.saveBitmapAsPng(bp, System.currentTimeMillis() + ".png");
            // The bitmap is recycled only after the file is written, because saving still needs
            // its pixels.
            bp.recycle();
            FileTransferManager.getInstance(getActivity()).upload(cpm.getPath(), null, null, null, new WeakRefResponseListener(this));
        } else {
            // With no frame to grab, the recording is saved right away with no cover.
            submitRecordingInfo(null);
        }
    }

    /**
     * Lists the template's scoring categories, each with its current score and the hidden arrow.
     */
    public class EvaluateAdapter extends BaseQuickAdapter<CategoryResp.Category, BaseViewHolder> {

        public EvaluateAdapter() {
            super(R.layout.patrol_evaluate_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, CategoryResp.Category item) {
            helper.setText(R.id.key, StringUtils.nullToEmpty(item.getName()));
            // An unscored category shows 5, the same default that submitRecording sends, so what
            // is shown matches what is submitted.
            helper.setText(R.id.value, (item.score == null ? 5 : item.score.intValue()) + "分");
            helper.setVisible(R.id.arrow, false);
        }
    }

    /**
     * Horizontal thumbnail strip, where each item plays its own RTSP stream muted.
     */
    public class DeviceAdapter extends BaseQuickAdapter<EvroVexResp.AddressItem, BaseViewHolder> {

        public DeviceAdapter() {
            super(R.layout.item_evrovex_console_device);
        }

        @Override
        protected void convert(BaseViewHolder holder, EvroVexResp.AddressItem item) {
            int position = holder.getAdapterPosition();
            holder.setText(R.id.name, StringUtils.nullToEmpty(item.name));
            View rr = holder.getView(R.id.root);
            // Only the row at selectedPosition is marked selected; its view is saved so
            // onItemClick can unmark it later.
            rr.setSelected(position == selectedPosition);
            if (selectedPosition == position) {
                selectedView = rr;
            }
            LiveVideoView playerView = holder.getView(R.id.video_view);
            String url = playerView.getUrl();
            String newUrl = item.address;
            // Playback restarts only when the bound address changes, so a rebind of the same item
            // does not reload its stream.
            if (StringUtils.isNotEmpty(newUrl) && !StringUtils.isEquals(url, newUrl)) {
                playerView.pause();
                playerView.startPlay(newUrl);
            }
            playerView.setVoLEnable(false);
        }
    }


    private Disposable timerDisposable;

    private VisionService visionRequest;

    private EvroVexResp.GroupInfo groupInfo;
    private EvroVexResp.Place place;
    private String currentStreamUrl;
    private int currentIndex;
    /**
     * How long a command that needs a reply may wait before handler message 2 reports failure: 10
     * 000 ms.
     */
    public int actionTimeout = 1000 * 10;// 10s 超时为设备无响应
    public int heartbeatInterval = 1000 * 60;// 60s 发送一次心跳
    /**
     * Handler built without a looper argument, so it runs on the creating thread's looper.
     * Messages 0 and 1 are one-second ticks, 2 is the command timeout and 3 is the heartbeat.
     */
    public Handler timerHandler = new Handler() {

        // Heartbeat command with code -1. needsResponse excludes -1, so heartbeats never show
        // loading or arm a timeout.
        private CommandMsg traceCounter = CommandMsg.create(-1);

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Each tick posts the next one before counting. The chain keeps running until
                    // cancelTimer removes the pending message. After three ticks liveDuration has
                    // grown by 3.
                    sendEmptyMessageDelayed(0, 1000);
                    setLiveDuration(liveDuration + 1);
                    break;
                case 1:
                    sendEmptyMessageDelayed(1, 1000);
                    setRecordDuration(recordDuration + 1);
                    break;
                // Fires only if onResult did not remove it within actionTimeout.
                case 2:
                    showShortToast(R.string.action_failed);
                    dismissProgress();
                    break;
                case 3:
                    // Sends a heartbeat, then schedules the next one heartbeatInterval (60 000 ms)
                    // later; onToggle starts the chain.
                    sendCommand(traceCounter);
                    sendEmptyMessageDelayed(3, heartbeatInterval);
                    break;
            }
        }
    };
    private AlphaAnimation recordingBlink;
    private AlphaAnimation liveBlink;

    /**
     * Binds the title bar buttons, the indicators and both lists. The adapters exist from here on,
     * before any HTTP reply fills them.
     */
    private void initViews(View view) {
        findViewInRoot(R.id.btn_back).setOnClickListener(this);
        findViewInRoot(R.id.btn_ok).setOnClickListener(this);
        TextView titleTV = (TextView) findViewInRoot(R.id.title);
        titleTV.setText(StringUtils.nullToEmpty(title));
        videoView = view.findViewById(R.id.video_view);
        recordingIndicator = view.findViewById(R.id.state_recing);
        liveIndicator = view.findViewById(R.id.state_liveing);
        recordingIndicator.setOnClickListener(this);
        liveIndicator.setOnClickListener(this);
        deviceList = view.findViewById(R.id.rv);

        deviceAdapter = new DeviceAdapter();
        deviceAdapter.setOnItemClickListener(this);
        deviceList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        deviceList.setAdapter(deviceAdapter);
        // Adds 10 dp of spacing on one side of each thumbnail.
        deviceList.addItemDecoration(new SpaceItemDecoration2(0, 0, 0, KeyboardUtils.dip2px(getActivity(), 10.0f)));

        evaluateAdapter = new EvaluateAdapter();
        evaluateList = view.findViewById(R.id.evaluate_list);
        evaluateList.setLayoutManager(new LinearLayoutManager(getActivity()));
        evaluateList.addItemDecoration(new SpaceItemDecoration2(KeyboardUtils.dip2px(getActivity(), 2.0f)));// 间距
        evaluateList.setAdapter(evaluateAdapter);
        evaluateAdapter.setOnItemClickListener(this);

    }

    /**
     * Takes the shared TcpConnectUtil instance as the controller, registers this fragment for
     * connection and result callbacks, then starts connecting. Once it is set, sendCommand stops
     * rejecting commands.
     */
    private void initStreaming(String serverUrl) {
        streamingController = TcpConnectUtil.getInstance();
        streamingController.setCheckListener((ConsoleListener.ToggleListener) this);
        streamingController.setResultListener((ConsoleListener.ResultListener) this);
        loadStream(serverUrl);
    }

    /**
     * Switches the main player to streamUrls[id] and tells the box which stream index is active.
     * For example, tapping position 3 with two devices plays the second device's /2 stream and
     * sends index 3.
     */
    private void selectStream(int id) {
        currentStreamUrl = streamUrls.get(id);
        currentIndex = id;
        videoView.pause();
        videoView.startPlay(currentStreamUrl);

        // Command 9 is exempt in needsResponse, so switching streams shows no loading and arms no
        // timeout.
        CommandMsg selectStream = new CommandMsg(9);
        selectStream.data.stream_index = currentIndex;
        sendCommand(selectStream);
    }

    /**
     * Needs groupInfo to be set; without evaluateTemplate no templateId is sent. startTime comes from the last fresh timer
     * start, and endTime is now.
     */
    private void submitRecording(String recordId) {
        // Builds a type "1286" group message with sender details, an ActivityData extension in
        // JSON and one score entry per category, then publishes it with this fragment as the reply
        // listener.
        showLoadingRes(R.string.submitting_data);

        OpenClassSubmitMessageData patrolClassMessageData = new OpenClassSubmitMessageData();
        patrolClassMessageData.setType("1286");
        patrolClassMessageData.setLocalMsgId(MessageManager.randomId());
        patrolClassMessageData.setGroupNumber(groupNumber);
        Utility.fillSenderInfo(patrolClassMessageData);

        UserInfo userInfo = UserInfo.getInstance();
        patrolClassMessageData.setUserName(userInfo.getUserName());
        patrolClassMessageData.setAvatar(userInfo.getAvatarUrl());

        // 活动信息
        ActivityData activityData = new ActivityData();
        activityData.schoolId = schoolId;
        // groupInfo comes from the fragment arguments in onCreate; its description and extension
        // fill the teacher and course names.
        activityData.setGroupId(groupInfo.groupId);// 班级id
        activityData.setGroupName(groupInfo.name);// 班级名称
        activityData.fromUserId = getCurrentUserId();
        activityData.fromUserName = UserInfo.getInstance().getUserName();
        activityData.teacherId = groupInfo.userId;
        activityData.teacherName = groupInfo.description;
        activityData.courseId = groupInfo.cid;
        activityData.courseName = groupInfo.extension;
        activityData.templateId = null == evaluateTemplate ? null : String.valueOf(evaluateTemplate.getId());

        activityData.startTime = startTime;

        activityData.endTime = TimeFormatUtil.formatGmtDateTime(getActivity(), new Date());

        activityData.recordingId = recordId;
        patrolClassMessageData.setExtension(activityData.toJson());

        // One entry per category in the evaluation list, in adapter order, so an empty list
        // publishes an empty score array.
        ArrayList<TemplateData.Template.TemplateCategory> binds = new ArrayList<>();
        for (CategoryResp.Category category : evaluateAdapter.getData()) {
            TemplateData.Template.TemplateCategory binding = new TemplateData.Template.TemplateCategory();
            binding.setCategoryId(String.valueOf(category.getId()));
            binding.setScore((category.score == null ? 5 : category.score.intValue()) + "");// 默认5分
            binds.add(binding);
        }
        patrolClassMessageData.setDatas(binds);
        MessageManager.getInstance(getAppContext()).publishGroupMessage2(patrolClassMessageData, getCurrentUserId(), new WeakRefResponseListener(PatrolClassLiveDetailFragment.this));
    }

    /**
     * Saves one recording for this place, built from the group number, the live duration and
     * startTime; cid is the uploaded cover id or null. place must already be set by the 65539
     * reply.
     */
    private void submitRecordingInfo(@Nullable String cid) {
        EvroVexResp req = new EvroVexResp();
        req.recordings = new ArrayList<>();
        EvroVexResp.Recording recording = new EvroVexResp.Recording();
        req.recordings.add(recording);
        // The school id is looked up from local group data by group number, not from the schoolId
        // argument.
        recording.schoolId = ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNumber);
        recording.groupId = groupNumber;
        recording.placeId = place.placeId;
        recording.duration = liveDuration;
        recording.startTime = startTime;
        recording.cover = cid;
        visionRequest.saveRecord(req, new WeakRefResponseListener(this));
    }

    /**
     * Asks the box to start with the stream index the user is currently viewing; it runs four
     * seconds after the reply to the connect command.
     */
    public void sendStartLive() {
        CommandMsg startLive = CommandMsg.create(1);
        startLive.data.stream_index = currentIndex;
        sendCommand(startLive);
    }

    /**
     * Codes -1, 9, 10, 11 and 12 are sent without waiting for a reply; any other code shows
     * loading and arms the timeout. For example, code 1 waits and code 12 does not.
     */
    private boolean needsResponse(int cmd) {
        return cmd != -1
                && cmd != 12
                && cmd != 9
                && cmd != 10
                && cmd != 11;
    }

    public void openHomePage() {
        Intent intent = VisionRecordListFragment.createIntent(getActivity());
        startActivity(intent);
    }

    /**
     * Removes the pending tick for that message code, which stops its counter and keeps its value.
     */
    public void cancelTimer(int what) {
        timerHandler.removeMessages(what);
    }

    /**
     * Resets the matching counter to zero and stops its ticks: type 1 resets recordDuration, and
     * any other type resets liveDuration.
     */
    public void stopTimer(int timerType) {
        if (timerType == 1) {
            setRecordDuration(0);
        } else {
            setLiveDuration(0);
        }
        cancelTimer(timerType);
    }

    /**
     * State 2 shows the live indicator with an endless fade from 0 to 1 alpha over 1000 ms,
     * reversing each time, so one full pulse takes 2 s. Any other state hides it and drops the
     * animation.
     */
    public void setLiveState(int state) {
        liveIndicator.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        if (state == 2) {
            liveBlink = new AlphaAnimation(0.0f, 1.0f);
            liveBlink.setRepeatCount(Animation.INFINITE);
            liveBlink.setRepeatMode(Animation.REVERSE);
            liveBlink.setDuration(1000);
            liveIndicator.startAnimation(liveBlink);
        } else if (null != liveBlink) {
            liveBlink.cancel();
            liveBlink = null;
        }
        liveState = state;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when confirmExitIfBusy shows the exit dialog, and false when nothing is
        // running.
        return confirmExitIfBusy();
    }

    /**
     * Same display rules as setLiveState, but for the recording indicator, and it does not store
     * the state.
     */
    public void setRecordingState(int state) {
        recordingIndicator.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        if (state == 2) {
            recordingBlink = new AlphaAnimation(0.0f, 1.0f);
            recordingBlink.setRepeatCount(Animation.INFINITE);
            recordingBlink.setRepeatMode(Animation.REVERSE);
            recordingBlink.setDuration(1000);
            recordingIndicator.startAnimation(recordingBlink);
        } else if (null != recordingBlink) {
            recordingBlink.cancel();
            recordingBlink = null;
        }
    }

    public void setRecordDuration(long recordDuration) {
        this.recordDuration = recordDuration;
    }

    /**
     * Without a controller (before initStreaming) the command is dropped and only a "connecting"
     * toast appears. A command that needs a reply arms message 2 before it is published, so a fast
     * reply still finds the timeout to remove.
     */
    public void sendCommand(CommandMsg msg) {
        if (streamingController == null) {
            showShortToast(R.string.connecting_vbox);
            return;
        } else if (needsResponse(msg.cmd)) {
            showLoadingRes(R.string.action_submit);
            timerHandler.sendEmptyMessageDelayed(2, actionTimeout);
        }
        streamingController.publish(msg);
    }

    @Override
    public void onResult(BaseResp2 response) {
        // A null reply clears any pending timeout and loading state but changes no other state.
        if (null == response) {
            timerHandler.removeMessages(2);
            dismissProgress();
            return;
        }
        int cmd = response.cmd;
        // Only codes that armed a timeout clear it, which mirrors the check in sendCommand.
        if (needsResponse(cmd)) {
            timerHandler.removeMessages(2);
            dismissProgress();
        }

        // A reply code other than 1 shows the box's message and stops, so state changes happen
        // only on success.
        if (response.code != 1) {
            showShortToast(StringUtils.nullToEmpty(response.msg));
            return;
        }
        switch (cmd) {
            // After the connect reply, start live is sent 4 seconds later through the handler.
            // onDestroy removes these posted runnables.
            case 0:
                timerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendStartLive();
                    }
                }, 1000 * 4);
                break;
            // Codes 1 to 4 drive the recording indicator with tick timer 0, and codes 5 to 8 drive
            // the live indicator with timer 1. Odd codes restart the timer: 1 and 5 reset it to
            // zero and take a new startTime, while 3 and 7 resume without a reset. Codes 2 and 6
            // pause, and 4 and 8 stop.
            case 1:
                setRecordingState(2);
                startTimer(0, true);
                break;
            case 2:
                setRecordingState(1);
                cancelTimer(0);
                break;
            case 3:
                setRecordingState(2);
                startTimer(0, false);
                break;
            case 4:
                setRecordingState(0);
                cancelTimer(0);
                // The success reply to command 4 is the step that publishes the scored group
                // message, tagged with recordId.
                submitRecording(String.valueOf(recordId));
                break;
            case 5:
                setLiveState(2);
                startTimer(1, true);
                break;
            case 6:
                setLiveState(1);
                cancelTimer(1);
                break;
            case 7:
                setLiveState(2);
                startTimer(1, false);
                break;
            case 8:
                setLiveState(0);
                cancelTimer(1);
                break;
        }
    }

    @Override
    public void onResponse(Response resp) {
        switch (resp.getRequestInfo().getRequestId()) {
            case 65539: {//获取教室列表
                dismissProgress();
                EvroVexResp evroVexResp = (EvroVexResp) resp.getData();
                List<EvroVexResp.Place> places = evroVexResp.visionPlaces;
                if (Utility.isNotEmpty((Collection<?>) places)) {
                    // Only the first place is used. It needs both a control address and at least
                    // one camera before any stream is built.
                    place = places.get(0);
                    String serverUrl = place.centralControlAddress;
                    List<EvroVexResp.Device> devices = place.devices;
                    if (StringUtils.isEmpty(serverUrl)) {
                        showShortToast(R.string.current_place_not_bind_vbox);
                    } else if (Utility.isEmpty((Collection<?>) devices)) {
                        showShortToast(R.string.current_place_not_bind_camera);
                    } else {
                        // Opens the control connection once the lists are built. onToggle reads
                        // streamUrls, so they must be filled by the time it connects.
                        streamUrls = new ArrayList<>();
                        deviceItems = new ArrayList<>();
                        for (EvroVexResp.Device device : devices) {
                            String url = device.localAddress;
                            streamUrls.add(toRtspUrl(url) + "/1");
                            streamUrls.add(toRtspUrl(url) + "/2");

                            // 教室摄像头分特写和全局镜头2路
                            deviceItems.add(new EvroVexResp.AddressItem(toRtspUrl(url) + "/3", device.name + getString(R.string.evrovex_camera_focus_hint)));
                            deviceItems.add(new EvroVexResp.AddressItem(toRtspUrl(url) + "/4", device.name + getString(R.string.evrovex_camera_overall_hint)));
                        }

                        // The teacher screen stream goes last in both lists with the same address,
                        // so its thumbnail index matches its streamUrls index.
                        EvroVexResp.AddressItem computerScreen = new EvroVexResp.AddressItem(toRtspUrl(place.screenAddress) + "/screen/" + place.placeId + "/live", getString(R.string.teacher_computer));
                        streamUrls.add(computerScreen.address);
                        deviceItems.add(computerScreen);
                        deviceAdapter.setNewData(deviceItems);
                        initStreaming(serverUrl);
                        if (Utility.isNotEmpty((Collection<?>) devices)) {
                            // The main player starts on index 0, the first device's /1 stream,
                            // matching the default selectedPosition of 0.
                            selectStream(0);
                        }
                        // Continues the startup chain; the 65549 reply below handles the template
                        // list.
                        visionRequest.queryTourClassTemplates(groupNumber, new WeakRefResponseListener(this));
                    }
                } else {
                    showLongToast(R.string.current_place_not_bind_evrovex);
                }
            }
            break;
            case 65549: {//获取模板列表
                EvroVexResp data0 = (EvroVexResp) resp.getData();
                List<TemplatePageResp.Template> templates = data0.templates;
                if (Utility.isNotEmpty((Collection<?>) templates)) {
                    // Only the first template is used, and its categories are fetched next.
                    evaluateTemplate = templates.get(0);
                    visionRequest.queryTourClassTemplateDetail(String.valueOf(evaluateTemplate.getId()), new WeakRefResponseListener(this));
                }
            }
            break;
            case 65550: {//获取模板详情
                dismissProgress();
                EvroVexResp data1 = (EvroVexResp) resp.getData();
                TemplatePageResp.Template template = data1.template;
                if (null != template) {
                    List<CategoryResp.Category> category = template.categories;
                    // Replaces the evaluation rows. Scores start out null, so each row shows and
                    // submits 5 until the user picks another score.
                    evaluateAdapter.setNewData(category);
                }
            }
            break;
            case 65546: {
                dismissProgress();
                EvroVexResp visionResp = (EvroVexResp) resp.getData();
                List<EvroVexResp.Recording> recs = visionResp.recordings;
                if (Utility.isNotEmpty((Collection<?>) recs)) {
                    // Only the first recording's id is kept. Command 4 carries it to the box, and
                    // that command's reply publishes the message.
                    recordId = recs.get(0).id;
                    CommandMsg msg = CommandMsg.create(4);
                    msg.data.record_id = this.recordId;
                    sendCommand(msg);

                }
            }
            break;
            case 1027: {
                dismissProgress();
                // Reply 1027 sends command 8, whose success reply hides the live indicator and
                // stops timer 1.
                CommandMsg msg = CommandMsg.create(8);
                sendCommand(msg);
            }
            break;
            case 1026: {
                dismissProgress();
                // Reply 1026 closes this screen.
                finishCurrent();
            }
            break;
            // Reply to the cover upload. On success, the file id is attached as the recording
            // cover. A failed reply or an empty id shows a toast and saves the recording without a cover.
            case 768: {
                FileResp data = (FileResp) resp.getData();
                if (null != data && data.getCode() == 1) {
                    FileResp.FileInfo fileInfo = data.getFile();
                    if (null != fileInfo && !StringUtils.isEmpty(fileInfo.getId())) {
                        submitRecordingInfo(fileInfo.getId());
                        return;
                    }
                }
                showShortToast(R.string.action_failed);
                submitRecordingInfo(null);
            }
            break;
            default:
                super.onResponse(resp);
        }
    }

    public String toRtspUrl(String url) {
        return "rtsp://" + url;
    }

    /**
     * Shows loading and hands the address to the controller; onToggle removes the loading state
     * when the connection result arrives.
     */
    public void loadStream(String url) {
        showLoadingRes(R.string.loading_data);
        streamingController.onMessage(url);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UserInfo userInfo = UserInfo.getInstance();
        userInfo.getUserName();
        userInfo.getAvatarUrl();
        timerDisposable = Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .map(new Function<Long, String>() {
                    @Override
                    public String apply(Long aLong) {
                        return TimeFormatUtil.getCurrentChineseDateTime();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                    }
                });
        ensureHandler();
        visionRequest = new VisionService(getAppContext());
        showLoadingRes(R.string.loading_data);
        // Starts the startup reply chain for the group from the arguments; the 65539 case in
        // onResponse handles the reply.
        visionRequest.loadVisionPlaceDetailByGroup(groupInfo.groupId, new WeakRefResponseListener(this));
    }


    @Override
    public void onToggle(boolean isOn) {
        dismissProgress();
        if (isOn && place != null) {
            CommandMsg connectVBox = CommandMsg.create(0);
            connectVBox.data.quality = place.quality;
            connectVBox.data.local_stream_url = place.recordingServerAddress;
            connectVBox.data.local_file_url = place.recordingServerAddress;
            connectVBox.data.place_id = place.placeId;
            connectVBox.data.stream_url_list = streamUrls;
            sendCommand(connectVBox);
            // Sends the first heartbeat at once; handler message 3 then repeats it every
            // heartbeatInterval.
            timerHandler.sendEmptyMessage(3);
        } else {
            // The failure toast is posted through the view so it runs on the main thread.
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    showShortToast(R.string.v_box_connect_fail);
                }
            });
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            sendCommand(CommandMsg.create(12));
            finishCurrent();
        }
        dialog.dismiss();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter == deviceAdapter) {
            // Tapping the thumbnail that is already selected does nothing, so the stream does not
            // restart.
            if (selectedPosition == position) {
                return;
            }
            selectedPosition = position;
            if (null != selectedView) {
                selectedView.setSelected(false);
            }
            selectedView = view.findViewById(R.id.root);
            selectedView.setSelected(true);
            selectStream(position);
        } else {
            // The picker is created once and reused. Its option ids 1 to 5 become the score in
            // onOptionSelected.
            selectedCategory = evaluateAdapter.getItem(position);
            if (null == scorePicker) {
                scorePicker = OptionPicker.create(getActivity());
                scorePicker.addOption(1, "1");
                scorePicker.addOption(2, "2");
                scorePicker.addOption(3, "3");
                scorePicker.addOption(4, "4");
                scorePicker.addOption(5, "5");
                scorePicker.setOnOptionSelectedListener(this);
            }
            scorePicker.showPicker();
        }
    }

    /**
     * Positive answer submits the pending message, hides the live indicator, opens the record list
     * and dismisses confirmDialog.
     */
    DialogInterface.OnClickListener submitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                submitMessage();
                setLiveState(0);
                openHomePage();
                confirmDialog.dismiss();
            }
            dialog.dismiss();
        }
    };

    public PatrolClassLiveDetailFragment() {
        // exit confirmation listener; created but not kept or registered
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (liveState != 0) {
                        if (null == finishDialog) {
                            AlertDialog.Builder builder = AlertDialog.create(getActivity());
                            builder.setMessage2(getString(R.string.evrovex_finish_live_hint));
                            builder.setPositiveButton(getString(R.string.ok), submitListener);
                            builder.setNegativeButton(getString(R.string.cancel), this);
                            finishDialog = builder.build();
                        }
                        finishDialog.show();
                    } else {
                        openHomePage();
                        dialog.dismiss();
                    }
                }
            }
        };
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            sendCommand(CommandMsg.create(12));
            finishCurrent();
        } else if (id == R.id.btn_ok) {
            captureAndUpload();
        }
    }

    /**
     * With remount, it first zeroes the counter for timerType and records a new startTime, which
     * is later sent as the start of the recording. It then schedules the first tick one second
     * later.
     */
    public void startTimer(int timerType, boolean remount) {
        if (remount) {
            stopTimer(timerType);
            startTime = TimeFormatUtil.formatGmtDateTime(getActivity(), new Date());
        }
        timerHandler.sendEmptyMessageDelayed(timerType, 1000);
    }

    /**
     * Formatted time from the last startTimer call with remount; it stays null until the first
     * start.
     */
    public String startTime;

    public void setLiveDuration(long liveDuration) {
        this.liveDuration = liveDuration;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        groupInfo = (EvroVexResp.GroupInfo) bundle.getSerializable("data");
        schoolId = bundle.getString("school_id");
        String gName = groupInfo.name;
        String subject = groupInfo.description;
        String name = groupInfo.extension;
        // Title is name + description + (extension), skipping empty parts: "A", "B" and "C" give
        // "AB(C)", and with an empty description "A(C)".
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(gName)) {
            sb.append(gName);
        }
        if (StringUtils.isNotEmpty(subject)) {
            sb.append(subject);
        }
        if (StringUtils.isNotEmpty(name)) {
            sb.append("(").append(name).append(")");
        }
        title = sb.toString();

    }

    @Override
    public void onDestroy() {
        if (null != timerDisposable && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
        if (null != recordingBlink) {
            recordingBlink.cancel();
            recordingBlink = null;
        }
        if (null != liveBlink) {
            liveBlink.cancel();
            liveBlink = null;
        }
        // Only thumbnails that still have a bound holder can be found here; for the others the
        // lookup returns null and they are skipped.
        for (int i = 0; i < deviceAdapter.getItemCount(); i++) {
            BaseViewHolder holder = (BaseViewHolder) deviceList.findViewHolderForAdapterPosition(i);
            if (null != holder) {
                LiveVideoView playerView = holder.getView(R.id.video_view);
                if (playerView != null) {
                    playerView.release();
                }
            }
        }
        videoView.release();
        cancelTimer(0);
        cancelTimer(1);
        timerHandler.removeMessages(2);
        timerHandler.removeMessages(3);
        // Passing null clears every remaining message and posted runnable, including the delayed
        // start-live from the connect reply.
        timerHandler.removeCallbacksAndMessages(null);

        TcpConnectUtil.getInstance().release();
        super.onDestroy();
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected int popFragment() {
        return R.layout.patrol_class_live_detail_fragment;
    }


    public boolean confirmExitIfBusy() {
        // Busy means either counter has run and isFinished is false. The dialog is built once and
        // shown only when busy, and the return value tells onBackPressed whether the back press
        // was handled.
        boolean busy = (liveDuration > 0 || recordDuration > 0) && !isFinished;
        if (null == workingDialog) {
            AlertDialog.Builder builder = AlertDialog.create(getActivity());
            builder.setMessage2(getString(R.string.console_working_hint));
            builder.setNegativeButton(getString(R.string.cancel), this);
            builder.setPositiveButton(getString(R.string.ok), this);
            workingDialog = builder.build();
        }
        if (busy) {
            workingDialog.show();
        }
        return busy;
    }

    @Override
    public void onOptionSelected(OptionPicker dialog, OptionPicker.OptionItem item) {
        selectedCategory.score = item.getId();
        evaluateAdapter.notifyDataSetChanged();
    }
}
