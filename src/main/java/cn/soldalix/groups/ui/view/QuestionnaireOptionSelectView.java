/*
 * Lists a question's options as tappable rows and keeps the selected option ids for the question
 * currently shown. setQuestionInfo moves existing rows into a reuse pool and clears the selection
 * when the question id changes. It then seeds the selection from cacheData for that id and adds
 * one row per option, each with a number label, text and a QuestionnaireMediaView. A tap runs
 * toggleOption, which applies the single or multiple rule for questionType and reports to
 * OptionSelectListener. refreshSelection then recolors the rows in place. cacheData must be set
 * before setQuestionInfo for its seed to apply.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 问题选项选择
 */
public class QuestionnaireOptionSelectView extends LinearLayout implements View.OnClickListener {

    /**
     * onSelectionChanged gets the view's own selectedIds list, which later taps keep changing;
     * onSelectionCleared fires when the selection becomes empty.
     */
    public interface OptionSelectListener {
        void onSelectionChanged(Long questionId, ArrayList<Long> selectedIds);

        void onSelectionCleared(Long questionId);
    }

    protected String questionType;

    protected Long questionId;
    protected ArrayList<Long> selectedIds;

    /**
     * Maps a question id to options chosen before; only the option ids are read, when
     * setQuestionInfo seeds the selection.
     */
    protected HashMap<Long, ArrayList<QuestionInfo.QuestionOption>> cacheData;
    protected OptionSelectListener listener;

    protected QuestionInfo.QuestionItem questionInfo;

    /**
     * Rows detached by recycleChildViews, taken from the front by addOptionView before inflating
     * new ones.
     */
    protected ArrayList<View> recycledViews;

    public QuestionnaireOptionSelectView(Context context) {
        super(context);
    }

    public QuestionnaireOptionSelectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionnaireOptionSelectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Always removes index 0 until no child is left, pooling each row so the next setQuestionInfo
     * avoids inflating it again.
     */
    private void recycleChildViews() {
        while (getChildCount() > 0) {
            View child = getChildAt(0);
            removeViewAt(0);
            if (recycledViews == null) {
                recycledViews = new ArrayList<>();
            }
            recycledViews.add(child);
        }
    }

    /**
     * Tags the clickable item with its option so onClick and refreshSelection can find it. A
     * selected row's number uses the user's link color when one is set, otherwise
     * R.color.link_text; unselected rows use first_text_color. The last flag is accepted but not
     * read.
     */
    private void addOptionView(LayoutInflater inflater, QuestionInfo.QuestionOption item,
                               String number, boolean last) {
        View child = null;
        if (recycledViews != null && !recycledViews.isEmpty()) {
            child = recycledViews.remove(0);
        }
        if (child == null) {
            child = inflater.inflate(R.layout.question_option_select_item, this, false);
        }
        View selection = child.findViewById(R.id.item);
        selection.setTag(item);
        selection.setOnClickListener(this);

        TextView numberTv = (TextView) child.findViewById(R.id.number);
        TextView valueTv = (TextView) child.findViewById(R.id.key);
        numberTv.setText(number);

        QuestionnaireMediaView mediaView = (QuestionnaireMediaView) child.findViewById(R.id.questionnaire_media_view);
        mediaView.setMedias(item.getMedias());

        bindOptionText(valueTv, item);

        Long optionId = item.getId();

        boolean selected = selectedIds != null && selectedIds.contains(optionId);

        selection.setSelected(selected);
        if (selected) {
            int selectedColor = getContext().getResources().getColor(R.color.link_text);
            UserInfo userInfo = UserInfo.getInstance();
            if (userInfo != null && !StringUtil.isEmpty(userInfo.getLinkColor())) {
                selectedColor = userInfo.resolveLinkColor(getContext());
            }
            numberTv.setTextColor(selectedColor);
        } else {
            numberTv.setTextColor(getResources().getColor(R.color.first_text_color));
        }

        addView(child);
    }

    /**
     * Subclasses can override this to render option text in another way.
     */
    protected void bindOptionText(TextView tv, QuestionInfo.QuestionOption item) {
        tv.setText(StringUtil.toDisplay(item.getContent()));
    }


