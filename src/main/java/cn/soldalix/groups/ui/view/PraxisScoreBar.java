/*
 * Shows a horizontal row of score choices (0, 25, 50, 75, 100, plus one extra value when needed)
 * for one answer and reports a chosen score through ScoreListener. setDataInfo decides visibility
 * and editability, then refreshScoreItems rebuilds the shared scoreItems list and hands it to the
 * ScoreAdapter created in onFinishInflate, so inflation must finish before setDataInfo is called.
 * Icon taps and typing in the trailing edit box both reach the adapter's ItemClickListener. That
 * listener reports the score and then changes the states of the same ScoreItem objects the adapter
 * renders. Each ScoreItem carries a string value, one of three states and a selectable flag.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PraxisScoreBar extends LinearLayout {
    public interface ScoreListener {
        void onScoreChanged(String userId, long questionId, int score);
    }
    /**
     * When set, setDataInfo keeps the bar visible even if correcting is off, and makes every score
     * item selectable.
     */
    private ScoreListener scoreListener;
    public interface ItemClickListener {
        void onItemClick(View view);
    }
    private RecyclerView recyclerView;

    public void setScoreMap(HashMap<String, Integer> map) {
    }

    /**
     * Renders the items list and is the click listener for every icon. Icon clicks and edit-box
     * text changes are both forwarded to the single ItemClickListener.
     */
    public class ScoreAdapter extends RecyclerView.Adapter<ScoreViewHolder> implements View.OnClickListener {
        private List<ScoreItem> items;
        private LayoutInflater inflater;
        private ItemClickListener listener;

        public ScoreAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public ScoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.praxis_score_bar_item, parent, false);
            return new ScoreViewHolder(view);
        }

        public void setItemClickListener(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(final ScoreViewHolder holder, int position) {
            List<ScoreItem> items = this.items;
            final ScoreItem item = items.get(position);
            int state = item.getState();
            String value = item.getValue();
            // Label text for RESET and SELECT rows: the formatted value followed by a percent
            // sign.
            String valueSuffix = StringUtils.formatValue(value) + "%";


            // Holders are recycled, so the selected look and the label/edit-box visibility are
            // reset first. Without this, a holder that last showed a selected row or the edit box
            // would keep that look.
            holder.icon.setSelected(false);
            holder.valueText.setSelected(false);

            ViewUtil.setVisibleIfHidden(holder.valueText);
            ViewUtil.hideIfVisible(holder.editText);
            // The previous watcher is removed before setText below. Otherwise pre-filling the text
            // would fire the old watcher, which would write into another row's ScoreItem and
            // report a click for it.
            if (holder.textWatcher != null) {
                holder.editText.removeTextChangedListener(holder.textWatcher);
                holder.textWatcher = null;
            }

            // RESET is a plain, unselected percent label.
            if (state == ScoreItem.STATE_RESET) {
                holder.valueText.setText(valueSuffix);

            } else if (state == ScoreItem.STATE_SELECT_CANCEL) {
                // The SELECT_CANCEL row swaps the label for a numeric edit box. The box is
                // pre-filled with the row's value, or left empty when there is none.
                ViewUtil.hideIfVisible(holder.valueText);
                ViewUtil.setVisibleIfHidden(holder.editText);

                if (!StringUtils.isEmpty(value)) {
                    holder.editText.setText(value);
                } else {
                    holder.editText.setText("");
                }
                // The listener set in onFinishInflate reads this tag to find which ScoreItem the
                // edit box belongs to.
                holder.editText.setTag(item);
                // Input is digits only, limited to three counted characters by LengthInputFilter,
                // so the box holds at most three digits, e.g. "100".
                holder.editText.setFilters(new InputFilter[]{new LengthInputFilter(3)});
                holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);

                // The watcher is attached only after setText, so pre-filling does not trigger it.
                // Each edit stores the new text in the item and reports the edit box itself, which
                // the outer listener treats as a typed score rather than an icon tap.
                holder.textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        item.setValue(s.toString());
                        if (listener != null) {
                            listener.onItemClick(holder.editText);
                        }
                    }
                };
                holder.editText.addTextChangedListener(holder.textWatcher);
            } else if (state == ScoreItem.STATE_SELECT) {
                // SELECT shows both the label and the icon in their selected look.
                holder.valueText.setText(valueSuffix);
                holder.valueText.setSelected(true);
                holder.icon.setSelected(true);
            }

            // Only non-edit rows of an editable bar get a working icon. Other rows get a disabled
            // icon with the listener cleared, so a recycled holder cannot keep a listener from an
            // earlier row.
            if (state != ScoreItem.STATE_SELECT_CANCEL && item.isSelectable()) {
                holder.icon.setTag(item);
                holder.icon.setEnabled(true);
                holder.icon.setOnClickListener(this);
            } else {
                holder.icon.setEnabled(false);
                holder.icon.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            List<ScoreItem> items = this.items;
            // Before the first setItems the list is null, so the adapter shows zero rows.
            return items != null ? items.size() : 0;
        }

        /**
         * Stores the list reference itself. The bar later mutates that same list and calls notify
         * methods, which relies on this reference being kept.
         */
        public void setItems(List<ScoreItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            // Only the icon's id is handled. The icon's tag, set in onBindViewHolder, carries its
            // ScoreItem.
            final int i = v.getId();
            if (i == R.id.score_img) {
                if (listener != null) {
                    listener.onItemClick(v);
                }
            }
        }
    }

    /**
     * Holds a decimal-string value (null or empty for an edit row with no value), a state equal to
     * one of the three constants, and whether the icon may be tapped.
     */
    public class ScoreItem {
        public static final int STATE_RESET = 0;
        public static final int STATE_SELECT_CANCEL = 1;
        public static final int STATE_SELECT = 2;

        private String value;
        private int state;
        private boolean selectable;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }

        public String getValue() {
            return value;
        }

        public boolean isSelectable() {
            return selectable;
        }
    }

    /**
     * Kept so the click listener can read the user id and question id when reporting a score.
     */
    private AnswerItem dataInfo;
    private ScoreAdapter adapter;
    /**
     * The one list shared with the adapter. It is cleared and refilled in place instead of being
     * replaced.
     */
    private List<ScoreItem> scoreItems;
    /**
     * Read only in onFinishInflate, so it changes the background only if set before inflation
     * finishes.
     */
    private boolean fromVc;

    // 0 25 50 75 100
    private int[] scoreSteps = new int[]{0, 25, 50, 75, 100};

    public PraxisScoreBar(Context context) {
        super(context);
    }

    public PraxisScoreBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PraxisScoreBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PraxisScoreBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setScoreListener(ScoreListener listener) {
        this.scoreListener = listener;
    }

    public void setDataInfo(AnswerItem dataInfo) {
        // Correcting counts as enabled when the answer's flag string equals the string form of
        // ToggleFlag.ENABLED. A null dataInfo counts as not enabled.
        boolean correctingEnabled = dataInfo != null
                && String.valueOf(Constants.ToggleFlag.ENABLED).equals(dataInfo.getIsCorrecting());
        if (scoreListener == null && !correctingEnabled) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        this.dataInfo = dataInfo;

        // A rate of -1 means no score. It matches no step, and refreshScoreItems adds no extra row
        // for it.
        int rate;
        // 选中:可修改
        boolean selectable;
        if (scoreListener != null) {
            selectable = true;
            // With a listener, the bar is editable and starts from the score already selected on
            // the answer.
            rate = dataInfo.getSelectScore();

        } else {
            Float rightRate = dataInfo.getRightRate();
            selectable = false;
            if (rightRate == null) {
                rate = -1;
            } else {
                // Multiplying and then dividing by 100 leaves the float unchanged, so the cast
                // simply truncates it. For example, 62.7 becomes 62, which is not a step, so an
                // extra selected "62" item is added.
                rate = (int) (rightRate.floatValue() * 100.0F / 100.0F);
            }
        }
        // This uses the adapter, so onFinishInflate must already have run.
        refreshScoreItems(rate, selectable);

    }

    /**
     * Example, read-only with score 62: five RESET steps, plus an extra SELECT "62", sorted to 0,
     * 25, 50, 62, 75, 100. Example, editable with score 40: five RESET steps, then an edit row
     * with value "40" appended last.
     */
    private void refreshScoreItems(int score, boolean selectable) {
        if (scoreItems == null) {
            scoreItems = new ArrayList<ScoreItem>();
        }
        scoreItems.clear();

        for (int v : scoreSteps) {
            ScoreItem item = new ScoreItem();
            item.setValue(String.valueOf(v));
            item.setSelectable(selectable);
            if (score == v) {
                item.setState(ScoreItem.STATE_SELECT);
            } else {
                item.setState(ScoreItem.STATE_RESET);
            }
            scoreItems.add(item);
        }
        // 不可修改,选中了一个不属于scoreSteps中的值。
        if (!selectable && score != -1 && score != 0 && score != 25 && score != 50 && score != 75 && score != 100) {
            ScoreItem item = new ScoreItem();
            item.setValue(String.valueOf(score));
            item.setSelectable(selectable);
            item.setState(ScoreItem.STATE_SELECT);
            scoreItems.add(item);
        }
        if (scoreItems != null && !scoreItems.isEmpty()) {
            // The sort orders rows by numeric value. Collections.sort is stable, so rows with
            // equal numbers keep their insertion order.
            Collections.sort(scoreItems, new ScoreComparator());
        }
        // The edit row is appended after sorting, so it always stays last. Its null or empty value
        // would parse as 0 and sort it to the front if it were in the list before sorting.
        if (selectable) {
            ScoreItem item = new ScoreItem();
            item.setState(ScoreItem.STATE_SELECT_CANCEL);
            // A score that equals a step or is -1 leaves the edit row's value null, so the box
            // starts empty.
            if (score != -1 && score != 0 && score != 25 && score != 50 && score != 75 && score != 100) {
                item.setValue(String.valueOf(score));
            }
            scoreItems.add(item);
        }

        adapter.setItems(scoreItems);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        recyclerView = (RecyclerView) findViewById(R.id.praxis_score_list);

        // The background is only swapped here, so fromVc must be set before inflation completes.
        if (fromVc) {
            findViewById(R.id.praxis_item).setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
        }

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        adapter = new ScoreAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // Handles both icon taps and edit-box text changes. It reports the score first, then
        // updates the row states through one of two different paths.
        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view) {
                Object tagObj = view.getTag();
                if (tagObj != null && tagObj instanceof ScoreItem) {
                    ScoreItem item = (ScoreItem) tagObj;
                    // An empty value is reported as -1, meaning no score. For example, "" becomes
                    // -1 and "75" becomes 75.
                    int score = StringUtils.isEmpty(item.getValue()) ? -1 : Integer.valueOf(item.getValue()).intValue();
                    if (scoreListener != null) {
                        // A null question id is reported as 0.
                        long questionId = dataInfo.getQuestionId() != null ? dataInfo.getQuestionId().longValue() : 0L;
                        scoreListener.onScoreChanged(dataInfo.getUserId(), questionId, score);
                    }
                    // Typing only re-marks the matching step, while an icon tap also clears the
                    // edit row, as handled in the two methods below.
                    if (view instanceof EditText) {
                        toggleScoreItem(item);
                    } else {
                        selectScoreItem(item);
                    }
                }
            }
        });
    }

    public void setFromVc(boolean fromVc){
        this.fromVc = fromVc;
    }


    /**
     * 选中分数条
     */
    private synchronized void selectScoreItem(ScoreItem item) {
        // Example, tapping 50: step 50 becomes SELECT, every other step becomes RESET, and the
        // edit row's value becomes "". The full notify rebinds the edit row with empty text; its
        // watcher is removed during rebind, so clearing the text reports nothing.
        ScoreItem oldItem = null;
        for (int i = 0; i < scoreItems.size(); i++) {
            oldItem = scoreItems.get(i);
            if (oldItem.getState() == ScoreItem.STATE_SELECT_CANCEL) {
                oldItem.setValue("");
            } else if (StringUtils.equals(oldItem.getValue(), item.getValue())) {
                oldItem.setState(ScoreItem.STATE_SELECT);
            } else {
                oldItem.setState(ScoreItem.STATE_RESET);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 选中分数输入框
     */
    private synchronized void toggleScoreItem(ScoreItem item) {
        ScoreItem oldItem = null;
        for (int i = 0; i < scoreItems.size(); i++) {
            oldItem = scoreItems.get(i);
            if (oldItem.getState() == ScoreItem.STATE_SELECT_CANCEL) {
                continue;
            }
            if (StringUtils.equals(oldItem.getValue(), item.getValue())) {
                oldItem.setState(ScoreItem.STATE_SELECT);
                adapter.notifyItemChanged(i);
            } else if (oldItem.getState() == ScoreItem.STATE_SELECT) {
                oldItem.setState(ScoreItem.STATE_RESET);
                adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Orders items by numeric value, ascending. Null items compare as equal.
     */
    private class ScoreComparator implements Comparator<ScoreItem> {

        @Override
        public int compare(ScoreItem lhs, ScoreItem rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }
            String value0 = lhs.getValue();
            String value1 = rhs.getValue();
            int score0 = parseScore(value0);
            int score1 = parseScore(value1);
            int result;
            if (score0 < score1) {
                result = -1;
            } else if (score0 > score1) {
                result = 1;
            } else {
                result = 0;
            }
            return result;
        }

        private int parseScore(String value) {
            int score;
            // Values that are empty or fail the numeric check count as 0.
            if (!StringUtils.isEmpty(value) && StringUtils.isNumeric(value)) {
                score = Integer.valueOf(value).intValue();
            } else {
                score = 0;
            }
            return score;
        }
    }

    private class ScoreViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView valueText;
        EditText editText;
        /**
         * The watcher currently attached to editText, kept so the next bind can remove it.
         */
        TextWatcher textWatcher;

        public ScoreViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.score_img);
            valueText = (TextView) itemView.findViewById(R.id.score_value);
            editText = (EditText) itemView.findViewById(R.id.score_edit_value);
        }
    }

    /**
     * Counts ASCII characters as 1 and other characters as 2. It adds the existing text (minus the
     * range being replaced) to the new input and stops once the total exceeds maxLength.
     */
    private class LengthInputFilter implements InputFilter {

        private int maxLength;
        private int asciiBoundary = 128;

        public LengthInputFilter(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // 非ASCII字符按两个长度计算，已有内容和新输入内容累计
            int length = 0;
            int i;
            // The loop checks the limit before adding a character, so it processes one character
            // past the limit before stopping. That is why the returns below cut at i - 1 or j - 1.
            for (i = 0; i < dest.length() && length <= maxLength; i++) {
                if (i >= dstart && i < dend) {
                    continue;
                }
                char c = dest.charAt(i);
                if (c < asciiBoundary) {
                    length++;
                } else {
                    length += 2;
                }
            }
            if (length > maxLength) {
                return dest.subSequence(0, i - 1);
            }

            int j;
            for (j = 0; j < source.length() && length <= maxLength; j++) {
                char c = source.charAt(j);
                if (c < asciiBoundary) {
                    length++;
                } else {
                    length += 2;
                }
            }
            if (length > maxLength) {
                // Example with maxLength 3: existing "12" plus typed "34" gives length 3 after '3'
                // and 4 after '4', with j = 2. The filter returns "3", so the field becomes "123".
                return source.subSequence(0, j - 1);
            }
            return source.subSequence(0, j);
        }
    }
}
