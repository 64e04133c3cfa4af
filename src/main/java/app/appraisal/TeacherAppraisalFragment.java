/*
 * Shows a questionnaire for a teacher's appraisal of a target, collects the answers in one map and
 * submits them. The launch arguments carry the questionnaire JSON and a JSON list of
 * self-appraisal answers. onActivityCreated parses both, pre-fills answerMap from the self answers
 * and hands the questions to AnswerAdapter. The adapter holds the same answerMap instance and
 * gives it to each row's input view, and the fragment, as listener of those views, adds, replaces
 * or removes entries as the user answers. Remarks are edited in a separate text screen whose
 * result returns through onActivityResult; the title-bar confirm button builds a Questionnaire
 * from answerMap and sends it, and a successful reply closes the screen with a result.
 */
package app.appraisal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.AppraisalSummary;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.fragment.PrefListFragment;
import cn.soldalix.groups.ui.view.GridItemViews.EssayItemHolder;
import cn.soldalix.groups.ui.view.GridItemViews.RemarkViewHolder;
import cn.soldalix.groups.ui.view.GridItemViews.ScoreViewHolder;
import cn.soldalix.groups.ui.view.GridItemViews.SingleItemHolder;
import cn.soldalix.groups.ui.view.GridItemViews.StaticItemHolder;
import cn.soldalix.groups.ui.view.QuestionSingleSelectScoreView;
import cn.soldalix.groups.ui.view.QuestionStaticInputView;
import cn.soldalix.groups.ui.view.QuestionStaticRemarkInputView;
import cn.soldalix.groups.ui.view.QuestionnaireEssayInputView;
import cn.soldalix.groups.ui.view.QuestionnaireMediaView;
import cn.soldalix.groups.ui.view.QuestionnaireOptionSelectView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@FragmentName("TeacherAppraisalFragment")
public class TeacherAppraisalFragment extends PrefListFragment implements QuestionnaireOptionSelectView.OptionSelectListener, QuestionStaticInputView.InputListener, QuestionnaireEssayInputView.AnswerChangeListener, QuestionStaticRemarkInputView.RemarkListener, QuestionSingleSelectScoreView.OptionSelectListener {

    /**
     * Returns the list layout resource for this screen.
     */
    @Override
    protected int finishActivity() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    protected int getTitleResId() {
        return R.string.teacher_appraisal_title;
    }

    /**
     * Questionnaire JSON from the "text" argument, parsed in onActivityCreated.
     */
    private String questionJson;

    /**
     * Shown as the title-bar sub-title by onViewCreated.
     */
    private String subTitle;

    /**
     * Placed into the list header text by onViewCreated.
     */
    private String appraisalTitle;

    /**
     * Answers keyed by question id. Each list's first element carries the answer content, the
     * answer type ("1", "4" or "5"), the option id and the remark, and submitAnswers reads only
     * that first element. The adapter is given this same instance, so changes made here are
     * visible to the rows.
     */
    private HashMap<Long, ArrayList<QuestionInfo.QuestionOption>> answerMap = new HashMap<>();

    /**
     * Creates the adapter lazily on the first call and wires this fragment in as all four
     * listeners the adapter accepts; later calls return the same instance.
     */
    private AnswerAdapter getAdapter() {
        if (adapter == null) {
            adapter = new AnswerAdapter(getActivity());
            adapter.setAnswerMap(answerMap);
            adapter.setInputListener(this);
            adapter.setEssayListener(this);
            adapter.setOptionListener(this);
            adapter.setRemarkListener(this);
        }
        return adapter;
    }

    private AnswerAdapter adapter;

