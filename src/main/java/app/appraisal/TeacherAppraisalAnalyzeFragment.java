/*
 * Shows the collected results of each question in a teacher appraisal. newIntent packs the message
 * id, sender id, subtitle and group number, which onCreate reads back. onViewCreated sets the
 * subtitle, installs AnalyzeResultAdapter and requests the data through TeacherManager, and
 * request 11015 fills the adapter with the project's questions. The adapter picks a row layout
 * from each question's numeric type. Taps on an option (onClick) and on an essay arrow
 * (onArrowClick) both open the analyze-table screen with this fragment's message, sender and group
 * ids.
 */
package app.appraisal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.fragment.PrefListFragment;
import cn.soldalix.groups.ui.view.QuestionOptionResultView;
import cn.soldalix.groups.ui.view.QuestionnaireEssayResultView;
import cn.soldalix.groups.ui.view.QuestionnaireMediaView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

@FragmentName("TeacherAppraisalAnalyzeFragment")
public class TeacherAppraisalAnalyzeFragment extends PrefListFragment
        implements QuestionnaireEssayResultView.ArrowListener {

    private String subTitle;
    private String messageFromUserId;

    private String msgId;
    private String groupNumber;

    /**
     * Keys must match those read in onCreate; the title travels as "sub_title" and the sender
     * under "messaeg_from_user_id", spelled as written.
     */
    public static Intent newIntent(Context context, String msgId, String fromUserId, String title, String groupNumber) {
        Intent intent = NormalActivity.createIntent(context, TeacherAppraisalAnalyzeFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("sub_title", title);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    private AnalyzeResultAdapter adapter;

    /**
     * Renders one question per row, choosing the layout by the question type.
     */
    private class AnalyzeResultAdapter extends BaseListAdapter2<QuestionInfo.QuestionItem> {

        /**
         * Set to the fragment in onViewCreated and handed to every essay and score result view.
         */
        private QuestionnaireEssayResultView.ResultListener listener;

        public void setListener(QuestionnaireEssayResultView.ResultListener listener) {
            this.listener = listener;
        }

        public AnalyzeResultAdapter(Context context) {
            super(context);
        }


        @Override
        public int getItemViewType(int position) {
            // The type string is parsed to an int; the round trip through a string keeps the
            // value, e.g. "3" gives 3. A non-numeric type throws NumberFormatException.
            String type = (Integer.parseInt(getItem(position).getType()) + "");
            return Integer.parseInt(type);
        }


        @Override
        public int getViewTypeCount() {
            // ListView requires each view type to fall in 0 to getViewTypeCount - 1, so question
            // types must stay between 0 and 5.
            return 6;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            QuestionInfo.QuestionItem item = getItem(position);
            int typeKey = getItemViewType(position);
            switch (typeKey) {
                // Types 1 and 4 share the option-result layout. A recycled convertView comes from
                // a row of the same view type, so its tag holds the matching holder class.
                case 1:
                case 4: {
                    SingleHolder holder;
                    if (convertView == null) {
                        holder = new SingleHolder();
                        convertView = getInflater().inflate(R.layout.questionnaire_result_single_item, parent, false);
                        holder.mediaView = (QuestionnaireMediaView) convertView.findViewById(R.id.questionnaire_media_view);
                        holder.optionResultView = (QuestionOptionResultView) convertView.findViewById(R.id.option_result_view);
                        convertView.setTag(holder);
                    } else {
                        holder = (SingleHolder) convertView.getTag();
                    }
                    holder.mediaView.setTypeFourStrResId(R.string.questionnaire_single_score);
                    // Question numbers shown are one-based: position 0 is shown as 1.
                    bindHolder(item, holder, position + 1);
                    holder.optionResultView.setOtherPercentage(true);
                    // Taps in the option view reach this fragment's onClick.
                    holder.optionResultView.setClickLisenter(TeacherAppraisalAnalyzeFragment.this);
                    holder.optionResultView.setOptions(item, true);
                    return convertView;
                }
                case 3:
                {
                    EssayHolder holder;
                    if (convertView == null) {
                        holder = new EssayHolder();
                        convertView = getInflater().inflate(R.layout.questionnaire_result_essay_item, parent, false);
                        holder.mediaView = (QuestionnaireMediaView) convertView.findViewById(R.id.questionnaire_media_view);
                        holder.resultView = (QuestionnaireEssayResultView) convertView.findViewById(R.id.result_view);
                        convertView.setTag(holder);
                    } else {
                        holder = (EssayHolder) convertView.getTag();
                    }

                    bindHolder(item, holder, position + 1);
                    holder.resultView.setListener(listener);
                    holder.resultView.bindResult(item, true, position + 1);
                    return convertView;
                }
                // Type 5 reuses the essay layout but shows a score from the first option and a
                // summary instead of the full results.
                case 5: {// 打分
                    EssayHolder holder;
                    if (convertView == null) {
                        holder = new EssayHolder();
                        convertView = getInflater().inflate(R.layout.questionnaire_result_essay_item, parent, false);
                        holder.mediaView = (QuestionnaireMediaView) convertView.findViewById(R.id.questionnaire_media_view);
                        holder.resultView = (QuestionnaireEssayResultView) convertView.findViewById(R.id.result_view);
                        convertView.setTag(holder);
                    } else {
                        holder = (EssayHolder) convertView.getTag();
                    }
                    List<QuestionInfo.QuestionOption> options = item.getOptions();
                    if (options != null && !options.isEmpty()) {
                        QuestionInfo.QuestionOption questionOption = options.get(0);
                        if (questionOption != null) {
                            // intValue unboxes the score, so a score-type option needs a non-null
                            // score.
                            Integer score = questionOption.getScore();
                            holder.mediaView.setSupervisorEvaluation(true, score.intValue());
                        }
                    }
                    bindHolder(item, holder, position + 1);
                    holder.resultView.setListener(listener);
                    holder.resultView.bindSummary(item, position + 1);
                    return convertView;
                }
            }
            // Types not listed above return convertView as it was passed in.
            return convertView;
        }

        /**
         * Binds the question text and media with the given one-based number.
         */
        private void bindHolder(QuestionInfo.QuestionItem item, BaseHolder holder, int i) {
            holder.mediaView.bindQuestion(item, i);
        }

        /**
         * Holders are stored as the row view's tag so a recycled row skips the findViewById calls.
         */
        public class BaseHolder {
            QuestionnaireMediaView mediaView;
        }

        public class EssayHolder extends BaseHolder {
            QuestionnaireEssayResultView resultView;
        }

        public class SingleHolder extends BaseHolder {
            QuestionOptionResultView  optionResultView;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the fields stay null and are sent as null in the request.
        if (args != null) {
            messageFromUserId = args.getString("messaeg_from_user_id");
            subTitle = args.getString("sub_title");
            msgId = args.getString("msg_id");
            groupNumber = args.getString("group_number");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setSubTitleText(this, subTitle);
        adapter = new AnalyzeResultAdapter(getActivity());
        adapter.setListener(this);
        getListView().setAdapter(adapter);
        ensureHandler();
     // The manager gets the application context; the reply arrives in onResponse through the
     // weak-reference listener.
     new TeacherManager(getActivity().getApplicationContext())
                 .requestTargetByUserId(messageFromUserId, msgId,
                       new WeakRefResponseListener(this));
    }

    @Override
    protected int finishActivity() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    protected int getTitleResId() {
        return R.string.teacher_appraisal_title_detail;
    }

    @Override
    public void onResponse(Response response) {
        Object data = response.getData();
        int requestId = response.getRequestInfo().getRequestId();
        // 11015 is the reply to requestTargetByUserId; every other id goes to super.
        if (requestId == 11015) {
            QuestionnaireResp resp = (QuestionnaireResp) data;
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            } else {
                // A reply without a project leaves the list as it was.
                QuestionInfo.Questionnaire project = resp.getProject();
                if (project == null) {
                    return;
                }
                List<QuestionInfo.QuestionItem> items = project.getQuestions();
                adapter.setData(items);
                adapter.notifyDataSetChanged();
            }
        } else {
            super.onResponse(response);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Views with id custom_id carry the tapped QuestionOption as their tag, which gives both
        // the question and option ids for the table screen.
        if (id == R.id.custom_id) {
            QuestionInfo.QuestionOption option = (QuestionInfo.QuestionOption) v.getTag();
            startActivity(NormalActivity.createAnalyzeTableIntent(getActivity(), option.getQuestionId(), option.getId(), msgId, messageFromUserId, groupNumber));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onArrowClick(View v) {
        QuestionInfo.QuestionItem item = (QuestionInfo.QuestionItem) v.getTag();
        if (item == null) {
            return;
        }
        // Opens the table for the whole question, with no option id. String.valueOf turns a null
        // sender id into the text "null".
        Intent intent = NormalActivity.createAnalyzeTableIntent(getActivity(), item.getId(), null, msgId, String.valueOf(messageFromUserId), groupNumber);
        startActivity(intent);
    }

    /**
     * No action is taken for this callback.
     */
    @Override
    public void onResultClick(Long questionId, int optionId) {

    }
}
