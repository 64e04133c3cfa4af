/*
 * Runs a camera preview that looks for exactly one face, then uploads that face to search for the
 * matching user. Each preview frame goes through onPreview, which uses the AFT face-tracking
 * engine when it initialised and otherwise falls back to the camera's built-in face detection. The
 * first frame with a single face becomes a FaceFrame. That frame is cropped, JPEG-encoded and
 * Base64-encoded on an IO thread, then sent with the school id from the arguments. atomicBoolean
 * keeps one capture in flight until abandonUpload, onResponseError or handleResponse clears it. A
 * matched user with group relations opens the group member screen.
 */
package cn.soldalix.architecture.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import cn.soldalix.architecture.brushface.crop.FaceFrame;
import cn.soldalix.groups.R;
import cn.soldalix.groups.hardware.camera.CameraSizeHelper;
import cn.soldalix.groups.logic.FaceRequests;
import cn.soldalix.groups.logic.transport.data.FaceDetectResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageEncoder;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import com.arcsoft.facetracking.AFT_FSDKEngine;
import com.arcsoft.facetracking.AFT_FSDKError;
import com.arcsoft.facetracking.AFT_FSDKFace;
import com.guo.android_extend.tools.CameraHelper;
import com.guo.android_extend.widget.CameraFrameData;
import com.guo.android_extend.widget.CameraGLSurfaceView;
import com.guo.android_extend.widget.CameraSurfaceView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@FragmentName("ScanFaceFragment")
public class ScanFaceFragment extends TitleBarFragment
        implements View.OnTouchListener, CameraSurfaceView.OnCameraListener, Camera.AutoFocusCallback,
            SurfaceHolder.Callback{

    private String TAG = "ScanFaceFragment";
    private FaceRequests mRequests;
    private CameraGLSurfaceView mGLSurfaceView;
    private CameraSurfaceView mSurfaceView;
    private Camera mCamera;
    /**
     * True from the moment a single-face frame is captured until the upload is abandoned or a
     * response or error arrives; while true, further single-face frames are ignored.
     */
    private AtomicBoolean atomicBoolean; // 使用AtomicBoolean保证多线程同步
    /**
     * Filled only by the system face-detection listener; null until its first callback and reset
     * to null in onStop.
     */
    private Rect[] faceRects;
    private Rect[] rects = new Rect[0]; // 使用同一个rects对象, 避免创建多个
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK; // 后置摄像头

    /**
     * Both values are computed in onViewCreated; setupCamera applies displayOrientation to the
     * camera.
     */
    private int displayOrientation;
    private boolean mirror;

    private MGReceiver mCloseReceiver;
    private String mSchooId;

    private AFT_FSDKEngine mEngine;
    private List<AFT_FSDKFace> mAFT_FSDKFaceList;
    private int faceCount; // 此帧检测到的人脸个数
    private FaceFrame faceFrame; // 人脸数据传到API
    /**
     * Overwritten on every frame in the system-detection path, so the listener builds its
     * FaceFrame from the newest preview bytes rather than from the frame that registered it.
     */
    private volatile byte[] latestPreviewData; // 最近一帧预览数据

    // 在代码中如果需要操作相机时都要检查相机的状态 camera != null
    private boolean isCameraOpen() {
        // 检查相机可用时的代码
        return mCamera != null;
    }
    /**
     * screenSize is set in onActivityCreated and passed to CameraSizeHelper when choosing
     * previewSize.
     */
    private Point screenSize, previewSize;

    @Override
    public Camera setupCamera() {
        try {
            mCamera = Camera.open(cameraId);
            if (!isCameraOpen())
                return null;

            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            previewSize = CameraSizeHelper.choosePreviewSize(parameters, screenSize);
            parameters.setPreviewSize(previewSize.x, previewSize.y);

            mCamera.setParameters(parameters);

            // 设置根据屏幕方向旋转预览图像
            mCamera.setDisplayOrientation(displayOrientation);
        }
        catch (Exception ex)
        {
            // Releasing here keeps a half-configured camera from staying open after a failure.
            if (isCameraOpen())
            {
                mCamera.release();
                mCamera = null;
            }
        }

        return mCamera;
    }

    /**
     * detectionRequested makes the listener setup run at most once, even if it failed.
     * faceDetectionStarted becomes true only after startFaceDetection succeeds.
     */
    private boolean detectionRequested;
    private boolean faceDetectionStarted;

    private boolean setupFaceDetection(
            final byte[] data
            , final int width
            , final int height
    ) {
        latestPreviewData = data;
        if (!detectionRequested) {
            detectionRequested = true;

            /*
             * 当前相机开启了人脸识别功能;
             */
            final Camera current = mCamera;
            Camera.Parameters p;
            // A camera reporting zero max detectable faces has no built-in detection. Because
            // detectionRequested is already set, this path then always returns false.
            if ((current != null && (p = current.getParameters()) != null
                    && p.getMaxNumDetectedFaces() > 0)
                    ) {
                Matrix matrix = new Matrix();
                float scalex, scaley;
                // Camera.Face rects use a -1000..1000 space. With width 1280 the scale is 0.64 and
                // the shift 640, so left -1000 maps to 0 and right 1000 maps to 1280.
                scalex = width / 2000F;
                scaley = height / 2000F;
                matrix.postScale(scalex, scaley);
                matrix.postTranslate(width / 2.0F, height / 2.0F);
                final List<Rect>rectList = new ArrayList<>();

                mCamera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
                    @Override
                    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
                        rectList.clear();
                        for (Camera.Face face : faces) {
                            // Face scores run from 1 to 100; faces scoring below 50 are dropped
                            // before counting.
                            if (face != null && face.score >= 50) {
                                Rect rect = face.rect;

                                if (rect != null) {
                                    RectF mapRect = new RectF(rect);
                                    RectF temp = new RectF(0, 0, 0, 0);

                                    matrix.mapRect(temp, mapRect);

                                    int left = (int) temp.left;
                                    int top = (int) temp.top;
                                    int right = (int) temp.right;
                                    int bottom = (int) temp.bottom;

                                    Rect rect1 = new Rect(left, top, right, bottom);
                                    rectList.add(rect1);
                                }
                            }
                        }
                        faceRects = rectList.toArray(new Rect[0]);
                        faceCount = rectList.size(); // 当前帧检测到的人脸个数

                        // Zero or several faces leave faceRects updated for drawing but trigger no
                        // capture.
                        if (faceCount != 1) {
                            return;
                        }

                        if (!atomicBoolean.get()) {
                            atomicBoolean.set(true);
                            // Frees the buffer of any previous frame before replacing it.
                            if (faceFrame != null) {
                                faceFrame.release();
                            }
                            // width and height are the values captured when the listener was
                            // registered, not those of the current frame.
                            faceFrame = new FaceFrame(latestPreviewData, width, height, faceRects[0]);
                            uploadCapturedFace();
                        }
                    }
                });

                final Camera detecting = mCamera;
                if (detecting != null) {
                    try {
                        detecting.startFaceDetection();
                        faceDetectionStarted = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return faceDetectionStarted && faceRects != null;
    }

    @Override
    public void setupChanged(int format, int width, int height) {


    }

    private boolean paused = false;

    @Override
    public Object onPreview(byte[] data, int width, int height, int format, long timestamp) {
        // While paused, the shared empty array is returned so no boxes are drawn and no capture
        // starts.
        if (paused) {
            return rects;
        }
        if (mEngine != null) {
            // The engine writes the detected faces into mAFT_FSDKFaceList.
            mEngine.AFT_FSDK_FaceFeatureDetect(data, width, height
                    , AFT_FSDKEngine.CP_PAF_NV21, mAFT_FSDKFaceList);

            faceCount = mAFT_FSDKFaceList.size();
            if (faceCount == 0) {
                return rects;
            }
            // A fresh array is built for each frame that has faces; the field rects stays empty
            // for the no-face returns.
            Rect[] rects = new Rect[faceCount];
            for (int i = 0; i < faceCount; i++) {
                rects[i] = new Rect(mAFT_FSDKFaceList.get(i).getRect());
            }

            // Only a frame with exactly one face, arriving while no upload is pending, is captured
            // and sent.
            if (rects.length == 1 && !atomicBoolean.get()) {
                atomicBoolean.set(true);
                //只传这一帧
                if (rects.length == 1) {
                    // 人脸数据传到API
                    faceFrame = new FaceFrame(data, width, height, rects[0]);
                }
                    uploadCapturedFace();
            }

            // Cleared after the rects are copied so the next frame starts from an empty list.
            mAFT_FSDKFaceList.clear();
            return rects;
        }
        // 尝试使用系统人脸识别
        return setupFaceDetection(data, width, height) ? faceRects : rects;
    }

    @Override
    public void onBeforeRender(CameraFrameData data) {

    }

    @Override
    public void onAfterRender(CameraFrameData data) {
        if (mGLSurfaceView != null) {
            mGLSurfaceView.getGLES2Render().draw_rect(
                    (Rect[]) data.getParams()
                    , Color.GREEN
                    , 5);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        FileLogger.debug(TAG, "onAutoFocus() " + success);
    }

    private void requestAutoFocus() {
        if (isCameraOpen()) {
            try {
                mCamera.autoFocus(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isCameraOpen())
            try
            {
                CameraHelper.touchFocus(mCamera, event, v, this);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        // Returning false leaves the touch event unconsumed after the focus request.
        return false;
    }

    private FaceRequests getRequests() {
        if (mRequests == null) {
            mRequests = new FaceRequests(getActivity()
                    .getApplicationContext());
        }
        return mRequests;
    }

    private void uploadCapturedFace() {
        // Creates the request helper here on the calling thread, before the background task uses
        // it.
        getRequests();
        showProgressDialog(R.string.please_wait, true);

        // The progress dialog is shown on the calling thread; the cropping, encoding and sending
        // run on the RxJava IO scheduler. The task is registered with addDisposable.
        addDisposable(io.reactivex.schedulers.Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                // Returns if the capture was cleared, for example by an error response, before
                // this task ran.
                if (faceFrame == null || !atomicBoolean.get()) {
                    return;
                }
                if (paused) {
                    abandonUpload();
                    return;
                }
                if (mSchooId == null) {
                    FileLogger.warn(TAG, "mSchooId == null");
                    abandonUpload();
                    return;
                }
                byte[] faceBytes;
                // Crops the detected face region out of the stored frame.
                Bitmap face = faceFrame.cropBitmap(200);
                // Frees the frame's raw buffer once the bitmap exists; faceFrame itself stays
                // non-null.
                faceFrame.release(); // 释放内部buff

                ByteArrayOutputStream os = new ByteArrayOutputStream();

                face.compress(Bitmap.CompressFormat.JPEG, 100, os);
                faceBytes = os.toByteArray();
                String base64 = ImageEncoder.encodeToString(faceBytes);
                // The request is sent only when encoding produced a non-empty string.
                if (!StringUtil.isEmpty(base64)) {
                    FaceDetectResp detectResp = new FaceDetectResp();
                    FaceDetectResp.FaceInfo faceInfo = new FaceDetectResp.FaceInfo();
                    List<FaceDetectResp.FaceInfo> faceInfos = new ArrayList<>(1);
                    faceInfos.add(faceInfo);
                    detectResp.detects = faceInfos;
                    faceInfo.face = base64;
                    // A school id that is not numeric makes parseLong throw NumberFormatException
                    // here.
                    faceInfo.schoolId = Long.parseLong(mSchooId);

                    // The result comes back through handleResponse or onResponseError.
                    getRequests().searchUserByFaceData(detectResp, new WeakRefResponseListener(ScanFaceFragment.this));
                }
            }
        }));
    }

    /**
     * Clears the gate so a later single-face frame can start a new capture. The dialog is
     * dismissed via runOnUiThread because this runs on the IO thread.
     */
    private void abandonUpload() {
        atomicBoolean.set(false);
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
        }
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showShortToast2(R.string.smart_terminal_v_pos_face_detect_switch);

        mGLSurfaceView = (CameraGLSurfaceView) findViewInRoot(R.id.glsurfaceView);
        mSurfaceView = (CameraSurfaceView) findViewInRoot(R.id.surfaceView);
        mGLSurfaceView.setOnTouchListener(this);
        mSurfaceView.setOnCameraListener(this);

        // 设置方向、图像镜像、打开预览、选择相机
        boolean mirror = cameraId != Camera.CameraInfo.CAMERA_FACING_BACK;
        int displayOrientation = Utility.getCameraDisplayOrientation(getActivity()
                , cameraId, false);

        // 重构全局相机方向，镜像参数
        this.displayOrientation = displayOrientation;
        this.mirror = mirror;

        mSurfaceView.setupGLSurafceView(mGLSurfaceView, true, mirror, displayOrientation);
        mSurfaceView.debug_print_fps(false, false);

        SurfaceHolder holder = mSurfaceView.getHolder();
        if (holder != null) {
            // surfaceCreated then asks the camera to autofocus.
            holder.addCallback(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops new captures and clears the system-detection results; onResume resumes scanning.
        paused = true;
        faceRects = null;
        faceCount = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (faceFrame != null) {
            faceFrame.release();
        }

        if (mEngine != null) {
            // Releases the engine's native resources when the view goes away.
            mEngine.AFT_FSDK_UninitialFaceEngine();
        }

        if (mCloseReceiver != null) {
            mCloseReceiver.unregister();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        requestAutoFocus();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }


    @Override
    public boolean startPreviewImmediately() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        // Stored for setupCamera's preview-size choice.
        screenSize = new Point(display.getWidth(), display.getHeight());

        mEngine = new AFT_FSDKEngine();
        mAFT_FSDKFaceList = new ArrayList<>();
        AFT_FSDKError err = mEngine.AFT_FSDK_InitialFaceEngine(
                  "YOUR_ARCSOFT_APP_ID"
                , "YOUR_ARCSOFT_FT_KEY"
                , AFT_FSDKEngine.AFT_OPF_0_HIGHER_EXT
                , 16
                , 1);

        // A non-zero error code uninitialises the engine and nulls it, so onPreview falls back to
        // the camera's detection.
        if (err != null && err.getCode() != 0) {
            mEngine.AFT_FSDK_UninitialFaceEngine();
            mEngine = null;
        }

        ensureHandler();
        Bundle argument = getArguments();
        if (argument != null) {
            mSchooId = argument.getString("school_id");
        }

        // Closes this screen when the matching broadcast arrives, but only while the fragment is
        // still added.
        mCloseReceiver = new MGReceiver(this, new MGReceiver.ReceiveCallback() {
            @Override
            public void onIntentReceived(Intent answerIntent, int id) {
                if (!isAdded()) {
                    return;
                }
                finishCurrent();
            }
        }, "cn.soldalix.classtree.action.CLOSE_FRAGMENT");
    }


    public ScanFaceFragment() {
        // The gate starts false so the first single-face frame can be captured.
        atomicBoolean = new AtomicBoolean(false);
    }

    public static ScanFaceFragment newInstance() {
        // Creates an empty arguments bundle; callers that need a school id set their own
        // arguments.
        Bundle args = new Bundle();
        ScanFaceFragment fragment = new ScanFaceFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    protected int popFragment() {
        return R.layout.fragment_scan_face;
    }
    @Override
    protected void onResponseError(Response response) {
        super.onResponseError(response);
        dismissProgress();
        atomicBoolean.set(false);
    }
    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 15363) {
            dismissProgress();

            UserBaseInfoResp.UserBaseData data = ((UserBaseInfoResp) response.getData()).getUser();
            if (data != null) {
                List<GroupRelationInfo> relationInfos = data.getRelations();
                if (!Utility.isEmpty(relationInfos)) {
                    // 强制一对一
                    ArrayList<GroupRelationInfo> infos = new ArrayList<>();
                    GroupRelationInfo info = relationInfos.get(0);
                    infos.add(info);

                    Intent intent = NormalActivity.newGroupMemberIntent(getActivity(), info.getGroupId()
                            , info.getGroupName(), info.getGroupId(), "1005", infos, null);
                    intent.putExtra("from_where", "3");
                    startActivity(intent);
                    // Scanning stays paused while the opened screen is shown; onResume clears the
                    // flag on return.
                    paused = true;
                    atomicBoolean.set(false);
                    return;
                }
            }
            showShortToast(R.string.user_empty);
            atomicBoolean.set(false);
        }
    }
}
