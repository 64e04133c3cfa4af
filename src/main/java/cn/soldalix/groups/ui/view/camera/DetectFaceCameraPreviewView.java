/*
 * Shows a front or back camera preview, finds faces in each NV21 frame, outlines them in green on
 * the GL surface, and lets the user capture a single face as a rotated bitmap. After a constructor
 * inflates the layout, the host must call initialize() to bind views, attach listeners and start
 * the tracking engine. If the engine fails to start, faces come from the camera's own face
 * detection callback instead. onPreview returns the face rectangles for each frame, and
 * onAfterRender draws the rectangles it finds in that frame's params. Both detection paths keep
 * faceCount and capturedFace current, and the take-photo, confirm and recapture buttons read that
 * shared state to freeze the preview, hand the crop to OnFaceCaptureListener, or resume.
 */
package cn.soldalix.groups.ui.view.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.soldalix.architecture.brushface.crop.FaceFrame;
import cn.soldalix.groups.R;
import cn.soldalix.groups.hardware.camera.CameraSizeHelper;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.ToastUtil;

import com.arcsoft.facetracking.AFT_FSDKEngine;
import com.arcsoft.facetracking.AFT_FSDKError;
import com.arcsoft.facetracking.AFT_FSDKFace;
import com.guo.android_extend.tools.CameraHelper;
import com.guo.android_extend.widget.CameraFrameData;
import com.guo.android_extend.widget.CameraGLSurfaceView;
import com.guo.android_extend.widget.CameraSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class DetectFaceCameraPreviewView extends RelativeLayout implements View.OnTouchListener,
        CameraSurfaceView.OnCameraListener, Camera.AutoFocusCallback, View.OnClickListener {

    /**
     * This field has the same name as its type, so expressions such as
     * CameraSurfaceView.startPreview() in this class resolve to this instance, while the
     * implements clause still names the library type.
     */
    private CameraSurfaceView CameraSurfaceView;
    private CameraGLSurfaceView glSurfaceView;
    private ImageButton switchCameraButton;
    private ImageButton takePhotoButton;
    private Button confirmButton;
    private Button recaptureButton;

    /**
     * Starts on the front camera; switchCamera toggles between front and back, and setupCamera
     * opens whichever id is current.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Set by updateOrientation and passed to the camera, the GL view and the rotation applied on
     * confirm.
     */
    private int displayOrientation;
    /**
     * True only for the front camera.
     */
    private boolean mirrored;
    private Camera camera;
    private Point screenSize;
    private Point previewSize;
    /**
     * Set to null by initialize when engine setup fails; onPreview uses that null to switch to the
     * camera's built-in detection.
     */
    private AFT_FSDKEngine faceEngine = new AFT_FSDKEngine();
    /**
     * Output list filled by the engine in detectFaces and emptied after each call.
     */
    private List<AFT_FSDKFace> trackedFaces = new ArrayList<>();
    /**
     * Returned by onPreview while no face list is available, so onAfterRender still receives a
     * Rect array.
     */
    private Rect[] emptyRects = new Rect[] {};
    /** 是否已经监听了人脸识别 */
    private boolean listenerRegistered;

    /** 识别出的人脸区域 */
    private Rect[] faceRects;
    /** 识别出的人脸个数 */
    private int faceCount;

    /** 是否已经开始了人脸识别 */
    private boolean faceDetectionRunning;
    /** 当前识别出的人脸图像 */
    private FaceFrame capturedFace;
    /** 最近一帧预览数据 */
    private volatile byte[] latestFrameData;

    /**
     * Receives the rotated face bitmap when confirm is pressed; set through
     * setOnDetectFaceCallBack and may stay null.
     */
    private OnFaceCaptureListener faceCaptureListener;

    /**
     * Runs the tracking engine on one frame and copies each result into a new Rect. Exactly one
     * face replaces capturedFace with a FaceFrame over this frame, and any other count releases
     * and clears it, so take-photo can only succeed on a single face.
     */
    private Rect[] detectFaces(byte[] data, int width, int height) {
        // 参数: 数据, 宽, 高, 格式(0x802 即 NV21), 输出的人脸列表
        faceEngine.AFT_FSDK_FaceFeatureDetect(data, width, height,  0x802, trackedFaces);

        // onClick reads this count to decide whether take-photo is allowed.
        faceCount = trackedFaces.size();
        Rect[] rects = new Rect[faceCount];

        for (int i = 0; i < faceCount; ++i) {
            rects[i] = new Rect(trackedFaces.get(i).getRect());
        }

        // The previous FaceFrame is always released before it is replaced or dropped. For example,
        // frames with 1, 1 and 2 faces create two FaceFrames, release the first on the second
        // frame and the second on the third, and leave null.
        if (rects.length == 1) {
            if (capturedFace != null) {
                capturedFace.release();
            }
            capturedFace = new FaceFrame(data, width, height, rects[0]);
        } else {
            if (capturedFace != null) {
                capturedFace.release();
            }
            capturedFace = null;
        }

        // Cleared so the next frame's detection starts from an empty list instead of carrying this
        // frame's faces.
        trackedFaces.clear();

        return rects;
    }

    /**
     * 人脸跟踪引擎不可用时,使用相机自带的人脸检测,需要对返回的坐标做转换
     * @param data YUV数据
     * @param width 宽度
     * @param height 高度
     * @return 人脸检测是否已启动并有检测结果
     */
    private boolean startFaceDetection(final byte[] data, final int width, final int height) {
        // Stored on every frame, even after the listener is registered, so the callback builds its
        // FaceFrame from the newest preview data.
        latestFrameData = data;
        // The listener is registered and detection started once per opened camera; setupCamera and
        // take-photo reset listenerRegistered so this block can run again.
        if (!listenerRegistered) {
            listenerRegistered = true;
            // Cleared so the method reports no result until the first callback fills it.
            faceRects = null;
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                // Only cameras that report at least one detectable face get a listener; otherwise
                // faceDetectionRunning stays false and onPreview keeps returning emptyRects.
                if (parameters != null && parameters.getMaxNumDetectedFaces() > 0) {
                    final Matrix matrix = new Matrix();
                    // Camera.Face rects use a -1000..1000 space on both axes. Scaling by size/2000
                    // and then shifting by half the size maps that space onto frame pixels: with
                    // width 640, x=-1000 becomes -320 and then 0, and x=1000 becomes 640.
                    matrix.postScale(width / 2000f, height / 2000f);
                    matrix.postTranslate(width / 2f, height / 2f);

                    // One list is reused by every callback and cleared at the start of each.
                    final List<Rect> rects = new ArrayList<>();
                    camera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
                        @Override
                        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
                            rects.clear();
                            for (Camera.Face face : faces) {
                                // Faces scoring below 50 are skipped; Camera.Face.score runs from
                                // 1 to 100.
                                if (face != null && face.score >= 50 && face.rect != null) {
                                    RectF srcRect = new RectF(face.rect), dstRect = new RectF(0f, 0f, 0f, 0f);
                                    matrix.mapRect(dstRect, srcRect);
                                    rects.add(new Rect((int) dstRect.left, (int) dstRect.top, (int) dstRect.right, (int) dstRect.bottom));
                                }
                            }
                            // A fresh array is published on each callback, so the array onPreview
                            // returns is not changed by the next rects.clear().
                            faceRects = rects.toArray(new Rect[] {});
                            faceCount = rects.size();

                            // Applies the same single-face rule as detectFaces, pairing the
                            // rectangle with the most recently stored frame.
                            if (faceCount == 1) {
                                if (capturedFace != null) {
                                    capturedFace.release();
                                }
                                capturedFace = new FaceFrame(latestFrameData, width, height, faceRects[0]);
                            } else {
                                if (capturedFace != null) {
                                    capturedFace.release();
                                }
                                capturedFace = null;
                            }
                        }
                    });
                    // Marked as running only when startFaceDetection does not throw. After a
                    // failure this method keeps returning false until listenerRegistered is reset.
                    if (camera != null) {
                        try {
                            camera.startFaceDetection();
                            faceDetectionRunning = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // True once detection has started and at least one callback has run; a callback with no
        // faces still gives true, with a zero-length faceRects.
        return faceDetectionRunning && faceRects != null;
    }

    /**
     * Each constructor only records the screen size and inflates the layout; views are not bound
     * until initialize() is called.
     */
    public DetectFaceCameraPreviewView(Context context) {
        super(context);
        initLayout();
    }

    public DetectFaceCameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public DetectFaceCameraPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    /**
     * Reads the inflated children; must run after initLayout and before setListeners, which
     * dereferences these fields.
     */
    private void bindViews() {
        glSurfaceView = findViewById(R.id.glsurfaceView);
        CameraSurfaceView = findViewById(R.id.surfaceView);
        switchCameraButton = findViewById(R.id.switchCameraButton);
        takePhotoButton = findViewById(R.id.takePhotoButton);
        recaptureButton = findViewById(R.id.recaptureButton);
        confirmButton = findViewById(R.id.confirmButton);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initLayout() {
        Context context = getContext();
        // Kept as the target size that CameraSizeHelper uses when setupCamera chooses a preview
        // size.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenSize = new Point(display.getWidth(), display.getHeight());

        // Inflates into this RelativeLayout itself, so bindViews can find the children with its
        // own findViewById.
        LayoutInflater.from(context).inflate(R.layout.view_detect_face_camera_preview, this);
    }

    private void setListeners() {
        confirmButton.setOnClickListener(this);
        recaptureButton.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        // Touches on the GL view drive tap-to-focus through onTouch.
        glSurfaceView.setOnTouchListener(this);
        // Makes this view the source of setupCamera, onPreview and the render callbacks.
        CameraSurfaceView.setOnCameraListener(this);
        switchCameraButton.setOnClickListener(this);
    }

    /**
     * Recomputes orientation from the current cameraId. getContext() must be an Activity, or the
     * cast throws.
     */
    private void updateOrientation() {
        boolean flip = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK;
        displayOrientation = Utility.getCameraDisplayOrientation((Activity) getContext(), cameraId, false);
        mirrored = !flip;
    }

    private void switchCamera() {
        // cameraId is toggled before resetCamera, so that the camera later opened through
        // setupCamera is the other one.
        cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        this.CameraSurfaceView.resetCamera();

        updateOrientation();

        // The GL view is detached and then re-added with its old layout params at index 1, and
        // rebound with the new mirroring and orientation.
        final ViewGroup.LayoutParams params = glSurfaceView.getLayoutParams();
        final ViewGroup parent = (ViewGroup) this.CameraSurfaceView.getParent();
        parent.removeView(glSurfaceView);

        // 延后重新添加glSurfaceView并重新绑定到相机预览
        parent.post(new Runnable() {
            @Override
            public void run() {
                parent.addView(glSurfaceView, 1, params);
                CameraSurfaceView.setupGLSurafceView(glSurfaceView, true, mirrored, displayOrientation);
            }
        });
    }

    /**
     * Means setupCamera opened a camera that has not been released here; it says nothing about
     * whether the preview is running.
     */
    public boolean isCameraOpen() {
        return camera != null;
    }

    /**
     * Restores capture mode, leaving only the take-photo button visible; onClick calls it after
     * switch and recapture.
     */
    public void updateControls() {
        ViewUtil.hideIfVisible(recaptureButton);
        ViewUtil.hideIfVisible(confirmButton);
        ViewUtil.setVisibleIfHidden(takePhotoButton);
    }

    /**
     * Must be called once after construction and before the preview starts. setListeners needs the
     * bound views, and setupGLSurafceView needs the orientation computed by updateOrientation.
     */
    public void initialize() {
        bindViews();
        setListeners();

        updateOrientation();

        CameraSurfaceView.setupGLSurafceView(glSurfaceView, true, mirrored, displayOrientation);
        CameraSurfaceView.debug_print_fps(false, false);

        // 初始化人脸跟踪引擎,失败则释放并改用相机自带的人脸检测
        AFT_FSDKError error = faceEngine.AFT_FSDK_InitialFaceEngine("YOUR_APP_ID", "YOUR_FT_SDK_KEY",
                5, 16, 2);
        // A null error counts as success. Any non-zero code uninitialises the engine and nulls it,
        // so onPreview and onDetachedFromWindow skip it.
        if (error != null && error.getCode() != 0) {
            faceEngine.AFT_FSDK_UninitialFaceEngine();
            faceEngine = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 释放人脸跟踪引擎
        if (faceEngine != null) {
            faceEngine.AFT_FSDK_UninitialFaceEngine();
        }
    }

    /**
     * Chooses a detection path for each frame: the tracking engine when present, otherwise the
     * camera callback's latest faces once available, otherwise emptyRects. Every branch returns a
     * Rect array because onAfterRender casts the params to Rect[].
     */
    @Override
    public Object onPreview(byte[] data, int width, int height, int format, long timestamp) {
        // 检测人脸
        if (faceEngine != null) {
            return detectFaces(data, width, height);
        } else if (startFaceDetection(data, width, height)) {
            return faceRects;
        } else {
            return emptyRects;
        }

    }

    @Override
    public void onBeforeRender(CameraFrameData data) {
    }

    @Override
    public void onAfterRender(CameraFrameData data) {
        if (glSurfaceView != null) {
            // Draws each face rectangle over the rendered frame in opaque green with line width 5.
            glSurfaceView.getGLES2Render().draw_rect((Rect[]) data.getParams(), 0xFF00FF00, 5);
        }
    }

    /**
     * Opens the camera for cameraId with an NV21 preview sized by CameraSizeHelper to fit the
     * screen. On any exception the camera is released and null is returned.
     */
    @Override
    public Camera setupCamera() {
        // 打开相机并设置预览参数
        try {
            camera = Camera.open(cameraId);
            if (isCameraOpen()) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewFormat(ImageFormat.NV21);

                parameters.getSupportedPreviewSizes();
                previewSize = CameraSizeHelper.choosePreviewSize(parameters, screenSize);
                parameters.setPreviewSize(previewSize.x, previewSize.y);
                camera.setParameters(parameters);
                camera.setDisplayOrientation(displayOrientation);
                // A newly opened camera has no face listener yet, so the next startFaceDetection
                // call registers one.
                listenerRegistered = false;
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("DetectFaceCameraPreview", "setParameters error", e);
            // Only releases when Camera.open succeeded and a later parameter step threw.
            if (isCameraOpen()) {
                camera.release();
                camera = null;
            }
        }

        return camera;
    }

    @Override
    public void setupChanged(int format, int width, int height) {
    }

    @Override
    public boolean startPreviewImmediately() {
        return true;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

    /**
     * Returns false so the touch is not consumed; focus errors are printed and ignored.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isCameraOpen()) {
            try {
                // This view is passed as the AutoFocusCallback, and its onAutoFocus ignores the
                // result.
                CameraHelper.touchFocus(camera, event, v, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Cases that return skip updateControls; only switch and recapture fall through to reset
        // the buttons.
        switch (v.getId()) {
            case R.id.switchCameraButton:
                // The old faces and crop belong to the previous camera, so they are cleared before
                // switching; faceCount 0 blocks take-photo until a new face is found.
                faceRects = null;
                if (capturedFace != null) {
                    capturedFace.release();
                }
                capturedFace = null;
                faceCount = 0;
                switchCamera();
                break;
            case R.id.takePhotoButton:
                // Capture needs exactly one face; with 0 or 2 or more faces, a toast shows the
                // matching error.
                if (faceCount == 1) {
                    CameraSurfaceView.stopPreview();

                    // 停止相机自带的人脸检测
                    if (faceDetectionRunning) {
                        faceDetectionRunning = false;
                        try {
                            if (camera != null) {
                                camera.stopFaceDetection();
                                // Reset so the hardware listener and detection are set up again
                                // when frames resume after recapture.
                                listenerRegistered = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    ViewUtil.setVisibleIfHidden(recaptureButton);
                    ViewUtil.setVisibleIfHidden(confirmButton);
                    ViewUtil.hideIfVisible(takePhotoButton);
                } else {
                    int resId = faceCount == 0 ? R.string.detect_face_err_no_face : R.string.detect_face_err_more_than_1_face;
                    ToastUtil.show(getContext(), resId);
                }
                return;
            case R.id.recaptureButton:
                // Resumes frames; the break then runs updateControls, which hides confirm and
                // recapture.
                CameraSurfaceView.startPreview();
                break;
            case R.id.confirmButton:
                // Does nothing without a listener or a crop. The FaceFrame is released right after
                // cropping, so confirm yields one bitmap per capture.
                if (faceCaptureListener != null && capturedFace != null) {
                    Bitmap bitmap = capturedFace.cropBitmap(200);
                    capturedFace.release();
                    capturedFace = null;
                    // 按预览方向旋转人脸图片
                    Matrix matrix = new Matrix();
                    // Rotating by displayOrientation turns the crop the way it appeared on screen;
                    // at 90 degrees, a 120x160 crop becomes 160x120.
                    matrix.postRotate(displayOrientation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    faceCaptureListener.onFaceCaptured(bitmap);
                }
                return;
            default:
                return;
        }

        updateControls();
    }

    /**
     * Replaces any previous listener; passing null stops confirm from delivering a bitmap.
     */
    public void setOnDetectFaceCallBack(OnFaceCaptureListener listener){
        faceCaptureListener = listener;
    }

    public interface OnFaceCaptureListener {
        void onFaceCaptured(Bitmap bitmap);
    }
}
