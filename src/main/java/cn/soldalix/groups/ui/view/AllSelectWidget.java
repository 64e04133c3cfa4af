package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/** The "select all" box of a member list. */
public class AllSelectWidget extends CheckBox {

    public AllSelectWidget(Context context) {
        super(context);
    }

    public AllSelectWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Checks or clears the box. */
    public void setAllSelected(boolean selected) {
        setChecked(selected);
    }

    public boolean isAllSelected() {
        return isChecked();
    }
}
