/*
 * Lets the user create a child group (type "18") under a parent group, with an optional uploaded
 * avatar, or rename an existing group when the edit flag is set. onCreate reads the group id,
 * subtitle, edit flag and original name from the arguments. Tapping the avatar row opens a lazily
 * built ImagePicker: its pick callback hands the file back for checking, and its result callback
 * stores the remote URL and shows it as a round thumbnail. On submit, returnResult sends either an
 * add request (id 279) or a rename. onResponse closes the screen on success, and for request 263
 * it also returns the new name.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

@FragmentName("AddClassGroupFragment")
public class AddClassGroupFragment extends EditSingleTextFragment implements ImagePicker.PickCallback,
        ImagePicker.ResultCallback {

    /**
     * Argument key for edit mode: when true, submitting renames the group named by "group_id"
     * instead of creating a child under it.
     */
    public static String EDIT_FLAG = "edit";

    private String groupId;
    private String subTitle;
    /**
     * Name sent in the rename request, kept so that a successful 263 response can return it in the
     * "text" extra.
     */
    private String pendingText;
    private ImageView avatarView;
    /**
     * Remote URL from the last successful upload; while it is empty, the new group is created
     * without a logo.
     */
    private String avatarUrl;
    private ImagePicker imagePicker;
    private boolean isEdit;
    /**
     * Name passed in the "text" argument; in edit mode, submitting this same name closes the
     * screen without sending a request.
     */
    public String originalText;

    /**
     * Built on first use and rebuilt after onDestroyView clears it. The fragment is passed both as
     * host and as both callbacks, so picks arrive in onPicked and uploads in onResult.
     */
    private ImagePicker getImagePicker() {
        if (imagePicker == null) {
            imagePicker = new ImagePicker(getActivity(), this, this, this);
            imagePicker.setCropSize(64, 45);
        }
        return imagePicker;
    }

    /**
     * With no URL or no mounted external storage, any pending load on the view is cancelled so a
     * late result cannot replace the default icon. Otherwise the image loads as a circle, with the
     * default icon while loading, for an empty URI and on failure.
     */
    private void loadAvatar(String avatarUrl) {
        if (StringUtils.isEmpty(avatarUrl) || !FileUtil.isExternalStorageMounted()) {
            ImageLoaderUtils.cancelDisplayTask(avatarView);
            avatarView.setImageResource(R.drawable.ic_class_group);
            return;
        }
        DisplayImageOptions.Builder builder =
                ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.ic_class_group);
        builder.showImageForEmptyUri(R.drawable.ic_class_group);
        builder.showImageOnFail(R.drawable.ic_class_group);
        builder.postProcessor(new ImageLoaderUtils.CircleBitmapProcessor(true));
        DisplayImageOptions options = builder.build();
        // Only the local parameter is turned into the thumbnail URL; the field keeps the full URL,
        // and that is what returnResult sends as the logo.
        avatarUrl = UrlHelper.ApiUrls.getThumbUrl(avatarUrl);
        ImageLoaderUtils.displayImageWithOptions(avatarView, avatarUrl, options);
    }

    @Override
    public void onPicked(ImagePicker imagePicker, String imagePath) {
        // The checked image's outcome arrives later through onResult, which also dismisses the
        // progress.
        imagePicker.checkImage(imagePath, R.string.class_group_icon_loading, false);
    }

    @Override
    public void onResult(ImagePicker imagePicker, String remoteImageUrl, Response response) {
        dismissProgress();
        // An empty URL means the upload failed: the previous avatar stays and the server's message
        // is shown instead.
        if (!StringUtils.isEmpty(remoteImageUrl)) {
            this.avatarUrl = remoteImageUrl;
            loadAvatar(avatarUrl);
        } else {
            UIAction.showResponseMessage(this, getActivity().getApplicationContext(), response,
                    0);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        ImagePicker imagePicker = getImagePicker();
        imagePicker.onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onResponse(Response response) {
        // The weak listener can deliver a response after the fragment is detached; returning early
        // avoids using a missing activity.
        if (!isAdded()) {
            return;
        }

        Request request = response.getRequestInfo();
        switch (request.getRequestId()) {
            case 263:
            case 279: {
                dismissProgress();
                GroupResp resp = (GroupResp) response.getData();
                // Code 1 is success. Any other code or missing data shows the server message and
                // keeps the screen open, so the user can retry.
                if (resp != null && resp.getCode() == 1) {
                    if (263 == request.getRequestId()) {
                        Intent data = new Intent();
                        data.putExtra("text", pendingText);
                        setResultAndFinish(data);
                    } else {
                        finishCurrent();
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity().getApplicationContext(), response, 0);
                }
            }
            break;
            default:
                super.onResponse(response);
        }
    }

    @Override
    protected void returnResult(String text) {
        // Called with the entered name. In create mode groupId is the parent id; Long.parseLong
        // throws if it is null or not numeric. Mode "1" is sent as is.
        if (!isEdit) {
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setType("18");
            groupInfo.setName(text);
            // The logo is attached only after an upload has produced a URL.
            if (!StringUtils.isEmpty(avatarUrl)) {
                groupInfo.setLogo(avatarUrl);
            }
            groupInfo.setParentId(Long.valueOf(Long.parseLong(groupId)));
            groupInfo.setMode("1");
            showLoadingWithId(R.string.submitting_data, false);
            ensureHandler();
            new GroupManager(getActivity().getApplicationContext()).addGroupInfo(279, groupInfo, getCurrentUserId(),
                    new WeakRefResponseListener(this));
        } else {
            if (StringUtils.isEqual(text, originalText)) {
                finishCurrent();
                return;
            }
            ensureHandler();
            new GroupManager(getActivity().getApplicationContext()).updateGroupName(Long.parseLong(groupId), text, getCurrentUserId(), new WeakRefResponseListener(this));
            showLoadingWithId(R.string.submitting_data, false);
            // Set only on the rename path, so a 263 success reports the name that was actually
            // sent.
            pendingText = text;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 7001 to 7003 are routed to the picker, which started those activities;
        // every other code goes to the parent.
        switch (requestCode) {
            case 7001:
            case 7002:
            case 7003:
                getImagePicker().onActivityResult(requestCode, resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.avatar_item:
                // Without usable storage the picker sheet is not shown at all.
                if (!Utility.checkSdcardAvailable((Context) getActivity())) {
                    break;
                }
                getImagePicker().showSheet();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.edit_icon_single;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // In create mode this is the parent group's id; in edit mode it is the group being
            // renamed. Both are parsed as long in returnResult.
            groupId = bundle.getString("group_id");
            bundle.getString("group_number");
            subTitle = bundle.getString("sub_title");
            isEdit = bundle.getBoolean(EDIT_FLAG, false);
            originalText = bundle.getString("text");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.avatar_item).setOnClickListener(this);
        avatarView = (ImageView) view.findViewById(R.id.avatar);
        // The default icon shows until an upload succeeds.
        avatarView.setImageResource(R.drawable.ic_class_group);

        if (!StringUtils.isEmpty(subTitle)) {
            UIAction.setSubTitleText(this, subTitle);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pending pick or upload is cancelled with the view, and the field is cleared so the
        // next use builds a picker for the current activity.
        if (imagePicker != null) {
            imagePicker.cancel();
            imagePicker = null;
        }
    }
}
