/*
 * Records a voice clip while an image button is held, showing a centered volume popup and, in the
 * last ten seconds of the limit, a countdown toast that starts with a vibration. A gesture start
 * checks storage, the optional viewCallback veto and the microphone permission. It then swaps in
 * the pressed image, builds the recorder and popup once and starts a new .amr file. A tap stops
 * the recording and a gesture end cancels it. Recorder callbacks restore the normal image and pass
 * results on, except clips with a length under 1000, which only trigger a short alert.
 */
package cn.soldalix.groups.ui.view;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.AudioRecorder;
import cn.soldalix.groups.utils.KeyboardUtil;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;

public class LongPressRecordImageButton extends ImageButton implements
        SwipeGestureDetector.SwipeListener, AudioRecorder.RecordCallback {

    /**
     * Built lazily in onGestureStart and kept for all later presses; its events come back through
     * this view's RecordCallback methods.
     */
    private AudioRecorder recorder;
    /**
     * Shared countdown toast, created on the first tick with ten or fewer seconds left and
     * cancelled by resetView.
     */
    private Toast hintToast;
    private Vibrator vibrator;

    /**
     * Receives only accepted stops, after recordCallback has been called; cancels and errors are
     * not passed to it.
     */
    private AudioRecorder.SimpleRecordCallback simpleRecordCallback;
    private AudioRecorder.RecordCallback recordCallback;
    /**
     * Receives each gesture event after this view acts on it, and can stop a recording from
     * starting by returning true from onGestureStart.
     */
    private SwipeGestureDetector.SwipeListener viewCallback;

    /**
     * Created together on the first recording press; a null volumeHolder means that press has not
     * happened yet.
     */
    private PopupWindow volumeWindow;
    private VoiceVolumeController volumeHolder;
    private View volumeView;

    /**
     * Sent to the recorder at each start and used for the countdown; a value of zero or less
     * disables the countdown.
     */
    private int maxSeconds = 60;

    /**
     * Cancels the recorder if one exists and restores the idle image either way.
     */
    public void cancelRecording() {
        if (recorder != null) {
            recorder.cancel();
        }
        resetView();
    }

    /**
     * Only the image, popup and toast carry recording state here, so these three steps return the
     * button fully to idle.
     */
    private void resetView() {
        setImageResource(R.drawable.btn_publish_message_record_normal);
        if (volumeWindow != null && volumeWindow.isShowing()) {
            volumeWindow.dismiss();
        }
        if (hintToast != null) {
            hintToast.cancel();
        }
    }

    private BaseFragment fragment;

    /**
     * With the permission already granted it returns true at once; otherwise it clears the
     * keyboard and pressed image, requests the permission through fragment and returns false, so
     * this press does not record.
     */
    private boolean checkRecordPermission() {
        if (PermissionManager.hasPermissions(getContext(), Manifest.permission.RECORD_AUDIO)) {
            return true;
        }
        KeyboardUtil.hideSoftInput((ViewGroup) getParent());
        resetView();
        PermissionManager.getInstance().requestPermissions(fragment, Manifest.permission.RECORD_AUDIO);
        return false;
    }

    /**
     * Cancelling on gesture end means only a tap keeps a recording; the listener is called after
     * the cancel.
     */
    @Override
    public void onGestureEnd(SwipeGestureDetector touchHelper) {
        cancelRecording();
        if (viewCallback != null) {
            viewCallback.onGestureEnd(touchHelper);
        }
    }

    /**
     * When stop(false) returns false, or no recorder exists yet, the view resets here; a true
     * result leaves the view unchanged in this method.
     */
    @Override
    public void onTap(SwipeGestureDetector touchHelper, long elapsedTime) {
        // 录音时间过短时不会进入onRecordStop函数
        if (recorder == null || !recorder.stop(false)) {
            resetView();
        }
        if (viewCallback != null) {
            viewCallback.onTap(touchHelper, elapsedTime);
        }
    }

    @Override
    public void onRecordStart(AudioRecorder recorder) {
        if (!volumeWindow.isShowing()) {
            volumeWindow.showAtLocation(volumeView, Gravity.CENTER, 0, 0);
        }
        if (volumeHolder != null) {
            volumeHolder.showRecording(null);
        }
    }

    /**
     * With maxSeconds 30, second 20 leaves 10 and triggers a 100 ms vibration plus a toast of 10;
     * seconds 21 to 29 only update the toast; from second 30 on nothing is shown. recordCallback
     * gets every tick.
     */
    @Override
    public void onRecordTick(AudioRecorder recorder, int second) {
        if (maxSeconds > 0 && maxSeconds > second) {
            int leftSecond = maxSeconds - second;
            if (leftSecond <= 10) {
                if (leftSecond == 10) {
                    if (vibrator == null) {
                        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    vibrator.vibrate(100);
                }
                if (hintToast == null) {
                    hintToast = UIAction.makeToastText(getContext(), "", Toast.LENGTH_SHORT);
                }
                hintToast.setText(getContext().getString(R.string.record_countdown, maxSeconds - second));
                hintToast.show();
            }
        }
        if (recordCallback != null) recordCallback.onRecordTick(recorder, second);
    }

    /**
     * Resets the image and popup, then informs recordCallback alone.
     */
    @Override
    public void onRecordCancel(AudioRecorder recorder, String file) {
        resetView();
        if (recordCallback != null) recordCallback.onRecordCancel(recorder, file);
    }

    /**
     * A length under 1000 shows an alert and goes no further; longer clips reset the view and go
     * to recordCallback and then simpleRecordCallback.
     */
    @Override
    public void onRecordStop(AudioRecorder recorder, String file, long length, boolean timeLimit) {
        KeyboardUtil.hideSoftInput((ViewGroup) getParent());
        if (length < 1000) {
            // 录音的时间太短 不计入
            setImageResource(R.drawable.btn_publish_message_record_normal);
            // The popup is kept open for this alert and closed 800 ms later by dismissTask; the
            // countdown toast is left as it is.
            volumeHolder.showAlert(getContext().getString(R.string.record_too_short));
            postDelayed(dismissTask, 800);
        } else {
            resetView();
            if (recordCallback != null) {
                recordCallback.onRecordStop(recorder, file, length, timeLimit);
            }
            if (simpleRecordCallback != null) {
                simpleRecordCallback.onRecordStop(recorder, file, length, timeLimit);
            }

        }
    }

    /**
     * Posted only by the too-short path and removed again at the next gesture start, so a new
     * recording's popup stays open.
     */
    private Runnable dismissTask = new Runnable() {

        @Override
        public void run() {
            if (volumeWindow.isShowing()) {
                volumeWindow.dismiss();
            }
        }

    };

    /**
     * Errors reset the view and show a long toast, then reach recordCallback only.
     */
    @Override
    public void onRecordError(AudioRecorder recorder, String file, boolean isTimeLimit) {
        resetView();
        Toast.makeText(getContext(), R.string.record_error, Toast.LENGTH_LONG).show();
        if (recordCallback != null) recordCallback.onRecordError(recorder, file, isTimeLimit);
    }

    /**
     * Hands this view to the detector twice, as the view and as the listener, without storing the
     * detector.
     */
    @SuppressWarnings("unused")
    public void initTouchHelper() {
        new SwipeGestureDetector(getContext(), this, this);
    }

    /**
     * Every path returns true, including those where recording does not start. The pressed image
     * is set only after the storage, veto and permission checks have passed.
     */
    @Override
    public synchronized boolean onGestureStart(SwipeGestureDetector touchHelper) {
        if (!Utility.checkSdcardAvailable(getContext())) {
            return true;
        }

        if (viewCallback != null) {
            if (viewCallback.onGestureStart(touchHelper)) {
                return true;
            }
        }
        if (!checkRecordPermission()) {
            return true;
        }
        setImageResource(R.drawable.btn_publish_message_record_pressed);
        if (recorder == null) {
            recorder = new AudioRecorder(getContext(), this);
        }
        // Runs on the first recording press only, so the amplitude listener is bound to the
        // recorder created in that same call.
        if (volumeWindow == null) {
            volumeView = LayoutInflater.from(getContext()).inflate(R.layout.volume_win, null);
            volumeHolder = VoiceVolumeController.create(volumeView);
            volumeWindow = new PopupWindow(volumeView);
            recorder.setAmplitudeListener(volumeHolder);
            Resources res = getResources();
            volumeWindow.setWidth(res.getDimensionPixelSize(R.dimen.volumn_win_width));
            volumeWindow.setHeight(res.getDimensionPixelSize(R.dimen.volumn_win_height));
            volumeWindow.setAnimationStyle(0);
            volumeWindow.setBackgroundDrawable(new ColorDrawable());
        }
        // 先取消dismiss
        removeCallbacks(dismissTask);

        // Names the file user_ plus the current time in milliseconds with the .amr extension, so
        // each press writes a new file.
        File out = new File(MGApp.getAudioDir(),
                String.format("user_%d.amr", System.currentTimeMillis()));
        recorder.start(out.getPath(), maxSeconds, true);
        return true;
    }

    /**
     * Clears the popup tip only when the popup exists, but still forwards the event either way.
     */
    @Override
    public void onSwipeDown(SwipeGestureDetector touchHelper) {
        if (volumeHolder != null) {
            volumeHolder.setTipText(null);
        }
        if (viewCallback != null) {
            viewCallback.onSwipeDown(touchHelper);
        }
    }

    /**
     * Shows the release-to-cancel prompt only when the popup exists; the listener is notified
     * regardless.
     */
    @Override
    public void onSwipeUp(SwipeGestureDetector touchHelper) {
        if (volumeHolder != null) {
            volumeHolder.showReleaseToCancel();
        }
        if (viewCallback != null) {
            viewCallback.onSwipeUp(touchHelper);
        }
    }

    public LongPressRecordImageButton(Context context) {
        super(context);
    }

    public LongPressRecordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LongPressRecordImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRecordCallback(AudioRecorder.RecordCallback recordCallback) {
        this.recordCallback = recordCallback;
    }

    public void setSimpleRecordCallback(AudioRecorder.SimpleRecordCallback simpleRecordCallback) {
        this.simpleRecordCallback = simpleRecordCallback;
    }

    public void setViewCallback(SwipeGestureDetector.SwipeListener viewCallback) {
        this.viewCallback = viewCallback;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Takes effect at the next start and at every later tick, including ticks of a recording
     * already running.
     */
    public void setMaxSeconds(int maxSeconds) {
        this.maxSeconds = maxSeconds;
    }
}
