/*
 * Lets the user record spoken answers to a question, review them and return them to the caller.
 * The question HTML loads into a web view, and a record button in the footer panel reports each
 * finished recording to onRecordStop, which appends an Audio to audioList and redraws the
 * MessageAudiosView. Tapping a bubble plays its local file through one shared AudioPlayController,
 * and playingUri and playingBubble track the single clip in progress. stopPlaying clears that
 * state before a new playback and on some deletions and gestures. The confirm button returns
 * audioList in the result intent, and pressing back while recordings exist opens a dialog instead
 * of leaving.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.model.Audio;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.DetectKeyboardFooterPanel;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.RecordImageButton;
import cn.soldalix.groups.ui.view.SwipeGestureDetector;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.AudioRecorder;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;

/**
 * 录音作答
 */

@FragmentName("TakeReciteMessageFragment")
public class TakeReciteMessageFragment extends BaseFragment implements View.OnClickListener, MessageAudiosView.AudioClickListener, MessageAudiosView.AudioDeleteListener, AudioBubbleView.AudioPlayController.PlayListener, DetectKeyboardFooterPanel.OnPanelInflateListener, AudioRecorder.SimpleRecordCallback, SwipeGestureDetector.SwipeListener, DetectKeyboardFooterPanel.OnInflateListener, DialogInterface.OnDismissListener, Selectable {
    private String praxisTitle;
    private String questionTitle;
    private ScrollView scrollView;
    private MGWebView webView;
    private TextView sectionTitle;
    /**
     * Holds the answers in recording order. It may come in through the "audio_list" argument or be
     * created on the first recording, so it can be null.
     */
    private ArrayList<Audio> audioList;

