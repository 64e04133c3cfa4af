/*
 * Runs a word flash-card review screen: it fetches batches of words from AiEnglishManager, shows
 * them one at a time, times each one, and posts the user's "remember" or "not sure" answer. It has
 * three page states: the default page draws new words through getNewWord, and two list pages draw
 * the user's new or familiar words through getUserWord. All server replies arrive in onResponse,
 * keyed by request id. They fill the pendingWords queue, adjust the count deltas or load the
 * statistics totals. displayState reuses the page-state constants to switch between the question
 * view and the answer card. onViewCreated must bind the views before onActivityCreated calls
 * setPageState and sends the first requests.
 */
package cn.soldalix.architecture.aienglish.word;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.architecture.aienglish.article.ArticleDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AiEnglishManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.WordEntry;
import cn.soldalix.groups.logic.transport.data.WordListResp;
import cn.soldalix.groups.logic.transport.data.WordListResp.UserWordInfo;
import cn.soldalix.groups.logic.transport.data.WordListResp.WordDetail;
import cn.soldalix.groups.logic.transport.data.WordListResp.WordStatistics;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

@FragmentName("WordReviewFragment")
public class WordReviewFragment extends TitleBarFragment implements AudioBubbleView.AudioPlayController.PlayListener {
    /**
     * These values also serve as displayState values: PAGE_STATE_DEFAULT shows the question and
     * PAGE_STATE_NEW_WORD shows the answer card.
     */
    public static final int PAGE_STATE_DEFAULT = 0;
    public static final int PAGE_STATE_NEW_WORD = 1;
    public static final int PAGE_STATE_FAMILIAR_WORD = 2;

    /**
     * Message code for the one-second timer tick.
     */
    private static final int WHAT_COST_TIME = 0;
    /**
     * Request code for the list pages opened from the count badges.
     */
    private static final int REQUEST_CODE_FOR_WORD_DETAIL = 0;
    /**
     * Holds PAGE_STATE_DEFAULT while the question is visible and PAGE_STATE_NEW_WORD while the
     * answer card is visible.
     */
    public int displayState = 0;
    /**
     * Totals from the statistics response, used only on the default page.
     */
    private int newWordCount;
    private int familiarWordCount;
    /**
     * On a list page, the total for that page's own list, shown as "remaining - answered".
     */
    private int remainingWordCount = 0;
    @SimpleAutowire("state")
    private int mPageState;
    @SimpleAutowire("userId")
    private String studentId;
    @SimpleAutowire("group_number")
    private String mGroupNumber;
    /**
     * Sent with the first getNewWord request and then set to null, so only that first request
     * carries it.
     */
    @SimpleAutowire("extension_json")
    private String wordsArrayJson;
    @SimpleAutowire("msg_id")
    private String msgId;
    private AudioBubbleView.AudioPlayController audioPlayCtrl;
    /**
     * Queue of words waiting to be shown; showNextWord takes them from the front.
     */
    private List<WordDetail> pendingWords = new ArrayList<WordDetail>();
    private AiEnglishManager wordService;
    /**
     * Changes made in this session since the statistics were last loaded; onActivityResult resets
     * both.
     */
    private int newWordDelta = 0;
    private int familiarWordDelta = 0;
    /**
     * On list pages, counts answers that moved a word between levels; updateCountLabels subtracts
     * it from remainingWordCount.
     */
    private int answeredCount = 0;
    /**
     * Stays set after submitAnswer clears currentWord, so the answer card and the audio replay
     * still refer to the word just answered.
     */
    private WordDetail lastWord;
    private WordDetail currentWord;
    private TextView newWordCountView;
    private TextView familiarWordCountView;
    private View answerRoot;
    private TextView answerTitle;
    private TextView answerLabel;
    private AudioBubbleView answerAudioView;
    private TextView answerContent;
    private View questionRootView;
    private TextView questionWordTitle;
    private TextView questionWordLabel;
    private AudioBubbleView questionAudioView;
    private LinearLayout buttonRoot;
    private View confirmButton;
    private View unsurenessButton;
    private View buttonSpace;
    private TextView bottomHint;
    private int elapsedSeconds = 0;
    /**
     * Set while a word-list request is in flight so requestWords does not send a second one.
     */
    private boolean requestPending;