    /**
     * Reapplies selected state and number color to the rows already shown, reading each option
     * back from the item's tag instead of rebuilding the rows.
     */
    private void refreshSelection() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child != null) {
                View selection = child.findViewById(R.id.item);
                QuestionInfo.QuestionOption item = (QuestionInfo.QuestionOption) selection.getTag();
                if (item != null) {
                    boolean selected = selectedIds != null && selectedIds.contains(item.getId());

                    selection.setSelected(selected);

                    if (selected) {
                        int selectedColor = getContext().getResources().getColor(R.color.link_text);
                        UserInfo userInfo = UserInfo.getInstance();
                        if (userInfo != null && !StringUtil.isEmpty(userInfo.getLinkColor())) {
                            selectedColor = userInfo.resolveLinkColor(getContext());
                        }
                        TextView numberTv = (TextView) selection.findViewById(R.id.number);
                        numberTv.setTextColor(selectedColor);
                    } else {
                        TextView numberTv = (TextView) selection.findViewById(R.id.number);
                        numberTv.setTextColor(getResources().getColor(R.color.first_text_color));
                    }
                }
            }
        }

    }

    /**
     * For types "1" and "4" the tapped id replaces the selection, so tapping the selected option
     * keeps it selected; other types toggle the id. Example: with [3, 5], tapping 5 gives [3] and
     * tapping 7 then gives [3, 7]. Null options are ignored and nothing is reported without a
     * listener.
     */
    protected void toggleOption(QuestionInfo.QuestionOption item) {
        if (item == null) {
            return;
        }
        Long optionId = item.getId();
        if ("1".equals(questionType) || "4".equals(questionType)) {
            // 单选
            if (selectedIds == null) {
                selectedIds = new ArrayList<>();
            }
            selectedIds.clear();
            selectedIds.add(optionId);
        } else {
            // 多选
            if (selectedIds == null) {
                selectedIds = new ArrayList<>();
            }

            if (selectedIds.contains(optionId)) {
                selectedIds.remove(optionId);
            } else {
                selectedIds.add(optionId);
            }
        }
        if (listener == null) {
            return;
        }
        if (selectedIds != null && !selectedIds.isEmpty()) {
            listener.onSelectionChanged(questionId, selectedIds);
        } else {
            listener.onSelectionCleared(questionId);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The selection is changed first and the rows recolored after, so the colors match the new
        // state.
        if (id == R.id.item) {
            toggleOption((QuestionInfo.QuestionOption) v.getTag());
            refreshSelection();
        }
    }

    public void setCacheData(HashMap<Long, ArrayList<QuestionInfo.QuestionOption>> cacheData) {
        this.cacheData = cacheData;
    }

    public void setListener(OptionSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Null info or no options hides the view after the rows are pooled; questionInfo is kept only
     * for non-null info.
     */
    public void setQuestionInfo(QuestionInfo.QuestionItem info) {
        recycleChildViews();
        if (info == null) {
            setVisibility(GONE);
            return;
        }
        this.questionInfo = info;
        List<QuestionInfo.QuestionOption> options = info.getOptions();
        if (options == null || options.isEmpty()) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);

            // A different question starts with no selection; the old list is left untouched.
            if (questionId != null && !questionId.equals(info.getId())) {
                selectedIds = null;
            }
            questionId = info.getId();
            questionType = info.getType();
            String[] optionsTag = getResources().getStringArray(R.array.question_number);
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // A non-empty cached list replaces the current selection, skipping null and duplicate
            // ids; an empty or missing entry leaves the selection as it is.
            if (cacheData != null && cacheData.containsKey(questionId)) {
                ArrayList<QuestionInfo.QuestionOption> list = cacheData.get(questionId);
                if (list != null && !list.isEmpty()) {
                    if (selectedIds == null) {
                        selectedIds = new ArrayList<>();
                    }
                    selectedIds.clear();
                    for (QuestionInfo.QuestionOption item : list) {
                        Long id = item.getId();
                        if (id != null && !selectedIds.contains(id)) {
                            selectedIds.add(id);
                        }
                    }
                }
            }

            // Labels come from the question_number array while the options fit in it, otherwise
            // "1、", "2、" and so on. Example: 12 options with a 10-entry array use numeric labels
            // for every row.
            int size = options.size();
            int sizeTag = size > optionsTag.length ? 0 : 1;
            int i = 0;
            for (QuestionInfo.QuestionOption item : options) {
                addOptionView(inflater, item,
                        sizeTag == 1 ? optionsTag[i] : String.valueOf(i + 1) + "、",
                        ++i == size);
            }
        }
    }

}
