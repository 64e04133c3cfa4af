/*
 * Loads a homework's per-student scores into an editable summary table and submits every row as
 * one graded batch. onCreate takes the message id and group number from the arguments.
 * onActivityCreated asks for the group's homework setting and, if a score type was saved earlier,
 * loads scores straight away. The setting response fixes the score type and category parent id,
 * and for type "1" it also fetches option categories and reloads scores. showScoreInfo binds the
 * rows and keeps them; the right title button then turns those rows plus the table's edits into
 * answers and publishes them.
 */
package app.homework;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.HomeWorkService;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Homework;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageStatResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ExpenditureSummaryView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 作业一键评分
 */
@FragmentName("HomeworkOneKeyScoreFragment")
public class HomeworkOneKeyScoreFragment extends BaseFragment implements View.OnClickListener {
    private ExpenditureSummaryView summaryView;
    private String msgId;
    private String groupNumber;
    private View rootView;
    private View emptyView;
    /**
     * Category parent id taken from the setting's score-type metadata; used to request option
     * categories and sent as the homework's category id on submit.
     */
    private String parentId;

    private Uri qrUri;
    private TextView sectionTitle;
    private View sectionView;
    /**
     * Key of the score-type metadata; only the value "1" makes the setting response request
     * categories and scores.
     */
    private String scoreType;
    /**
     * Rows last bound to the table; finishActivity builds one answer per row, so nothing is
     * submitted while this is null or empty.
     */
    private List<MessageStatResp.ScoreUser> scoreItems;
    /**
     * Options from the category response; a row's parent option name is matched against their
     * names to find its option id.
     */
    private ArrayList<CategoryResp.Category> categories;


    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.homework_score_new_layout, container, false);
    }

    /**
     * Dispatches on request id. The isAdded check drops replies that arrive after the fragment has
     * left its activity, since every branch touches views or getActivity().
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            // Category list: stored and handed to the table as score options; on failure only a
            // message is shown.
            case 1280: {
                CategoryResp data = (CategoryResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    categories = data.getCategorys();
                    summaryView.setOptionsCategory(categories);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;
            // Score data: a failed reply shows the empty view in place of the table.
            case 6657: {
                MessageStatResp result = (MessageStatResp) response.getData();
                if (result == null || result.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                showScoreInfo(result);
            }
            break;
            // Submission result: on success the screen ends through setResultAndFinish with an
            // empty but non-null intent.
            case 1075: {
                dismissProgress();
                MessageResp data = (MessageResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                setResultAndFinish(new Intent());
            }
            break;
            // Dismisses the progress indicator and reports a failure; a successful reply has no
            // further effect here.
            case 1043: {
                dismissProgress();
                MessageResp data = (MessageResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }

            }
            break;
            // Homework setting: scans the metadata for the score-type entry, whose key becomes
            // scoreType and whose obj becomes parentId. The saved preference and the table's score
            // type change only when the key differs from what was saved.
            case 6659:
                CategoryResp data = (CategoryResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    List<MetaData> list = data.getMetaDatas();
                    if (Utility.isNotEmpty(list)) {
                        for (MetaData metaData : list) {
                            if ("m_homework_score_type".equals(metaData.getMetaType())) {
                                scoreType = metaData.getKey();
                                parentId = metaData.getObj();
                                if (!AppPrefs.getHomeWorkLastScoreType(getActivity()).equals(scoreType)) {
                                    AppPrefs.setHomeWorkLastScoreType(getActivity(), scoreType);
                                    summaryView.setScoreType(scoreType);
                                }
                                // Only type "1" requests option categories for parentId and
                                // reloads scores in mode "2", and the return ends the scan at that
                                // entry; any other type requests nothing more here.
                                if ("1".equals(scoreType)) {
                                    requestScoreItems(parentId);
                                    new HomeWorkService(getActivity().getApplicationContext()).loadHomeWorkScores(getCurrentUserId(), groupNumber, msgId, "2", false, new WeakRefResponseListener(this));
                                    return;
                                }
                            }
                        }
                    }


                }
                break;

            default:
                super.handleResponse(response);
                break;
        }

    }

    /**
     * Without titles the table cannot be laid out, so only the empty view is shown. Extension
     * text, when present, appears in the section header above the table.
     */
    private void showScoreInfo(MessageStatResp scoreInfo) {
        List<String> titles = scoreInfo.getTitles();
        if (titles == null || titles.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        summaryView.setEvaluateTittleInfo(titles);
        String setScoreInfo = scoreInfo.getExtension();
        if (!StringUtil.isEmpty(setScoreInfo)) {
            sectionView.setVisibility(View.VISIBLE);
            sectionTitle.setText(setScoreInfo);
        }
        List<MessageStatResp.ScoreUser> items = scoreInfo.getHomeworkDatas();
        // With rows, the right title button appears and rows are bound with the third argument
        // true (HomeworkScoreNewFragment passes false); with none, the empty view replaces both
        // table and section.
        if (items != null && !items.isEmpty()) {
            UIAction.setRightImageButton(rootView, R.drawable.ic_ok, this);
            scoreItems = items;
            summaryView.bindItems(items, titles, true);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            summaryView.setVisibility(View.GONE);
            sectionView.setVisibility(View.GONE);
        }
    }

    /**
     * The setting request always goes out. Scores load here only if an earlier setting reply saved
     * a score type, so a first visit gets scores only after a type "1" setting reply; when both
     * paths fire, scores are requested twice.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        popFragment();
        String scoreType = AppPrefs.getHomeWorkLastScoreType(getActivity());
        if (StringUtil.isNotEmpty(scoreType)) {
            new HomeWorkService(getActivity().getApplicationContext()).loadHomeWorkScores(getCurrentUserId(), groupNumber, msgId, "2", false, new WeakRefResponseListener(this));
            summaryView.setScoreType(scoreType);
        }

    }


    /**
     * The right image button submits the grades; it is only added once showScoreInfo has rows to
     * show.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (viewId == R.id.title_right_img_btn) {
            finishActivity();
        }
    }

    /**
     * Requests the category list of type "34" under parentId with isDefault "0"; the reply comes
     * back to handleResponse.
     */
    private void requestScoreItems(String parentId) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("type", "34");
        hashMap.put("parentId", parentId);
        hashMap.put("isDefault", "0");
        new CategoryRequestManager(getActivity().getApplicationContext()).getCategoryNewListByMap(hashMap, getCurrentUserId(), 0, "34", true, new WeakRefResponseListener(this));
    }

    /**
     * Without arguments or a message id there is nothing to grade, so the fragment closes itself;
     * groupNumber may still be null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) {
            finishCurrent();
            return;
        }
        msgId = arguments.getString("msg_id");
        groupNumber = arguments.getString("group_number");
        if (StringUtil.isEmpty(msgId)) {
            finishCurrent();
            return;
        }
    }


    /**
     * Dismisses any dialog the table holds so it does not outlive the fragment's view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (summaryView != null) {
            summaryView.dismissDialog();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        UIAction.setTitleRes(this, R.string.home_work_grade_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        summaryView = (ExpenditureSummaryView) view.findViewById(R.id.summary);
        summaryView.setIsHomeWorkEva(true);
        view.findViewById(R.id.table_layout).setPadding(0, 0, 0, 0);
        sectionView = view.findViewById(R.id.sectionView);
        sectionTitle = (TextView) view.findViewById(R.id.section_title);
        emptyView = view.findViewById(R.id.empty_view);
    }

    /**
     * Resolves the group number through GroupManager for the current user, then requests the
     * homework setting with "1002" and "1"; the reply reaches handleResponse.
     */
    public void popFragment() {
        String groupNumberNew = GroupManager.queryGroupNumber(getActivity(), groupNumber, getCurrentUserId());
        new HomeWorkService(getActivity().getApplicationContext()).loadHomeWorkSetting(groupNumberNew, "1002", "1", new WeakRefResponseListener(this));
    }

    /**
     * Builds one answer per stored row: score from the parent score, option id by name match, and
     * the row's message id. A change-list entry with the same message id then replaces the score
     * and, if given, the option id. Example: parent score 0 and option name matching a category
     * with id 7 gives "100" and 7; a change entry with setScore "85" and scoreType "9" makes it
     * "85" and 9.
     */
    private void finishActivity() {

        if (qrUri == null) {
            qrUri = MessageManager.buildMessageUri(groupNumber);
        }

        List<Homework.Answer> answers = new ArrayList<>();

        final List<MessageStatResp.ScoreUser> changeScoreItems = summaryView.getChangeList();
        if (scoreItems != null && !scoreItems.isEmpty()) {
            for (MessageStatResp.ScoreUser item : scoreItems) {
                Homework.Answer answer = new Homework.Answer();
                answer.setUserId(item.getUserId());
                // an unset score is submitted as 100
                answer.setScore(String.valueOf(item.getParentScore() == 0 ? 100 : item.getParentScore()));
                String optionName = item.getParentOptionName();
                if (StringUtil.isNotEmpty(optionName) && Utility.isNotEmpty(categories)) {
                    for (CategoryResp.Category category : categories) {
                        // The first category with a matching name wins; with no match the option
                        // id stays unset.
                        if (category.getName().equals(optionName)) {
                            answer.setOptionId(category.getId());
                            break;
                        }
                    }
                }
                answer.setAnswerMsgId(Long.valueOf(item.getMsgId()));
                // values edited in the table override the defaults
                if (changeScoreItems != null && !changeScoreItems.isEmpty()) {
                    for (MessageStatResp.ScoreUser changeScoreItem : changeScoreItems) {
                        if (changeScoreItem.getMsgId() == item.getMsgId()) {
                            answer.setScore(changeScoreItem.getSetScore());
                            String optionId = changeScoreItem.getScoreType();
                            if (StringUtil.isNotEmpty(optionId)) {
                                answer.setOptionId(Long.valueOf(optionId));
                            }
                            break;
                        }
                    }
                }
                answers.add(answer);
            }
        }

        Homework homework = new Homework();
        // msgId was checked non-empty in onCreate, but a non-numeric msgId or parentId makes the
        // Long parsing throw NumberFormatException.
        homework.setMsgId(Long.valueOf(Long.parseLong(msgId)));
        if (StringUtil.isNotEmpty(parentId)) {
            homework.setCategoryId(Long.valueOf(parentId));
        }
        homework.setDatas(answers);

        // With no rows nothing is sent and no loading indicator appears, so the button press has
        // no visible effect.
        if (answers.isEmpty()) {
            return;
        }

        // The loading indicator is dismissed in the submission-result branches of handleResponse.
        showLoadingWithId(R.string.submitting_data, true);
        ensureHandler();
        MessageManager.getInstance(getActivity().getApplicationContext()).
                publishHomeworkGradeWithAttach(getCurrentUserId(), groupNumber, true, homework, new WeakRefResponseListener(this));
    }

}
