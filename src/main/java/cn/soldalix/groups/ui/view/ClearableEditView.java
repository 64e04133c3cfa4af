package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An input with a clear button that shows while there is text. The input is the EditText
 * placed in this view in its layout, or one made here when the layout has none.
 */
public class ClearableEditView extends LinearLayout implements TextWatcher, View.OnClickListener {

    private EditText editText;
    private TextView clearButton;
    private int hideVisibility = GONE;

    public ClearableEditView(Context context) {
        super(context);
        setup();
    }

    public ClearableEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearableEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setup();
    }

    private void setup() {
        if (editText != null) {
            return;
        }
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof EditText) {
                editText = (EditText) getChildAt(i);
                break;
            }
        }
        if (editText == null) {
            editText = new EditText(getContext());
            editText.setSingleLine(true);
            addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        clearButton = new TextView(getContext());
        clearButton.setText("\u00d7");
        clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        clearButton.setPadding(pad, pad, pad, pad);
        clearButton.setOnClickListener(this);
        addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(this);
        updateClearButton();
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * The visibility of the clear button while there is no text: GONE unless set.
     */
    public void setHideVisibility(int visibility) {
        this.hideVisibility = visibility;
        updateClearButton();
    }

    private void updateClearButton() {
        if (clearButton != null && editText != null) {
            clearButton.setVisibility(editText.length() > 0 ? VISIBLE : hideVisibility);
        }
    }

    @Override
    public void onClick(View v) {
        editText.setText(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateClearButton();
    }
}
