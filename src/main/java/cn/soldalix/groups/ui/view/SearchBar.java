package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A search box: an input with a clear button. Typing tells the {@link OnSearchListener} the text
 * (an emptied box counts as cleared); the keyboard's search key tells the
 * {@link OnUserSearchListener}.
 */
public class SearchBar extends LinearLayout implements TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener {

    public interface OnSearchListener {
        void onSearchTextChanged(SearchBar searchBar, String text);

        void onSearchCleared(SearchBar searchBar);
    }

    /**
     * The same listener under the name some screens use.
     */
    public interface SearchListener extends OnSearchListener {
    }

    public interface OnUserSearchListener {
        void onUserSearch(SearchBar searchBar, String text);
    }

    /**
     * The same listener under the name some screens use.
     */
    public interface UserSearchListener extends OnUserSearchListener {
    }

    private EditText editText;
    private TextView clearButton;
    private OnSearchListener onSearchListener;
    private OnUserSearchListener userSearchListener;

    public SearchBar(Context context) {
        super(context);
        init();
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        editText = new EditText(getContext());
        // The screens look the input up as R.id.text beside R.id.search_bar.
        editText.setId(cn.soldalix.groups.R.id.text);
        editText.setSingleLine(true);
        editText.setHint(android.R.string.search_go);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(this);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        clearButton = new TextView(getContext());
        clearButton.setText("\u00d7");
        clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        clearButton.setPadding(pad, pad, pad, pad);
        clearButton.setVisibility(GONE);
        clearButton.setOnClickListener(this);
        addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public EditText getEditText() {
        return editText;
    }

    public void setEditTextEnable(boolean enable) {
        editText.setEnabled(enable);
        editText.setFocusable(enable);
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.onSearchListener = listener;
    }

    public void setUserSearchListener(OnUserSearchListener listener) {
        this.userSearchListener = listener;
    }

    /**
     * Empties the box; the listener hears it as cleared.
     */
    public void clear() {
        editText.setText(null);
    }

    @Override
    public void onClick(View v) {
        if (v == clearButton) {
            clear();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (userSearchListener != null) {
                userSearchListener.onUserSearch(this, editText.getText().toString().trim());
            }
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString().trim();
        clearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
        if (onSearchListener == null) {
            return;
        }
        if (text.isEmpty()) {
            onSearchListener.onSearchCleared(this);
        } else {
            onSearchListener.onSearchTextChanged(this, text);
        }
    }
}
