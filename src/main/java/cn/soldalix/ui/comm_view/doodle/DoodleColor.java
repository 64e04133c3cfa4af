package cn.soldalix.ui.comm_view.doodle;

import android.graphics.Paint;

import cn.soldalix.ui.comm_view.doodle.core.DoodleColorSpec;

/** A plain colour (ARGB). */
public class DoodleColor implements DoodleColorSpec {

    private final int color;

    public DoodleColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void config(Paint paint) {
        paint.setColor(color);
    }
}
