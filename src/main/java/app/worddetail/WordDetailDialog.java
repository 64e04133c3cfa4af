/*
 * Dialog that shows one word's spelling, phonetic label and explanation in the top 40 percent of
 * the screen, with an audio bubble that plays the word's pronunciation. Callers call show() first,
 * which resets the audio and shows the loading view. They then call showWord with the data, which
 * fills the texts and swaps the loading view for the content group; a null word dismisses the
 * dialog. Tapping the bubble asks the AudioPlayController to play the word's audio. The
 * controller's callbacks either play the downloaded file or reset the bubble when playback ends or
 * fails, and stopping the dialog releases the player.
 */
package app.worddetail;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.NonNull;
import android.support.constraint.Group;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.WordListResp;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtil;

public class WordDetailDialog extends Dialog implements AudioBubbleView.AudioPlayController.PlayListener, View.OnClickListener {

    private TextView wordText;
    private TextView labelText;
    private AudioBubbleView audioView;
    private View loadingView;
    private Group normalViews;
    private TextView contentText;

    private WordListResp.WordDetail word;
    private AudioBubbleView.AudioPlayController audioPlayCtrl;

    /**
     * Passed to the player as the message id when the word's audio is played.
     */
    private String sourceId;

    public WordDetailDialog(@NonNull Context context) {
        super(context, R.style.transparent_dialog);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.dialog_word_detail);
        Window window = getWindow();
        // The dialog takes the full screen width and 40 percent of the height; for example, a
        // 1920-pixel-tall screen gives a 768-pixel dialog, pinned to the top.
        window.setLayout(KeyboardUtils.getScreenWidth(getContext()), (int) (KeyboardUtils.getScreenHeight(getContext()) * 0.4));
        window.setGravity(Gravity.TOP);

        wordText = findViewById(R.id.word_text);
        labelText = findViewById(R.id.word_label);
        audioView = findViewById(R.id.audio_view);
        audioPlayCtrl = new AudioBubbleView.AudioPlayController(getContext(), this);
        loadingView = findViewById(R.id.loading_view);
        normalViews = findViewById(R.id.normal_views);
        audioView.init(false);
        audioView.setAudioPlayCtrl(audioPlayCtrl);

        AnimationDrawable animationDrawable = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.ic_ai_english_word_detail_audio);
        audioView.setAnimationDrawable(animationDrawable);
        audioView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        audioView.resetPlayback();
        audioView.setOnClickListener(this);

        contentText = findViewById(R.id.word_content);
    }

    public void showWord(WordListResp.WordDetail word, String sourceId) {
        this.word = word;
        this.sourceId = sourceId;
        if (this.word == null) {
            dismiss();
            return;
        }

        // The bubble is reset and the player released before the new word is shown, so an earlier
        // word's playback is not carried over.
        audioView.resetPlayback();
        audioPlayCtrl.release();
        wordText.setText(StringUtil.emptyIfNull(this.word.word));
        labelText.setText(StringUtil.emptyIfNull(this.word.soundmark));
        contentText.setText(StringUtil.emptyIfNull(this.word.explain));

        loadingView.setVisibility(View.GONE);
        normalViews.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController audioPlayer, String path) {
        audioView.resetPlayback();
    }

    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController audioPlayer, String path, String messageId) {
        audioView.resetPlayback();
    }

    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController audioPlayer, String path, String messageId, String dstPath) {
        // A finished download is played at once from its local path dstPath, so a tap that needed
        // a download still produces sound.
        audioPlayCtrl.play(dstPath, null, messageId, path);
    }

    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController audioPlayer, String path) {
        audioView.resetPlayback();
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until showWord has supplied a word.
        if (word != null) {
            audioPlayCtrl.play(null, word.getAudio(), sourceId, null);
            audioView.startAnimation();
        }
    }

    @Override
    public void show() {
        super.show();
        audioView.resetPlayback();
        // show() always starts in the loading state, and showWord must be called afterwards to
        // reveal the content.
        loadingView.setVisibility(View.VISIBLE);
        normalViews.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        audioView.resetPlayback();
        // Releasing the player here ties its lifetime to the dialog being shown.
        audioPlayCtrl.release();
    }
}
