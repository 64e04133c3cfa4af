/*
 * A number entry row with a unit label, bound in one of three ways: showInput for free decimal
 * input, showStatisticsInput for a range from 0 to the full score, and showRangeInput for a
 * start-to-end range. The views are looked up in onFinishInflate, so a show method needs the
 * inflated layout. A text watcher strips leading zeros, then reports changes by one of two paths
 * chosen by checkInput: as range-checked integers to InputListener, or as decimals to
 * InputImproveListener. Touching the field records this row's position as selected, and each show
 * method gives focus back only to the row whose position matches.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestionStaticInputView extends LinearLayout {

    public EditText editText;

    /**
     * -1 means no row holds focus; otherwise this is the position of the row last touched, passed
     * in again on each rebind.
     */
    private int selectedPosition = -1;

    private int position;

    public InputListener inputListener;

    public InputImproveListener inputImproveListener;

    /**
     * Bounds for the integer path, set by showStatisticsInput and showRangeInput; showInput leaves
     * them as they were.
     */
    private int minValue;

    private int maxValue;

    /**
     * True routes text changes to inputListener with range checks; false routes them to
     * inputImproveListener as decimals.
     */
    private boolean checkInput = true;

    public Long questionId;

    public Long optionId;

    /**
     * Cached answers keyed by question id; the first option's content is put back into the field.
     */
    public HashMap<Long, ArrayList<QuestionInfo.QuestionOption>> cacheData;

    public TextView unitText;

    public QuestionStaticInputView(Context context) {
        super(context);
    }

    public QuestionStaticInputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionStaticInputView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuestionStaticInputView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Binds a free decimal entry with the option's unit and sets no range. Touches go to
     * inputImproveListener here, while the other two show methods report them to inputListener.
     */
    public void showInput(QuestionInfo.QuestionOption item, int position, int selectedPosition) {
        this.selectedPosition = selectedPosition;
        this.position = position;
        questionId = item.getQuestionId();
        optionId = item.getId();
        unitText.setVisibility(View.VISIBLE);
        unitText.setText(item.getUnit());
        editText.setHint(R.string.reply_footer_panel_hint_text);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    QuestionStaticInputView.this.selectedPosition = QuestionStaticInputView.this.position;
                    if (inputImproveListener != null) {
                        inputImproveListener.onPositionSelected(QuestionStaticInputView.this.selectedPosition);
                    }
                }
                // Returning false leaves the touch to the EditText, so it still takes focus and
                // places the cursor.
                return false;
            }
        });
        // Focus is cleared first so that only the matching row takes it, with the cursor moved to
        // the end of its text.
        editText.clearFocus();
        if (selectedPosition != -1 && selectedPosition == position) {
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        editText = (EditText) findViewById(R.id.edit);
        unitText = (TextView) findViewById(R.id.unit_text);
        editText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // drop a leading zero unless it begins a decimal fraction
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1 && !s.toString().substring(1, 2).equals(".")) {
                    // e.g. "05" becomes "5" and "0.5" stays; a lone "0" also stays because the
                    // length must exceed 1. The setText below runs this watcher again with the
                    // shortened text before this call goes on to read the field.
                    String s1 = s.toString().substring(1);
                    editText.setText(s1);
                    editText.setSelection(editText.getText().length());
                }
                if (inputListener != null && checkInput) {
                    String source = editText.getText().toString();
                    if (StringUtils.isEmpty(source)) {
                        inputListener.onInputCleared(questionId);
                        return;
                    }
                    // Integer parsing means decimal or other non-integer text throws
                    // NumberFormatException here, while the decimal path below catches it.
                    int input = Integer.parseInt(source);
                    // Values below the minimum are kept silently, so with a minimum of 10 a partly
                    // typed 1 on the way to 15 is neither reported nor cleared. Above the maximum,
                    // e.g. 150 with a maximum of 100, the text is cleared. Clearing runs this
                    // watcher with empty text, which reports onInputCleared first, and
                    // onInputOutOfRange follows.
                    if (input < minValue) {
                        return;
                    } else if (input < minValue || input > maxValue) {
                        editText.setText("");
                        inputListener.onInputOutOfRange();
                        return;
                    }
                    inputListener.onInputChanged(questionId, optionId, input, minValue);
                }

                if (inputImproveListener != null && !checkInput) {
                    if (StringUtils.isEmpty(s.toString())) {
                        inputImproveListener.onInputCleared(questionId);
                        return;
                    }
                    double value;
                    try {
                        value = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // The decimal path has no range check and passes -999 where the integer path
                    // passes its minimum.
                    inputImproveListener.onInputChanged(questionId, optionId, value, -999);
                }
            }
        });
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public interface InputListener {
        void onInputChanged(Long questionId, Long optionId, int score, int minValue);
        void onInputCleared(Long questionId);
        void onInputOutOfRange();
        void onPositionSelected(int position);
    }

    public interface InputImproveListener {
        void onInputChanged(Long questionId, Long optionId, double score, int minValue);
        void onInputCleared(Long questionId);
        void onPositionSelected(int selectedPosition);
    }

    /**
     * Binds an integer entry from 0 to the option's score, e.g. a score of 10 accepts 0 to 10.
     * When cacheData is set, the field is emptied if the question has no cached list, and
     * otherwise filled from the first cached option.
     */
    public void showStatisticsInput(QuestionInfo.QuestionOption item, int position, int selectedPosition) {
        this.selectedPosition = selectedPosition;
        this.position = position;
        questionId = item.getQuestionId();
        optionId = item.getId();
        Integer fullValue = item.getScore();
        String hintContent = getContext().getString(R.string.questionnaire_statics_input_fmt, fullValue);
        minValue = 0;
        maxValue = fullValue;
        editText.setHint(hintContent);
        unitText.setVisibility(View.VISIBLE);
        unitText.setText(R.string.teacher_appraisal_unit);

        // setText fires the text watcher, so restoring cached text reports it to the listener
        // again as if it had been typed.
        if (cacheData != null) {
            ArrayList<QuestionInfo.QuestionOption> list = cacheData.get(questionId);
            if (list == null) {
                editText.setText("");
            } else {
                QuestionInfo.QuestionOption option = list.get(0);
                editText.setText(StringUtils.nullToEmpty(option.getContent()));
            }
        }
        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    QuestionStaticInputView.this.selectedPosition = QuestionStaticInputView.this.position;
                    if (inputListener != null) {
                        inputListener.onPositionSelected(QuestionStaticInputView.this.selectedPosition);
                    }
                }
                return false;
            }
        });
        editText.clearFocus();
        if (this.selectedPosition != -1 && this.selectedPosition == this.position) {
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Binds an integer entry from the option's start value to its end value and hides the unit
     * label when the option has no unit. Unlike showStatisticsInput, a question missing from the
     * cache leaves the field's current text unchanged.
     */
    public void showRangeInput(QuestionInfo.QuestionOption item, int position, int selectedPosition) {
        int start = item.getStartValue();
        int end = item.getEndValue();
        questionId = item.getQuestionId();
        optionId = item.getId();
        String unit = item.getUnit();

        String hintContent = getContext().getString(R.string.start_value_end_value_fmt, start, end);
        minValue = start;
        maxValue = end;
        editText.setHint(hintContent);
        this.selectedPosition = selectedPosition;
        this.position = position;
        if (StringUtils.isEmpty(unit)) {
            unitText.setVisibility(View.GONE);
        } else {
            unitText.setVisibility(View.VISIBLE);
            unitText.setText(unit);
        }
        if (cacheData != null && cacheData.containsKey(questionId)) {
            ArrayList<QuestionInfo.QuestionOption> list = cacheData.get(questionId);
            if (list != null && !list.isEmpty()) {
                QuestionInfo.QuestionOption option = list.get(0);
                String content = option.getContent();
                editText.setText(StringUtils.nullToEmpty(content));
            }
        }
        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    QuestionStaticInputView.this.selectedPosition = QuestionStaticInputView.this.position;
                    if (inputListener != null) {
                        inputListener.onPositionSelected(QuestionStaticInputView.this.selectedPosition);
                    }
                }
                return false;
            }
        });
        editText.clearFocus();
        if (selectedPosition != -1 && selectedPosition == position) {
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
        }
    }

    public void setCacheData(HashMap<Long, ArrayList<QuestionInfo.QuestionOption>> cacheData) {
        this.cacheData = cacheData;
    }

    public void setInputImproListener(InputImproveListener inputImproveListener) {
        this.inputImproveListener = inputImproveListener;
    }

    public void setCheckInput(boolean checkInput) {
        this.checkInput = checkInput;
    }
}
