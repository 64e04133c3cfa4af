/*
 * Lists the targets of one teacher appraisal and opens the appraisal screen for the tapped target.
 * onCreate reads the message and user ids, and onActivityCreated builds the TeacherManager and
 * sends the request. Request 11011 is answered in onResponse, which stores the AppraisalSummary,
 * keeps its title and fills the PraxisRankAdapter. The adapter asks this fragment for each row's
 * title, subtitle and avatar through the provider callbacks, each reading the target at that
 * position. A click serializes the question set once, collects the current user's own answers for
 * that target and starts the next screen with request code 1; an OK result with data reloads the
 * list.
 */
package app.appraisal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.transport.data.AppraisalSummary;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.PraxisRankAdapter;
import cn.soldalix.groups.ui.adapter.SettingsListAdapter;
import cn.soldalix.groups.ui.fragment.PrefListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SelectTeacherAppraisalFragment")
public class SelectTeacherAppraisalFragment extends PrefListFragment
        implements SettingsListAdapter.TitleProvider, SettingsListAdapter.SubtitleProvider, PraxisRankAdapter.ImageUrlProvider {

    /**
     * Both ids come from the arguments; userId is sent with the request and is also the key for
     * picking the user's own answers.
     */
    private String msgId;
    private String userId;
    private String title; // 项目标题

    private PraxisRankAdapter adapter;

    /**
     * Replaced by every 11011 response; onItemClick and buildAnswerJson read the appraisal and its
     * questions from here.
     */
    private AppraisalSummary appraisalData;

    private TeacherManager appraisalApi;

    // 巡课题目的 JSON，只生成一次
    private String answerJson = null;

    /**
     * Serializes only the questions, by copying them into a fresh Appraisal, so no other appraisal
     * fields reach the JSON. The result is cached, so a later reload does not rebuild it. The
     * first call needs appraisalData and its appraisal to be non-null, which onItemClick checks
     * first.
     */
    private String buildAnswerJson() {
        if (answerJson == null) {
            List<AppraisalSummary.Appraisal.AppraisalOption> questions = appraisalData.getAppraisal().getQuestions();

            AppraisalSummary.Appraisal resAppraisal = new AppraisalSummary.Appraisal();
            resAppraisal.setQuestions(questions);
            answerJson = resAppraisal.toJsonString();
        }
        return answerJson;
    }

    private void requestAppraisalList() {
        // The reply arrives in onResponse through the weak-reference listener.
        appraisalApi.requestAppraisal(msgId, userId, new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // A reply can arrive after the fragment is detached, when getActivity is null, so it is
        // dropped.
        if (!isAdded()) {
            return;
        }
        Object data = response.getData();
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 11011) {
            // Assigned before the code check, so a failed reply also replaces the stored summary.
            appraisalData = (AppraisalSummary) data;
            if (appraisalData == null || appraisalData.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            } else {
                AppraisalSummary.Appraisal appraisal = appraisalData.getAppraisal();
                if (appraisal != null) {
                    // Kept so onItemClick can pass it to the next screen.
                    title = appraisal.title;
                    appraisal.isSelfAppraisal();
                    appraisal.isSelfVisible();
                }
                List<AppraisalSummary.AppraisalTarget> targetList = appraisalData.getTargetList();

                // An empty or missing list returns early: the adapter keeps its previous rows and
                // super is not called.
                if (targetList == null || targetList.isEmpty()) {
                    return;
                }
                adapter.setItems(targetList);
                adapter.notifyDataSetChanged();
            }
        }
        // Reached by a successful 11011 reply with targets, and by every other request id.
        super.onResponse(response);
    }

    @Override
    protected int getTitleResId() {
        return R.string.teacher_appraisal_choose_title;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new PraxisRankAdapter();
        adapter.setImageUrlProvider(this);
        // The score slot gets the subtitle provider, so each row's score text is the appraised or
        // waiting label from getSubtitle.
        adapter.setTitleProvider((SettingsListAdapter.TitleProvider) this);
        adapter.setScoreProvider((SettingsListAdapter.SubtitleProvider) this);
        getListView().setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ensureHandler runs before the request is sent. The manager is given the application
        // context, not the activity.
        ensureHandler();
        appraisalApi = new TeacherManager(getActivity().getApplicationContext());
        requestAppraisalList();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set: a null Bundle throws on the next line.
        Bundle args = getArguments();
        msgId = args.getString("msg_id");
        userId = args.getString("userId");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Results that are not OK, or that carry no data, go to super unhandled.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Code 1 is the one onItemClick uses, so returning from an appraisal reloads the list
            // and its appraised or waiting labels.
            case 1:
                requestAppraisalList();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Needs loaded data, and either a cached JSON or an appraisal to build it from.
        if (appraisalData == null || (answerJson == null && appraisalData.getAppraisal() == null)) {
            return;
        }
        Intent intent;

        // Called for its side effect of filling answerJson, which is passed on below.
        buildAnswerJson();

        AppraisalSummary.AppraisalTarget appraisalTarget = (AppraisalSummary.AppraisalTarget) parent.getItemAtPosition(pos);
        List<AppraisalSummary.Appraisal.AppraisalOption> selectedTargetAnswers = appraisalTarget.getAnswers();
        List<AppraisalSummary.Appraisal.AppraisalOption> selfAnswer = new ArrayList<>();
        if (Utility.isNotEmpty(selectedTargetAnswers)) {
            // Keeps only options whose userId equals this user's; for example, answers from users
            // A and B with userId A keep just A's.
            for (AppraisalSummary.Appraisal.AppraisalOption appraisalOption : selectedTargetAnswers) {
                // 只过滤当前用户添加的标签
                if (appraisalOption.userId.equals(userId)) {
                    selfAnswer.add(appraisalOption);
                }
            }
        }

        String title = this.title;
        intent = TeacherAppraisalFragment.newIntent(getActivity(), answerJson,
                title, appraisalTarget.getName(), Long.valueOf(appraisalTarget.getId()), userId);
        // Added only when the user has answers of their own, so a target answered only by others
        // sends no self_answer_json.
        if (Utility.isNotEmpty(selfAnswer)) {//自评
            intent.putExtra("self_answer_json", GsonUtil.getGson().toJson(selfAnswer));
        }
        // Request code 1 is matched in onActivityResult to trigger the reload.
        startActivityForResult(intent, 1);
    }

    @Override
    public String getSubtitle(int position) {
        // Shows the waiting label unless the target has at least one answer by anyone; a null
        // target or a null list also gives waiting.
        AppraisalSummary.AppraisalTarget appraisalTarget = (AppraisalSummary.AppraisalTarget) adapter.getItem(position);
        List<AppraisalSummary.Appraisal.AppraisalOption> answers = appraisalTarget == null ? null : appraisalTarget.getAnswers();
        int subtitleRes = R.string.teacher_appraisal_wait_appraisal;
        if (answers != null && !answers.isEmpty()) {
            subtitleRes = R.string.teacher_appraisal_appraisaled;
        }
        return getString(subtitleRes);
    }

    @Override
    public String getImageUrl(int position) {
        AppraisalSummary.AppraisalTarget appraisalTarget = (AppraisalSummary.AppraisalTarget) adapter.getItem(position);
        // The avatar goes through nullToEmpty before it reaches the adapter.
        return StringUtils.nullToEmpty(appraisalTarget.getAvatar());
    }

    @Override
    public String getTitle(int position) {
        AppraisalSummary.AppraisalTarget appraisalTarget = (AppraisalSummary.AppraisalTarget) adapter.getItem(position);
        return StringUtils.nullToEmpty(appraisalTarget.getName());
    }

}
