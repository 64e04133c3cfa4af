/*
 * Shows a matching exercise as two columns of option views with a DrawLineView between them, and
 * lets the user join a left option to a right option by tapping. bindData splits the question's
 * options by sort (1 goes left, anything else right) and gives each shown option a running
 * position and a line index, even on the left and odd on the right, then schedules a delayed
 * redraw. Taps fill pendingLeft and pendingRight; when both are set a line is drawn, the pair is
 * stored in pairMap, and the flattened answer list is written into the shared optionsMap and
 * passed to the listener. The delayed redraw either draws lines from the item data (analysis or
 * auto mode) or restores the pairs saved in optionsMap for the current key.
 */
package cn.soldalix.groups.ui.view.praxismatch;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.ui.comm_view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Expects children with ids left_view, right_view and line_view in its layout XML; they are looked
 * up in onFinishInflate, and bindData and recycleViews use them without null checks.
 */
public class PraxisMatchView extends LinearLayout implements View.OnClickListener {
    /**
     * Option view kept highlighted while the other side of a pair is still missing; setBackGround
     * resets it.
     */
    private View selectedView;
    private boolean analysis;
    private boolean showLineAuto;
    private LayoutInflater inflater;
    private String currentKey;
    private LinearLayout leftView;
    private LinearLayout rightView;
    private DrawLineView lineView;
    private PraxisMatchListener listener;
    /**
     * Options of the last non-null question; bindData keeps them when given null, and
     * itemAtPosition and positionOf walk them to turn positions back into items.
     */
    List<AnswerItem> items;
    private HashMap<Integer, Integer> leftPositions;//左侧实际位置
    /**
     * Line indices of the chosen left and right options; a line is drawn only when both are
     * non-null, and both are cleared afterwards. onClick, restoreLines and drawMatchLines all
     * reuse these two fields.
     */
    private Integer pendingLeft;
    private Integer pendingRight;
    private HashMap<Integer, Integer> rightPositions;//右侧实际位置
    /**
     * Maps a line index to the position of the option tapped for it; the first tap for an index is
     * kept and later taps do not overwrite it.
     */
    private HashMap<Integer, Integer> selectedPositions;
    /**
     * Item id as a string mapped to its line index, used by restoreLines to turn saved ids back
     * into line ends.
     */
    private HashMap<String, Integer> keyToPosition;
    /**
     * Shared answer store keyed by question key; savePair writes into it and restoreLines reads
     * from it.
     */
    private HashMap<String, List<AnswerItem>> optionsMap;
    /**
     * Pairs made by tapping, keyed by the pair id chosen in savePair, so a new pair with the same
     * id replaces the old one.
     */
    private HashMap<String, List<AnswerItem>> pairMap;
    private ArrayList<View> recycledViews;
    /**
     * Left indices run 0, 2, 4 and right ones 1, 3, 5, so the two sides never share a value;
     * DrawLineView receives these as line ends.
     */
    private Integer leftIdCounter = 0;
    private Integer rightIdCounter = 1;

    public PraxisMatchView(Context context) {
        super(context);
    }

