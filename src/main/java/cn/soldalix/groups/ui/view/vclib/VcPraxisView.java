/*
 * Shows a question as an HTML title above an answer area whose content view is chosen by the
 * question type. loadPraxis creates that content view on first use, adds it to the container, and
 * forwards the question, user type and result-display flag to it. Answers gathered by
 * getStudentAnswers come back through onAnswer and are passed on to the listener set with
 * setVcPraxisAnswerResponse. setWaitAnswer swaps the question for a masking view.
 */
package cn.soldalix.groups.ui.view.vclib;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.utils.StringUtils;

public class VcPraxisView extends LinearLayout implements VcPraxisAnswerResponse, VcPraxisItem {

    private VcHtmlTextView titleView;
    private FrameLayout answerContainer;
    private View maskingView;
    private VcPraxisItem content;
    private VcPraxisAnswerResponse answerResponse;

    /**
     * Handed to the essay view only when that view is created, so it must be set before the first
     * type "8" load.
     */
    private VcPraxisEssayView.ImageSelectListener imageSelectListener;
    /**
     * Kept so that a content view created later still receives the last setting.
     */
    private boolean showAnswer = true;

    public VcPraxisView(Context context) {
        this(context, null);
    }

    public VcPraxisView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VcPraxisView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();

    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_vc_praxis, this, true);
        titleView = (VcHtmlTextView) findViewById(R.id.html_title);
        answerContainer = (FrameLayout) findViewById(R.id.user_answer_content);
        maskingView = findViewById(R.id.praxis_masking_view);
    }


    @Override
    public void loadPraxis(Question model, String userType) {
        // An empty title falls back to the model's content, and a null result becomes an empty
        // string.
        String title = model.getTitle();
        String text = StringUtils.isEmpty(title) ? model.content : title;
        String s = StringUtils.nullToEmpty(text);
        titleView.setHtmlText(s);

        // The content view is created once, and later loads reuse it even if the question type
        // differs. Early returns leave content null, so the next load tries again.
        if (content == null) {
            switch (model.getType()) {
                case "1":
                case "6":
                case "7":
                case "14":
                    content = new VcPraxisOptionGroup(getContext());
                    break;
                case "9":
                case "12":
                    // User type "2" gets no answer view for these types, so only the title shows.
                    if (!"2".equals(userType)) {
                        content = new VcFillingView(getContext());
                    } else {
                        return;
                    }

                    break;
                case "8":
                    if (!"2".equals(userType)) {
                        VcPraxisEssayView essayView = new VcPraxisEssayView(getContext());
                        essayView.setImageSelectListener(imageSelectListener);
                        content = essayView;
                    } else {
                        return;
                    }
                    break;
                default:
                    return;
            }
            if (content == null) {
                return;
            }
            answerContainer.addView(content.getView());
        }
        // The flag is set first so rows bound during loadPraxis see it. The content view's answers
        // then route through onAnswer.
        content.setResultShowAnswerEnable(showAnswer);
        content.loadPraxis(model, userType);
        content.setVcPraxisAnswerResponse(this);


    }

    @Override
    public void onAnswer(Question question) {
        if (answerResponse != null) {
            answerResponse.onAnswer(question);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setVcPraxisAnswerResponse(VcPraxisAnswerResponse answerResponse) {
        this.answerResponse = answerResponse;
    }

    @Override
    public void setResultShowAnswerEnable(boolean enable) {
        this.showAnswer = enable;
        if (content != null) {
            content.setResultShowAnswerEnable(showAnswer);
        }
    }

    public void setImageSelectListener(VcPraxisEssayView.ImageSelectListener listener) {
        this.imageSelectListener = listener;
    }

    /**
     * true hides the title and answers with INVISIBLE, keeping their layout space, and shows the
     * mask; false restores them and removes the mask with GONE.
     */
    public void setWaitAnswer(boolean anwser) {
        titleView.setVisibility(anwser ? INVISIBLE : VISIBLE);
        answerContainer.setVisibility(anwser ? INVISIBLE : VISIBLE);
        maskingView.setVisibility(anwser ? VISIBLE : GONE);
    }

    /**
     * Does nothing when no content view exists for this question type.
     */
    @Override
    public void getStudentAnswers() {
        if (content != null) {
            content.getStudentAnswers();
        }
    }
}
