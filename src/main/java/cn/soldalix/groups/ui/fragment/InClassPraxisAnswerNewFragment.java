/*
 * Shows one in-class practice exercise to a student, collects the answers and submits them.
 * onCreate reads the message and group from the arguments, and onActivityCreated requests the
 * exercise. Each PraxisResp goes through bindPraxisData. A submitted exercise is shown read-only
 * with its analysis. Otherwise PraxisView's callbacks are wired into optionSelectMap, keyed by
 * question id, and the chronometer starts. Submitting builds a PushContent with buildSubmitData
 * and uploads local images through RelationLoader before sending. A successful submit reloads the
 * exercise, and each bind broadcasts the submit status with the list position.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.VcMemberManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.AnswerStatsResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.PraxisResp;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.data.User;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.adapter.PraxisSortAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.CompletionInputView;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.ui.view.PraxisAnswerResultNewView;
import cn.soldalix.groups.ui.view.PraxisOptionsView;
import cn.soldalix.groups.ui.view.PraxisSingleImageView;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.ui.view.QuestionAnswerMediaView;
import cn.soldalix.groups.ui.view.praxismatch.PraxisMatchView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.RelationLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.blur.BlurTransformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the listener for PraxisView, its option, media, completion, match and text-sort parts,
 * the RelationLoader upload and the result view, so every answer change lands in this one object.
 * Several of these callbacks are left empty. Only the ones that write optionSelectMap or handle
 * images do any work.
 */
