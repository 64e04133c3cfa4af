package cn.soldalix.ui.comm_view.doodle.core;

import android.graphics.Paint;

/** The pen a stroke is drawn with. */
public interface DoodlePenType {

    /** Sets the paint up for this pen. */
    void config(Paint paint);
}
