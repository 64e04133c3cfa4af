/*
 * Drives a live-streaming and recording console: it loads the place's cameras from the server,
 * connects to the place's control box through the TcpConnectUtil client, previews the camera
 * streams and sends numbered CommandMsg commands to the box. The record and live buttons first go
 * through server round trips (snapshot upload, record save, live-permission check, message publish
 * or status update). handleResponse turns each reply into a box command that carries a push URL
 * and the current stream index. onResult takes the box's answers, switches the button states and
 * starts or stops the per-second timers. One Handler carries the record and live timers, command
 * ack timeouts, heartbeats and live time-limit checks, and shares the elapsed times, liveStatus
 * and the selected stream index with the rest of the class.
 */
package cn.soldalix.architecture.streaming_console;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.SeekBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VisionService;
import cn.soldalix.groups.logic.VcMemberManager;
import cn.soldalix.groups.logic.VideoMeetingLogic;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.data.CommandMsg;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.BaseResp2;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.fragment.VisionRecordListFragment;
import cn.soldalix.groups.ui.view.AlertDialog;
import cn.soldalix.groups.ui.view.video.LiveVideoView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.BitmapUtil;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.SpaceItemDecoration2;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.ImageLoader;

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

/**
 * 直播控制台
 */
@FragmentName("SteamingConsoleFragment")
public class SteamingConsoleFragment extends TitleBarFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, BaseQuickAdapter.OnItemClickListener, Selectable, DialogInterface.OnClickListener, ConsoleListener.ToggleListener, ConsoleListener.ResultListener, ConsoleSettingDialog.SettingListener {

    /**
     * Main player for the selected stream. Its current frame becomes the recording cover, and the
     * volume bar sets its volume.
     */
    protected LiveVideoView videoView;
    protected ImageView backIcon;
    protected ImageView recordingState;
    protected ImageView livingState;
    protected TextView dateView;
    protected ImageView userAvatar;
    protected TextView userName;
    protected TextView userPlace;
    protected TextView recordTitle;
    protected TextView recordTime;
    protected ImageView startRecord;
    protected ImageView pauseRecord;
    protected ImageView stopRecord;
    protected TextView liveTitle;
    protected TextView liveTime;
    protected ImageView startLive;
    protected ImageView pauseLive;
    protected ImageView stopLive;
    protected ImageView volIcon;
    protected SeekBar volSeekBar;
    protected TextView volValue;
    protected RecyclerView recyclerView;
    /**
     * Both animations are created anew each time a status of 2 is applied, and cancelled and
     * cleared for any other status.
     */
    private AlphaAnimation liveAnimation;
    private AlphaAnimation recordAnimation;
    /**
     * Milliseconds, advanced by 1000 on each handler tick. Any non-zero value makes back
     * navigation ask for confirmation, and recordElapsed is sent as the saved recording's
     * duration.
     */
    private long recordElapsed;
    private long liveElapsed;
    /**
     * When true, isInProgressWithHint never shows the confirmation, whatever the elapsed times
     * are.
     */
    private boolean working = false;
    private MessageDialog workingDialog;
    /**
     * Built on the first end of a recording. finishLiveClickListener dismisses it after it stops
     * the live.
     */
    private MessageDialog saveDialog;


