/*
 * A chat audio bubble whose width grows with clip length and which shows a frame animation or,
 * after init(true), a play/pause icon and a seek bar refreshed once a second. AudioPlayController
 * plays a local file directly. For a remote url it looks for an already downloaded amr file, and
 * otherwise starts a download keyed by message id; results come back through PlayListener.
 * Download responses are posted to its Handler and handled on that handler's Looper thread. Player
 * wraps one controller and turns its callbacks into message-id based Callback calls. The view
 * reads the controller set by setAudioPlayCtrl only for progress, and init must run before
 * setDirection or setAnimationDrawable because both use animView.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppFiles;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AudioBubbleView extends LinearLayout implements Handler.Callback {

    /**
     * Plays the audios of one screen through an {@link AudioPlayController} and reports by message id:
     * the download of a remote audio ends in onDownloaded, and the caller then plays the file.
     */
    public static class Player implements AudioPlayController.PlayListener {
        public interface Callback {
            void onPlayStop(Player player, String msgId);

            void onPlayError(Player player, String msgId, String error);

            void onDownloaded(Player player, String msgId, String extra, String audioPath);

            void onPlayComplete(Player player, String msgId);
        }

        private final AudioPlayController controller;
        private final Callback callback;
        private String msgId;
        private String extra;

        public Player(Context context, Callback callback) {
            this.callback = callback;
            this.controller = new AudioPlayController(context, this);
        }

        /**
         * msgId and extra are stored before playing so that later callbacks can report them. An
         * error is reported here only when the controller returns false and both path and url are
         * empty. A failed prepare is already reported through the controller's own onPlayError.
         */
        public void play(String localPath, String remoteUrl, String extra, String msgId) {
            this.msgId = msgId;
            this.extra = extra;
            if (!controller.play(localPath, remoteUrl, msgId, UserInfo.getInstance().getUserId())
                    && StringUtils.isEmpty(localPath) && StringUtils.isEmpty(remoteUrl)) {
                callback.onPlayError(this, msgId, localPath);
            }
        }

        /** The local file of a finished download for this message; null before. */
        public String getCachedPath(String msgId) {
            // Looks the message id up in the controller's map of finished downloads, which
            // controller.reset clears.
            return controller.getMappedId(msgId);
        }

        /**
         * Frees the MediaPlayer and the sensor listener but keeps the download map and pending
         * ids.
         */
        public void stop() {
            controller.release();
            msgId = null;
        }

        public void release() {
            // controller.reset also marks the controller released, so download responses arriving
            // afterwards are dropped.
            controller.reset();
        }

        @Override
        public void onPlayComplete(AudioPlayController playCtrl, String filePath) {
            // Reports the message id of the latest play call, not the file path the controller
            // passes.
            callback.onPlayComplete(this, msgId);
        }

        @Override
        public void onPlayError(AudioPlayController playCtrl, String filePath) {
            callback.onPlayError(this, msgId, filePath);
        }

        @Override
        public void onDownloadFailed(AudioPlayController playCtrl, String accountId, String msgId) {
            // Uses the message id carried by the download, not the one of the latest play call.
            callback.onPlayError(this, msgId, null);
        }

        @Override
        public void onDownloadSucceeded(AudioPlayController playCtrl, String accountId, String msgId, String localPath) {
            callback.onDownloaded(this, msgId, extra, localPath);
        }
    }

    private AudioPlayController playCtrl;
    private AnimationDrawable animation;
    /**
     * Screen densityDpi; widths are given for 240 dpi and scaled by adjustWidth / 240.
     */
    private int adjustWidth;

    private ImageView animView;

    private static final int MSG_PROGRESS = 2;
    private boolean showControls;
    private Handler handler;

    /**
     * Milliseconds between seek-bar refreshes.
     */
    private int progressInterval = 1000;

    private View controlBar;
    private ImageView playButton;
    private SeekBar seekBar;

    public AudioBubbleView(Context context) {
        super(context);
    }

    public AudioBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioBubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AudioBubbleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Does nothing without controls. Otherwise it shows the pause icon, sets the seek-bar maximum
     * to the clip duration in milliseconds, and posts the first progress tick one interval later.
     */
    private void scheduleProgress() {
        if (!showControls) {
            return;
        }
        Handler h = handler;
        if (h != null) {
            if (playButton != null) {
                playButton.setImageResource(R.drawable.ico_seek_bar_pause);
            }
            if (playCtrl != null && playCtrl.getPlayer() != null) {
                seekBar.setMax(playCtrl.getPlayer().getDuration());
            }
            h.sendEmptyMessageDelayed(MSG_PROGRESS, progressInterval);
        }
    }

    public void resetPadding() {
        if (animView != null) {
            animView.setPadding(0, 0, 0, 0);
        }
    }

    public void init(boolean showControls) {
        this.showControls = showControls;
        inflate(getContext(), R.layout.audio_bubble_view_inner, this);
        animView = (ImageView) findViewById(R.id.progress);
        // The density is stored here, so updateWidth and setDuration give a zero width if init has
        // not run.
        adjustWidth = getResources().getDisplayMetrics().densityDpi;

        if (showControls) {
            // 语音播放控制条相关控件初始化
            handler = new Handler(this);
            controlBar = findViewById(R.id.audio_ctrl_bar);
            playButton = (ImageView) findViewById(R.id.play_or_pause);
            seekBar = (SeekBar) findViewById(R.id.seek_bar);

            // In control mode the animation is hidden and the seek bar is disabled, so only the
            // progress ticks move it.
            animView.setVisibility(View.GONE);

            controlBar.setVisibility(View.VISIBLE);
            seekBar.setEnabled(false);
        }
    }

    public void updateWidth() {
        // Example: at 480 dpi the width is 243 * (480 / 240) = 486 px. Layout params must already
        // exist.
        int adw = (int) (243 * (adjustWidth / 240f));
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = adw;
        setLayoutParams(lp);
    }

    /**
     * Stops on frame 1. It also calls scheduleProgress, which in control mode shows the pause icon
     * and starts the ticks.
     */
    public void pauseAnimation() {
        if (this.animation != null) {
            if (this.animation.isRunning()) {
                this.animation.stop();
            }
            this.animation.selectDrawable(1);
        }
        scheduleProgress();
    }

    public void startAnimation() {
        if (animation != null) {
            animation.start();
        }
        scheduleProgress();
    }

    /**
     * Returns to frame 0, zeroes the seek bar, shows the play icon, and removes all pending
     * messages, which ends the tick loop.
     */
    public void resetPlayback() {
        if (this.animation != null) {
            if (this.animation.isRunning()) {
                this.animation.stop();
            }
            this.animation.selectDrawable(0);
        }
        if (showControls) {
            if (seekBar != null) {
                seekBar.setProgress(0);
            }
            if (playButton != null) {
                playButton.setImageResource(R.drawable.ico_seek_bar_play);
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A tick reposts itself only while the player is playing, so the loop stops by itself when
        // playback stops, leaving the bar where it was. removeMessages keeps at most one tick
        // queued.
        switch (msg.what) {
            case MSG_PROGRESS: {
                if (playCtrl != null) {
                    MediaPlayer player = playCtrl.getPlayer();
                    if (player != null) {
                        if (player.isPlaying()) {
                            seekBar.setProgress(player.getCurrentPosition());
                            handler.removeMessages(MSG_PROGRESS);
                            handler.sendEmptyMessageDelayed(MSG_PROGRESS, progressInterval);
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    public void setAnimationDrawable(AnimationDrawable animation) {
        this.animation = animation;
        animView.setImageDrawable(animation);
    }

    public void setAudioPlayCtrl(AudioPlayController playCtrl) {
        this.playCtrl = playCtrl;
    }

    /**
     * 1 selects the right-facing animation with right gravity, and any other value selects the
     * left one. A fresh drawable is loaded each time and reset to frame 0.
     */
    public void setDirection(int direction) {
        int resId;

        if (direction == 1) {
            resId = R.drawable.ic_audio_anim_right;
            this.animation = (AnimationDrawable) getResources().getDrawable(resId);
            resId = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        } else {
            resId = R.drawable.ic_audio_anim_left;
            this.animation = (AnimationDrawable) getResources().getDrawable(resId);
            resId = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        }

        setGravity(resId);
        animView.setImageDrawable(this.animation);
        resetPlayback();
    }

    /**
     * duration is in seconds. Values of 2 or less give 113, and 3 to 9 give 113 + (d - 2) * 13,
     * e.g. 5 gives 152. Values of 10 to 19 give 217, and 20 or more give 217 + (d - 10) / 10 * 13
     * with integer division, e.g. 25 gives 230 and 30 gives 243. The result is then scaled by
     * density.
     */
    public void setDuration(int duration) {
        int adw;
        if (duration > 2 && duration < 10) {
            adw = 113 + (duration - 2) * 13;
        } else if (duration >= 10 && duration < 20) {
            adw = 217;
        } else if (duration >= 20) {
            adw = 217 + ((duration - 10) / 10 * 13);
        } else {
            adw = 113;
        }

        adw = (int) (adw * (adjustWidth / 240f));
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = adw;

        setLayoutParams(lp);
    }

    /**
     * Converts milliseconds to whole seconds by truncation, e.g. 2999 gives 2 and width 113.
     */
    public void setDuration(long duration) {
        setDuration((int) (duration / 1000));
    }

    public static class AudioPlayController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            Response.ResponseListener, Handler.Callback, SensorEventListener {
        private static final int MSG_PLAY_REQUEST_RESPONSE = 0;

        private Context appContext;
        private Handler handler = new Handler(this);
        private FileTransferManager requestSender;
        private AudioManager audioManager;
        private SensorManager sensorManager;
        private Sensor proximitySensor;

        private MediaPlayer player;

        private PlayListener playListener;

        /**
         * Message ids with a download in flight; play for such an id returns true without sending
         * a second request.
         */
        private ArrayList<String> pendingIds;
        /**
         * Message id to the downloaded target path, filled on each successful download.
         */
        private HashMap<String, String> responseMap;
        private String currentPath;
        private Uri contentUri = ClassTreeContract.AttaUris.iattaUri;
        /**
         * Set by reset and never cleared in this class. Once set, responses and queued messages
         * are ignored.
         */
        private boolean released;

        public AudioPlayController(Context context, PlayListener listener) {
            this.appContext = context.getApplicationContext();
            this.playListener = listener;

            initServices(context);
        }

        /**
         * The target file name is built from the url with the amr suffix, the same name play
         * checks first, so a finished download is found by later plays. The message id rides in
         * the request through setLocalPath. The response reaches onResponse through a
         * WeakRefResponseListener.
         */
        private void sendAudioRequest(String filePath, String msgId, String accountId) {
            FileTransferManager sender = requestSender;
            if (sender == null) {
                sender = FileTransferManager.getInstance(appContext);
                requestSender = sender;
            }
            AudioRequest request = new AudioRequest();
            request.setUrl(UrlHelper.ApiUrls.getFullUrl(filePath));
            request.setTargetPath(AppFiles.dataFile(FileTransferManager.buildFileName(filePath, "amr")).getPath());
            request.setResumable(true);
            request.setUri(contentUri);
            request.setAccountId(accountId);
            request.setUserId(UserInfo.getInstance().getUserId());
            request.setLocalPath(msgId);
            //请求下载音频文件
            sender.download(request, null, null, new WeakRefResponseListener(this));

            if (pendingIds == null) {
                pendingIds = new ArrayList<String>();
            }
            pendingIds.add(msgId);
        }

        public String getMappedId(String path) {
            HashMap<String, String> responseMap = this.responseMap;
            if (responseMap != null) {
                return responseMap.get(path);
            }
            return null;
        }

        /**
         * released is set before releasing, so a response arriving meanwhile is dropped. The lists
         * are cleared, not discarded.
         */
        public synchronized void reset() {
            released = true;
            release();
            if (responseMap != null) {
                responseMap.clear();
            }
            if (pendingIds != null) {
                pendingIds.clear();
            }
        }

        public void initServices(Context context) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }

        /**
         * Returns true when playback started or a download is pending or was just requested. It
         * returns false when there is nothing to play, or when prepare failed after onPlayError
         * was called. The current player is reset first, so any clip already playing stops.
         */
        public synchronized boolean play(String filePath, String url, String msgId, String accountId) {
            MediaPlayer player = this.player;
            if (player != null) {
                player.reset();
            }
            // Example: with an empty path and a url whose amr file was already downloaded, that
            // file is played and no request is sent.
            if (StringUtils.isEmpty(filePath) && !StringUtils.isEmpty(url)) {
                File file = AppFiles.dataFile(FileTransferManager.buildFileName(url, "amr"));
                if (file.exists() && file.canRead()) {
                    filePath = file.getPath();
                }
            }
            if (StringUtils.isEmpty(filePath)) {
                if (!StringUtils.isEmpty(url)) {
                    if (pendingIds != null && pendingIds.contains(msgId)) {
                        return true;
                    }
                    sendAudioRequest(url, msgId, accountId);
                    return true;
                }
                return false;
            }
            // Created once and reused across calls until release sets it to null.
            if (player == null) {
                player = new MediaPlayer();
                this.player = player;
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
            }
            try {
                player.setDataSource(filePath);
                // prepare is synchronous and runs on the calling thread.
                player.prepare();
                player.start();
                this.currentPath = filePath;
                // The proximity listener is registered only after playback has started.
                registerSensor();
                return true;
            } catch (Exception e) {
                FileLogger.errorWithThrowable("AudioPlayCtrl", "play error", e);
                playListener.onPlayError(this, filePath);
            }
            return false;
        }

        public MediaPlayer getPlayer() {
            return player;
        }

        public void registerSensor() {
            if (sensorManager != null) {
                sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        public synchronized void release() {
            unregisterSensor();
            if (player != null) {
                player.reset();
                player.release();
                this.player = null;
            }
        }

        public void unregisterSensor() {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        }

        @Override
        public synchronized boolean handleMessage(Message msg) {
            if (released) {
                return false;
            }

            switch (msg.what) {
                case MSG_PLAY_REQUEST_RESPONSE: {

                    FileTransferManager.DownloadResponse response = (FileTransferManager.DownloadResponse) msg.obj;
                    AudioRequest request = (AudioRequest) response.getRequestInfo().getData();
                    // Only code 2 counts as success; any other code is reported as a download
                    // failure.
                    boolean succeed = response.getCode() == 2;
                    String msgId = request.getMsgId();
                    // The id is removed whatever the outcome, so a later play can request the file
                    // again after a failure.
                    pendingIds.remove(msgId);
                    if (succeed) {
                        String result = request.getTargetPath();
                        if (responseMap == null) {
                            responseMap = new HashMap<>();
                        }

                        responseMap.put(msgId, result);

                        playListener.onDownloadSucceeded(this, request.getAccountId(), msgId, result);
                    } else {
                        playListener.onDownloadFailed(this, request.getAccountId(), msgId);
                    }

                    return true;
                }
            }
            return false;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            playListener.onPlayComplete(this, currentPath);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            playListener.onPlayError(this, currentPath);
            return true;
        }

        @Override
        public void onResponse(Response response) {
            if (released) {
                return;
            }
            // Moves handling from whatever thread delivers the response onto the handler's thread.
            handler.obtainMessage(MSG_PLAY_REQUEST_RESPONSE, response).sendToTarget();
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (audioManager == null) return;

            int mode;
            // A reading at or above the sensor's maximum range counts as far and keeps normal
            // mode; anything nearer switches to in-call mode.
            if (event.values[0] >= proximitySensor.getMaximumRange()) {
                mode = AudioManager.MODE_NORMAL;
            } else {
                mode = AudioManager.MODE_IN_CALL;
            }

            audioManager.setMode(mode);
        }

        /**
         * Carries the message id through the download so the response can be mapped back to its
         * message.
         */
        private class AudioRequest extends FileTransferManager.DownloadParams {
            private String msgId;

            public void setLocalPath(String msgId) {
                this.msgId = msgId;
            }

            public String getMsgId() {
                return msgId;
            }
        }

        public interface PlayListener {
            /**
             * 播放完成的回调函数
             * @param filePath 表示发生播放事件的音频文件地址
             */
            void onPlayComplete(AudioPlayController playCtrl, String filePath);
            /**
             * 播放错误的回调函数
             * @param filePath 表示发生播放事件的音频文件地址
             */
            void onPlayError(AudioPlayController playCtrl, String filePath);

            /**
             * 下载失败的回调函数
             * @param msgId 发生下载事件的消息id
             */
            void onDownloadFailed(AudioPlayController playCtrl, String accountId, String msgId);

            /**
             * 下载成功的回调函数
             * @param msgId 发生下载事件的消息id
             */
            void onDownloadSucceeded(AudioPlayController playCtrl, String accountId, String msgId, String localPath);
        }
    }
}
