/*
 * Plays one video in a fragment with IjkVideoView, picking a downloaded local file or a remote
 * URL, and drives a percent-based seek bar, a play/pause button, a fullscreen toggle and sliding
 * title and control bars. Arguments read in onCreate set the source and behaviour flags;
 * onActivityCreated then loads the stored attachment record, registers a local broadcast receiver
 * and starts loading, and onPrepared resumes from the stored position. A single Handler runs the
 * periodic progress refresh, bar show/hide requests and broadcast-driven play, pause, seek and
 * finish commands. With from_vc set, play, pause, seek and exit states are reported through
 * PainterManager. Pausing stores the position locally and may sync it to a server, and the share
 * button queries message data before handing it to SocialShare.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MediaDownloadManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.SocialShare;
import cn.soldalix.groups.logic.CourseMessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.Attachment;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.video.IjkVideoView;
import cn.soldalix.groups.utils.DimensionUtils;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileViewLauncher;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageDownloader;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 视频播放器页面
 */
@FragmentName("VideoPlayerFragment")
public class VideoPlayerFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnSeekCompleteListener, Handler.Callback {

    /**
     * Message codes dispatched by handleMessage on the Handler built in initData. Only
     * UPDATE_PROGRESS reschedules itself; codes 5 and 6 move both bars at once, and 7 carries a
     * broadcast Intent as msg.obj.
     */
    private static final int MSG_ID_UPDATE_PROGRESS = 0;
    private static final int MSG_ID_SHOW_TOP = 1;
    private static final int MSG_ID_HIDE_TOP = 2;
    private static final int MSG_ID_HIDE_BOTTOM = 4;
    private static final int MSG_ID_SHOW_BOTTOM = 3;
    private static final int MSG_ID_VC_SHOW_TOP_AND_BOTTOM = 5;
    private static final int MSG_ID_VC_HIDE_TOP_AND_BOTTOM = 6;
    private static final int MSG_ID_VC_BROADCAST = 7;

    /**
     * Set true at the end of onVideoPrepared and cleared by onError and onDestroyView. It gates
     * progress ticks, the play button and the restart in onResume.
     */
    protected boolean prepared;
    private String title;
    private String path;
    private String fileId;
    /**
     * Allows the seek to the stored position only on the first prepare. readArguments clears it
     * when no extra_url was passed, so that resume only happens for callers that supply extra_url.
     */
    private boolean firstLoad = true;
    private String attachmentId;
    private Uri attachmentUri;
    /**
     * Attachment row for attachmentId. It is loaded in initData and replaced in loadVideoSource by
     * any record that is not of type "url". It stays null without an attachment id or a matching
     * row, and many paths return early in that case.
     */
    private Attachment playRecord;
    /**
     * Stored play position in ms. onVideoPrepared resumes to it, and onPause refuses to save any
     * position earlier than it.
     */
    private long savedPosition;
    /**
     * Endpoint passed to updateMediaWatcher. initData fills in a fixed watch-time path when it is
     * empty, but readArguments has already used its emptiness to set firstLoad and
     * finishOnCompletion.
     */
    private String extraUrl;
    private String appType;
    // 用于判断是否播放了整个视频
    private boolean playbackCompleted;
    /**
     * True while the user drags the seek bar, so progress ticks don't move the thumb under the
     * finger.
     */
    private boolean seeking;
    /**
     * Last user-set seek bar value, 0 to 100, applied as a percent of duration when the drag ends.
     */
    private int progressValue;
    /**
     * Delay in ms between progress refresh ticks.
     */
    private int updateIntervalMs = 1000;
    private ImageView playOrPauseView;
    private ImageView fullscreenView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private IjkVideoView videoView;

    private boolean fromVc;

    /**
     * Screen size, captured only when fromVc is set, and sent with each play-state report.
     */
    private int screenWidth;
    private int screenHeight;
    private PainterManager transportManager;

    private String parentId;

    /**
     * Non-null only while registered with LocalBroadcastManager; the null check prevents
     * registering it twice.
     */
    private VcVideoReceiver vcReceiver;

    private boolean landscape;

    /**
     * When set, the share button is shown without a play record, and sharing sends the title and
     * video path directly instead of querying a message.
     */
    private boolean formCourseRelated;
    private boolean syncPlayTime;

    /**
     * Defaults to true, so the screen closes when playback ends. Passing extra_url forces it to
     * false, and the bars then reappear instead.
     */
    private boolean finishOnCompletion = true;
    private View titleBar;
    private View controlBar;

