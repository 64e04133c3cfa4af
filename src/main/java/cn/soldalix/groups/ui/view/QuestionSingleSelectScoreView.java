/*
 * Option list for scored choice questions. It appends each option's score to its text and keeps
 * its own list of chosen options beside the state the superclass handles. For question types "1"
 * and "4", a toggle replaces the list with the tapped option; for other types it adds or removes
 * that option. After each toggle the listener gets the question alone when nothing is chosen, or
 * the question together with the current list.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;

public class QuestionSingleSelectScoreView extends QuestionnaireOptionSelectView{

    /**
     * onMultiSelected receives this same instance, so later toggles change a list the listener may
     * still hold. Membership tests use the option's equals.
     */
    ArrayList<QuestionInfo.QuestionOption> selectedOptions = new ArrayList<>();

    OptionSelectListener optionSelectListener;

    public QuestionSingleSelectScoreView(Context context) {
        super(context);
    }

    public QuestionSingleSelectScoreView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionSingleSelectScoreView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void bindOptionText(TextView itemText, QuestionInfo.QuestionOption item) {
        String content = item.getContent();
        content = StringUtils.nullToEmpty(content);
        // e.g. content "Good" with score 5 shows "Good(5分)"; null content shows just "(5分)".
        content += "(" + item.getScore() + "分)";
        itemText.setText(content);
    }

    @Override
    protected void toggleOption(QuestionInfo.QuestionOption item) {
        super.toggleOption(item);
        // These two types always end with exactly one option in the list, so onSingleSelected is
        // reached only for the other types, once their last option is deselected.
        if ("1".equals(questionType) || "4".equals(questionType)) {
            selectedOptions.clear();
            selectedOptions.add(item);
        } else {
            if (selectedOptions.contains(item)) {
                selectedOptions.remove(item);
            } else {
                selectedOptions.add(item);
            }
        }
        if (optionSelectListener != null) {
            if (selectedOptions.size() == 0) {
                optionSelectListener.onSingleSelected(questionInfo);
            } else {
                optionSelectListener.onMultiSelected(questionInfo, selectedOptions);
            }
        }
    }

    public void setOptionSelectListener(OptionSelectListener optionSelectListener) {
        this.optionSelectListener = optionSelectListener;
    }

    public interface OptionSelectListener {
        void onSingleSelected(QuestionInfo.QuestionItem questionItem);
        void onMultiSelected(QuestionInfo.QuestionItem questionItem, ArrayList<QuestionInfo.QuestionOption> options);
    }
}
