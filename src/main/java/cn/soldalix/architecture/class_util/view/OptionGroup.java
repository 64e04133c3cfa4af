package cn.soldalix.architecture.class_util.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of a classroom question in one row. A tap picks an option; with single choice it
 * drops the one picked before, with multiple choice it toggles. Disabled, taps do nothing.
 */
public class OptionGroup extends LinearLayout implements View.OnClickListener {

    private boolean supportMultiple;

    public OptionGroup(Context context) {
        this(context, null);
    }

    public OptionGroup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setOptions(String... options) {
        removeAllViews();
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        int margin = size / 4;
        for (String option : options) {
            OptionView view = new OptionView(getContext());
            view.setText(option);
            view.setOnClickListener(this);
            LayoutParams lp = new LayoutParams(size, size);
            lp.leftMargin = lp.rightMargin = margin;
            addView(view, lp);
        }
    }

    public void setSupportMultiple(boolean supportMultiple) {
        this.supportMultiple = supportMultiple;
        if (!supportMultiple) {
            List<OptionView> selected = getSelectViews();
            for (int i = 1; i < selected.size(); i++) {
                selected.get(i).setChecked(false);
            }
        }
    }

    /** The picked options, in their order. */
    public List<OptionView> getSelectViews() {
        List<OptionView> selected = new ArrayList<OptionView>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof OptionView && ((OptionView) child).isChecked()) {
                selected.add((OptionView) child);
            }
        }
        return selected;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View v) {
        if (!isEnabled() || !(v instanceof OptionView)) {
            return;
        }
        OptionView option = (OptionView) v;
        if (supportMultiple) {
            option.toggle();
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof OptionView) {
                ((OptionView) child).setChecked(child == option);
            }
        }
    }
}
