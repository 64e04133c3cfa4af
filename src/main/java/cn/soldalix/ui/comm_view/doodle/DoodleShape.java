package cn.soldalix.ui.comm_view.doodle;

import android.graphics.Path;

import cn.soldalix.ui.comm_view.doodle.core.DoodleShapeType;

/** The shapes of the doodle board. */
public enum DoodleShape implements DoodleShapeType {
    /** A free line along the finger, smoothed through the midpoints. */
    HAND_WRITE;

    @Override
    public Path buildPath(float[] points, int count) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i + 1 < count; i += 2) {
            float px = points[i - 2];
            float py = points[i - 1];
            path.quadTo(px, py, (px + points[i]) / 2f, (py + points[i + 1]) / 2f);
        }
        path.lineTo(points[count - 2], points[count - 1]);
        return path;
    }
}
