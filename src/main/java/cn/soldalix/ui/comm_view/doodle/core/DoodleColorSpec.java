package cn.soldalix.ui.comm_view.doodle.core;

import android.graphics.Paint;

/** The colour a stroke is drawn in. */
public interface DoodleColorSpec {

    int getColor();

    /** Sets the paint up to draw in this colour. */
    void config(Paint paint);
}