    @Override
    protected int popFragment() {
        // Supplies the console's layout resource to the base fragment.
        return R.layout.steaming_console_fragment;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void handleResponse(Response response) {
        // Dispatches on the request id of each server reply. Ids not listed go to the base class.
        switch (response.getRequestInfo().getRequestId()) {
            // 场地信息
            case 65539: {
                dismissProgress();
                EvroVexResp resp = (EvroVexResp) response.getData();
                List<EvroVexResp.Place> list = resp.visionPlaces;
                if (Utility.isNotEmpty((Collection<?>) list)) {
                    // Only the first place in the reply is used. Every button except back needs
                    // currentPlace to be non-null.
                    currentPlace = list.get(0);

                    String centralControlAddress = currentPlace.centralControlAddress;

                    List<EvroVexResp.Device> devices = currentPlace.devices;
                    int res = 0;
                    // A missing box address is reported before missing cameras. Either one ends
                    // the setup with a toast, so no connection, stream list or settings load
                    // happens.
                    if (StringUtils.isEmpty(centralControlAddress)) {
                        res = R.string.current_place_not_bind_vbox;
                    } else if (Utility.isEmpty((Collection<?>) devices)) {
                        res = R.string.current_place_not_bind_camera;
                    }
                    if (res != 0) {
                        showShortToast(res);
                        return;
                    }

                    // 连接VBox
                    connectVbox(centralControlAddress);

                    userPlace.setText(StringUtils.nullToEmpty(currentPlace.name));
                    // 设备列表
                    streamUrls = new ArrayList<>();
                    deviceItems = new ArrayList<>();
                    for (EvroVexResp.Device device : devices) {
                        String address = device.localAddress;
                        streamUrls.add(buildRtspUrl(address) + "/1");
                        streamUrls.add(buildRtspUrl(address) + "/2");
                        deviceItems.add(new EvroVexResp.AddressItem(buildRtspUrl(address) + "/3", device.name + getString(R.string.evrovex_camera_focus_hint)));
                        deviceItems.add(new EvroVexResp.AddressItem(buildRtspUrl(address) + "/4", device.name + getString(R.string.evrovex_camera_overall_hint)));
                    }

                    // The teacher-screen entry goes into both lists last, so with n cameras it
                    // sits at index 2n.
                    EvroVexResp.AddressItem item = new EvroVexResp.AddressItem(buildRtspUrl(currentPlace.screenAddress) + "/screen/" + currentPlace.placeId + "/live", getString(R.string.teacher_computer));
                    streamUrls.add(item.address);
                    deviceItems.add(item);
                    deviceAdapter.setNewData(deviceItems);

                    if (Utility.isNotEmpty((Collection<?>) devices)) {
                        // 选取第1个设备
                        selectStream(0);
                    }

                    // 获取直播设置
                    evrovexApi.loadConsoleSetting(groupNumber, new WeakRefResponseListener(this));
                } else {
                    showLongToast(R.string.current_place_not_bind_evrovex);
                }
                break;
            }
            // 直播设置
            case 65547: {
                EvroVexResp resp = (EvroVexResp) response.getData();
                if (resp == null) {
                    return;
                }
                // Unknown keys are ignored. A missing reply leaves all three settings null until
                // the user changes them.
                List<MetaData> metaDatas = resp.metaDatas;
                if (Utility.isNotEmpty((Collection<?>) metaDatas)) {
                    for (MetaData metaData : metaDatas) {
                        String g = metaData.getKey();
                        switch (g) {
                            case "m_streaming_live_cover":
                                coverData = metaData;
                                break;
                            case "m_streaming_live_auto_direct":
                                autoDirectData = metaData;
                                // An auto-direct value of "1" sends the enabled model to the box
                                // at once. The other two keys are only kept for the settings
                                // dialog.
                                sendModelChange("1".equals(metaData.getObj()));
                                break;
                            case "m_streaming_live_allow_share":
                                allowShareData = metaData;
                                break;
                        }
                    }
                }
                break;
            }
            // 保存直播设置
            case 7434: {
                // Reply to submitMetaData. The returned objects replace the local ones, so the
                // next edit changes the server's copies.
                List<MetaData> metaDatas = ((CategoryResp) response.getData()).getMetaDataList();
                if (Utility.isNotEmpty((Collection<?>) metaDatas)) {
                    for (MetaData metaData : metaDatas) {
                        String g = metaData.getKey();
                        switch (g) {
                            case "m_streaming_live_cover":
                                coverData = metaData;
                                if (settingDialog != null) {
                                    // Refreshes the cover preview if the settings dialog already
                                    // exists.
                                    settingDialog.loadCover(coverData);
                                }
                                break;
                            case "m_streaming_live_auto_direct":
                                autoDirectData = metaData;
                                break;
                            case "m_streaming_live_allow_share":
                                allowShareData = metaData;
                                break;
                        }
                    }
                }
                break;
            }
            // 发布直播消息
            case 1026: {
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                List<cn.soldalix.groups.logic.transport.data.Message> list = resp.getMessages();
                if (Utility.isNotEmpty((Collection<?>) list)) {
                    // The published message is kept so that pause and stop can change its status
                    // and send it again.
                    pendingMessage = list.get(0);
                    ActivityData data = ActivityData.parse(pendingMessage.getExtension());
                    if (data != null) {
                        // Command 5 carries the push URL parsed from the message extension. If
                        // parsing yields null, no command is sent and the live controls stay as
                        // they were.
                        CommandMsg command = new CommandMsg(5);
                        command.data.push_stream_url = data.pushUrl;
                        command.data.stream_index = currentStreamIndex;
                        sendCommand(command);
                    }
                }
                break;
            }
            // 更新直播状态
            case 1027: {
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                List<cn.soldalix.groups.logic.transport.data.Message> list = resp.getMessages();
                if (Utility.isNotEmpty((Collection<?>) list)) {
                    cn.soldalix.groups.logic.transport.data.Message message = list.get(0);
                    // Maps the message status to a box command: "6" becomes command 8 and "2"
                    // becomes command 6.
                    String type = message.getStatus();
                    int code;
                    if ("6".equals(type)) {
                        code = 8;
                    } else if ("2".equals(type)) {
                        code = 6;
                    } else {
                        // Any other status leaves the outer switch without sending a command.
                        break;
                    }
                    sendCommand(CommandMsg.create(code));
                }
                break;
            }
            // 添加录制
            case 65546: {
                dismissProgress();
                cn.soldalix.groups.logic.transport.data.EvroVexResp resp = (EvroVexResp) response.getData();
                List<cn.soldalix.groups.logic.transport.data.EvroVexResp.Recording> recordings = resp.recordings;
                if (Utility.isNotEmpty((Collection<?>) recordings)) {
                    cn.soldalix.groups.logic.transport.data.EvroVexResp.Recording recording = recordings.get(0);
                    // Command 13 pushes the current stream to the push URL of the saved recording.
                    // onResult starts the record timer when the box acknowledges it.
                    CommandMsg command = CommandMsg.create(13);
                    command.data.stream_index = currentStreamIndex;
                    command.data.push_stream_url = recording.pushUrl;
                    sendCommand(command);
                }
                break;
            }
            // 截图上传
            case 768: {
                FileResp resp = (FileResp) response.getData();
                // Only code 1 with a non-empty view path goes on to save the recording. Every
                // other outcome falls through to the failure toast.
                if (resp != null && resp.getCode() == 1) {
                    FileResp.FileInfo fileInfo = resp.getFile();
                    if (fileInfo != null) {
                        String path = fileInfo.getViewpath();
                        if (!StringUtils.isEmpty(path)) {
                            submitRecording(path);
                            // Returning here skips the failure toast below.
                            return;
                        }
                    }
                }
                showShortToast(R.string.action_failed);
                break;
            }
            // 直播时长限制
            case 73733: {
                LiveRoomResp resp = (LiveRoomResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // A missing limit counts as 0 minutes.
                    liveCountdown = resp.getLiveTimeLimit() != null ? resp.getLiveTimeLimit().intValue() : 0;
                    liveEnabled = "1".equals(resp.getCheckOpen());
                    limitMode = resp.getDistanceLiveStart();
                    // With the check on, limitMode 0 either asks the user first (no finishTime
                    // yet) or starts straight away. Any other limitMode only shows the time-limit
                    // notice and starts nothing.
                    if (liveEnabled) {
                        if (limitMode == 0) {
                            // stopLive sets finishTime before it sends this same request again, so
                            // after a stop the reply takes the else branch.
                            if (finishTime == null) {
                                showStartLiveDialog();
                            } else {
                                startLiveTime = new Date();
                                if (liveStatus == 1) {
                                    sendStartStream();
                                } else {
                                    submitLiveStart();
                                }
                            }
                        } else {
                            showTimeLimitTip();
                        }
                        break;
                    }
                }
                // When the check is off or the code is not 1, live starts at once. A liveStatus of
                // 1 means paused, so command 7 resumes the stream instead of publishing a new
                // message.
                if (liveStatus == 1) {
                    sendStartStream();
                } else {
                    submitLiveStart();
                }
                break;
            }
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive button of the working confirmation: leave the console. Either button dismisses
        // the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            finishCurrent();
        }
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Back is handled before the place check, so the user can leave even when the place failed
        // to load.
        if (v.getId() == R.id.ic_back) {
            if (!isInProgressWithHint()) {
                finishCurrent();
            }
            return;
        }
        if (currentPlace == null) {
            // 场地还没有信息
            showShortToast(R.string.current_place_not_bind_evrovex);
            return;
        }
        if (v.getId() == R.id.start_record) {
            // Record start chain: snapshot upload (768), save record (65546), box command 13, then
            // onResult starts the timer.
            captureAndUpload();
        } else if (v.getId() == R.id.pause_record) {
            sendPauseRecord();
        } else if (v.getId() == R.id.stop_record) {
            sendStopRecord();
        } else if (v.getId() == R.id.start_live) {
            // The permission reply arrives as request 73733, which decides whether live starts
            // now, after a dialog, or not at all.
            getLiveStarter().requestLiveAble(liveName, messageType, getCurrentUserId(), getWeakListener());
        } else if (v.getId() == R.id.pause_live) {
            sendPauseLive();
        } else if (v.getId() == R.id.stop_live) {
            stopLive();
        } else if (v.getId() == R.id.item_setting) {
            // The dialog is built once and seeded with the settings held at that moment. Later
            // server replies update coverData and call loadCover.
            if (settingDialog == null) {
                settingDialog = new ConsoleSettingDialog(getActivity());
                settingDialog.setListener(this);
                settingDialog.updateSettings(coverData, allowShareData, autoDirectData);
            }
            settingDialog.show();
        }
    }

    public void captureAndUpload() {
        showLoadingRes(R.string.submitting_data);
        // A null frame skips the upload and saves the recording without a cover.
        Bitmap capture = videoView.getViewBp();
        if (capture != null) {
            // The file is named after the current millisecond time. The bitmap is recycled after
            // saving, so it must not be used again.
            File file = BitmapUtil.saveBitmapAsPng(capture, System.currentTimeMillis() + ".png");
            capture.recycle();
            // The upload reply is handled as request 768.
            FileTransferManager.getInstance(getActivity()).upload(file.getPath(), null, null, null, new WeakRefResponseListener(this));
        } else {
            submitRecording(null);
        }
    }

    private void submitRecording(@Nullable String cover) {
        showLoadingRes(R.string.loading_data);
        // The request payload reuses the response type and holds exactly one recording.
        EvroVexResp resp = new EvroVexResp();
        resp.recordings = new ArrayList<>();
        cn.soldalix.groups.logic.transport.data.EvroVexResp.Recording recording = new cn.soldalix.groups.logic.transport.data.EvroVexResp.Recording();
        resp.recordings.add(recording);
        recording.schoolId = ContentQueries.GroupInfo2.getSchoolId(getActivity(), groupNumber);
        recording.groupId = groupNumber;
        recording.placeId = currentPlace.placeId;
        // Duration and start time are read from the shared timer fields as they are at the time of
        // the call.
        recording.duration = recordElapsed;
        recording.startTime = startTimeText;
        recording.cover = cover;
        // Reply handled as request 65546.
        evrovexApi.saveRecord(resp, new WeakRefResponseListener(this));
    }

    public void sendPauseRecord() {
        // sendCommand shows progress for command 2, and that progress is hidden again right away.
        // The ack timeout (what 2) stays queued until onResult removes it.
        sendCommand(CommandMsg.create(2));
        dismissProgress();
    }

    public void sendStartStream() {
        // Command 7 resumes the live stream. onResult does not reset liveElapsed for it, so the
        // live clock goes on from where it paused.
        CommandMsg command = CommandMsg.create(7);
        command.data.stream_index = currentStreamIndex;
        sendCommand(command);
    }

    public void sendPauseLive() {
        // Does nothing until a live message has been published. Status "2" is mapped to box
        // command 6 when the update reply returns.
        if (pendingMessage != null) {
            showLoadingRes(R.string.action_submit);
            pendingMessage.setStatus("2");
            MessageManager.getInstance(getAppContext()).updateGroupMessage4(pendingMessage, getCurrentUserId(), 4,
                    this, MessageManager.getGroupMessageUri(groupNumber));
        }
    }

    public void sendStopRecord() {
        // Same pattern as sendPauseRecord: the ack timeout is queued but the progress indicator is
        // hidden at once.
        sendCommand(CommandMsg.create(14));
        dismissProgress();
    }

    /**
     * 0 idle, 1 paused, 2 live. Only updateLiveControls writes it, and the start paths read it to
     * choose resume or publish.
     */
    private int liveStatus = 0;

    private void stopLive() {
        if (pendingMessage != null) {
            showLoadingRes(R.string.action_submit);
            // Status "6" is mapped to box command 8 when the update reply returns.
            pendingMessage.setStatus("6");
            MessageManager.getInstance(getAppContext()).updateGroupMessage4(pendingMessage, getCurrentUserId(), 4,
                    this, MessageManager.getGroupMessageUri(groupNumber));
        }
        // With the time limit on, this stops the 10-second limit checks, stamps finishTime and
        // asks for live permission again.
        if (liveEnabled) {
            // 停止直播时长检查
            handler.removeMessages(4);

            finishTime = new Date();
            getLiveStarter().requestLiveAble(liveName, messageType, getCurrentUserId(), getWeakListener());
        }
    }

    public void submitLiveStart() {
        showLoadingRes(R.string.loading_data);
        cn.soldalix.groups.logic.transport.data.Message message = new cn.soldalix.groups.logic.transport.data.Message();
        // refId is random for each publish, so each start creates a new message. The reply is
        // handled as request 1026.
        message.setType("128001");
        message.setRefId(MessageManager.randomId());
        message.setGroupId(groupNumber);
        Utility.fillSenderInfo(message);

        UserInfo info = UserInfo.getInstance();
        message.setRoleName(info.getRoleName());
        message.setDepartmentName(info.getDepartmentName());

        MessageManager.getInstance(getAppContext()).publishGroupMessage2(message, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    public void updateRecordControls(int status) {
        // Status 0 is idle, 1 paused and 2 recording, as set from onResult. Start is enabled for 0
        // and 1, pause only for 2, and stop for 1 and 2.
        recordingState.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
        if (status == 2) {
            recordAnimation = new AlphaAnimation(0.0f, 1.0f);
            recordAnimation.setRepeatCount(Animation.INFINITE);
            recordAnimation.setRepeatMode(Animation.REVERSE);
            recordAnimation.setDuration(1000);
            recordingState.startAnimation(recordAnimation);
        } else {
            if (recordAnimation != null) {
                recordAnimation.cancel();
                recordAnimation = null;
            }
        }
        // Each button's image follows its enabled state, with the normal image when usable and the
        // pressed image otherwise.
        startRecord.setImageResource(status == 1 || status == 0 ? R.drawable.ic_vision_record_normal : R.drawable.ic_vision_record_press);
        startRecord.setEnabled(status == 1 || status == 0);
        pauseRecord.setImageResource(status == 2 ? R.drawable.ic_vision_pause_normal : R.drawable.ic_vision_pause_press);
        pauseRecord.setEnabled(status == 2);
        stopRecord.setImageResource(status == 2 || status == 1 ? R.drawable.ic_vision_stop_normal : R.drawable.ic_vision_stop_press);
        stopRecord.setEnabled(status == 2 || status == 1);
        // Title and time turn white only while active (status 2).
        Resources resources = getActivity().getResources();
        recordTitle.setTextColor(status == 2 ? resources.getColor(R.color.white) : resources.getColor(R.color.evrovex_recording_text));
        recordTime.setTextColor(status == 2 ? resources.getColor(R.color.white) : resources.getColor(R.color.evrovex_recording_text));
    }

    public void updateLiveControls(int status) {
        livingState.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
        if (status == 2) {
            liveAnimation = new AlphaAnimation(0.0f, 1.0f);
            liveAnimation.setRepeatCount(Animation.INFINITE);
            liveAnimation.setRepeatMode(Animation.REVERSE);
            liveAnimation.setDuration(1000);
            livingState.startAnimation(liveAnimation);
        } else {
            if (liveAnimation != null) {
                liveAnimation.cancel();
                liveAnimation = null;
            }
        }
        // Same enable matrix as the record controls: play for 0 and 1, pause for 2, stop for 1 and
        // 2.
        startLive.setImageResource(status == 1 || status == 0 ? R.drawable.ic_vision_play_normal : R.drawable.ic_vision_play_press);
        startLive.setEnabled(status == 1 || status == 0);
        pauseLive.setImageResource(status == 2 ? R.drawable.ic_vision_pause_normal : R.drawable.ic_vision_pause_press);
        pauseLive.setEnabled(status == 2);
        stopLive.setImageResource(status == 2 || status == 1 ? R.drawable.ic_vision_stop_normal : R.drawable.ic_vision_stop_press);
        stopLive.setEnabled(status == 2 || status == 1);
        Resources resources = getActivity().getResources();
        liveTime.setTextColor(status == 2 ? resources.getColor(R.color.white) : resources.getColor(R.color.evrovex_recording_text));
        liveTitle.setTextColor(status == 2 ? resources.getColor(R.color.white) : resources.getColor(R.color.evrovex_recording_text));
        // Unlike the record controls, the live status is stored, because the start paths branch on
        // it.
        liveStatus = status;
    }

    public void startTimer(int what, boolean reset) {
        // A reset zeroes the elapsed time and drops queued ticks for that timer, so two tick
        // chains never run at once. It also stamps startTimeText, which both timers share.
        if (reset) {
            resetTimer(what);
            startTimeText = TimeFormatUtil.formatDateTimeMinuteDate(getActivity(), new Date());
        }
        // The first tick comes one second later, and each tick then schedules the next one.
        handler.sendEmptyMessageDelayed(what, 1000);
        // Each start queues another limit check. Case 4 removes any duplicates before it
        // reschedules.
        if (liveEnabled) {
            handler.sendEmptyMessageDelayed(4, 1000);
        }
    }

    public String startTimeText;

    public void removeHandlerMessage(int what) {
        handler.removeMessages(what);
    }

    public void resetTimer(int what) {
        // what 1 is the live timer. Any other value resets the record timer.
        if (what == 1) {
            setLiveElapsed(0);
        } else {
            setRecordElapsed(0);
        }
        removeHandlerMessage(what);
    }

    /**
     * Built with no Looper argument, so it runs on the looper of the thread that creates the
     * fragment.
     */
    public Handler handler = new Handler() {

        // One heartbeat command object, created once and reused for every beat. cmd -1 needs no
        // ack.
        private CommandMsg command = CommandMsg.create(-1);

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 录制计时
                    sendEmptyMessageDelayed(0, 1000);
                    setRecordElapsed(recordElapsed + 1000);
                    break;
                case 1:
                    // 直播计时
                    sendEmptyMessageDelayed(1, 1000);
                    setLiveElapsed(liveElapsed + 1000);
                    break;
                // Posted ackTimeout ms after each command that needs an ack, unless onResult
                // removes it first.
                case 2:
                    // 指令超时
                    showShortToast(R.string.action_failed);
                    dismissProgress();
                    break;
                case 3: {
                    // 心跳检查
                    sendCommand(command);
                    // Repeats every liveCheckInterval (60000 ms by default) until onDestroy
                    // removes it.
                    sendEmptyMessageDelayed(3, liveCheckInterval);
                    break;
                }
                case 4: {
                    // 当前直播时间检查
                    removeMessages(4);

                    Date current = new Date();
                    int minuteDiff = TimeFormatUtil.getMinuteDiff(startLiveTime, current);
                    // With a 60-minute limit, a difference of 50 minutes gives 10 and shows the
                    // warning, and 60 minutes gives 0 and shows the finish tip.
                    if (liveCountdown - minuteDiff == 10) {
                        showLiveTimeTip();
                    } else if (liveCountdown - minuteDiff == 0) {
                        showLiveFinishTip();
                        // No reschedule after the finish tip, so the limit checks stop.
                        break;
                    }
                    // Checks every 10 seconds. While the difference stays the same, the dialog
                    // helpers skip showing a tip that is already visible.
                    sendEmptyMessageDelayed(4, 10 * 1000);
                    break;
                }
            }
        }
    };

    public void setLiveElapsed(long liveElapsed) {
        this.liveElapsed = liveElapsed;
        // Keeps the field and the on-screen text in step on every tick and reset.
        liveTime.setText(TimeFormatUtil.formatMinuteSecondShort(liveElapsed));
    }

    public void setRecordElapsed(long recordElapsed) {
        this.recordElapsed = recordElapsed;
        recordTime.setText(TimeFormatUtil.formatMinuteSecondShort(recordElapsed));
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Tapping the stream that is already selected does not restart playback or send another
        // command.
        if (selectedPosition == position) {
            return;
        }
        selectedPosition = position;
        if (selectedRoot != null) {
            selectedRoot.setSelected(false);
        }
        // The previous root is unhighlighted first, so only one thumbnail looks selected.
        selectedRoot = view.findViewById(R.id.root);
        selectedRoot.setSelected(true);
        // The adapter position is used directly as the streamUrls index, which relies on the two
        // lists being aligned.
        selectStream(position);
    }

    // 已选择路数位置
    public int selectedPosition = 0;

    // 已选择路数的视图
    private View selectedRoot;

    // 当前正在推流的地址
    private String currentStreamUrl;

    /**
     * Horizontal thumbnail strip, one live preview per entry in deviceItems.
     */
    public class DeviceAdapter extends BaseQuickAdapter<EvroVexResp.AddressItem, BaseViewHolder> {

        public DeviceAdapter() {
            super(R.layout.item_evrovex_console_device);
        }

        @Override
        protected void convert(BaseViewHolder holder, EvroVexResp.AddressItem item) {
            int p = holder.getAdapterPosition();
            holder.setText(R.id.name, StringUtils.nullToEmpty(item.name));
            View view = holder.getView(R.id.root);
            // Holders rebind while scrolling, so the selection highlight and selectedRoot are
            // restored from selectedPosition.
            view.setSelected(p == selectedPosition);
            if (selectedPosition == p) {
                selectedRoot = view;
            }
            LiveVideoView video = holder.getView(R.id.video_view);
            String url = video.getUrl();
            String address = item.address;
            // Playback restarts only when the holder's player has a different URL, so rebinding
            // the same item does not reconnect.
            if (StringUtils.isNotEmpty(address) && !StringUtils.isEqual(url, address)) {
                video.pause();
                video.startPlay(address);
            }
            // Thumbnails are muted, and only the main player plays sound.
            video.setVoLEnable(false);
        }
    }

    private void initViews(View view) {
        videoView = (LiveVideoView) view.findViewById(R.id.video_view);
        backIcon = (ImageView) view.findViewById(R.id.ic_back);
        backIcon.setOnClickListener(this);
        recordingState = (ImageView) view.findViewById(R.id.state_recing);
        livingState = (ImageView) view.findViewById(R.id.state_liveing);
        // The state icons route to onClick but match none of its id branches, so a tap does
        // nothing more than the missing-place toast.
        recordingState.setOnClickListener(this);
        livingState.setOnClickListener(this);
        dateView = (TextView) view.findViewById(R.id.date);
        userAvatar = (ImageView) view.findViewById(R.id.user_avatar);
        userName = (TextView) view.findViewById(R.id.user_name);
        userPlace = (TextView) view.findViewById(R.id.user_place);
        recordTitle = (TextView) view.findViewById(R.id.record_title);
        recordTime = (TextView) view.findViewById(R.id.record_time);
        startRecord = (ImageView) view.findViewById(R.id.start_record);
        startRecord.setOnClickListener(this);
        pauseRecord = (ImageView) view.findViewById(R.id.pause_record);
        pauseRecord.setOnClickListener(this);
        stopRecord = (ImageView) view.findViewById(R.id.stop_record);
        stopRecord.setOnClickListener(this);
        liveTitle = (TextView) view.findViewById(R.id.live_title);
        liveTime = (TextView) view.findViewById(R.id.live_time);
        startLive = (ImageView) view.findViewById(R.id.start_live);
        startLive.setOnClickListener(this);
        pauseLive = (ImageView) view.findViewById(R.id.pause_live);
        pauseLive.setOnClickListener(this);
        stopLive = (ImageView) view.findViewById(R.id.stop_live);
        stopLive.setOnClickListener(this);
        TextView volTitle = (TextView) view.findViewById(R.id.voice_title);
        volIcon = (ImageView) view.findViewById(R.id.ic_vol);
        volSeekBar = (SeekBar) view.findViewById(R.id.vol_seek_bar);
        volValue = (TextView) view.findViewById(R.id.vol_value);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        view.findViewById(R.id.item_setting).setOnClickListener(this);

        volSeekBar.setOnSeekBarChangeListener(this);

        deviceAdapter = new DeviceAdapter();
        deviceAdapter.setOnItemClickListener(this);
        // A pool size of 0 for view type 0 keeps no scrapped holders, so a detached preview player
        // is never handed to another item.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(deviceAdapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration2(0, 0, 0, KeyboardUtils.dip2px(getActivity(), 10.0f)));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, because getArguments is used without a null check.
        // messageType keeps its current value when the key is absent.
        Bundle arguments = getArguments();
        groupNumber = arguments.getString("group_number");
        // -1 means no place was passed, and the place is then looked up by group.
        placeId = arguments.getLong("placeId", -1L);
        messageType = arguments.getString("message_type", messageType);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private Disposable timerDisposable;
    private MessageDialog liveLimitDialog;
    private MessageDialog liveTimeTipDialog;
    private MessageDialog finishTipDialog;
    private MessageDialog finishLiveDialog;
    private MessageDialog timeLimitDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UserInfo info = UserInfo.getInstance();
        String roleName = info.getRoleName();
        userName.setText(StringUtils.nullToEmpty(roleName));
        String userIcon = info.getDepartmentName();
        ImageLoader.loadAvatar(getActivity(), userIcon, userAvatar);

        // interval emits on a background scheduler. observeOn moves the clock text update to the
        // main thread once a second.
        timerDisposable = Observable.interval(0L, 1L, TimeUnit.SECONDS).map(new Function<Long, String>() {
            @Override
            public String apply(Long aLong) {
                // 获取格式化时间
                return TimeFormatUtil.getCurrentChineseDateTime();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) {
                dateView.setText(StringUtils.nullToEmpty(s));
            }
        });

        ensureHandler();

        // The API has to exist before the place lookup. Its reply is handled as request 65539.
        evrovexApi = new VisionService(getAppContext());
        showLoadingRes(R.string.loading_data);
        // 查询场地
        if (placeId == null || placeId == -1L) {
            evrovexApi.loadVisionPlaceDetailByGroup(groupNumber, new WeakRefResponseListener(this));
        } else {
            evrovexApi.loadVisionPlaceDetailByPlace(String.valueOf(placeId), new WeakRefResponseListener(this));
        }
        // Used only by submitMetaData.
        metaDataApi = new VcMemberManager(getAppContext());
        liveName = Utility.getMediaTitle(getActivity(), getCurrentUserId(), groupNumber);
    }

    @Override
    public void onDestroy() {
        // Stops the clock subscription so it no longer writes to a destroyed view.
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
        if (recordAnimation != null) {
            recordAnimation.cancel();
            recordAnimation = null;
        }
        if (liveAnimation != null) {
            liveAnimation.cancel();
            liveAnimation = null;
        }
        // findViewHolderForAdapterPosition returns null for positions not laid out, so only
        // attached thumbnails are released here.
        for (int i = 0; i < deviceAdapter.getItemCount(); i++) {
            BaseViewHolder holder = (BaseViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                LiveVideoView video = holder.getView(R.id.video_view);
                if (video != null) {
                    video.release();
                }
            }
        }
        videoView.release();
        // Clears all five handler message kinds, so no timer, timeout, heartbeat or limit check
        // runs after destroy.
        removeHandlerMessage(0);
        removeHandlerMessage(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        // Releases the shared box client singleton.
        TcpConnectUtil.getInstance().release();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press while the confirmation is shown.
        return isInProgressWithHint();
    }

    public boolean isInProgressWithHint() {
        // Stopping only removes timer messages and never zeroes the elapsed values, so after any
        // recording or live session the confirmation keeps appearing.
        boolean needHit = (recordElapsed > 0) || (liveElapsed > 0);
        if (working) {
            needHit = false;
        }
        // Built once with this fragment as listener, so its positive button leaves the console.
        if (workingDialog == null) {
            AlertDialog.Builder builder = AlertDialog.create(getActivity());
            builder.setMessage2(getString(R.string.console_working_hint));
            builder.setNegativeButton(getString(R.string.cancel), this);
            builder.setPositiveButton(getString(R.string.ok), this);
            workingDialog = builder.build();
        }
        if (needHit) {
            workingDialog.show();
        }
        return needHit;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The volume is sent only when the drag ends, not on each progress change.
        int current = seekBar.getProgress();
        // 更新VBox声音
        CommandMsg command = CommandMsg.create(10);
        command.data.value = current;
        sendCommand(command);
        volIcon.setImageResource(current == 0 ? R.drawable.ic_vision_not_vol : R.drawable.ic_vision_vol);
        volValue.setText(current + "%");
        // If the bar's max is 100, progress 50 gives a player volume of 0.5.
        videoView.setVol(current / 100.0f);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    private VisionService evrovexApi;
    private VcMemberManager metaDataApi;

    public String groupNumber;

    public Long placeId;

    private String messageType;

    DeviceAdapter deviceAdapter;

    /**
     * 连接VBox
     */
    private void connectVbox(String vbox) {
        // Both callbacks go to this fragment: connection state to onToggle and command replies to
        // onResult.
        vboxClient = TcpConnectUtil.getInstance();
        vboxClient.setCheckListener((ConsoleListener.ToggleListener) this);
        vboxClient.setResultListener((ConsoleListener.ResultListener) this);
        // 建立连接
        requestVboxConnect(vbox);
    }

    public void requestVboxConnect(String vbox) {
        showLoadingRes(R.string.loading_data);
        // Passes the box address to the client. The connection outcome comes back through
        // onToggle.
        vboxClient.onMessage(vbox);
    }

    /**
     * Only adds the scheme and does not check the address. The same helper builds the screen URL.
     */
    public String buildRtspUrl(String devicePort) {
        return "rtsp://" + devicePort;
    }

    @Override
    public void onToggle(boolean isConnect) {
        // Clears the loading shown by requestVboxConnect, whether or not the connection succeeded.
        dismissProgress();
        // 连接成功更新VBox设置
        if (isConnect && currentPlace != null) {
            // Command 0 sends the place's configuration and full stream list. It needs no ack.
            CommandMsg command = CommandMsg.create(0);
            CommandMsg.CommandData data = command.data;
            data.quality = currentPlace.quality;
            // The recording server address is used for both the local stream URL and the local
            // file URL.
            data.local_stream_url = data.local_file_url = currentPlace.recordingServerAddress;
            data.place_id = currentPlace.placeId;
            data.stream_url_list = streamUrls;
            sendCommand(command);

            // The first heartbeat goes out at once, and the handler repeats it afterwards.
            handler.sendEmptyMessage(3);
        } else {
            // Runs the failure toast on the UI thread by posting through a view.
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    showShortToast(R.string.v_box_connect_fail);
                }
            });
        }
    }

