/*
 * Adds a remark row to the statistics input. After the base class binds the score field, the
 * remark label shows the already-remark string when the first cached option for the question has a
 * non-empty remark, and the not-remark string otherwise. Tapping the remark row reports the
 * question and option ids from the latest bind to RemarkListener.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;

public class QuestionStaticRemarkInputView extends QuestionStaticInputView
        implements View.OnClickListener {

    private TextView remarkText;

    RemarkListener remarkListener;

    private View remarkItemView;

    public QuestionStaticRemarkInputView(Context context) {
        super(context);
    }

    public QuestionStaticRemarkInputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionStaticRemarkInputView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void showStatisticsInput(QuestionInfo.QuestionOption item, int position, int selectedPosition) {
        super.showStatisticsInput(item, position, selectedPosition);
        // Default used when the question has no cached answers or its cached list is empty.
        int remarkTextId = R.string.not_remark;
        if (cacheData != null && cacheData.containsKey(questionId)) {
            ArrayList<QuestionInfo.QuestionOption> list = cacheData.get(questionId);
            if (list != null && !list.isEmpty()) {
                QuestionInfo.QuestionOption option = list.get(0);
                String remark = option.getRemark();
                if (remarkText != null && StringUtils.isNotEmpty(remark)) {
                    remarkTextId = R.string.already_remark;
                } else {
                    remarkTextId = R.string.not_remark;
                }
            }
        }
        remarkText.setText(remarkTextId);
    }

    @Override
    public void onClick(View v) {
        // The ids are those stored by the most recent show call; before any bind they are null.
        int id = v.getId();
        if (id == R.id.remark_item) {
            if (remarkListener != null) {
                remarkListener.onRemarkClick(questionId, optionId);
            }
        }
    }

    /**
     * super runs first so the base field and unit views exist; the remark row gets a click handler
     * only if the layout contains one.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        remarkText = (TextView) findViewById(R.id.add_remark);
        remarkItemView = findViewById(R.id.remark_item);
        if (remarkItemView != null) {
            remarkItemView.setOnClickListener(this);
        }
    }

    public void setRemarkListener(RemarkListener remarkListener) {
        this.remarkListener = remarkListener;
    }

    public interface RemarkListener {
        void onRemarkClick(Long questionId, Long optionId);
    }
}
