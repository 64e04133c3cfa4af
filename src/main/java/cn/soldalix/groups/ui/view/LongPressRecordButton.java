/*
 * Turns a press-and-hold on a text button into a voice clip saved under the app's audio directory,
 * with a centered volume popup and a countdown over the last ten seconds. onGestureStart checks
 * storage, lets the view callback veto the press and checks the microphone permission. Only then
 * does it build the recorder and popup and start recording. onTap stops the recording and
 * onGestureEnd discards it. The recorder reports back through the RecordCallback methods, which
 * reset the button and forward results; clips with a length under 1000 are not forwarded. The
 * recorder, popup and toast are each created once and then shared across gestures.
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
import android.widget.PopupWindow;
import android.widget.TextView;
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

/**
 * Record button driven by a SwipeGestureDetector. A press starts an AudioRecorder, a tap stops it and
 * a gesture end cancels it. Each event first updates this view and is then forwarded to whichever
 * optional callbacks are set.
 */
public class LongPressRecordButton extends TextView implements
        SwipeGestureDetector.SwipeListener, AudioRecorder.RecordCallback {

    /**
     * Created on the first gesture that gets past the permission check and reused for every later
     * one; it calls back into this view through the RecordCallback methods.
     */
    private AudioRecorder recorder;
    /**
     * Countdown toast, built on the first tick inside the last ten seconds and refilled by setText
     * on later ticks; resetView cancels it.
     */
    private Toast hintToast;
    private Vibrator vibrator;

    /**
     * recordCallback gets every recorder event, simpleRecordCallback only accepted stops, and
     * viewCallback gets gesture events after this view has handled them and can veto a start.
     */
    private AudioRecorder.RecordStopListener simpleRecordCallback;
    private AudioRecorder.RecordCallback recordCallback;
    private SwipeGestureDetector.SwipeListener viewCallback;

    /**
     * All three are built together in onGestureStart, so a null volumeHolder means no gesture has
     * yet reached recording.
     */
    private PopupWindow volumeWindow;
    private VoiceVolumeController volumeHolder;
    private View volumeView;

    /**
     * Limit passed to the recorder on each start and the base of the countdown; zero or less turns
     * the countdown off.
     */
    private int maxSeconds = 60;

    /**
     * Works with or without a recorder: it cancels one if present and always restores the idle
     * look.
     */
    public void cancelRecording() {
        if (recorder != null) {
            recorder.cancel();
        }
        resetView();
    }

    /**
     * Puts back the idle background and label, closes the volume popup if it is up and hides any
     * countdown toast.
     */
    private void resetView() {
        setBackgroundResource(R.drawable.btn_im_footer_panel_record_normal);
        setText(R.string.im_footer_panel_start_record);
        if (volumeWindow != null && volumeWindow.isShowing()) {
            volumeWindow.dismiss();
        }
        if (hintToast != null) {
            hintToast.cancel();
        }
    }

    private BaseFragment fragment;

    /**
     * Without the microphone permission it hides the keyboard, restores the idle look, asks
     * through fragment and returns false, so the current press records nothing and the user must
     * press again once the permission is granted.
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
     * A gesture that ends without a tap discards whatever is being recorded, and the listener is
     * told only after that.
     */
    @Override
    public void onGestureEnd(SwipeGestureDetector touchHelper) {
        cancelRecording();
        if (viewCallback != null) {
            viewCallback.onGestureEnd(touchHelper);
        }
    }

    /**
     * A false result from stop(false), or a tap before any recorder exists, resets the view here;
     * when stop returns true, this method leaves the view as it is.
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

    /**
     * Shows nothing until the popup exists. The popup is shown centered only when it is not
     * already open, which it can be if a new press removed the delayed dismissal of a too-short
     * alert.
     */
    @Override
    public void onRecordStart(AudioRecorder recorder) {
        if (volumeHolder == null) {
            return;
        }
        if (!volumeWindow.isShowing()) {
            volumeWindow.showAtLocation(volumeView, Gravity.CENTER, 0, 0);
        }
        volumeHolder.showRecording(null);
    }

    /**
     * With maxSeconds 60, second 50 gives leftSecond 10, a 100 ms vibration and a toast of 10;
     * second 55 shows 5 with no vibration; second 60 fails maxSeconds > second and shows nothing.
     * The tick is forwarded in every case.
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
     * Only recordCallback hears of a cancel; simpleRecordCallback is not called.
     */
    @Override
    public void onRecordCancel(AudioRecorder recorder, String file) {
        resetView();
        if (recordCallback != null) recordCallback.onRecordCancel(recorder, file);
    }

    /**
     * Hides the keyboard first and then splits on length: under 1000 the clip reaches no callback,
     * otherwise both callbacks receive it, recordCallback first.
     */
    @Override
    public void onRecordStop(AudioRecorder recorder, String file, long length, boolean timeLimit) {
        KeyboardUtil.hideSoftInput((ViewGroup) getParent());
        if (length < 1000) {
            // 录音的时间太短 不计入
            setBackgroundResource(R.drawable.btn_im_footer_panel_record_normal);
            setText(R.string.im_footer_panel_start_record);
            // The popup stays open to show the alert until dismissTask closes it 800 ms later, and
            // the countdown toast is not cancelled on this path.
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
     * Delayed close for the too-short alert; onGestureStart removes it so that a pending post
     * cannot close the popup of a new recording.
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
     * Any recorder error resets the view and shows a long toast before the error reaches
     * recordCallback.
     */
    @Override
    public void onRecordError(AudioRecorder recorder, String file, boolean isTimeLimit) {
        resetView();
        Toast.makeText(getContext(), R.string.record_error, Toast.LENGTH_LONG).show();
        if (recordCallback != null) recordCallback.onRecordError(recorder, file, isTimeLimit);
    }

    /**
     * Passes this view both as the target view and as the SwipeListener; the detector is not kept
     * in a field.
     */
    @SuppressWarnings("unused")
    public void initTouchHelper() {
        new SwipeGestureDetector(getContext(), this, this);
    }

    /**
     * Returns true on every path, whether or not recording starts. The pressed look is applied
     * only after the storage, veto and permission checks pass, so a refused press keeps the idle
     * look.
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
        setBackgroundResource(R.drawable.btn_im_footer_panel_record_pressed);
        setText(R.string.im_footer_panel_end_record);
        if (recorder == null) {
            recorder = new AudioRecorder(getContext(), this);
        }
        // The popup is built once; the amplitude listener is attached only here, to the recorder
        // that was created just above during the same first gesture.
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

        // Each recording gets a new file named user_ followed by the current time in milliseconds,
        // with the .amr extension.
        File out = new File(MGApp.getAudioDir(),
                String.format("user_%d.amr", System.currentTimeMillis()));
        recorder.start(out.getPath(), maxSeconds, true);
        return true;
    }

    /**
     * Returns before doing anything, including notifying the listener, when no popup has been
     * built yet; otherwise it clears the tip and restores the recording label.
     */
    @Override
    public void onSwipeDown(SwipeGestureDetector touchHelper) {
        if (volumeHolder == null) {
            return;
        }
        volumeHolder.setTipText(null);
        setText(R.string.im_footer_panel_end_record);
        if (viewCallback != null) {
            viewCallback.onSwipeDown(touchHelper);
        }
    }

    /**
     * Follows the same early return as onSwipeDown, then switches both the popup and the label to
     * the release-to-cancel prompt.
     */
    @Override
    public void onSwipeUp(SwipeGestureDetector touchHelper) {
        if (volumeHolder == null) {
            return;
        }
        volumeHolder.showReleaseToCancel();
        setText(R.string.volumn_win_release_to_cancel);
        if (viewCallback != null) {
            viewCallback.onSwipeUp(touchHelper);
        }
    }

    public LongPressRecordButton(Context context) {
        super(context);
    }

    public LongPressRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LongPressRecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRecordCallback(AudioRecorder.RecordCallback recordCallback) {
        this.recordCallback = recordCallback;
    }

    public void setSimpleRecordCallback(
            AudioRecorder.RecordStopListener simpleRecordCallback) {
        this.simpleRecordCallback = simpleRecordCallback;
    }

    public void setViewCallback(SwipeGestureDetector.SwipeListener viewCallback) {
        this.viewCallback = viewCallback;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Used by the next start and by every later tick, including the ticks of a recording that is
     * already running.
     */
    public void setMaxSeconds(int maxSeconds) {
        this.maxSeconds = maxSeconds;
    }
}
