package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.utils.Utility;

/**
 * An input with a clear button and, under it, the count of characters against the limit.
 * The limit counts characters, or bytes when set with setMaxByteLength.
 */
public class CountEditTextView extends LinearLayout implements TextWatcher, View.OnClickListener {

    public EditText editView;
    protected LinearLayout inputRow;
    private TextView clearButton;
    private TextView countView;
    private int maxLength;
    private boolean clearable = true;

    public CountEditTextView(Context context) {
        super(context);
        init();
    }

    public CountEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        inputRow = new LinearLayout(getContext());
        inputRow.setOrientation(HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        editView = new EditText(getContext());
        editView.addTextChangedListener(this);
        inputRow.addView(editView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        clearButton = new TextView(getContext());
        clearButton.setText("\u00d7");
        clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        clearButton.setPadding(pad, pad, pad, pad);
        clearButton.setOnClickListener(this);
        inputRow.addView(clearButton);
        addView(inputRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        countView = new TextView(getContext());
        countView.setGravity(Gravity.END);
        countView.setPadding(pad, 0, pad, pad);
        addView(countView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        update();
    }

    public EditText getEditText() {
        return editView;
    }

    public TextView getCountTextView() {
        return countView;
    }

    public void setHint(CharSequence hint) {
        editView.setHint(hint);
    }

    public void setLines(int lines) {
        editView.setLines(lines);
    }

    public void setClearable(boolean clearable) {
        this.clearable = clearable;
        update();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setLengthFilter(new InputFilter.LengthFilter(maxLength));
        update();
    }

    public void setMaxByteLength(int maxLength) {
        this.maxLength = maxLength;
        setLengthFilter(new Utility.ByteLengthFilter(getContext(), maxLength));
        update();
    }

    /** The limit replaces an earlier one; a screen's own filters (EditRegistrationFragment's letters and digits) stay. */
    private void setLengthFilter(InputFilter limit) {
        java.util.List<InputFilter> filters = new java.util.ArrayList<InputFilter>();
        for (InputFilter filter : editView.getFilters()) {
            if (!(filter instanceof InputFilter.LengthFilter) && !(filter instanceof Utility.ByteLengthFilter)) {
                filters.add(filter);
            }
        }
        filters.add(limit);
        editView.setFilters(filters.toArray(new InputFilter[0]));
    }

    private void update() {
        clearButton.setVisibility(clearable && editView.length() > 0 ? VISIBLE : GONE);
        countView.setVisibility(maxLength > 0 ? VISIBLE : GONE);
        countView.setText(editView.length() + "/" + maxLength);
    }

    @Override
    public void onClick(View v) {
        editView.setText(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        update();
    }
}
