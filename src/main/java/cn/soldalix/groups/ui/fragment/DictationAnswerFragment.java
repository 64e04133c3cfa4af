/*
 * Shows the questions parsed from a JSON argument one at a time and plays the first audio clip of
 * each through a single bubble view. When the type argument is "1", a text box records one typed
 * answer per question. onCreate reads the arguments and, in that mode, builds the list of question
 * ids. onViewCreated builds the title bar and the audio bubble, shows question zero and starts the
 * chronometer. Prev/next clicks call showPraxisIndex and then showPraxis, which moves praxisIndex,
 * restores that question's stored answer and rebinds the audio. Submitting turns answerMap plus
 * the elapsed seconds into a PushContent, publishes it as a message, and opens the result screen
 * when request 1026 succeeds.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The three current* fields together identify the clip now playing; bindAudioBubble compares
 * against them to decide whether a tap stops or starts playback.
 */
@FragmentName("DictationAnswerFragment")
public class DictationAnswerFragment extends BaseFragment implements View.OnClickListener,
        AudioBubbleView.AudioPlayController.PlayListener, Selectable {

    // 组号
    private String groupNumber;

    //组id
    private String groupId;

    // 组类型
    private String groupType;

    //消息号
    private String messageId;

    //消息类型
    private String messageType;

    //听写的类型
    private String type;

    //组名
    private String groupName;

    //听写JSON
    private String extensionJson;

    //完成听写的所需的时间  秒
    private Long elapsedSeconds;

    //当前播放的媒体id
    private String currentMediaId;

    //当前播放的文件路径
    private String currentFilePath;

    //当前播放的地址
    private String currentUrl;

    //音频播放控制
    private cn.soldalix.groups.ui.view.AudioBubbleView.AudioPlayController audioPlayer;

    //提交确认对话框
    private MessageDialog confirmDialog;

    /**
     * Created only when leaving would lose state (audio playing or answers typed) and dismissed in
     * onDestroyView.
     */
    private MessageDialog exitDialog;

    //保存听写、题目的map
    private HashMap<String, List<AnswerItem>> answerMap;

    //是否是听写
    private boolean isDictation;

    //听写题目List
    private List<Question> praxisList;

    //题目数量
    private int praxisCount;

    //听写题目的下标
    private int praxisIndex;

    //听写JSON
    private PushContent answerSheet;

    //听写题目的id
    private List<String> answeredIds;

    //完成听写的时间视图
    private Chronometer timer;

    //音频控制栏
    private LinearLayout audioCtrlBar;

    //听写作答输入框
    private FaceEditText textInput;

    //当前播放的音频组件
    private View currentBubble;

    //音频视图
    private AudioBubbleView audioBubble;

    //播放时间的那个视图
    private TextView durationView;

    //向前的按钮
    private Button prevButton;

    //向后的按钮
    private Button nextButton;

    //题目的index视图
    private TextView praxisView;

    @Override
    public boolean onBackPressed() {
        // Consumes the back press and asks for confirmation while finishActivity reports audio
        // playing or answers recorded; returning false lets the host close normally.
        if (finishActivity()) {
            exitDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
            exitDialog.show();
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dictation_answer_view, container, false);
    }

    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController b, String media) {
        // Any play error releases the player, whatever media it concerns.
        releaseAudio();
    }

    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController b, String media, String url) {
        // A failure for a clip that is no longer current, for example after moving to another
        // question, is ignored so the new clip keeps playing.
        if (!StringUtils.isEqual(currentMediaId, media)) {
            return;
        }

        releaseAudio();
    }

    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController b, String media, String target, String path) {
        // The download finished for the clip still selected, so it is replayed from the local path
        // with init false, which starts the bubble animation.
        if (StringUtils.isEqual(currentMediaId, media)) {
            playAudio(path, null, target, media, false, audioBubble);
        }
    }

    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController b, String media) {
        releaseAudio();
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // Only request 1026, the answer submission, is handled here; other requests go to the base
        // class.
        int id = response.getRequestInfo().getRequestId();
        if (id == 1026) { //提交作答接口
            dismissProgress();
            MessageResp messageResp = (MessageResp) response.getData();
            // A null body or any code other than 1 counts as a failure and shows the server
            // message instead of navigating.
            if (messageResp == null || messageResp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            } else {
                startActivityAndFinish(NormalActivity.createAnswerResultIntent(getActivity(), messageId, groupNumber, groupName, messageType));
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Only a successful result that carries data is acted on; everything else goes to the base
        // class.
        if (resultCode == Activity.RESULT_OK) {
            if (null == data) {
                return;
            }
            switch (requestCode) {
                // 207 is the request code used when the answer list is opened from the right title
                // button.
                case 207: {
                    setResultAndFinish(data);
                }
                break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn: {
                // Same guard as the back key: confirm before leaving if audio is playing or
                // answers exist.
                if (finishActivity()) {
                    exitDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
                    exitDialog.show();
                    return;
                }
                //直接退出
                getActivity().onBackPressed();
            }
            break;

            case R.id.title_right_btn: {
                // Stops playback before switching to the answer list.
                releaseAudio();
                Intent intent = NormalActivity.createAnswerListIntent(getActivity(), groupId, groupNumber, groupType, groupName, messageId);
                intent.putExtra("message_type", messageType);
                startActivityForResult(intent, 207);
            }
            break;

            case R.id.title_right_img_btn: {//听写提交答案
                if (isDictation) {
                    confirmSubmit();
                }
            }
            break;

            case R.id.prev: {

                // Both calls read the old praxisIndex, because only showPraxis assigns it; calling
                // showPraxis first would make the label skip one question further.
                if (praxisIndex == 0) {
                    return;
                }
                showPraxisIndex(praxisIndex - 1);
                showPraxis(praxisIndex - 1);

            }

            break;
            case R.id.next: {

                // With 3 questions, the last index is 2, so next does nothing there.
                if (praxisIndex == praxisCount - 1) {
                    return;
                }
                showPraxisIndex(praxisIndex + 1);
                showPraxis(praxisIndex + 1);
            }
            break;

            case R.id.bubble: {
                // Rebinding the current question toggles audio: if its clip is already playing,
                // bindAudioBubble sees the matching id and stops it; otherwise playback starts.
                showPraxis(praxisIndex);
            }
            break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Missing arguments, empty or unparsable JSON, or an empty question list all close the
        // fragment, so later code can assume at least one question.
        if (data == null) {
            finishCurrent();
            return;
        }
        if (data.containsKey("group_number")) {
            groupNumber = data.getString("group_number");
        }
        if (data.containsKey("group_id")) {
            groupId = data.getString("group_id");
        }
        if (data.containsKey("group_type")) {
            groupType = data.getString("group_type");
        }
        if (data.containsKey("msg_id")) {
            messageId = data.getString("msg_id");
        }
        if (data.containsKey("message_type")) {
            messageType = data.getString("message_type");
        }

        if (data.containsKey("type")) {
            type = data.getString("type");

        }

        if (data.containsKey("group_name")) {
            groupName = data.getString("group_name");
        }
        if (data.containsKey("extension_json")) {
            extensionJson = data.getString("extension_json");
        }

        if (StringUtils.isEmpty(extensionJson)) {
            finishCurrent();
            return;
        }

        answerSheet = PushContent.parse(extensionJson);
        if (answerSheet == null) {
            finishCurrent();
            return;
        }

        this.praxisList = answerSheet.getQuestions();
        if (praxisList == null || praxisList.isEmpty()) {
            finishCurrent();
            return;
        }

        praxisCount = praxisList.size();


        // Only type "1" is dictation. Null questions or ids are skipped, so answeredIds can be
        // shorter than praxisCount; confirmSubmit compares its size with answerMap's size.
        if ("1".equals(type)) {
            isDictation = true;
            //是听写的,生成题目id列表
            for (Question praxis : praxisList) {
                if (praxis == null || praxis.getId() == null) {
                    continue;
                }
                if (answeredIds == null) {
                    answeredIds = new ArrayList<>();
                }
                answeredIds.add(String.valueOf(praxis.getId()));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the chronometer and stores the elapsed seconds before the views go away.
        recordElapsedTime();
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            exitDialog = null;
        }

        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }

        if (answerMap != null) {
            answerMap.clear();
            answerMap = null;
        }

        if (answeredIds != null) {
            answeredIds.clear();
            answeredIds = null;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        //界面出现的时候，屏幕禁止自动关闭
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the keep-screen-on flag added in onStart, so the screen can turn off again once
        // the fragment is no longer visible.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The view lookups must come before addAudioItemView, because it calls showPraxis(0),
        // which reads textInput, the nav buttons and durationView.
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.dictation_detail_title);

        if (!StringUtils.isEmpty(groupName)) {
            UIAction.setSubTitleText(this, groupName);
        }
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        if (isDictation) {
            //听写
            UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

            //听写作答输入框
            textInput = (FaceEditText) view.findViewById(R.id.text);
            textInput.setVisibility(View.VISIBLE);
            textInput.setHint(R.string.input_content_please);

            // answerMap exists only in dictation mode; in the other mode it stays null, so only
            // audio playback makes finishActivity return true.
            if (answerMap == null) {
                answerMap = new HashMap<>();
            }
            textInput.addTextChangedListener(new SimpleTextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Also fires when restoreAnswerText calls setText. Restoring text writes the
                    // same content back, and clearing the box for an unanswered question adds
                    // nothing, because addAnswerItem skips empty text for new keys.
                    Question currentQuestion = praxisList.get(praxisIndex);
                    if (currentQuestion == null || currentQuestion.getId() == null) {
                        return;
                    }
                    List<AnswerItem> answerItems = currentQuestion.getOptions();
                    if (answerItems == null || answerItems.isEmpty()) {
                        return;
                    }

                    // The first option's id becomes the id of the stored answer item.
                    AnswerItem answer = answerItems.get(0);
                    if (answer == null || answer.getId() == null) {
                        return;
                    }
                    addAnswerItem(String.valueOf(currentQuestion.getId()), s == null ? "" : s.toString(), answer.getId());
                }
            });

        } else {

            //非听写
            UIAction.setRightTitleButton(view, R.string.next_step, this);
        }

        praxisView = (TextView) view.findViewById(R.id.practice_view);

        timer = (Chronometer) view.findViewById(R.id.timer);


        prevButton = (Button) view.findViewById(R.id.prev);
        prevButton.setOnClickListener(this);
        nextButton = (Button) view.findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        audioCtrlBar = (LinearLayout) view.findViewById(R.id.audio_ctrl_bar);
        addAudioItemView();
        // Shows the label for the first question, e.g. "1" of 4.
        showPraxisIndex(0);

        // Timing starts only after the first question and its audio are set up.
        startTimer();
    }

    private void confirmSubmit() {
        // Warns when the count of answered questions differs from the count of question ids, e.g.
        // 3 of 5. The positive button submits anyway; the negative one only closes the dialog.
        if (answerMap == null || answeredIds == null || answerMap.size() != answeredIds.size()) {
            confirmDialog = UIAction.createDialog(getActivity());
            confirmDialog.setTitle(R.string.tip);
            confirmDialog.setMessage(getString(R.string.praxis_confirm_title));
            confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.praxis_confirm_yes), (DialogInterface.OnClickListener) null);
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.praxis_confirm_no),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitAnswers();
                        }
                    });
            confirmDialog.show();
        } else {
            submitAnswers();
        }
    }

    private void startTimer() {
        if (timer == null) {
            return;
        }
        timer.start();
    }

    /**
     * 释放音频资源
     */
    private void releaseAudio() {
        // Clearing the current* fields lets the next bindAudioBubble call treat the same clip as a
        // new play.
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        currentMediaId = null;
        currentFilePath = null;
        currentUrl = null;
        if (null != currentBubble) {
            AudioBubbleView bubble = (AudioBubbleView) currentBubble;
            bubble.resetPlayback();
            currentBubble = null;
        }
    }

    /**
     * 展示第几题/共几题
     *
     * @param index 题目下标
     */
    private void showPraxisIndex(int index) {
        if (praxisView == null) {
            return;
        }
        // The index is zero-based, so index 0 of 4 questions is shown with 1 and 4.
        praxisView.setText(getString(R.string.dictation_praxis_fmt, index + 1, praxisCount));
    }

    /**
     * 结束计时
     */
    private void recordElapsedTime() {
        if (timer == null) {
            return;
        }
        timer.stop();
        // Whole seconds since the chronometer base, truncated: 95,400 ms gives 95.
        elapsedSeconds = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000L;
        // The base is moved to now, so a later call measures only from this point and overwrites
        // elapsedSeconds.
        timer.setBase(SystemClock.elapsedRealtime());
    }

    /**
     * 展示这一题
     *
     * @param index 题目下标
     */
    private void showPraxis(int index) {
        // Callers keep index within 0..praxisCount-1. praxisIndex is set before updateNavButtons,
        // which reads it.
        Question question = praxisList.get(index);
        this.praxisIndex = index;
        updateNavButtons();

        if (question != null) {
            //听写填充之前的作答内容
            restoreAnswerText(question);

            //音频数组
            List<Media> medias = question.getMedias();
            if (medias != null && !medias.isEmpty()) {
                // Only the first media of a question is used, and a media without an id leaves the
                // previous audio state as it is.
                Media media = medias.get(0);
                if (media != null) {
                    ContentQueries.Attachment attachment = new ContentQueries.Attachment();
                    Long mid = media.getId();
                    if (mid != null) {
                        attachment.setAttachId(String.valueOf(media.getId()));
                        // The same file id is used as both the local path and the remote address;
                        // bindAudioBubble tries it as a file first.
                        attachment.setLocalUri(StringUtils.emptyIfNull(media.getFileId()));
                        attachment.setRemoteUri(StringUtils.emptyIfNull(media.getFileId()));
                        // Updates the duration label and resets the bubble before the new clip is
                        // bound.
                        showDuration(media.getSize());
                        bindAudioBubble(audioBubble, attachment, String.valueOf(mid));
                    }
                }
            }
        }
    }

    /**
     * 提交作答
     */
    private void submitAnswers() {
        PushContent answer = popFragment();
        // Returns silently when popFragment has nothing to send, such as no message id or no
        // answers.
        if (answer == null) {
            return;
        }
        Message pendingMessage = new Message();
        if (!StringUtils.isEmpty(messageId)) {
            // The message id must be numeric; it links the answer to the question message.
            pendingMessage.setParentId(Long.valueOf(messageId));
        }

        Utility.fillSenderInfo(pendingMessage);
        Utility.fillUserInfo(getActivity(), pendingMessage, groupNumber, getCurrentUserId());
        pendingMessage.setGroupId(groupNumber);
        pendingMessage.setRefId(MessageManager.randomId());
        pendingMessage.setStatus("1");

        // The answer sheet travels as the message JSON, under message type "120801" with status
        // "1".
        pendingMessage.setType("120801");
        pendingMessage.setMsgJson(answer.toJson());

        ensureHandler();

        showLoadingWithId(R.string.submitting_data, true);
        MessageManager.getInstance(getActivity()
                .getApplicationContext()).publishGroupMessage2(pendingMessage, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    /**
     * 绑定音频资源
     *
     * @param view       音频容器view
     * @param attachment 附件实体
     * @param targetId   目标id
     */
    private synchronized void bindAudioBubble(View view, ContentQueries.Attachment attachment, String targetId) {
        String attachId = attachment.getAttachId();
        String localUri = attachment.getLocalUri();
        String remoteUri = attachment.getRemoteUri();
        // Matching the clip already playing on its id, file path or address means this call stops
        // playback instead of restarting it.
        if ((StringUtils.isSame(attachId, currentMediaId)
                || StringUtils.isSame(localUri, currentFilePath)
                || StringUtils.isSame(remoteUri, currentUrl))) {
            // 正在播放了, 关闭
            releaseAudio();
            return;
        }

        if (StringUtils.isEmpty(localUri) && StringUtils.isEmpty(remoteUri)) {
            // 没有对此语音的操作数据
            releaseAudio();
            return;
        }
        if (!StringUtils.isEmpty(localUri)) {
            File file = new File(localUri);
            // A local file is used only when it exists and is not empty.
            if (file.exists() && file.length() > 0) {
                // 播放本地语音
                playAudio(localUri, null, targetId, attachId, false, view);
                return;
            }
        }
        if (!StringUtils.isEmpty(remoteUri)) {
            if (audioPlayer == null) {
                audioPlayer = new cn.soldalix.groups.ui.view.AudioBubbleView.AudioPlayController(getActivity(), this);
            }
            // Looks up a previously downloaded file for the target id. If there is none, or it is
            // missing or empty, the remote address is passed with init true, and
            // onDownloadSucceeded later plays the downloaded path if the clip is still current.
            String filePath = audioPlayer.getMappedId(targetId);
            if (StringUtils.isEmpty(filePath)) {
                playAudio(null, remoteUri, targetId, attachId, true, view);
            } else {
                File file = new File(filePath);
                if (file.exists() && file.length() > 0) {
                    playAudio(filePath, null, targetId, attachId, false, view);
                } else {
                    playAudio(null, remoteUri, targetId, attachId, true, view);
                }
            }
        } else {
            releaseAudio();
        }
    }

    /**
     * 增加作答项
     *
     * @param questionId 题目id
     * @param content    文本
     * @param itemID     答案的id
     */
    private void addAnswerItem(String questionId, String content, Long itemID) {
        // Callers only reach this in dictation mode, where answerMap exists. A new entry is
        // created only for non-empty text; an existing entry is updated even to "". So typing "a"
        // and then erasing it leaves an entry with empty content that still counts as answered.
        if (!answerMap.containsKey(questionId)) {
            if (StringUtils.isEmpty(content)) {
                return;
            }
            AnswerItem answer = new AnswerItem();
            answer.setId(itemID);
            List<AnswerItem> answers = new ArrayList<>();
            answers.add(answer);
            answerMap.put(questionId, answers);
        }
        List<AnswerItem> answerItems = answerMap.get(questionId);
        if (answerItems != null && !answerItems.isEmpty()) {
            answerItems.get(0).setContent(content);
        }
    }

    /**
     * 播放音频
     *
     * @param filePath 文件路径
     * @param url      文件远程url
     * @param target   目标id
     * @param media    媒体id
     * @param init     是否播放远程音频
     * @param view     音频视图
     */
    private void playAudio(String filePath, String url, String target, String media, boolean init, View view) {
        // Resets the previous bubble's display before the current* fields point at the new clip.
        if (currentBubble != null) {
            AudioBubbleView bubble = (AudioBubbleView) currentBubble;
            bubble.resetPlayback();
        }
        // Set before play so that callbacks for this clip match currentMediaId.
        currentMediaId = media;
        currentFilePath = filePath;
        currentUrl = url;
        currentBubble = view;

        if (audioPlayer == null) {
            audioPlayer = new cn.soldalix.groups.ui.view.AudioBubbleView.AudioPlayController(getActivity(), this);
        }
        audioPlayer.play(filePath, url, target, media);

        if (view != null) {
            AudioBubbleView bubble = (AudioBubbleView) view;
            bubble.setAudioPlayCtrl(audioPlayer);
            // init marks a remote clip that still has to be fetched, so the animation stays paused
            // until the download callback replays it.
            if (init) {
                bubble.pauseAnimation();
            } else {
                bubble.startAnimation();
            }
        }
    }

    /**
     * 听写填充之前的作答内容
     *
     * @param question 题目
     */
    private void restoreAnswerText(Question question) {
        // Only dictation mode with an input box restores text.
        if (!isDictation || textInput == null) {
            return;
        }

        // Any missing piece clears the box so the previous question's text is not carried over.
        if (question == null || question.getId() == null || answerMap == null || !answerMap.containsKey(String.valueOf(question.getId()))) {
            textInput.setText("");
            return;
        }

        List<AnswerItem> answerItems = answerMap.get(String.valueOf(question.getId()));
        if (answerItems == null || answerItems.isEmpty()) {
            textInput.setText("");
            return;
        }

        AnswerItem answerItem = answerItems.get(0);
        if (answerItem == null) {
            textInput.setText("");
            return;
        }

        String displayContent = answerItem.getDisplayContent();
        if (StringUtils.isEmpty(displayContent)) {
            textInput.setText("");
            return;
        }

        // This setText fires the text watcher, which stores the same text again.
        textInput.setText(displayContent);
        //光标定位到文本后面
        UIAction.focusEditText(textInput);
    }

    /**
     * 展示音频时间
     *
     * @param d 时长
     */
    private void showDuration(String d) {
        // d must hold an integer; it is parsed and formatted into the duration label.
        if (StringUtils.isEmpty(d)) {
            return;
        }
        audioBubble.resetPlayback();
        durationView.setText(Utility.formatDuration(Integer.parseInt(d)));
    }

    //组装听写作答数据
    private PushContent popFragment() {
        // If no time was recorded yet, the chronometer is stopped now so the submission carries a
        // duration.
        if (elapsedSeconds == null) {
            recordElapsedTime();
        }
        //没有消息id或题目数据，不能提交
        if (StringUtils.isEmpty(messageId) || answerSheet == null) {
            // No message id or answer sheet means there is nothing to attach the answers to.
            return null;
        }
        PushContent content = new PushContent();
        content.setId(answerSheet.getId());
        content.setMsgId(Long.valueOf(messageId));
        content.setFromUserId(Long.valueOf(getCurrentUserId()));

        //听写作答没做
        if (answerMap == null || answerMap.isEmpty()) {
            // At least one answered question is required; with none, nothing is submitted.
            return null;
        }
        {
            List<Question> questions = new ArrayList<>();
            // One Question per map entry, with the string key parsed back to a long. HashMap order
            // is not question order, and every question gets the same total elapsed seconds as its
            // spend time.
            for (Map.Entry<String, List<AnswerItem>> entry : answerMap.entrySet()) {
                String key = entry.getKey();
                List<AnswerItem> options = entry.getValue();
                if (options == null || options.isEmpty()) {
                    continue;
                }
                Question question = new Question();
                question.setId(Long.parseLong(key));
                question.setOptions(options);
                question.setSpendTime(String.valueOf(elapsedSeconds == null ? 0L : elapsedSeconds));
                questions.add(question);
            }
            content.setQuestions(questions);
            return content;
        }
    }

    private boolean finishActivity() {
        // && binds tighter than ||, so this is true when the player is playing, or when any answer
        // entry exists.
        if (audioPlayer != null && audioPlayer.getPlayer() != null && audioPlayer.getPlayer().isPlaying() || answerMap != null && !answerMap.isEmpty()) {
            return true;
        }
        return false;
    }

    private void addAudioItemView() {
        // Builds the single audio bubble that all questions share, hides its delete control and
        // centers it.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.message_audio_item, audioCtrlBar, false);
        view.findViewById(R.id.delete).setVisibility(View.GONE);
        audioBubble = (AudioBubbleView) view.findViewById(R.id.bubble);
        audioBubble.setOnClickListener(this);
        UIAction.setBackgroundKeepPadding(audioBubble, R.color.bg_seek_bar_color);
        RelativeLayout.LayoutParams bubbleParams = (RelativeLayout.LayoutParams) audioBubble.getLayoutParams();
        bubbleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        audioBubble.setLayoutParams(bubbleParams);
        audioBubble.init(true);
        audioBubble.resetPlayback();
        // durationView must be assigned before showPraxis(0), because showDuration writes to it;
        // showPraxis(0) also starts the first clip.
        durationView = (TextView) view.findViewById(R.id.duration);
        durationView.setHeight(getResources().getDimensionPixelSize(R.dimen.audio_seekbar_height));
        RelativeLayout.LayoutParams durationParams = (RelativeLayout.LayoutParams) durationView.getLayoutParams();
        durationParams.setMargins(getResources().getDimensionPixelSize(R.dimen.audio_seekbar_time_margin_top),
                getResources().getDimensionPixelSize(R.dimen.audio_seekbar_time_margin_top), 0, 0);
        durationView.setLayoutParams(durationParams);
        audioCtrlBar.addView(view);
        showPraxis(0);

    }

    /**
     * 更新上一题,下一题
     */
    private void updateNavButtons() {
        // Returns only when both buttons are missing.
        if (prevButton == null && nextButton == null) {
            return;
        }

        // With one question both buttons look disabled but stay clickable; the bounds checks in
        // onClick still stop the move.
        if (praxisCount == 1) {
            UIAction.setBackgroundKeepPadding(prevButton, R.drawable.bg_card_link_item_pressed);
            UIAction.setBackgroundKeepPadding(nextButton, R.drawable.bg_card_link_item_pressed);
        } else if (praxisIndex == 0) {
            // For 3 questions at index 0: prev is disabled, and next is re-enabled only if it was
            // not clickable, so its background is not reset needlessly.
            UIAction.setBackgroundKeepPadding(prevButton, R.drawable.bg_card_link_item_pressed);
            prevButton.setClickable(false);

            if (nextButton.isClickable()) {
                return;
            }
            nextButton.setClickable(true);
            UIAction.setBackgroundKeepPadding(nextButton, R.drawable.bg_buy_btn);
        } else if (praxisIndex == praxisCount - 1) {
            // At the last index, next is disabled and prev is re-enabled if needed.
            UIAction.setBackgroundKeepPadding(nextButton, R.drawable.bg_card_link_item_pressed);
            nextButton.setClickable(false);

            if (prevButton.isClickable()) {
                return;
            }
            prevButton.setClickable(true);
            UIAction.setBackgroundKeepPadding(prevButton, R.drawable.bg_buy_btn);

        } else {
            // Middle indexes enable whichever button was disabled.
            if (!prevButton.isClickable()) {
                prevButton.setClickable(true);
                UIAction.setBackgroundKeepPadding(prevButton, R.drawable.bg_buy_btn);
            }

            if (nextButton.isClickable()) {
                return;
            }
            nextButton.setClickable(true);
            UIAction.setBackgroundKeepPadding(nextButton, R.drawable.bg_buy_btn);
        }
    }

}
