package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A one-line tip over a screen, shown until it is dismissed. */
public class TipBar extends TextView {

    public TipBar(Context context) {
        super(context);
    }

    public TipBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void dismiss() {
        setVisibility(GONE);
    }
}
