/*
 * Shows one student's submitted answers to a praxis so a teacher can score them, then submits the
 * scores. The fragment arguments supply the message, contact and subtitle. onActivityCreated
 * fetches the detail, onResponse binds it into the list adapter, and score-bar callbacks collect
 * scores into answerMap, keyed by question id. The confirm button appears only when the praxis is
 * not flagged as corrected and has type "8" questions; pressing it checks that every pending
 * question has a score, and buildSubmission turns answerMap into a PushContent to post. A
 * successful post finishes with an OK result.
 */
package app.homework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.PraxisResp;
import cn.soldalix.groups.logic.transport.data.PraxisSubmitBody;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PraxisQuestionDetail;
import cn.soldalix.groups.ui.adapter.PraxisAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.PraxisScoreBar;
import cn.soldalix.groups.ui.view.PraxisSingleImageView;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.ui.view.QuestionAnswerMediaValueView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 作业/练习,批改页面
 */

@FragmentName("HomeWorkPraxisCorrectFragment")
public class HomeWorkPraxisCorrectFragment extends BaseFragment implements PraxisView.ItemActionListener,
        View.OnClickListener, PraxisSingleImageView.ImageClickListener,
        PraxisScoreBar.ScoreListener, QuestionAnswerMediaValueView.ImageItemClickListener {

    // title
    private TextView titleView;
    /**
     * Shows the praxis description in the list header, next to titleView.
     */
    private TextView valueView;

    /**
     * Read once from the fragment arguments in onCreate. contactId is also the user id written
     * into every submitted student record.
     */
    private String msgId;
    private String contactId;
    private String subTitle;

    // 练习列表
    private ListView listView;
    /**
     * Created lazily by ensureAdapter so that every caller shares the same instance.
     */
    private PraxisAdapter adapter;

    /**
     * The last successfully loaded detail, or null until the first good response. buildSubmission
     * and onImageClick read its id.
     */
    private PushContent praxisDetail;

    // 问题答案
    private Map<Long, Integer> answerMap = new HashMap<Long, Integer>();

    /**
     * Header row inside the list view. It stays hidden until bindDetail finds a non-empty title.
     */
    private View headerItem;

    /** 待批改的题目列表 */
    private List<Question> scoredQuestions = new ArrayList<Question>();
    /** 包含图片的题目列表 */
    private List<Question> mediaQuestions = new ArrayList<Question>();

    // 是否已批改
    private boolean hasFlag;
    /**
     * Confirm button. bindDetail shows it only when scoring is still possible.
     */
    private ImageButton rightButton;

    /**
     * Built once on first need and reused on later prompts.
     */
    private MessageDialog dialog;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout comes from the overridable popFragment, so a subclass can swap the list
        // layout.
        return inflater.inflate(popFragment(), container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // A missing key gives null here and false for the boolean flag below.
        msgId = bundle.getString("msg_id");
        contactId = bundle.getString("contact_id");
        subTitle = bundle.getString("sub_title");
        // When true, the confirm button stays hidden even if some questions could be scored.
        hasFlag = bundle.getBoolean("flag");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.praxis_answer_result_title);
        UIAction.setSubTitleText(this, StringUtil.emptyIfNull(subTitle));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        // 把右侧图标先隐藏
        rightButton = (ImageButton) view.findViewById(R.id.title_right_img_btn);
        // Hidden until a loaded detail proves there is something to score.
        ViewUtil.setGone(rightButton);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(ensureAdapter());
        // Builds and attaches the list header. It needs listView assigned above.
        finishActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits until here because loadData uses getActivity() to build the request
        // service.
        loadData();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        ensureHandler();
        // The progress indicator is dismissed in onResponse when the detail reply arrives.
        showLoadingWithId(R.string.loading_data, true);

        PraxisRequestService requestService = new PraxisRequestService(getActivity().getApplicationContext());
        // The reply is delivered to onResponse, where a code of 1 binds the detail.
        requestService.getPraxisInfoByStudent(getCurrentUserId(), msgId, contactId, new WeakRefResponseListener(this));
    }

    /**
     * 提示未批改玩的对话框
     */
    private void showUncorrectDialog() {
        // Built and configured only once; later calls just show the existing dialog again.
        if (dialog == null) {
            dialog = UIAction.createCommonDialog(getActivity());
            dialog.setMaxProgress(R.string.home_work_praxis_uncorrect_tips);
            // The null listener means the positive button only closes the dialog.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), (DialogInterface.OnClickListener) null);
        }

        // Guards against calling show on a dialog that is already visible.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * 提交
     */
    private void submit() {
        PushContent content = buildSubmission();
        // Null means no score has been entered or no detail has loaded yet. Nothing is sent and no
        // message is shown.
        if (content == null) {
            return;
        }

        PraxisSubmitBody praxisSubmitBody = new PraxisSubmitBody();
        // 提交PushContent
        praxisSubmitBody.setPraxis(content);

        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();

        // do request
        PraxisRequestService requestService = new PraxisRequestService(getActivity().getApplicationContext());
        // The reply arrives in onResponse; a code of 1 finishes the activity with an OK result.
        requestService.submitCorrect(getCurrentUserId(), praxisSubmitBody, false, new WeakRefResponseListener(this));
    }

    private void bindDetail(PushContent detail) {
        // Both lists are rebuilt on each bind, so a reload never leaves stale or duplicate
        // entries.
        scoredQuestions.clear();
        mediaQuestions.clear();

        if (detail == null) {
            return;
        }

        // 标题等
        String desc = detail.getTitle();
        // The description is shown only together with a title. An empty title hides the whole
        // header.
        if (StringUtil.isEmpty(desc)) {
            headerItem.setVisibility(View.GONE);
        } else {
            headerItem.setVisibility(View.VISIBLE);
            titleView.setText(StringUtil.emptyIfNull(desc));
            valueView.setText(StringUtil.emptyIfNull(detail.getDescribe()));
        }

        boolean hasScoredQuestion = false;

        // 分数选项数据(先更新数据)
        List<Question> questions = detail.getQuestions();
        if (questions != null) {
            // 有提交的问题
            for (Question question : questions) {
                String qType = question.getType();
                // Only questions of type "8" feed the scoring and image lists. Other questions are
                // only displayed.
                if (!"8".equals(qType)) {
                    continue;
                }
                hasScoredQuestion = true;

                // 需要批改的问题列表
                if (Utility.isNotEmpty(question.getAnswers())) {
                    // Only the first answer of each question is examined.
                    AnswerItem answerItem = question.getAnswers().get(0);
                    // Answers whose status is not the ENABLED flag value count as still needing a
                    // score. A score already in answerMap is copied back, so if answerMap holds
                    // {42: 3}, question 42 shows 3 again after a reload.
                    if (!String.valueOf(Constants.ToggleFlag.ENABLED).equals(answerItem.getStatus())) {
                        scoredQuestions.add(question);
                        // 取批改的结果
                        Integer score = answerMap.get(question.getId());
                        if (score != null) {
                            answerItem.setScore(score);
                        }
                    }
                    // 含有图片的问题列表
                    List<Media> medias = answerItem.getMedias();
                    List<Media> photo = null;
                    if (Utility.isNotEmpty(medias)) {
                        photo = new ArrayList<Media>();
                        for (Media media : medias) {
                            if ("photo".equals(media.getType())) {
                                photo.add(media);
                            }
                        }
                    }
                    if (Utility.isNotEmpty(photo)) {
                        mediaQuestions.add(question);
                    }
                }
            }
        }

        // 显示/隐藏批改按钮
        ViewUtil.setVisibilityIfNotNull(rightButton, !hasFlag && hasScoredQuestion);
        // 更新列表所有数据
        PraxisAdapter ada = ensureAdapter();
        ada.setShowAnswer(true);
        ada.setJoinFlag(true);
        ada.setType(detail.getType());
        // The adapter gets the full question list, not only the scored ones.
        ada.setData(detail.getQuestions());
        ada.notifyDataSetChanged();
    }

    protected int popFragment() {
        return R.layout.pref_sub_list_view;
    }

    private void finishActivity() {
        // Inflated against listView only for layout params. addHeaderView below attaches it as a
        // non-selectable header.
        View fakeTitle = LayoutInflater.from(getActivity()).inflate(R.layout.praxis_rank_title, listView, false);
        headerItem = fakeTitle.findViewById(R.id.item);
        headerItem.setVisibility(View.GONE);
        titleView = (TextView) fakeTitle.findViewById(R.id.title);
        valueView = (TextView) fakeTitle.findViewById(R.id.value);

        fakeTitle.findViewById(R.id.arrow).setVisibility(View.GONE);
        listView.addHeaderView(fakeTitle, listView, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Skips the result if the fragment is no longer attached, since the handling touches the
        // adapter and starts requests.
        if (!isAdded()) {
            return;
        }

        if (Activity.RESULT_OK == resultCode && data != null) {
            switch (requestCode) {
                // Result from the image screen started in onImageClick. The list is emptied and
                // reloaded, but answerMap is kept, so bindDetail reapplies the scores entered so
                // far.
                case 102:
                    PraxisAdapter adapter = ensureAdapter();
                    adapter.setData(null);
                    loadData();
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Deleting is not supported on this screen, so the callback does nothing.
     */
    @Override
    public void onItemDelete(Question question) {
    }

    @Override
    public void onItemClick4(Question question, int position) {
        if (question == null) {
            return;
        }
        // The question is handed over as JSON with its list position, and the detail screen is
        // told to show correction data.
        String json = question.toJson();
        Intent intent = PraxisQuestionDetail.createIntent(getActivity(), json, position);
        PraxisQuestionDetail.putDisplayCorrect(intent, true);
        startActivity(intent);
    }

    @Override
    public void onScoreChanged(String fragName, long questionId, int result) {
        // An id of 0 cannot match a question and is ignored.
        if (questionId == 0) {
            return;
        }
        // Updates the score in the displayed item so the row reflects it without a rebind. Only
        // the first item with a matching id is changed.
        List<Question> questions = ensureAdapter().getItems();
        for (Question question : questions) {
            if (question.getId() != null && question.getId() == questionId) {
                // 更新分数
                if (Utility.isNotEmpty(question.getAnswers())) {
                    question.getAnswers().get(0).setScore(result);
                }
                break;
            }
        }
        // 更新评分结果
        Map<Long, Integer> map = answerMap;
        // A negative result clears the score. For example, 5 then -1 for question 12 leaves no
        // entry for 12, which counts against the completeness check in onClick.
        if (result >= 0) {
            map.put(questionId, result);
        } else {
            if (map.containsKey(questionId)) {
                map.remove(questionId);
            }
        }
    }

    @Override
    public void onImageClick(int position, List<Media> imageMedias, Long answerId) {
        // Empty before any detail has loaded, or when no scored question has a photo.
        if (Utility.isEmpty(mediaQuestions)) {
            return;
        }

        Type type = new TypeToken<List<Question>>() {
        }.getType();
        String json = GsonUtil.getGson().toJson(mediaQuestions, type);
        if (StringUtil.isEmpty(json)) {
            return;
        }

        // praxisDetail is non-null here, because mediaQuestions is only filled by bindDetail after
        // a detail has been stored. Request code 102 triggers the reload in onActivityResult.
        startActivityForResult(NormalActivity.createPraxisImageIntent(getActivity(),
                subTitle, contactId, position, praxisDetail.getId(), answerId, json), 102);
    }

    @Override
    public void onImageClick(Question question) {
        // Questions without an id are not opened.
        if (null != question && null != question.getId()) {
            Intent intent = NormalActivity.createPraxisQuestionIntent(getActivity(), question.toJson());
            startActivity(intent);
        }
    }

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
        if (!isAdded()) {
            return;
        }

        // Only the two request ids below are handled; each one dismisses the progress indicator.
        final int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 4358: {
                dismissProgress();
                PraxisResp praxisResp = (PraxisResp) response.getData();
                // A code of 1 counts as success. Any other code, or a null body, falls through to
                // the error message below.
                if (praxisResp != null && praxisResp.getCode() == 1) {
                    praxisDetail = praxisResp.getPraxis();
                    bindDetail(praxisDetail);
                    return;
                }
                break;
            }

            case 4357: {
                dismissProgress();
                BaseResp praxisResp = (BaseResp) response.getData();
                if (praxisResp != null && praxisResp.getCode() == 1) {
                    // Success hands an empty OK result back to the caller and closes the screen.
                    setResultAndFinish(new Intent());
                    return;
                }
                break;
            }

            default:
                // Responses to other requests are ignored without a message.
                return;
        }

        // Reached only by the failure paths of the two handled requests.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    private PushContent buildSubmission() {
        Map<Long, Integer> answers = answerMap;
        // With nothing scored, no request is built.
        if (answers == null || answers.isEmpty()) {
            return null;
        }

        PushContent parent = praxisDetail;
        if (parent == null) {
            return null;
        }

        PushContent content = new PushContent();
        // The submission reuses the loaded praxis id and carries only the scored questions.
        content.setId(parent.getId());

        List<Question> questions = new ArrayList<Question>();

        // One question per map entry, in HashMap order, which is unspecified. Each question holds
        // a single student record for contactId with its score.
        for (Map.Entry<Long, Integer> e : answers.entrySet()) {
            Question question = new Question();
            long qId = e.getKey();
            int score = e.getValue();

            question.setId(qId);

            Question.StudentRecord record = new Question.StudentRecord();
            record.setUserId(contactId);
            record.setScore(score);

            List<Question.StudentRecord> studentRecords = new ArrayList<Question.StudentRecord>();
            studentRecords.add(record);

            question.setStudentRecords(studentRecords);

            questions.add(question);
        }
        content.setQuestions(questions);

        return content;
    }

    private PraxisAdapter ensureAdapter() {
        if (adapter == null) {
            // Constructed once and reused; the score and image callbacks go back to this fragment.
            adapter = new PraxisAdapter(getActivity(), false, true, false, this, null);
            adapter.setScoreListener((PraxisScoreBar.ScoreListener) this);
            adapter.setItemImgClickListener((QuestionAnswerMediaValueView.ImageItemClickListener) this);
            adapter.setCorrectEnable(true);
        }
        return adapter;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                // Back is routed through the activity so its normal back handling applies.
                getActivity().onBackPressed();
                break;

            case R.id.title_right_img_btn:
                // 校验分数是否选完,并提交
                int size = scoredQuestions.size();
                if (answerMap.size() < size) {
                    showUncorrectDialog();
                    return;
                }
                submit();
                break;
        }
    }
}
