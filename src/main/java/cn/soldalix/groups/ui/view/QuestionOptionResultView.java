/*
 * Renders a questionnaire choice question as a vertical list of option rows, each with a label,
 * its content and media, and optionally the number of respondents and their percentage. setOptions
 * is the entry point: it first moves every current row into a reuse pool, then builds one row per
 * option. The otherPercentage flag picks one of two row builders, and both take views from the
 * pool before inflating new ones. setOtherPercentage and setClickLisenter must be called before
 * setOptions, because both values are read only while rows are built.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 问卷调查选择填写页面 （选择题， 可显示人数， 百分比）
 */
public class QuestionOptionResultView extends LinearLayout {

    /**
     * Picks the row builder in setOptions: true uses addOptionItemWithPercent (clickable counts,
     * raw percent text, link color), false uses addOptionItem.
     */
    private boolean otherPercentage;

    public QuestionOptionResultView(Context context) {
        super(context);
    }

    public QuestionOptionResultView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionOptionResultView(Context context, @Nullable AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuestionOptionResultView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Holds detached row views for reuse. It is created lazily and consumed from the front, so
     * rows are reused in the order they were removed.
     */
    private ArrayList<View> optionPool;
    /**
     * Only addOptionItemWithPercent attaches this to a row's count text, and only while it is
     * non-null.
     */
    private OnClickListener clickListener;

    /**
     * Always taking index 0 empties the layout front to back, so the pool keeps the rows in their
     * former display order. The null check inside the loop creates the pool list only when there
     * is at least one child.
     */
    private void recycleChildViews() {
        View view;
        while (getChildCount() > 0) {
            view = getChildAt(0);
            removeViewAt(0);
            if (optionPool == null) {
                optionPool = new ArrayList<View>();
            }
            optionPool.add(view);
        }
    }

    /**
     * Fills one row for the plain result style. The row comes from the pool first, or else from
     * inflating question_option_item without attaching it, and addView at the end appends it so
     * rows show in call order.
     */
    private void addOptionItem(LayoutInflater inflater, QuestionInfo.QuestionOption option, String key,
                               boolean isShowResult, int index, boolean lastOption) {
        View optionView;
        if (optionPool == null || optionPool.isEmpty()) {
            optionView = null;
        } else {
            optionView = optionPool.remove(0);
        }
        if (optionView == null) {
            optionView = inflater.inflate(R.layout.question_option_item, this, false);
        }

        View item = optionView.findViewById(R.id.item);
        String percent = option.percent;
        // A null or empty percent shows as 0.0, and a non-numeric string throws NumberFormatException.
        // Concatenation prints the double form: "50" becomes "50.0%", and null becomes "0.0%".
        Double dPercent = StringUtils.isEmpty(percent) ? 0.0 : Double.parseDouble(percent);
        Resources r = getResources();

        TextView numberText = (TextView) optionView.findViewById(R.id.number);
        numberText.setText(key);
        numberText.setTextColor(r.getColor(R.color.pref_item_key_normal));
        TextView keyText = (TextView) optionView.findViewById(R.id.key);
        keyText.setTextColor(r.getColor(R.color.pref_item_key_normal));

        TextView valueText =  (TextView) optionView.findViewById(R.id.value);
        // A pooled row whose count text addOptionItemWithPercent renamed to custom_id is no longer
        // found under R.id.value, so the lookup falls back to the new id.
        if (valueText == null) {
            valueText = (TextView) optionView.findViewById(R.id.custom_id);
        }
        QuestionnaireMediaView videoView = (QuestionnaireMediaView) optionView.findViewById(R.id.questionnaire_media_view);
        videoView.setMedias(option.getMedias());

        // A null selected flag counts as unselected.
        boolean selected = NullSafe.nullToFalse(option.getSelected());


        String text = StringUtils.nullToEmpty(option.getContent());
        keyText.setText(text);
        // In results mode the row stops taking clicks and the count text shows the join count and
        // percentage; e.g. a join count of 3 with percent "25" fills the format with 3 and
        // "25.0%".
        if (isShowResult) {
            item.setClickable(false);
            valueText.setVisibility(View.VISIBLE);
            valueText.setTextColor(r.getColor(R.color.first_text_color));
            valueText.setText(getContext().getString(R.string.question_join_person_percent_fmt,
                option.getJoinCount(), dPercent + "%"));
            UIAction.setBackgroundKeepPadding(item, R.drawable.pref_praxis_full_diver);
        } else {

            UIAction.setBackgroundKeepPadding(item, R.drawable.pref_praxis_full_diver);

            valueText.setVisibility(View.GONE);
        }
        // Selection is set in both modes, so a selected option stays highlighted while results are
        // shown. Setting false explicitly clears state left on a pooled row.
        if (selected) {
            item.setSelected(true);
        } else {
            item.setSelected(false);
        }
        addView(optionView);
    }


    /**
     * Row builder used when otherPercentage is set. Unlike addOptionItem, it makes the count text
     * a click target, passes the percent string through unchanged, colors counts with the user's
     * link color, and highlights selection only outside results mode.
     */
    private void addOptionItemWithPercent(LayoutInflater inflater, QuestionInfo.QuestionOption option, String key,
                               boolean isShowResult, int index, boolean lastOption) {
        View optionView;
        if (optionPool == null || optionPool.isEmpty()) {
            optionView = null;
        } else {
            optionView = optionPool.remove(0);
        }
        if (optionView == null) {
            optionView = inflater.inflate(R.layout.question_option_item, this, false);
        }

        View item = optionView.findViewById(R.id.item);
        String percent = option.percent;
        Resources r = getResources();

        TextView numberText = (TextView) optionView.findViewById(R.id.number);
        numberText.setText(key);
        numberText.setTextColor(r.getColor(R.color.pref_item_key_normal));
        TextView keyText = (TextView) optionView.findViewById(R.id.key);
        keyText.setTextColor(r.getColor(R.color.pref_item_key_normal));

        TextView valueText =  (TextView) optionView.findViewById(R.id.value);
        if (valueText == null) {
            valueText = (TextView) optionView.findViewById(R.id.custom_id);
        }
        // With a listener set, a non-zero join count makes the count text clickable and tags it
        // with its option, so the listener can tell which option was tapped. A null or zero count
        // removes listener and tag, so a pooled row does not keep those of an earlier option. The
        // rename to custom_id is what the fallback lookup above relies on when the row is reused.
        Integer chooseNumber = option.getJoinCount();
        if (clickListener != null) {
            if (chooseNumber != null && chooseNumber != 0) {
                valueText.setId(R.id.custom_id);
                valueText.setClickable(true);
                valueText.setOnClickListener(clickListener);
                valueText.setTag(option);
            } else {
                valueText.setOnClickListener(null);
                valueText.setClickable(false);
                valueText.setTag(null);
            }
        }

        QuestionnaireMediaView videoView = (QuestionnaireMediaView) optionView.findViewById(R.id.questionnaire_media_view);
        videoView.setMedias(option.getMedias());

        boolean selected = option.getSelected() == null ? false : option.getSelected();


        String text = StringUtils.nullToEmpty(option.getContent());
        keyText.setText(text);
        if (isShowResult) {
            valueText.setVisibility(View.VISIBLE);
            int mDefaultItemTextColor = getContext().getResources().getColor(R.color.link_text);
            UserInfo userInfo = UserInfo.getInstance();
            // The user's link color is used only when UserInfo exists and has a non-empty link
            // color string; otherwise the link_text resource color applies.
            valueText.setTextColor(userInfo != null && !StringUtils.isEmpty(userInfo.getLinkColor())
                    ? userInfo.resolveLinkColor(getContext()) : mDefaultItemTextColor);
            // An empty percent switches to a format that takes only the join count. Otherwise the
            // percent string is passed exactly as received, without the "%" suffix that
            // addOptionItem appends.
            if (StringUtils.isEmpty(percent)) {
                valueText.setText(getContext().getString(R.string.question_join_person_null_percent_fmt, option.getJoinCount() ));
            } else {
                valueText.setText(getContext().getString(R.string.question_join_person_percent_fmt, option.getJoinCount(), percent));
            }
            UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider);
        } else {
            UIAction.setBackgroundKeepPadding(item, R.drawable.pref_praxis_full_diver);
            valueText.setVisibility(View.GONE);
        }
        // Rows are highlighted only while answering; in results mode every row is set unselected,
        // including pooled rows that were selected before.
        if (!isShowResult && selected) {
            item.setSelected(true);
        } else {
            item.setSelected(false);
        }
        addView(optionView);
    }

