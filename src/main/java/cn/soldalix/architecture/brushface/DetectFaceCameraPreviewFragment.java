/*
 * Takes a photo of a user's face and registers it for that user through a two-step request chain.
 * When the activity is created, the camera permission is requested, and the permission callback
 * starts the preview with this fragment as its capture listener. A captured bitmap is saved as a
 * JPEG at "Faces/temp.jpg" and uploaded (reply id 768). The returned file id is then sent with the
 * user id as a face modification (reply id 15362). On success the temporary file is deleted and
 * the screen finishes with a result; any failure along the way clears the progress dialog and
 * shows the response message.
 */
package cn.soldalix.architecture.brushface;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.FaceRequests;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.FaceDetectResp;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.camera.DetectFaceCameraPreviewView;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 拍摄人脸照片，上传后执行注册
 */
@FragmentName("DetectFaceCameraPreviewFragment")
public class DetectFaceCameraPreviewFragment extends TitleBarFragment implements DetectFaceCameraPreviewView.OnFaceCaptureListener {

    /**
     * Id of the user whose face is registered; it must be non-empty and is parsed as a long in
     * registerFace.
     */
    @SimpleAutowire("userId")
    private String mUserId;

    /**
     * Opened for a result so the caller learns when a face was registered; both screens that open
     * it here use request code 1.
     */
    public static void launch(@NonNull Fragment fragment, String userId, int requestCode) {
        Intent i = TitleBarFragment.newNormalIntent(fragment.getActivity(), DetectFaceCameraPreviewFragment.class);
        NormalActivity.applyFlags(i);
        i.putExtra("userId", userId);
        fragment.startActivityForResult(i, requestCode);
    }


    /**
     * Wraps one FaceInfo holding the user id and the uploaded file id in a one-element detects
     * list. A user id that is not a decimal long throws NumberFormatException here.
     */
    private void registerFace(String faceId, String userId) {
        FaceDetectResp registerReq = new FaceDetectResp();
        FaceDetectResp.FaceInfo registerInfo = new FaceDetectResp.FaceInfo();
        registerInfo.userId = Long.parseLong(userId);
        registerInfo.face = faceId;
        List<FaceDetectResp.FaceInfo> infos = new ArrayList<>(1);
        infos.add(registerInfo);
        registerReq.detects = infos;
        FaceRequests requests = new FaceRequests(getAppContext());
        requests.modifyFace2(registerReq, new WeakRefResponseListener(this));
    }

    @Override
    protected int popFragment() {
        return R.layout.fragment_detect_face_camera_preview;
    }

    @Override
    public void onFaceCaptured(Bitmap bitmap) {
        showLoadingWithId(R.string.submitting_data, false);
        // Saved as a quality-78 JPEG; the same relative path is reused as the upload name and for
        // deletion after success.
        File file = FileUtil.saveBitmapToFile(bitmap, 78, "Faces/temp.jpg");
        // A failed save ends here with a failure toast and sends no request.
        if (file == null) {
            dismissProgress();
            showLongToast(R.string.action_failed);
            return;
        }
        ensureHandler();
        showLoadingWithId(R.string.please_wait, false);
        FileTransferManager transferManager = FileTransferManager.getInstance(getActivity().getApplicationContext());
        transferManager.upload(file.getPath(), "Faces/temp.jpg", "Faces/temp.jpg", null, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PermissionManager permissionManager = PermissionManager.getInstance();
        permissionManager.setFinishOnCancel(false);
        permissionManager.requestPermissionsFragment(this, Manifest.permission.CAMERA);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // Only the first entry is checked; when it is the camera permission, the preview is
        // initialized and this fragment receives captured faces.
        if (Manifest.permission.CAMERA.equals(perms.get(0))) {
            DetectFaceCameraPreviewView cameraPreviewView = (DetectFaceCameraPreviewView) findViewInRoot(R.id.detectFaceCameraPreviewView);
            cameraPreviewView.initialize();
            cameraPreviewView.setOnDetectFaceCallBack(this);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Parent handling runs first for every reply; if the fragment is no longer attached,
        // nothing else is done.
        super.handleResponse(response);
        if (!isAdded()) {
            return;
        }
        int topRequestId = response.getRequestInfo().getRequestId();
        switch (topRequestId) {

            //刷脸注册
            case 15362:
                dismissProgress();
                BaseResp baseResp = (BaseResp) response.getData();
                // For both replies handled here, code 1 means success.
                if (baseResp != null && baseResp.getCode() == 1) {
                    // The temporary capture is removed only after registration succeeds, so a
                    // failed attempt leaves it on disk.
                    File deleteFile = new File(MGApp.getImagesDir(), "Faces/temp.jpg");
                    if (deleteFile.exists()) {
                        deleteFile.delete();
                    }
                    showShortToast(R.string.action_successful);
                    setResultAndFinish(new Intent());
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;

            //上传照片
            case 768:
                FileResp faceResp = (FileResp) response.getData();
                // A failed upload, a missing file id or a missing user id stops the chain and
                // shows the response message instead of registering.
                if (faceResp == null || faceResp.getCode() != 1) {
                    dismissProgress();
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                FileResp.FileInfo info = faceResp.getFile();
                String faceId = info != null ? info.getId() : null;

                if (info == null || StringUtils.isEmpty(faceId)
                        || !StringUtils.isNotEmpty(mUserId)) {
                    dismissProgress();
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                // Second request; its reply arrives as 15362.
                registerFace(faceId, mUserId);
                break;
        }
    }
}
