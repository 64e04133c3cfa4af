// Stand-in for android_extend's CameraGLSurfaceView (com.guo.android_extend.widget), which no registry
// serves. It keeps the mirror and rotation it is set up with and the rectangles the last frame asked
// to draw; it draws no camera image itself.
package com.guo.android_extend.widget;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class CameraGLSurfaceView extends GLSurfaceView {
    private final GLES2Render render = new GLES2Render();

    public CameraGLSurfaceView(Context context) {
        super(context);
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GLES2Render getGLES2Render() {
        return render;
    }

    public static class GLES2Render {
        boolean mirror;
        int degree;
        private Rect[] rects;
        private int color;
        private int thickness;

        /** Remembers the face boxes to outline on the current frame. */
        public void draw_rect(Rect[] rects, int color, int thickness) {
            this.rects = rects;
            this.color = color;
            this.thickness = thickness;
        }
    }
}
