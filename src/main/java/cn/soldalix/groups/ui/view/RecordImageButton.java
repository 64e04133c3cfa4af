/*
 * A tap-to-toggle voice recorder: the first click on the press_to_record button starts an
 * AudioRecorder writing an .amr file under the app's audio directory, and the next click stops it.
 * While recording, it can loop a local audio file, shows a centred volume popup fed with
 * amplitude, and prints the elapsed time. In the last ten seconds before the limit it vibrates and
 * shows a countdown toast. The recorder calls back into this view, which resets its own UI and
 * forwards the events to recordCallback and, for a kept recording, to simpleRecordCallback. The
 * recording flag decides what the next click does: startRecording sets it, and resetUi or a
 * too-short stop clears it.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.AudioRecorder;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;

public class RecordImageButton extends LinearLayout
        implements View.OnClickListener, AudioRecorder.RecordCallback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private ImageButton pressButton;
    private TextView recordText;

    /**
     * Recording limit in seconds, passed to the recorder and used for the countdown; zero or below
     * turns the countdown off.
     */
    private int maxSeconds = 60;

    private TextView timeView;
    private PopupWindow volumePopup;
    private String startText;
    private String endText;
    /**
     * Posted 800 ms after a too-short recording so the alert stays readable before the popup
     * closes; startRecording removes it so it cannot close the popup of a new recording.
     */
    private Runnable hidePopupTask = new Runnable() {
        @Override
        public void run() {
            if (volumePopup.isShowing()) {
                volumePopup.dismiss();
            }
        }
    };
    /**
     * True between a completed startRecording and the next resetUi or too-short stop; onClick uses
     * it to choose between start and stop.
     */
    private boolean recording = false;
    /**
     * Uptime in ms when recording began, used to report the press length to viewCallback; zero
     * when idle.
     */
    private long pressStartTime = 0;

    private GetMusicClickListener getMusicListener;
    private AudioRecorder recorder;
    private Vibrator vibrator;
    private Toast countdownToast;
    private View popupView;
    private VolumeWindowHolder volumeWindow;
    private String tipText;
    private String localUri;
    private MediaPlayer mediaPlayer;
    private SwipeGestureDetector.SwipeListener viewCallback;
    private AudioRecorder.SimpleRecordCallback simpleRecordCallback;
    private AudioRecorder.RecordCallback recordCallback;
    private BaseFragment fragment;

    /**
     * 获取音乐点击的监听
     */
    public interface GetMusicClickListener {

        void onGetMusicClick(RecordImageButton view);
    }

    /**
     * Returns the button to idle: start text, normal icon, popup and countdown toast closed,
     * player released, flag cleared. Each part is null-checked, so this also works before anything
     * has started.
     */
    private void resetUi() {

        recordText.setText(StringUtil.nullToEmpty(startText));
        pressButton.setImageResource(R.drawable.btn_publish_message_record_normal);
        if(volumePopup != null && volumePopup.isShowing()) {
            volumePopup.dismiss();
        }
        if(countdownToast != null) {
            countdownToast.cancel();
        }
        releasePlayer();

        recording = false;
    }

    public RecordImageButton(Context context) {
        super(context);
    }

    public RecordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RecordImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Without RECORD_AUDIO, the keyboard is hidden, the UI reset, and the permission requested
     * through the fragment from setFragment; the current click then records nothing.
     */
    private boolean checkRecordPermission() {
        if(!PermissionManager.hasPermissions(getContext(), "android.permission.RECORD_AUDIO")) {
            KeyboardUtils.hideKeyboard((ViewGroup) getParent());
            resetUi();
            PermissionManager.getInstance().requestPermissionsFragment(fragment, "android.permission.RECORD_AUDIO");
            return false;
        }
        return true;
    }

    private void stopRecording() {
        releasePlayer();
        // The UI is reset here only when there is no recorder or stop(false) returns false; after
        // a successful stop, the reset is left to the recorder's callbacks.
        if(recorder == null || !recorder.stop(false)) {
            resetUi();
        }
        if(viewCallback != null) {
            // Reports how long the recording lasted, e.g. a start at uptime 10000 ms and a stop at
            // 25000 ms gives 15000.
            viewCallback.onTap(null, SystemClock.uptimeMillis() - pressStartTime);
        }
        pressStartTime = 0;
    }

    /**
     * Loops localUri while recording; with no uri nothing plays. A player is created only when
     * none exists, and any failure to load or start is only logged, so recording goes on.
     */
    private synchronized void startPlay() {
        if(StringUtil.isEmpty(localUri)) {
            return;
        }
        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);

        }
        try {
            mediaPlayer.setDataSource(localUri);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            FileLogger.errorWithThrowable("RecordImageButton", "play error", e);
        }
    }

    private void startRecording() {
        if (!Utility.checkSdcardAvailable(getContext())) {
            return;
        }

        // A viewCallback that returns true from onGestureStart takes over the tap, and no
        // recording starts.
        if(viewCallback != null && viewCallback.onGestureStart(null)) {
            return;
        }

        if (!checkRecordPermission()) {
            return;
        }

        // Playback starts before the recorder; resetUi and stopRecording release the player.
        startPlay();

        pressStartTime = SystemClock.uptimeMillis();

        recordText.setText(StringUtil.nullToEmpty(endText));
        pressButton.setImageResource(R.drawable.btn_publish_message_record_pressed);

        if(recorder == null) {
            recorder = new AudioRecorder(getContext(), this);
        }

        // The popup and its holder are built once and kept, and the holder becomes the recorder's
        // amplitude listener then. They must exist before recorder.start, since onRecordStart
        // shows the popup and uses volumeWindow.
        if (volumePopup == null) {
            popupView = LayoutInflater.from(getContext()).inflate(R.layout.volume_win, null);
            volumeWindow = VolumeWindowHolder.create(popupView);

            volumePopup = new PopupWindow(popupView);
            recorder.setAmplitudeListener(volumeWindow);
            Resources res = getResources();
            volumePopup.setWidth(res.getDimensionPixelSize(R.dimen.volumn_win_width));
            volumePopup.setHeight(res.getDimensionPixelSize(R.dimen.volumn_win_height));
            volumePopup.setAnimationStyle(0);
            volumePopup.setBackgroundDrawable(new ColorDrawable());
        }
        removeCallbacks(hidePopupTask);

        // Each recording gets a new file named from the current time in ms, as user_<millis>.amr.
        File f = new File(MGApp.getAudioDir(), String.format("user_%d.amr", System.currentTimeMillis()));
        recorder.start(f.getPath(), maxSeconds, true);
        // The flag is set only after start is called, so any early return above leaves the button
        // idle.
        recording = true;
    }

    private synchronized void releasePlayer() {
        if(mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void cancelRecord() {
        if(recorder != null) {
            recorder.cancel();
        }
        resetUi();
    }

    @Override
    public void onRecordStart(AudioRecorder recorder) {
        // The popup is shown only if it is not already up, e.g. when the too-short alert from a
        // previous attempt is still on screen.
        boolean showed = volumePopup.isShowing();
        if (!showed)
            volumePopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        if(recordCallback != null) {
            recordCallback.onRecordStart(recorder);
        }
        volumeWindow.showRecording(tipText);
    }

    @Override
    public void onRecordTick(AudioRecorder recorder, int tick) {
        // The elapsed time is shown on every tick, formatted as minutes and seconds.
        timeView.setText(StringUtil.nullToEmpty(TimeFormatUtil.formatMinuteSecond(tick, true)));
        if (maxSeconds > 0) {
            if (maxSeconds > tick) {
                // With maxSeconds 60, tick 50 gives countdown 10, which vibrates for 100 ms and
                // starts the toast; ticks 51 to 59 update the toast with 9 down to 1. At or past
                // the limit, no countdown shows.
                final int countdown = maxSeconds - tick;
                if (countdown <= 10) {

                    if(countdown == 10) {
                        if(vibrator == null) {
                            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        }
                        vibrator.vibrate(100);
                    }

                    if (countdownToast == null) {
                        // One toast is created and reused, so each tick replaces its text instead
                        // of stacking toasts; resetUi cancels it.
                        countdownToast = UIAction.makeToastText(getContext(), "", Toast.LENGTH_SHORT);
                    }
                    countdownToast.setText(getContext().getString(R.string.record_countdown, maxSeconds - tick));
                    countdownToast.show();
                }
            }
        }
        if(recordCallback != null) {
            recordCallback.onRecordTick(recorder, tick);
        }
    }

    @Override
    public void onRecordCancel(AudioRecorder recorder, String filePath) {
        resetUi();

        if(recordCallback != null) {
            recordCallback.onRecordCancel(recorder, filePath);
        }
    }

    @Override
    public void onRecordStop(AudioRecorder recorder, String filePath, long duration, boolean async) {
        KeyboardUtils.hideKeyboard((ViewGroup) getParent());
        timeView.setText("");
        // Recordings under 1000 ms are not passed on. The popup shows a too-short alert that
        // hidePopupTask closes 800 ms later, and neither callback is told.
        if(duration < 1000) {
            releasePlayer();
            recordText.setText(StringUtil.nullToEmpty(startText));
            pressButton.setImageResource(R.drawable.btn_publish_message_record_normal);
            volumeWindow.showAlert(getContext().getString(R.string.record_too_short));
            postDelayed(hidePopupTask, 800);
            recording = false;
        } else {
            // A kept recording resets the UI first, then reaches recordCallback and then
            // simpleRecordCallback with the file path and duration.
            resetUi();

            if(recordCallback != null) {
                recordCallback.onRecordStop(recorder, filePath, duration, async);
            }
            if(simpleRecordCallback != null) {
                simpleRecordCallback.onRecordStop(recorder, filePath, duration, async);
            }
        }
    }

    @Override
    public void onRecordError(AudioRecorder recorder, String filePath, boolean started) {
        // On error, resetUi clears the recording flag, a long toast is shown, and the error is
        // forwarded.
        resetUi();
        Toast.makeText(getContext(), R.string.record_error, Toast.LENGTH_LONG).show();

        if(recordCallback != null) {
            recordCallback.onRecordError(recorder, filePath, started);
        }
    }

    public TextView getTipView() {
        return recordText;
    }

    @Override
    public synchronized void onClick(View v) {
        final int id = v.getId();
        // Each click toggles on the recording flag; the music listener is told before every start
        // attempt, even one that then returns early.
        if (id == R.id.press_to_record) {
            if (!recording) {
                if(getMusicListener != null){
                    getMusicListener.onGetMusicClick(this);
                }
                startRecording();
            } else {
                stopRecording();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels any recording on detach; cancelRecord already releases the player through
        // resetUi, so the second release finds no player.
        cancelRecord();
        releasePlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        pressButton = (ImageButton) findViewById(R.id.press_to_record);
        pressButton.setOnClickListener(this);

        recordText = (TextView)findViewById(R.id.record_text);

        timeView = (TextView) findViewById(R.id.time);
    }

    /**
     * 设置录音时显示的文字
     */
    public void setEndText(String endText) {
        this.endText = endText;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public void setGetMusicClickListener(GetMusicClickListener getMusicListener) {
        this.getMusicListener = getMusicListener;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    /**
     * Takes effect at the next startRecording and in the countdown of later ticks.
     */
    public void setMaxSeconds(int maxSeconds) {
        this.maxSeconds = maxSeconds;
    }

    public void setRecordCallback(AudioRecorder.RecordCallback recordCallback) {
        this.recordCallback = recordCallback;
    }

    public void setSimpleRecordCallback(AudioRecorder.SimpleRecordCallback simpleRecordCallback) {
        this.simpleRecordCallback = simpleRecordCallback;
    }

    public void setStartText(String startText) {
        this.startText = startText;
        // Before inflation only the field is stored, and the label picks it up at the next
        // resetUi.
        if (recordText != null) {
            recordText.setText(StringUtil.nullToEmpty(startText));
        }
    }

    public void setTipText(String tipText) {
        this.tipText = tipText;
    }

    public void setViewCallback(SwipeGestureDetector.SwipeListener viewCallback) {
        this.viewCallback = viewCallback;
    }

}
