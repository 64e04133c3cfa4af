/*
 * Form for creating a class group from a name, a cover image and a set of permission flags. The
 * cover goes through ImagePicker, whose upload result sets coverUrl and displays the picture. The
 * permission row sends the current GroupInfo as JSON to the permission screen, and
 * onActivityResult reads the edited JSON back under request code 1. The right title button checks
 * the name, copies the flags, the cover url and type "2" into a fresh GroupInfo, and sends it
 * through GroupManager. A response with request id 256 and code 1 shows a toast and returns to the
 * main screen. groupInfo holds the permission state between these steps and is created with every
 * flag enabled when first needed.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.RoundImageView;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * Description:
 * 班级创建页面
 *
 */
@FragmentName("ClassTreeCreateClassFragment")
public class ClassTreeCreateClassFragment extends TitleBarFragment implements ImagePicker.PickCallback
        , ImagePicker.ResultCallback{
    private EditText nameEdit;
    // 班级权限设置
    private TextView permissionText;
    // 班级封面
    private RoundImageView avatarView;

    // 权限设置对象
    private GroupInfo groupInfo;
    private DisplayImageOptions imageOptions;

    /**
     * Uri returned by the last successful cover upload. It is sent as the group logo, and it stays
     * null if no cover was uploaded.
     */
    private String coverUrl;
    /**
     * Created lazily by getImageUploader; every picker call goes through that method.
     */
    private ImagePicker imageUploader;

    /**
     * Builds the plain Intent that opens this fragment through TitleBarFragment.
     */
    public static Intent newIntent(Context context) {
        return TitleBarFragment
                .newNormalIntent(context, ClassTreeCreateClassFragment.class);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The avatar row and the avatar image open the same picker sheet; when
        // checkSdcardAvailable fails, nothing is shown.
        if (id == R.id.user_avatar) {
            if (!Utility.checkSdcardAvailable(getActivity())) {
                return;
            }
            getImageUploader().showSheet();
        } else if (id == R.id.avatar) {
            if (!Utility.checkSdcardAvailable(getActivity())) {
                return;
            }

            getImageUploader().showSheet();
        } else if (id == R.id.permission_item) {
            // groupInfo is set up first, so the permission screen receives the full default set on
            // the first visit and the last returned settings after that.
            initGroupInfo();
            String json = groupInfo.toJson();
            Intent intent = ClassTreeCreateClassPermissionFragment.createIntent(getActivity(), json);
            // Request code 1 is matched in onActivityResult, which parses the returned JSON.
            startActivityForResult(intent, 1);
        } else {
            super.onClick(v);
        }
    }

    /**
     * 创建一个对象 并是初始化属性的默认值
     */
    private void initGroupInfo() {
        // Only creates the object when it is null, so settings returned from the permission screen
        // are never reset to defaults. The view type is a String, hence String.valueOf;
        // onActivityResult compares it the same way.
        if (groupInfo == null) {
            groupInfo = new GroupInfo();
            groupInfo.setViewType(String.valueOf(Constants.ToggleFlag.ENABLED));
            groupInfo.setIsNew(Constants.ToggleFlag.ENABLED);
            groupInfo.setIsReview(Constants.ToggleFlag.ENABLED);
            groupInfo.setIsInvite(Constants.ToggleFlag.ENABLED);
            groupInfo.setIsAddressList(Constants.ToggleFlag.ENABLED);
            groupInfo.setIsAudit(Constants.ToggleFlag.ENABLED);
            groupInfo.setIsWithdraw(Constants.ToggleFlag.ENABLED);
            groupInfo.setIsModifyNickname(Constants.ToggleFlag.ENABLED);
        }
    }

    @Override
    protected int popFragment() {
        // Supplies this screen's layout resource to the base class.
        return R.layout.class_tree_creae_group;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 用户头像
        View userAvatarItem = view.findViewById(R.id.user_avatar);
        userAvatarItem.setOnClickListener(this);

        avatarView = (RoundImageView) view.findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);
        // 班级名称
        View nameItem = view.findViewById(R.id.name_item);
        // The label is bound to the name row, and the editor inside that row is looked up under
        // the id value.
        UIAction.bindRightAlignedItem(view, R.id.name_item, R.string.class_tree_create_class_name);
        nameEdit = (EditText) nameItem.findViewById(R.id.value);
        nameEdit.setGravity(Gravity.RIGHT);
        nameEdit.setHint(R.string.hint_should);

        // 班级权限设置
        permissionText = UIAction.bindRightAlignedClickItem(view, R.id.permission_item, R.string.class_tree_create_permission_setting, this);
        // Starts with the default label; onActivityResult switches it to the personalized label
        // when any returned setting differs from the defaults.
        permissionText.setText(R.string.class_tree_create_default);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        setTitleText(R.string.create_group_class_title);

        showKeyboard(nameEdit);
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
        // The picked image goes back to the picker to be checked and uploaded with the uploading
        // text; the outcome arrives in onResult.
        ip.checkImage(uri, R.string.uploading_cover_page, false);
    }

    @Override
    public void onResult(ImagePicker ip, String uri, Response response) {
        // Progress from the upload is closed first. An empty uri means the upload failed, and the
        // response message is shown instead.
        dismissProgress();
        if (!StringUtils.isEmpty(uri)) {
            coverUrl = uri;
            // The request's form data carries a key. When a file exists at that path, it is
            // displayed from disk; otherwise the full server url built from coverUrl is loaded.
            FileTransferManager.UploadFormData ufd = (FileTransferManager.UploadFormData) response.getRequestInfo().getData();
            String key = ufd.getKey();
            // The display options are built once, on the first successful upload, and reused
            // afterwards; the cover drawable is shown while loading, for an empty uri and on
            // failure.
            if (imageOptions == null) {
                DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
                builder.resetViewBeforeLoading(true);
                builder.imageScaleType(ImageScaleType.EXACTLY);
                builder.showImageOnLoading(R.drawable.bg_create_group_cover_page);
                builder.showImageForEmptyUri(R.drawable.bg_create_group_cover_page);
                builder.showImageOnFail(R.drawable.bg_create_group_cover_page);
                imageOptions = builder.build();
            }
            if (FileUtil.isFileExists(key)) {
                // 圆角的图片显示
                ImageLoaderUtils.displayImageOrPlaceholder(avatarView, key, imageOptions, null, R.drawable.bg_create_group_cover_page);
            } else {
                ImageLoaderUtils.displayImageOrPlaceholder(avatarView, ApiUrls.getFullUrl(coverUrl), imageOptions, null, R.drawable.bg_create_group_cover_page);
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
    /**
     * 创建班级
     */
    @Override
    public void onResponse(Response response) {
        // Request id 256 is the addGroup call from onRightImageClicked, so the progress opened
        // there is dismissed before the result is checked.
        int what = response.getRequestInfo().getRequestId();
        switch (what) {
            case 256 : {
                dismissProgress();
                GroupResp result = (GroupResp) response.getData();
                if (result != null && result.getCode() == 1) {
                    showShortToast(R.string.action_successful);
                    // With FLAG_ACTIVITY_CLEAR_TOP, if the main activity is already in the task,
                    // the screens above it, this form among them, are closed.
                    startActivity(MGApp.getInstance().getMainIntent(getActivity(), false).setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    handleError(response);
                }
                break;
            }
            default: {
                super.onResponse(response);
                break;
            }
        }
    }

    @Override
    protected void onRightImageClicked(View v, int id) {
        // 班级姓名
        String name = nameEdit.getText().toString();
        if (StringUtils.isEmpty(name)) {
            showShortToast(getString(R.string.please_input_fmt, getString(R.string.class_tree_create_class_name)));
            return;
        }

        // If the permission screen was never opened, the defaults from initGroupInfo are used.
        if (groupInfo == null) {
            initGroupInfo();
        }

        // A fresh GroupInfo carries only the name, the logo, the eight flags and the type; other
        // fields of groupInfo, such as extension, are not copied.
        GroupInfo info = new GroupInfo();
        info.setName(name);
        info.setLogo(coverUrl);
        info.setViewType(groupInfo.getViewType());
        info.setIsNew(groupInfo.getIsNew());
        info.setIsReview(groupInfo.getIsReview());
        info.setIsInvite(groupInfo.getIsInvite());
        info.setIsAddressList(groupInfo.getIsAddressList());
        info.setIsAudit(groupInfo.getIsAudit());
        info.setIsWithdraw(groupInfo.getIsWithdraw());
        info.setIsModifyNickname(groupInfo.getIsModifyNickname());
        info.setType("2");

        showLoadingRes(R.string.submitting_data);
        GroupManager mGroupManager = new GroupManager(getAppContext());
        mGroupManager.addGroup(info, getCurrentUserId(), getWeakListener());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are ignored, because permissionText
        // and the picker belong to the view.
        if (!isAdded()) {
            return;
        }

        // Results that are not OK stop here, including those for the picker's request codes, so
        // the picker only ever receives RESULT_OK.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // request codes used by the image picker
        if (requestCode == 7001 || requestCode == 7002
                || requestCode == 7003) {
            getImageUploader().onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Results that are not from the picker need the returned Intent for its "text" extra.
        if (data == null) {
            return;
        }

        if (requestCode == 1) {
            String result = data.getStringExtra("text");
            if (StringUtils.isEmpty(result)) {
                return;
            } else {
                // If parsing yields null, groupInfo becomes null and the label is left as it was;
                // onRightImageClicked then recreates the defaults before submitting.
                groupInfo = GroupInfo.fromJson(result);
                if (groupInfo != null) {
                    // 权限的描述语：所有权限都为默认值、数据为空的情况下（即：从未设置过权限）为默认，其他情况下为个性化。
                    if (Constants.ToggleFlag.ENABLED.equals(groupInfo.getIsNew())
                            && Constants.ToggleFlag.ENABLED.equals(groupInfo.getIsReview())
                            && Constants.ToggleFlag.ENABLED.equals(groupInfo.getIsInvite())
                            && Constants.ToggleFlag.ENABLED.equals(groupInfo.getIsAddressList())
                            && Constants.ToggleFlag.ENABLED.equals(groupInfo.getIsAudit())
                            && Constants.ToggleFlag.ENABLED.equals(groupInfo.getIsWithdraw())
                            && Constants.ToggleFlag.ENABLED.equals(groupInfo.getIsModifyNickname())
                            && String.valueOf(Constants.ToggleFlag.ENABLED).equals(groupInfo.getViewType())
                            && StringUtils.isEmpty(groupInfo.getExtension())) {
                        permissionText.setText(R.string.class_tree_create_default);
                    } else {
                        permissionText.setText(R.string.class_tree_create_personality);
                    }
                }
            }

        } else {
            // Request codes other than 1 and the picker's three are passed to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
