/*
 * Lets the user pick device images from a grid grouped by album, optionally taking a new photo. It
 * then either returns the chosen paths to the caller or, in edit mode, uploads them and submits
 * them as one group message. A background loader reads the media store into a flat newest-first
 * path list plus one list per album. onLoadFinished feeds these lists to the album panel and the
 * grid adapter, and tapping an album swaps which list the grid shows. The selectedPaths list is
 * shared by reference with the grid adapter and is changed by grid taps, camera results and the
 * preview screen. In edit mode, uploads run one at a time: each upload reply records the server
 * URL and starts the next, and when none are left the child messages get their URLs and the parent
 * message update is sent.
 */
package cn.soldalix.groups.ui.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.ObjectLoader;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AdapterOptimizedImageView;
import cn.soldalix.groups.utils.AnimatorEndListener;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.PhotoPathUtils;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 选择图片
 */
@FragmentName("SelectImagesFragment")
public class SelectImagesFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks, Selectable {

    /**
     * Right title button; its label shows the selection count against maxCount once anything is
     * selected, as set by finishActivity.
     */
    protected Button okButton;
    private GridView gridView;
    private View maskView;
    private TextView categoryNameView;
    private ListView categoryList;
    private AlbumAdapter albumAdapter;

    private ImageGridAdapter imageAdapter;

    /**
     * Kept from captureImage so that onActivityResult can pass the same intent to PhotoPathUtils
     * when it resolves where the camera wrote the photo.
     */
    private Intent cameraIntent;
    /**
     * Pseudo album with bucket id 0 that stands for all images; it is created once and placed
     * first in the album panel on every load.
     */
    private Album allAlbum;
    /**
     * Every existing image path from the last load, newest first; this is the same list object
     * held by the loader result.
     */
    private ArrayList<String> allImagePaths;
    /**
     * Current selection in tap order, with camera shots inserted at the front. The grid adapter
     * holds this same list object, so the adapter is given the list again with setSelectedPaths
     * whenever this field is reassigned.
     */
    private ArrayList<String> selectedPaths;
    private boolean captureEnabled;
    /**
     * Set the first time the album panel opens, so the list is scrolled to its top only once.
     */
    private boolean categoryScrolled;
    /**
     * Image paths keyed by media store bucket id, from the last load.
     */
    private HashMap<Long, ArrayList<String>> albumPaths;
    /**
     * Bucket id shown in the grid; 0 means the all-images pseudo album, which is the only album
     * that can show the capture cell.
     */
    private long currentAlbumId = 0;
    /**
     * Selection cap for grid taps and the extraLimit check; the max_count argument overrides it
     * and also defaults to 18.
     */
    private int maxCount = 18;
    private boolean selectOriginal = false;
    /**
     * When true, the ok button does nothing until the selection reaches maxCount.
     */
    private boolean extraLimit = false;
    /**
     * Set from from_vc; it turns on landscape and full screen in onResume and turns off notch
     * adjustment.
     */
    private boolean fromVc;


    /**
     * Edit mode: local paths still to upload. The head is uploaded first and is removed only when
     * its upload reply succeeds.
     */
    private ArrayList<String> pendingPaths;
    /**
     * Edit mode: maps each finished upload's local path to its server view URL.
     */
    private HashMap<String, String> replacedPaths;
    /**
     * Edit mode: one child message per selected file that exists, rebuilt on each submit.
     */
    private List<Message> messages;
    /**
     * Edit mode: parent message that wraps the children; it is sent once all uploads finish.
     */
    private Message message;
    private String groupNumber;
    private String groupType;
    private String messageType;
    private String msgId;
    /**
     * Edit mode switch from is_edit_class; if no msg_id is given, the screen closes in
     * onViewCreated.
     */
    private boolean isEditClass;
    /**
     * Sort index for the first child message; when null, the child sort indexes are left unset.
     */
    private Integer position;

    /**
     * 是否允许设置原始的图片
     */
    private boolean originalEnable = false;