    /**
     * Target and user ids copied into the submitted questionnaire.
     */
    private Long targetId;
    private String userId;
    /**
     * Question and option ids of the remark being edited, kept across the editor round trip so
     * onActivityResult knows which entry to update.
     */
    private Long editItemId;
    private Long editAnswerId;
    private List<QuestionInfo.QuestionItem> questions;
    /**
     * Set when the self-appraisal list parsed in onActivityCreated is non-empty; the adapter shows
     * self results only while it is true.
     */
    private boolean hasSelfAppraisal;
    /**
     * Raw JSON from the "self_answer_json" argument, parsed into selfAppraisalItems in
     * onActivityCreated.
     */
    private String selfAnswerJson;
    private List<AppraisalSummary.Appraisal.AppraisalOption> selfAppraisalItems;

    /**
     * Builds one QuestionItem per answerMap entry and sends them; it does nothing when there are
     * no questions or no answers. Items follow HashMap iteration order, not the order of the
     * questions.
     */
    private void submitAnswers() {
        if (questions == null || questions.isEmpty() || answerMap == null || answerMap.isEmpty()) {
            return;
        }

        QuestionInfo.Questionnaire questionnaire = new QuestionInfo.Questionnaire();
        ArrayList<QuestionInfo.QuestionItem> questionItems = new ArrayList<>();
        Iterator<Map.Entry<Long, ArrayList<QuestionInfo.QuestionOption>>> it = answerMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, ArrayList<QuestionInfo.QuestionOption>> entry = it.next();
            Long id = entry.getKey();
            ArrayList<QuestionInfo.QuestionOption> options = entry.getValue();
            QuestionInfo.QuestionItem item = new QuestionInfo.QuestionItem();
            // Only the first option of each entry is read, so for entries holding several options
            // the rest are not sent.
            QuestionInfo.QuestionOption option = options.get(0);
            if (option == null) {
                continue;
            }

            //补分校验
            if (StringUtils.isEmpty(option.getAnswerContent())) {
                for (int i = 0; i < questions.size(); i++) {
                    QuestionInfo.QuestionItem tempItem = questions.get(i);

                    Long tempId = tempItem.getId();
                    if (tempId.equals(id) && String.valueOf(5).equals(tempItem.getType())) {
                        showShortToast(getString(R.string.teacher_appraisal_score_empty, String.valueOf(i + 1)));
                        return;
                    }
                }
            }

            // Types "1" and "4" send the chosen option id; other types send none.
            if ("1".equals(StringUtils.nullToEmpty(option.getType()))) {
                item.setOptionId(String.valueOf(option.getId()));
            } else if (String.valueOf(4).equals(option.getType())) {
                item.setOptionId(String.valueOf(option.getId()));
            }
            item.setId(id);

            // Type 5 sends the typed score, parsed back from the text that onInputChanged stored;
            // type 4 sends the option's own score; anything else, including entries with no type,
            // sends the answer content as text.
            if (String.valueOf(5).equals(option.getType())) {
                item.setScore(Integer.valueOf(option.getAnswerContent()));
            } else if (String.valueOf(4).equals(option.getType())) {
                item.setScore(option.getScore());
            } else {
                item.setContent(option.getAnswerContent());
            }
            item.setRemark(option.getRemark());
            questionItems.add(item);
        }

        questionnaire.setQuestions(questionItems);
        questionnaire.setUserId(userId);
        questionnaire.setTargetId(targetId);

        QuestionInfo questionInfo = new QuestionInfo();
        questionInfo.setQuestionnaire(questionnaire);

