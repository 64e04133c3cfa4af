/*
 * Form for adding or editing a video link entry made of a title, a URL and an optional cover
 * image. When JSON of an existing FileData.FileItem is passed in, onActivityCreated refills the
 * fields and keeps the item's id and cover. Picking a new cover shows it locally and uploads it
 * with request id 768, and handleResponse stores the returned file id as coverUrl. The OK button
 * builds a FileItem of type 3, whose media JSON describes the link, and returns it through
 * setResultObject.
 */
package cn.soldalix.architecture.comm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.UUID;

/**
 * 插入视频
 *
 */
@FragmentName("InsertVideoFragment")
public class InsertVideoFragment extends TitleBarFragment {

    /**
     * Raw FileItem JSON from the intent; null or empty means a new entry.
     */
    private String json;
    private TextView titleView;
    private TextView urlView;

    public static Intent createIntent(Context context, String json) {
        return NormalActivityIntents.createIntent(context, InsertVideoFragment.class)
        .putExtra("json", json);
    }

    private ImageView coverView;
    /**
     * Server-side id of the cover, taken from the upload reply or from the remark in an edited
     * item's media JSON.
     */
    private String coverUrl;
    /**
     * Local path of a picked image, or the cover stored in an edited item. It is shown in
     * coverView and saved as the item's cover.
     */
    private String coverPath;
    /**
     * Id of the item being edited, kept so the result carries the same id instead of a new UUID.
     */
    private String itemId;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.insert_video_title);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        titleView = UIAction.bindRequiredItem(view, R.id.video_title, R.string.publish_school_dll_hint_title, false);
        urlView = UIAction.bindRequiredItem(view, R.id.video_url, R.string.add_resource_url_title_short, false);

        view.findViewById(R.id.video_cover).setOnClickListener(this);
        coverView = (ImageView) view.findViewById(R.id.icon);
    }

    @Override
    protected int popFragment() {
        return R.layout.insert_video_layout;
    }

    @Override
    protected void onRightImageClicked(View v, int resId) {
        super.onRightImageClicked(v, resId);
        String title = titleView.getText().toString();
        String url = urlView.getText().toString();
        // validateInput returns true when a field fails, and the || stops at the first failing
        // field. For example, an empty title skips the URL check, and no result is set.
        if (validateInput(title, 0, R.string.publish_school_dll_hint_title) ||
                validateInput(url, 0, R.string.add_resource_url_title_short)) {
            return;
        }

        FileData.FileItem fileItem = new FileData.FileItem();
        // Edits keep their original id, while new entries get a random UUID.
        fileItem.id = StringUtil.isNotEmpty(itemId) ? itemId : UUID.randomUUID().toString();
        fileItem.setType(3);
        fileItem.setTitle(title);
        fileItem.setUrl(url);
        if (StringUtil.isNotEmpty(coverPath)) {
            fileItem.setCover(coverPath);
        }

        Media media = new Media();
        media.setType("url");
        media.setExtension("video");
        // For a link, the URL itself is stored as the file id and the title as the file name.
        media.setFileId(url);
        media.setFileName(title);
        // coverUrl stays empty until an upload answers with code 1 or an edited item supplies one.
        // Until then the media has no cover remark.
        if (StringUtil.isNotEmpty(coverUrl)) {
            media.setRemark(coverUrl);
        }
        fileItem.setMediaJson(media.toJson());

        setResultObject(fileItem);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (StringUtil.isNotEmpty(json)) {
            // A null parse result leaves the form blank.
            FileData.FileItem fileItem = GsonUtil.getGson().fromJson(json, FileData.FileItem.class);
            if (fileItem != null) {
                itemId = fileItem.id;
                coverPath = fileItem.getCover();
                titleView.setText(fileItem.getTitle());
                ((EditText) titleView).setSelection(fileItem.getTitle().length());
                urlView.setText(fileItem.getUrl());

                String mediaJson = fileItem.getMediaJson();
                if (StringUtil.isNotEmpty(mediaJson)) {
                    Media media = GsonUtil.getGson().fromJson(mediaJson, Media.class);
                    if (media != null) {
                        // The cover's server id travels in the media remark, as
                        // onRightImageClicked writes it. An unchanged cover therefore survives a
                        // re-save without a new upload.
                        coverUrl = media.getRemark();
                    }
                }
                if (StringUtil.isNotEmpty(coverPath)) {
                    ImageLoader.displayImage(getActivity(), coverPath, coverView);
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        json = getArguments().getString("json");

    }

    @Override
    public void onClick(View v) {
        if (R.id.video_cover == v.getId()) {
            Intent intent = SelectImages.createIntent(getActivity());
            SelectImages.setMaxCount(intent, 1);
            SelectImages.setCaptureEnabled(intent, true);
            // Opens the image picker limited to one picture, with camera capture allowed. Request
            // code 4108 ties the result to this callback.
            startActivityWithCallback(intent, 4108, (BaseFragment.ResultCallback) (requestCode, resultCode, data) -> {
                if (data == null) {
                    return;
                }
                String[] paths = data.getStringArrayExtra("selected_paths");
                // Cancelling the picker gives no data or no paths, and then the old cover stays.
                if (paths == null || paths.length == 0) {
                    return;
                }
                coverPath = paths[0];
                if (StringUtil.isEmpty(coverPath)) {
                    return;
                }
                ImageLoader.displayImage(getActivity(), coverPath, coverView);

                showLoadingRes(R.string.please_wait);
                ensureHandler();
                // Request id 768 is the value handleResponse matches to recognise this upload's
                // reply.
                FileTransferManager.getInstance(getAppContext()).startUpload(coverPath, null, null, 768, null, getWeakListener(), true, true, null);

            });
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        int reqId = response.getRequestInfo().getRequestId();
        // Replies with other ids are dropped here and are not passed to the base class.
        if (reqId == 768) {
            dismissProgress();
            FileResp fileResp = (FileResp) response.getData();
            if (fileResp != null) {
                // Only code 1 counts as success. On any other code, or without a file id, coverUrl
                // keeps its previous value even though coverPath already points at the new image.
                if (fileResp.getCode() == 1) {
                    FileResp.FileInfo file = fileResp.getFile();
                    if (file == null) {
                        return;
                    }
                    if (!StringUtil.isEmpty(file.getId())) {
                        coverUrl = file.getId();
                    }
                }
            }
        }
    }
}
