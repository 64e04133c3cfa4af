/*
 * Renders one option row: a serial number, HTML content and, for user type "2", an answer-ratio
 * bar with a percentage. bind takes an AnswerItem with the question's isAnswer flag and the user
 * type, then picks colors from whether the option is marked correct, whether it is selected and
 * whether result display is on. The setSelected override keeps the view's selected state and the
 * option's selected flag equal. Taps on the content view are reported through OptionClickListener
 * with the bound option.
 */
package cn.soldalix.groups.ui.view.vclib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.StringUtils;

public class VcPraxisOptionView extends FrameLayout {

    private TextView serialNumberView;
    private TextView answerRatioText;
    private ProgressBar answerRatioProgress;
    private VcHtmlTextView contentView;

    /**
     * Colors and progress drawables are loaded once in initViews and reused by every bind.
     */
    public int rightColor;
    public int errorColor;
    public int textColor;
    public Drawable rightProgress;
    public Drawable errorProgress;

    public boolean isAnswer;
    private boolean showAnswerEnabled;
    /**
     * The getIsCorrent value that marks an option as correct.
     */
    public final static Integer RIGHT_TYPE = 1;

    private AnswerItem option;
    public String userType;

    public VcPraxisOptionView(@NonNull Context context) {
        this(context, null);
    }

    public VcPraxisOptionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public VcPraxisOptionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();

    }

    private void initViews() {

        LayoutInflater.from(getContext()).inflate(R.layout.view_in_class_praxis_option, this, true);
        serialNumberView = (TextView) findViewById(R.id.serial_number);
        answerRatioText = (TextView) findViewById(R.id.answer_ratio_text);
        answerRatioProgress = (ProgressBar) findViewById(R.id.answer_ratio_progress);
        contentView = (VcHtmlTextView) findViewById(R.id.option_content);

        rightColor = resolveColor(R.color.vc_liv_praxis_right_color);
        errorColor = resolveColor(R.color.vc_liv_praxis_error_color);
        textColor = resolveColor(R.color.vc_lib_praxis_text_color);

        rightProgress = getResources().getDrawable(R.drawable.vc_answer_progress_right);
        errorProgress = getResources().getDrawable(R.drawable.vc_answer_progress_error);

        contentView.setClickOtherAreaListener(new VcHtmlTextView.OnClickOtherAreaListener() {
            @Override
            public void onClickOtherArea() {
                performClick();
            }
        });

        // Taps on the content's other area report the bound option, which VcPraxisOptionGroup
        // routes to toggleOption.
        contentView.setClickOtherAreaListener(new VcHtmlTextView.OnClickOtherAreaListener() {
            @Override
            public void onClickOtherArea() {
                if (optionClickListener != null) {
                    optionClickListener.onOptionClick(option);
                }
            }
        });
    }

    public int resolveColor(@ColorRes int color) {
        return getContext().getResources().getColor(color);
    }

    /**
     * setResultShowAnswerEnable must run before this, as both branches read showAnswerEnabled.
     * isAnswer and userType are stored first because the branches below read those fields.
     */
    public void bind(AnswerItem option, boolean isAnswer, String userType) {

        this.option = option;
        setIsAnswer(isAnswer);
        setUserType(userType);
        setSelected(option.isSelected());
        // rightColor when the option is marked correct, errorColor otherwise.
        int correctColor = getCorrentStateColor();
        String html = StringUtils.nullToEmpty(option.getDisplayContent());
        contentView.setHtmlText(html);
        serialNumberView.setText(StringUtils.nullToEmpty(option.getSerialNumber()));

        // For user type "2" the row shows the answer proportion, with a null proportion counted as
        // 0; a proportion of 40 sets progress 40 and shows "40%". The bar uses the right drawable
        // for the correct option and the error drawable otherwise. With result display off, the
        // bar stays invisible but keeps its space, while the text is gone.
        if ("2".equals(this.userType)) {
            serialNumberView.setTextColor(showAnswerEnabled ? correctColor : textColor);
            answerRatioText.setTextColor(showAnswerEnabled ? correctColor : textColor);
            answerRatioProgress.setVisibility(showAnswerEnabled ? VISIBLE : INVISIBLE);
            answerRatioText.setVisibility(showAnswerEnabled ? VISIBLE : GONE);
            Drawable correctProgress = isRightAnswer() ? rightProgress : errorProgress;
            answerRatioProgress.setProgressDrawable(correctProgress);
            answerRatioProgress.setProgress(NullSafe.intOrZero(option.getProportion()).intValue());
            answerRatioText.setText(NullSafe.intOrZero(option.getProportion()) + "%");
        } else {
            boolean selected = option.isSelected();
            setSelected(selected);
            // Colors show only when the question's isAnswer flag and result display are both on.
            // In that case a selected wrong option gets errorColor, a correct option gets
            // rightColor whether selected or not, and an unselected wrong option keeps textColor.
            if (isAnswer && showAnswerEnabled) {
                if (selected || isRightAnswer()) {
                    // 对错状态颜色
                    serialNumberView.setTextColor(correctColor);
                    contentView.setTextColor(correctColor);
                } else {
                    // 默认颜色
                    serialNumberView.setTextColor(textColor);
                    contentView.setTextColor(textColor);
                }

            } else {
                // 默认颜色
                serialNumberView.setTextColor(textColor);
                contentView.setTextColor(textColor);
            }
        }


    }

    public boolean isRightAnswer() {
        // Using RIGHT_TYPE.equals means a null getIsCorrent counts as not correct instead of
        // throwing.
        return option != null && RIGHT_TYPE.equals(option.getIsCorrent());
    }

    // 正确或错误状态颜色
    public int getCorrentStateColor() {

        return isRightAnswer() ? rightColor : errorColor;

    }


    public void setIsAnswer(boolean isAnswer) {
        this.isAnswer = isAnswer;
    }

    public interface OptionClickListener {
        void onOptionClick(AnswerItem option);
    }

    OptionClickListener optionClickListener;

    public void setOptionClickListener(OptionClickListener optionClickListener) {
        this.optionClickListener = optionClickListener;
    }

    /**
     * Only read on the next bind, so callers rebind after changing it.
     */
    public void setResultShowAnswerEnable(boolean showAnswer) {
        this.showAnswerEnabled = showAnswer;
    }

    /**
     * Writes the state back to the bound option, so the view and the model flag read by
     * VcPraxisOptionGroup match. The option must already be set, which bind does before calling
     * this.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        option.setSelected(selected);
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