    /**
     * Decides the first seek when there is no resume: a seek to 0 percent, or for m3u8 streams a
     * seek to 1 ms.
     */
    private boolean isM3u8;

    /**
     * Widens the back button padding, hides the fullscreen toggle, and is passed on to
     * FileViewLauncher.
     */
    private boolean fromVs;
    private ImageButton moreButton;
    private Button shareButton;
    private String groupAvatar;
    /**
     * Thumbnail of the play record, saved before the message query and used as the share image
     * only when the returned category type is "1072".
     */
    private String shareExtra;

    /**
     * Created lazily on the first share and reused afterwards.
     */
    private SocialShare shareHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileLogger.debug("VideoPlayerNewFragment", "onCreate");
        // Arguments are read here, before any view exists, because initViews already depends on
        // fromVc and fromVs.
        readArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    /**
     * Binds the controls and registers this fragment as click, seek bar and player listener. The
     * seek bar works in percent with a maximum of 100, and it stays disabled until showControls
     * enables it after prepare.
     */
    private void initViews(View view) {
        playOrPauseView = (ImageView) view.findViewById(R.id.play_or_pause);
        playOrPauseView.setOnClickListener(this);
        fullscreenView = (ImageView) view.findViewById(R.id.fullscreen);
        fullscreenView.setOnClickListener(this);
        currentTimeView = (TextView) view.findViewById(R.id.current);
        totalTimeView = (TextView) view.findViewById(R.id.total);
        seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        ImageButton backBtn = UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
         // Hidden at first; initData and loadVideoSource show it only when an open-with option
         // makes sense for the current record.
         moreButton = UIAction.setRightImageButton(view, R.drawable.ic_more, this);
        moreButton.setVisibility(View.GONE);

        videoView = (IjkVideoView) view.findViewById(R.id.video_view);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setKeepScreenOn(true);

        seekBar.setMax(100);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        seekBar.setEnabled(false);

        titleBar = view.findViewById(R.id.title_bar);
        // A translucent black background, so the video stays visible behind the title bar.
        titleBar.setBackgroundColor(0x7f000000);
        // Both bars are clickable, so taps on them are consumed and don't reach the root view's
        // show/hide toggle.
        titleBar.setClickable(true);
        controlBar = view.findViewById(R.id.video_ctrl_bar);
        controlBar.setClickable(true);

        // 用于处理其他交互
        view.findViewById(R.id.root).setOnClickListener(this);

       // Both bars start visible; showControls schedules them to hide 2 seconds after prepare.
       showTopBar();

        // The size is read only for classroom reports, which are the only consumer of screenWidth
        // and screenHeight.
        if (fromVc) {
            WindowManager wm = getActivity().getWindowManager();
            screenWidth = wm.getDefaultDisplay().getWidth();
            screenHeight = wm.getDefaultDisplay().getHeight();
        }

        if (fromVs) {

            int padding = DimensionUtils.dpToPx(getActivity(), 30);
            backBtn.setPadding(padding, 0, padding, 0);
            ViewUtil.setGone(fullscreenView);

        }
        // Stays in its layout state until showShare sets its text, listener and visibility.
        shareButton = (Button) view.findViewById(R.id.title_right_btn);
        view.findViewById(R.id.title_right_img_btn);

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_ijkplayer, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showLoadingRes(R.string.loading_data);
        initData();
        showShareButton();
        // Detected by a case-sensitive suffix on the raw path argument.
        isM3u8 = path.endsWith(".m3u8");
        videoView.setIsM3u8(isM3u8);

        // Subclasses that turn autoplay off must call loadVideoSource themselves, or the player
        // never receives a source.
        if (isAutoPlayEnabled()) {
            loadVideoSource();
        }
    }


    /**
     * Overridable hooks: fullscreen entry from initData, loading the source from
     * onActivityCreated, and starting playback on prepare and on resume.
     */
    protected boolean isFullscreenEnabled() {
        return true;
    }

    protected boolean isAutoPlayEnabled() {
        return true;
    }

    protected boolean isAutoResumeEnabled() {
        return true;
    }


    public boolean isPrepared() {
        return prepared;
    }

    protected IjkVideoView getVideoView() {
        return videoView;
    }