    public String getStudentId() {
        return this.studentId;
    }

    /**
     * Both bubble views share one controller and both animate on play, so every end-of-playback
     * callback resets both of them.
     */
    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController audioPlayer, String path) {
        answerAudioView.resetPlayback();
        questionAudioView.resetPlayback();
    }

    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController audioPlayer, String path, String url) {
        answerAudioView.resetPlayback();
        questionAudioView.resetPlayback();
    }

    /**
     * Once the audio file has downloaded, plays it from the local path.
     */
    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController audioPlayer, String msgId, String path, String url) {
        audioPlayCtrl.play(url, null, path, msgId);
    }

    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController audioPlayer, String url) {
        answerAudioView.resetPlayback();
        questionAudioView.resetPlayback();
    }

    // 每秒累加一次当前单词的用时
    public Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_COST_TIME) {
                elapsedSeconds++;
                timerHandler.sendEmptyMessageDelayed(WHAT_COST_TIME, 1000);
            }
        }
    };

    /**
     * Replies that arrive after the fragment is detached are dropped. Failed replies are dropped
     * too, but a failed word-list request first clears requestPending so a later requestWords call
     * can retry.
     */
    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        final Request requestInfo = response.getRequestInfo();
        final WordListResp info = (WordListResp) response.getData();
        if (info == null || info.getCode() != 1) {
            int failedRequestId = requestInfo.getRequestId();
            if (failedRequestId == 15622 || failedRequestId == 15623) {
                requestPending = false;
            }
            return;
        }
        int requestId = requestInfo.getRequestId();
        switch (requestId) {
            case 15621:
                // This response describes a single answered word. When previousLevel is null, the
                // word counts as new to the user and only one delta is raised. For example,
                // previousLevel 0 with isMastered 1 gives newWordDelta -1, familiarWordDelta +1
                // and answeredCount +1.
                UserWordInfo userWord = info.userWord;
                if (null == userWord) {
                    return;
                }
                Integer previousLevel = userWord.previousLevel;
                int isMastered = userWord.isMastered;
                // The null check comes first, before the comparisons below unbox previousLevel.
                if (previousLevel == null) {
                    if (isMastered == 1) {
                        this.familiarWordDelta += 1;
                    } else {
                        newWordDelta += 1;
                    }
                } else {
                    if (isMastered == 1 && previousLevel == 0) {//之前不熟悉，现在熟悉了
                        newWordDelta -= 1;
                        familiarWordDelta += 1;
                    } else if (isMastered == 0 && previousLevel == 1) {//之前熟悉，现在不熟悉了
                        familiarWordDelta -= 1;
                        newWordDelta += 1;
                    } else {
                        updateCountLabels();
                        break;
                    }
                    answeredCount += 1;
                }
                updateCountLabels();
                break;
            case 15622:
            case 15623:
                // Cleared on every word-list response, failed or not. Until then requestWords
                // ignores further calls.
                requestPending = false;
                // The first word is shown only when nothing is on screen and the answer card is
                // hidden; while the card is up, tapping the unsureness button shows the next word
                // instead.
                if (Utility.isNotEmpty(info.words)) {

                    pendingWords.addAll(info.words);
                    if (currentWord == null && displayState != PAGE_STATE_NEW_WORD) {
                        showNextWord();
                    }
                }
                break;
            case 15624://获取用户的学习信息
                WordStatistics wordStatistics = info.data;

                if (null == wordStatistics) {
                    return;
                }
                // The default page keeps both totals. A list page keeps only its own list's total;
                // the familiar page, for example, takes learnedWord.
                if (mPageState == PAGE_STATE_DEFAULT) {
                    this.newWordCount = wordStatistics.rawWord;
                    familiarWordCount = wordStatistics.learnedWord;
                } else {//熟词或者生词界面的熟词或者生词个数
                    remainingWordCount = mPageState == PAGE_STATE_FAMILIAR_WORD ? wordStatistics.learnedWord : wordStatistics.rawWord;
                }
                updateCountLabels();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setPageState(mPageState);
        ensureHandler();
        String studentId = getStudentId();
        wordService = new AiEnglishManager(getActivity().getApplicationContext());

        requestWords();
        wordService.getUserStudyInfo(studentId, this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (requestCode == REQUEST_CODE_FOR_WORD_DETAIL) {//从生词cell或者熟词cell跳转回来
            wordService.getUserStudyInfo(getStudentId(), this);
            //刷新统计
            newWordDelta = 0;
            familiarWordDelta = 0;
            updateCountLabels();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.confirm_button == id) {
            if (!hasCurrentWord()) {
                return;
            }
            submitAnswer(true);
        } else if (R.id.unsureness_button == id) {
            // While the answer card is showing, this button acts as "next": it returns to the
            // question view and loads the following word.
            if (displayState == PAGE_STATE_NEW_WORD) {
                setDisplayState(PAGE_STATE_DEFAULT);

                showNextWord();
            } else {
                if (!hasCurrentWord()) {
                    return;
                }
                submitAnswer(false);
            }
        } else if (R.id.bottom_hint == id) {
            Intent intent = ArticleDetailFragment.newIntent(getActivity(), "", studentId, mGroupNumber, null, true);
            startActivity(intent);
        } else if (R.id.new_word_count == id || R.id.familiar_words_count == id) {
            // Opens this same fragment as a list page and passes a null class number. The new-word
            // badge opens the new-word list and the other badge opens the familiar list.
            startActivityForResult(WordReviewFragment.newIntent(getActivity(),
                    getStudentId(),
                    null,
                    R.id.new_word_count == id ? PAGE_STATE_NEW_WORD : PAGE_STATE_FAMILIAR_WORD,
                    msgId,
                    mGroupNumber), REQUEST_CODE_FOR_WORD_DETAIL);

        } else if (R.id.question_audio_view == id || R.id.answer_audio_view == id) {
            // Replays the most recent word's audio, which stays available after answering; both
            // bubbles animate because they share the controller.
            if (null != lastWord) {
                audioPlayCtrl.play(null, lastWord.getAudio(), msgId, null);
                questionAudioView.startAnimation();
                answerAudioView.startAnimation();
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * With no word on screen, a list page shows its "end of list" toast; the default page returns
     * false without a message.
     */
    private boolean hasCurrentWord() {
        boolean b = currentWord != null;
        if (!b) {
            if (PAGE_STATE_NEW_WORD == mPageState) {
                showShortToast(R.string.ai_english_new_word_end_hint);
            } else if (PAGE_STATE_FAMILIAR_WORD == mPageState) {
                showShortToast(R.string.ai_english_familiar_word_end_hint);
            }
        }
        return b;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Stopping the timer stops the handler from posting ticks; RESULT_OK lets a calling
        // default page refresh its counts.
        super.onDestroyView();
        stopTimer();
        getActivity().setResult(Activity.RESULT_OK);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        newWordCountView = (TextView) findViewInRoot(R.id.new_word_count);
        familiarWordCountView = (TextView) findViewInRoot(R.id.familiar_words_count);
        // Only the default page makes the count badges clickable.
        if (mPageState == PAGE_STATE_DEFAULT) {
            newWordCountView.setOnClickListener(this);
            familiarWordCountView.setOnClickListener(this);
        }
        answerRoot = findViewInRoot(R.id.answer_root);
        answerTitle = (TextView) findViewInRoot(R.id.answer_title);
        answerLabel = (TextView) findViewInRoot(R.id.answer_label);
        answerAudioView = (AudioBubbleView) findViewInRoot(R.id.answer_audio_view);
        answerContent = (TextView) findViewInRoot(R.id.answer_content);
        questionAudioView = (AudioBubbleView) findViewInRoot(R.id.question_audio_view);
        //新版音频播放器
        answerAudioView.init(false);
        questionAudioView.init(false);
        answerAudioView.resetPadding();
        questionAudioView.resetPadding();
        // One controller serves both bubble views, and this fragment receives its playback
        // callbacks.
        audioPlayCtrl = new AudioBubbleView.AudioPlayController(getActivity(), this);
        answerAudioView.setAudioPlayCtrl(audioPlayCtrl);
        questionAudioView.setAudioPlayCtrl(audioPlayCtrl);
        answerAudioView.setOnClickListener(this);
        questionAudioView.setOnClickListener(this);
        questionAudioView.setAnimationDrawable((AnimationDrawable) getResources().getDrawable(R.drawable.ic_ai_english_word_audio));
        answerAudioView.setAnimationDrawable((AnimationDrawable) getResources().getDrawable(R.drawable.ic_ai_english_word_audio));
        answerAudioView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        questionAudioView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        questionAudioView.resetPlayback();
        answerAudioView.resetPlayback();
        questionRootView = findViewInRoot(R.id.question_root);
        questionWordTitle = (TextView) findViewInRoot(R.id.question_word_title);
        questionWordLabel = (TextView) findViewInRoot(R.id.question_word_label);
        buttonRoot = (LinearLayout) findViewInRoot(R.id.button_root);
        confirmButton = findViewInRoot(R.id.confirm_button);
        unsurenessButton = findViewInRoot(R.id.unsureness_button);
        buttonSpace = findViewInRoot(R.id.button_space);
        confirmButton.setOnClickListener(this);
        unsurenessButton.setOnClickListener(this);
        bottomHint = (TextView) findViewInRoot(R.id.bottom_hint);
        bottomHint.setOnClickListener(this);
        // List pages replace the bottom hint text; setPageState makes the hint visible only for
        // the default page.
        if (mPageState != PAGE_STATE_DEFAULT) {
            bottomHint.setText(R.string.ai_english_word_review_hint);
        }
    }

    @Override
    protected int popFragment() {
        return R.layout.word_review_fragment;
    }

    /**
     * Sets the title for the page state. Only the default branch forces the new-word badge and the
     * bottom hint visible.
     */
    public void setPageState(int pageState) {
        this.mPageState = pageState;
        int title;
        switch (pageState) {
            case PAGE_STATE_NEW_WORD:
                title = R.string.new_word;
                break;
            case PAGE_STATE_FAMILIAR_WORD:
                title = R.string.familiar_words;
                break;
            case PAGE_STATE_DEFAULT:
            default:
                title = R.string.word;
                newWordCountView.setVisibility(View.VISIBLE);
                bottomHint.setVisibility(View.VISIBLE);
                break;
        }
        UIAction.setTitleRes(this, title);
    }

    /**
     * The question state shows the question, confirm button, spacer and hint, left-aligned. The
     * answer state hides them and shows the answer card; the unsureness button keeps its
     * visibility and is centered.
     */
    public void setDisplayState(int state) {
        this.displayState = state;
        boolean showQuestion = state == PAGE_STATE_DEFAULT;
        int questionVisibility = showQuestion ? View.VISIBLE : View.GONE;
        int answerVisibility = showQuestion ? View.GONE : View.VISIBLE;
        bottomHint.setVisibility(showQuestion ? View.VISIBLE : View.GONE);
        buttonRoot.setGravity(showQuestion ? Gravity.LEFT : Gravity.CENTER);
        questionRootView.setVisibility(questionVisibility);
        buttonSpace.setVisibility(questionVisibility);
        confirmButton.setVisibility(questionVisibility);
        answerRoot.setVisibility(answerVisibility);
    }

    /**
     * Asks for a batch of 10 words. The default page uses getNewWord; list pages use getUserWord
     * with "1" for familiar and "0" for new words. List pages call this only from
     * onActivityCreated, so they receive a single batch.
     */
    public void requestWords() {
        if (requestPending) {
            return;
        }
        String studentId = getStudentId();

        if (this.mPageState == PAGE_STATE_DEFAULT) {
            wordService.getNewWord(studentId, 10, wordsArrayJson, new WeakRefResponseListener(this));
            wordsArrayJson = null;
        } else {
            wordService.getUserWord(studentId, this.mPageState == PAGE_STATE_FAMILIAR_WORD ? "1" : "0", 10, new WeakRefResponseListener(this));
        }
        requestPending = true;
    }

    public void showNextWord() {
        // With an empty queue, a loading toast appears and currentWord stays null; the next batch
        // then calls showNextWord from onResponse.
        if (Utility.isEmpty(pendingWords)) {
            showShortToast(R.string.loading_data);
            return;
        }
        // The same word fills both the question view and the answer card, so revealing the answer
        // needs no further lookup.
        this.currentWord = pendingWords.remove(0);
        lastWord = currentWord;
        answerTitle.setText(StringUtil.emptyIfNull(lastWord.word));
        questionWordTitle.setText(StringUtil.emptyIfNull(currentWord.word));
        answerLabel.setText(StringUtil.emptyIfNull(currentWord.soundmark));
        questionWordLabel.setText(StringUtil.emptyIfNull(currentWord.soundmark));
        answerContent.setText(StringUtil.emptyIfNull(currentWord.explain));
        setDisplayState(PAGE_STATE_DEFAULT);
        startTimer();
        // The default page prefetches when fewer than 3 words remain. For example, after the 8th
        // word of a 10-word batch is shown, 2 remain and a request is sent.
        if (pendingWords.size() < 3 && mPageState == PAGE_STATE_DEFAULT) {
            requestWords();
        }
    }

    private void updateCountLabels() {
        // On the default page, a delta is appended only when it is positive; for example, a total
        // of 20 with newWordDelta 2 reads as the formatted 20 followed by " + 2". On list pages,
        // 15 remaining with 3 answered reads "15 - 3".
        StringBuilder newWordFormatter, familiarFormatter;
        if (mPageState == PAGE_STATE_DEFAULT) {
            newWordFormatter = new StringBuilder(String.format(getString(R.string.new_word_count), String.valueOf(this.newWordCount)));
            familiarFormatter = new StringBuilder(String.format(getString(R.string.familiar_word_count), String.valueOf(this.familiarWordCount)));
            if (newWordDelta > 0) {
                newWordFormatter.append(" + ");
                newWordFormatter.append(String.valueOf(newWordDelta));
            }
            if (familiarWordDelta > 0) {
                familiarFormatter.append(" + ");
                familiarFormatter.append(String.valueOf(familiarWordDelta));
            }
            newWordCountView.setText(newWordFormatter);
            familiarWordCountView.setText(familiarFormatter);
        } else {
            familiarFormatter = new StringBuilder(String.valueOf(remainingWordCount));
            if (answeredCount != 0) {
                familiarFormatter.append(" - ");
                familiarFormatter.append(String.valueOf(Math.abs(answeredCount)));
            }
            familiarWordCountView.setText(familiarFormatter);
        }
    }

    private void submitAnswer(boolean isRemember) {
        // The flag is ENABLED for remember and DISABLED for not sure, and spendTime is the number
        // of seconds the timer counted.
        WordEntry requestParam = new WordEntry();
        requestParam.studentId = getStudentId();
        requestParam.word = new WordDetail();
        requestParam.word.flag = String.valueOf(isRemember ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED);
        int costTime = stopTimer();
        requestParam.word.spendTime = costTime;
        requestParam.word.word = currentWord.word;
        // Cleared before the view changes so that hasCurrentWord blocks repeat answers until the
        // next word is shown.
        currentWord = null;

        if (PAGE_STATE_DEFAULT == mPageState) {
            // "Remember" moves straight to the next word; "not sure" first shows the answer card.
            if (isRemember) {
                showNextWord();
            } else {
                setDisplayState(PAGE_STATE_NEW_WORD);
            }
        } else {
            if (isRemember) {
                showNextWord();
            } else {
                setDisplayState(PAGE_STATE_NEW_WORD);
            }
        }
        updateCountLabels();
        wordService.studyWord(requestParam, this);
    }

    /**
     * 开始计时
     */
    public void startTimer() {
        stopTimer();
        elapsedSeconds = 0;
        timerHandler.sendEmptyMessageDelayed(WHAT_COST_TIME, 1000);
    }

    /**
     * 停止计时
     */
    public int stopTimer() {
        timerHandler.removeMessages(WHAT_COST_TIME);
        return elapsedSeconds;
    }

    /**
     * Packs the arguments into the intent through ArgumentInjector in the order given.
     */
    public static Intent newIntent(Context context, String studentId, String classNumber, int pageState, String msgId, String extension) {
        final Intent intent = TitleBarFragment.newNormalIntent(context, WordReviewFragment.class);
        ArgumentInjector.injectIntent(intent, WordReviewFragment.class, studentId, classNumber, pageState, msgId, extension);
        return intent;
    }
}
