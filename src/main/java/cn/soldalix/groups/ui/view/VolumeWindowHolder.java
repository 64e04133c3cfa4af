/*
 * Holds the views of the voice-recording popup and switches them between a recording state with a
 * volume bar and an alert state with a message. As an amplitude listener it passes each amplitude
 * straight to setVolumeLevel, which clamps it to 1–8.
 */
package cn.soldalix.groups.ui.view;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.AudioRecorder;
import cn.soldalix.groups.utils.StringUtils;

/**
 * 语音输入音量提示视图类
 */
public class VolumeWindowHolder implements AudioRecorder.AmplitudeListener {

    private View recordingView;
    private View alertView;
    private ProgressBar volumeBar;
    private TextView tipView;

    public void showReleaseToCancel() {
        tipView.setText(R.string.volumn_win_release_to_cancel);
        tipView.setBackgroundResource(R.drawable.bg_volume_win_cancel);
    }

    @Override
    public void onAmplitude(int amplitude) {
        setVolumeLevel(amplitude);
    }

    private VolumeWindowHolder(View contentView) {
        this.recordingView = contentView.findViewById(R.id.recording);
        this.alertView = contentView.findViewById(R.id.alert);
        this.volumeBar = (ProgressBar) contentView.findViewById(R.id.volume);
        // The maximum of 8 matches the clamp in setVolumeLevel, so a full bar means level 8.
        this.volumeBar.setMax(8);
        this.tipView = (TextView) contentView.findViewById(R.id.tip);
    }

    public static VolumeWindowHolder create(View contentView) {
        return new VolumeWindowHolder(contentView);
    }

    public void showAlert(String tipText) {
        this.alertView.setVisibility(View.VISIBLE);
        this.recordingView.setVisibility(View.GONE);
        tipView.setText(tipText);
        // Clears any cancel background left by showReleaseToCancel.
        tipView.setBackgroundDrawable(null);
    }

    /**
     * 设置音量等级
     * 取值范围：1-8
     *
     * @param level 音量等级
     */
    public void setVolumeLevel(int level) {
        // For example, 12 becomes 8 and 0 or a negative value becomes 1, so the bar is never
        // empty.
        if (level > 8) {
            level = 8;
        } else if (level < 1) {
            level = 1;
        }
        this.volumeBar.setProgress(level);
    }

    public void setTipText(String tipText) {
        // A null or empty tip falls back to the default "move up to cancel" text.
        if (StringUtils.isEmpty(tipText)) {
            this.tipView.setText(R.string.volumn_win_move_up_to_cancel);
        } else {
            this.tipView.setText(tipText);
        }
        this.tipView.setBackgroundDrawable(null);
    }

    public void showRecording(String tipText) {
        this.alertView.setVisibility(View.GONE);
        this.recordingView.setVisibility(View.VISIBLE);
        // Each new recording starts at the lowest level.
        this.volumeBar.setProgress(1);
        setTipText(tipText);
    }
}
