/*
 * Shows one question of a praxis together with its students' answers and, when type is not
 * ENABLED, lets the user score them. onCreate reads the arguments, onViewCreated adds two hidden
 * list headers and the adapter, and onActivityCreated requests the answer list; reply 4356 fills
 * the header and rows. One scoreMap is shared by the fragment, the adapter and each row's
 * PraxisScoreBar, and onScoreChanged keeps it current. The right title button submits the scores,
 * and reply 4357 finishes with a result; the left button stores the scores in the local message
 * record and then goes back.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.PraxisResp;
import cn.soldalix.groups.logic.transport.data.PraxisSubmitBody;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.CompletionInputValueView;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.ui.view.PraxisScoreBar;
import cn.soldalix.groups.ui.view.QuestionAnswerMediaValueView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  应用/试卷/题目/批阅列表
 */
@FragmentName("PraxisCorrectListFragment")
public class PraxisCorrectListFragment extends BaseFragment implements View.OnClickListener,
        PraxisScoreBar.ScoreListener {

    /** 应用/试卷Id */
    private String praxisId;

    /** 提问该的Id */
    private String questionId;

    /** 应用模式 */
    private String type;

    /** 题目 */
    private Question question;

    /** 回答列表 */
    private ListView listView;

    /** 回答列表Adapter */
    private PraxisCorrectAdapter adapter;

    /** 提交按钮 */
    private ImageButton submitButton;

    /** 作答标题 */
    private View answerSectionView;

    /** 答题内容 */
    private View headerItem;

    private boolean fromVc;

    /** 评分MAP */
    private HashMap<String, Integer> scoreMap;

    /**
     * Header web view for the question title; it is destroyed in onDestroyView and inflated again
     * by finishActivity on the next onViewCreated.
     */
    private MGWebView questionWebView;

    /**
     * 提交答案
     */
    private PushContent buildSubmitData() {
        // Returns null when nothing is scored; otherwise it wraps one Question with questionId and
        // one StudentRecord per map entry. praxisId and questionId must parse as longs, or a
        // NumberFormatException is thrown.
        if (scoreMap == null || scoreMap.isEmpty()) {
            return null;
        }
        PushContent pushContent = new PushContent();
        pushContent.setPraxisId(Long.valueOf(Long.parseLong(praxisId)));
        List<Question> questions = new ArrayList<Question>();
        Question question = new Question();
        question.setId(Long.valueOf(Long.parseLong(questionId)));
        // Records follow HashMap iteration order, not list order. Example: {"a"=5, "b"=0} yields
        // two records, and a score of 0 is still sent.
        Iterator<Map.Entry<String, Integer>> iterator = scoreMap.entrySet().iterator();
        List<Question.StudentRecord> options = new ArrayList<Question.StudentRecord>();
        while(iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            String accountId = entry.getKey();
            int score = entry.getValue().intValue();
            Question.StudentRecord studentRecord = new Question.StudentRecord();
            studentRecord.setUserId(accountId);
            studentRecord.setScore(Integer.valueOf(score));
            options.add(studentRecord);
        }
        question.setStudentRecords(options);
        questions.add(question);
        pushContent.setQuestions(questions);
        return pushContent;
    }

    /**
     * 添加列表头部
     */
    private void finishActivity() {
        // Adds two headers that cannot be selected: the question item and then the answer section
        // title. Both start hidden until reply 4356 shows them; listView must already be set.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.praxis_question_header_view, listView, false);
        // 题目
        headerItem = headerView.findViewById(R.id.item);
        // Replaces the item's layout params with list-compatible ones: full width, height wrapping
        // its content.
        headerItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        questionWebView = (MGWebView) headerView.findViewById(R.id.question_webview);
        headerItem.setVisibility(View.GONE);
        TextView sectionView = (TextView) headerView.findViewById(R.id.section_title);
        sectionView.setText(getString(R.string.praxis_answer_content));
        ListView listView = this.listView;
        listView.addHeaderView(headerItem, listView, false);
        // 下面是作答列表标题
        View answerSectionView = LayoutInflater.from(getActivity()).inflate(R.layout.list_section_item,
                this.listView, false);
        TextView testTypeView = (TextView) answerSectionView.findViewById(R.id.section_title);
        testTypeView.setText(getString(R.string.home_work_answer_title));
        this.answerSectionView = answerSectionView;
        this.answerSectionView.setVisibility(View.GONE);
        listView.addHeaderView(answerSectionView, listView, false);
    }

    /**
     * 过滤删除的人员并且不影响原来的分值
     * @param list 作答列表
     */
    private void filterScoreMap(List<AnswerItem> list) {
        // An empty or null answer list clears the map in place. Otherwise only users still present
        // keep their scores, in a new map that replaces the field. Example: {a=3, b=4} with
        // answers from a and c gives {a=3}; the adapter gets the new map through setScoreMap
        // afterwards.
        if (list == null || list.isEmpty()) {
            if (scoreMap != null) {
                scoreMap.clear();
            }
            return;
        }
        if (scoreMap == null || scoreMap.isEmpty()) {
            return;
        }
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        for (AnswerItem answerItem : list) {
            if (scoreMap.containsKey(answerItem.getUserId())) {
                map.put(answerItem.getUserId(), scoreMap.get(answerItem.getUserId()));
            }
        }
        scoreMap = map;
    }

    /**
     *
     * @return 作答列表的Adapter
     */
    private PraxisCorrectAdapter getAdapter() {
        // The adapter is created once, and only when type is not ENABLED does it get a score map
        // and this listener, which is scoring mode; the mode is refreshed on every call.
        if (adapter == null) {
            adapter = new PraxisCorrectAdapter(getActivity());
            if (!StringUtils.equals(type, String.valueOf(Constants.ToggleFlag.ENABLED))) {
                scoreMap = new HashMap<String, Integer>();
                adapter.setScoreMap(scoreMap);
                adapter.setScoreListener(this);
            }
        }
        adapter.setMode(type);
        return adapter;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    /**
     * childrenId is not used. Empty user ids are ignored; a negative score removes the user's
     * entry, and 0 or more replaces it. Example: 7 then -1 leaves no entry for that user.
     */
    @Override
    public void onScoreChanged(String userId, long childrenId, int score) {
        if (StringUtils.isEmpty(userId)) {
            return;
        }
        if (scoreMap == null) {
            scoreMap = new HashMap<String, Integer>();
        }
        if (scoreMap.containsKey(userId)) {
            scoreMap.remove(userId);
        }
        if (score >= 0) {
            scoreMap.put(userId, score);
        }
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Closes the progress dialog first, so it also closes on failure; the failure message
            // has no fallback string (0). On success an empty result intent is set and the
            // fragment finishes.
            case 4357: {
                dismissProgress();
                BaseResp resp = (BaseResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                Intent intent = new Intent();
                setResultAndFinish(intent);
                break;
            }
            // Only the first question of the reply is used; a null praxis returns without changing
            // the views.
            case 4356: {
                PraxisResp data = (PraxisResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                PushContent pushContent = data.getPraxis();
                if (pushContent == null) {
                    return;
                }
                List<Question> questions = pushContent.getQuestions();
                if (questions == null || questions.isEmpty()) {
                    if (answerSectionView != null) {
                        answerSectionView.setVisibility(View.GONE);
                    }
                    return;
                }
                question = questions.get(0);
                if (question == null) {
                    headerItem.setVisibility(View.GONE);
                    return;
                }
                // The web view is made visible again, since onActivityCreated hides it when no
                // question came in the arguments.
                headerItem.setVisibility(View.VISIBLE);
                questionWebView.setVisibility(View.VISIBLE);
                Utility.loadHtml(questionWebView, question.getTitle(), Constants.PRAXIS_CLASS_PATH);
                List<AnswerItem> answerItemList = question.getOptions();
                // submitButton exists only in scoring mode; there its visibility follows whether
                // answers exist, as the section title's does.
                if (submitButton != null) {
                    if (answerItemList == null || answerItemList.isEmpty()) {
                        if (this.answerSectionView != null) {
                            answerSectionView.setVisibility(View.GONE);
                        }
                        submitButton.setVisibility(View.GONE);
                    } else {
                        answerSectionView.setVisibility(View.VISIBLE);
                        submitButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (answerItemList == null || answerItemList.isEmpty()) {
                        if (this.answerSectionView != null) {
                            answerSectionView.setVisibility(View.GONE);
                        }
                    } else {
                        answerSectionView.setVisibility(View.VISIBLE);
                    }
                }
                // Filtering before binding keeps scores of users no longer listed out of later
                // submits; setScoreMap is needed because filtering may have replaced the map.
                filterScoreMap(answerItemList);
                PraxisCorrectAdapter adapter = getAdapter();
                adapter.setItems(answerItemList);
                adapter.setQuestionType(question.getType());
                adapter.setScoreMap(scoreMap);
                adapter.notifyDataSetChanged();
                break;
            }
            default:
                // Other request ids go to the base fragment's handling.
                super.onResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A question parsed from the "text" argument is shown before the network reply arrives;
        // headerItem and questionWebView already exist because onViewCreated ran first.
        if (question != null) {
            headerItem.setVisibility(View.VISIBLE);
            Utility.loadHtml(questionWebView, question.getTitle(), Constants.PRAXIS_CLASS_PATH);
        } else {
            questionWebView.setVisibility(View.GONE);
        }
        // Ensures a map exists even when getAdapter skipped it (type ENABLED), so the later score
        // handling works on a non-null map.
        if (scoreMap == null) {
            scoreMap = new HashMap<String, Integer>();
        }
        ensureHandler();
        new PraxisRequestService(getActivity().getApplicationContext())
                .getPraxisCorrectList(getCurrentUserId(), praxisId, questionId, type, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Stores the current scores as JSON, or "" when nothing is scored, in the local record
            // keyed by praxisId and the current user; the record is inserted when none exists and
            // updated otherwise, then the screen goes back.
            case R.id.title_left_img_btn: {
                ContentQueries.MessageContentRecord existing = ContentQueries
                        .MessageContentRecord.findByMsgId(getActivity(), getCurrentUserId(), praxisId);
                PushContent pushContent = buildSubmitData();
                if (existing == null) {
                    ContentQueries.MessageContentRecord
                            .insertMessage(getActivity(), praxisId, String.valueOf(questionId), pushContent != null ? pushContent.toJson() : "", getCurrentUserId());
                } else {
                    ContentQueries.MessageContentRecord
                            .updateContent(getActivity(), praxisId, pushContent != null ? pushContent.toJson() : "", getCurrentUserId());
                }
                getActivity().onBackPressed();
                break;
            }
            case R.id.title_right_img_btn:
                // With no scores, the button just goes back without sending anything.
                if (scoreMap == null || scoreMap.isEmpty()) {
                    getActivity().onBackPressed();
                    return;
                }
                PushContent pushContent = buildSubmitData();
                if (pushContent == null) {
                    return;
                }
                PraxisSubmitBody praxisSubmitBody = new PraxisSubmitBody();
                praxisSubmitBody.setPraxis(pushContent);
                showLoadingWithId(R.string.submitting_data, false);
                ensureHandler();
                new PraxisRequestService(getActivity().getApplicationContext())
                        .submitCorrect(getCurrentUserId(), praxisSubmitBody, false, new WeakRefResponseListener(this));
                break;

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present; "text" is optional and, when non-empty, is parsed into the
        // question shown first.
        Bundle bundle = getArguments();
        // 应用或试卷
        praxisId = bundle.getString("praxis_id");
        // 题目Id
        questionId = bundle.getString("question_id");
        type = bundle.getString("type");
        String questionContent = bundle.getString("text");
        if (!StringUtils.isEmpty(questionContent)) {
            question = Question.parse(questionContent);
        }
        fromVc = bundle.getBoolean("from_vc", false);
        if (fromVc) {
            bundle.getString("parent_id");
            bundle.getString("group_number");
        }
    }

    @Override
    public void onDestroyView() {
        // The web view is hidden before destroy; it is not reused, because finishActivity inflates
        // a new one.
        super.onDestroyView();
        if (questionWebView != null) {
            questionWebView.setVisibility(View.GONE);
            questionWebView.destroy();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.praxis_detail_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        listView = (ListView) view.findViewById(R.id.list);
        // Headers are added before setAdapter, which ListView requires before API 19.
        finishActivity();
        listView.setAdapter(getAdapter());
        // The submit button is created under the same condition that gives the adapter a score
        // map, so it exists only in scoring mode.
        if (!StringUtils.equals(type, String.valueOf(Constants.ToggleFlag.ENABLED))) {
            submitButton = UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        }
    }


    /**
     * Layout for the list screen; subclasses can return another layout, which must still contain a
     * list with id R.id.list.
     */
    protected int getLayoutResId() {
        return R.layout.pref_list_view;
    }

    /**
     * Builds one card per AnswerItem with avatar, name, relative time, an answer view chosen by
     * questionType, and a score bar bound to the shared score map.
     */
    public class PraxisCorrectAdapter extends BaseListAdapter2<AnswerItem> {

        /**
         * Question type code; "8" shows the media answer view, "9" shows the fill-in view, and any
         * other type shows neither.
         */
        public String questionType;

        /**
         * Copy of the fragment's type; ENABLED shows the selected marker on each row.
         */
        public String mode;

        private PraxisScoreBar.ScoreListener scoreListener;

        /**
         * Reference to the fragment's map, not a copy, so score bar edits and fragment reads use
         * the same entries until setScoreMap replaces it.
         */
        private HashMap<String, Integer> scoreMap;

        public PraxisCorrectAdapter(Context context) {
            super(context);
        }

        public void setScoreListener(PraxisScoreBar.ScoreListener scoreListener) {
            this.scoreListener = scoreListener;
        }

        public void setQuestionType(String questionType) {
            this.questionType = questionType;
        }

        public void setScoreMap(HashMap<String, Integer> scoreMap) {
            this.scoreMap = scoreMap;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so each holder starts with no inflated stubs
            // and the null checks below always inflate.
            ViewHolder holder = new ViewHolder();
            View view = getInflater().inflate(R.layout.correct_list_item, parent, false);
            holder.cardItem = (LinearLayout) view.findViewById(R.id.card_item);
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.timeView = (TextView) view.findViewById(R.id.time);
            holder.answerStub = (ViewStub) view.findViewById(R.id.question_answer_value_stub);
            holder.scoreStub = (ViewStub) view.findViewById(R.id.question_score_stub);
            holder.completionStub = (ViewStub) view.findViewById(R.id.completion_value_stub);
            holder.selectedView = view.findViewById(R.id.selected);
            holder.selectedView.setVisibility(View.GONE);
            view.setTag(holder);
            AnswerItem answerItem = getItem(position);
            // The avatar URL is a thumbnail built from the answer's avatar id.
            ImageLoaderUtils.displayAvatar(holder.avatar, ApiUrls.getThumbUrl(answerItem.getAvatarId()));
            holder.nameView.setText(StringUtils.emptyIfNull(answerItem.getUserName()));
            // An unparseable creation time leaves the time text empty instead of keeping old text.
            Date date = TimeFormatUtil.parseDate(PraxisCorrectListFragment.this.getActivity(), answerItem.getCreateTime());
            if (date != null) {
                holder.timeView.setText(TimeFormatUtil.formatRelativeDateTime(PraxisCorrectListFragment.this.getActivity(), date.getTime()));
            } else {
                holder.timeView.setText("");
            }
            if ("8".equals(questionType)) {
                // 多媒体答案
                if (holder.answerValue == null) {
                    holder.answerValue = (QuestionAnswerMediaValueView) holder.answerStub.inflate();
                }
                if (holder.answerValue != null) {
                    holder.answerValue.setVisibility(View.VISIBLE);
                    holder.answerValue.setDataInfo(answerItem);
                }
                if (holder.completionValue != null) {
                    holder.completionValue.setVisibility(View.GONE);
                }
            } else if ("9".equals(questionType)) {
                // 填空
                if (holder.completionValue == null) {
                    if (holder.completionStub != null) {
                        holder.completionValue = (CompletionInputValueView) holder.completionStub.inflate();
                    }
                }
                if (holder.completionValue != null) {
                    holder.completionValue.setVisibility(View.VISIBLE);
                    holder.completionValue.setDataInfo(answerItem);
                }
                if (holder.answerValue != null) {
                    holder.answerValue.setVisibility(View.GONE);
                }
            }
            // 分数
            if (holder.scoreBar == null) {
                holder.scoreBar = (PraxisScoreBar) holder.scoreStub.inflate();
            }
            holder.scoreBar.setScoreListener(scoreListener);
            holder.scoreBar.setScoreMap(scoreMap);
            holder.scoreBar.setDataInfo(answerItem);
            // In ENABLED mode the selected marker is shown and its click listener is cleared;
            // otherwise the marker stays hidden.
            if (StringUtils.equals(mode, String.valueOf(Constants.ToggleFlag.ENABLED))) {
                holder.selectedView.setVisibility(View.VISIBLE);
                holder.selectedView.setOnClickListener(null);
            } else {
                holder.selectedView.setVisibility(View.GONE);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Position counts rows without the list headers. Example: position 0 gets no top
            // margin; position 1 gets the card_message_margin_top dimension in pixels.
            if (position == 0) {
                params.setMargins(0, 0, 0, 0);
            } else {
                params.setMargins(0, PraxisCorrectListFragment.this.getResources().getDimensionPixelOffset(R.dimen.card_message_margin_top), 0, 0);
            }
            holder.cardItem.setLayoutParams(params);
            return view;
        }

        /**
         * Views found in a row; the value fields stay null until their stubs are inflated.
         */
        class ViewHolder {
            LinearLayout cardItem;
            ImageView avatar;
            TextView nameView;
            TextView timeView;
            ViewStub answerStub;
            ViewStub scoreStub;
            ViewStub completionStub;

            CompletionInputValueView completionValue;
            QuestionAnswerMediaValueView answerValue;
            PraxisScoreBar scoreBar;
            View selectedView;
        }
    }
}
