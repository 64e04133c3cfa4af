package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;

/**
 * A settings row laid out in XML with a key, a value and an arrow (R.id.arrow). The value view
 * keeps its place at the row's end: with the arrow hidden it gets the arrow's width as end
 * margin.
 */
public class PrefItemView extends LinearLayout {

    private View valueView;
    private boolean arrowVisible = true;

    public PrefItemView(Context context) {
        super(context);
    }

    public PrefItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setValueView(View valueView) {
        this.valueView = valueView;
        updateValueMargin();
    }

    public void setArrowVisible(boolean visible) {
        arrowVisible = visible;
        View arrow = findViewById(R.id.arrow);
        if (arrow != null) {
            arrow.setVisibility(visible ? VISIBLE : GONE);
        }
        updateValueMargin();
    }

    private void updateValueMargin() {
        if (valueView == null || !(valueView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        View arrow = findViewById(R.id.arrow);
        int arrowWidth = arrow == null ? 0 : arrow.getLayoutParams() != null && arrow.getLayoutParams().width > 0
                ? arrow.getLayoutParams().width : arrow.getMeasuredWidth();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) valueView.getLayoutParams();
        lp.rightMargin = arrowVisible ? 0 : arrowWidth;
        valueView.setLayoutParams(lp);
    }
}
