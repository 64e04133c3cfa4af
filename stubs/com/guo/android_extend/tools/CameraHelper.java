// Stand-in for android_extend's CameraHelper (com.guo.android_extend.tools), which no registry serves:
// focuses the camera on the touched point.
package com.guo.android_extend.tools;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;

public class CameraHelper {

    /** Maps the touch to the camera's -1000..1000 area, focuses there and reports to callback. */
    public static void touchFocus(Camera camera, MotionEvent event, View view, Camera.AutoFocusCallback callback) {
        if (camera == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        int x = (int) (event.getX() / view.getWidth() * 2000 - 1000);
        int y = (int) (event.getY() / view.getHeight() * 2000 - 1000);
        int left = Math.max(-1000, Math.min(900, x - 50));
        int top = Math.max(-1000, Math.min(900, y - 50));
        Rect area = new Rect(left, top, left + 100, top + 100);
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
                camera.setParameters(parameters);
            }
            camera.cancelAutoFocus();
            camera.autoFocus(callback);
        } catch (RuntimeException e) {
            // The camera refused the focus request; the preview goes on unfocused.
        }
    }
}
