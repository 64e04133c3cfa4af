package cn.soldalix.groups.ui.view;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.AudioRecorder;

/**
 * The volume popup shown while a voice message is recorded: the microphone image follows the
 * loudness (as its image level), and the tip tells what the finger does (recording, release to
 * cancel, too short).
 */
public class VoiceVolumeController implements AudioRecorder.AmplitudeListener {

    private final ImageView volumeImage;
    private final TextView tipText;

    private VoiceVolumeController(View root) {
        volumeImage = (ImageView) root.findViewById(R.id.press_to_record);
        tipText = (TextView) root.findViewById(R.id.record_text);
    }

    public static VoiceVolumeController create(View root) {
        return new VoiceVolumeController(root);
    }

    /** Recording: the tip shows text (nothing when null) in the plain colour. */
    public void showRecording(CharSequence text) {
        setTip(text, Color.WHITE);
        if (volumeImage != null) {
            volumeImage.setVisibility(View.VISIBLE);
        }
    }

    /** A warning (such as too short) in red, without the volume. */
    public void showAlert(CharSequence text) {
        setTip(text, Color.RED);
        if (volumeImage != null) {
            volumeImage.setImageLevel(0);
        }
    }

    public void setTipText(CharSequence text) {
        setTip(text, Color.WHITE);
    }

    /** The finger is over the cancel area: the tip turns red. */
    public void showReleaseToCancel() {
        if (tipText != null) {
            tipText.setTextColor(Color.RED);
        }
    }

    private void setTip(CharSequence text, int color) {
        if (tipText != null) {
            tipText.setText(text);
            tipText.setTextColor(color);
        }
    }

    @Override
    public void onAmplitude(int amplitude) {
        if (volumeImage != null) {
            volumeImage.setImageLevel(amplitude);
        }
    }
}