    /**
     * Fades the mask in and slides the album list up from one list height below to its resting
     * place, both over 200 ms. It reads getMeasuredHeight, so the list must already have been laid
     * out; this is why onClick makes it INVISIBLE and posts this call instead of calling it
     * directly.
     */
    private void showCategoryPanel() {
        maskView.setVisibility(View.VISIBLE);
        categoryList.setVisibility(View.VISIBLE);

        ObjectAnimator maskAnimator = ObjectAnimator.ofFloat(maskView, "alpha", 0.0f, 1.0f);
        ObjectAnimator categoryAnimator = ObjectAnimator.ofFloat(categoryList, "translationY", categoryList.getMeasuredHeight(), 0.0f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(maskAnimator, categoryAnimator);
        set.setDuration(200);
        set.start();
    }

    /**
     * Uploads only the first pending path. handleResponse removes that path on success and calls
     * back here, so the uploads run one after another. With nothing pending, it moves on to
     * submitting the message. With three pending paths, for example, this runs four times: three
     * uploads, then the submit.
     */
    private void uploadPendingImages() {
        if (pendingPaths != null && !pendingPaths.isEmpty()) {
            String path = pendingPaths.get(0);
            ensureHandler();
            // The reply comes back through handleResponse, in the case that reads the request data
            // as UploadFormData.
            FileTransferManager.getInstance(getActivity()).upload(path, null, null, null, new WeakRefResponseListener(this));
        } else {
            submitSelectedMessage();
        }
    }

    /**
     * Swaps each uploaded local path in the children's photo media for its server URL, then sends
     * the parent message. Media whose local file no longer exists are left as they are. If any
     * path is still pending, it goes back to uploading instead of sending.
     */
    private void submitSelectedMessage() {
        if (replacedPaths != null && !replacedPaths.isEmpty() && messages != null && !messages.isEmpty()) {
            for (Message message : messages) {
                List<Media> medias = message.getMedias();
                if (medias == null || medias.isEmpty()) {
                    continue;
                }
                for (Media m : medias) {
                    if (m == null || !"photo".equals(m.getType())) {
                        continue;
                    }
                    // 判断本地图片存在
                    String path = m.getLocalPath();
                    File file = new File(path);
                    if (!file.exists()) {
                        continue;
                    }
                    // Only paths that finished uploading are replaced; each one ends with a null
                    // local path and its URL set.
                    if (replacedPaths.containsKey(path)) {
                        m.setLocalPath((String) null);
                        // 上传成功，替换服务器图片链接
                        m.setUrl(replacedPaths.get(path));
                    }
                }
            }
        }

        if (pendingPaths != null && !pendingPaths.isEmpty()) {
            uploadPendingImages();
        } else {

            ensureHandler();

            // Sends the parent together with its children. The MessageResp reply is handled in
            // handleResponse, which closes the screen on success.
            MessageManager.getInstance(getActivity().getApplicationContext()).updateGroupMessage(
                    message, getCurrentUserId(), false, new WeakRefResponseListener(this));
        }
    }

    /**
     * Creates the grid adapter on first use and sets it on the grid; later calls reuse the adapter
     * and only rebind it. imagePaths may be null, which getCount treats as no images.
     */
    private void refreshImageGrid(boolean showCapture, ArrayList<String> imagePaths) {
        if (imageAdapter == null) {
            imageAdapter = new ImageGridAdapter(getActivity());
            imageAdapter.setItems(imagePaths);
            imageAdapter.setSelectedPaths(selectedPaths);
            imageAdapter.setShowCapture(showCapture);
            gridView.setAdapter(imageAdapter);
        } else {
            imageAdapter.setItems(imagePaths);
            imageAdapter.setShowCapture(showCapture);
            imageAdapter.setSelectedPaths(selectedPaths);
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reverse of showCategoryPanel. The mask and list are set GONE only when the animation ends,
     * so they stay visible while sliding out.
     */
    private void hideCategoryPanel() {
        ObjectAnimator maskAnimator = ObjectAnimator.ofFloat(maskView, "alpha", 1.0f, 0.0f);
        ObjectAnimator categoryAnimator = ObjectAnimator.ofFloat(categoryList, "translationY", 0.0f, categoryList.getMeasuredHeight());

        AnimatorSet set = new AnimatorSet();
        set.playTogether(maskAnimator, categoryAnimator);
        set.setDuration(200);
        set.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                maskView.clearAnimation();
                maskView.setVisibility(View.GONE);

                categoryList.clearAnimation();
                categoryList.setVisibility(View.GONE);
            }
        });
        set.start();
    }

