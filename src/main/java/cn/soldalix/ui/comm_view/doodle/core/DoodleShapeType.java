package cn.soldalix.ui.comm_view.doodle.core;

import android.graphics.Path;

/** The shape a stroke makes from the points the finger passed. */
public interface DoodleShapeType {

    /** The path through the points (x0, y0, x1, y1, ...). */
    Path buildPath(float[] points, int count);
}