    private ConsoleListener vboxClient;
    /**
     * Set from the live time-limit reply (73733). liveCountdown is in minutes and is compared with
     * the minute difference in handler case 4.
     */
    private boolean liveEnabled = false;
    private int limitMode;
    private int liveCountdown;

    public void openLiveHistory() {
        // Opens the recording list screen.
        startActivity(VisionRecordListFragment.createIntent(getActivity()));
    }

    /**
     * Server setting objects, null until loaded or first changed. Edits change them in place
     * before submitMetaData.
     */
    public MetaData coverData;
    public MetaData autoDirectData;
    public MetaData allowShareData;

    /**
     * Long.valueOf throws NumberFormatException if the group number or user id is not numeric.
     */
    private MetaData createMetaData(String type) {
        MetaData metaData = new MetaData();
        metaData.setKey(type);
        metaData.setGroupId(Long.valueOf(groupNumber));
        metaData.setUserId(Long.valueOf(getCurrentUserId()));
        return metaData;
    }

    @Override
    public void onSettingChanged(int which, boolean checked) {
        MetaData data;
        // which 0 is share permission, 1 is auto-direct and 2 is the cover picker. Other values
        // return without saving.
        switch (which) {
            case 0:
                if (allowShareData == null) {
                    allowShareData = createMetaData("m_streaming_live_allow_share");
                }
                allowShareData.setObj(checked ? "1" : "0");
                data = allowShareData;
                break;
            case 1:
                // The box is told about the mode change before the setting is saved.
                sendModelChange(checked);
                if (autoDirectData == null) {
                    autoDirectData = createMetaData("m_streaming_live_auto_direct");
                }
                autoDirectData.setObj(checked ? "1" : "0");
                data = autoDirectData;
                break;
            case 2:
                // Falls through to the default return. The cover is saved later by the picker's
                // result callback, not here.
                getCoverUploader().showSheet();
            default:
                return;
        }
        submitMetaData(data);
    }