    /**
     * Starts the camera with request code 0, writing to a new timestamped path. It returns quietly
     * if no path can be made. It shows a toast if external storage is not mounted or if the camera
     * activity fails to start, for example when no activity can handle the intent.
     */
    private void captureImage() {
        if (!FileUtil.isExternalStorageMounted()) {
            showLongToast(cn.soldalix.groups.R.string.sdcard_not_found);
            return;
        }

        final String path = ImageUtils.createTimestampedImagePath(null);
        if (path == null) {
            return;
        }

        cameraIntent = ImageUtils.createCaptureIntent(path);

        try {
            startActivityForResult(cameraIntent, 0);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("SelectImagesFragment", "captureImage error", e);
            showShortToast(cn.soldalix.groups.R.string.action_failed);
        }
    }

    /**
     * Changes the cap used by grid taps and by the ok button's extraLimit check.
     */
    protected void setMaxCount(int max) {
        this.maxCount = max;
    }

    /**
     * Only the first listed permission is checked. For the storage permission, it shows a
     * capture-only grid when capture is enabled, starts loader 0 and refreshes the ok label. For
     * any other permission, such as the camera one requested from the grid, it goes on to
     * captureImage.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        String permission = perms.get(0);
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
            if (captureEnabled) {
                imageAdapter = new ImageGridAdapter(getActivity());
                imageAdapter.setShowCapture(captureEnabled);
                gridView.setAdapter(imageAdapter);
            }
            getLoaderManager().initLoader(0, null, this);
            finishActivity();
        } else {
            captureImage();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (categoryList != null
                && categoryList.getVisibility() == View.VISIBLE) {
            hideCategoryPanel();
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(cn.soldalix.groups.R.layout.select_images, container, false);
    }

    /**
     * In edit mode, it builds one child message per selected file that still exists and queues
     * each path for upload once. It wraps the children in a parent message for groupNumber and
     * msgId, shows a progress dialog and starts the upload chain. Otherwise it returns the
     * selection to the caller with the group_type and message_type arguments unchanged, then
     * closes.
     */
    protected void submitSelectedImages(ArrayList<String> selectedPaths) {

        if (isEditClass) {
            if (selectedPaths != null && !selectedPaths.isEmpty()) {
                if (messages == null) {
                    messages = new ArrayList<>();
                } else {
                    messages.clear();
                }
                // Sort indexes count up from position over existing files only. With position 3
                // and paths a, b and c where b is missing, a gets 3 and c gets 4.
                Integer sortIndex = position;
                for (String selectedPath : selectedPaths) {

                    File file = new File(selectedPath);
                    if (!file.exists()) {
                        continue;
                    }

                    Message message = new Message();
                    message.setType("1100");
                    message.setSubType("2");
                    message.setStatus("1");
                    if (sortIndex != null) {
                        message.setSortIndex(sortIndex);
                        sortIndex = sortIndex + 1;
                    }


                    List<Media> medias = new ArrayList<>();
                    Media media = new Media();
                    media.setType("photo");
                    media.setFileName(file.getName());
                    media.setLocalPath(selectedPath);
                    medias.add(media);

                    message.setMedias(medias);

                    messages.add(message);

                    if (pendingPaths == null) {
                        pendingPaths = new ArrayList<>();
                    }
                    // Each path is queued only once, including paths left over from an earlier
                    // submit.
                    if (!pendingPaths.contains(selectedPath)) {
                        pendingPaths.add(selectedPath);
                    }
                }


                // Nothing is sent when no selected file exists. When one does, pendingPaths is
                // also non-empty, so the upload chain starts from here.
                if (this.messages != null && !this.messages.isEmpty()) {
                    message = new Message();
                    message.setType("1073");
                    message.setGroupNumber(groupNumber);
                    if (!StringUtils.isEmpty(msgId)) {
                        message.setId(Long.valueOf(msgId));
                    }

                    message.setChildren(this.messages);
                    showLoadingWithId(cn.soldalix.groups.R.string.submitting_data, true);
                    if (pendingPaths != null && !pendingPaths.isEmpty()) {
                        uploadPendingImages();
                    }
                }
            }
        } else {
            Intent intent = new Intent();
            // Returns the selection as a String array together with the two type arguments.
            intent.putExtra("selected_paths", this.selectedPaths.toArray(new String[this.selectedPaths.size()]));
            intent.putExtra("group_type", groupType);
            intent.putExtra("message_type", messageType);
            setResultAndFinish(intent);
        }
    }

