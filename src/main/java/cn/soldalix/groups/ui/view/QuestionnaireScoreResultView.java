/*
 * Displays the statistics of one questionnaire question through two children found at inflate
 * time: a key text and a score grid. updateResult uses the isNotScore flag and the question's
 * first option to choose which child shows, and hides the whole view when there is nothing to
 * show. onFinishInflate must have run before updateResult, because it fills both fields and styles
 * the key text once.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.NumberParser;
import cn.soldalix.groups.utils.StringUtil;

import java.util.List;

/**
 * 问卷调查统计显示view(从分数)
 */
public class QuestionnaireScoreResultView extends LinearLayout {
    /**
     * Shows the question remark in non-score mode; its colour and side margins are fixed once in
     * onFinishInflate.
     */
    private TextView mKeyView;
    /**
     * Shown only in score mode, and filled from the question and the first option's answer.
     */
    private QuestionScoreGridView mGridView;

    public QuestionnaireScoreResultView(Context context) {
        super(context);
    }

    public QuestionnaireScoreResultView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionnaireScoreResultView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuestionnaireScoreResultView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Shows the first option of the question: in non-score mode only the remark, otherwise the
     * score grid. A missing question, option list or first option hides this whole view, and
     * a valid question makes the view itself VISIBLE again.
     */
    public void updateResult(QuestionInfo.QuestionItem question, boolean isNotScore) {
        if (question == null) {
            setVisibility(GONE);
            return;
        }

        List<QuestionInfo.QuestionOption> options = question.getOptions();
        if (options == null || options.isEmpty()) {
            setVisibility(GONE);
            return;
        }

        // Only the first option is read; any further options are ignored.
        QuestionInfo.QuestionOption option = options.get(0);
        if (option == null) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        if (isNotScore) {
            mGridView.setVisibility(GONE);
            // An empty remark hides only the key text, so the view itself stays visible with both
            // children hidden.
            if (StringUtil.isEmpty(question.remark)) {
                mKeyView.setVisibility(GONE);
            } else {
                mKeyView.setVisibility(VISIBLE);
                mKeyView.setText(question.remark);
            }
        } else {
            mKeyView.setVisibility(GONE);
            mGridView.setVisibility(VISIBLE);
            // The first option's answer content is parsed to an int and passed to the grid as the
            // score, e.g. an answer of "4" gives 4.
            mGridView.setScoreInfo(question, NumberParser.parseInt(option.getAnswerContent()));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mKeyView = (TextView) findViewById(R.id.key);
        mKeyView.setTextColor(getResources().getColor(R.color.second_text_color));
        LinearLayout.LayoutParams lp = (LayoutParams) mKeyView.getLayoutParams();
        // Both side margins get the same dimension, so the remark is inset equally from left and
        // right.
        lp.rightMargin = lp.leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.title_bar_btn_padding_touch);
        mKeyView.setLayoutParams(lp);
        mGridView = (QuestionScoreGridView) findViewById(R.id.grid);
    }

}
