/*
 * Shows a question's options as vertical rows, either as a tappable choice list or as a read-only
 * answer review, chosen by showAnswer. bindQuestion pools the old rows, then fills one
 * example_item row per option with non-empty content, reusing pooled rows before inflating. In
 * choice mode a tap reports the question and option ids through OptionSelectListener, and the
 * highlighted row comes from selectedOptionId, so setSelectOptionId must run before bindQuestion
 * to show. In review mode each option's own selected and correct flags drive the progress fill and
 * the right or wrong icon.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ExampleView extends LinearLayout implements View.OnClickListener {

    private long questionId;
    /**
     * Read only while binding in choice mode; a new value has no visible effect until bindQuestion
     * runs again.
     */
    private long selectedOptionId;

    /**
     * Receives the tapped option; this view does not mark the choice itself.
     */
    public interface OptionSelectListener {
        void onOptionSelected(long questionId, long optionId);
    }

    private Context context;
    private QuestionInfo.QuestionItem question;
    private OptionSelectListener questionListener;
    public ExampleView(Context context) {
        super(context);
    }

    public ExampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExampleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExampleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Detaches every child, front first, and appends each to the pool, so the next bind reuses
     * them in the same order.
     */
    public void recycleChildViews() {
        for (int i = getChildCount(); i > 0; i--) {
            View v = getChildAt(0);
            removeViewAt(0);
            if (recycledViews == null) {
                recycledViews = new ArrayList<>();
            }
            recycledViews.add(v);
        }
    }
    private ArrayList<View> recycledViews;
    /**
     * Rebuilds the rows for the question; shown holds only options with non-empty content and i
     * counts rows in that list, so shown.get(i+1) is the next visible row even when empty options
     * are skipped.
     */
    public void bindQuestion(Context context, final QuestionInfo.QuestionItem question, boolean showAnswer) {
        this.question = question;
        questionId = this.question.getId();
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        if (recycledViews == null) {
            recycledViews = new ArrayList<>();
        }
        recycleChildViews();
        List<QuestionInfo.QuestionOption> options = question.getOptions();
        if (options != null && !options.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            List<QuestionInfo.QuestionOption> shown = new ArrayList<>();
            for (QuestionInfo.QuestionOption o : options) {
                if (!StringUtil.isEmpty(o.getContent())) {
                    shown.add(o);
                }
            }
            int count = shown.size();
            int i = 0;
            for(QuestionInfo.QuestionOption option : options) {
                if (StringUtil.isEmpty(option.getContent())) {
                    continue;
                }
                View view;
                if (recycledViews != null && !recycledViews.isEmpty()) {
                    view = recycledViews.remove(0);
                } else {
                    view = inflater.inflate(R.layout.example_item, this, false);
                }
                final View item = view.findViewById(R.id.item);
                item.setTag(option);
                // A pooled row keeps its previous icon, progress drawable, text colour and
                // listener, so each is reset here before the mode-specific settings below.
                ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress_bar);
                TextView text = (TextView) view.findViewById(R.id.key);
                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                // 默认显示正确图标
                icon.setImageResource(R.drawable.ico_right);

                // Every row but the last starts with a divider background.
                if (i != count - 1) {
                    UIAction.setBackgroundKeepPadding(item, R.drawable.bg_option_item_divider);
                } else {
                    UIAction.setBackgroundKeepPadding(item, R.drawable.bg_option_item_divider_none_normal);
                }
                progress.setProgressDrawable(this.context.getResources().getDrawable(R.drawable.bg_question_other));
                text.setTextColor(this.context.getResources().getColor(R.color.first_text_color));

                if (!showAnswer) {
                    icon.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.GONE);
                    item.setOnClickListener(this);
                    // Only the selected option shows its progress bar, filled to 100; the others
                    // stay hidden at 0.
                    if (option.getId() == selectedOptionId) {
                        progress.setVisibility(View.VISIBLE);
                        progress.setProgress(100);
                    } else {
                        progress.setProgress(0);
                    }
                    // The selected row and the row just above it drop the divider: with four shown
                    // options and the third selected, row 2 and row 3 get the plain background,
                    // row 1 keeps its divider and row 4 is plain as the last row.
                    if (option.getId() == selectedOptionId) {
                        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_option_item_divider_none_normal);
                    } else if (i < count-1 && shown.get(i+1).getId() == selectedOptionId) {
                        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_option_item_divider_none_normal);
                    }

                } else {
                    // Review mode: rows cannot be tapped and the progress bar stays visible only
                    // for options the user picked.
                    item.setOnClickListener(null);
                    item.setClickable(false);
                    progress.setVisibility(View.VISIBLE);
                    final Boolean selected = option.getSelected();
                    boolean selectFlag = selected != null && selected;
                    // A missing correctness flag counts as DISABLED, so only an explicit ENABLED
                    // counts as correct.
                    Integer correct = Constants.ToggleFlag.DISABLED;
                    if(option.getIsCorrent() != null){
                        correct  = option.getIsCorrent();
                    }
                    if (selectFlag) {
                        progress.setProgress(100);
                    } else {
                        progress.setVisibility(View.GONE);
                        progress.setProgress(0);
                    }
                    // Parsed as (i < count-1 && next flag non-null) ? next flag : false, so the
                    // last row and a next option with no flag both give false.
                    final boolean nextSelected = i < count-1 && shown.get(i+1).getSelected() != null ? shown.get(i+1).getSelected() : false;
                    if (selectFlag || nextSelected) {
                        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_option_item_divider_none_normal);
                    }
                    // Picked and correct shows the right mark, picked and wrong the wrong mark,
                    // unpicked but correct shows the right mark, and unpicked and wrong hides the
                    // icon while keeping its space.
                    if (selectFlag) {
                        icon.setVisibility(View.VISIBLE);
                        if(Constants.ToggleFlag.ENABLED.equals(correct)){
                            icon.setImageResource(R.drawable.ico_right);
                        } else {
                            icon.setImageResource(R.drawable.ico_wrong);
                        }
                    } else {
                        if(Constants.ToggleFlag.ENABLED.equals(correct)){
                            icon.setImageResource(R.drawable.ico_right);
                            icon.setVisibility(View.VISIBLE);
                        } else {
                            icon.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                text.setText(StringUtil.nullToEmpty(option.getContent()));
                addView(view);
                i++;
            }
        }
    }

    /**
     * Only rows bound in choice mode have this listener; taps are ignored when no listener is set
     * or the row has no option tag.
     */
    @Override
    public void onClick(View v) {

        if (questionListener == null) {
            return;
        }
        QuestionInfo.QuestionOption option = (QuestionInfo.QuestionOption) v.getTag();
        if (option == null) {
            return;
        }
        questionListener.onOptionSelected(questionId, option.getId());
    }

    public void setQuestionListener(OptionSelectListener listener) {
        questionListener = listener;
    }

    public void setSelectOptionId(long optionId) {
        selectedOptionId = optionId;
    }
}
