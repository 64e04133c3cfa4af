/*
 * Base screen for one in-class practice question. It reads the question and settings from the
 * fragment arguments, binds the answer, explanation and answer-list cards, and drives an optional
 * once-a-second timer. The lifecycle fixes the order of work: onCreate parses the arguments into
 * fields, onViewCreated looks up the views, and onActivityCreated uses both. At that point it sets
 * the timer state, loads a background, reads the show-explanation setting and asks the subclass's
 * submitAnswerRequest to fetch the question. Subclasses decide how the question is fetched and
 * what the reveal flag does, and they can override the timer hooks. Tapping the answer or
 * explanation card opens one shared dialog with the full text.
 */
package cn.soldalix.architecture.vclib;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.VcMemberManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries.ContentRecord;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo2;
import cn.soldalix.groups.logic.content.ContentQueries.MessageExt;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.AnswerStatsResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.vclib.CardAreaView;
import cn.soldalix.groups.ui.view.vclib.VcHtmlTextView;
import cn.soldalix.groups.ui.view.vclib.VcPraxisAnswerGroup;
import cn.soldalix.groups.ui.view.vclib.VcPraxisView;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 抽象对的实体类 学生课堂作业内容界面
 */
public abstract class AbstractPraxisFragment extends TitleBarFragment implements VcPraxisAnswerGroup.AnswerEventListener {
    /*当前界面的事列*/
    protected int position;
    //屏幕宽高
    protected int screenHeight;
    protected int screenWidth;

    /**
     * Created lazily by getAnswerRequest and reused for every later request.
     */
    protected PraxisRequestService answerRequest;

    //消息id
    protected String msgId;

    //父id
    protected String parentId;

    //正题(内部包含正题及对应的答案及答案解析)
    protected Question answerItem;

    /*答案集合*/
    protected CardAreaView answerArea;
    /*解析的集合*/
    protected CardAreaView analyzeArea;
    /*答案的内容集合*/
    protected VcHtmlTextView answerText;

    protected VcHtmlTextView analyzeText;
    /*选择框的答案*/
    protected VcPraxisAnswerGroup answerGroup;
    /*答案列表集合*/
    protected CardAreaView answerListArea;

    protected VcPraxisView praxisView;
    //背景图
    protected ImageView backgroundImage;
    //中间的间隔
    private View middleSpace;
    /*Dialog*/
    private AnswerDialog answerDialog;
    private VcUserAnswerContentDialog userAnswerDialog;

    /**
     * Score read from the question's points string in onCreate. It is 1 when that string is empty,
     * and stays 0 when there is no question text or the text fails to parse.
     */
    protected int points;

    /**
     * Seconds for the countdown, taken from the question's countdownTime. A value of 0 means no
     * countdown, because hasCountdown checks for a value above 0.
     */
    protected int countdownSeconds;

    protected View timerArea;

    protected TextView timerText;

    /**
     * Set to true when a timer subscription starts and false when it completes, through the
     * overridable start and complete hooks.
     */
    protected boolean timerRunning = false;

    /**
     * Handle of the current interval subscription. It is replaced on each start and disposed by
     * disposeTimer, including from onDestroy.
     */
    protected io.reactivex.disposables.Disposable timerDisposable;

    private PainterManager dataManager;

    protected String groupNumber;

    protected String groupName;

    protected String userType;

    protected String role;

    protected String messageType;

    /**
     * Comes from the isChallengerMode argument and is false when that argument is absent.
     */
    protected boolean challengerMode;

    /**
     * The dialog is built on first use and shared by the answer and explanation cards, so both
     * show in the same window with a different content kind.
     */
    private AnswerDialog getAnswerDialog() {
        if (answerDialog == null) {
            answerDialog = new AnswerDialog(getActivity());
        }
        return answerDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the views exist, and shows the timer area only when the question set a
        // positive countdown.
        setCountdownState(countdownSeconds > 0, countdownSeconds);

        loadBackground();

        loadExplainFlag();

        setTitleText(groupName);

        // The subclass fetch is started last, once the views, the reveal flag and the title are in
        // place.
        requestAnswer();
    }

    public abstract void setPendingAnswerReveal(boolean pendingAnswerReveal);

