package cn.soldalix.groups.hardware.camera;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

/**
 * Picks a camera preview size for a screen.
 */
public class CameraSizeHelper {

    /**
     * The supported preview size whose shape is closest to the screen's (both taken in landscape),
     * the larger one on a tie. Without a list of supported sizes, the current preview size.
     */
    public static Point choosePreviewSize(Camera.Parameters parameters, Point screenSize) {
        Camera.Size current = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return new Point(current.width, current.height);
        }
        double screenRatio = (double) Math.max(screenSize.x, screenSize.y) / Math.max(1, Math.min(screenSize.x, screenSize.y));
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) Math.max(size.width, size.height) / Math.max(1, Math.min(size.width, size.height));
            double diff = Math.abs(ratio - screenRatio);
            if (best == null || diff < bestDiff - 0.001
                    || (Math.abs(diff - bestDiff) <= 0.001 && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return new Point(best.width, best.height);
    }
}
