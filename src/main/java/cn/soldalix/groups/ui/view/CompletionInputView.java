/*
 * Edits fill-in-the-blank answers, one EditText row per blank. setCompletionData builds the answer
 * list either from the item's JSON string array or as optionSize empty strings, then adds one row
 * per entry; each row keeps its 0-based index in a closure and in its tag. When a row's text
 * changes, its watcher copies the list, replaces the entry at that index, stores the copy back
 * into values, and reports the whole list as JSON together with completionKey. Touching a row
 * records focusIndex and, when both listeners are set, passes it to the option-select listener. On
 * the next bind, that row regains focus only if completionKey equals scopeKey.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedList;

public class CompletionInputView extends LinearLayout {
    private LayoutInflater inflater;
    private ArrayList<View> recycledViews;
    /**
     * -1 means no row should be focused on bind; any other value is a 0-based row index.
     */
    private int focusIndex = -1;
    /**
     * Current answers in row order. It is cleared when the completion key changes and is replaced
     * by a fresh copy on every text change.
     */
    private LinkedList<String> values;
    private CompletionInputListener completionListener;
    private String completionKey;
    /**
     * Focus is restored on bind only when this equals completionKey.
     */
    private String scopeKey;
    private PraxisOptionsView.OptionSelectListener optionSelectListener;

    public CompletionInputView(Context context) {
        super(context);
    }

    public CompletionInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompletionInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CompletionInputView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    private void addInputView(String value, final int index) {
        View root;
        if (recycledViews != null && !recycledViews.isEmpty()) {
            root = recycledViews.remove(0);
        } else {
            root = inflater.inflate(R.layout.completion_input_view, this, false);
        }
        TextView keyView = (TextView) root.findViewById(R.id.key);
        EditText editText = (EditText) root.findViewById(R.id.value);
        // TYPE_NULL sets the field's input type to none, so no text input type such as plain text
        // or number is requested.
        editText.setInputType(InputType.TYPE_NULL);
        // The label is 1-based, so the row with index 0 shows the number 1.
        keyView.setText(getContext().getString(R.string.praxis_completion_fmt, (index + 1)));
        // An empty value leaves the field's existing text untouched.
        if (!StringUtils.isEmpty(value)) {
            editText.setText(value);
        }
        editText.setTag(index);
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Without a listener nothing is copied, so values keeps its previous contents.
                if (completionListener != null) {
                    LinkedList<String> lst = new LinkedList<>();
                    // When values is null or empty, lst stays empty, and the list reported is the
                    // empty JSON array [].
                    if (values != null && !values.isEmpty()) {
                        for (String pos : values) {
                            lst.add(pos);
                        }
                        // Removing and then re-inserting at the same index replaces the entry in
                        // place. For example, ["a","b","c"] with row 1 changed to "x" becomes
                        // ["a","x","c"]. This relies on index being within the list's size.
                        lst.remove(index);
                        // A null sequence is stored as an empty string, so the list never holds
                        // null from this path.
                        lst.add(index, s == null ? "" : s.toString());
                    }
                    values = lst;
                    // Gson serialises the list as a JSON array, e.g. ["a","x","c"], which is the
                    // same shape setCompletionData parses back.
                    String valueJson = GsonUtil.getGson().toJson(lst);
                    completionListener.onCompletionChanged(completionKey, valueJson);
                }
            }
        });
        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Reacts only when the finger lifts. Returning false lets the EditText handle the
                // touch as usual.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    focusIndex = index;
                    // The option-select listener is notified only when a completion listener is
                    // also set.
                    if (completionListener != null && optionSelectListener != null) {
                        optionSelectListener.onOptionChecked(completionKey, focusIndex);
                    }
                }
                return false;
            }
        });
        // Focus is restored only for the recorded row, and only when the current key matches
        // scopeKey; every other row has its focus cleared.
        if (focusIndex != -1 && index == focusIndex && StringUtils.equals(completionKey, scopeKey)) {
            editText.requestFocus();
            Editable editable = editText.getText();
            // Puts the caret after the existing text instead of at its start.
            editText.setSelection(editable.length());
        } else {
            editText.clearFocus();
        }
        addView(root);
    }

    /**
     * Parses the answer as a JSON list of strings. If the result is null or empty, values is
     * filled with optionSize empty strings; optionSize 3 gives ["","",""]. When answerItem is null
     * or has empty content, a non-empty values from the previous bind with the same completionKey
     * is kept.
     */
    public void setCompletionData(AnswerItem answerItem, String completionKey, int optionSize, int focusIndex, String scopeKey) {
        // A different key drops the old answers, so values from another question never fill these
        // rows.
        if (!StringUtils.equals(this.completionKey, completionKey)) {
            values = null;
        }
        this.completionKey = completionKey;
        // Old rows are discarded rather than pooled, so every bind inflates new rows.
        removeAllViews();
        this.focusIndex = focusIndex;
        this.scopeKey = scopeKey;
        if (answerItem != null) {
            String answerString = answerItem.getDisplayContent();
            if (!StringUtils.isEmpty(answerString)) {
                try {
                    values = GsonUtil.getGson().fromJson(answerString, new TypeToken<LinkedList<String>>() {
                    }.getType());
                } catch (Exception e) {
                    // On a parse failure, values keeps its previous contents: the last list for
                    // the same key, or null after a key change.
                    e.printStackTrace();
                }
            }
        }
        // If optionSize is 0 or negative, the loop adds nothing and the view is hidden by the next
        // check.
        if (values == null || values.isEmpty()) {
            values = new LinkedList<>();
            for (int i = 0; i < optionSize; i++) {
                values.add(i, "");
            }
        }
        if (values.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        inflater = LayoutInflater.from(getContext());
        // Indexes start at 0 here, while the labels built in addInputView start at 1.
        int index = 0;
        for (String value : values) {
            addInputView(value, index);
            index++;
        }
    }

    public void setCompletionInputListener(CompletionInputListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setOptionSelectListener(PraxisOptionsView.OptionSelectListener optionSelectListener) {
        this.optionSelectListener = optionSelectListener;
    }


    /**
     * Receives the completion key and the full answer list as a JSON string array after each text
     * change.
     */
    public interface CompletionInputListener {
        void onCompletionChanged(String key, String value);
    }
}
