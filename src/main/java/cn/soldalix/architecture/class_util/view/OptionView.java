package cn.soldalix.architecture.class_util.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.TextView;

/** One option of a classroom question ("A", "B", "√", ...): a round key that is picked or not. */
public class OptionView extends TextView implements Checkable {

    private boolean checked;
    private final GradientDrawable background = new GradientDrawable();

    public OptionView(Context context) {
        this(context, null);
    }

    public OptionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(20);
        background.setShape(GradientDrawable.OVAL);
        background.setStroke((int) (2 * getResources().getDisplayMetrics().density), Color.GRAY);
        setBackground(background);
        refresh();
    }

    /** The option's text, as sent in the answer. */
    public String getOption() {
        return getText().toString();
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        refresh();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    private void refresh() {
        background.setColor(checked ? 0xFF3C8CE7 : Color.WHITE);
        setTextColor(checked ? Color.WHITE : Color.DKGRAY);
    }
}