    /**
     * Rebuilds all rows for a question. Existing rows are always pooled first, so a null question
     * or an empty option list leaves the layout empty and hidden rather than showing stale rows.
     */
    public void setOptions(QuestionInfo.QuestionItem questionItem, boolean isShowResult) {
        recycleChildViews();
        if (questionItem == null) {
            setVisibility(View.GONE);
            return;
        }
        List<QuestionInfo.QuestionOption> options = questionItem.getOptions();
        if (options == null || options.isEmpty()) {
            setVisibility(View.GONE);
            return;
        } else {
            setVisibility(View.VISIBLE);
        }
        // numbers supplies row labels by index. Labels are all or nothing: with three labels and
        // five options, every row switches to "1、" through "5、" instead of mixing the two styles.
        String[] numbers = getResources().getStringArray(R.array.question_number);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int size = options.size();
        // fall back to plain numbering when there are more options than predefined labels
        boolean isOptionMore =  size > numbers.length;
        boolean useArrayNumber = !isOptionMore;
        int i = 0;
        // i counts the rows, so only the last call gets lastOption true (i == size - 1), e.g. the
        // fifth of five options.
        for (QuestionInfo.QuestionOption option : options) {
            if (otherPercentage) {
                addOptionItemWithPercent(inflater, option, useArrayNumber ? numbers[i] : String.valueOf(1 + i) + "、",
                        isShowResult, i, i == size - 1);
            } else {
                addOptionItem(inflater, option, useArrayNumber ? numbers[i] : String.valueOf(1 + i) + "、",
                        isShowResult, i, i == size - 1);
            }
            i++;
        }
    }

    public void setClickLisenter(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOtherPercentage(boolean otherPercentage) {
        this.otherPercentage = otherPercentage;
    }
}