    public void submitMetaData(MetaData metaData) {
        // Wraps a single setting. The reply (7434) replaces the local copy.
        CategoryResp resp = new CategoryResp();
        resp.setMetaDataList(new ArrayList<MetaData>(1));
        resp.getMetaDataList().add(metaData);
        metaDataApi.editSettings(resp, new WeakRefResponseListener(this));
    }

    public void sendCommand(CommandMsg command) {
        // Before connectVbox runs, every command, including stream selection and mode changes, is
        // dropped with a toast.
        if (vboxClient == null) {
            showShortToast(R.string.connecting_vbox);
            return;
        }
        if (needsAck(command.cmd)) {
            showLoadingRes(R.string.action_submit);
            // Every ack-needing command queues its own timeout under the same what 2.
            handler.sendEmptyMessageDelayed(2, ackTimeout);
        }
        vboxClient.publish(command);
    }

    /**
     * Milliseconds until handler case 2 reports failure.
     */
    public int ackTimeout = 10000;
    public int liveCheckInterval = 1000 * 60;

    private boolean needsAck(int cmd) {
        // Commands -1, 0, 9, 10, 11 and 12 are sent with no progress and no timeout. All others
        // expect a reply.
        return cmd != -1 && cmd != 0 && cmd != 12 && cmd != 9 && cmd != 10 && cmd != 11;
    }

