/*
 * Lets the user read a message's text aloud, has a speech evaluator score the reading, and sends
 * the recording back as a reply to that message. onCreate reads the message and group ids from the
 * arguments and gets the evaluator. onActivityCreated chooses a .wav path and shows the text from
 * the local content store, asking the server when the store has no copy. The record button toggles
 * recording. The last evaluator result shows the score, marks weak words in red, lists the
 * recording and reveals the confirm button. Confirm builds a Message with the audio and the score
 * JSON for MediaUploader, whose completion callback saves it; success finishes and opens a search
 * of the replies.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SpeechEvaluation;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.Audio;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.BaseResult;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.SentenceEval;
import cn.soldalix.groups.logic.transport.data.WordSegment;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MediaUploader;
import cn.soldalix.groups.utils.SpeechHelper;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@FragmentName("VoiceAnswerFragment")
public class VoiceAnswerFragment extends BaseFragment implements View.OnClickListener, MessageAudiosView.AudioClickListener,
        MessageAudiosView.AudioDeleteListener, AudioBubbleView.AudioPlayController.PlayListener, MediaUploader.UploadCallback {
    private ImageButton confirmButton;
    private TextView recordTextView;
    private TextView titleView;
    /**
     * Chosen once in onActivityCreated, so every recording made on this screen writes the same
     * file, and onResult reads it back from there.
     */
    private String recordPath;
    /**
     * Set by startRecording; onResult takes the duration as end minus start in milliseconds, then
     * resets both to 0.
     */
    private Long recordStartTime;
    /**
     * Stays null or 0 when the evaluator ends without a stop tap; onResult then substitutes the
     * current time.
     */
    private Long recordEndTime;
    private SpeechEvaluator evaluator;
    /**
     * The last parsed score; submitVoiceMessage attaches its JSON to the outgoing message.
     */
    private BaseResult lastResult;
    /**
     * Drives the record button toggle, and the evaluator callbacks reset it so the next tap starts
     * a new recording.
     */
    private boolean recording = false;

    private TextView contentView;
    private View resultView;

    private String msgId;
    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;

    private AudioBubbleView.AudioPlayController audioPlayer;
    /**
     * The file now playing and its bubble; finishActivity clears both.
     */
    private String playingUri;
    private AudioBubbleView playingBubble;

    private MessageAudiosView audiosView;
    private Message message;
    /**
     * Created by initMessageSubmitTask and released in onDestroyView.
     */
    private MediaUploader messageSubmitTask;
    /**
     * The index last reported by the uploader callbacks, passed to the next MediaUploader.
     */
    private int position = 0;

    /**
     * Holds at most the one latest recording, because onResult clears it before adding.
     */
    private ArrayList<Audio> audioList;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voice_message_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // msgId is already set by onCreate; for example, msgId "42" at time 1000 gives
        // "421000.wav" in the app's audio directory.
        recordPath = MGApp.getAudioDir().getPath() + "/" + msgId + System.currentTimeMillis() + ".wav";
        // Looks the message up by group URI, msgId and user; with no local copy it asks the
        // server, and handleResponse reads the store again when a send_message_request reply
        // succeeds.
        ContentQueries.ContentRecord record = ContentQueries.ContentRecord.queryRecord(
                getActivity(), MessageManager.buildMessageUri(groupNumber), msgId, getCurrentUserId());
        if (record == null) {
            ensureHandler();
            MessageManager.getInstance(getActivity().getApplicationContext())
                    .getMessageById2(msgId, groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
        } else {
            showVoiceContent(record);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.action_start_voice);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        confirmButton = UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // Hidden until a recording has been scored.
        confirmButton.setVisibility(View.GONE);

        contentView = (TextView) view.findViewById(R.id.content);
        resultView = view.findViewById(R.id.result_view);
        resultView.setVisibility(View.GONE);
        titleView = (TextView) view.findViewById(R.id.title);
        view.findViewById(R.id.press_to_record).setOnClickListener(this);
        recordTextView = (TextView) view.findViewById(R.id.record_text);

        // Kept across view recreation when present; onDestroyView nulls it, and onAudioClick
        // creates a new one if needed.
        if (audioPlayer == null) {
            audioPlayer = new AudioBubbleView.AudioPlayController(getActivity(), this);
        }

        audiosView = (MessageAudiosView) view.findViewById(R.id.audios);
        // Supplies each audio's duration in milliseconds to the audio list view.
        audiosView.setValueGetter(new DurationValueGetter());
        audiosView.setDeleteListener(this);
        audiosView.setClickListener(this);
    }


    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.press_to_record) {
            // One button starts and stops recording depending on the flag.
            if (!recording) {
                startRecording();
            } else {
                stopRecording();
            }
        } else if (id == R.id.title_right_img_btn) {
            submitVoiceMessage();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        msgId = args.getString("msg_id");
        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        groupType = args.getString("group_type");
        // If this returns null, startRecording does nothing.
        evaluator = SpeechHelper.getInstance().getEvaluator(getActivity().getApplicationContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the player, the shared evaluator and any upload task when the view goes away.
        if (audioPlayer != null) {
            audioPlayer.reset();
            audioPlayer = null;
        }
        SpeechHelper.getInstance().releaseEvaluator();
        if (messageSubmitTask != null) {
            messageSubmitTask.release();
        }
    }

    private void initMessageSubmitTask() {
        // The uploader reports back through the UploadCallback methods below, which save the
        // message or dismiss the loading dialog.
        messageSubmitTask = new MediaUploader(getActivity(), message, position, this);
    }

    /**
     * Only switches the title to the result title.
     */
    protected void popFragment() {
        UIAction.setTitleRes(this, R.string.voice_result_title);
    }

    /**
     * Stops playback state: releases the player, clears the playing URI and stops the bubble's
     * animation.
     */
    protected synchronized void finishActivity() {
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        playingUri = null;
        if (playingBubble != null) {
            playingBubble.resetPlayback();
        }
        playingBubble = null;
    }

    private SpeechHelper.EmptyEvaluatorListener evaluatorListener = new SpeechHelper.EmptyEvaluatorListener() {
        @Override
        public void onError(SpeechError error) {
            super.onError(error);
            // On an evaluator error, restores the button label, clears the score title and resets
            // the flag so the next tap starts again.
            recordTextView.setText(getString(R.string.action_start_voice_btn));
            titleView.setText("");
            recording = false;
        }

        @Override
        public void onResult(EvaluatorResult result, boolean isLast) {
            super.onResult(result, isLast);
            // Cleared on every result, not just the last.
            recording = false;
            // Only the final result is parsed; intermediate ones just hide the confirm button.
            if (isLast) {
                StringBuilder resultString = new StringBuilder();
                resultString.append(result.getResultString());
                if (!TextUtils.isEmpty(resultString)) {
                    SpeechEvaluation.EvaluationParser evaluationParser = new SpeechEvaluation.EvaluationParser();
                    BaseResult baseResult = evaluationParser.parse(resultString.toString());
                    if (baseResult != null) {
                        popFragment();
                        titleView.setText(getString(R.string.voice_result_fmt, String.valueOf(baseResult.total_score)));
                        String path = recordPath;
                        File file = new File(path);
                        // The evaluator's recording must exist and be non-empty; otherwise a toast
                        // is shown and the previous audio and confirm state stay.
                        if (file.exists() && file.length() >= 1) {
                            Audio audio = new Audio();
                            audio.setLocalUri(path);
                            // For example, a start at 1000 and a stop at 4500 give a 3500 ms
                            // duration; with no stop, the current time is used as the end.
                            if (recordEndTime == null || recordEndTime == 0) {
                                recordEndTime = System.currentTimeMillis();
                            }
                            audio.setDuration(recordEndTime - recordStartTime);
                            // Reset to 0 rather than null, which the check above also treats as
                            // unset.
                            recordEndTime = recordStartTime = 0L;

                            if (audioList == null) {
                                audioList = new ArrayList<Audio>();
                            }
                            audioList.clear();
                            audioList.add(audio);

                            audiosView.setAudios(audioList, true, false);
                            confirmButton.setVisibility(View.VISIBLE);
                            // Marks weak words in the text before the result view is shown.
                            highlightMatches(baseResult);
                            lastResult = baseResult;
                            resultView.setVisibility(View.VISIBLE);
                        } else {
                            showShortToast(R.string.chat_record_file_incorrect);
                        }
                    }
                } else {
                    // An empty result string hides confirm; a result that fails to parse leaves
                    // the screen unchanged.
                    confirmButton.setVisibility(View.GONE);
                }
            } else {
                confirmButton.setVisibility(View.GONE);
            }
        }
    };

    private void showVoiceContent(ContentQueries.ContentRecord record) {
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(record.getSubTitle()));
        contentView.setText(StringUtils.nullToEmpty(record.getContent()));
    }

    private void startRecording() {
        if (evaluator == null) {
            return;
        }
        recordStartTime = System.currentTimeMillis();
        recording = true;
        // The evaluator saves the recording to recordPath, which onResult reads back.
        evaluator.setParameter("ise_audio_path", recordPath);
        // The evaluator scores the reading against the text currently shown.
        String content = contentView.getText().toString();
        SpeechHelper.getInstance().startEvaluation(content, evaluatorListener);
        showShortToast(R.string.action_start_voice_tip);
        recordTextView.setText(R.string.action_end_voice_tip);
    }

    private void stopRecording() {
        // The end time is taken before stopping, so the duration does not include the evaluator's
        // finishing time.
        recordEndTime = System.currentTimeMillis();
        recordTextView.setText(R.string.action_start_voice_btn);
        SpeechHelper.getInstance().stopEvaluation();
        recording = false;
    }

    /**
     * Marks in red each flagged or low-scoring word of the evaluation in the displayed text.
     * indexMap keeps, per word, where its next search starts, so repeated words mark successive
     * occurrences.
     */
    private void highlightMatches(BaseResult baseResult) {
        if (baseResult == null) {
            return;
        }
        List<SentenceEval> sentenceEvals = baseResult.getSentences();
        if (sentenceEvals == null || sentenceEvals.isEmpty()) {
            return;
        }
        // The span is built on the original text while the search uses a lowercase copy of the
        // same characters.
        String text = contentView.getText().toString();
        if (StringUtils.isEmptyString(text)) {
            return;
        }
        SpannableStringBuilder span = new SpannableStringBuilder(text);
        text = text.toLowerCase();
        HashMap<String, Integer> indexMap = new HashMap<String, Integer>();
        for (SentenceEval r : sentenceEvals) {
            List<WordSegment> w = r.getWords();
            if (w == null || w.isEmpty()) {
                continue;
            }
            for (WordSegment s : w) {
                // mark words that were flagged or scored below 3
                if (s.getDpMessage() != 0 || s.getTotalScore() < 3.0f) {
                    String word = s.getContent();
                    if (StringUtils.isEmptyString(word)) {
                        continue;
                    }
                    if (!indexMap.containsKey(word)) {
                        indexMap.put(word, 0);
                    }
                    // For example, "the" in "the cat the dog" is first found at 0 with its next
                    // search starting at 3, so the second "the" is found at 8.
                    int start = text.indexOf(word, indexMap.get(word));
                    if (start < 0) {
                        continue;
                    }
                    // For a 10-character text, a word of length 3 at 7 gives end 9, which is
                    // raised to 10. The same word at 2 gives end 4, which becomes 5, and the next
                    // search for it starts at 5.
                    int end = start + word.length() - 1;
                    if (end >= text.length()) {
                        end = text.length() - 1;
                    }
                    end = end + 1;
                    // The exclusive end becomes this word's next search start.
                    indexMap.put(word, end);
                    span.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        contentView.setText(span);
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies after detach are ignored, since the handlers touch views and the activity.
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case R.id.message_create_request: {
                dismissProgress();
                BaseResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // After finishing, opens a message search for this group with category 7,
                    // parent msgId and message type "1075".
                    setResultAndFinish(new Intent());
                    SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                    params.setCategory(7);
                    params.setParentId(msgId);
                    params.setMessageType("1075");
                    startActivity(NormalActivity.createIntent(getActivity(), params));
                    return;
                }
            }
            break;
            case R.id.send_message_request: {
                BaseResp resp = (MessageResp) response.getData();
                // On success the store is read again; if the message is still absent, the view is
                // left as it is.
                if (resp != null && resp.getCode() == 1) {
                    ContentQueries.ContentRecord record = ContentQueries.ContentRecord.queryRecord(
                            getActivity(), MessageManager.buildMessageUri(groupNumber), msgId, getCurrentUserId());
                    if (record == null) {
                        return;
                    }
                    showVoiceContent(record);
                    return;
                }
            }
            break;
            default:
                // Other ids go to the base fragment; failed replies to the two ids above show no
                // message here.
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onUploadComplete(Message message, int index) {
        // Keeps the uploaded message and its index, then saves it through MessageManager; the
        // reply arrives in handleResponse.
        this.message = message;
        ensureHandler();
        position = index;
        MessageManager.getInstance(getActivity().getApplicationContext())
                .saveMessage(message, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onUploadFailed(Message message, int index) {
        // The index is kept for the next MediaUploader, and the loading dialog is closed so the
        // user can try again.
        position = index;
        this.message = message;
        showShortToast(R.string.action_failed);
        dismissProgress();
    }

    @Override
    public void onProgress(int progress) {
        // Shows the upload percentage in the loading dialog.
        showProgress(getString(R.string.submitting_data_fmt, progress), false);
    }

    private void submitVoiceMessage() {
        if (audioList == null || audioList.isEmpty()) {
            return;
        }

        if (audioList == null || audioList.isEmpty()) {
            return;
        }
        // Each listed audio whose file still exists becomes an "audio" media entry; missing or
        // pathless ones are skipped, so medias may be empty.
        ArrayList<Media> medias = new ArrayList<Media>();
        Message message = new Message();
        for (Audio a : audioList) {
            String path = a.getLocalUri();
            if (StringUtils.isEmptyString(path)) {
                continue;
            }
            File f = new File(path);
            if (!f.exists()) {
                continue;
            }
            Media media = new Media();
            media.setType("audio");
            media.setFileId(f.getPath());
            media.setFileName(f.getName());
            // The size field carries the duration in milliseconds as text, e.g. 3500 becomes
            // "3500".
            media.setSize(String.valueOf(a.getDuration()));
            medias.add(media);
        }
        message.setMedias(medias);
        message.setType("1076");
        // The reply's parent is msgId; Long.parseLong throws if it is not numeric.
        message.setParentId(Long.parseLong(msgId));
        Utility.fillSenderInfo(message);
        message.setGroupId(groupNumber);
        Utility.fillSenderInfo(message);
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());
        this.message = message;
        if (lastResult != null) {
            // Attaches the score JSON so the reply carries the evaluation along with the audio.
            this.message.setMsgJson(lastResult.getResultJson());
        }
        showLoadingWithId(R.string.submitting_data, false);
        initMessageSubmitTask();
    }

    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController player, String uri) {
        // Playback ended, so the bubble and playing state are reset.
        finishActivity();
    }

    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController player, String uri) {
        // Only an error for the file now playing resets the state.
        if (StringUtils.isSameText(uri, playingUri)) {
            finishActivity();
        }
    }

    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController player, String uri, String localUri, String mimeType) {
    }

    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController player, String uri, String errorMessage) {
    }

    @Override
    public void onAudioClick(MessageAudiosView parent, View container, View bubble, Object data) {
        Audio audio = (Audio) data;
        if (audio == null) {
            finishActivity();
        } else {
            String localUri = audio.getLocalUri();
            // Tapping the audio that is playing, or one with no readable local file, stops
            // playback instead, so a second tap acts as a stop.
            if (StringUtils.isEmptyString(localUri) || localUri.equals(playingUri) || !FileUtil.isFileExists(localUri)) {
                finishActivity();
            } else {
                if (audioPlayer == null) {
                    audioPlayer = new AudioBubbleView.AudioPlayController(getActivity(), this);
                }
                audioPlayer.play(localUri, null, null, null);
                playingUri = localUri;
                playingBubble = (AudioBubbleView) bubble;
                playingBubble.startAnimation();
            }
        }
    }

    @Override
    public void onAudioDelete(MessageAudiosView parent, View container, Object data) {
        if (data == null) {
            return;
        }

        Audio audio = (Audio) data;
        // Deleting the audio that is playing stops it first.
        if (playingUri != null && playingUri.equals(audio.getLocalUri())) {
            finishActivity();
        }

        if (audioList != null) {
            // Once removed from the list it is not submitted; with the list empty,
            // submitVoiceMessage does nothing.
            audioList.remove(audio);
        }
        audiosView.removeAudioView(container);
    }

    private class DurationValueGetter implements MessageAudiosView.AudioValueGetter<Audio> {
        @Override
        public long getValue(Audio data) {
            // Returns the duration in milliseconds stored by onResult.
            return data.getDuration();
        }
    }
}
