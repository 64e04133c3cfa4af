/*
 * A vertical list view for a multiple-choice questionnaire. Clicking a child whose id is R.id.item
 * turns the option stored in that child's tag into a one-question, one-option answer. The answer
 * is built from the questionnaire held in answer and passed to the AnswerListener together with
 * questionId and extra. A click sends nothing unless the tag, answer and listener are all non-null
 * and the option belongs to one of answer's questions.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 问卷调查视图
 */
public class QuestionView extends LinearLayout implements View.OnClickListener {

    public interface OnAnswerListener {
        void onSubmitAnswer(String msgId, cn.soldalix.groups.logic.transport.data.QuestionInfo.Questionnaire answer, cn.soldalix.groups.logic.model.MessageItem item);
    }

    private AnswerListener listener;

    private Context context;

    private static int[] bgResIds = {R.drawable.bg_question_firt,
        R.drawable.bg_question_two,
        R.drawable.bg_question_three,
        R.drawable.bg_question_four,
        R.drawable.bg_question_fir};


    /**
     * Full questionnaire searched on each click to find which question owns the clicked option.
     */
    private QuestionInfo.Questionnaire answer;

    /**
     * Handed unchanged to the listener as the messageDetail argument.
     */
    private MessageDetail extra;

    /**
     * Handed unchanged to the listener as the first argument of submitAnswer.
     */
    private String questionId;

    public QuestionView(Context context) {
        super(context);
        this.context = context;
        setOrientation(VERTICAL);
    }

    public QuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(VERTICAL);
    }

    @Override
    public void onClick(View view) {
        // Only R.id.item is handled; clicks on any other view id fall through to default and do
        // nothing.
        int id = view.getId();
        switch (id) {
            case R.id.item:
                // 过滤答案数据
                QuestionInfo.QuestionOption option = (QuestionInfo.QuestionOption) view.getTag();
                // The tag must hold a QuestionOption; a tag of another type makes the cast throw
                // ClassCastException.
                if (option == null) {
                    return;
                }
                if (answer == null) {
                    return;
                }
                if (listener == null) {
                    return;
                }

                // 创建答案
                QuestionInfo.Questionnaire questionnaire = new QuestionInfo.Questionnaire();
                // The reply keeps the id of the questionnaire being answered.
                questionnaire.setId(answer.getId());

                List<QuestionInfo.QuestionItem> questions = answer.getQuestions();
                QuestionInfo.QuestionItem questionItem = null;
                // 找到问题
                for (QuestionInfo.QuestionItem question : questions) {
                    List<QuestionInfo.QuestionOption> options = question.getOptions();
                    boolean find = false;
                    if (options != null && !options.isEmpty()) {
                        for (QuestionInfo.QuestionOption o : options) {
                            if (o.getId() != null && o.getId().equals(option.getId())) {
                                find = true;
                                questionItem = question;
                                break;
                            }
                        }
                    }

                    if (find) {
                        break;
                    }
                }
                // The clicked option matched no question, so no answer is sent.
                if (questionItem == null) {
                    return;
                }

                // The submitted option carries only the id; content and other fields of the
                // clicked option are not copied.
                QuestionInfo.QuestionOption questionOption = new QuestionInfo.QuestionOption();
                questionOption.setId(option.getId());
                List<QuestionInfo.QuestionOption> os = new ArrayList<QuestionInfo.QuestionOption>();
                os.add(questionOption);

                List<QuestionInfo.QuestionItem> items = new ArrayList<QuestionInfo.QuestionItem>();
                QuestionInfo.QuestionItem q = new QuestionInfo.QuestionItem();
                q.setId(questionItem.getId());
                q.setOptions(os);
                items.add(q);
                questionnaire.setQuestions(items);

                // The listener gets a questionnaire with exactly one question holding exactly one
                // option id.
                listener.submitAnswer(questionId, questionnaire, extra);
                break;
            default:
                break;
        }
    }

    public interface AnswerListener {
        /**
         * 提交选择的答案
         *
         * @param answer   答案
         */
        void submitAnswer(String questionId, QuestionInfo.Questionnaire answer, MessageDetail messageDetail);
    }
}