@FragmentName("InClassPraxisAnswerNewFragment")
public class InClassPraxisAnswerNewFragment extends BaseFragment implements View.OnClickListener,
        PraxisOptionsView.OptionSelectListener,QuestionAnswerMediaView.AnswerMediaListener, AbsListView.OnScrollListener, CompletionInputView.CompletionInputListener, Handler.Callback, PraxisSingleImageView.ImageClickListener, PraxisMatchView.PraxisMatchListener, PraxisView.TextSortListener, RelationLoader.ResultCallback, PraxisAnswerResultNewView.EvaluateClickListener {
    /**
     * 题目
     */
    protected PushContent praxisData;
    /**
     * 选择的答案
     */
    private HashMap<String, List<AnswerItem>> optionSelectMap;
    /**
     * 消息id
     */
    private String msgId;
    /**
     * 群组编号
     */
    private String groupNumber;
    /**
     * 父id
     */
    private String parentId;
    /**
     * 题目
     */
    private Question firstQuestion;
    /**
     * 显示结果
     */
    private boolean showResultFlag;
    /**
     * 显示解析
     */
    private boolean analysisVisible = true;
    /**
     * 已经提交
     */
    protected Boolean joinFlag;
    /**
     * Holds the PushContent built by the last submitAnswers call. It must outlive the upload
     * because onResultsLoaded rewrites its media file ids and then submits it. When it is null,
     * that callback returns without sending anything.
     */
    private PushContent submitData;
    //所有问题
    private List<Question> questions;
    // 背景图片
    private ImageView answerBgView;
    // 展开切换的小箭头
    private ImageView expandIconView;
    /**
     * Row that toggles the analysis section. Its click is handled in onClick, and setAnswerShown
     * hides or shows it together with the analysis.
     */
    private View expandRootView;
    /**
     * Container for the right answer, explanation, match and text-sort views. refreshResultViews
     * makes it visible and the collapse branch of onClick hides it.
     */
    private View resultAnalysisView;
    private View rightAnswerView;
    /**
     * Both web views start with the hint string loaded in onViewCreated. They receive the real
     * right-answer and explanation HTML from refreshResultViews only once joinFlag is true.
     */
    private MGWebView rightAnswerWebView;
    private View answerView;
    private MGWebView answerWebView;
    private TextView answerTipView;
    /**
     * The match and text-sort views come from these stubs. A ViewStub can be inflated only once
     * and leaves the hierarchy afterwards, so the inflated views are kept in fields and the stubs
     * are used only while the fields are null.
     */
    private ViewStub matchViewStub;
    private PraxisMatchView matchView;
    private ViewStub textSortViewStub;
    private RecyclerView textSortView;
    /**
     * Created on the first refreshResultViews for a text-sort question and reused on later calls,
     * so it keeps the option list it was first built with.
     */
    private PraxisSortAdapter textSortAdapter;
    // 滚动视图
    private ScrollView scrollView;
    /**
     * Confirmation dialog shown when only some questions are answered. It is kept so onDestroyView
     * can dismiss it and drop the reference.
     */
    private MessageDialog tipDialog;
    // 输入状态的视图
    private PraxisView praxisView;
    // 答案解析
    private PraxisAnswerResultNewView resultView;
    //计时器
    private Chronometer timer;
    //用时
    private long elapsedSeconds = 1;
    /**
     * Passed on to the evaluate screen opened by onEvaluate.
     */
    private String gradeName;
    /**
     * List position from the arguments, -1 when absent. It goes into the submit-status broadcast
     * and to PainterManager after a successful submit.
     */
    private int position;
    /**
     * 是否为挑战模式
     */
    private boolean challengerMode;

    private int getLayoutId() {
        return R.layout.in_class_praxis_answer_new;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * Looks up all views and sets their starting state. Fragments get this call before
     * onActivityCreated, so every view that setAnswerShown and bindPraxisData touch already exists
     * when the first setting or response arrives.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        praxisView = (PraxisView) view.findViewById(R.id.praxis_view);
        praxisView.setFromVc(true);
        //设置背景
        praxisView.setBackgroundResource(R.color.bg_vc_item_color);
        answerBgView = ((ImageView) view.findViewById(R.id.bg_praxis_answer));
        expandIconView = (ImageView) view.findViewById(R.id.expend_open);
        resultAnalysisView = view.findViewById(R.id.result_analysis_view);
        rightAnswerView = view.findViewById(R.id.right_answer_view);
        answerView = view.findViewById(R.id.answer_view);
        rightAnswerWebView = (MGWebView) view.findViewById(R.id.right_answer);
        answerWebView = (MGWebView) view.findViewById(R.id.answer_web_view);
        Utility.loadHtml(answerWebView, getString(R.string.vc_answer_hint), Constants.PRAXIS_CLASS_PATH);
        Utility.loadHtml(rightAnswerWebView, getString(R.string.vc_answer_hint), Constants.PRAXIS_CLASS_PATH);
        // Clearing the web view's own color to transparent first means the color resource set next
        // is what shows behind the HTML.
        rightAnswerWebView.setBackgroundColor(0);
        rightAnswerWebView.setBackgroundResource(R.color.bg_vc_answers_result_color);
        answerWebView.setBackgroundColor(0);
        answerWebView.setBackgroundResource(R.color.bg_vc_answers_result_color);
        answerTipView = (TextView) view.findViewById(R.id.answer_tip);
        matchViewStub = (ViewStub) view.findViewById(R.id.right_answer_match_view_stub);
        // onDestroyView nulls matchView, so a re-created view inflates its own fresh stub. If the
        // field were still set, the new stub would stay uninflated.
        if (matchView == null) {
            if (matchViewStub != null) {
                matchView = ((PraxisMatchView) matchViewStub.inflate().findViewById(R.id.match_view));
            }
        }
        textSortViewStub = (ViewStub) view.findViewById(R.id.right_answer_text_sort_view_stub);
        if (textSortView == null) {
            if (textSortViewStub != null) {
                textSortView = ((RecyclerView) textSortViewStub.inflate().findViewById(R.id.text_sort_view));
            }
        }
        resultView = (PraxisAnswerResultNewView) view.findViewById(R.id.praxis_new_result);
        resultView.setFromVc(true);
        // onCreate has already run by now, so the result view gets the challenger flag read from
        // the arguments.
        resultView.setIsChallengerMode(challengerMode);
        //设置展开收起控件
        expandRootView = view.findViewById(R.id.expand_root_view);
        expandAnswerView = ((TextView) (view.findViewById(R.id.expand_answer)));
        expandRootView.setOnClickListener(this);
        timer = ((Chronometer) view.findViewById(R.id.timer));
    }

    /**
     * Reads every identifier from the arguments, so the fragment must be created with a Bundle.
     * position defaults to -1 and challenger mode to false when their keys are missing.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        gradeName = args.getString("grade_name");
        onlineUserIds = args.getStringArrayList("userId");
        groupNumber = args.getString("group_number");
        parentId = args.getString("parent_id");
        msgId = args.getString("msg_id");
        position = args.getInt("position", -1);
        challengerMode = args.getBoolean("isChallengerMode");
    }

    /**
     * User ids from the "userId" argument. They are forwarded to the evaluate screen as the online
     * users.
     */
    private ArrayList<String> onlineUserIds;

    /**
     * Turns the tapped result entry into a User, flagged when the entry has children, and opens
     * the publish-evaluate screen for it. Request code 2 is matched in onActivityResult, which
     * hands that result to the base class.
     */
    @Override
    public void onEvaluate(AnswerStatsResp.AnswerItem answerItem) {
        User user = User.transform(answerItem, Utility.isNotEmpty(answerItem.getChildren()));
        Intent intent = NormalActivity.newPublishEvaluateIntent((Context) getActivity(), "", gradeName, groupNumber, "1005", (ArrayList) null, (ArrayList) null);
        intent.putExtra("data", user);
        intent.putExtra("vc_online_users", onlineUserIds);
        intent.putExtra("from_vc", true);
        startActivityForResult(intent, 2);
    }

    //构建题型map
    private void buildQuestionTypeMap() {
        // Keys are question ids as strings, the same form optionSelectMap uses, so popFragment can
        // look up the type of an answered entry. Only top-level questions get an entry; an id with
        // no entry is counted by popFragment as answered. A null or empty list leaves the previous
        // map in place.
        if (questions == null || questions.isEmpty()) {
            return;
        }
        questionTypeMap = new HashMap<String, String>();
        for (Question question : questions) {
            questionTypeMap.put(String.valueOf(question.getId()), question.getType());
        }
    }

    /**
     * Starts the exercise request first, then reads local settings while it is in flight. The
     * activity config comes from the group's message record and falls back to the class tree
     * record when that is empty.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestPraxisDetail(true);
        String configString = ContentQueries.ContentRecord.getContent(getActivity(), MessageManager.buildMessageUri(groupNumber),
                parentId, getCurrentUserId());
        if (StringUtils.isEmpty(configString)) {
            configString = ContentQueries.ContentRecord.getContent(getActivity(), ClassTreeContract.McUris.mcSUri,
                    parentId, getCurrentUserId());
        }
        // A stored "0" for this setting hides the analysis at once, and any other value leaves it
        // as it is. When no record exists, the setting is requested from the server instead.
        // onResponse hides the analysis on the same "0" value in a CategoryResp.
        ContentQueries.MessageExt findByType = ContentQueries.MessageExt.findByType(getActivity(), "m_classroom_show_expain", getCurrentUserId());
        if (findByType != null && "0".equals(findByType.getObj())) {
            analysisHidden = true;
            setAnswerShown(false);
        }
        if (findByType == null) {
            new VcMemberManager(getAppContext()).loadSettings(ContentQueries.GroupInfo2.getPIdByNumberInUser(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId())
                    , new String[]{"m_classroom_show_expain"}, new WeakRefResponseListener(this));
        }
        //判断是否需要设置背景图片
        findByType = ContentQueries.MessageExt.findByType(getActivity(), "m_classroom_question_background", getCurrentUserId());
        // The background is drawn only when a config exists, the background setting is "1" and the
        // parsed config names an image. Glide loads the full URL into answerBgView center-cropped
        // and blurred, shows white while loading or on error, and keeps the source data in its
        // disk cache.
        if (StringUtils.isNotEmpty(configString) && findByType != null && "1".equals(findByType.getObj())) {
            ActivityData parse = ActivityData.parse(configString);
            String background = parse.getBackground();
            if (StringUtils.isNotEmpty(background)) {
                com.bumptech.glide.RequestBuilder<Drawable> mRequestBuilder = com.bumptech.glide.Glide.with(getActivity()).load(UrlHelper.ApiUrls.getFullUrl(background));
                com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions();
                options.centerCrop().placeholder(R.color.white).error(R.drawable.white);
                mRequestBuilder.apply(options).apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new com.bumptech.glide.load.MultiTransformation<android.graphics.Bitmap>(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new BlurTransformation(23, 4))).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)).into(answerBgView);
            }
        }
    }

    /**
     * Binds the cached exercise first, if its response code is 1, so something appears without
     * waiting for the server. It then asks the server again. The cache key is built from the user
     * and the message id alone.
     */
    private void fetchAnswerResult() {
        String userId = getCurrentUserId();
        String key = PraxisRequestService.buildFileKey(userId, null, null, msgId, null, null, null, null, null, null, null);
        PraxisResp resp = Utility.readCacheFile(getActivity(), userId, key, PraxisResp.class);
        if (resp != null && resp.getCode() == 1) {
            bindPraxisData(resp.getPraxis());
        }
        requestPraxisDetail(true);
    }

    /**
     * ensureHandler runs before every request made here. The flag only decides whether the
     * business type string is passed, and both callers pass true. Replies come back through a
     * WeakRefResponseListener wrapping this fragment.
     */
    private void requestPraxisDetail(boolean needRequestSubmitData) {
        ensureHandler();
        PraxisRequestService praxisRequestService = new PraxisRequestService(getActivity().getApplicationContext());
        praxisRequestService.getPraxisInfo(getCurrentUserId(), msgId, null, needRequestSubmitData ? "1073" : null, true, new WeakRefResponseListener(this));
    }

    /**
     * Frees objects tied to the view, since the fragment can outlive its view and create it again.
     * Nulling matchView and textSortView makes the next onViewCreated inflate the new stubs.
     * optionSelectMap is dropped, so unsaved answers are not kept, while mediaInfoMap is only
     * emptied.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (resultView != null) {
            resultView.releaseSingleViews();
        }
        if (praxisView != null) {
            praxisView.release();
        }
        matchView = null;
        textSortView = null;
        if (tipDialog != null) {
            if (tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
            tipDialog = null;
        }

        if (optionSelectMap != null) {
            optionSelectMap.clear();
            optionSelectMap = null;
        }
        if (mediaInfoMap != null) {
            mediaInfoMap.clear();
        }
        dismissProgress();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Saves the current answers as a draft for this message before leaving. The first time
            // a record is inserted, and later visits update it. When buildSubmitData returns null
            // (no message id, or recorded answers that build no question), the screen closes
            // without saving.
            case R.id.title_left_img_btn:
                if (praxisData != null){
                    ContentQueries.MessageContentRecord messageContentRecord = ContentQueries.MessageContentRecord.findByMsgId(getActivity(), getCurrentUserId(), msgId);
                    PushContent data = buildSubmitData();
                    if (data == null) {
                        getActivity().onBackPressed();
                        return;
                    }
                    if (messageContentRecord == null){
                        ContentQueries.MessageContentRecord.insertMessage(getActivity(), msgId, String.valueOf(praxisData.getId()), data.toJson(), getCurrentUserId());
                    }else{
                        ContentQueries.MessageContentRecord.updateContent(getActivity(), msgId, data.toJson(), getCurrentUserId());
                    }
                }
                getActivity().onBackPressed();
                KeyboardUtils.hideSoftInput(getActivity(), getView());
                break;
            // Does nothing until the exercise has loaded. popFragment then checks how many
            // questions are answered before submitting.
            case R.id.submit:
                if (questions == null || questions.isEmpty()) {
                    return;
                }
                popFragment();
                break;
            // The toggle state lives in analysisVisible. Expanding rebuilds the result views. The
            // scroll is posted so it runs after the newly visible section has been laid out,
            // landing at the bottom.
            case R.id.expand_root_view:
                if (analysisVisible) {
                    //收起
                    resultAnalysisView.setVisibility(View.GONE);
                    expandIconView.setImageResource(R.drawable.ic_vc_answer_open);
                    analysisVisible = false;
                } else {
                    //展开
                    refreshResultViews();
                    analysisVisible = true;
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Decides how to submit. Equal counts submit at once, zero answers show a toast, and a partial
     * count asks for confirmation first. Example: two plain questions and one with three
     * sub-questions give a questionCount of 5. Four counted answers open the dialog, and its OK
     * button runs submitAnswers.
     */
    protected void popFragment() {
        KeyboardUtils.hideSoftInput(getActivity(), getView());
        // Answers are counted against the questions to answer: the sub-questions of a question
        // that has them, otherwise the question itself.
        int questionCount = 0;
        for (Question question : questions) {
            List<Question> children = question.getQuestions();
            questionCount += children != null && !children.isEmpty() ? children.size() : 1;
        }
        int answerItemCount = 0;
        if (optionSelectMap != null && !optionSelectMap.isEmpty()) {
            Set<Map.Entry<String, List<AnswerItem>>> entrySet = optionSelectMap.entrySet();
            Iterator<Map.Entry<String, List<AnswerItem>>> iterator = entrySet.iterator();
            String questionId;
            while (iterator.hasNext()) {
                Map.Entry<String, List<AnswerItem>> entry = iterator.next();
                questionId = entry.getKey();
                String questionType = null;
                if (questionTypeMap != null && questionTypeMap.containsKey(questionId)){
                    questionType = questionTypeMap.get(questionId);
                }
                // For these types an entry counts only if some item has display text or any media.
                // The loop stops at the first such item, so each entry adds at most one. Type 15
                // needs a non-empty list. Every other type, including ids with no known type,
                // counts just by being present.
                if ("12".equals(questionType) || "9".equals(questionType) || "8".equals(questionType)) {
                    List<AnswerItem> answerItems = entry.getValue();
                    if (answerItems == null || answerItems.isEmpty()) {
                        continue;
                    }
                    for (AnswerItem answerItem : answerItems) {
                        if (!StringUtils.isEmpty(answerItem.getDisplayContent())) {
                            answerItemCount++;
                            break;
                        }
                        if (answerItem.getMedias() != null && !answerItem.getMedias().isEmpty()) {
                            answerItemCount++;
                            break;
                        }
                    }
                } else if ("15".equals(questionType)){
                    List<AnswerItem> answerItems = entry.getValue();
                    if (answerItems == null || answerItems.isEmpty()) {
                        continue;
                    }
                    answerItemCount++;
                } else {
                    answerItemCount++;
                }
            }
        }
        if (answerItemCount != questionCount) {
            if (answerItemCount == 0) {
                showShortToast(getString(R.string.teacher_development_archive_input, getString(R.string.answer)));
            } else {
                String message = getString(R.string.submit_question);
                tipDialog = UIAction.createCommonDialog(getActivity());
                tipDialog.setTitle(R.string.tip);
                tipDialog.setMessage(message);
                tipDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
                tipDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        submitAnswers();
                    }
                });
                tipDialog.show();
            }
        } else {
            submitAnswers();
        }
    }

    /**
     * Stops the clock before building the submission, so the elapsedSeconds written into the data
     * is the full answering time. The timer label shows that final time. Nothing is sent when
     * buildSubmitData returns null.
     */
    private void submitAnswers() {
        stopTimer();
        if (timer != null){
            timer.setText(StringUtils.toDisplayText(TimeFormatUtil.formatDurationSeconds(elapsedSeconds)));
        }
        submitData = buildSubmitData();
        if (submitData == null) {
            return;
        }
        showLoadingWithId(R.string.submitting_data, true);
        // Collects every media file id that names an existing local file, from sub-question
        // answers and from the question's own answers. Keys and values are the same path, and
        // duplicates are skipped. Ids that do not name an existing file are sent as they are.
        HashMap<String, String> imagePaths = new HashMap<>();
        List<Question> questions = submitData.getQuestions();
        if (questions != null && !questions.isEmpty()) {
            for (Question question : questions) {
                List<Question> children = question.getQuestions();
                if (children != null && !children.isEmpty()) {
                    for (Question child : children) {
                        List<AnswerItem> answerItems = child.getOptions();
                        if (answerItems != null && !answerItems.isEmpty()) {
                            for (AnswerItem answerItem : answerItems) {
                                List<Media> medias = answerItem.getMedias();
                                if (medias != null && !medias.isEmpty()) {
                                    for (Media media : medias) {
                                        String fileId = media.getFileId();
                                        if (new File(fileId).exists() && !imagePaths.containsKey(fileId)) {
                                            imagePaths.put(fileId, fileId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                List<AnswerItem> answerItems = question.getOptions();
                if (answerItems != null && !answerItems.isEmpty()) {
                    for (AnswerItem answerItem : answerItems) {
                        List<Media> medias = answerItem.getMedias();
                        if (medias != null && !medias.isEmpty()) {
                            for (Media media : medias) {
                                String fileId = media.getFileId();
                                if (new File(fileId).exists() && !imagePaths.containsKey(fileId)) {
                                    imagePaths.put(fileId, fileId);
                                }
                            }
                        }
                    }
                }
            }
        }
        // With no local files the answers go out directly. Otherwise the upload runs first, and
        // onResultsLoaded sends the answers with a different business type string.
        if (imagePaths.isEmpty()) {
            ensureHandler();
            PraxisRequestService praxisRequestService = new PraxisRequestService(getActivity().getApplicationContext());
            praxisRequestService.submitPraxis(getActivity(), getCurrentUserId(), msgId, "1047", groupNumber, showResultFlag, submitData, new WeakRefResponseListener(this));
        } else {
            uploadImages(imagePaths);
        }
    }

    /**
     * 答案结果
     */
    private void refreshResultViews() {
        // Reads firstQuestion, so it must only run after bindPraxisData has set it. The
        // right-answer block is hidden when there is no right-answer text, except for types 16 and
        // 17, whose answer is drawn by the match or sort view below. The HTML replaces the hint
        // text only once joinFlag is true.
        String questionType = firstQuestion.getType();
        if (StringUtils.isEmpty(firstQuestion.getRightAnswer())
                && !"16".equals(questionType) && !"17".equals(questionType)) {
            rightAnswerView.setVisibility(View.GONE);
        } else {
            rightAnswerView.setVisibility(View.VISIBLE);
            if (joinFlag != null && joinFlag) {
                Utility.loadHtml(rightAnswerWebView, firstQuestion.getRightAnswer(), Constants.PRAXIS_CLASS_PATH);
            }
        }

        if (StringUtils.isEmpty(firstQuestion.getExplain())) {
            answerView.setVisibility(View.GONE);
        } else {
            answerView.setVisibility(View.VISIBLE);
            if (joinFlag != null && joinFlag) {
                Utility.loadHtml(answerWebView, firstQuestion.getExplain(), Constants.PRAXIS_CLASS_PATH);
            }
        }

        //匹配
        if ("16".equals(questionType) && matchView != null){
            if (firstQuestion != null){
                matchView.setAnalysis(true);
                matchView.setVisibility(View.VISIBLE);
                matchView.bindData(firstQuestion, String.valueOf(firstQuestion.getId()));
            }else{
                matchView.setVisibility(View.GONE);
            }
        }else if (matchView != null){
            matchView.setVisibility(View.GONE);
        }

        //文字排序
        if ("17".equals(questionType) && textSortView != null){
            List<AnswerItem> options = firstQuestion.getOptions();
            if (options != null && !options.isEmpty()){
                textSortView.setLayoutManager(new LinearLayoutManager(getActivity()));
                Collections.sort(options, new TextSortComparator());

                if (textSortAdapter == null){
                    textSortAdapter = new PraxisSortAdapter(options);
                }
                textSortView.setAdapter(textSortAdapter);
            }
        }else if (textSortView != null){
            textSortView.setVisibility(View.GONE);
        }

        // Only the label above the answer changes for type 12. The HTML under it is loaded the
        // same way.
        if ("12".equals(questionType)){
            answerTipView.setText(R.string.praxis_right_answer_text);
        }else{
            answerTipView.setText(R.string.praxis_right_answer);
        }

        // Ends in the expanded state with the close icon. The collapse branch in onClick reverses
        // both.
        expandIconView.setImageResource(R.drawable.ic_vc_answer_close);
        resultAnalysisView.setVisibility(View.VISIBLE);
    }

    /**
     * Orders options by ascending sort value. A pair compares as equal when either value is null.
     */
    private class TextSortComparator implements Comparator<AnswerItem> {
        @Override
        public int compare(AnswerItem doc1, AnswerItem doc2) {
            // 按排序号排序
            if (doc1.getSort() != null && doc2.getSort() != null) {
                return doc1.getSort().compareTo(doc2.getSort());
            }
            return 0;
        }
    }

    /**
     * Where a loaded exercise takes effect, called for the cached copy and for each successful
     * response. The list must hold at least one question, because the first one is bound into
     * praxisView.
     */
    private void bindPraxisData(PushContent praxisContent) {
        ArrayList<String> questionType2;
        if (praxisContent == null) {
            return;
        }

        praxisData = praxisContent;
        buildQuestionTypeMap();
        if (praxisContent.getQuestions() != null && !praxisContent.getQuestions().isEmpty()) {
            firstQuestion = praxisContent.getQuestions().get(0);
        }
        questions = praxisContent.getQuestions();
        joinFlag = praxisContent.isJoinFlag();
        Question question = praxisContent.getQuestions().get(0);
        praxisView.setJoinFlag(joinFlag);
        // Submitted exercises are read-only. The clock stops and shows the stored spend time, and
        // every answer listener is removed so no change reaches optionSelectMap. The expand text
        // appears unless the setting hid the analysis, and results are drawn only when answerShown
        // is set.
        if (joinFlag) {
            stopTimer();
            timer.setText(firstQuestion.getSpendTime());
            praxisView.setIsTeacher(false);
            questionType2 = null;
            praxisView.setOptionSelectListener(null);
            praxisView.setAnswerListener(null);
            praxisView.setSingleImageListener(null);
            praxisView.setCompletionInputListener(null);
            praxisView.setPraxisMatchListener(null);
            praxisView.setPraxisTextSorttListener(null);
            praxisView.bindQuestion(-1, question, false, false, false, null, null, questionType2, 0);
            if (!analysisHidden) {
                expandAnswerView.setVisibility(View.VISIBLE);
            }
            if (answerShown) {
                refreshResultViews();
            }
        } else {
            // Unsubmitted exercises start the clock and get a fresh, empty optionSelectMap, so
            // each rebind discards earlier answers. The map is set both before and after
            // bindQuestion, so praxisView holds it while binding and again afterwards.
            finishActivity();
            optionSelectMap = new HashMap<String, List<AnswerItem>>();
            //设置选项可以拖动
            praxisView.setShowDragView(true);
            // 不显示音频视图
            praxisView.setShowAudioView(false);
            questionType2 = null;
            praxisView.setOptionSelectListener(this);
            praxisView.setAnswerListener(this);
            praxisView.setSingleImageListener(this);
            praxisView.setOptionSelectMap(optionSelectMap);
            praxisView.setCompletionInputListener(this);
            praxisView.setPraxisMatchListener(this);
            praxisView.setPraxisTextSorttListener(this);
            praxisView.bindQuestion(-1, question, false, false, false, null, null, questionType2, 0);
            praxisView.setOptionSelectMap(optionSelectMap);
        }
        //广播题目的提交状态
        Intent intent = new Intent("cn.soldalix.classtree.action.PRAXIS_HAS_SUBMITED");
        intent.putExtra("position", position);
        intent.putExtra("extra_has_join", joinFlag);
        getActivity().sendBroadcast(intent);
    }

    //开始计时
    protected void finishActivity() {
        if (timer != null) {
            timer.start();
        }
    }

    //停止定时器
    protected void stopTimer(){
        // Without a timer, elapsedSeconds keeps its earlier value, which starts at 1.
        // buildSubmitData writes that value as the spend time.
        if (timer != null){
            timer.stop();//停止Timer
            // Integer division truncates. For example, 125,800 ms since the base gives 125
            // seconds. The base is then set back by the measured seconds, so a later stop still
            // counts from the same start.
            elapsedSeconds = (SystemClock.elapsedRealtime() - timer.getBase()) / 1000;
            timer.setBase(SystemClock.elapsedRealtime() - elapsedSeconds * 1000);//初始化Chronometer
        }
    }

    /**
     * Returns false, so any message sent through this callback is left to the Handler's own
     * handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void onResponse(Response response) {
        // Ignores replies once the fragment is detached, because the handlers below use views and
        // getActivity.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // An exercise reply with code 1 is bound and the method returns. A failed one falls
            // through to showResponseMessage after the switch.
            case 4355:
                PraxisResp resp = (PraxisResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    bindPraxisData(resp.getPraxis());
                    return;
                }
                break;
            // Submission reply. The progress dialog opened by submitAnswers closes first. On
            // success, PainterManager receives the parent id and position, and the exercise is
            // loaded again from cache and server so it is bound anew.
            case 4353:
                dismissProgress();
                MessageResp r = (MessageResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    PainterManager painterManager = PainterManager.getInstance(getActivity());
                    painterManager.sendQuestionInfo(parentId, position);
                    fetchAnswerResult();
                    return;
                }
                break;
            // Settings reply. Only a first entry of "0" hides the analysis. Every path returns
            // here, so no response message is shown for it.
            case 7433:
                CategoryResp categoryResp = (CategoryResp) response.getData();
                if (categoryResp == null || categoryResp.getCode() != 1) {
                    return;
                }
                List<MetaData> metaDatas = categoryResp.getMetaDatas();
                if (Utility.isNotEmpty(metaDatas)) {
                    MetaData metaData = metaDatas.get(0);
                    if (metaData != null) {
                        String obj = metaData.getObj();
                        if ("0".equals(obj)) {
                            analysisHidden = true;
                            setAnswerShown(false);
                        }
                    }
                }
                return;
            // Unknown ids go to the base class and skip the message shown below.
            default:
                super.onResponse(response);
                return;

        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * Closes the progress dialog as well as showing the toast, in case a submit was running.
     */
    @Override
    public void onFailed() {
        showShortToast(R.string.action_failed);
        dismissProgress();
    }

    /**
     * Receives upload results keyed by local path. Each media whose file id is still an existing
     * local file and has a result gets the uploaded file's id in its place, in sub-question and
     * question answers alike; all others keep their value. The answers are then submitted even
     * when the map is null or empty.
     */
    @Override
    public void onResultsLoaded(HashMap<String, FileResp.FileInfo> results) {
        mediaInfoMap = results;
        if (submitData == null) {
            return;
        }
        if (mediaInfoMap != null && !mediaInfoMap.isEmpty()) {
            List<Question> questions = submitData.getQuestions();
            if (questions != null && !questions.isEmpty()) {
                for (Question question : questions) {
                    List<Question> children = question.getQuestions();
                    if (children != null && !children.isEmpty()) {
                        for (Question child : children) {
                            List<AnswerItem> answerItems = child.getOptions();
                            if (answerItems != null && !answerItems.isEmpty()) {
                                for (AnswerItem answerItem : answerItems) {
                                    List<Media> medias = answerItem.getMedias();
                                    if (medias != null && !medias.isEmpty()) {
                                        for (Media media : medias) {
                                            String path = media.getFileId();
                                            if (new File(path).exists()) {
                                                if (mediaInfoMap.containsKey(path) && mediaInfoMap.get(path) != null) {
                                                    String id = mediaInfoMap.get(path).getId();
                                                    media.setFileId(id);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    List<AnswerItem> answerItems = question.getOptions();
                    if (answerItems != null && !answerItems.isEmpty()) {
                        for (AnswerItem answerItem : answerItems) {
                            List<Media> medias = answerItem.getMedias();
                            if (medias != null && !medias.isEmpty()) {
                                for (Media media : medias) {
                                    String path = media.getFileId();
                                    if (new File(path).exists()) {
                                        if (mediaInfoMap.containsKey(path) && mediaInfoMap.get(path) != null) {
                                            String id = mediaInfoMap.get(path).getId();
                                            media.setFileId(id);
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
        ensureHandler();
        PraxisRequestService praxisRequestService = new PraxisRequestService(getActivity().getApplicationContext());
        praxisRequestService.submitPraxis(getActivity(), getCurrentUserId(),
                msgId, "1073",
                groupNumber, showResultFlag, submitData, new WeakRefResponseListener(this));
    }


    @Override
    public void onEvaluateGroup(List<AnswerStatsResp.AnswerItem> answerItem, Integer groupId) {

    }

    /**
     * Updates the team shown in the result view. resultView must already exist, so this may only
     * be called after onViewCreated.
     */
    public void bindResultUser(AnswerStatsResp.AnswerItem answerItem) {
        resultView.updateAnswerTeam(answerItem);
    }

    /**
     * 构建提交数据
     */
    private PushContent buildSubmitData() {
        // Returns null when there is no message id; otherwise msgId must parse as a long. With no
        // recorded answers, it returns content that carries only the ids and no questions.
        if (StringUtils.isEmpty(msgId)) {
            return null;
        }
        PushContent content = new PushContent();
        content.setId(praxisData.getId());
        content.setMsgId(Long.parseLong(msgId));
        content.setBusinessType("1073");
        if (optionSelectMap != null && !optionSelectMap.isEmpty()) {
            ArrayList<Question> questions = new ArrayList<Question>();
            // Works on a copy, so removing child ids leaves only top-level answers without
            // touching the map the views share. A question with children is always added, even
            // with an empty child list. Example: question 10 has children 11 and 12 whose parent
            // id is "10", and there are answers for 11 and 20. The result is question 10 holding
            // child 11, then question 20 on its own.
            HashMap<String, List<AnswerItem>> remainingMap = new HashMap<String, List<AnswerItem>>(optionSelectMap);
            //所有问题
            List<Question> allQuestions = praxisData.getQuestions();
            for (Question questionData : allQuestions) {
                String parentId = String.valueOf(questionData.getId());
                Question mQuestion = new Question();
                mQuestion.setId(questionData.getId());
                List<Question> children = questionData.getQuestions();
                if (children != null && !children.isEmpty()) {
                    List<Question> rightChildren = new ArrayList<Question>();
                    for (Question child : children) {
                        String currentParentId = child.getParentId();
                        String childId = String.valueOf(child.getId());
                        if (StringUtils.isSame(parentId, currentParentId)) {
                            if (optionSelectMap.containsKey(childId)) {
                                List<AnswerItem> answerItems = optionSelectMap.get(childId);
                                // Removing the child's entry here keeps it from being added again
                                // as a top-level question in the loop below. Only the copy loses
                                // these child answers; optionSelectMap keeps them.
                                remainingMap.remove(childId);
                                List<Question> tempChildren = new ArrayList<Question>();
                                Question currentChild = new Question();
                                currentChild.setId(Long.valueOf(childId));
                                currentChild.setOptions(answerItems);
                                tempChildren.add(currentChild);
                                rightChildren.addAll(tempChildren);
                            }
                        }
                    }
                    mQuestion.setQuestions(rightChildren);
                    questions.add(mQuestion);
                }
            }
            if (remainingMap != null && !remainingMap.isEmpty()) {
                for (Map.Entry<String, List<AnswerItem>> entry : remainingMap.entrySet()) {
                    String questionId = entry.getKey();
                    List<AnswerItem> answerItems = entry.getValue();
                    if (answerItems == null || answerItems.isEmpty()) {
                        continue;
                    }
                    Question currentChild = new Question();
                    // Entries with a null or empty list are skipped, so an answer cleared in the
                    // views is not sent.
                    currentChild.setId(Long.valueOf(questionId));
                    currentChild.setOptions(answerItems);
                    questions.add(currentChild);
                }
            }
            content.setQuestions(questions);
            // Only the first question in the list carries the spend time. An empty list shows the
            // same prompt that popFragment uses when there are no answers.
            if (Utility.isEmpty(questions)) {
                showShortToast(getString(R.string.teacher_development_archive_input, getString(R.string.answer)));
                return null;
            } else {
                Question question = questions.get(0);
                question.setSpendTime(String.valueOf(elapsedSeconds));
            }
        }
        return content;
    }

    @Override
    public void onTakeImage(QuestionAnswerMediaView mediaView, String subOptionId) {
        this.mediaView = mediaView;
        currentPraxisKey = subOptionId;
        ArrayList<String> selectedPaths = null;
        if (optionSelectMap != null && optionSelectMap.containsKey(subOptionId)) {
            AnswerItem answerItem = optionSelectMap.get(subOptionId).get(0);//只取第一个
            if (answerItem != null) {
                List<Media> medias = answerItem.getMedias();
                selectedPaths = new ArrayList<String>();
                if (medias != null && !medias.isEmpty()) {
                    for (Media media : medias) {
                        if ("photo".equals(media.getType())) {
                            selectedPaths.add(media.getFileId());
                        }
                    }
                }
            }
        }
        String[] selected = selectedPaths == null || selectedPaths.isEmpty() ? null : selectedPaths.toArray(new String[selectedPaths.size()]);
        Intent intent = SelectImages.createIntentWithPaths(getActivity(), selected);
        SelectImages.setCaptureEnabled(intent, true);
        SelectImages.setMaxCount(intent, 9);
        startActivityForResult(intent, 1);
    }

    private void uploadImages(HashMap<String, String> imagePaths) {
        // Keeps the paths and starts a RelationLoader with this fragment as its callback. The
        // loader is not stored, and its results arrive in onResultsLoaded.
        this.imagePaths = imagePaths;
        new RelationLoader(getActivity(), this, this.imagePaths, this);
    }

    @Override
    public void onImageClick(Question question) {

    }

    @Override
    public void onTakeAudio(QuestionAnswerMediaView mediaView, Question childOptionView, String subOptionId) {

    }

    @Override
    public void onOptionChecked(String subOptionId, int selectIndex) {

    }

    @Override
    public void onOptionSelected(int selectIndex) {

    }

    @Override
    public void onOptionsChanged(String subOptionId, List<AnswerItem> answerItems) {
        if (optionSelectMap == null) {
            optionSelectMap = new HashMap<String, List<AnswerItem>>();
        }
        if (optionSelectMap.containsKey(subOptionId)) {
            optionSelectMap.remove(subOptionId);
        }
        optionSelectMap.put(subOptionId, answerItems);
        praxisView.setOptionSelectMap(optionSelectMap);
    }

    /**
     * Upload results keyed by local path, kept from the last onResultsLoaded call.
     */
    private HashMap<String, FileResp.FileInfo> mediaInfoMap;
    /**
     * Media view and answer key of the last image request. They are set in onTakeImage and read
     * when the picker result arrives.
     */
    private QuestionAnswerMediaView mediaView;
    private String currentPraxisKey;

    @Override
    public void onPairsChanged(String subOptionId, List<AnswerItem> answerItems) {
        if (optionSelectMap == null) {
            optionSelectMap = new HashMap<String, List<AnswerItem>>();
        }
        if (optionSelectMap.containsKey(subOptionId)) {
            optionSelectMap.remove(subOptionId);
        }
        optionSelectMap.put(subOptionId, answerItems);
        praxisView.setOptionSelectMap(optionSelectMap);
    }

    @Override
    public void onCompletionChanged(String subOptionId, String optionValue) {
        // Keeps a single AnswerItem at index 0 for the key and overwrites its content with each
        // new value. It relies on the map that bindPraxisData creates, because it does not create
        // one itself.
        if (!optionSelectMap.containsKey(subOptionId)) {
            //初始化
            AnswerItem answerItem = new AnswerItem();
            List<AnswerItem> answerItems = new ArrayList<AnswerItem>();
            answerItems.add(answerItem);
            optionSelectMap.put(subOptionId, answerItems);
        }
        optionSelectMap.get(subOptionId).get(0).setContent(optionValue);
        praxisView.setOptionSelectMap(optionSelectMap);
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Hides the keyboard as soon as a list starts moving. The idle state leaves it alone.
        if (scrollState != SCROLL_STATE_IDLE) {
            KeyboardUtils.hideSoftInput(getActivity(), getView());
        }
    }

    /**
     * 删除图片
     */
    @Override
    public void onImageDeleted(String subOptionId, String currentPath) {
        // Only photos in the first answer item are removed, matched by file id. The loop breaks
        // right after the first match, whether or not that match was removed, so the list is never
        // iterated again after it changes.
        if (!optionSelectMap.containsKey(subOptionId)) {
            return;
        }
        List<Media> mediaList = optionSelectMap.get(subOptionId).get(0).getMedias();
        if (mediaList == null || mediaList.isEmpty()) {
            return;
        }
        for (Media media : mediaList) {
            if (StringUtils.isEqual(media.getFileId(), currentPath)) {
                if ("photo".equals(media.getType())) {
                    mediaList.remove(media);
                }
                break;
            }
        }
        praxisView.setOptionSelectMap(optionSelectMap);
    }

    @Override
    public void onTextChanged2(String subOptionId, String optionValue) {
        // Same single-item rule as onCompletionChanged, with a check for an empty list before the
        // text is written.
        if (!optionSelectMap.containsKey(subOptionId)) {
            //初始化
            AnswerItem answerItem = new AnswerItem();
            List<AnswerItem> answerItems = new ArrayList<AnswerItem>();
            answerItems.add(answerItem);
            optionSelectMap.put(subOptionId, answerItems);
        }
        List<AnswerItem> answerItems = optionSelectMap.get(subOptionId);
        if (answerItems == null || answerItems.isEmpty()) {
            return;
        }
        answerItems.get(0).setContent(optionValue);
        praxisView.setOptionSelectMap(optionSelectMap);
    }

    public void setAnswerShown(boolean answerShown) {
        // Turning this on rebuilds the results first, which needs firstQuestion, so it must come
        // after an exercise is bound. Turning it off only hides the section, its toggle row and
        // the expand text.
        this.answerShown = answerShown;
        int visibility = this.answerShown ? View.VISIBLE : View.GONE;
        if (this.answerShown) {
            refreshResultViews();
        }
        resultAnalysisView.setVisibility(visibility);
        expandRootView.setVisibility(visibility);
        expandAnswerView.setVisibility(visibility);
    }

    private void handleSelectedImages(Intent data) {
        // Applies a picker result to the answer under currentPraxisKey and to the remembered
        // mediaView. A capture adds one photo to the existing ones, while a gallery pick replaces
        // all photos with the selection.
        if (mediaView == null) {
            return;
        }
        if (data == null) {
            return;
        }
        // capture_path carries one newly taken photo. The media view gets every photo already in
        // the answer plus this one, and an answer item and media list are created when none exist
        // yet. A missing or non-existent file shows a failure toast.
        if (data.hasExtra("capture_path")) {
            String filePath = data.getStringExtra("capture_path");
            if (!StringUtils.isEmpty(filePath) && new File(filePath).exists()) {
                ArrayList<Image> images = new ArrayList<Image>();
                List<AnswerItem> answerItems = null;
                AnswerItem answerItem = null;
                List<Media> medias = null;
                if (optionSelectMap != null && optionSelectMap.containsKey(currentPraxisKey)) {
                    answerItems = optionSelectMap.get(currentPraxisKey);
                    answerItem = answerItems.get(0);//只取第一个
                    if (answerItem != null) {
                        medias = answerItem.getMedias();
                        if (medias != null && !medias.isEmpty()) {
                            for (Media media : medias) {
                                if (media.getType().equals("photo")) {
                                    Image image = new Image();
                                    image.setLocalUri(media.getFileId());
                                    images.add(image);
                                }
                            }
                        }
                    }
                }
                if (answerItems == null) {
                    answerItems = new ArrayList<>();
                }
                if (answerItem == null) {
                    answerItem = new AnswerItem();
                    answerItems.add(answerItem);
                }
                if (medias == null) {
                    medias = new ArrayList<>();
                }
                answerItem.setMedias(medias);
                Media media = new Media();
                media.setFileId(filePath);
                File file = new File(filePath);
                media.setType("photo");
                media.setFileName(file.getName());
                media.setSize(String.valueOf(file.length()));
                medias.add(media);
                // A new list is stored only when the key was missing. An existing list was already
                // changed in place through answerItem.
                if (!optionSelectMap.containsKey(currentPraxisKey)) {
                    optionSelectMap.put(currentPraxisKey, answerItems);
                }
                Image image = new Image();
                image.setLocalUri(filePath);
                images.add(image);
                mediaView.setImages(images);
            } else {
                showShortToast(R.string.action_failed);
                return;
            }
        } else {
            // The selection is the full set of photos, so existing photos are dropped, paths that
            // no longer exist are skipped, and audio media are copied over. Example: an answer
            // with photos A and B and audio C, and a selection of B and D, ends with media B, D,
            // C.
            String[] paths = data.getStringArrayExtra("selected_paths");
            if (paths != null && paths.length > 0) {
                ArrayList<Image> images = new ArrayList<Image>();
                List<Media> medias1 = new ArrayList<Media>();
                for (String path : paths) {
                    File file = new File(path);
                    if (file.exists()) {
                        Image image = new Image();
                        image.setLocalUri(path);
                        images.add(image);
                        Media media = new Media();
                        media.setType("photo");
                        media.setFileId(path);
                        media.setFileName(file.getName());
                        media.setSize(String.valueOf(file.length()));
                        medias1.add(media);
                    }
                }
                mediaView.setImages(images);
                List<AnswerItem> answerItems = null;
                if (optionSelectMap != null && optionSelectMap.containsKey(currentPraxisKey)) {
                    answerItems = optionSelectMap.get(currentPraxisKey);
                    AnswerItem answerItem = answerItems.get(0);//只取第一个
                    if (answerItem != null) {
                        List<Media> medias = answerItem.getMedias();
                        if (medias != null && !medias.isEmpty()) {
                            for (Media media : medias) {
                                if (media.getType().equals("audio")) {
                                    Media media2 = new Media();
                                    media2.setFileId(media.getFileId());
                                    media2.setType("audio");
                                    media2.setFileName(media.getFileName());
                                    media2.setSize(String.valueOf(media.getSize()));
                                    medias1.add(media2);
                                }
                            }
                        }
                    }
                }
                if (answerItems == null || answerItems.isEmpty()) {
                    answerItems = new ArrayList<>();
                    answerItems.add(new AnswerItem());
                }
                //重新设置答案
                AnswerItem answerItem = answerItems.get(0);
                answerItem.setMedias(medias1);
                //清空原来的答案
                if (!answerItems.isEmpty()) {
                    // answerItem was taken before the clear, so the list ends holding just that
                    // one item with the new media. Any other items in the list are dropped.
                    answerItems.clear();
                }
                answerItems.add(answerItem);
                optionSelectMap.put(currentPraxisKey, answerItems);
            } else {
                return;
            }
        }
        // The map is pushed back to praxisView only on paths that changed it. The early returns
        // skip this step.
        praxisView.setOptionSelectMap(optionSelectMap);
    }

    /**
     * 保存选择的图片路径
     */
    private HashMap<String, String> imagePaths;

    /**
     * Expand text shown for submitted exercises. setAnswerShown also hides it.
     */
    private TextView expandAnswerView;
    /**
     * Set when the explanation setting is "0". It is never cleared in this class and keeps
     * bindPraxisData from showing the expand text.
     */
    private boolean analysisHidden;
    /**
     * Whether results may be drawn. bindPraxisData refreshes them for a submitted exercise only
     * when this is true.
     */
    private boolean answerShown;
    //题目id对应的题型
    private HashMap<String, String> questionTypeMap;

    @Override
    public void onSortChanged(String subOptionId, List<AnswerItem> answerItems) {
        // Stores the reordered list for the question id, replacing any earlier one.
        if (optionSelectMap == null) {
            optionSelectMap = new HashMap<String, List<AnswerItem>>();
        }
        optionSelectMap.put(subOptionId, answerItems);
        praxisView.setOptionSelectMap(optionSelectMap);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result that is not OK goes to the base class untouched. Code 1 comes from the image
        // picker opened in onTakeImage. Code 2 comes from the evaluate screen opened in onEvaluate
        // and is left to the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 1:
                handleSelectedImages(data);
                break;
            case 2:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

}
