// Stand-in for android_extend's CameraSurfaceView (com.guo.android_extend.widget), which no registry
// serves. When its surface comes up it asks the listener for a camera, shows the preview on itself,
// passes each preview frame to onPreview and hands the result to onBeforeRender/onAfterRender.
package com.guo.android_extend.widget;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public interface OnCameraListener {
        Camera setupCamera();

        void setupChanged(int format, int width, int height);

        boolean startPreviewImmediately();

        Object onPreview(byte[] data, int width, int height, int format, long timestamp);

        void onBeforeRender(CameraFrameData data);

        void onAfterRender(CameraFrameData data);
    }

    private static final String TAG = "CameraSurfaceView";
    private OnCameraListener listener;
    private CameraGLSurfaceView glSurfaceView;
    private Camera camera;
    private boolean debugFps;

    public CameraSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnCameraListener(OnCameraListener listener) {
        this.listener = listener;
    }

    public void setupGLSurafceView(CameraGLSurfaceView view, boolean autoFit, boolean mirror, int degree) {
        glSurfaceView = view;
        if (view != null) {
            view.getGLES2Render().mirror = mirror;
            view.getGLES2Render().degree = degree;
        }
    }

    public void debug_print_fps(boolean show, boolean log) {
        debugFps = show || log;
    }

    public void startPreview() {
        if (camera != null) {
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    /** Stops the preview and asks the listener for the camera again. */
    public void resetCamera() {
        stopPreview();
        openCamera();
    }

    private void openCamera() {
        if (listener == null) {
            return;
        }
        camera = listener.setupCamera();
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            Log.w(TAG, "preview display not set: " + e.getMessage());
        }
        if (listener.startPreviewImmediately()) {
            startPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (listener != null) {
            listener.setupChanged(format, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        OnCameraListener l = listener;
        if (l == null || camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        int format = parameters.getPreviewFormat();
        long timestamp = System.nanoTime();
        Object result = l.onPreview(data, size.width, size.height, format, timestamp);
        CameraFrameData frame = new CameraFrameData(data, size.width, size.height, format, timestamp, result);
        l.onBeforeRender(frame);
        l.onAfterRender(frame);
    }
}
