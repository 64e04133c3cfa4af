package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link CountEditTextView} with a tip shown after the input, such as a role name.
 */
public class CountEditTextTipView extends CountEditTextView {

    private TextView tipView;

    public CountEditTextTipView(Context context) {
        super(context);
        init();
    }

    public CountEditTextTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountEditTextTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        tipView = new TextView(getContext());
        inputRow.addView(tipView, 1);
    }

    public void setTipValue(CharSequence tip) {
        tipView.setText(tip);
        tipView.setVisibility(tip == null || tip.length() == 0 ? GONE : VISIBLE);
    }
}
