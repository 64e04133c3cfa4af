/*
 * An essay-question row that shows one EditText for a question and reports edits to an
 * AnswerChangeListener. onFinishInflate finds the EditText and attaches a text watcher, so bind or
 * bindWithDefault can only run after inflation has finished. Each bind sets questionId and
 * optionId from the item, refills the text from cacheData, and gives focus to the row whose
 * position equals the selected position. The watcher reads questionId and optionId at the moment
 * the text changes, so every report goes to the question bound last. Touching the field reports
 * the row's position back, which lets a list keep focus on the same row across rebinds.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 问卷简答题
 */
public class QuestionnaireEssayInputView extends LinearLayout {

    /**
     * Id given to the placeholder option that bindWithDefault adds when a question has no options.
     */
    private long defaultAnswerId = 11223344L;

    private int position;
    /**
     * Row that should hold focus; -1 means no row is selected.
     */
    private Integer selectedPosition = -1;

    private Long questionId;

    private Long optionId;

    private EditText editText;

    private AnswerChangeListener listener;

    /**
     * Answers keyed by question id; only the content of the first cached option is read.
     */
    private HashMap<Long, ArrayList<QuestionInfo.QuestionOption>> cacheData;

    public QuestionnaireEssayInputView(Context context) {
        super(context);
    }

    public QuestionnaireEssayInputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionnaireEssayInputView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void bind(QuestionInfo.QuestionItem item, int position, int selectedPosition) {
        if (item == null) {
            setVisibility(GONE);
            return;
        }

        this.position = position;
        this.selectedPosition = selectedPosition;

        List<QuestionInfo.QuestionOption> options = item.getOptions();
        // A question without a first option has nowhere to store text, so the row is hidden.
        if (options == null || options.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        QuestionInfo.QuestionOption option = options.get(0);
        if (option == null) {
            setVisibility(GONE);
            return;
        }

        // These ids are set before setText below because setText fires the text watcher. The
        // refill is then reported as onAnswerCleared or onAnswerChanged for this question, not for
        // the one bound before.
        this.questionId = item.getId();
        this.optionId = option.getId();

        setVisibility(VISIBLE);

        if (cacheData == null || cacheData.isEmpty() || !cacheData.containsKey(questionId)) {
            editText.setText("");
        } else {
            ArrayList<QuestionInfo.QuestionOption> qo = cacheData.get(questionId);
            if (qo == null || qo.isEmpty()) {
                // An empty cached list clears the text, the same as no cached answer.
                editText.setText("");
            } else {
                QuestionInfo.QuestionOption option1 = qo.get(0);
                // A null first cached option returns here, before the touch listener and focus
                // steps, so the text from the previous bind stays.
                if (option1 == null) {
                    return;
                }
                editText.setText(StringUtils.nullToEmpty(option1.getContent()));
            }
        }

        // If the EditText carries a tag, that Integer replaces the selectedPosition argument.
        if (editText.getTag() != null) {
            this.selectedPosition = (Integer) editText.getTag();
        }

        // The listener is replaced on every bind so it reports the current position. Returning
        // false leaves the EditText free to take focus and place the cursor itself.
        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    QuestionnaireEssayInputView.this.selectedPosition = QuestionnaireEssayInputView.this.position;
                    if (listener != null) {
                        listener.onPositionSelected(QuestionnaireEssayInputView.this.selectedPosition);
                    }
                }
                return false;
            }
        });

        // Focus is cleared first so a recycled row does not keep it. For example, with position 3
        // and selectedPosition 3 the field gets focus and the cursor goes after the last
        // character; with -1 no row is focused.
        editText.clearFocus();
        if (this.selectedPosition != -1 && this.selectedPosition == QuestionnaireEssayInputView.this.position) {
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * 设置默认值
     *
     * @param item 选项
     * @param position 位置
     * @param selectedPosition 选择位置
     */
    public void bindWithDefault(QuestionInfo.QuestionItem item, int position, int selectedPosition) {
        // Works like bind, except that a question with no options is still shown. A placeholder
        // option is added to the item so that edits have an option id to report.
        if (item == null) {
            setVisibility(GONE);
            return;
        }

        this.position = position;
        this.selectedPosition = selectedPosition;

        List<QuestionInfo.QuestionOption> options = item.getOptions();
        // A null list is replaced by a new list stored on the item itself, so the caller's item is
        // modified.
        if (options == null) {
            options = new ArrayList<>();
            item.setOptions(options);
        }
        // The placeholder added here stays in the item's option list, so later reads of the item
        // see an option with defaultAnswerId.
        if (options == null || options.isEmpty()) {
            QuestionInfo.QuestionOption o = new QuestionInfo.QuestionOption();
            o.setId(defaultAnswerId);
            options.add(o);
        }
        this.optionId = options.get(0).getId();
        this.questionId = item.getId();

        setVisibility(VISIBLE);

        if (cacheData == null || cacheData.isEmpty() || !cacheData.containsKey(questionId)) {
            editText.setText("");
        } else {
            ArrayList<QuestionInfo.QuestionOption> qos = cacheData.get(questionId);
            // Unlike bind, an empty or null cached list returns early. The text, touch listener
            // and focus are then left as they were from the previous bind.
            if (qos == null || qos.isEmpty()) {
                return;
            }
            QuestionInfo.QuestionOption op = qos.get(0);
            if (op == null) {
                return;
            }
            editText.setText(StringUtils.nullToEmpty(op.getContent()));
        }
        if (editText.getTag() != null) {
            this.selectedPosition = (Integer) editText.getTag();
        }

        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    QuestionnaireEssayInputView.this.selectedPosition = QuestionnaireEssayInputView.this.position;
                    if (listener != null) {
                        listener.onPositionSelected(QuestionnaireEssayInputView.this.selectedPosition);
                    }
                }
                return false;
            }
        });

        editText.clearFocus();
        if (this.selectedPosition != -1 && this.selectedPosition == QuestionnaireEssayInputView.this.position) {
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Until this runs, editText is null and both bind methods would fail on it.
        editText = (EditText) findViewById(R.id.edit);

        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                if (listener == null) {
                    return;
                }
                // Text that is only whitespace counts as cleared. For example, "  " gives
                // onAnswerCleared(questionId), while " ok " gives onAnswerChanged(questionId,
                // optionId, "ok").
                if (StringUtils.isEmpty(s.toString().trim())) {
                    listener.onAnswerCleared(questionId);
                } else {
                    listener.onAnswerChanged(questionId, optionId, s.toString().trim());
                }
            }
        });
    }

    // 设置缓存数据
    public void setCacheData(HashMap<Long, ArrayList<QuestionInfo.QuestionOption>> cacheData) {
        // The map passed in is held and read again on each bind, so entries added to it later
        // appear on the next bind.
        this.cacheData = cacheData;
    }

    public interface AnswerChangeListener {
        /**
         * 一个正在填写的选项
         *
         * @param questionId 问题ID
         * @param optionId 选项答案
         * @param answer 答案
         */
        void onAnswerChanged(Long questionId, Long optionId, String answer);

        /**
         * 选择的位置回调
         */
        void onPositionSelected(int position);

        /**
         * 清空答案回调
         */
        void onAnswerCleared(Long questionId);
    }

    /**
     * 设置监听
     */
    public void setListener(AnswerChangeListener listener) {
        this.listener = listener;
    }
}