    /**
     * Looks up the stored activity content for parentId, first under the group's message URI and
     * then under the class-tree URI. The background image is loaded only when the stored
     * m_classroom_question_background setting equals "1". Glide centre-crops the image into
     * backgroundImage, shows white while loading and on error, and caches the source data on disk.
     */
    private void loadBackground() {
        String content = ContentRecord.getContent(getActivity(), MessageManager.getMessageUri(groupNumber), parentId, getCurrentUserId());
        if (StringUtil.isEmpty(content)) {
            content = ContentRecord.getContent(getActivity(), ClassTreeContract.McUris.mcSUri, parentId,
                    getCurrentUserId());
        }
        MessageExt bg = MessageExt.query(getActivity(), "m_classroom_question_background", getCurrentUserId());
        if (StringUtil.isNotEmpty(content) && bg != null && "1".equals(bg.getValue())) {
            ActivityData activityData = ActivityData.parse(content);
            String backgroundUrl = activityData.getBackgroundUrl();
            if (StringUtil.isNotEmpty(backgroundUrl)) {
                com.bumptech.glide.Glide.with(getActivity()).load(UrlHelper.getFullUrl(backgroundUrl)).apply(new com.bumptech.glide.request.RequestOptions().centerCrop()
                        .placeholder(R.color.white).error(R.drawable.white).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)).into(backgroundImage);
            }
        }
    }


    /**
     * The cached m_classroom_show_expain setting sets the reveal flag at once. Only when no cached
     * setting exists is the setting requested from the server, with this fragment as the reply
     * listener.
     */
    private void loadExplainFlag() {
        MessageExt ext = MessageExt.query(getActivity(), "m_classroom_show_expain", getCurrentUserId());
        setPendingAnswerReveal(ext != null && "1".equals(ext.getValue()));
        if (ext == null) {
            VcMemberManager manager = new VcMemberManager(getAppContext());
            manager.loadSettings(GroupInfo2.getPIdByNumberInUser(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId()),
                    new String[]{"m_classroom_show_expain"}, new WeakRefResponseListener(this));
        }
    }

    protected PainterManager getDataManager() {
        if (dataManager == null) {
            dataManager = PainterManager.getInstance(getActivity().getApplicationContext());
        }
        return dataManager;
    }


    public String getMsgId() {
        return msgId;
    }

    public String getParentId() {
        return parentId;
    }

    public void requestAnswer() {
        // Always goes through getAnswerRequest, so the subclass receives the shared service
        // instance.
        PraxisRequestService requestService = getAnswerRequest();
        submitAnswerRequest(requestService);
    }

    public abstract void submitAnswerRequest(PraxisRequestService requestService);

    @NonNull
    protected PraxisRequestService getAnswerRequest() {
        if (answerRequest == null) {
            answerRequest = new PraxisRequestService(getAppContext());
        }
        return answerRequest;
    }


    /*设置当前界面的位置*/
    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    protected int popFragment() {
        return R.layout.in_class_praxis_fragment;
    }


    public boolean isChallengerMode() {
        return challengerMode;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Width and height come from the default display in pixels and are kept for the getters.
        WindowManager windowManager = (WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        this.screenWidth = display.getWidth();
        this.screenHeight = display.getHeight();
        answerArea = (CardAreaView) findViewInRoot(R.id.answer_area);
        answerText = (VcHtmlTextView) answerArea.findViewById(R.id.html_text);
        // Clicks that the text view reports as other-area clicks are routed to onClick with the
        // card's content root, so the text behaves like the rest of the card.
        answerText.setClickOtherAreaListener(new VcHtmlTextView.OnClickOtherAreaListener() {
            @Override
            public void onClickOtherArea() {
                onClick(answerArea.getContentRoot());
            }
        });

        // The fragment handles the content click itself; onClick tells the two cards apart by the
        // content view's tag.
        answerArea.setContentClick(this);
        analyzeArea = (CardAreaView) findViewInRoot(R.id.analyze_area);
        analyzeText = (VcHtmlTextView) analyzeArea.findViewById(R.id.html_text);
        analyzeText.setClickOtherAreaListener(new VcHtmlTextView.OnClickOtherAreaListener() {
            @Override
            public void onClickOtherArea() {
                onClick(analyzeArea.getContentRoot());
            }
        });
        analyzeArea.setContentClick(this);

        answerListArea = (CardAreaView) findViewInRoot(R.id.answer_list_area);

        answerGroup = (VcPraxisAnswerGroup) answerListArea.findViewById(R.id.vc_praxis_answer_group);
        // Events from the answer list come back through onAnswerAction.
        answerGroup.setEventListener(this);
        middleSpace = findViewInRoot(R.id.middle_space);

        backgroundImage = (ImageView) findViewInRoot(R.id.bg);
        praxisView = (VcPraxisView) findViewInRoot(R.id.vc_praxis_view);
        timerArea = findViewInRoot(R.id.timer_area);
        findViewInRoot(R.id.timer_icon);
        timerText = (TextView) findViewInRoot(R.id.timer);
    }

    public void setTimerText(String timerContent) {
        // Null text is shown as empty, and calls made before the view exists are ignored.
        if (timerText != null) {
            timerText.setText(StringUtil.emptyIfNull(timerContent));
        }
    }

    public boolean hasCountdown() {
        return countdownSeconds > 0;
    }

    public void startCountdownIfNeeded() {
        startCountdownTimer();
    }

    /**
     * Emits 0, 1, 2 and so on once a second, timed on the io scheduler and delivered on the main
     * thread. With a countdown of N seconds only N+1 values pass. For N = 30, ticks 0 to 30 show
     * 30 down to 0 in updateCountdown, and then onComplete calls onCountdownComplete. Without a
     * countdown the stream never completes and runs until it is disposed.
     */
    public void startCountdownTimer() {
        // Dropping any earlier subscription first keeps a single timer feeding the text.
        disposeTimer();
        Observable<Long> observable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
        if (hasCountdown()) {
            observable = observable.take((long) (countdownSeconds + 1));
        }
        observable.map(new io.reactivex.functions.Function<Long, Long>() {
            @Override
            public Long apply(Long s) {
                return s;
            }
        }).subscribe(new Observer<Long>() {
                  @Override
                  public void onSubscribe(io.reactivex.disposables.Disposable d) {
                      // The handle is stored before the start hook runs, so disposeTimer can stop
                      // the stream from that point on.
                      timerDisposable = d;
                      onCountdownStart();
                  }

                  @Override
                  public void onNext(Long aLong) {
                      updateCountdown(aLong);
                  }

                  @Override
                  public void onError(Throwable e) {

                  }

                  @Override
                  public void onComplete() {
                      onCountdownComplete();

                  }
              }

            );
    }

    /**
     * Does nothing when no timer has started or it is already disposed, so it can be called
     * repeatedly.
     */
    public void disposeTimer() {
        if (timerDisposable != null) {
            if (!timerDisposable.isDisposed()) {
                timerDisposable.dispose();
            }
        }
    }

    protected void onCountdownComplete() {
        setTimerRunning(false);
    }

    protected void onCountdownStart() {
        setTimerRunning(true);
    }

    protected void setTimerRunning(boolean timerRunning) {
        this.timerRunning = timerRunning;
    }

    public void setTimerAreaVisible(boolean show) {
        // Needs onViewCreated to have run, because timerArea is looked up there.
        timerArea.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set, since every value below is read from them.
        Bundle arg = getArguments();
        groupName = arg.getString("group_name");
        groupNumber = arg.getString("group_number");
        msgId = arg.getString("msg_id");
        parentId = arg.getString("parent_id");
        userType = arg.getString("user_type");
        messageType = arg.getString("message_type");
        role = arg.getString("role");
        challengerMode = arg.getBoolean("isChallengerMode", false);
        final String text = arg.getString("text");
        if (!StringUtil.isEmpty(text)) {
            // When the text does not parse, the method returns with no question, leaving
            // countdownSeconds and points at 0.
            PushContent pushContent = PushContent.parse(text);
            if (pushContent == null) {
                return;
            }
            // Only the first pushed question is used, so the list must hold at least one.
            answerItem = pushContent.getQuestions().get(0);
            if (StringUtil.isNotEmpty(answerItem.countdownTime)) {
                // countdownTime must be a decimal integer string, because Integer.valueOf throws
                // otherwise.
                countdownSeconds = Integer.valueOf(answerItem.countdownTime);
            }
            // For example, a points value of "5" gives 5, and an empty string gives 1.
            points = StringUtil.isNotEmpty(answerItem.points) ? Integer.valueOf(answerItem.points) : 1;
        }
    }


    @Override
    public void onClick(View v) {
        // Card content views carry the id content. Their tag, which must be an Integer, holds the
        // id of the card area they belong to, and that chooses between the right answer and the
        // explanation.
        if (v.getId() == R.id.content) {
            Object tag = v.getTag();
            int index = (int) tag;
            String content;
            AnswerDialog mAnswerDialog;
            if (index == R.id.answer_area) {
                mAnswerDialog = getAnswerDialog();
                // Without a parsed question there is nothing to show, so the tap is ignored.
                if (answerItem == null) {
                    return;
                }
                content = StringUtil.emptyIfNull(answerItem
                        .getRightAnswer());
                // Kind 1 is passed for the right answer and kind 2 for the explanation.
                mAnswerDialog.setContent(content, 1);
                mAnswerDialog.show();
            } else if (index == R.id.analyze_area) {
                mAnswerDialog = getAnswerDialog();
                if (answerItem == null) {
                    return;
                }
                content = StringUtil.emptyIfNull(answerItem
                        .getExplain());
                mAnswerDialog.setContent(content, 2);
                mAnswerDialog.show();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onResponse(Response response) {
        int requestsId = response.getRequestInfo().getRequestId();
        // Replies with id 7433 carry a CategoryResp. A code of 1 with at least one MetaData entry
        // sets the reveal flag from whether the first entry's obj is "1", the same rule
        // loadExplainFlag applies to the cached setting. Any other code, or a null body, shows the
        // server message; all other ids go to the base class.
        if (requestsId == 7433) {
            CategoryResp categoryResp = (CategoryResp) response.getData();
            if (categoryResp != null && categoryResp.getCode() == 1) {
                List<MetaData> mc = categoryResp.getMetaDatas();
                if (Utility.isNotEmpty(mc)) {
                    MetaData metaData = mc.get(0);
                    boolean mustExpain = metaData != null && "1".equals(metaData.getObj());
                    setPendingAnswerReveal(mustExpain);
                }
                // A success with no MetaData leaves the flag unchanged and shows no message.
                return;
            }
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        } else {
            super.onResponse(response);
        }
    }

    /*加载正题*/
    public void bindAnswerItem(Question item) {
        // The answer card is hidden when the right answer is empty or the type is "16" or "17".
        // The explanation card is hidden when the explanation is empty. Hiding either card also
        // hides the spacer between them.
        String itemType = item.getType();
        String rightAnswer = item.getRightAnswer();
        if (StringUtil.isNotEmpty(rightAnswer) && !("16".equals(itemType) || "17".equals(itemType))) {
            setAnswerText(rightAnswer);
        } else {
            answerArea.setVisibility(View.GONE);
            middleSpace.setVisibility(View.GONE);
        }
        String explainContent = item.getExplain();
        if (StringUtil.isNotEmpty(explainContent)) {
            setAnalyzeText(explainContent);
        } else {
            analyzeArea.setVisibility(View.GONE);
            middleSpace.setVisibility(View.GONE);
        }
    }

    /**
     * middleSpace separates the two cards, so it is visible only when both cards are. For example,
     * (true, false) shows the explanation card alone with no spacer.
     */
    public void updateAnswerVisibility(boolean analyzeVisible, boolean answerVisible) {
        analyzeArea.setVisibility(analyzeVisible ? View.VISIBLE : View.GONE);
        answerArea.setVisibility(answerVisible ? View.VISIBLE : View.GONE);
        analyzeArea.setContentShown(analyzeVisible);
        answerArea.setContentShown(answerVisible);
        middleSpace.setVisibility(answerVisible && analyzeVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the seconds left, which is countdownSeconds minus the tick. With 30 seconds, tick 12
     * shows 18 seconds, formatted by formatMinuteSecondShort.
     */
    public void updateCountdown(Long value) {
        final String duration = TimeFormatUtil.formatMinuteSecondShort(countdownSeconds - value.longValue());
        setTimerText(duration);
    }

    /*
     设置答案解析的内容
     */
    protected void setAnalyzeText(String text) {
        analyzeText.setHtmlText(text);
    }

    /*
    设置答案内容
     */
    protected void setAnswerText(String text) {
        answerText.setHtmlText(text);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the interval so its callbacks no longer reach the views after the fragment is
        // destroyed.
        disposeTimer();
    }

    /**
     * Shows or hides the timer area; subclass overrides use the seconds value.
     */
    public void setCountdownState(boolean show, @Nullable int countdownSeconds) {
        setTimerAreaVisible(show);
    }

    @Override
    public void onAnswerAction(int action, AnswerStatsResp.AnswerItem answer) {
        // Only action 4 is handled; it opens a lazily created dialog with that user's answer.
        // Other actions are ignored.
        if (action == 4) {
            if (userAnswerDialog == null) {
                userAnswerDialog = new VcUserAnswerContentDialog(getActivity());
            }
            userAnswerDialog.showAnswer(answer);
        }
    }
}