    private AudioBubbleView.AudioPlayController audioPlayer;
    private AudioBubbleView playingBubble;
    /**
     * Local path of the clip now playing, or null; tapped and deleted clips are compared with it
     * to decide whether playback must stop.
     */
    private String playingUri;
    private MessageDialog actionDialog;
    private MessageAudiosView audiosView;
    private DetectKeyboardFooterPanel footerPanel;
    private View recordPanelView;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn:
                // A result is set only when at least one recording exists; with none, the confirm
                // button does nothing.
                if (audioList != null && !audioList.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putExtra("audio_list", audioList);
                    setResultAndFinish(intent);
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        praxisTitle = args.getString("praxis_title");
        questionTitle = args.getString("question_title");
        if (args.containsKey("audio_list")) {
            // The list travels as a Serializable, so this cast is unchecked and relies on the
            // caller having stored an ArrayList of Audio.
            audioList = (ArrayList<Audio>) args.getSerializable("audio_list");
        }
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.take_recite_message, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.submit_rectite_message_answer);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(praxisTitle));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        webView = (MGWebView) view.findViewById(R.id.webview);
        sectionTitle = (TextView) view.findViewById(R.id.section_title);
        sectionTitle.setText(R.string.home_work_answer_title);
        Utility.loadHtml(webView, questionTitle, Constants.PRAXIS_CLASS_PATH);

        // The controller is built only once and survives view recreation; this fragment receives
        // its completion and error callbacks.
        if (audioPlayer == null) {
            audioPlayer = new AudioBubbleView.AudioPlayController(getActivity(), this);
        }
        audiosView = (MessageAudiosView) view.findViewById(R.id.audios);
        audiosView.setValueGetter(new DurationGetter());
        audiosView.setDeleteListener(this);
        audiosView.setClickListener(this);

        footerPanel = (DetectKeyboardFooterPanel) view.findViewById(R.id.panels);
        footerPanel.setOnInflateListener(this);
        footerPanel.init();
        // The inflate listener is set before init and showPanel(0), so panels inflated from then
        // on reach onPanelInflated, where the record button is wired.
        footerPanel.showPanel(0);
        // Answers passed in as arguments are shown at once for playback or deletion.
        if (audioList != null && !audioList.isEmpty()) {
            audiosView.setAudios(audioList, true, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (audioPlayer != null) {
            audioPlayer.release();
        }
    }

    /**
     * Releases the controller, clears playingUri and resets the bubble's animation, so afterwards
     * nothing is marked as playing; play later reuses the same controller.
     */
    protected synchronized void stopPlaying() {
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        playingUri = null;
        if (playingBubble != null) {
            playingBubble.resetPlayback();
        }
        playingBubble = null;
    }

    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController controller, String path) {
        stopPlaying();
    }

    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController controller, String errorMessage, String path) {
    }

    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController controller, String startUrl, String stopUrl, String playUrl) {
    }

    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController controller, String path) {
        // Only an error for the clip marked as playing resets state; an error for an older path
        // leaves a newer playback running.
        if (StringUtils.isEqual(path, playingUri)) {
            stopPlaying();
        }
    }

    @Override
    public void onAudioClick(MessageAudiosView parent, View lastOperatedView, View lastCheckedView, Object value) {
        Audio audio = (Audio) value;
        if (audio == null) {
            stopPlaying();
            return;
        }
        String localUri = audio.getLocalUri();
        // Tapping the bubble that is already playing lands here and stops it, acting as a toggle:
        // with playingUri "/a.amr", a second tap on that bubble only stops. An empty path or a
        // missing file also just stops.
        if (StringUtils.isEmpty(localUri) || localUri.equals(playingUri) || !FileUtil.isFileExists(localUri)) {
            stopPlaying();
            return;
        }
        if (audioPlayer == null) {
            audioPlayer = new AudioBubbleView.AudioPlayController(getActivity(), this);
        }
        // The previous clip is stopped and its bubble reset before the new one starts, so at most
        // one bubble animates; the animated bubble is the checked view handed in by
        // MessageAudiosView.
        stopPlaying();
        audioPlayer.play(localUri, null, null, null);
        playingUri = localUri;
        playingBubble = (AudioBubbleView) lastCheckedView;
        playingBubble.startAnimation();
    }

    /* Supplies the duration of each audio */
    private class DurationGetter implements MessageAudiosView.AudioValueGetter<Audio> {
        @Override
        public long getValue(Audio value) {
            return value.getDuration();
        }
    }

    @Override
    public void onAudioDelete(MessageAudiosView parent, View lastOperatedView, Object value) {
        if (value == null) return;

        Audio audio = (Audio) value;
        // Deleting the clip that is playing stops playback first; the list and the view are then
        // both updated so they stay in step.
        if (playingUri != null && playingUri.equals(audio.getLocalUri())) {
            stopPlaying();
        }
        if (audioList != null) {
            audioList.remove(audio);
        }
        audiosView.removeAudioView(lastOperatedView);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press while the dialog shows; with an empty or null
        // list, back goes ahead normally.
        if (hasAudios()) {
            actionDialog = UIAction.createSettingsDialog(getActivity(), this);
            actionDialog.show();
            return true;
        }
        return false;
    }

    private boolean hasAudios() {
        return audioList != null && !audioList.isEmpty();
    }

    @Override
    public void onPanelShown(DetectKeyboardFooterPanel parent, View panel, int panelId) {
    }

    @Override
    public void onPanelInflated(DetectKeyboardFooterPanel parent, View inflatedPanel, int panelId, int id) {
        switch (id) {
            case R.id.record_panel_stub:
                recordPanelView = inflatedPanel;
                RecordImageButton recordImageButton = (RecordImageButton) recordPanelView.findViewById(R.id.record_btn);
                recordImageButton.setFragment(this);
                recordImageButton.setSimpleRecordCallback(this);
                recordImageButton.setViewCallback(this);
                // Each recording is capped at 600 seconds, that is ten minutes.
                recordImageButton.setMaxSeconds(600);
                recordImageButton.setStartText(getString(R.string.action_start_recite));
                recordImageButton.setTipText(getString(R.string.action_end_tip_text));
                recordImageButton.setEndText(getString(R.string.action_end_recite));
                break;
        }
    }

    @Override
    public void onRecordStop(AudioRecorder manager, String path, long duration, boolean success) {
        File audioFile = new File(path);
        // A missing or zero-length file is rejected with a toast, and nothing is added.
        if (!audioFile.exists() || audioFile.length() < 1) {
            showShortToast(R.string.chat_record_file_incorrect);
            return;
        }
        final Audio audio = new Audio();
        audio.setLocalUri(path);
        audio.setDuration(duration);
        if (audioList == null) {
            audioList = new ArrayList<Audio>();
        }
        audioList.add(audio);
        audiosView.setAudios(audioList, true, false);
        // The scroll to the bottom is posted to run after the current message, giving the audios
        // view a chance to lay out the new bubble first.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (scrollView != null)
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    @Override
    public void onSwipeUp(SwipeGestureDetector detector) {


    }

    @Override
    public void onGestureEnd(SwipeGestureDetector detector) {

    }

    @Override
    public void onSwipeDown(SwipeGestureDetector detector) {


    }

    @Override
    public boolean onGestureStart(SwipeGestureDetector detector) {
        // Every gesture start ends playback first. Returning true refuses the gesture: with
        // exactly five recordings a toast reports the limit, and with eighteen or more the record
        // panel is hidden. Sizes such as three or six return false, and the gesture goes ahead.
        stopPlaying();
        if (audioList != null && audioList.size() == 5) {
            showShortToast(R.string.rectite_message_over_load);
            return true;
        }
        if(audioList != null && audioList.size() >= 18) {
            KeyboardUtils.hidePanel((ViewGroup) recordPanelView);
            return true;
        }
        return false;
    }

    @Override
    public void onTap(SwipeGestureDetector detector, long delayMillis) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }
}
