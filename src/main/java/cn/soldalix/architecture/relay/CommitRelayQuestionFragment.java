/*
 * Shows a relay's questionnaire and submits the user's answer. onCreate reads the ParameterEntity,
 * and onViewCreated binds the views, switching the option list to multi-select for message type
 * "3". onActivityCreated then requests the questionnaire detail. handleResponse routes by request
 * id: 1077 fills the title and options from the first question, and 1060 closes this screen and
 * opens the relay detail. The confirm button copies the chosen options into that first question
 * and sends the whole questionnaire back.
 */
package cn.soldalix.architecture.relay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("CommitRelayQuestionFragment")
public class CommitRelayQuestionFragment extends TitleBarFragment {

    /**
     * Set only by a 1077 response and null until then, which keeps the confirm button from
     * submitting anything.
     */
    private QuestionInfo.Questionnaire questionInfo;

    private TextView contentView;
    private RelayQuestionView questionView;

    private ParameterEntity parameter;
    /**
     * First question of the questionnaire; the confirm step overwrites its option list with the
     * current selection.
     */
    private QuestionInfo.QuestionItem question;

    public static final Intent newIntent(Context context, ParameterEntity parameter) {
        Intent intent = newNormalIntent(context, CommitRelayQuestionFragment.class);
        intent.putExtra("BASE_PARAMETER", parameter);
        return intent;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void handleResponse(Response response) {
        Request request = response.getRequestInfo();
        dismissProgress();
        switch (request.getRequestId()) {
            case 1060:
                dismissProgress();
                finishCurrent();
                startActivity(RelayDetailFragment.newIntent(getActivity(), parameter));
                break;
            case 1077:
                QuestionInfo questionInfo = (QuestionInfo) response.getData();
                this.questionInfo = questionInfo.getQuestionnaire();
                if (this.questionInfo != null) {
                    List<QuestionInfo.QuestionItem> questions = this.questionInfo.getQuestions();

                    if (Utility.isNotEmpty(questions)) {
                        // Only the first question is shown and answered; any later questions are
                        // sent back as they arrived.
                        question = questions.get(0);
                        contentView.setText(StringUtil.nullToEmpty(question.getTitle()));

                        List<QuestionInfo.QuestionOption> options = question.getOptions();

                        if (Utility.isNotEmpty(options)) {
                            for (QuestionInfo.QuestionOption option : options) {
                                // Each option's content gets its numeral order and "、" prefixed,
                                // e.g. order 1 and content "Yes" become "1、Yes"; these same
                                // objects are later submitted, so the prefix goes out with them.
                                option.setContent(option.getNumeralOrder() + "、" + option.getContent());
                            }
                        }

                        // Called after prefixing so the list shows the numbered text.
                        questionView.setData(question);
                    }
                }

                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected int popFragment() {
        return R.layout.commit_relay_question_fragment;
    }

    @Override
    protected void onRightImageClicked(View view, int id) {
        super.onRightImageClicked(view, id);
        List<QuestionInfo.QuestionOption> options = questionView.getSelectOptions();

        // No request is sent, and no progress shown, when the questionnaire has not loaded or no
        // option is chosen.
        if (this.questionInfo != null && Utility.isNotEmpty(options)) {
            showLoadingRes(R.string.submitting_data);
            // The question's options are replaced by just the selected ones, so the submitted
            // questionnaire carries the answer as that option list; the selection is the view's
            // own list, shared rather than copied.
            question.setOptions(options);

            QuestionInfo info = new QuestionInfo();
            info.setQuestionnaire(questionInfo);

            MessageManager.getInstance(getAppContext()).submitQuestionnaire2(getCurrentUserId(), info, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        showLoadingRes(R.string.loading_data);

        // Asks for the questionnaire of parameter.messageId; the reply comes back through
        // handleResponse by way of the weak-reference listener.
        MessageManager.getInstance(getAppContext()).getQuestionnaireDetail2(getCurrentUserId(), parameter.messageId, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onViewCreated and onActivityCreated, which both read parameter.
        parameter = getArguments().getParcelable("BASE_PARAMETER");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.immediately_relay);

        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        questionView = (RelayQuestionView) findViewInRoot(R.id.question_view);
        // A message type of "3" turns on multi-select; any other value, including null, keeps
        // single selection.
        if (String.valueOf(3).equals(parameter.messageType)) {
            questionView.setMultiSelect(true);
        }

        contentView = (TextView) view.findViewById(R.id.content);
    }
}