    /**
     * Converts a percent of the current duration to ms and reports state "1" with the target. For
     * example, a 200000 ms video at 25 percent seeks to 50000.
     */
    private void seekToPercent(int percent) {
        long duration = videoView.getDuration();
        long position = duration * percent / 100L;
        videoView.seekTo((int) position);
        reportPlayState("1", position);
    }

    /**
     * Called only with start 1 for m3u8 streams; the report carries the same 1 ms position.
     */
    private void seekTo(int start) {
        videoView.seekTo(start);
        reportPlayState("1", 1L);
    }


    /**
     * Fetched once from the application context, so the cached manager does not hold the Activity.
     */
    private PainterManager getTransportManager() {
        if (transportManager == null) {
            transportManager = PainterManager.getInstance(getActivity().getApplicationContext());
        }
        return transportManager;
    }


    /**
     * Forwards classroom video broadcasts to the fragment's Handler, so parsing and player control
     * happen in handleMessage. Broadcasts that arrive while the fragment is detached are dropped.
     */
    private class VcVideoReceiver extends BroadcastReceiver {
        private Handler handler;

        VcVideoReceiver(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            if ("cn.soldalix.classtree.action.VC_VIDEO".equals(intent.getAction())) {
                handler.obtainMessage(MSG_ID_VC_BROADCAST, intent).sendToTarget();
            }
        }
    }


    /**
     * Without arguments every field keeps its default and path stays null, which the later path
     * checks cannot handle.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        title = args.getString("title");
        path = args.getString("path");
        fileId = args.getString("file_id");
        attachmentId = args.getString("attachment_id");
        attachmentUri = args.getParcelable("attachment_uri");
        formCourseRelated = args.getBoolean("form_course_related");
        syncPlayTime = args.getBoolean("sync_play_time");
        appType = args.getString("appType");
        extraUrl = args.getString("extra_url");
        landscape = args.getBoolean("landscape", false);
        finishOnCompletion = args.getBoolean("finish_on_completion", true);

        // Without extra_url the saved-position resume is disabled. With extra_url the screen stays
        // open after completion, whatever finish_on_completion said.
        if (StringUtils.isEmpty(extraUrl)) {
            firstLoad = false;
        } else {
            finishOnCompletion = false;
        }
        fromVs = args.getBoolean("from_vs", false);
        fromVc = args.getBoolean("from_vc", false);

        // Used only in classroom reports, so it is read only when from_vc is set.
        if (fromVc) {
            parentId = args.getString("parent_id");
        }

        groupAvatar = args.getString("group_avatar", null);
    }

    /**
     * The handler must be created before registerVcReceiver, which gives it to the receiver, and
     * before any control method posts messages to it.
     */
    private void initData() {

        handler = new Handler(this);

        registerVcReceiver();

        if (StringUtils.isEmpty(extraUrl)) {
            extraUrl = "/rest/universitysubject/modify/watchtime.json";
        }

        // Looks up the stored attachment for this user. Its position and download state drive the
        // resume and the more button.
        if (!StringUtils.isEmpty(attachmentId)) {
            playRecord = ContentQueries.Attachment.query(getActivity(), attachmentUri, attachmentId, getCurrentUserId());
        }


        savedPosition = 0L;
        if (playRecord != null) {
            savedPosition = playRecord.getPlayPosition();
            String downloadPath = playRecord.getLocalPath();
            int status = playRecord.getStatus();
            // The more button is hidden only when the status is 100 and the recorded local file
            // still exists on disk; otherwise the open-with option is offered.
            if (status == 100 && !StringUtils.isEmpty(downloadPath) && new File(downloadPath).exists()) {
                moreButton.setVisibility(View.GONE);
            } else {
                moreButton.setVisibility(View.VISIBLE);
            }
        }

        // Falls back to the raw path, so the title bar never shows an empty name when a path
        // exists.
        if (StringUtils.isEmpty(title)) {
            title = path;
        }

        UIAction.setTitleText(this, StringUtils.nullToEmpty(title));

        // Also simulates a fullscreen tap when the landscape argument was set.
        if (isFullscreenEnabled()) {
            enterFullScreen();
        }

        // 上报进入
        reportPlayState("1", 0L);
    }

    @Override
    protected boolean setTitleBarColor(View tbg, int index) {
        return false;
    }

    /**
     * Hides the keyboard and, for landscape callers, goes through the fullscreen button's click
     * handler so its icon stays in sync with the orientation.
     */
    protected void enterFullScreen() {
        KeyboardUtils.hideSoftInput(getActivity().getWindow());
        if (landscape) {
            fullscreenView.performClick();
        }
    }

