/*
 * Base screen for creating a group-like entity from a name and a cover picture; subclasses supply
 * the name label, the title and submitForm. onViewCreated wires the back and confirm buttons, the
 * cover image, the camera and the name row, and filters the name with CharLengthFilter.
 * ImagePicker uploads the cover, and onResult stores the returned uri in coverUrl and displays it.
 * The confirm button calls submitInput, which passes the trimmed name and coverUrl to submitForm.
 * The picker is cancelled and dropped in onDestroyView and created again lazily on next use.
 */
package cn.soldalix.groups.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public abstract class CreateGroupBaseFragment extends BaseFragment implements View.OnClickListener,
        ImagePicker.PickCallback, ImagePicker.ResultCallback {

    private ImagePicker imageUploader;
    private DisplayImageOptions imageOptions;

    private EditText nameEdit;
    private ImageView coverPage;
    /**
     * Null until an upload succeeds; it is passed to submitForm as the picture, so subclasses must
     * accept null.
     */
    private String coverUrl;

    /**
     * The name is trimmed first, so "  a " is submitted as "a". An empty name is blocked only when
     * getNameEmptyTip returns text; with a null tip, submitForm receives the empty string.
     */
    private synchronized void submitInput() {
        String name = nameEdit.getText().toString().trim();

        int length = name.length();
        if (length < 1) {
            CharSequence text = getNameEmptyTip();
            if (text != null) {
                showShortToast(text);
                return;
            }
        }

        submitForm(name,coverUrl);
    }

    /**
     * Receives the trimmed name and the uploaded cover uri, which may be null.
     */
    protected abstract void submitForm(String name, String picture);

    /**
     * Used as the name field's hint and inside the empty-name tip; returning null skips both.
     */
    protected abstract CharSequence getNameLabel();

    /**
     * Returning null leaves the title as the layout sets it.
     */
    protected abstract CharSequence getTitleText();

    @SuppressLint("StringFormatInvalid")
    protected CharSequence getNameEmptyTip() {
        CharSequence fmt = getNameLabel();
        if (fmt != null) {
            return getString(R.string.create_group_err_name_empty_fmt, fmt);
        }
        return null;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_group, container, false);
    }

    private ImagePicker getImageUploader() {
        if (imageUploader == null) {
            imageUploader = new ImagePicker(getActivity(), this, this, this);
            // 群组图片类型的裁剪
            imageUploader.setCropSize(64, 45);
        }
        return imageUploader;
    }

    @Override
    public void onPicked(ImagePicker ip, String uri) {
        ip.checkImage(uri, R.string.uploading_cover_page, false);
    }

    @Override
    public void onResult(ImagePicker ip, String uri, Response response) {
        // Progress from the upload is closed first. An empty uri marks a failed upload, and the
        // response message is shown instead.
        dismissProgress();
        if (!StringUtils.isEmpty(uri)) {
            coverUrl = uri;
            FileTransferManager.UploadFormData ufd = (FileTransferManager.UploadFormData) response.getRequestInfo().getData();
            String key = ufd.getKey();
            if (imageOptions == null) {
                DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
                builder.resetViewBeforeLoading(true);
                builder.imageScaleType(ImageScaleType.EXACTLY);
                builder.showImageOnLoading(R.drawable.bg_create_group_cover_page);
                builder.showImageForEmptyUri(R.drawable.bg_create_group_cover_page);
                builder.showImageOnFail(R.drawable.bg_create_group_cover_page);
                imageOptions = builder.build();
            }
            // The upload form's key is tried as a local file first; if no file exists, the full
            // server url for coverUrl is loaded.
            if (FileUtil.isFileExists(key)) {
                ImageLoaderUtils.displayImageOrPlaceholder(coverPage, key, imageOptions, null, R.drawable.bg_create_group_cover_page);
            } else {
                ImageLoaderUtils.displayImageOrPlaceholder(coverPage, ApiUrls.getFullUrl(coverUrl), imageOptions, null, R.drawable.bg_create_group_cover_page);
            }
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        getImageUploader().onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // request codes used by the image picker
        if (requestCode == 7001 || requestCode == 7002
                || requestCode == 7003) {
            getImageUploader().onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            submitInput();
        } else if (id == R.id.name_wrapper) {
            // Focus is requested before the keyboard is shown, so input goes to the name field.
            if (!nameEdit.isFocused()) {
                nameEdit.requestFocus();
            }
            KeyboardUtils.showSoftInput(getActivity(), nameEdit);
        } else if (id == R.id.camera || id == R.id.cover_page) {
            // When checkSdcardAvailable fails, the picker sheet is not shown.
            if (!Utility.checkSdcardAvailable(getActivity())) {
                return;
            }

            getImageUploader().showSheet();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops any pending pick or upload tied to this view; getImageUploader builds a
        // new picker if one is needed later.
        if (imageUploader != null) {
            imageUploader.cancel();
            imageUploader = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        coverPage = (ImageView) view.findViewById(R.id.cover_page);
        coverPage.setOnClickListener(this);
        // The placeholder stays until onResult displays an uploaded cover.
        coverPage.setImageResource(R.drawable.bg_create_group_cover_page);

        nameEdit = (EditText) view.findViewById(R.id.name);

        view.findViewById(R.id.camera).setOnClickListener(this);
        view.findViewById(R.id.name_wrapper).setOnClickListener(this);

        CharSequence text = getTitleText();
        if (text != null) {
            UIAction.setTitleText(this, text);
        }

        text = getNameLabel();
        if (text != null) {
            nameEdit.setHint(text);
        }

        // Limits the name to 16 as counted by Utility.CharLengthFilter, which replaces any filters
        // the layout set.
        InputFilter[] filters = { new Utility.CharLengthFilter(getActivity(), 16) };
        nameEdit.setFilters(filters);
    }

}
