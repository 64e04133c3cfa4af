/*
 * A result row that either summarises appraisal scores (bindSummary) or shows a questionnaire
 * result (bindResult). The result can be a clickable link with an arrow or the plain text of the
 * first option's answer. Both bind methods store the question id and position that onClick later
 * reports to the ResultListener. A listener that also implements ArrowListener gets the clicked
 * view as well. The title and arrow views are looked up in onFinishInflate, so binding needs
 * inflation to have finished first.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

/**
 * 问卷结果视图
 */
public class QuestionnaireEssayResultView extends LinearLayout implements View.OnClickListener {

    /**
     * Set by each bind and read by onClick.
     */
    private int position;
    private TextView titleView;
    private Long questionId;
    private ImageView arrowView;

    private ResultListener listener;

    public QuestionnaireEssayResultView(Context context) {
        super(context);
    }

    public QuestionnaireEssayResultView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionnaireEssayResultView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuestionnaireEssayResultView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void bindSummary(QuestionInfo.QuestionItem item, int position) {
        // 数据为空时隐藏
        if (item == null) {
            setVisibility(GONE);
            return;
        }
        // A click reports this item, its id and position, also for a recycled row or one without options.
        this.questionId = item.getId();
        this.position = position;
        setTag(item);
        item.getContent();
        // Holds the average score as text for the format string.
        String joinNum = String.valueOf(item.getAvgScore());
        // A null self score selects the format that leaves out the self-appraisal.
        Integer selefScore = item.getSelfAppraisalScore();
        Integer appraisalNum = item.getJoinCount();
        List<QuestionInfo.QuestionOption> options = item.getOptions();
        if (options != null && !options.isEmpty()) {
            QuestionInfo.QuestionOption questionItem = options.get(0);
            if (questionItem != null) {
                // Stores the first option on the title.
                titleView.setTag(questionItem);
            }
        }

        // Summary rows are always clickable, whatever data they show.
        this.setOnClickListener(this);

        Resources resources = getResources();
        int defaultColor = getContext().getResources().getColor(R.color.link_text);
        int color;
        UserInfo ui = UserInfo.getInstance();
        // The link colour comes from UserInfo only when it has a non-empty link colour; otherwise
        // R.color.link_text is used.
        if (ui != null && !StringUtils.isEmpty(ui.getLinkColor())) {
            color = ui.resolveLinkColor(getContext());
        } else {
            color = defaultColor;
        }

        titleView.setTextColor(color);
        if (selefScore == null) {
            // The arguments are the join count then the average. The other format takes join
            // count, self score, then average.
            titleView.setText(resources.getString(R.string.teacher_noself_appraisal_fmt, appraisalNum, joinNum));
        } else {
            titleView.setText(resources.getString(R.string.teacher_appraisal_fmt, appraisalNum, selefScore,"" + joinNum));
        }

        // The divider background is applied while keeping the row's existing padding.
        UIAction.setBackgroundKeepPadding(this, R.drawable.bg_pref_item_divider);
    }

    /**
     * 绑定选项的结果
     */
    public void bindResult(QuestionInfo.QuestionItem item, boolean showArrow, int position) {
        if (item == null) {
            setVisibility(GONE);
            return;
        }

        this.questionId = item.getId();
        this.position = position;

        Resources resources = getResources();
        setVisibility(VISIBLE);
        setTag(item);

        // With the arrow, the row becomes a clickable link showing a fixed result label. Without
        // it, the row shows the first option's answer text and is not clickable.
        if (showArrow) {
            this.setOnClickListener(this);
            this.arrowView.setVisibility(View.VISIBLE);
            int defaultColor = getContext().getResources().getColor(R.color.link_text);
            int color;
            UserInfo ui = UserInfo.getInstance();
            if (ui != null && !StringUtils.isEmpty(ui.getLinkColor())) {
                color = ui.resolveLinkColor(getContext());
            } else {
                color = defaultColor;
            }
            titleView.setTextColor(color);
            titleView.setText(resources.getString(R.string.questionnaire_result));

            LinearLayout.LayoutParams layoutParams = (LayoutParams) titleView.getLayoutParams();
            // The left and right margins are both set to the title-bar touch padding.
            layoutParams.leftMargin = layoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.title_bar_btn_padding_touch);
            titleView.setLayoutParams(layoutParams);
        } else {
            // The click listener is cleared because a recycled row may have been bound clickable
            // before.
            this.setOnClickListener(null);

            List<QuestionInfo.QuestionOption> options = item.getOptions();
            // The row is hidden when there is no first option or its answer text is empty.
            if (options == null || options.isEmpty()) {
                setVisibility(GONE);
                return;
            }
            QuestionInfo.QuestionOption option = options.get(0);
            String answerContent = option.getAnswerContent();
            if (option == null || StringUtils.isEmpty(answerContent)) {
                setVisibility(GONE);
                return;
            }

            this.arrowView.setVisibility(View.GONE);
            // The normal key colour replaces any link colour left from an earlier arrow bind.
            titleView.setTextColor(resources.getColor(R.color.pref_item_key_normal));
            titleView.setText(StringUtils.nullToEmpty(answerContent));
        }
    }

    @Override
    public void onClick(View view) {
        // Without a listener a click does nothing.
        if (listener == null) {
            return;
        }
        listener.onResultClick(questionId, position);
        // An ArrowListener receives onResultClick first and then onArrowClick with the clicked
        // view.
        if (listener instanceof ArrowListener) {
            ((ArrowListener) listener).onArrowClick(view);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = (TextView) findViewById(R.id.key);
        arrowView = (ImageView) findViewById(R.id.arrow);
    }

    public interface ResultListener {
        /**
         * 结果点击
         */
        void onResultClick(Long quesionId, int position);
    }

    public interface ArrowListener extends ResultListener {
        /**
         * 箭头点击
         */
        void onArrowClick(View view);
    }

    /**
     * 设置监听
     */
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }
}
