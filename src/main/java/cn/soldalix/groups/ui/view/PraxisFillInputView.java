/*
 * Builds one editable blank per answer item and keeps a shared answer map in step as the user
 * types. setData clears the layout, records which blank should regain focus, and adds a numbered
 * row per item; each row is prefilled from optionSelectMap by question id and answer id and gets a
 * text watcher and a touch listener. Typing rebuilds that question's list with the edited answer
 * replaced and hands it to the selection listener, and touching a blank reports its index.
 * setOptionSelectMap and setOptionSelectListener must be called before setData, because each row
 * captures their values at the moment it is built.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PraxisFillInputView extends LinearLayout {


    private ArrayList<View> recycledViews;

    private LayoutInflater inflater;

    private PraxisOptionsView.OptionSelectListener selectListener;
    private HashMap<String, List<AnswerItem>> optionSelectMap;

    /**
     * 1-based index of the blank to refocus after a rebuild, with -1 meaning none; selectedId
     * holds the question id that the blank must also match.
     */
    private int selectedIndex = -1;
    private String selectedId;

    public PraxisFillInputView(Context context) {
        super(context);
    }

    public PraxisFillInputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PraxisFillInputView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PraxisFillInputView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void addInputItem(AnswerItem optionItem, final int index, boolean last) {
        View view = null;
        if (recycledViews != null && !recycledViews.isEmpty()) {
            view = recycledViews.remove(0);
        }

        if (view == null) {
            view = inflater.inflate(R.layout.praxis_fill_input_item, this, false);
        }
        addView(view);

        View optionLayout = view.findViewById(R.id.option_item);
        UIAction.setBackgroundKeepPadding(optionLayout, R.drawable.bg_pref_item_none_divider);

        TextView titleView = (TextView)view.findViewById(R.id.title);
        // The row title uses the 1-based index, e.g. the second item is formatted with 2.
        titleView.setText(getContext().getString(R.string.praxis_completion_fmt, index));
        // The map key is the question id as text, while optionId is the answer's own id; the
        // watcher and the touch listener both capture these.
        final String string = String.valueOf(optionItem.getQuestionId());
        String optionId = String.valueOf(optionItem.getId());
        final EditText answerText = (EditText) view.findViewById(R.id.answer_text);

        // The watcher is attached before the text is prefilled below, so setting the saved or
        // empty text also fires it and reports that answer to the listener.
        answerText.addTextChangedListener(new AnswerTextWatcher(string, optionId, optionSelectMap, selectListener));

        boolean flag = false;

        // Prefill uses the saved text of the first entry whose id matches this answer id; with no
        // map, no list for the question, or no matching entry, the field is cleared.
        if (optionSelectMap != null && !optionSelectMap.isEmpty()) {
            List<AnswerItem> answerItems = optionSelectMap.get(string);
            if (answerItems != null && !answerItems.isEmpty()) {
                // 遍历去寻找答案
                for (AnswerItem v : answerItems) {
                    if (StringUtils.isEqual(optionId, String.valueOf(v.getId()))) {
                        answerText.setText(StringUtils.nullToEmpty(v.getAnswerText()));
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    answerText.setText("");
                }
            } else {
                answerText.setText("");
            }
        } else {
            answerText.setText("");
        }

        answerText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only finger-up records the index; returning false lets the EditText still handle
                // the touch and take focus.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    selectedIndex = index;

                    if (selectListener != null) {
                        selectListener.onOptionChecked(string, selectedIndex);
                    }
                }
                return false;
            }
        });

        answerText.clearFocus();
        // Only the blank that matches both the stored index and the question id is refocused, e.g.
        // setData(items, 2, "15") refocuses the second blank when its question id is "15".
        if (selectedIndex != -1 && index == selectedIndex && StringUtils.isEqual(string, selectedId)) {
            // Runs 500 ms later, posted on the field itself; if the device model starts with the
            // checked prefix, the soft keyboard is forced open first, then the field takes focus
            // with the cursor at the end of its text.
            answerText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String model = Build.MODEL;
                    if (!StringUtils.isEmpty(model) && model.toUpperCase().startsWith("HUAWEI")) {
                        InputMethodManager imm = (InputMethodManager) answerText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(answerText, InputMethodManager.SHOW_FORCED);
                    }
                    answerText.requestFocus();
                    answerText.setSelection(answerText.getText().length());
                }
            }, 500);
        }
    }

    /**
     * selected is the 1-based blank index to refocus (or -1), and id is the question id it must
     * match; both are stored even when the list turns out empty.
     */
    public void setData(List<AnswerItem> v, int selected, String id) {
        inflater = LayoutInflater.from(getContext());
        removeAllViews();

        selectedIndex = selected;
        selectedId = id;

        if (v == null || v.isEmpty()) {
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);

        int index = 0;
        for (AnswerItem optionItem : v) {
            index++;
            // index counts from 1, so last is true only for the final item.
            addInputItem(optionItem, index, index == v.size());
        }
    }

    public void setOptionSelectListener(PraxisOptionsView.OptionSelectListener listener) {
        selectListener = listener;
    }

    public void setOptionSelectMap(HashMap<String, List<AnswerItem>> optionSelectMap) {
        this.optionSelectMap = optionSelectMap;
    }

    private class AnswerTextWatcher extends SimpleTextWatcher {
        private String key;
        private String optionId;
        private PraxisOptionsView.OptionSelectListener listener;
        private HashMap<String, List<AnswerItem>> optionMap;

        public AnswerTextWatcher(String key, String optionId, HashMap<String, List<AnswerItem>> optionMap, PraxisOptionsView.OptionSelectListener listener) {
            this.key = key;
            this.optionId = optionId;
            this.listener = listener;
            this.optionMap = optionMap;
        }

        /**
         * Builds a new AnswerItem from this answer id and the current text, removes any existing
         * entry with that id from the question's list, appends the new item and reports the list.
         * If the map holds the key, its list is changed in place; otherwise a new list is sent.
         * optionId must parse as a long or parseLong throws.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (listener != null) {
                List<AnswerItem> answerItems = null;
                if (optionMap != null && optionMap.containsKey(key)) {
                    answerItems = optionMap.get(key);
                }
                if (answerItems == null) {
                    answerItems = new ArrayList<AnswerItem>();
                }

                AnswerItem answerItem = new AnswerItem();
                answerItem.setId(Long.parseLong(optionId));
                answerItem.setContent(s.toString());

                if (!answerItems.isEmpty()) {
                    // 遍历去寻找答案
                    Iterator<AnswerItem> iterator = answerItems.iterator();
                    while (iterator.hasNext()) {
                        AnswerItem v = iterator.next();
                        if (StringUtils.isEqual(String.valueOf(v.getId()), optionId))  {
                            // Breaking straight after the removal means the iterator is not
                            // advanced after the list changes, so only the first entry that
                            // matches is replaced.
                            answerItems.remove(v);
                            break;
                        }
                    }
                }
                answerItems.add(answerItem);
                listener.onOptionsChanged(key, answerItems);
            }
        }
    }
}
