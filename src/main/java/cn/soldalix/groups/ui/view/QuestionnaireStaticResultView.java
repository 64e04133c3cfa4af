/*
 * Displays one questionnaire question's result as a key text and a value text, both found in
 * onFinishInflate. In score mode the first option's answer goes into the key and its unit into the
 * value. In non-score mode only the remark is shown in the key, styled as secondary text with side
 * margins. A null question, a null or empty option list, or a null first option hides the whole
 * view.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.StringUtil;

import java.util.List;

/**
 * 问卷调查统计显示view
 */
public class QuestionnaireStaticResultView extends LinearLayout {
    private TextView mKeyView;
    private TextView mValueView;

    public QuestionnaireStaticResultView(Context context) {
        super(context);
    }

    public QuestionnaireStaticResultView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionnaireStaticResultView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuestionnaireStaticResultView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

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

        QuestionInfo.QuestionOption option = options.get(0);
        if (option == null) {
            setVisibility(GONE);
            return;
        }

        Resources res = getResources();
        // The view is made visible first, so each later branch only has to hide it again, as the
        // empty-remark case does.
        setVisibility(VISIBLE);
        if (isNotScore) {
            if (StringUtil.isEmpty(question.remark)) {
                // An empty remark here hides this whole view, not just the key text.
                setVisibility(GONE);
            } else {
                mKeyView.setText(question.remark);
                mKeyView.setTextColor(res.getColor(R.color.second_text_color));
                mValueView.setVisibility(GONE);
                // The margins are applied on every non-score call, with both sides set to the same
                // dimension.
                LayoutParams lp = (LayoutParams) mKeyView.getLayoutParams();
                lp.rightMargin = lp.leftMargin = res.getDimensionPixelSize(R.dimen.title_bar_btn_padding_touch);
                mKeyView.setLayoutParams(lp);
            }
        } else {
            // A null answer or unit shows as empty text, e.g. answer "72" with unit "kg" shows key
            // 72 and value kg; the key colour is set here because the non-score branch changes it.
            mKeyView.setText(StringUtil.nullToEmpty(option.getAnswerContent()));
            mValueView.setVisibility(VISIBLE);
            mKeyView.setTextColor(res.getColor(R.color.pref_item_key_normal));
            mValueView.setText(StringUtil.nullToEmpty(option.getUnit()));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mKeyView = (TextView) findViewById(R.id.key);
        mValueView = (TextView) findViewById(R.id.value);
    }

}