    /**
     * Handles request replies. It returns early once the fragment is no longer added, because the
     * handling below touches the views and the activity. Upload and message-update replies are
     * handled here; any other reply goes to the base class and also skips the response message at
     * the end.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();

        switch (requestId) {
            // Upload reply, whose request data is UploadFormData keyed by the local path. On
            // success with a view path, it records the URL, drops the path from pending and
            // uploads the next one. A success without a view path stops the chain with a toast. A
            // non-success code dismisses the progress and falls through to the response message.
            case 768: {
                FileResp resp = (FileResp) response.getData();
                if (resp != null && resp.getCode() == 1) {

                    FileResp.FileInfo fileInfo = resp.getFile();
                    if (fileInfo != null && !StringUtils.isEmpty(fileInfo.getViewpath())) {
                        String url = fileInfo.getViewpath();
                        FileTransferManager.UploadFormData formData = (FileTransferManager.UploadFormData) request.getData();
                        String path = formData.getKey();

                        if (pendingPaths.contains(path)) {
                            pendingPaths.remove(path);
                        }
                        if (replacedPaths == null) {
                            replacedPaths = new HashMap<>();
                        }
                        replacedPaths.put(path, url);
                        uploadPendingImages();
                    } else {
                        showShortToast(cn.soldalix.groups.R.string.action_failed);
                        dismissProgress();
                    }
                    return;
                } else {
                    dismissProgress();
                }
                break;
            }
            // Message-update reply. On success it broadcasts the submit action locally, sets the
            // same intent as the result and closes the screen. On failure it falls through to the
            // response message.
            case 1026: {
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    Intent intent = new Intent("cn.soldalix.classtree.action.PRAXIS_SUBMIT_SUCCESS");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    setResultAndFinish(intent);
                    return;
                }
                break;
            }
            default:
                super.handleResponse(response);
                return;
        }
        // Reached only for a failed upload code or a failed message update.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    protected boolean shouldAdjustNotch() {
        // Screens opened with from_vc skip the notch adjustment.
        return fromVc ? false : super.shouldAdjustNotch();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Asks for read storage access with the finish-on-cancel flag set. In this class, loader 0
        // is started only from onPermissionsDenied.
        PermissionManager permissionManager = PermissionManager.getInstance();
        permissionManager.setFinishOnCancel(true);
        permissionManager.requestPermissionsFragment(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is the camera shot and request 1 is the preview screen. A result other than
        // OK, or any other request code, goes to the base class.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0: {
                    // The new photo is added to the media scan and put at the front of the
                    // selection, and the preview opens at once with request 1.
                    String cameraImagePath = PhotoPathUtils.resolveCapturedPath(getActivity(), cameraIntent, data);
                    if (!StringUtils.isEmpty(cameraImagePath)) {
                        File file = new File(cameraImagePath);
                        if (file.exists()) {
                            ImageUtils.scanMediaFile(getActivity(), cameraImagePath);
                            if (selectedPaths == null) {
                                selectedPaths = new ArrayList<>();
                            }
                            selectedPaths.add(0, cameraImagePath);
                            Intent intent = NormalActivity.createPreviewIntent(getActivity(), selectedPaths, selectOriginal, originalEnable, maxCount);
                            startActivityForResult(intent, 1);
                            return;
                        }
                    }
                    // Reached when the resolved path is empty or the file does not exist.
                    showShortToast(cn.soldalix.groups.R.string.action_failed);
                    break;
                }

                case 1:
                    // The preview returns the edited selection as a new list object together with
                    // the original flag. If the preview was marked completed and the selection is
                    // non-empty, the result goes straight to the caller. Otherwise the adapter is
                    // given the new list and the ok label is refreshed.
                    selectedPaths = data.getStringArrayListExtra("selected_paths");
                    selectOriginal = data.getBooleanExtra("select_original", false);

                    if (data.getBooleanExtra("completed", false)) {
                        if (selectedPaths == null || selectedPaths.isEmpty()) {
                            return;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("selected_paths", selectedPaths.toArray(new String[selectedPaths.size()]));
                        intent.putExtra("select_original", selectOriginal);
                        setResultAndFinish(intent);
                    } else {
                        if (imageAdapter != null) {
                            imageAdapter.setSelectedPaths(selectedPaths);
                            imageAdapter.notifyDataSetChanged();
                            finishActivity();
                        }
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                finishCurrent();
                break;
            case R.id.title_right_btn: {
                // Submitting needs a selection. With extraLimit it also needs at least maxCount
                // items: for example, with a cap of 9 and 8 picked, nothing happens.
                if (selectedPaths == null || selectedPaths.isEmpty()) {
                    return;
                }
                // 限定数量时必须选满才能提交
                if (extraLimit && selectedPaths.size() < maxCount) {
                    return;
                }
                submitSelectedImages(selectedPaths);
                break;
            }
            case R.id.switch_category:
                // Making the list INVISIBLE rather than GONE lets it be measured in the next
                // layout pass. The posted call then animates it using that height.
                if (categoryList.getVisibility() != View.VISIBLE) {
                    categoryList.setVisibility(View.INVISIBLE);
                    categoryList.post(new Runnable() {
                        @Override
                        public void run() {
                            showCategoryPanel();
                        }
                    });
                    if (!categoryScrolled) {
                        categoryScrolled = true;
                        categoryList.setSelection(0);
                    }
                } else {
                    hideCategoryPanel();
                }
                break;
            case R.id.mask:
                hideCategoryPanel();
                break;
            case R.id.preview: {
                if (selectedPaths == null || selectedPaths.isEmpty()) {
                    return;
                }
                Intent intent = NormalActivity.createPreviewIntent(getActivity(), selectedPaths, selectOriginal, originalEnable, maxCount);
                startActivityForResult(intent, 1);
                break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads all options from the arguments. Without arguments, every field keeps its default,
        // including maxCount 18 and edit mode off.
        Bundle arguments = getArguments();
        if (arguments != null) {
            groupType = arguments.getString("group_type");
            messageType = arguments.getString("message_type");
            if (arguments.containsKey("selected_paths")) {
                String[] selectedPaths = arguments.getStringArray("selected_paths");
                if (selectedPaths != null && selectedPaths.length > 0) {
                    this.selectedPaths = new ArrayList<>();
                    this.selectedPaths.addAll(Arrays.asList(selectedPaths));
                }
            }
            captureEnabled = arguments.getBoolean("capture_enabled", false);
            maxCount = arguments.getInt("max_count", 18);
            //设置是否原始图片
            originalEnable = arguments.getBoolean("original_enable", false);
            extraLimit = arguments.getBoolean("extra_limit", false);
            fromVc = arguments.getBoolean("from_vc", false);

            if (arguments.containsKey("is_edit_class")) {
                isEditClass = arguments.getBoolean("is_edit_class");
            }

            if (arguments.containsKey("group_number")) {
                groupNumber = arguments.getString("group_number");
            }
            if (arguments.containsKey("msg_id")) {
                msgId = arguments.getString("msg_id");
            }
            if (arguments.containsKey("position")) {
                // position stays null without the key, which leaves the child sort indexes unset.
                position = arguments.getInt("position");
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Only id 0 has a loader: the media store image query.
        switch (id) {
            case 0:
                return new ImageCursorLoader(getActivity());

            default:
                return null;
        }
    }

    @Override
    public void onDestroyView() {
        // Empties the lists in place. allImagePaths and albumPaths are the loader result's own
        // objects, so the result's lists are emptied as well.
        super.onDestroyView();
        if (allImagePaths != null) {
            allImagePaths.clear();
        }
        if (selectedPaths != null) {
            selectedPaths.clear();
        }
        if (albumPaths != null) {
            for (ArrayList<String> paths : albumPaths.values()) {
                paths.clear();
            }
            albumPaths.clear();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An album row shows its name, closes the panel and points the grid at that album's list,
        // showing the capture cell only for the all-images album. A grid cell either asks for
        // camera access, for the capture cell, or toggles its path in the selection, refusing new
        // picks once maxCount is reached.
        if (parent == categoryList) {
            Album album = (Album) parent.getItemAtPosition(position);
            if (album == null) {
                return;
            }
            categoryNameView.setText(StringUtils.toDisplayText(album.getBucketName()));
            hideCategoryPanel();
            ArrayList<String> imagePaths = null;
            long bucketId = album.getBucketId();
            // Bucket id 0 is the pseudo album. A real album missing from albumPaths leaves the
            // grid empty.
            if (bucketId == 0) {
                imagePaths = allImagePaths;
            } else if (albumPaths != null) {
                imagePaths = albumPaths.get(album.getBucketId());
            }
            currentAlbumId = bucketId;
            refreshImageGrid(bucketId == 0 && captureEnabled, imagePaths);
        } else if (parent == gridView) {
            // Matches how refreshImageGrid decides showCapture, so position 0 is the capture cell
            // exactly when it is shown.
            if (position == 0 && currentAlbumId == 0 && captureEnabled) {
                PermissionManager permissionManager = PermissionManager.getInstance();
                permissionManager.setFinishOnCancel(false);
                permissionManager.requestPermissionsFragment(this, Manifest.permission.CAMERA);
                return;
            }
            // Adapter positions include the capture cell, so with capture shown, a tap at position
            // 5 reads image index 4.
            String path = (String) parent.getItemAtPosition(position - (imageAdapter.isShowCapture() ? 1 : 0));
            if (selectedPaths != null && selectedPaths.contains(path)) {
                selectedPaths.remove(path);
            } else {
                if (selectedPaths != null && selectedPaths.size() >= maxCount) {
                    return;
                }
                if (selectedPaths == null) {
                    selectedPaths = new ArrayList<>();
                }
                selectedPaths.add(path);
            }
            if (imageAdapter != null) {
                imageAdapter.setSelectedPaths(selectedPaths);
            }
            // Only the tapped cell's checkbox is flipped; the grid is not rebound.
            ImageGridAdapter.GridViewHolder holder = (ImageGridAdapter.GridViewHolder) view.getTag();
            if (holder != null && holder.checkBox != null) {
                holder.checkBox.toggle();
            }
            // Refreshes the ok label with the new count.
            finishActivity();
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Rebuilds the album panel with the pseudo album first, then replaces both path sources.
        // The album shown before the reload stays selected; if its bucket is gone, the grid shows
        // nothing.
        if (loader.getId() == 0) {
            if (allAlbum == null) {
                allAlbum = new Album();
                allAlbum.setBucketId(0);
                allAlbum.setBucketName(getString(cn.soldalix.groups.R.string.select_images_all_images));
            }

            // Its lists are null when the query returned no rows.
            ImageCursorLoader.LoadResult result = (ImageCursorLoader.LoadResult) data;
            ArrayList<Album> albums = result.getAlbums();
            ArrayList<Album> data2 = new ArrayList<>();
            data2.add(allAlbum);
            if (albums != null) {
                data2.addAll(albums);
            }
            if (albumAdapter == null) {
                albumAdapter = new AlbumAdapter(getActivity());
                albumAdapter.setData(data2);
                categoryList.setAdapter(albumAdapter);
            } else {
                albumAdapter.setData(data2);
                albumAdapter.notifyDataSetChanged();
            }

            allImagePaths = result.getImagePaths();
            albumPaths = result.getPathsByAlbum();
            ArrayList<String> imagePaths = null;
            if (currentAlbumId == 0) {
                imagePaths = allImagePaths;
                refreshImageGrid(captureEnabled, imagePaths);
            } else {
                if (albumPaths != null) {
                    imagePaths = albumPaths.get(currentAlbumId);
                }

                refreshImageGrid(false, imagePaths);
            }

        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, so landscape and full screen are set again after returning from
        // the camera or the preview.
        if (fromVc) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            KeyboardUtils.setFullScreen(getActivity().getWindow());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Wires the title buttons, album switcher, preview, mask and grid to this fragment's
        // listeners.
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.select_images_title);
        UIAction.setLeftImageButton(view, cn.soldalix.groups.R.drawable.ic_back, this);

        okButton = UIAction.setRightTitleButton(view, R.string.ok, this);
        view.findViewById(R.id.switch_category).setOnClickListener(this);
        categoryNameView = (TextView) view.findViewById(R.id.category_name);
        categoryList = (ListView) view.findViewById(R.id.category_list);
        categoryList.setOnItemClickListener(this);
        categoryList.setOnTouchListener(new CategoryTouchListener());

        view.findViewById(R.id.preview).setOnClickListener(this);

        // 占位
        view.findViewById(R.id.footer).setClickable(true);
        // 蒙板
        maskView = view.findViewById(R.id.mask);
        maskView.setOnClickListener(this);

        gridView = (GridView) view.findViewById(R.id.grid);
        gridView.setOnItemClickListener(this);

        // 编辑状态必须要有msgId，否则直接关闭
        if (isEditClass) {
            if (StringUtils.isEmpty(msgId)) {
                finishCurrent();
            }
        }

    }

    /**
     * Hands subclasses the selection list itself, not a copy.
     */
    protected ArrayList<String> popFragment() {
        return selectedPaths;
    }

