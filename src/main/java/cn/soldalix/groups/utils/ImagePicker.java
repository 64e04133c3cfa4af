/*
 * Lets the user pick an image from the camera or the gallery, crops it, and can upload it for a
 * server check. showSheet offers the two options, and a choice asks PermissionManager for
 * permissions. The host passes the outcome to onPermissionsGranted, which launches the camera
 * (7001) or the gallery (7002). onActivityResult then launches a crop (7003) and reports the
 * cropped file through PickCallback, with pendingIntent carrying the launched intent between
 * steps. checkImage starts an upload whose response is posted through a Handler to handleResponse
 * and on to ResultCallback.
 */
package cn.soldalix.groups.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.MGBaseActivity;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.view.OptionPicker;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * <p>图像选择器。提供从相册中选择或者摄像选择功能。</p>
 *
 *
 * <p>图像选择器作为包含类的需要转发Activity Result处理结果。</p>
 *
 * <pre>
 * &#064;Override
 * protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 *      super.onActivityResult(requestCode, resultCode, data);
 *
 *      if(picker != null){
 *          picker.onActivityResult(requestCode, resultCode, data);
 *      }
 *  }
 * </pre>
 *
 * <p>图像选择器只作为事件的转发，上一级的Activity需要处理相机和SD卡权限请求</p>
 *
 * <p>当图像检测选项打开并且上传还未结束或者触发了事件的情况下用户放弃选择如果Activity要被销毁需要调用{@link #cancel()}以阻止事件通知</p>
 *
 *
 */
public class ImagePicker implements OptionPicker.OnOptionSelectedListener, Response.ResponseListener {

    private Context context;
    private Fragment fragment;
    private ResultCallback checkCallback;
    private PickCallback pickCallback;
    private Intent pendingIntent;
    private Handler handler;
    private OptionPicker actionSheet;
    private CharSequence captureTitle;
    private CharSequence chooseTitle;
    /**
     * Set only by cancel and never cleared, so a cancelled picker ignores every later upload
     * response.
     */
    private boolean cancelled;
    /**
     * Zero means unset. onActivityResult chooses the crop setup by which of these values are
     * positive.
     */
    private int cropWidth, cropHeight;
    private int outputWidth, outputHeight;

    public ImagePicker(Context context, Fragment fragment, PickCallback pickCallback, ResultCallback checkCallback) {
        this.context = context;
        this.fragment = fragment;
        this.pickCallback = pickCallback;
        this.checkCallback = checkCallback;
    }

    /**
     * The fragment is checked first, so a BaseFragment shows the toast even when the context is
     * also a base activity. MGBaseActivity is the only case that shows a long toast.
     */
    private void showToast(int id) {
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).showShortToast(id);

        } else if (context instanceof MGBaseFragmentActivity) {
            ((MGBaseFragmentActivity) context).showShortToast(id);

        } else if (context instanceof MGBaseActivity) {
            ((MGBaseActivity) context).showLongToast(id);

        } else {
            Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Preferring the fragment makes the result arrive in the fragment's onActivityResult. With
     * neither a fragment nor an Activity context, nothing is launched and no error is raised.
     */
    private void launchForResult(Intent intent, int id) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, id);

        } else if (context != null && context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, id);
        }
    }

    /**
     * <p>取消后处理逻辑</p>
     * <ul>
     * <li>不在响应处理结果</li>
     * <li>释放资源</li>
     * </ul>
     */
    public void cancel() {
        cancelled = true;
        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        }
    }

    /**
     * <p>设置剪切的宽高比</p>
     * <p>
     * 注意正确的图像宽高比应该为outputX : outputY
     * </p>
     */
    public void setCropSize(int outputX, int outputY) {
        this.cropWidth = outputX;
        this.cropHeight = outputY;
    }

    /**
     * 设置剪切后输出图片的大小。
     *
     * @param outputX 输出宽度
     * @param outputY 输出高度
     */
    public void setOutputSize(int outputX, int outputY) {
        this.outputWidth = outputX;
        this.outputHeight = outputY;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled camera, gallery and crop results end here silently, without the failure toast.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        boolean failed = false;
        String pickedImage;
        // 7001: 拍照, 7002: 相册, 7003: 剪切
        switch (requestCode) {
            case 7001:
            case 7002:
                pickedImage = PhotoPathUtils.resolvePath(context, pendingIntent, data);
                if (!StringUtils.isEmpty(pickedImage) && new File(pickedImage).exists()) {
                    File f = new File(pickedImage);

                    // When crop and output sizes are both set, both are used. When only the crop
                    // ratio is set, the output size is left to createCropIntent. Otherwise a 1:1
                    // crop to 640 by 640 is used. A camera shot is cropped into its own file,
                    // while a gallery image is cropped into a new temporary file.
                    if (cropWidth > 0 && cropHeight > 0 && outputWidth > 0 && outputHeight > 0) {
                        pendingIntent = ImageUtils.createCropIntent(context, Uri.fromFile(f), cropWidth, cropHeight, outputWidth, outputHeight, requestCode == 7001 ? f : ImageUtils.createTempImageFile(null));
                    } else if (cropWidth > 0 && cropHeight > 0) {
                        pendingIntent = ImageUtils.createCropIntent(context, Uri.fromFile(f), cropWidth, cropHeight, requestCode == 7001 ? f : ImageUtils.createTempImageFile(null));
                    } else {
                        pendingIntent = ImageUtils.createCropIntent(context, Uri.fromFile(f), 1, 1, 640, 640, requestCode == 7001 ? f : ImageUtils.createTempImageFile(null));
                    }

                    try {
                        launchForResult(pendingIntent, 7003);

                    } catch (ActivityNotFoundException e) {
                        failed = true;
                    }
                } else {
                    failed = true;
                }

                break;
            case 7003:
                // pendingIntent now holds the crop intent, so the cropped file is resolved from it
                // together with the returned data.
                pickedImage = PhotoPathUtils.resolvePath(context, pendingIntent, data);
                if (!StringUtils.isEmpty(pickedImage) && new File(pickedImage).exists()) {

                    if (pickCallback != null) {
                        pickCallback.onPicked(this, pickedImage);
                    }

                } else {
                    failed = true;
                }
                break;
        }

        if (failed) {
            showToast(R.string.action_failed);
        }
    }

    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // A list of two permissions is taken as camera plus storage and opens the camera; a list
        // of any other size opens the gallery. The request code is not used.
        if (perms.size() == 2) {// 通过
            if (!Utility.checkSdcardAvailable(context)) {
                return;
            }

            String newTakeFilePath = ImageUtils.createTempImageFile(null).getPath();
            pendingIntent = ImageUtils.createCaptureIntent(newTakeFilePath);
            if (CommCheck.isNougatOrLater()) {
                pendingIntent.putExtra("path", newTakeFilePath);
            }

            try {
                launchForResult(pendingIntent, 7001);
                // Returning on success skips the failure toast. A launch exception falls through
                // to the toast, while an unavailable SD card returns without one.
                return;
            } catch (Exception e) {
            }
        } else {// only read sdcard
            if (!Utility.checkSdcardAvailable(context)) {
                return;
            }
            pendingIntent = ImageUtils.createGalleryIntent();
            try {
                launchForResult(pendingIntent, 7002);
                return;
            } catch (Exception e) {
            }
        }

        showToast(R.string.action_failed);
    }

    /**
     * The same as onPermissionsGranted: screens pass their granted permissions on under either name.
     */
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        onPermissionsGranted(requestCode, perms);
    }

    /**
     * Runs on the thread that owns the Handler. Only request id 768, the upload started by
     * checkImage, is handled. Code 1 with a non-empty file id passes that id to onResult; anything
     * else, including null data, passes a null id. Either way the callback is called once per
     * response.
     */
    public void handleResponse(Response response) {
        if (cancelled) {
            return;
        }

        boolean finished = true;
        if (response.getRequestInfo().getRequestId() == 768) {
            FileResp r = (FileResp) response.getData();
            if (r != null && r.getCode() == 1) {
                FileResp.FileInfo info = r.getFile();
                if (info != null && !StringUtils.isEmpty(info.getId())) {
                    if (checkCallback != null) {
                        checkCallback.onResult(this, info.getId(), response);
                    }

                    finished = false;
                }
            }

            if (finished && checkCallback != null) {
                checkCallback.onResult(this, null, response);
            }
        }
    }

    @Override
    public void onOptionSelected(OptionPicker actionSheet, OptionPicker.OptionItem item) {
        // Selections from any other sheet are ignored, and both options act only when the fragment
        // is a BaseFragment. Request code 112 asks for storage only and 111 asks for camera plus
        // storage, which matches the size check in onPermissionsGranted.
        if (actionSheet == this.actionSheet) {
            int id = item.getId();

            if (id == 1) {// 从相册选取
                if (fragment instanceof BaseFragment) {
                    PermissionManager pm = PermissionManager.getInstance();
                    pm.setRequestCode((short) 112);
                    pm.setFinishOnCancel(false);
                    pm.requestPermissionsFragment((BaseFragment) fragment, "android.permission.READ_EXTERNAL_STORAGE");
                }

            } else if (id == 2) {// 拍照
                if (fragment instanceof BaseFragment) {
                    PermissionManager pm = PermissionManager.getInstance();
                    pm.setRequestCode((short) 111);
                    pm.setFinishOnCancel(false);
                    pm.requestPermissionsFragment((BaseFragment) fragment, "android.permission.CAMERA",
                            "android.permission.READ_EXTERNAL_STORAGE");
                }
            }
        }
    }

    public void checkImage(String path, int msgId, boolean blocked) {
        if (context == null) {
            return;
        }

        checkImage(path, context.getString(msgId), blocked);
    }

    @SuppressWarnings("SameParameterValue")
    public void checkImage(String path, String msg, boolean blocked) {
        if (context == null) {
            return;
        }

        if (handler == null) {
            // Created on the first check and bound to the calling thread's Looper. checkImage must
            // therefore run on a thread with a Looper, and responses are handled on that thread.
            handler = new Handler(new MessageCallback());
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("nsfwcheck", "true");

        FileTransferManager.getInstance(context).startUpload(
                path,
                null,
                null,
                768,
                null,
                new WeakRefResponseListener(this),
                true,
                false,
                params);

        // A progress indicator appears only when a message is given and the host is a
        // BaseFragment.
        if (msg != null && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).showProgress(msg, blocked);
        }
    }

    public void showSheet() {
        // The sheet is built once and reused, so custom titles are read only on the first call. Id
        // 2 is capture and id 1 is choose, matching onOptionSelected.
        if (actionSheet == null) {
            actionSheet = new OptionPicker(context);
            actionSheet.setOnOptionSelectedListener(this);
            // 添加菜单项
            actionSheet.addItem(2, captureTitle == null ? context.getString(R.string.capture_image) : captureTitle);

            // 添加菜单项
            actionSheet.addItem(1, chooseTitle == null ? context.getString(R.string.choose_image) : chooseTitle);
        }

        if (!actionSheet.isShowing()) {
            actionSheet.show();
        }
    }

    @Override
    public void onResponse(Response response) {
        // Responses that arrive before checkImage has created the handler are dropped. Posting
        // moves handling onto the thread that created the handler.
        if (handler != null) {
            Message message = handler.obtainMessage(0, response);
            message.sendToTarget();
        }
    }

    /**
     * 图像选取后事件回调接口
     */
    public interface PickCallback {

        /**
         * 图像选取后事件回调
         *
         * @param picker    选择器
         * @param imagePath 所选择图像的路径
         */
        void onPicked(ImagePicker picker, String imagePath);
    }

    /**
     * 图像检查结果回调接口
     */
    public interface ResultCallback {

        /**
         * 检查结果回调
         * <p>
         * 如果服务器检查出图像包含色情，那么fileId为null
         * </p>
         *
         * @param picker  选择器
         * @param fileId  上传后的图像的文件编号
         * @param resp    原始结果
         */
        void onResult(ImagePicker picker, String fileId, Response resp);
    }

    /**
     * Unwraps the Response posted by onResponse and always reports the message as handled.
     */
    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Response resp = (Response) msg.obj;
            handleResponse(resp);
            return true;
        }
    }
}