    public PraxisMatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PraxisMatchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PraxisMatchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Bound to the looper of the thread that creates the view; scheduleRedraw posts 101 to draw
     * lines from the item data and 102 to restore saved pairs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 101:
                    drawMatchLines();
                    break;
                case 102:
                    restoreLines();
                    break;
            }
        }
    };

    /**
     * When true, scheduleRedraw runs drawMatchLines even outside analysis mode.
     */
    public void setShowLineAuto(boolean show) {
        showLineAuto = show;
    }

    public void setTeacher(boolean teacher) {

    }

    /**
     * Switches drawMatchLines to joining items with equal serial numbers instead of reading answer
     * text; it only affects redraws scheduled after it is set.
     */
    public void setAnalysis(boolean analysis) {
        this.analysis = analysis;
    }

    /**
     * Must be set before a pair is completed, because savePair puts into this map without a null
     * check.
     */
    public void setOptionsMap(HashMap<String, List<AnswerItem>> optionsMap) {
        this.optionsMap = optionsMap;
    }

    /**
     * Taps are ignored while no listener is set.
     */
    public void setPraxisMatchListener(PraxisMatchListener listener) {
        this.listener = listener;
    }

    /**
     * Old option views go to the recycle list first so both columns start empty. Only items with a
     * non-null sort get a position, so for sorts [1, null, 2] the positions are 0 and 1 and the
     * middle item gets no view.
     */
    public void bindData(Question question, String key) {
        recycleViews();
        currentKey = key;
        if (question != null) {
            items = question.getOptions();
        }
        // Hides the whole view when there is nothing to match; nothing here makes it visible
        // again.
        if (items == null || items.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        inflater = LayoutInflater.from(getContext());
        lineView.setPointText(items);
        // The map is kept across calls, and an id already present keeps its first line index.
        if (keyToPosition == null) {
            keyToPosition = new HashMap<>();
        }
        int position = 0;
        for (AnswerItem _item : items) {
            String result = _item.getDisplayContent();
            Long id = _item.getId();
            if (_item.getSort() != null) {
                if (_item.getSort() == 1) {
                    addLeftItem(id, result, position);
                } else {
                    addRightItem(id, result, position);
                }
                position++;
            }
        }
        scheduleRedraw();
    }

    /**
     * Reuses the oldest recycled view if there is one. The position goes into the tag of left_root
     * so onClick can find the item again. A position already in leftPositions keeps its first
     * index and the counter is not advanced.
     */
    private void addLeftItem(Long id, String title, Integer position) {
        View view = recycledViews != null && !recycledViews.isEmpty() ? recycledViews.remove(0) : inflater.inflate(R.layout.praxis_match_left_view, this, false);
        if (leftPositions == null) {
            leftPositions = new HashMap<>();
        }
        TextView textView = view.findViewById(R.id.leftkey);
        View leftRoot = view.findViewById(R.id.left_root);
        leftRoot.setTag(position);
        leftRoot.setOnClickListener(this);
        textView.setText(title);
        leftView.addView(view);
        if (!leftPositions.containsKey(position)) {
            leftPositions.put(position, leftIdCounter);
            leftIdCounter += 2;
        }
        if (id == null) {
            return;
        }
        String key = String.valueOf(id);
        if (!keyToPosition.containsKey(key)) {
            keyToPosition.put(key, leftPositions.get(position));
        }

    }

    /**
     * Mirrors addLeftItem for the right column and odd indices; it inflates the same layout with
     * the same ids, which lets recycled views move between columns.
     */
    private void addRightItem(Long id, String title, Integer position) {
        View view = recycledViews != null && !recycledViews.isEmpty() ? recycledViews.remove(0) : inflater.inflate(R.layout.praxis_match_left_view, this, false);
        if (rightPositions == null) {
            rightPositions = new HashMap<>();
        }
        TextView textView = view.findViewById(R.id.leftkey);
        View leftRoot = view.findViewById(R.id.left_root);
        leftRoot.setTag(position);
        leftRoot.setOnClickListener(this);
        textView.setText(title);
        rightView.addView(view);
        if (!rightPositions.containsKey(position)) {
            rightPositions.put(position, rightIdCounter);
            rightIdCounter += 2;
        }
        if (id == null) {
            return;
        }
        String key = String.valueOf(id);
        if (!keyToPosition.containsKey(key)) {
            keyToPosition.put(key, rightPositions.get(position));
        }

    }


    /**
     * Only taps on left_root are handled, and both columns use that id. The tag is the option's
     * position, and its sort decides whether it fills pendingLeft or pendingRight; a second tap on
     * the same side replaces the pending index.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left_root) {
            if (listener == null) {
                return;
            }
            Integer position = (Integer) v.getTag();
            if (items != null && !items.isEmpty()) {
                AnswerItem item = itemAtPosition(position);
                if (item != null) {
                    Integer sort = item.getSort();
                    if (sort != null) {
                        if (sort == 1) {//左
                            if (leftPositions != null && !leftPositions.isEmpty()) {
                                pendingLeft = leftPositions.get(position);
                            }
                        } else {//右
                            if (rightPositions != null && !rightPositions.isEmpty()) {
                                pendingRight = rightPositions.get(position);
                            }
                        }
                    }
                }
            }
            // Records which option each line index came from, so savePair can look the items up
            // again.
            if (selectedPositions == null) {
                selectedPositions = new HashMap<>();
            }
            if (pendingLeft != null && !selectedPositions.containsKey(pendingLeft)) {
                selectedPositions.put(pendingLeft, position);
            }
            if (pendingRight != null && !selectedPositions.containsKey(pendingRight)) {
                selectedPositions.put(pendingRight, position);
            }
            // The tapped view turns green first; setBackGround then either keeps it highlighted
            // or, once the pair is complete, resets both views.
            v.setBackgroundResource(R.drawable.color_green_corner);
            // The highlights are reset before the pending values are cleared, because
            // setBackGround tests them to tell the two cases apart.
            if ((pendingLeft != null) && (pendingRight != null)) {
                linkPair(pendingLeft, pendingRight);
                setBackGround(v);
                pendingLeft = null;
                pendingRight = null;
            } else {
                setBackGround(v);
            }
        }
    }

    /**
     * Draws the line and then stores the pair and notifies the listener.
     */
    private void linkPair(int left, int right) {
        lineView.drawLine(left, right);
        savePair(left, right);
    }

    /**
     * With one side chosen, the clicked view is remembered and a different view remembered before
     * gets the normal background again. Once both sides are set, the remembered view and the
     * current one get the normal background again.
     */
    private void setBackGround(View view) {
        if (pendingLeft == null || pendingRight == null) {
            if (selectedView != null && selectedView != view) {
                selectedView.setBackgroundResource(R.drawable.bg_praxis_match_option);
            }
            selectedView = view;
        } else {
            selectedView.setBackgroundResource(R.drawable.bg_praxis_match_option);
            view.setBackgroundResource(R.drawable.bg_praxis_match_option);
        }
    }

    /**
     * Turns the two line indices back into items through selectedPositions and itemAtPosition.
     * Both stored copies carry the pair id as serial number. Example: left item id 11 at position
     * 0 (index 0) and right item id 22 at position 1 (index 1) give pair 11, and pairMap gets key
     * "11" holding (11, sort 1, "11") and (22, sort 2, "11").
     */
    private void savePair(int left, int right) {
        if (items == null || items.isEmpty()) {
            return;
        }
        int leftP = 0;
        int rightP = 0;
        if ((selectedPositions != null && !selectedPositions.isEmpty())) {
            leftP = selectedPositions.get(left);
            rightP = selectedPositions.get(right);
        }
        AnswerItem leftItem = itemAtPosition(leftP);
        AnswerItem rightItem = itemAtPosition(rightP);
        Long pair = leftItem.getSort() == 1 ? leftItem.getId() : rightItem.getId();
        List<AnswerItem> temp = new ArrayList<>();
        AnswerItem leftTemp = new AnswerItem();
        leftTemp.setId(leftItem.getId());
        leftTemp.setSort(leftItem.getSort());
        leftTemp.setSerialNumber(String.valueOf(pair));
        temp.add(leftTemp);
        AnswerItem rightTemp = new AnswerItem();
        rightTemp.setId(rightItem.getId());
        rightTemp.setSort(rightItem.getSort());
        rightTemp.setSerialNumber(String.valueOf(pair));
        temp.add(rightTemp);
        if (pairMap == null) {
            pairMap = new HashMap<>();
        }
        pairMap.put(String.valueOf(pair), temp);
        // Rebuilds the full answer list from every stored pair, so the listener receives all pairs
        // and not only the new one.
        List<AnswerItem> itemTemp = new ArrayList<>();
        for (Map.Entry<String, List<AnswerItem>> entry : pairMap.entrySet()) {
            List<AnswerItem> temps = entry.getValue();
            if (temps != null && !temps.isEmpty()) {
                itemTemp.addAll(temps);
            }
        }
        optionsMap.put(currentKey, itemTemp);
        List<AnswerItem> optionA = optionsMap.get(currentKey);
        listener.onPairsChanged(currentKey, optionA);
    }

    /**
     * Drops the pair and index maps; recycledViews, items and the id counters are kept, so indices
     * given after the next bindData continue from the last counter values.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pairMap != null) {
            pairMap.clear();
            pairMap = null;
        }
        if (rightPositions != null) {
            rightPositions.clear();
            rightPositions = null;
        }
        if (leftPositions != null) {
            leftPositions.clear();
            leftPositions = null;
        }
        if (selectedPositions != null) {
            selectedPositions.clear();
            selectedPositions = null;
        }
        if (keyToPosition != null) {
            keyToPosition.clear();
            keyToPosition = null;
        }
    }

    /**
     * Resolves the column and canvas children from the inflated layout and sets the default line
     * colour to green.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        leftView = findViewById(R.id.left_view);
        rightView = findViewById(R.id.right_view);
        lineView = findViewById(R.id.line_view);
        lineView.getLinePaint().setColor(getContext().getResources().getColor(R.color.vc_paint_green_color));
    }

    /**
     * Redraws pairs saved by savePair. Only right-side entries (sort 2) are read: their id is one
     * end and their serial number, the left id, is the other. Example: entry (22, sort 2, "11")
     * draws from keyToPosition["11"] to keyToPosition["22"]; entries whose serial number equals
     * their own id are skipped.
     */
    private void restoreLines() {
        if (optionsMap != null && optionsMap.containsKey(currentKey)) {
            List<AnswerItem> options = optionsMap.get(currentKey);
            if (options != null && !options.isEmpty()) {
                for (AnswerItem itemA : options) {
                    if (itemA == null) {
                        continue;
                    }
                    Integer sort = itemA.getSort();
                    if (sort == null) {
                        continue;
                    }
                    //右侧
                    if (sort == 2) {
                        Long rightId = itemA.getId();
                        if (rightId == null) {
                            continue;
                        }
                        String leftId = itemA.getSerialNumber();
                        if (StringUtils.isEmpty(leftId)) {
                            continue;
                        }
                        if (StringUtils.isEqual(String.valueOf(rightId), leftId)) {
                            continue;
                        }
                        if (keyToPosition != null) {
                            pendingLeft = keyToPosition.get(leftId);
                            pendingRight = keyToPosition.get(String.valueOf(rightId));
                            if (pendingLeft != null && pendingRight != null) {
                                lineView.drawLine(pendingLeft, pendingRight);
                                pendingLeft = null;
                                pendingRight = null;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the question key and the complete list of paired items after each new pair.
     */
    public interface PraxisMatchListener {
        void onPairsChanged(String key, List<AnswerItem> items);
    }

    /**
     * Walks every item that has an id. In analysis mode items sharing a serial number with
     * different ids are joined in share_cancel_color. Otherwise each item's answer text is
     * searched for other items' ids, and a line goes from the item's left index to the found
     * item's right index.
     */
    private void drawMatchLines() {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            AnswerItem item = items.get(i);
            if (item == null) {
                continue;
            }
            Long id = item.getId();
            if (id == null) {
                continue;
            }
            String matchId = item.getSerialNumber();
            if (item == null) {
                continue;
            }
            String matchIdList = items.get(i).getAnswerText();
            // In analysis mode the answer text is ignored; outside it, empty text skips the item.
            if (StringUtils.isEmpty(matchIdList) || analysis) {
                if (analysis) {
                    if (item.getSort() != null && item.getSort() == 1) {
                        if (leftPositions != null) {
                            // The item's own side is filled first; the inner loop fills the other
                            // side from a partner with the same serial number.
                            pendingLeft = leftPositions.get(positionOf(i));
                        }
                    } else if (item.getSort() != null && item.getSort() == 2) {
                        if (rightPositions != null) {
                            pendingRight = rightPositions.get(positionOf(i));
                        }
                    }
                    lineView.getLinePaint().setColor(getContext().getResources().getColor(R.color.share_cancel_color));
                    for (int j = 0; j < items.size(); j++) {
                        AnswerItem matchAtem = items.get(j);
                        if (matchAtem == null) {
                            continue;
                        }

                        String _matchId = matchAtem.getSerialNumber();
                        if (StringUtils.isEqual(matchId, _matchId) && !id.equals(matchAtem.getId())) {
                            // Only an empty side is filled, so the index set above for the item
                            // itself is not overwritten.
                            if (matchAtem.getSort() != null && matchAtem.getSort() == 1 && pendingLeft == null) {
                                if (leftPositions != null) {
                                    pendingLeft = leftPositions.get(positionOf(j));
                                }
                            } else if (matchAtem.getSort() != null && matchAtem.getSort() == 2 && pendingRight == null) {
                                if (rightPositions != null) {
                                    pendingRight = rightPositions.get(positionOf(j));
                                }
                            }
                            if (pendingLeft != null && pendingRight != null) {
                                lineView.drawLine(pendingLeft, pendingRight);
                                pendingLeft = null;
                                pendingRight = null;
                            }
                        }
                    }
                }
                continue;
            }
            // 遍历 items 查找匹配的项
            if (item.getSort() != null && item.getSort() == 1) {
                if (leftPositions != null) {
                    pendingLeft = leftPositions.get(positionOf(i));
                }
            }
            for (int j = 0; j < items.size(); j++) {
                AnswerItem matchItem = items.get(j);
                if (matchItem == null) {
                    continue;
                }
                // The match looks for the whole id in answerText. The item itself is never paired
                // with its own id.
                if (!containsId(matchIdList, matchItem.getId()) || id.equals(matchItem.getId())) {
                    continue;
                }
                if (rightPositions != null) {
                    pendingRight = rightPositions.get(positionOf(j));
                    // Green when both items share a serial number, send_fail_color when they
                    // differ; the paint colour is set before the line is drawn.
                    if (!StringUtils.isEqual(matchId, matchItem.getSerialNumber())) {
                        lineView.getLinePaint().setColor(getContext().getResources().getColor(R.color.send_fail_color));
                    } else {
                        lineView.getLinePaint().setColor(getContext().getResources().getColor(R.color.vc_paint_green_color));
                    }
                    if (pendingLeft != null && pendingRight != null) {
                        lineView.drawLine(pendingLeft, pendingRight);
                        pendingLeft = null;
                        pendingRight = null;
                    }
                }

            }
        }
    }

    /**
     * Inverse of the numbering in bindData: only non-null items with a sort are counted, so for
     * [A(sort 1), B(no sort), C(sort 2)] position 1 returns C. Returns null past the end.
     */
    private AnswerItem itemAtPosition(int position) {
        int current = 0;
        for (AnswerItem _item : items) {
            if (_item != null && _item.getSort() != null) {
                if (current == position) {
                    return _item;
                }
                current++;
            }
        }
        return null;
    }

    /**
     * Maps an index in items to its position: with the list above, index 2 gives 1 and index 1
     * gives null because B has no sort; a null finds no entry in the position maps.
     */
    private Integer positionOf(int index) {
        if (items.get(index) == null || items.get(index).getSort() == null) {
            return null;
        }
        int position = 0;
        for (int k = 0; k < index; k++) {
            if (items.get(k) != null && items.get(k).getSort() != null) {
                position++;
            }
        }
        return position;
    }

    /**
     * Looks for the id as a whole number, rejecting hits with a digit right before or after.
     * Example: id 2 in "12,23" is found at 1 (preceded by 1) and at 3 (followed by 3), so the
     * result is false; id 12 in "12,123" matches at 0.
     */
    private boolean containsId(String text, Long id) {
        String value = String.valueOf(id);
        int from = text.indexOf(value);
        while (from >= 0) {
            int end = from + value.length();
            boolean startOk = from == 0 || !Character.isDigit(text.charAt(from - 1));
            boolean endOk = end == text.length() || !Character.isDigit(text.charAt(end));
            if (startOk && endOk) {
                return true;
            }
            from = text.indexOf(value, from + 1);
        }
        return false;
    }

    /**
     * Empties both columns into recycledViews in child order, so the add methods later reuse them
     * first-in, first-out.
     */
    private void recycleViews() {
        while (leftView.getChildCount() > 0) {
            View child = leftView.getChildAt(0);
            if (recycledViews == null) {
                recycledViews = new ArrayList<>();
            }
            recycledViews.add(child);
            leftView.removeView(child);
        }
        while (rightView.getChildCount() > 0) {
            View child = rightView.getChildAt(0);
            if (recycledViews == null) {
                recycledViews = new ArrayList<>();
            }
            recycledViews.add(child);
            rightView.removeView(child);
        }
    }

    /**
     * Sizes the line canvas from both columns measured without limits, taking the taller column as
     * height, then posts one delayed draw.
     */
    private void scheduleRedraw() {
        if (lineView != null && leftView != null && rightView != null) {
            int width = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            leftView.measure(width, height);
            rightView.measure(width, height);
            int leftHeight = leftView.getMeasuredHeight();
            // The left column width is reduced by the praxis_value_bottom dimension in pixels,
            // and the result is used as the line canvas width.
            int leftWidth = leftView.getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.praxis_value_bottom);
            int rightHeight = rightView.getMeasuredHeight();
            ViewGroup.LayoutParams params = lineView.getLayoutParams();
            params.height = leftHeight <= rightHeight ? rightHeight : leftHeight;
            params.width = leftWidth;
            lineView.setLayoutParams(params);
        }
        // Automatic or analysis drawing takes precedence; saved pairs are restored only when
        // neither is set and the shared map holds a non-empty list for the key.
        if (items != null && !items.isEmpty() && (analysis || showLineAuto)) {
            int what = 101;
            // Removing a pending message first means repeated binds within 300 ms lead to a single
            // draw.
            if (handler.hasMessages(what)) {
                handler.removeMessages(what);
            }
            handler.sendEmptyMessageDelayed(what, 300);
        } else if (optionsMap != null && optionsMap.containsKey(currentKey)) {
            List<AnswerItem> optionA = optionsMap.get(currentKey);
            if (optionA != null && !optionA.isEmpty()) {
                int what = 102;
                if (handler.hasMessages(what)) {
                    handler.removeMessages(what);
                }
                handler.sendEmptyMessageDelayed(102, 300);
            }
        }
    }
}