    /**
     * Sets the ok label: plain when nothing is picked, otherwise the count against the cap. For
     * example, 3 picked with a cap of 18 formats ok_with_limited_count with 3 and 18.
     */
    protected void finishActivity() {
        okButton.setText(selectedPaths == null || selectedPaths.isEmpty() ? getString(cn.soldalix.groups.R.string.ok) : getString(cn.soldalix.groups.R.string.ok_with_limited_count, selectedPaths.size(), maxCount));
    }

    /**
     * Closes the album panel when a touch both starts and ends outside any row, where
     * pointToPosition gives -1. It returns false so the list still scrolls and handles clicks as
     * usual.
     */
    private class CategoryTouchListener implements View.OnTouchListener {

        private int startPosition;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startPosition = categoryList.pointToPosition((int) event.getX(), (int) event.getY());
                    break;

                case MotionEvent.ACTION_UP:
                    int endPosition = categoryList.pointToPosition((int) event.getX(), (int) event.getY());
                    if (endPosition < 0 && startPosition < 0) {
                        hideCategoryPanel();
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * Grid adapter. With showCapture on, position 0 is the camera cell and every image sits one
     * position later, so 10 paths give 11 cells.
     */
    private class ImageGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<String> items;
        private ArrayList<String> selectedPaths;
        private boolean showCapture;

        public ImageGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setItems(ArrayList<String> items) {
            this.items = items;
        }

        public void setShowCapture(boolean showCapture) {
            this.showCapture = showCapture;
        }

        public boolean isShowCapture() {
            return showCapture;
        }

        public void setSelectedPaths(ArrayList<String> selectedPaths) {
            this.selectedPaths = selectedPaths;
        }

        @Override
        public int getCount() {
            int size = items != null ? items.size() : 0;
            return showCapture ? size + 1 : size;
        }

        @Override
        public Object getItem(int position) {
            // Takes an image index, not a cell position; callers subtract the capture cell first.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types keep recycled capture cells and image cells apart.
            return showCapture && position == 0 ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == 1) {
                return convertView == null ? inflater.inflate(cn.soldalix.groups.R.layout.select_images_grid_capture_item, parent, false) : convertView;
            } else {
                GridViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(cn.soldalix.groups.R.layout.select_images_grid_item, parent, false);
                    holder = new GridViewHolder();
                    convertView.setTag(holder);
                    holder.image = (AdapterOptimizedImageView) convertView.findViewById(R.id.image);
                    holder.image.setHeightScale(1.0f);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                    // Not clickable, so the grid's item click receives the tap and does the
                    // toggling.
                    holder.checkBox.setClickable(false);
                } else {
                    holder = (GridViewHolder) convertView.getTag();
                }
                String uriString = (String) getItem(position - (showCapture ? 1 : 0));
                holder.image.setImageUri(uriString);

                // The checked state is rebound on every call, because recycled cells still carry
                // their old state.
                if (selectedPaths != null && selectedPaths.contains(uriString)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }

                return convertView;
            }
        }