        // The reply arrives in handleResponse through the weak-reference listener, and the loading
        // dialog is dismissed there.
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);

        MessageManager.getInstance(getActivity().getApplicationContext()).submitTeacherAppraisal(getCurrentUserId(), questionInfo, new WeakRefResponseListener(this));
    }

    /**
     * Builds the launch intent; the extra keys must match those read in onCreate.
     */
    public static Intent newIntent(Context context, String text, String title, String subTitle, Long targetId, String userId) {
        Intent intent = NormalActivity.createIntent(context, TeacherAppraisalFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("appraisal_title", title);
        intent.putExtra("target_id", targetId);
        intent.putExtra("sub_title", subTitle);
        intent.putExtra("na_sim", 32);
        intent.putExtra("userId", userId);

        return intent;
    }

    /**
     * Only a toast is shown; answerMap is left unchanged.
     */
    @Override
    public void onInputOutOfRange() {
        showShortToast(R.string.add_evaluate_input_right_score);
    }

    /**
     * Drops any cached answer for the question and hands the map back to the adapter.
     */
    @Override
    public void onSingleSelected(QuestionInfo.QuestionItem item) {
        Long questionId = item.getId();
        if (answerMap.containsKey(questionId)) {
            answerMap.remove(questionId);
        }
        getAdapter().setAnswerMap(answerMap);
    }

    /**
     * Replaces the question's entry with the given options, each marked as type 4; a null or empty
     * list just clears it. The adapter already holds this map instance, so the removal is visible
     * even on the early return.
     */
    @Override
    public void onMultiSelected(QuestionInfo.QuestionItem item, ArrayList<QuestionInfo.QuestionOption> options) {
        if (answerMap == null) {
            answerMap = new HashMap<>();
        }

        Long questionId = item.getId();
        if (answerMap.containsKey(questionId)) {
            answerMap.remove(questionId);
        }

        if (options == null || options.isEmpty()) {
            return;
        }

        for (QuestionInfo.QuestionOption questionOption : options) {
            questionOption.setType(String.valueOf(4));
        }

        answerMap.put(questionId, options);
        getAdapter().setAnswerMap(answerMap);
    }

    /**
     * Removes the entry when the score is cleared, unless its first option still has a remark, so
     * a remark entered on its own survives.
     */
    @Override
    public void onInputCleared(Long questionId) {
        if (answerMap == null) {
            return;
        }

        if (answerMap.containsKey(questionId)) {
            ArrayList<QuestionInfo.QuestionOption> options = answerMap.get(questionId);
            if (!Utility.isNotEmpty(options)
                    || StringUtils.isEmpty(options.get(0).getRemark())) {
                answerMap.remove(questionId);
            }
        }
        getAdapter().setAnswerMap(answerMap);
    }

    /**
     * Opens the single-text editor pre-filled with the current remark, which is null when there is
     * none, and limited to 200 characters; the result returns to onActivityResult under request
     * code 12289.
     */
    @Override
    public void onRemarkClick(Long itemId, Long answerId) {
        editItemId = itemId;
        editAnswerId = answerId;
        String text = "";
        if (answerMap != null && answerMap.containsKey(itemId)) {
            text = answerMap.get(itemId).get(0).getRemark();
        }
        int maxLength = 200;
        Intent intent;
        intent = NormalActivity.createEditTextIntent(getActivity());
        EditSingleText.putTextExtras(intent, getString(R.string.publish_project_text_hint), text, getString(R.string.patrol_content_hint)
                , R.string.patrol_content_hint, getString(R.string.patrol_content_hint)
                , 3, true, maxLength);
        intent.putExtra("update_course_info ", true);
        startActivityForResult(intent, 12289);
    }

    /**
     * Stores a typed score as type 5 in the first option. When no entry exists, one is created
     * with the given option id; an existing entry keeps its option id and remark.
     */
    @Override
    public void onInputChanged(Long questionId, Long optionId, int score, int minValue) {
        if (answerMap == null) {
            answerMap = new HashMap<>();
        }
        if (answerMap.containsKey(questionId)) {
            answerMap.get(questionId).get(0).setAnswerContent(String.valueOf(score));
            answerMap.get(questionId).get(0).setType(String.valueOf(5));
        } else {

            QuestionInfo.QuestionOption questionOption = new QuestionInfo.QuestionOption();
            questionOption.setId(optionId);
            questionOption.setAnswerContent(String.valueOf(score));
            questionOption.setType(String.valueOf(5));
            ArrayList<QuestionInfo.QuestionOption> options = new ArrayList<>();
            options.add(questionOption);
            answerMap.put(questionId, options);
        }
        getAdapter().setAnswerMap(answerMap);
    }

    /**
     * Stores essay text in the first option, creating an entry with the option id if needed. A
     * newly created entry gets no type, so submitAnswers sends it as content.
     */
    @Override
    public void onAnswerChanged(Long questionId, Long optionId, String answerText) {
        if (answerMap == null) {
            answerMap = new HashMap<>();
        }

        QuestionInfo.QuestionOption questionOption = null;
        if (answerMap.containsKey(questionId)) {
            questionOption = answerMap.get(questionId).get(0);
        }

        if (questionOption == null) {
            ArrayList<QuestionInfo.QuestionOption> options = new ArrayList<>();
            questionOption = new QuestionInfo.QuestionOption();
            options.add(questionOption);
            questionOption.setId(optionId);
            answerMap.put(questionId, options);
        }

        questionOption.setAnswerContent(answerText);

        getAdapter().setAnswerMap(answerMap);
    }

    /**
     * Removes the entry unless it still holds a remark; the adapter is refreshed only when
     * something was removed.
     */
    @Override
    public void onAnswerCleared(Long questionId) {
        if (answerMap == null) {
            return;
        }
        if (answerMap.containsKey(questionId)) {
            if (StringUtils.isEmpty(answerMap.get(questionId).get(0).getRemark())) {
                answerMap.remove(questionId);
                getAdapter().setAnswerMap(answerMap);
            }
        }
    }

    /**
     * Replaces the question's entry with one type-1 option per selected id; an empty selection
     * leaves the question unanswered.
     */
    @Override
    public void onSelectionChanged(Long questionId, ArrayList<Long> options) {
        if (answerMap == null) {
            answerMap = new HashMap<>();
        }
        if (answerMap.containsKey(questionId)) {
            answerMap.remove(questionId);
        }

        if (options == null || options.isEmpty()) {
            return;
        }

        ArrayList<QuestionInfo.QuestionOption> questionOptions = new ArrayList<>();

        for (Long option : options) {
            QuestionInfo.QuestionOption questionOption = new QuestionInfo.QuestionOption();
            questionOption.setId(option);
            questionOption.setType("1");
            questionOptions.add(questionOption);
        }

        answerMap.put(questionId, questionOptions);

        getAdapter().setAnswerMap(answerMap);
    }

    /**
     * Removes any entry for the question and refreshes the adapter.
     */
    @Override
    public void onSelectionCleared(Long questionId) {
        if (answerMap == null) {
            return;
        }
        if (answerMap.containsKey(questionId)) {
            answerMap.remove(questionId);
        }
        getAdapter().setAnswerMap(answerMap);
    }

    /**
     * Stores the position in the adapter, which forwards it to the remark and essay row views on
     * their next bind.
     */
    @Override
    public void onPositionSelected(int position) {
        getAdapter().setNumberOffset(position);
    }


    /**
     * Request id 1068 is handled as the submission reply. A null body or a code other than 1 shows
     * the response message and keeps the screen open, while success finishes with an empty result
     * intent. Other ids go to the base class.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 1068) {
            super.handleResponse(response);

        } else {
            dismissProgress();
            BaseResp baseResp = (BaseResp) response.getData();
            if (baseResp == null || baseResp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            Intent intent = new Intent();
            setResultAndFinish(intent);
        }
    }

    /**
     * Parses the self answers and the questionnaire, then pre-fills the answers. If the
     * questionnaire or its question list is missing, the adapter is attached but receives no
     * items.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String cjson = selfAnswerJson;
        selfAppraisalItems = Utility.parseArrayList(cjson, AppraisalSummary.Appraisal.AppraisalOption.class);
        if (Utility.isNotEmpty(selfAppraisalItems)) {
            hasSelfAppraisal = true;
        }
        this.listView.setAdapter(getAdapter());
        QuestionInfo.Questionnaire questionnaire = QuestionInfo.Questionnaire.fromJson(questionJson);
        if (questionnaire == null) {
            return;
        }

        questions = questionnaire.getQuestions();
        if (questions == null || questions.isEmpty()) {
            return;
        }
        //首先缓存自评
        //遍历问题集合
        if (Utility.isNotEmpty(selfAppraisalItems)) {
            // Works on a copy so matched self answers can be removed, which shortens later scans;
            // once every self answer is matched, the outer loop stops early.
            List<AppraisalSummary.Appraisal.AppraisalOption> pendingSelfItems = new ArrayList<>(selfAppraisalItems);
            for (QuestionInfo.QuestionItem question : questions) {
                Long questionId = question.getId();
                Iterator<AppraisalSummary.Appraisal.AppraisalOption> iterator = pendingSelfItems.iterator();
                if (!iterator.hasNext()) {
                    break;
                }
                while (iterator.hasNext()) {
                    //遍历自评集合
                    AppraisalSummary.Appraisal.AppraisalOption selfAnswer = iterator.next();
                    // Each matching self answer replaces the entry, so with two self answers for
                    // one question the later one wins.
                    if (questionId.equals(selfAnswer.getQuestionId())) {
                        iterator.remove();//已经添加了
                        ArrayList<QuestionInfo.QuestionOption> optionList = new ArrayList<QuestionInfo.QuestionOption>();
                        QuestionInfo.QuestionOption option = new QuestionInfo.QuestionOption();
                        optionList.add(option);
                        // An option-based self answer keeps its option id and takes the question's
                        // type. A score-only one uses the first option's id and stores the score
                        // as text with no type. For example, a self answer with questionId 7, no
                        // optionId and score 8 becomes an option with the first option's id and
                        // content "8".
                        if (selfAnswer.getOptionId() != null) {
                            option.setId(selfAnswer.getOptionId());
                            option.setType(question.getType());
                        } else {
                            List<QuestionInfo.QuestionOption> options = question.getOptions();
                            if (Utility.isNotEmpty(options)) {
                                // 默认选第一项
                                option.setId(options.get(0).getId());
                            }
                            option.setAnswerContent(String.valueOf(selfAnswer.getScore()));
                        }
                        option.setRemark(selfAnswer.remark);
                        answerMap.put(questionId, optionList);
                    }

                }
            }
        }
        // The field is non-null here because getAdapter ran above.
        adapter.setAnswerMap(answerMap);
        adapter.setItems(questions);
        adapter.notifyDataSetChanged();
    }

    /**
     * Non-OK results go to the base class; only request 12289 from onRemarkClick is handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 12289: {
                String text = data.getStringExtra("text");

                if (answerMap == null) {
                    answerMap = new HashMap<>();
                }

                // An empty remark removes the entry only when it has no answer content, so
                // clearing a remark keeps any score or text already given. A non-empty remark
                // updates the existing first option, or creates a remark-only entry for
                // editAnswerId.
                if (StringUtils.isEmpty(text)) {
                    if (answerMap.containsKey(editItemId)) {
                        if (StringUtils.isEmpty(answerMap.get(editItemId).get(0).getAnswerContent())) {
                            answerMap.remove(editItemId);
                        }
                    }
                } else {
                    if (answerMap.containsKey(editItemId)) {
                        answerMap.get(editItemId).get(0).setRemark(text);
                    } else {
                        QuestionInfo.QuestionOption questionOption = new QuestionInfo.QuestionOption();
                        questionOption.setId(editAnswerId);
                        questionOption.setRemark(text);
                        ArrayList<QuestionInfo.QuestionOption> options = new ArrayList<>();
                        options.add(questionOption);
                        answerMap.put(editItemId, options);
                    }

                }
                getAdapter().setAnswerMap(answerMap);
                getAdapter().notifyDataSetChanged();
            }
            break;
        }
    }

    /**
     * Clicks other than the title-bar confirm button are passed to the base class.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            submitAnswers();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            questionJson = bundle.getString("text");
            subTitle = bundle.getString("sub_title");
            appraisalTitle = bundle.getString("appraisal_title");
            // Bundle.getLong returns 0 when target_id is absent.
            targetId = bundle.getLong("target_id");
            selfAnswerJson = bundle.getString("self_answer_json");
            userId = bundle.getString("userId");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The confirm button routes through onClick to submitAnswers.
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(subTitle));

        // Inflates a header row with the appraisal title and adds it above the questions.
        LayoutInflater mInflater = getLayoutInflater(savedInstanceState);
        // 添加标题
        View header = mInflater.inflate(R.layout.pref_item, listView, false);
        ((TextView) header.findViewById(R.id.key)).setText(getString(R.string.teacher_appraisal_wait_appraisal_title, appraisalTitle));
        listView.addHeaderView(header);
    }


    /**
     * List adapter that picks a row layout for each question type and binds it to the shared
     * answer map and to the enclosing fragment's self-appraisal results.
     */
    private class AnswerAdapter extends BaseListAdapter2<QuestionInfo.QuestionItem> {

        private HashMap<Long, ArrayList<QuestionInfo.QuestionOption>> answerMap;

        /**
         * Offset from onPositionSelected, forwarded to the remark and essay views.
         */
        private int numberOffset;

        private QuestionStaticInputView.InputListener inputListener;

        private QuestionnaireEssayInputView.AnswerChangeListener essayListener;

        private QuestionnaireOptionSelectView.OptionSelectListener optionListener;

        private QuestionStaticRemarkInputView.RemarkListener remarkListener;

        public AnswerAdapter(Context context) {
            super(context);
        }


        public void setInputListener(QuestionStaticInputView.InputListener inputListener) {
            this.inputListener = inputListener;
        }

        public void setRemarkListener(QuestionStaticRemarkInputView.RemarkListener remarkListener) {
            this.remarkListener = remarkListener;
        }

        public void setEssayListener(QuestionnaireEssayInputView.AnswerChangeListener essayListener) {
            this.essayListener = essayListener;
        }

        public void setOptionListener(QuestionnaireOptionSelectView.OptionSelectListener optionListener) {
            this.optionListener = optionListener;
        }

        public void setAnswerMap(HashMap<Long, ArrayList<QuestionInfo.QuestionOption>> answerMap) {
            this.answerMap = answerMap;
        }

        public void setNumberOffset(int numberOffset) {
            this.numberOffset = numberOffset;
        }

        /**
         * The question's type string is parsed as the view type, so it must be an integer below
         * getViewTypeCount (6); a non-numeric type throws NumberFormatException.
         */
        @Override
        public int getItemViewType(int position) {
            QuestionInfo.QuestionItem item = getItem(position);

            return Integer.parseInt(item.getType());
        }

        @Override
        public int getViewTypeCount() {
            return 6;
        }

        /**
         * Has cases for types 1, 3, 4 and 5. Each inflates its layout once, caches the child views
         * in a holder stored as the view tag, and rebinds on reuse. Question numbers are shown as
         * position + 1.
         */
        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            int itemType = getItemViewType(position);
            QuestionInfo.QuestionItem questionItem = getItem(position);
            View view = convertView;
            switch (itemType) {
                //单选
                case 1: {
                    SingleItemHolder holder;
                    if (view == null) {
                        view = getInflater().inflate(R.layout.questionnaire_answer_single_item, parent, false);
                        holder = new SingleItemHolder();
                        holder.mediaView = (QuestionnaireMediaView) view.findViewById(R.id.questionnaire_media_view);
                        holder.optionSelectView = (QuestionnaireOptionSelectView) view.findViewById(R.id.option_select_view);
                        holder.optionSelfResultItem = view.findViewById(R.id.item_self_result);
                        holder.optionSelfResultText = (TextView) view.findViewById(R.id.tv_self_result);
                        view.setTag(holder);
                    } else {
                        holder = (SingleItemHolder) view.getTag();
                    }
                    bindMediaItem(questionItem, holder, position + 1);
                    holder.optionSelectView.setCacheData(answerMap);
                    holder.optionSelectView.setListener(optionListener);
                    holder.optionSelectView.setQuestionInfo(questionItem);

                    //显示自评
                    bindSelfResult(questionItem, holder);

                }
                break;
                // 大单选评分
                case 5: {
                    RemarkViewHolder holder;
                    if (view == null) {
                        view = getInflater().inflate(R.layout.questionnaire_answer_statics_remark_item, parent, false);
                        holder = new RemarkViewHolder();
                        holder.mediaView = (QuestionnaireMediaView) view.findViewById(R.id.questionnaire_media_view);
                        holder.remarkInputView = (QuestionStaticRemarkInputView) view.findViewById(R.id.statics_input_view);
                        holder.selfResultItem = view.findViewById(R.id.item_self_result);
                        holder.selfResultText = (TextView) view.findViewById(R.id.tv_self_result);
                        view.setTag(holder);
                    } else {
                        holder = (RemarkViewHolder) view.getTag();
                    }
                    bindMediaItem(questionItem, holder, position + 1);
                    holder.remarkInputView.setCacheData(answerMap);
                    holder.remarkInputView.setInputListener(this.inputListener);
                    holder.remarkInputView.setRemarkListener(this.remarkListener);
                    // The remark row binds only the first option; a question without options hides
                    // the input view.
                    List<QuestionInfo.QuestionOption> options = questionItem.getOptions();
                    if (options != null && !options.isEmpty()) {
                        QuestionInfo.QuestionOption option = options.get(0);
                        holder.remarkInputView.showStatisticsInput(option, position, numberOffset);
                    } else {
                        holder.remarkInputView.setVisibility(View.GONE);
                    }

                    bindSelfScoreText(questionItem.getId(), true, holder);


                }
                break;
                //主观题
                case 3: {
                    EssayItemHolder holder;
                    if (view == null) {
                        view = getInflater().inflate(R.layout.questionnaire_answer_essay_item, parent, false);
                        holder = new EssayItemHolder();
                        ((StaticItemHolder) holder).mediaView = (QuestionnaireMediaView) view.findViewById(R.id.questionnaire_media_view);
                        holder.essayInputView = (QuestionnaireEssayInputView) view.findViewById(R.id.essay_input_view);

                        holder.selfResultItem = view.findViewById(R.id.item_self_result);
                        holder.selfResultText = (TextView) view.findViewById(R.id.tv_self_result);
                        view.setTag(holder);
                    } else {
                        holder = (EssayItemHolder) view.getTag();
                    }
                    bindMediaItem(questionItem, holder, position + 1);
                    holder.essayInputView.setListener(essayListener);
                    holder.essayInputView.setCacheData(answerMap);
                    holder.essayInputView.bindWithDefault(questionItem, position, numberOffset);

                    //绑定自评，关联
                    bindSelfScoreText(questionItem.getId(), false, holder);
                }
                break;

                // 单选评分
                case 4: {
                    ScoreViewHolder holder;
                    if (view == null) {
                        view = getInflater().inflate(R.layout.questionnaire_answer_single_score_item, parent, false);
                        holder = new ScoreViewHolder();
                        holder.mediaView = (QuestionnaireMediaView) view.findViewById(R.id.questionnaire_media_view);
                        holder.scoreSelectView = (QuestionSingleSelectScoreView) view.findViewById(R.id.option_select_view);
                        holder.optionSelfResultItem = view.findViewById(R.id.item_self_result);
                        holder.optionSelfResultText = (TextView) view.findViewById(R.id.tv_self_result);
                        view.setTag(holder);
                    } else {
                        holder = (ScoreViewHolder) view.getTag();

                    }
                    holder.mediaView.setTypeFourStrResId(R.string.questionnaire_single_score);
                    bindMediaItem(questionItem, holder, position + 1);

                    holder.scoreSelectView.setCacheData(answerMap);
                    // The listener here is the fragment itself rather than one of the fields set
                    // through the adapter's setters.
                    holder.scoreSelectView.setOptionSelectListener(TeacherAppraisalFragment.this);
                    holder.scoreSelectView.setQuestionInfo(questionItem);

                    //绑定自评
                    bindSelfResult(questionItem, holder);

                }

            }
            return view;
        }

        /***
         * 多媒体绑定
         * @param questionItem 题目
         * @param holder holder
         * @param number 题目序号
         */
        private void bindMediaItem(QuestionInfo.QuestionItem questionItem, StaticItemHolder holder, int number) {
            holder.mediaView.bindQuestion(questionItem, number);
        }

        /***
         * 如果包含自评，显示评分
         */
        private void bindSelfScoreText(Long questionId, boolean showSoce, StaticItemHolder holder) {
            //如果包含自评，显示评分
            if (hasSelfAppraisal) {
                // Takes the score of the first self answer with this question id. showSoce picks
                // the score-style string over the plain result string. The self-result row is
                // hidden when there is no self-appraisal or no matching answer.
                String score = null;
                if (questionId != null && selfAppraisalItems != null) {
                    for (AppraisalSummary.Appraisal.AppraisalOption tempAppraisal : selfAppraisalItems) {
                        if (questionId.equals(tempAppraisal.getQuestionId())) {
                            score = String.valueOf(tempAppraisal.getScore());
                            break;
                        }
                    }
                }
                if (StringUtils.isNotEmpty(score)) {
                    holder.selfResultItem.setVisibility(View.VISIBLE);
                    if (showSoce) {
                        holder.selfResultText.setText(getString(R.string.self_appraisal_score_result, score));
                    } else {
                        holder.selfResultText.setText(getString(R.string.self_appraisal_result, score));
                    }

                } else {
                    holder.selfResultItem.setVisibility(View.GONE);
                }
            } else {
                holder.selfResultItem.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the label of the self-chosen option. For a self option found at index 2 of the
         * question's options, the first character of entry 2 of the question_number array is
         * shown. Any miss, and any exception such as an index beyond that array, hides the row.
         */
        private void bindSelfResult(QuestionInfo.QuestionItem questionItem, SingleItemHolder holder) {
            try {
                //is hasSelfAppraisal
                if (hasSelfAppraisal && questionItem != null && selfAppraisalItems != null) {
                    //遍历
                    Long selfOption = null;
                    for (AppraisalSummary.Appraisal.AppraisalOption tempAppraisal : selfAppraisalItems) {
                        if (questionItem.getId().equals(tempAppraisal.getQuestionId())) {
                            selfOption = tempAppraisal.getOptionId();
                            break;
                        }
                    }
                    if (selfOption != null) {
                        List<QuestionInfo.QuestionOption> options = questionItem.getOptions();
                        int selfPosition = -1;
                        for (int i = 0; i < options.size(); i++) {
                            QuestionInfo.QuestionOption option = options.get(i);
                            if (selfOption.equals(option.getId())) {
                                selfPosition = i;
                                break;
                            }
                        }
                        if (selfPosition >= 0) {
                            String[] selfAnswers = getResources().getStringArray(R.array.question_number);
                            String tempAnswer = selfAnswers[selfPosition];
                            tempAnswer = tempAnswer.substring(0, 1);
                            if (StringUtils.isNotEmpty(tempAnswer)) {
                                holder.optionSelfResultItem.setVisibility(View.VISIBLE);
                                holder.optionSelfResultText.setText(getString(R.string.self_appraisal_result, tempAnswer));
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.optionSelfResultItem.setVisibility(View.GONE);
        }
    }
}
