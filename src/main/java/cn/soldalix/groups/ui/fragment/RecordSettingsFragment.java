/*
 * Lets the user build an ordered list of page images, pick a screen orientation and, once every
 * remote image is in the disk cache, open a preview of that list. Pages come from three places: an
 * image picker; chosen PPT resources, whose remote URIs go to VcMemberManager.loadVcPictureList
 * and whose reply is merged in onResponse; and local PPT files, which are first uploaded one at a
 * time. imagePaths is the shared state, because the adapter holds the same list and drag moves
 * reorder it in place. A trailing add placeholder is moved back to the end after each merge. The
 * right title button queues downloads of uncached remote images on a one-thread executor, and its
 * completion message runs a final cache check and then the preview.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.UrlHelper.ApiUrls;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.VcMemberManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.CourseResp2;
import cn.soldalix.groups.logic.transport.data.FileListResp2;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.FileChooseMainTab;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ResourceMainTab;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AdapterOptimizedImageView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.DragTouchCallback;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@FragmentName("RecordSettingsFragment")
public class RecordSettingsFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        OptionPicker.OnOptionSelectedListener,DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, Handler.Callback, Selectable {

    /**
     * Checked means landscape: updateOrientationText maps true to the landscape label, and
     * openPreview passes isChecked() on as the orientation flag.
     */
    private CheckBox orientationCheck;
    private TextView orientationText;

    private RecyclerView recyclerView;

    /**
     * Holds local file paths, full URLs, bare server names (no '/') that get expanded to URLs on
     * use, and the add placeholder path. A size of 1 is treated as "only the placeholder", i.e. no
     * real pages yet.
     */
    private ArrayList<String> imagePaths;
    private PageAdapter adapter;
    private Handler handler;

    private ProgressDialog progressDialog;
    /**
     * Set only when popFragment queues at least one download. It is shut down and cleared by
     * dialog cancel or dismiss, so an open progress dialog is what keeps it alive.
     */
    private ThreadPoolExecutor downloadExecutor;
    /**
     * Re-entry guard for popFragment, so a second tap on the start button does not queue a second
     * batch. Cancel and dismiss of the progress dialog reset it.
     */
    private boolean downloading;

    private String groupId;
    private String groupName;
    private String groupNumber;
    private String groupType;
    private String messageType;
    private TextView orderTip;
    private OptionPicker addChooserDialog;
    /**
     * Items from the last local PPT file pick (request 7). Their order decides the order of
     * uploaded URLs sent to loadVcPictureList.
     */
    private List<FileData.FileItem> imageItems;

    /**
     * Maps a local path to itself for files still waiting for upload. Entries are removed one by
     * one as upload responses arrive.
     */
    private HashMap<String, String> pendingUploads;
    /**
     * Maps a local path to the server view path returned by its upload.
     */
    private HashMap<String, String> uploadedPaths;
    /**
     * The path part of an android.resource URI for the add drawable, e.g.
     * "/drawable/ic_add_record" (Uri.getPath drops the package authority). It contains '/', so it
     * is never expanded to a server URL. It does not start with "http", so it is never downloaded.
     */
    private String addPlaceholderUri;
    private MessageDialog actionDialog;
    private String chapterInfoText;

    /**
     * Drives the upload chain one file at a time. While pendingUploads has entries, only the first
     * one the HashMap iterator yields is uploaded, and the 768 response removes it and calls back
     * here. With files a and b this goes: upload a, response, upload b, response, then the empty
     * branch runs. The empty branch joins the uploaded URLs of existing files in imageItems order,
     * e.g. "urlA,urlB", and requests the picture list.
     */
    private void uploadPendingImages() {
        if (pendingUploads == null || pendingUploads.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (FileData.FileItem fileItem : imageItems) {
                String path = fileItem.getPath();
                File file = new File(path);
                if (file.exists() && uploadedPaths.containsKey(path)) {
                    sb.append(uploadedPaths.get(path));
                    sb.append(",");
                }
            }
            // Drops the trailing comma. If no file was uploaded, no request is sent and nothing is
            // shown.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
                ensureHandler();
                showLoadingWithId(R.string.loading_data, true);
                VcMemberManager manager = new VcMemberManager(getActivity().getApplicationContext());
                manager.loadVcPictureList(getCurrentUserId(), sb.toString(), new WeakRefResponseListener(this));
            }
        } else {
            // HashMap order is not insertion order, so files may upload in any order. The final
            // join still follows imageItems.
            Map.Entry<String, String> entry = pendingUploads.entrySet().iterator().next();
            String localPath = entry.getValue();
            ensureHandler();
            showLoadingWithId(R.string.view_group_image_avatar_uploading, false);
            FileTransferManager fileTransferManager = FileTransferManager.getInstance(getActivity());
            fileTransferManager.upload(localPath, null,
                    null, null, new WeakRefResponseListener(this));
        }
    }

    /**
     * Type "28" stores the id as pptExtraId with pptType "1". Any other type stores it as pptId
     * with pptType "2". The field that is not chosen keeps its earlier value, and a null id
     * becomes "". A null item leaves all four fields unchanged.
     */
    private void applyRecordInfo(CourseResp2.CourseItem recordInfo) {
        if (recordInfo != null) {
            String code = recordInfo.getType();
            if ("28".equals(code)) {
                pptType = "1";
                pptExtraId = recordInfo.getId() == null ? "" : String.valueOf(recordInfo.getId());
            } else {
                pptType = "2";
                pptId = recordInfo.getId() == null ? "" : String.valueOf(recordInfo.getId());
            }
            pptInfo = recordInfo.getName();
        }
    }

    /**
     * Replaces any previous pending map and starts the upload chain right away.
     */
    private void setPendingUploads(HashMap<String, String> pendingPaths) {
        this.pendingUploads = pendingPaths;
        uploadPendingImages();
    }

    /**
     * Adds new paths without duplicates. It then removes the placeholder and appends it again, so
     * it stays last after new pages. Example: [a, +] plus {b, a} gives [a, b, +].
     */
    private void addImagePaths(String[] paths) {
        if (imagePaths == null) {
            imagePaths = new ArrayList<>();
        }
        for (String path : paths) {
            if (!imagePaths.contains(path)) {
                imagePaths.add(path);
            }
        }
        imagePaths.remove(addPlaceholderUri);
        imagePaths.add(addPlaceholderUri);
        adapter.setItems(imagePaths);
        adapter.notifyDataSetChanged();

        // imagePaths is never empty here because the placeholder was just added, so the order tip
        // is always shown after this call.
        orderTip.setVisibility((imagePaths == null || imagePaths.isEmpty()) ? View.GONE : View.VISIBLE);
    }

    private void updateOrientationText(boolean landscape) {
        orientationText.setText(landscape ? R.string.record_settings_orientation_landscape : R.string.record_settings_orientation_portrait);
    }

    /**
     * True when at least one real page is present beside the placeholder. [+] gives false and [a,
     * +] gives true. The back paths use it to decide whether to ask before leaving.
     */
    private boolean finishActivity() {
        return imagePaths != null && !imagePaths.isEmpty() && imagePaths.size() != 1;
    }

    /**
     * Reopens the resource picker with the stored course values. It uses request code 5, so the
     * chosen resource comes back through the PPT branch of onActivityResult.
     */
    private void launchPptPicker() {
        Intent intent = ResourceMainTab.createIntent(getActivity(), pptType, "1072", groupType);
        intent.putExtra("group_name", groupName);
        ResourceMainTab.setGroupNumber(intent, groupNumber);
        ResourceMainTab.setVersionAndSubject(intent, pptId, pptExtraId, pptInfo);
        ResourceMainTab.setSelected(intent, true);
        ResourceMainTab.setMediaType(intent, "ppt");
        CourseResourceLibMessageFragment.setFlag(true);
        startActivityForResult(intent, 5);
    }

    /**
     * Removes the placeholder only when real pages exist. A list holding only the placeholder
     * would still be sent as a one-entry preview, but popFragment rejects that case before getting
     * here.
     */
    private void openPreview() {
        if (imagePaths == null || imagePaths.isEmpty()) {
            return;
        }
        if (imagePaths != null && !imagePaths.isEmpty() && imagePaths.size() > 1) {
            if (!StringUtils.isEmpty(addPlaceholderUri)) {
                imagePaths.remove(addPlaceholderUri);
            }
        }
        ArrayList<String> previewPaths = new ArrayList<>(imagePaths.size());
        for (String path : imagePaths) {
            // Bare server names are expanded to full URLs. Local paths and already-full URLs
            // contain '/' and pass through unchanged.
            if (!StringUtils.isEmpty(path) && path.indexOf('/') < 0) {
                path = ApiUrls.getFullUrl(path);
            }
            previewPaths.add(path);
        }
        Intent intent = NormalActivity.createRecordPreviewIntent(getActivity(), getArguments(), previewPaths, orientationCheck.isChecked());
        intent.putExtra("chapter_info_text", chapterInfoText);
        // The fragment's own arguments go along with the paths, so group details reach the preview
        // without being copied field by field.
        startActivityAndFinish(intent);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press while the cancel-edit dialog asks for
        // confirmation. False lets the activity handle back as usual.
        if (finishActivity()) {
            actionDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
            actionDialog.show();
            return true;
        }
        return false;
    }

    /**
     * 子类重写此方法创建Fragment的视图
     *
     * @param inflater           用于创建视图的 {@link android.view.LayoutInflater}对象
     * @param container          视图的容器
     * @param savedInstanceState
     * @return 视图对象
     */
    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.record_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Builds the placeholder path here, not in onCreate, because getResources needs the
        // fragment to be attached.
        Resources resources = getResources();
        addPlaceholderUri = Uri.parse("android.resource://" + resources.getResourcePackageName(R.drawable.ic_add_record)
                + '/' + resources.getResourceTypeName(R.drawable.ic_add_record) + '/' + resources.getResourceEntryName(R.drawable.ic_add_record)).getPath();
        // imagePaths may still be null if the arguments had no "image_paths" list.
        if (this.imagePaths == null) {
            this.imagePaths = new ArrayList<>();
        }

        // The placeholder is appended after any paths passed in through the arguments, so it
        // starts out last.
        if (!StringUtils.isEmpty(addPlaceholderUri)) {
            this.imagePaths.add(addPlaceholderUri);
        }

        adapter = new PageAdapter(getActivity());
        adapter.setItemClickListener(this);
        // Passes the same list instance, not a copy. Later changes to imagePaths only show on
        // screen after notifyDataSetChanged.
        adapter.setItems(imagePaths);
        recyclerView.setAdapter(adapter);

        // The box is checked before the listener is attached, so this first state fires no
        // callback. That is why the label is set by hand on the next line.
        orientationCheck.setChecked(true);
        updateOrientationText(true);
        orientationCheck.setOnCheckedChangeListener(this);

        // Lets items be dragged to reorder them. DragTouchCallback reports moves to
        // PageAdapter.onItemMoved, which keeps the placeholder at the end.
        ItemTouchHelper.Callback callback = new DragTouchCallback(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Loads course info cached for this user and group, so a later PPT picker opens with the
        // last used values.
        applyRecordInfo(UserPrefsCache.loadCourseInfo(getActivity(), getCurrentUserId(), groupNumber));
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // Only reacts to the add chooser, because other pickers could share this listener.
        if (addChooserDialog == picker) {
            int requestCode;
            Intent intent;
            // Option ids set in onClick map to request codes: 0 to 4 (images), 1 to 5 (PPT
            // resources) and 2 to 7 (local PPT file). Id 3 (cancel) hits default and starts
            // nothing.
            switch (item.getId()) {
                case 0: {
                    requestCode = 4;
                    intent = SelectImages.createIntent(getActivity())
                            .putExtra("group_type", groupType)
                            .putExtra("message_type", messageType);
                }
                break;
                case 1: {
                    // Group type "23" opens ResourceMainTab directly with group info. Other group
                    // types use the NormalActivity PPT resource intent. Both then get the same PPT
                    // selection flags.
                    if ("23".equals(groupType)) {
                        intent = ResourceMainTab.createIntent(getActivity(), pptType, "1072", groupType);
                        ResourceMainTab.setGroupInfo(intent, groupId, groupNumber, groupName, groupType, "1072");
                        ResourceMainTab.setSelected(intent, true);
                    } else {
                        intent = NormalActivity.createPptResourceIntent(getActivity(), groupId, groupNumber, groupName, groupType, "1072");
                    }
                    ResourceMainTab.setSelectPpt(intent, true);
                    ResourceMainTab.setMediaType(intent, "ppt");
                    CourseResourceLibMessageFragment.setFlag(true);
                    requestCode = 5;
                }
                break;
                case 2: {
                    requestCode = 7;
                    intent = FileChooseMainTab.newIntent(getActivity(),
                            getString(R.string.selcet_local_ppt_file), "");
                    intent.putExtra("is_selcet_ppt", true);
                    FileChooseMainTab.putSingle(intent, true);
                }
                break;
                default:
                    return;
            }
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results can arrive after the fragment is detached. Touching views or getActivity() then
        // could fail, so those results are dropped.
        if (!isAdded()) {
            return;
        }

        // Cancelled or failed results are passed to the base class, not handled by any branch
        // below.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 4: {
                if (data != null) {
                    // A camera capture is added only if the file exists. Otherwise the gallery
                    // selection array is used. Both go through addImagePaths, which removes
                    // duplicates.
                    if (data.hasExtra("capture_path")) {
                        String cameraPicturePath = data.getStringExtra("capture_path");
                        if (!StringUtils.isEmpty(cameraPicturePath) && new File(cameraPicturePath).exists()) {
                            addImagePaths(new String[]{cameraPicturePath});
                        }
                    } else if (data.hasExtra("selected_paths")) {
                        String[] selectPaths = data.getStringArrayExtra("selected_paths");
                        if (selectPaths != null && selectPaths.length > 0) {
                            addImagePaths(selectPaths);
                        }
                    }
                }
            }
            break;
            case 5: {
                if (data != null) {
                    String detailJson = data.getStringExtra("text");
                    if (!StringUtils.isEmpty(detailJson)) {
                        // A null parse result ends handling without a message. The break leaves
                        // the switch.
                        MessageDetail md = MessageDetail.parse(detailJson);

                        if (md == null) {
                            break;
                        }
                        ArrayList<ContentQueries.Attachment> attachments = md.getAttachments();
                        if (attachments != null && !attachments.isEmpty()) {
                            StringBuilder sb = new StringBuilder();
                            for (ContentQueries.Attachment e : attachments) {
                                final String typeEx = e.getExtra();
                                final String uri = e.getRemoteUri();
                                // Only attachments with extra "ppt" or "pptx" and a non-empty
                                // remote URI count. Two such attachments give "u1,u2", which is
                                // sent as one picture-list request.
                                if ("ppt".equals(typeEx) || "pptx".equals(typeEx)) {
                                    if (StringUtils.isEmpty(uri)) {
                                        continue;
                                    }
                                    sb.append(uri);
                                    sb.append(",");
                                }
                            }
                            if (sb.length() > 0) {
                                sb.deleteCharAt(sb.length() - 1);

                                showLoadingWithId(R.string.loading_data, true);
                                ensureHandler();
                                VcMemberManager manager = new VcMemberManager(getActivity().getApplicationContext());
                                manager.loadVcPictureList(getCurrentUserId(), sb.toString(), new WeakRefResponseListener(this));
                            }
                        }
                    }
                }
            }
            break;
            case 6: {
                if (data != null) {
                    // Request 6 returns course JSON. A parsed item updates the PPT fields and then
                    // opens the PPT picker. A null parse leaves the earlier values in place and
                    // opens nothing.
                    String courseInfo = data.getStringExtra("text");
                    if (!StringUtils.isEmpty(courseInfo)) {
                        CourseResp2.CourseItem recordInfo = CourseResp2.CourseItem.parseJson(courseInfo);
                        applyRecordInfo(recordInfo);
                        if (recordInfo != null) {
                            launchPptPicker();
                        }
                    }
                }
            }
            break;
            case 7:{
                if (data != null) {
                    String courseInfo = data.getStringExtra("text");
                    if (!StringUtils.isEmpty(courseInfo)) {
                        // Request 7 returns a FileItemList as JSON. Only files that exist on disk
                        // become pending uploads, and a path repeated in the list is kept once.
                        FileData.FileItemList fileItemList = FileData.FileItemList.fromJson(courseInfo);
                        if (fileItemList == null){
                            break;
                        }
                        imageItems = fileItemList.getItems();
                        HashMap<String, String> pendingPaths = new HashMap<>();
                        for (FileData.FileItem fileItem : imageItems) {
                            String path = fileItem.getPath();
                            File file = new File(path);
                            if (file.exists() && !pendingPaths.containsKey(path)) {
                                pendingPaths.put(path,path);
                            }
                        }
                        // If none of the chosen files exist, no upload starts and imageItems still
                        // holds the new list.
                        if (!pendingPaths.isEmpty()){
                            setPendingUploads(pendingPaths);
                        }
                    }
                }
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the progress dialog stops queued and running downloads. shutdownNow
        // interrupts the worker, so a load already in progress may stop early.
        if (downloadExecutor != null) {
            downloadExecutor.shutdownNow();
            downloadExecutor = null;
        }
        downloading = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateOrientationText(isChecked);
    }

    @Override
    public void onClick(View v) {
        // The delete, add and image views of each grid item also route here, because PageAdapter
        // gives them this listener.
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            if (finishActivity()) {
                actionDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
                actionDialog.show();
            } else {
                getActivity().onBackPressed();
            }

        } else if (id == R.id.title_right_btn) {
            // The right title button starts the download and preview flow. It does not pop a
            // fragment directly.
            popFragment();

        } else if (id == R.id.delete) {
            // The delete view's tag is the item's root view, set in onCreateViewHolder. It is
            // needed because getChildAdapterPosition only works on direct children of the
            // RecyclerView.
            View view = (View) v.getTag();
            RecyclerView rv = recyclerView;
            int current = rv.getChildAdapterPosition(view);
            // The position can be NO_POSITION (-1) during layout changes. The range check skips
            // the removal then. Because the adapter holds the same list, removing from imagePaths
            // removes the item from the adapter too.
            if (current >= 0 && current < adapter.getItemCount()) {
                imagePaths.remove(current);
                adapter.setItems(imagePaths);
                adapter.notifyDataSetChanged();

            }
            orderTip.setVisibility((imagePaths == null || imagePaths.isEmpty()) ? View.GONE : View.VISIBLE);
        } else if (id == R.id.add) {
            {
                // The chooser is built once and reused. isShowing stops a second show on a fast
                // double tap.
                if (addChooserDialog == null) {
                    addChooserDialog = new OptionPicker(getActivity());
                    addChooserDialog.setOnOptionSelectedListener(this);
                    addChooserDialog.addItem(0, R.string.add_resource_pic_title_short);
                    addChooserDialog.addItem(1, R.string.add_ppt_file);
                    addChooserDialog.addItem(2, R.string.add_local_ppt_file);
                    addChooserDialog.addItem(3, R.string.cancel);
                }

                if (!addChooserDialog.isShowing()) {
                    addChooserDialog.show();
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            // May be null when no paths were passed. onActivityCreated creates the list in that
            // case.
            imagePaths = data.getStringArrayList("image_paths");
            groupId = data.getString("group_id");
            groupNumber = data.getString("group_number");
            groupName = data.getString("group_name");
            groupType = data.getString("group_type");
            messageType = data.getString("message_type");
            // The chapter text is read only when present. openPreview forwards it, and it may be
            // null.
            if (data.containsKey("chapter_info_text")) {
                chapterInfoText = data.getString("chapter_info_text");
            }
        }
    }

    /**
     * Parameters for the PPT resource picker. They are filled by applyRecordInfo from cached or
     * returned course info and read by launchPptPicker and option 1.
     */
    private String pptType;
    private String pptId;
    private String pptExtraId;
    private String pptInfo;
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs before onActivityCreated, so the views found here exist when onActivityCreated
        // attaches the adapter and listeners.
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.record_settings_title);


        if (!StringUtils.isEmpty(groupName)) {
            UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
        }
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightTitleButton(view, R.string.class_recorder_act_start, this);

        this.orientationCheck = (CheckBox) view.findViewById(R.id.orientation);
        this.orientationText = (TextView) view.findViewById(R.id.orientation_text);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.grid);
        // Two vertical columns of staggered items. Spacing comes from GridSpacingDecoration.
        RecyclerView.LayoutManager lm = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(lm);
        recyclerView.addItemDecoration(new GridSpacingDecoration());

        orderTip = (TextView) view.findViewById(R.id.order_tip);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the list in place. The adapter shares this list, so it also becomes empty.
        if (this.imagePaths != null) {
            this.imagePaths.clear();
        }
        // Stops downloads, so the worker does not post to the handler after the view is gone. The
        // field is not cleared here, unlike in onCancel.
        if (downloadExecutor != null) {
            downloadExecutor.shutdownNow();
        }

        ProgressDialog dialog = this.progressDialog;
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            this.progressDialog = null;
        }
        if (uploadedPaths != null) {
            uploadedPaths.clear();
            uploadedPaths = null;
        }
        if (pendingUploads != null) {
            pendingUploads.clear();
            pendingUploads = null;
        }
        if (actionDialog != null) {
            if (actionDialog.isShowing()) {
                actionDialog.dismiss();
            }
            actionDialog = null;
        }
    }

    /**
     * Rejects an empty list or one holding only the placeholder. It then checks the SD card and
     * the downloading guard, and queues a download for each remote image that is not yet in the
     * disk cache. If nothing needs downloading, it opens the preview at once. Otherwise it shows a
     * cancelable progress dialog, and the preview waits for handleMessage.
     */
    protected synchronized void popFragment() {
        if (imagePaths == null || imagePaths.isEmpty() || imagePaths.size() == 1) {
            showShortToast(R.string.record_settings_err_empty_list);
            return;
        }
        if (!Utility.checkSdcardAvailable(getActivity())) {
            return;
        }

        if (downloading) {
            return;
        }
        downloading = true;

        boolean showDownloadProgress = false;
        LinkedBlockingQueue<Runnable> workQueue = null;
        ImageDownloadExecutor executor = null;
        DisplayImageOptions options = null;
        ImageSize targetSize = null;
        for (String str : imagePaths) {
            if (StringUtils.isEmpty(str)) {
                continue;
            }

            // Applies the same rules as openPreview and handleMessage: bare names become full
            // URLs, and anything not starting with "http" (local files, the placeholder) is
            // skipped.
            if (str.indexOf('/') < 0) {
                str = ApiUrls.getFullUrl(str);
            }
            if (!str.startsWith("http")) {
                continue;
            }
            ImageLoader loader = ImageLoaderUtils.getImageLoader();
            File file = DiskCacheUtils.findInCache(str, loader.getDiskCache());
            // A cached file counts only if it exists and is not empty. A zero-length cache entry
            // is downloaded again.
            if (file != null && file.exists() && file.length() >= 1) {
                continue;
            }
            // The handler is created here on the UI thread, because onClick calls this method. Its
            // messages therefore reach handleMessage on the UI thread.
            if (handler == null) {
                handler = new Handler(this);
            }

            if (workQueue == null) {
                workQueue = new LinkedBlockingQueue<Runnable>();
            }
            if (executor == null) {
                // Core size 1 with an unbounded queue. ThreadPoolExecutor only adds threads beyond
                // the core when the queue refuses work, so a single worker runs all downloads in
                // order.
                executor = new ImageDownloadExecutor(1, 5, 1, TimeUnit.SECONDS, workQueue);
            }
            downloadExecutor = executor;

            if (options == null) {
                DisplayImageOptions.Builder optionsBuilder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
                optionsBuilder.cacheInMemory(true);
                optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
                // syncLoading(true) is not public in UIL 1.9.5; the loads below use loadImageSync instead.
                optionsBuilder.cacheOnDisk(true);
                options = optionsBuilder.build();
            }
            if (targetSize == null) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                // Uses the screen's long side as width and short side as height. A 1080×1920
                // display gives ImageSize(1920, 1080), a landscape target whatever the current
                // rotation.
                targetSize = new ImageSize(Math.max(width, height), Math.min(width, height));
            }

            // Tasks are put straight into the queue instead of being passed to execute. They only
            // run once a core thread is started below.
            workQueue.offer(new DownloadImageRunnable(options, targetSize, str));
            showDownloadProgress = true;
        }
        // Every download is queued before the worker starts, so the queue only empties after the
        // last one has been taken.
        if (executor != null) {
            executor.prestartAllCoreThreads();
        }
        if (showDownloadProgress) {
            // Cancel and dismiss both stop the executor and clear the guard, so closing the dialog
            // in any way ends the download batch.
            this.progressDialog = UIAction.createProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.record_settings_downloading_images));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(this);
            progressDialog.setOnDismissListener(this);
            progressDialog.show();
            return;
        }
        openPreview();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // handleMessage dismisses the dialog when downloads finish, so this also runs after a
        // normal finish. By then the executor is idle, and shutting it down just releases the
        // thread.
        if (downloadExecutor != null) {
            downloadExecutor.shutdownNow();
            downloadExecutor = null;
        }
        downloading = false;
    }

    @Override
    public void onResponse(Response response) {
        // The base class sees every response first. Work that changes the UI stops here if the
        // fragment is detached.
        super.onResponse(response);
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        switch (request.getRequestId()) {
            // Handles an upload result. Code 1 with a non-empty view path counts as success. The
            // request's UploadFormData key is the local path, which links the reply to its
            // pendingUploads entry.
            case 768: {
                FileResp resp = (FileResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    FileResp.FileInfo fileInfo = resp.getFile();
                    if (fileInfo != null && !StringUtils.isEmpty(fileInfo.getViewpath())) {
                        String url = fileInfo.getViewpath();
                        FileTransferManager.UploadFormData uploadFormData = (FileTransferManager.UploadFormData) request.getData();
                        String localPath = uploadFormData.getKey();
                        if (pendingUploads.containsKey(localPath)) {
                            pendingUploads.remove(localPath);
                        }
                        if (uploadedPaths == null) {
                            uploadedPaths = new HashMap<>();
                        }
                        uploadedPaths.put(localPath, url);
                        // Continues the chain: this uploads the next pending file, or sends the
                        // picture-list request once none are left.
                        uploadPendingImages();
                    } else {
                        // On failure the chain stops and the remaining entries stay in
                        // pendingUploads. Nothing retries them automatically.
                        showShortToast(R.string.action_failed);
                        dismissProgress();
                    }
                } else {
                    showShortToast(R.string.action_failed);
                    dismissProgress();
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }

            return;
            // Handles the picture-list reply. Each file mark holds a JSON array of items, and each
            // item URL not already present is added as a page.
            case 7430: {
                dismissProgress();
                FileListResp2 resp = (FileListResp2) response.getData();
                if (resp == null) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                if (resp.getCode() == 1) {
                    List<FileListResp2.FileMark> files = resp.getFiles();
                    if (files == null || files.isEmpty()) {
                        return;
                    }

                    // Gson needs a TypeToken to keep the generic element type, so each element is
                    // parsed as FileListResp2.FileItem and not as a raw map.
                    final Type listType = new TypeToken<ArrayList<FileListResp2.FileItem>>() {
                    }.getType();

                    for (FileListResp2.FileMark mark : files) {
                        String markJson = mark.getMark();
                        if (StringUtils.isEmpty(markJson)) {
                            continue;
                        }
                        List<FileListResp2.FileItem> fileItems;
                        // A bad mark is logged and skipped, so the other marks still add their
                        // pages.
                        try {
                            fileItems = GsonUtil.getGson().fromJson(markJson, listType);
                        } catch (Exception e) {
                            FileLogger.errorWithThrowable("RecordSettingsFragment", "mark fromJson error", e);
                            continue;
                        }
                        if (fileItems == null || fileItems.isEmpty()) {
                            continue;
                        }
                        for (FileListResp2.FileItem item : fileItems) {
                            if (item == null) {
                                continue;
                            }
                            String url = item.getUrl();
                            if (!StringUtils.isEmpty(url)) {

                                if (imagePaths == null) {
                                    imagePaths = new ArrayList<>();
                                }
                                if (!imagePaths.contains(url)) {
                                    imagePaths.add(url);
                                }
                            }
                        }
                    }
                    // Moves the placeholder back to the end after the new URLs. It is appended
                    // even when it was not in the list before.
                    if (imagePaths.contains(addPlaceholderUri)) {
                        imagePaths.remove(addPlaceholderUri);
                    }
                    imagePaths.add(addPlaceholderUri);
                    adapter.setItems(imagePaths);
                    adapter.notifyDataSetChanged();
                    orderTip.setVisibility((imagePaths == null || imagePaths.isEmpty()) ? View.GONE : View.VISIBLE);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            return;
            default:
                return;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false lets the message go unhandled once the fragment is detached, so no
        // dialog or activity work is done.
        if (!isAdded()) {
            return false;
        }

        switch (msg.what) {
            case 1: {
                // Download image complete
                ProgressDialog dialog = progressDialog;
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Checks every remote image again, because a download can fail quietly or be
                // skipped when storage is not mounted. The preview opens only if every "http" path
                // now has a non-empty cache file.
                if (imagePaths != null && !imagePaths.isEmpty()) {
                    for (String str : imagePaths) {
                        if (StringUtils.isEmpty(str)) {
                            continue;
                        }

                        if (str.indexOf('/') < 0) {
                            str = ApiUrls.getFullUrl(str);
                        }
                        if (!str.startsWith("http")) {
                            continue;
                        }
                        ImageLoader loader = ImageLoaderUtils.getImageLoader();
                        File file = DiskCacheUtils.findInCache(str, loader.getDiskCache());
                        if (file == null || !file.exists() || file.length() < 1) {
                            // 图片下载没有完成
                            showMessage(R.string.record_settings_images_download_incomplete);
                            // Returns without opening the preview. Because the dialog's dismiss
                            // handler reset the guard, a new start tap retries only the missing
                            // images.
                            return true;
                        }
                    }

                    openPreview();
                }
            }
            return true;

            default:
                return false;
        }
    }

    /**
     * Runs on the executor thread. It loads one image synchronously with the disk cache on, so the
     * file ends up where popFragment and handleMessage look for it.
     */
    private class DownloadImageRunnable implements Runnable {

        private ImageSize imageSize;
        private String imageUrl;
        private DisplayImageOptions displayOptions;

        public DownloadImageRunnable(DisplayImageOptions options, ImageSize size, String url) {
            displayOptions = options;
            imageSize = size;
            imageUrl = url;
        }

        @Override
        public void run() {
            // With storage unmounted, the task does nothing. afterExecute still runs, so
            // completion is still reported and handleMessage shows the incomplete message.
            if (!FileUtil.isExternalStorageMounted()) {
                return;
            }
            ImageLoader loader = ImageLoaderUtils.getImageLoader();
            loader.loadImageSync(imageUrl, imageSize, displayOptions);
            // One retry if the first load left no usable cache file. A second failure is left for
            // handleMessage to detect.
            File file = DiskCacheUtils.findInCache(imageUrl, loader.getDiskCache());
            if (file == null || !file.exists() || file.length() < 1) {
                loader.loadImageSync(imageUrl, imageSize, displayOptions);
            }
        }

        @Override
        public String toString() {
            return "DownloadImageRunnable: " + imageUrl;
        }
    }

    /**
     * Counts tasks in progress using beforeExecute and afterExecute, and posts message 1 when the
     * queue is empty and nothing is running. With one worker, this happens after the last queued
     * task ends. It also runs after a task that threw, because afterExecute is called either way.
     */
    private class ImageDownloadExecutor extends ThreadPoolExecutor {
        private BlockingQueue<Runnable> workQueue;
        private int activeCount;

        public ImageDownloadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                     BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
            this.workQueue = workQueue;
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            activeCount--;
            // Both hooks run on the single worker thread, so activeCount is only updated from that
            // thread.
            if (workQueue.size() < 1 && activeCount < 1 && handler != null) {
                handler.sendEmptyMessage(1);
            }
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            activeCount++;
        }
    }

    /**
     * Shows imagePaths as a grid. The list it holds is the fragment's own list, so swaps made here
     * reorder the pages that openPreview sends on.
     */
    private class PageAdapter extends RecyclerView.Adapter<PageViewHolder> implements DragTouchCallback.ItemMoveListener {

        private LayoutInflater inflater;
        private ArrayList<String> items;
        private View.OnClickListener clickListener;

        public PageAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public void setItemClickListener(View.OnClickListener listener) {
            clickListener = listener;
        }

        public void setItems(ArrayList<String> list) {
            this.items = list;
        }

        @Override
        public void onItemMoved(RecyclerView rv, RecyclerView.ViewHolder v, RecyclerView.ViewHolder target, int fromPosition, int toPosition) {
            // The trailing "add" item always stays last
            if (v.getAdapterPosition() == items.size() - 1) {
                toPosition = items.size() - 1;
            } else if (v.getAdapterPosition() != items.size() - 1 && toPosition == items.size() - 1) {
                toPosition = fromPosition;
            }
            Collections.swap(items, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onItemCleared(RecyclerView rv, RecyclerView.ViewHolder v) {
            // Rebinds every item after a drag, so page labels such as "P1" match the new order.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = inflater.inflate(R.layout.record_settings_grid_item, parent, false);
            View deleteView = rootView.findViewById(R.id.delete);
            // The delete and content views are tagged with the item root view, so onClick can turn
            // a tap into an adapter position through the RecyclerView.
            deleteView.setTag(rootView);
            deleteView.setOnClickListener(clickListener);

            rootView.findViewById(R.id.add).setOnClickListener(clickListener);

            View contentView = rootView.findViewById(R.id.image_root_view);
            contentView.setTag(rootView);
            contentView.setOnClickListener(clickListener);
            return new PageViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(PageViewHolder holder, int position) {
            String path = items.get(position);
            // Bare server names show their thumbnail URL here, while downloads and preview use the
            // full URL.
            if (!StringUtils.isEmpty(path) && path.indexOf('/') < 0) {
                path = ApiUrls.getThumbUrl(path);
            }
            holder.image.setImageUri(path);
            if (items != null && !items.isEmpty()) {
                // The image_root_view of the last item is hidden when there are real pages, and so
                // is the only item when there are none. This is the placeholder's slot. Other
                // positions get 1-based labels: position 0 shows "P1".
                if (items.size() == 1) {
                    holder.rootView.setVisibility(View.GONE);
                } else {
                    if (items.size() > 1 && position == items.size() - 1) {
                        holder.rootView.setVisibility(View.GONE);
                    } else {
                        holder.rootView.setVisibility(View.VISIBLE);
                        holder.pageNumber.setText(StringUtils.nullToEmpty(String.valueOf("P"+(position+1))));
                    }
                }
            }
        }
    }

    /**
     * rootView here is the image_root_view child, not the item's root view. onBindViewHolder hides
     * only that child.
     */
    private class PageViewHolder extends RecyclerView.ViewHolder {
        public AdapterOptimizedImageView image;
        public View rootView;
        private TextView pageNumber;

        public PageViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView.findViewById(R.id.image_root_view);
            this.image = (AdapterOptimizedImageView) rootView.findViewById(R.id.image);
            // A height scale of 1.0 is passed so the page image is sized by this factor against
            // its width.
            this.image.setHeightScale(1.0F);
            ImageView mask = (ImageView) rootView.findViewById(R.id.mask);
            ImageView del = (ImageView) rootView.findViewById(R.id.delete);
            pageNumber = (TextView) rootView.findViewById(R.id.page_number);
            ImageView add = (ImageView) rootView.findViewById(R.id.add);
        }
    }

    /**
     * Adds equal spacing around each grid item.
     */
    private class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private Paint dividerPaint;
        private int spacing;

        public GridSpacingDecoration() {
            spacing = getResources().getDimensionPixelSize(R.dimen.record_settings_grid_vertical_spacing);
            dividerPaint = new Paint();
            dividerPaint.setColor(getResources().getColor(R.color.record_settings_grid_divider));
            dividerPaint.setStrokeWidth(1.0f);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Spacing applies on all four sides, so two neighbouring items are 2 × spacing apart
            // while the outer edges get one spacing. With spacing 8 px, the gap between columns is
            // 16 px.
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }
}