        class GridViewHolder {
            public AdapterOptimizedImageView image;
            public CheckBox checkBox;
        }
    }

    /**
     * Album panel rows; each one shows its bucket name through StringUtils.toDisplayText.
     */
    private class AlbumAdapter extends BaseListAdapter2<Album> {

        public AlbumAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            AlbumViewHolder holder;
            if (convertView == null) {
                convertView = getInflater().inflate(cn.soldalix.groups.R.layout.pref_item, parent, false);
                holder = new AlbumViewHolder();
                convertView.setTag(holder);
                holder.nameView = (TextView) convertView.findViewById(cn.soldalix.groups.R.id.key);
            } else {
                holder = (AlbumViewHolder) convertView.getTag();
            }
            Album album = getItem(position);
            holder.nameView.setText(StringUtils.toDisplayText(album.getBucketName()));
            return convertView;
        }

        class AlbumViewHolder {
            TextView nameView;
        }
    }

    /**
     * Media store bucket; id 0 is used here for the all-images entry.
     */
    private static class Album {
        private long bucketId;
        private String bucketName;

        public long getBucketId() {
            return bucketId;
        }

        public void setBucketId(long bucketId) {
            this.bucketId = bucketId;
        }

        public void setBucketName(String bucketName) {
            this.bucketName = bucketName;
        }

        public String getBucketName() {
            return bucketName;
        }
    }

    /**
     * Loads image paths from the media store off the main thread and hands them to onLoadFinished
     * as one LoadResult.
     */
    private static class ImageCursorLoader extends ObjectLoader<ImageCursorLoader.LoadResult> {

        private static final String[] PROJECTION = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };


        public ImageCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected void releaseResult(LoadResult result) {
            result.clear();
        }

        /**
         * Queries external images newest first by date added and keeps only files that exist. Each
         * path goes both into the flat list and into its bucket's list. An album is created the
         * first time its bucket is seen, so albums are ordered by their newest image. A null or
         * empty cursor leaves all three lists null, and a failing query returns whatever was
         * gathered before the failure.
         */
        @Override
        public LoadResult loadInBackground() {
            long t1 = SystemClock.uptimeMillis();

            LoadResult result = new LoadResult();
            ArrayList<Album> albums = null;
            HashMap<Long, ArrayList<String>> albumPaths = null;
            ArrayList<String> imagePaths = null;

            Cursor cursor = null;
            try {
                cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        PROJECTION, null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
                if (cursor != null && cursor.getCount() > 0) {
                    albums = new ArrayList<>();
                    albumPaths = new HashMap<>();
                    imagePaths = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(0);
                        File f = new File(path);
                        if (!f.exists()) {
                            continue;
                        }

                        long bucketId = cursor.getLong(1);
                        ArrayList<String> list = albumPaths.get(bucketId);
                        if (list == null) {
                            list = new ArrayList<>();
                            albumPaths.put(bucketId, list);
                            Album album = new Album();
                            album.setBucketId(bucketId);
                            album.setBucketName(cursor.getString(2));
                            albums.add(album);
                        }
                        list.add(path);

                        imagePaths.add(path);
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ContentQueries.closeQuietly(cursor);
            }

            result.setAlbums(albums);
            result.setPathsByAlbum(albumPaths);
            result.setImagePaths(imagePaths);

            return result;
        }

        /**
         * Holds the album list, the per-bucket path lists and the flat path list for one load.
         */
        public static class LoadResult {
            private ArrayList<Album> albums;
            private HashMap<Long, ArrayList<String>> pathsByAlbum;
            private ArrayList<String> imagePaths;

            public ArrayList<String> getImagePaths() {
                return imagePaths;
            }

            public void setImagePaths(ArrayList<String> imagePaths) {
                this.imagePaths = imagePaths;
            }

            public void setPathsByAlbum(HashMap<Long, ArrayList<String>> pathsByAlbum) {
                this.pathsByAlbum = pathsByAlbum;
            }

            public ArrayList<Album> getAlbums() {
                return albums;
            }

            public void setAlbums(ArrayList<Album> albums) {
                this.albums = albums;
            }

            public HashMap<Long, ArrayList<String>> getPathsByAlbum() {
                return pathsByAlbum;
            }

            /**
             * Empties the lists in place, which also empties them for anything holding the same
             * objects, such as the fragment's fields.
             */
            public void clear() {
                if (albums != null) {
                    albums.clear();
                }
                if (pathsByAlbum != null && !pathsByAlbum.isEmpty()) {
                    for (ArrayList<String> list : pathsByAlbum.values()) {
                        list.clear();
                    }
                    pathsByAlbum.clear();
                }
                if (imagePaths != null) {
                    imagePaths.clear();
                }
            }
        }

        @Override
        protected void onStartLoading() {
            // Loads again when the content changed or there is no cached result yet; otherwise the
            // cached result stands.
            if (takeContentChanged() || result == null) {
                forceLoad();
            }
        }
    }
}