    @Override
    public void onResult(BaseResp2 result) {
        // A null reply only clears the timeouts and progress, and no state changes.
        if (result == null) {
            handler.removeMessages(2);
            dismissProgress();
            return;
        }
        int cmd = result.cmd;
        if (needsAck(cmd)) {
            // All pending timeouts share what 2, so one reply clears every one of them.
            handler.removeMessages(2);
            dismissProgress();
        }
        // A failure code shows the box's message for any command, acked or not, and leaves the
        // controls unchanged.
        if (result.code != 1) {
            showShortToast(StringUtils.nullToEmpty(result.msg));
            return;
        }
        switch (cmd) {
            // 1/13 start recording, 2 pauses it, 4/14 end it, 5 starts live, 6 pauses it, 7
            // resumes without resetting the timer, and 8 stops it.
            case 1:
            case 13:
                // Both record starts reset the record timer and show the recording state.
                startTimer(0, true);
                updateRecordControls(2);
                break;
            case 2:
                updateRecordControls(1);
                removeHandlerMessage(0);
                break;
            case 4:
            case 14:
                updateRecordControls(0);
                removeHandlerMessage(0);
                // The save notice is built once and shown after each end of a recording.
                if (saveDialog == null) {
                    AlertDialog.Builder builder = AlertDialog.create(getActivity());
                    builder.setMessage2(getString(R.string.record_content_save_to_user_center));
                    builder.setPositiveButton(getString(R.string.go_to_check), exitClickListener);
                    builder.setNegativeButton(getString(R.string.ok), exitClickListener);
                    saveDialog = builder.build();
                }
                saveDialog.show();
                break;
            case 5:
                updateLiveControls(2);
                // A new live resets the live timer, unlike command 7.
                startTimer(1, true);
                break;
            case 6:
                updateLiveControls(1);
                removeHandlerMessage(1);
                break;
            case 7:
                updateLiveControls(2);
                // Resume keeps liveElapsed and only restarts the ticks.
                startTimer(1, false);
                break;
            case 8:
                updateLiveControls(0);
                removeHandlerMessage(1);
                break;
            default:
                break;
        }
    }