    protected void loadVideoSource() {

        String source = path;

        if (!StringUtils.isEmpty(fileId)) {
            // 尝试从分片文件的路径
            File folder = MediaDownloadManager.getMediaFile(fileId, getCurrentUserId());
            // A downloaded copy wins outright and returns early, skipping the attachment lookup.
            if (folder.exists() && folder.length() > 0) {
                String absolutePath = folder.getAbsolutePath();
                if (absolutePath.startsWith("/")) {
                    path = String.format("file://%s", absolutePath);
                }
                moreButton.setVisibility(View.GONE);
                videoView.setVideoPath(path);
                FileLogger.debug("VideoPlayerNewFragment", String.format("Vc Playing: %s", path));
                return;
            }
        }

        Attachment record = null;
        if (!StringUtils.isEmpty(attachmentId)) {
            // Queried again rather than reusing initData's result, so a download that finished in
            // between is picked up.
            record = ContentQueries.Attachment.query(getActivity(), attachmentUri, attachmentId, getCurrentUserId());
        }

        if (record != null && !"url".equals(record.getType())) {
            playRecord = record;
            savedPosition = 0L;
            if (savedPosition == 0L) {
                savedPosition = playRecord.getPlayPosition();
            }

            // The local file is used when it exists and the status is 0 or 100 or no remote path
            // is stored. Otherwise the remote path is expanded into a full media URL, and the more
            // button is shown for opening it elsewhere.
            int status = playRecord.getStatus();
            String localPath = playRecord.getLocalPath();
            String remotePath = playRecord.getRemotePath();
            // 本地或者远程
            if (!StringUtils.isEmpty(localPath) && new File(localPath).exists() &&
                    (status == 0 || status == 100 || StringUtils.isEmpty(remotePath))) {
                // 本地
                source = localPath;
                moreButton.setVisibility(View.GONE);
            } else {
                source = ApiUrls.Media.getFullUrl(remotePath);
                moreButton.setVisibility(View.VISIBLE);
            }
        }

        // When source is empty, path and the player are left untouched.
        if (!StringUtils.isEmpty(source)) {
            if (source.startsWith("/")) {
                path = String.format("file://%s", source);
            } else {
                path = source;
            }
            videoView.setVideoPath(path);
            FileLogger.debug("VideoPlayerNewFragment", String.format("Playing: %s", path));
        }

        // Records of type "url" never offer the open-with option.
        if (playRecord != null) {
            if ("url".equals(playRecord.getType())) {
                moreButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The bar slides 100 px in or out over 300 ms. Visibility changes at once, and the animation
     * only plays over that change.
     */
    protected void showTopBar() {
        TranslateAnimation anim = new TranslateAnimation(0, 0, -100, 0);
        anim.setDuration(300L);
        titleBar.startAnimation(anim);
        titleBar.setVisibility(View.VISIBLE);
    }

    protected void hideTopBar() {
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -100);
        anim.setDuration(300L);
        titleBar.startAnimation(anim);
        titleBar.setVisibility(View.GONE);
    }

    protected void showBottomBar() {
        TranslateAnimation anim = new TranslateAnimation(0, 0, 100, 0);
        anim.setDuration(300L);
        controlBar.startAnimation(anim);
        controlBar.setVisibility(View.VISIBLE);
    }

    protected void hideBottomBar() {
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 100);
        anim.setDuration(300L);
        controlBar.startAnimation(anim);
        controlBar.setVisibility(View.GONE);
    }

    /**
     * Resets the clock, shows the pause icon and starts progress ticks, enables seeking, then
     * hides both bars 2 seconds later through the Handler.
     */
    void showControls() {
        currentTimeView.setText(formatTime(0, true));
        updatePlayPauseState(true);
        seekBar.setEnabled(true);
        // 控制界面显示延迟隐藏
        handler.sendEmptyMessageDelayed(MSG_ID_VC_HIDE_TOP_AND_BOTTOM, 2000L);
    }

    /**
     * After an error the bar and clock go to zero; after completion they show 100 percent and the
     * full duration. The progress ticks are cancelled in both cases.
     */
    void resetProgress(boolean error) {
        seekBar.setProgress(error ? 0 : 100);
        currentTimeView.setText(formatTime(error ? 0 : videoView.getDuration(), true));
        updatePlayPauseState(false);
    }

    /**
     * Registered only with LocalBroadcastManager, so only broadcasts sent inside this app reach
     * it.
     */
    private void registerVcReceiver() {
        if (vcReceiver == null) {
            vcReceiver = new VcVideoReceiver(handler);
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.VC_VIDEO");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(vcReceiver, filter);
        }
    }

    /**
     * Course-related videos always get a share button. Other videos get one only when the play
     * record carries a message id, which the share click later parses.
     */
    private void showShareButton() {
        if (formCourseRelated) {
            showShare();
        } else {

            if (playRecord == null) {
                return;
            }

            if (playRecord.getMessageId() == null) {
                return;
            }
            showShare();
        }

    }

    private void showShare() {
        shareButton.setText(R.string.share);
        shareButton.setOnClickListener(this);
        shareButton.setVisibility(View.VISIBLE);
    }

    private void unregisterVcReceiver() {
        if (vcReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(vcReceiver);
            vcReceiver = null;
        }
    }

    /**
     * Starts playback if auto-resume is on, then on the first load seeks to the stored position as
     * a percent of the record's duration. For example, a saved 30000 ms of a 120000 ms record
     * resumes at 25 percent. A negative player duration is shown as 0.
     */
    private void onVideoPrepared() {
        boolean isReactivated = isAutoResumeEnabled();
        if (isReactivated) {
            videoView.start();
        }

        long duration = videoView.getDuration();
        if (duration < 0) {
            duration = 0L;
        }

        boolean resumed = false;
        if (firstLoad) {
            if (savedPosition > 0 && playRecord != null && playRecord.getDuration() > 0) {
                seekToPercent((int) (savedPosition * 100L / playRecord.getDuration()));
                resumed = true;
            }
            firstLoad = false;
        }

        totalTimeView.setText(formatTime(duration, false));

        if (isReactivated) {
            showControls();
        }

        // Set before the first seek below, so progress ticks already read the player position.
        prepared = true;

        // Without a resume, non-m3u8 sources seek to 0 percent and m3u8 streams seek to 1 ms; both
        // paths report state "1".
        if (!resumed && !isM3u8) {
            seekToPercent(0);
        } else if (!resumed) {
            seekTo(1);
        }

    }

    /**
     * true shows the pause icon and queues a progress tick; false shows the play icon and cancels
     * all queued ticks.
     */
    private void updatePlayPauseState(boolean updateProgress) {
        playOrPauseView.setImageResource(updateProgress ? R.drawable.ic_video_player_pause : R.drawable.ic_video_player_play);
        if (updateProgress) {
            handler.sendEmptyMessageDelayed(MSG_ID_UPDATE_PROGRESS, updateIntervalMs);
        } else {
            handler.removeMessages(MSG_ID_UPDATE_PROGRESS);
        }
    }

    /**
     * Rounds up to whole seconds and adds an hour field only when it is non-zero. For example,
     * 3725400 ms becomes 3726 s and "1:02:06", and 65000 ms becomes "01:05".
     */
    private String formatTime(long time, boolean removeZeroHour) {
        int timeInSeconds = (int) Math.ceil(((float) time) / 1000);
        int hours = timeInSeconds / 60 / 60;
        timeInSeconds -= hours * 60 * 60;
        int minutes = timeInSeconds / 60;
        timeInSeconds -= minutes * 60;
        int seconds = timeInSeconds;

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Only classroom sessions with a play record report anything. The send runs through the
     * manager's runAsync, carrying the state, the position, the record's id, remote path and file
     * name, the screen size and parentId.
     */
    private void reportPlayState(String state, Long current) {

        if (fromVc) {
            if (playRecord == null) {
                return;
            }
            getTransportManager().runAsync(new Runnable() {
                @Override
                public void run() {
                    getTransportManager().sendDoodleRecord(String.valueOf(Constants.ToggleFlag.ENABLED), screenWidth, screenHeight,
                            playRecord.getId(),
                            playRecord.getRemotePath(), state, current, playRecord.getFileName(), parentId);
                }
            });
        }
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        FileLogger.debug("VideoPlayerNewFragment", String.format("onBufferingUpdate(%d)", percent));
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        FileLogger.debug("VideoPlayerNewFragment", "onCompletion");

        if (finishOnCompletion) {
            finishCurrent();
            return;
        }

        showTopBar();
        showBottomBar();
        resetProgress(false);
        playbackCompleted = true;
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        FileLogger.error("VideoPlayerNewFragment", String.format("onError(%d,%d)", what, extra));

        prepared = false;
        resetProgress(true);
        seekBar.setEnabled(false);

        dismissProgress();
        showShortToast(R.string.failure_to_play);
        return false;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        FileLogger.debug("VideoPlayerNewFragment", String.format("onInfo(%d,%d)", what, extra));
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        FileLogger.debug("VideoPlayerNewFragment", "onPrepared");

        onVideoPrepared();
        dismissProgress();
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        FileLogger.debug("VideoPlayerNewFragment", "onSeekComplete");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            progressValue = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
        seekToPercent(progressValue);
        handler.removeMessages(MSG_ID_UPDATE_PROGRESS);
        handler.sendEmptyMessageDelayed(MSG_ID_UPDATE_PROGRESS, updateIntervalMs);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();

        } else if (v.getId() == R.id.play_or_pause) {
            // Pausing cancels ticks and reports state "0" with the current position.
            if (videoView.isPlaying()) {
                // 正在播放，暂停
                videoView.pause();
                updatePlayPauseState(false);
                reportPlayState("0", (long) videoView.getCurrentPosition());
            } else {
                Long current;
                // After completion the play tap restarts from 0 and clears the completed flag.
                // Otherwise it resumes only if prepared; before prepare the tap is ignored and
                // nothing is reported.
                if (playbackCompleted) {
                    videoView.seekTo(0);
                    videoView.start();
                    updatePlayPauseState(true);
                    seekBar.setProgress(0);
                    currentTimeView.setText(formatTime(0, true));
                    playbackCompleted = false;
                    current = 0L;
                } else if (prepared) {
                    // 加载完成
                    videoView.start();
                    updatePlayPauseState(true);
                    current = (long) videoView.getCurrentPosition();
                } else {
                    return;
                }
                reportPlayState("1", current);
            }
        } else if (v.getId() == R.id.fullscreen) {// 全屏
            // Toggles between the adaptive orientation and portrait, and swaps the button icon to
            // match.
            if (!UIAction.isLandscape((Activity) getActivity())) {
                UIAction.setAdaptiveOrientation(getActivity());
                fullscreenView.setImageResource(R.drawable.ic_video_player_fullscreen_open);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                fullscreenView.setImageResource(R.drawable.ic_video_player_fullscreen_closed);
            }

        } else if (v.getId() == R.id.root) {
            // 切换显示或者隐藏
            if (titleBar.getVisibility() == View.VISIBLE) {
                hideTopBar();
                hideBottomBar();
            } else {
                showTopBar();
                showBottomBar();
            }
        } else if (v.getId() == R.id.title_right_img_btn) {
            // 应用打开
            if (playRecord == null) {
                return;
            }

            if ("url".equals(playRecord.getType())) {
                return;
            }

            String urlOrPath = playRecord.getRemotePath();
            if (!StringUtils.isEmpty(urlOrPath)) {
                urlOrPath = ApiUrls.Media.getFullUrl(urlOrPath);
            }

            long size = 0;
            String temp = playRecord.getSize();
            if (!StringUtils.isEmpty(temp)) {
                try {
                    size = Long.parseLong(temp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            FileViewLauncher.openFileForResultWithOption(this, attachmentUri, String.valueOf(playRecord.getId()),
                    urlOrPath, playRecord.getLocalPath(), playRecord.getFileName(),
                    size, true, 0, fromVs);


        } else if (v.getId() == R.id.title_right_btn) {

            // Course videos share the title and raw path at once. Other videos reach here only
            // when showShareButton found a message id, so playRecord and getMessageId are
            // non-null. They save the thumbnail and query the message, and the share continues in
            // onResponse.
            if (formCourseRelated) {
                share("", getString(R.string.app_name), title, path, groupAvatar, "");
            } else {
                shareExtra = playRecord.getThumbnail();
                showLoadingRes(R.string.please_wait);
                // 根据消息Id 查询消息
                MessageManager.getInstance(getAppContext()).queryMessageById2(Long.parseLong(playRecord.getMessageId()), getWeakListener());
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (videoView != null) {
            try {
                long reportValue = videoView.getDuration();
                videoView.release(true);
                reportPlayState("-1", reportValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        prepared = false;
        unregisterVcReceiver();

        AppPrefs.setVcScreen(getActivity(), Constants.ToggleFlag.DISABLED.intValue());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (StringUtils.isEmpty(attachmentId)) {
            return;
        }
        long position = playbackCompleted ? videoView.getDuration() : videoView.getCurrentPosition();
        // 不保存比已记录位置更早的进度
        if (position < savedPosition) {
            return;
        }
        ContentQueries.Attachment.savePlayPosition(getActivity(), attachmentUri, attachmentId, getCurrentUserId(), position);
        if (playRecord == null) {
            return;
        }
        if (syncPlayTime && !StringUtils.isEmpty(extraUrl)) {
            new CourseMessageManager(getActivity().getApplicationContext())
                    .updateMediaWatcher(getCurrentUserId(), extraUrl, attachmentId, appType, position, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAutoResumeEnabled()) {
            if (!videoView.isPlaying() && prepared) {
                videoView.start();
                updatePlayPauseState(true);
                if (path.startsWith("file")) {
                    return;
                }
            }
            if (isFullscreenEnabled()) {
                KeyboardUtils.hideSoftInput(getActivity().getWindow());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        FileLogger.debug("VideoPlayerNewFragment", "onStop");
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            updatePlayPauseState(false);
        }
    }


    /**
     * 处理消息
     */
    private Handler handler;

    /**
     * Handled codes return true, except the broadcast command, which returns false after acting.
     */
    @Override
    public boolean handleMessage(android.os.Message msg) {
        switch (msg.what) {
            case MSG_ID_UPDATE_PROGRESS: {
                // A detached fragment returns without rescheduling, which ends the tick loop.
                if (!isAdded()) {
                    return false;
                }

                // Shows the position as a percent of duration. For example, 45000 ms of 180000 ms
                // sets the bar to 25. A zero duration gives 0, which avoids dividing by zero.
                if (!seeking && isPrepared()) {
                    long pos = videoView.getCurrentPosition();
                    currentTimeView.setText(formatTime(pos, true));
                    if (videoView.getDuration() != 0) {
                        seekBar.setProgress((int) (pos * 100L / videoView.getDuration()));
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                handler.sendEmptyMessageDelayed(MSG_ID_UPDATE_PROGRESS, updateIntervalMs);
            }
            return true;

            case MSG_ID_VC_SHOW_TOP_AND_BOTTOM:
                showTopBar();
                showBottomBar();
                return true;

            case MSG_ID_VC_HIDE_TOP_AND_BOTTOM:
                hideTopBar();
                hideBottomBar();
                return true;

            case MSG_ID_SHOW_TOP:
                showTopBar();
                return true;

            case MSG_ID_HIDE_TOP:
                hideTopBar();
                return true;

            case MSG_ID_SHOW_BOTTOM:
                showBottomBar();
                return true;

            case MSG_ID_HIDE_BOTTOM:
                hideBottomBar();
                return true;

            // Reads a JSON text extra, takes its video status and location in ms, and drives the
            // player. A location that is not numeric makes Long.parseLong throw.
            case MSG_ID_VC_BROADCAST: {
                Intent intent = (Intent) msg.obj;
                if (intent == null) {
                    return false;
                }

                String json = intent.getStringExtra("text");

                if (StringUtils.isEmpty(json)) {
                    return false;
                }

                ClassroomMessage cm = ClassroomMessage.parse(json);
                if (cm == null) {
                    return false;
                }

                ClassroomMessage.Video video = cm.getVideo();
                if (video == null) {
                    return false;
                }

                String status = video.getStatus();
                String progress = video.getLocation();
                long value = 0;
                if (!StringUtils.isEmpty(progress)) {
                    value = Long.parseLong(progress);
                }

                // Status "1" starts playback and seeks to the location as a percent of duration;
                // for example, 30000 of 120000 gives 25. "-1" closes the screen, and "0" pauses.
                // Any other status is ignored.
                if ("1".equals(status)) {
                    videoView.start();

                    if (videoView.getDuration() != 0) {
                        seekToPercent((int) (value * 100L) / videoView.getDuration());
                    }

                    updatePlayPauseState(true);

                } else if ("-1".equals(status)) {

                    finishCurrent();

                } else if ("0".equals(status)) {
                    videoView.pause();
                    updatePlayPauseState(false);
                }
            }
            break;
        }
        return false;
    }

    /**
     * Builds the share content. A URL without an image gets the app's default image for "url". A
     * given image is downloaded first: the blocking target.get() runs on the io scheduler, and the
     * share opens on the main thread. If the download fails, the default image is used instead.
     */
    protected void share(String type, String content, String title, String url, String imagePath, String htmlUrl) {
        final SocialShare.ShareContent sc = new SocialShare.ShareContent();
        if (!StringUtils.isEmpty(title)) {
            sc.setTitle(title);
        }
        if (!StringUtils.isEmpty(url)) {
            sc.setUrl(url);
            sc.setTitleUrl(url);
            if (StringUtils.isEmpty(imagePath)) {
                sc.setImagePath(Utility.getShareImagePath(getActivity(), "url"));
            }
        }
        if (!StringUtils.isEmpty(content)) {
            sc.setText(content);
        }

        if (shareHelper == null) {
            shareHelper = new SocialShare(getActivity());
        }

        if (StringUtils.isNotEmpty(imagePath)) {
            showLoadingRes(R.string.please_wait);
            addDisposable(io.reactivex.Observable.just(ImageDownloader.download(getActivity(), imagePath)).flatMap(new Function<com.bumptech.glide.request.FutureTarget<File>, io.reactivex.ObservableSource<File>>() {
                        @Override
                        public io.reactivex.ObservableSource<File> apply(com.bumptech.glide.request.FutureTarget<File> target) throws Exception {
                            return io.reactivex.Observable.just(target.get());
                        }
                    }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new Consumer<File>() {
                        @Override
                        public void accept(File f) {
                            dismissProgress();
                            // The dialog is dismissed first so it cannot stay open when the
                            // fragment left while the image was downloading.
                            if (!isAdded()) {
                                return;
                            }

                            sc.setImagePath(f.getPath());

                            shareHelper.share(getActivity(), sc, null);

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) {
                            dismissProgress();
                            if (!isAdded()) {
                                return;
                            }
                            sc.setImagePath(Utility.getShareImagePath(getActivity(), "url"));
                            shareHelper.share(getActivity(), sc, null);
                        }
                    })
            );
        } else {
            shareHelper.share(getActivity(), sc, null);
        }
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1086:
                dismissProgress();
                // On code 1 it builds a minimal Message from the play record's message id and the
                // returned group and type, fills in the sender, and requests a share URI. A null
                // body or message ends the share silently, with the progress dialog already
                // closed.
                MessageResp mResp = (MessageResp) response.getData();
                if (mResp == null) {
                    return;
                }
                if (mResp.getCode() == 1) {
                    Message msg = mResp.getMessage();
                    if (msg == null) {
                        return;
                    }

                    Message message = new Message();
                    message.setId(Long.parseLong(playRecord.getMessageId()));
                    message.setGroupId(msg.getGroupId());
                    message.setType(msg.getType());

                    Utility.fillSenderInfo(message);
                    MessageManager.getInstance(getAppContext()).getShareUri2(message, getCurrentUserId(), 1, ClassTreeContract.MUris.mUri, getWeakListener());

                }
                break;

            // Uses only the first returned message and needs its URL. The title is the category
            // name, falling back to the message title, and type "1255" always uses the message
            // title. Only type "1072" uses the saved thumbnail as the share image.
            case 1032:
                dismissProgress();
                MessageResp shareq = (MessageResp) response.getData();

                if (shareq != null && shareq.getCode() == 1) {

                    List<Message> result = shareq.getMessages();
                    if (result == null || result.isEmpty()) {
                        return;
                    }

                    Message data2 = result.get(0);
                    if (data2 != null) {
                        String shareUrl = data2.getUrl();
                        if (StringUtils.isEmpty(shareUrl)) {
                            return;
                        }

                        String shareContent = data2.getContent();

                        String categoryType = data2.getType();
                        String categoryName = data2.getCategoryName();
                        if (StringUtils.isEmpty(categoryName)) {
                            categoryName = data2.getTitle();
                        }

                        String shareTitle = categoryName;
                        if ("1255".equals(categoryType)) {
                            shareTitle = data2.getTitle();
                        }
                        data2.getImagePath();

                        String src = null;
                        if ("1072".equals(categoryType) && StringUtils.isNotEmpty(shareExtra)) {
                            src = shareExtra;
                        }

                        String shareUrlExtra = null;

                        share(categoryType, shareContent, shareTitle, shareUrl, src, shareUrlExtra);

                    }
                } else {
                    // A null body or a code other than 1 shows the response's message to the user
                    // instead of sharing.
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                super.onResponse(response);
        }
    }


}
