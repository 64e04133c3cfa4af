/*
 * Shows one multiple-choice question as a title above a RadioGroup with one RadioButton per
 * option, records the option the user taps, and can switch into a read-only review that colors the
 * chosen and correct options. setQuestionsData must run first: it stores the question and builds
 * the buttons, each tagged with its AnswerDetail. onClick copies that tag into selectedOption, and
 * getCurrentSelectOption turns it into a reply. setAnswer relies on the buttons sitting at the
 * same indexes as the question's options.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.ArticleResp;
import cn.soldalix.groups.logic.transport.data.ArticleResp.AnswerDetail;
import cn.soldalix.groups.logic.transport.data.ArticleResp.Question;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AnswerView extends FrameLayout implements View.OnClickListener {

    private TextView titleView;
    private RadioGroup answerGroup;

    public AnswerView(Context context) {
        super(context);
        initViews();
    }

    public AnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AnswerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Option whose button was tapped last; null until the first tap, and not cleared when
     * setQuestionsData binds a new question.
     */
    private ArticleResp.AnswerDetail selectedOption;

    private void initViews() {
        View parent = LayoutInflater.from(getContext()).inflate(R.layout.answer_view, this, true);
        titleView = (TextView) parent.findViewById(R.id.title);
        answerGroup = (RadioGroup) parent.findViewById(R.id.answer_root);
    }

    /**
     * Returns null while nothing is chosen; otherwise builds a new Question holding only the
     * stored question's id and a one-element option list with the chosen AnswerDetail.
     */
    public Question getCurrentSelectOption() {
        if (null == selectedOption) {
            return null;
        }

        Question question = new Question();
        question.setId(questionData.getId());
        ArrayList<ArticleResp.AnswerDetail> answerDetails = new ArrayList<ArticleResp.AnswerDetail>();
        question.setOptions(answerDetails);
        answerDetails.add(selectedOption);
        return question;
    }

    @Override
    public void onClick(View v) {
        // Every option button shares this listener and is tagged with its AnswerDetail, so the
        // last tap decides the choice.
        selectedOption = (ArticleResp.AnswerDetail) v.getTag();
    }

    public boolean answered;

    /**
     * With true, the group is disabled and, if a question is bound, each button is recolored from
     * its option's flags; with false, only the enabled state changes and earlier colors stay.
     */
    public void setAnswer(boolean answer) {
        this.answered = answer;
        answerGroup.setEnabled(!answered);
        if (questionData != null && this.answered) {
            String enabled = String.valueOf(Constants.ToggleFlag.ENABLED);
            int count = answerGroup.getChildCount();

            List<AnswerDetail> answerDetails = questionData.getOptions();
            if (Utility.isNotEmpty(answerDetails)) {
                // Index i addresses both the i-th child and the i-th option, which matches because
                // setQuestionsData adds one child per option in list order.
                for (int i = 0; i < count; i++) {
                    AnswerDetail answerDetail = answerDetails.get(i);
                    RadioButton radioButton = (RadioButton) answerGroup.getChildAt(i);

                    if (answered) {
                        int color;
                        // Flags are compared as strings against ENABLED: chosen and wrong gets
                        // text_warn, chosen and right or unchosen but right gets the select color,
                        // and unchosen and wrong keeps its color.
                        if (enabled.equals(answerDetail.getSelected())) {
                            radioButton.setChecked(true);
                            if (!enabled.equals(answerDetail.getIsCorrect())) {
                                color = getContext().getResources().getColor(R.color.text_warn);
                            } else {
                                color = getContext().getResources().getColor(R.color.model_essay_tag_select_color);
                            }
                            radioButton.setTextColor(color);
                        } else {
                            if (enabled.equals(answerDetail.getIsCorrect())) {
                                color = getContext().getResources().getColor(R.color.model_essay_tag_select_color);
                                radioButton.setTextColor(color);
                            }
                        }

                    }
                }
            }
        }

    }

    private ArticleResp.Question questionData;

    public void setQuestionsData(Question question) {
        questionData = question;
        // Nulls show as empty text, e.g. serial number 3 with a null title gives "3.".
        titleView.setText(StringUtils.nullToEmpty(question.serialNumber) + "." + StringUtils.nullToEmpty(question.getTitle()));
        List<AnswerDetail> answerDetails = question.getOptions();
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Old buttons are removed first so rebinding does not stack options from an earlier
        // question.
        answerGroup.removeAllViews();
        int i = 0;
        for (AnswerDetail answerDetail : answerDetails) {
            View sub = layoutInflater.inflate(R.layout.answer_child, answerGroup, false);
            RadioButton radioButton = (RadioButton) sub.findViewById(R.id.rb);
            radioButton.setText(answerDetail.getSerialNumber() + "." + StringUtils.nullToEmpty(answerDetail.getContent()));
            // Button ids are the option positions 0, 1, 2 and so on, in list order.
            radioButton.setId(i++);
            radioButton.setTag(answerDetail);
            radioButton.setOnClickListener(this);
            answerGroup.addView(sub);
        }
    }
}