    /**
     * Created on the first tap of the settings item and kept for the fragment's lifetime.
     */
    ConsoleSettingDialog settingDialog;
    private String liveName;
    /**
     * The message published for the current live. Pause and stop reuse it and do nothing while it
     * is null.
     */
    private cn.soldalix.groups.logic.transport.data.Message pendingMessage;
    /**
     * Main-player URLs, indexed by adapter position. Built in the place reply and sent to the box
     * on connect.
     */
    private ArrayList<String> streamUrls;
    private ArrayList<EvroVexResp.AddressItem> deviceItems;
    // 当前正在推流的位置
    private int currentStreamIndex;
    // 当前场地
    private EvroVexResp.Place currentPlace;
    // 直播开始时间
    private Date startLiveTime;
    // 直播结束时间
    private Date finishTime;

    /**
     * Buttons of the save notice. It also serves as the negative listener of finishLiveDialog,
     * where its negative branch does nothing.
     */
    DialogInterface.OnClickListener exitClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // While live is paused or running, checking the recordings first asks for
                // confirmation to end the live.
                if (liveStatus != 0) {
                    if (finishLiveDialog == null) {
                        AlertDialog.Builder builder = AlertDialog.create(getActivity());
                        builder.setMessage2(getString(R.string.evrovex_finish_live_hint));
                        builder.setPositiveButton(getString(R.string.ok), finishLiveClickListener);
                        builder.setNegativeButton(getString(R.string.cancel), this);
                        finishLiveDialog = builder.build();
                    }
                    finishLiveDialog.show();
                } else {
                    openLiveHistory();
                    dialog.dismiss();
                }
            }
        }
    };

    /**
     * Confirmation to end the live before opening the recording list.
     */
    DialogInterface.OnClickListener finishLiveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                stopLive();
                // Sets the live controls to idle at once, without waiting for the box to answer
                // stopLive.
                updateLiveControls(0);
                openLiveHistory();
                // saveDialog is non-null here, because this dialog can only be reached from the
                // save notice.
                saveDialog.dismiss();
            }
            dialog.dismiss();
        }
    };

    /**
     * Built once. Cancel has no listener, and start runs the same resume-or-publish choice as the
     * direct path.
     */
    private void showStartLiveDialog() {
        if (liveLimitDialog == null) {
            liveLimitDialog = UIAction.createCommonDialog((Context) getActivity());
            liveLimitDialog.setMaxProgress(R.string.live_limit_tip);
            liveLimitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
            liveLimitDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.start), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stamps the start used by the limit checks' minute difference.
                    startLiveTime = new Date();
                    if (liveStatus == 1) {
                        sendStartStream();
                    } else {
                        submitLiveStart();
                    }
                }
            });
        }
        if (!liveLimitDialog.isShowing()) {
            liveLimitDialog.show();
        }
    }

    private void selectStream(int index) {
        // index must lie within streamUrls. It comes either as 0 or from an adapter position over
        // the aligned list.
        currentStreamUrl = streamUrls.get(index);
        currentStreamIndex = index;
        videoView.pause();
        videoView.startPlay(currentStreamUrl);

        // Command 9 needs no ack, so switching streams shows no progress.
        CommandMsg command = new CommandMsg(9);
        // 发送切换路数命令
        command.data.stream_index = currentStreamIndex;
        sendCommand(command);
    }

    private void showLiveFinishTip() {
        // The 10-minute warning is closed first, so only the finish tip stays visible.
        if (liveTimeTipDialog != null && liveTimeTipDialog.isShowing()) {
            liveTimeTipDialog.dismiss();
        }
        if (finishTipDialog == null) {
            finishTipDialog = UIAction.createCommonDialog((Context) getActivity());
            finishTipDialog.setMaxProgress(R.string.current_live_finish_tip);
            finishTipDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), null);
        }
        // finishTime is stamped on every call, even when the tip is already showing.
        finishTime = new Date();
        if (finishTipDialog.isShowing()) {
            return;
        }
        finishTipDialog.show();
    }

    private void showLiveTimeTip() {
        if (liveTimeTipDialog == null) {
            liveTimeTipDialog = UIAction.createCommonDialog((Context) getActivity());
            liveTimeTipDialog.setMaxProgress(R.string.current_live_time_tip);
            liveTimeTipDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), null);
        }
        if (liveTimeTipDialog.isShowing()) {
            return;
        }
        liveTimeTipDialog.show();
    }

    /**
     * Shown when the limit reply reports a limitMode other than 0. Live does not start.
     */
    private void showTimeLimitTip() {
        if (timeLimitDialog == null) {
            timeLimitDialog = UIAction.createCommonDialog((Context) getActivity());
            timeLimitDialog.setMaxProgress(R.string.live_time_limit_space);
            timeLimitDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), null);
        }
        if (!timeLimitDialog.isShowing()) {
            timeLimitDialog.show();
        }
    }

    private VideoMeetingLogic liveStarter;

    /**
     * Created lazily from the application context and kept for later permission requests.
     */
    private VideoMeetingLogic getLiveStarter() {
        if (liveStarter == null) {
            liveStarter = VideoMeetingLogic.getInstance(getActivity().getApplicationContext());
        }
        return liveStarter;
    }

    private ImagePicker coverUploader;

    private ImagePicker getCoverUploader() {
        if (coverUploader == null) {
            // The picker uses this fragment for its requests. Picking uploads the image, and the
            // upload result saves the cover setting.
            coverUploader = new ImagePicker(getActivity(), this, new ImagePicker.PickCallback() {
                @Override
                public void onPicked(ImagePicker picker, String url) {
                    coverUploader.checkImage(url, R.string.uploading_cover_page, true);
                }
            }, new ImagePicker.ResultCallback() {
                @Override
                public void onResult(ImagePicker picker, String url, Response response) {
                    dismissProgress();

                    // An empty URL, such as a failed upload, leaves the cover setting unchanged.
                    if (!StringUtils.isEmpty(url)) {
                        if (coverData == null) {
                            coverData = createMetaData("m_streaming_live_cover");
                        }
                        coverData.setObj(url);
                        submitMetaData(coverData);
                    }
                }
            });
            // Crops to a 64:45 aspect.
            coverUploader.setCropSize(64, 45);
        }
        return coverUploader;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // These request codes belong to the cover picker. All others go to the base fragment.
            case 7001:
            case 7002:
            case 7003:
                getCoverUploader().onActivityResult(requestCode, resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        getCoverUploader().onPermissionsGranted(requestCode, perms);
    }

    private void sendModelChange(boolean enabled) {
        // Command 11 needs no ack. It is sent on settings load and on the auto-direct toggle.
        CommandMsg command = CommandMsg.create(11);
        command.data.model = enabled ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED;
        sendCommand(command);
    }

}
