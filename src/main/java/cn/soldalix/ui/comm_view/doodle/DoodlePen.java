package cn.soldalix.ui.comm_view.doodle;

import android.graphics.Paint;

import cn.soldalix.ui.comm_view.doodle.core.DoodlePenType;

/** The pens of the doodle board. */
public enum DoodlePen implements DoodlePenType {
    /** Draws in the chosen colour. */
    BRUSH;

    @Override
    public void config(Paint paint) {
        paint.setXfermode(null);
    }
}
