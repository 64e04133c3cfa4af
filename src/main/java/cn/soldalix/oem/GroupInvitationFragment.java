/*
 * Shows an invitation page for one group, whose number is injected into mGroupNumber, and lets the
 * user share it, save it or change its cover. onViewCreated binds the views first, then
 * onActivityCreated looks up the group, fills in the name and share title, builds shareUrl and
 * draws it as a QR code. A cover change passes through onPicked, then onResult, which starts
 * GroupManager.updateGroupLogo, then onResponse, which reloads the cover and broadcasts the
 * change. coverFileId and shareUrl are shared state read by sharing, viewing and saving.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.SocialShare;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.QrCodeUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@FragmentName("GroupInvitationFragment")
public class GroupInvitationFragment extends TitleBarFragment implements ImagePicker.ResultCallback, ImagePicker.PickCallback {
    private TextView nameView;
    private ImageView iconView;
    private View editView;
    private ImageView iconScanView;
    /**
     * Set in onActivityCreated from the role name and group names; used as the share text.
     */
    private String shareTitle;
    /**
     * Built by buildInviteUrl; encoded into the QR code and used as both the link and the image
     * URL of a share.
     */
    private String shareUrl;

    private ImagePicker imagePicker;
    /**
     * Seeded with the group's logo, replaced by an uploaded file id in onResult; when sharing, it
     * is preferred over the group's own logo.
     */
    private String coverFileId;
    protected SocialShare shareHelper;
    private Button shareView;
    private View shareButtonView;
    private View qrcodeInfoView;
    /**
     * Stays null if onActivityCreated finds no record, in which case shareInvitation and the icon
     * click do nothing.
     */
    private ContentQueries.GroupInfo2 group;
    //群号
    @SimpleAutowire("group_number")
    String mGroupNumber;

    /**
     * Created on first use and then reused, bound to the activity current at that moment.
     */
    private SocialShare getShareHelper() {
        if (shareHelper == null) {
            shareHelper = new SocialShare(getActivity());
        }
        return shareHelper;
    }

    /**
     * Needs group to be set. The first CommCheck flag that is on picks the page: group feature,
     * then chat feature, then special account, else the default path. If both the group and chat
     * flags are on, the cmcc.html template wins because of the else-if chain. The %n$s slots are
     * then filled by position through ApiUrls.formatUrl.
     */
    private void buildInviteUrl() {
        final ContentQueries.GroupInfo2 groupInfo = group;
        final String type = groupInfo.getType();
        UserInfo userInfo = UserInfo.getInstance();
        String departmentName = userInfo.getDepartmentName();
        String roleName = userInfo.getRoleName();
        if ("5".equals(type)) {
            String forMart = "/weixin/#/weChatInvite?schoolId=%1$s&avatar=%2$s&userName=%3$s&schoolName=%4$s&action=schoolInvite";
            if (CommCheck.isGroupFeatureOn()) {
                forMart = "/weixin/cmcc.html#/weChatInvite?schoolId=%1$s&avatar=%2$s&userName=%3$s&schoolName=%4$s&action=schoolInvite";
            } else if (CommCheck.isChatFeatureOn()) {
                forMart = "/weixin/lydz.html#/weChatInvite?schoolId=%1$s&avatar=%2$s&userName=%3$s&schoolName=%4$s&action=schoolInvite";
            } else if (CommCheck.isSpecialAccount()) {
                forMart = "/weixin/classTrees.html#/weChatInvite?schoolId=%1$s&avatar=%2$s&userName=%3$s&schoolName=%4$s&action=schoolInvite";
            }
            // schoolId takes the parent id and avatar takes the logo, both inserted unchanged; the
            // role name and group name go through StringUtils.encode.
            shareUrl = ApiUrls.formatUrl(forMart,
                    groupInfo.getPId(), groupInfo.getLogo(),
                    StringUtils.encode(roleName),
                    StringUtils.encode(groupInfo.getName()));
        } else {
            String forMart = "/weixin/#/weChatInvite?groupId=%1$s&avatar=%2$s&userName=%3$s&schoolName=%4$s&groupName=%5$s&action=groupInvite";
            if (CommCheck.isGroupFeatureOn()) {
                forMart = "/weixin/cmcc.html#/weChatInvite?groupId=%1$s&avatar=%2$s&userName=%3$s&schoolName=%4$s&groupName=%5$s&action=groupInvite";
            } else if (CommCheck.isChatFeatureOn()) {
                forMart = "/weixin/lydz.html#/weChatInvite?groupId=%1$s&avatar=%2$s&userName=%3$s&schoolName=%4$s&groupName=%5$s&action=groupInvite";
            } else if (CommCheck.isSpecialAccount()) {
                forMart = "/weixin/classTrees.html#/weChatInvite?groupId=%1$s&avatar=%2$s&userName=%3$s&schoolName=%4$s&groupName=%5$s&action=groupInvite";
            }
            // groupId comes from the injected mGroupNumber, not from groupInfo; the SN fills the
            // schoolName slot and the group's name fills groupName.
            shareUrl = ApiUrls.formatUrl(forMart, mGroupNumber,
                    groupInfo.getLogo(),
                    StringUtils.encode(roleName),
                    StringUtils.encode(groupInfo.getSN()),
                    StringUtils.encode(groupInfo.getName()));
        }
    }

    /**
     * Title comes from a resource, text from shareTitle, and link from shareUrl. If a logo exists,
     * it is downloaded and attached before sharing; otherwise, or if the download fails, the path
     * from Utility.getShareImagePath is attached instead.
     */
    private void shareInvitation() {
        if (group == null) {
            return;
        }
        String title = getString(R.string.invitation_title);
        final SocialShare.ShareContent content = new SocialShare.ShareContent();
        if (!StringUtils.isEmpty(title)) {
            content.setTitle(title);
        }
        if (!StringUtils.isEmpty(shareTitle)) {
            content.setText(shareTitle);
        }
        final String type = group.getType();

        String imageUrl = shareUrl;
        content.setUrl(imageUrl);
        content.setImageUrl(imageUrl);

        // The freshly uploaded cover takes priority over the logo stored on the group.
        String logo = StringUtils.isEmpty(coverFileId) ? group.getLogo() : coverFileId;
        if (StringUtils.isNotEmpty(logo)) {
            // Both subscriber callbacks dismiss this progress, so it closes on success and on
            // error alike.
            showLoadingRes(R.string.please_wait);
            // Observable.just evaluates its argument at once, so ImageLoader.downloadFile starts
            // on the calling thread. Only the blocking future.get() in flatMap runs on the io
            // scheduler.
            addDisposable(io.reactivex.Observable.just(ImageLoader.downloadFile(getActivity(), logo))
                    .flatMap(new io.reactivex.functions.Function<com.bumptech.glide.request.FutureTarget<File>, io.reactivex.ObservableSource<File>>() {
                        @Override
                        public io.reactivex.ObservableSource<File> apply(com.bumptech.glide.request.FutureTarget<File> future) {
                            try {
                                // Blocks until Glide finishes the download; any failure is
                                // rethrown so it reaches the error consumer.
                                return io.reactivex.Observable.just(future.get());
                            } catch (Throwable throwable) {
                                throw sneakyThrow(throwable);
                            }
                        }

                        // rethrows checked exceptions that apply() does not declare
                        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                            // T is erased, so this cast never fails; the original throwable
                            // propagates unwrapped.
                            throw (T) thrown;
                        }
                    }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(new io.reactivex.functions.Consumer<File>() {
                        @Override
                        public void accept(File file) {
                            // Progress is dismissed before the isAdded check, so it is closed even
                            // when the fragment has been detached.
                            dismissProgress();
                            if (!isAdded()) {
                                return;
                            }

                            content.setImagePath(file.getPath());
                            getShareHelper().share(getActivity(), content, null);
                        }
                    }, new io.reactivex.functions.Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            dismissProgress();
                            if (!isAdded()) {
                                return;
                            }

                            // On a failed download, the same fallback image as the no-logo path is
                            // used, so the share still goes ahead.
                            content.setImagePath(Utility.getShareImagePath(getActivity(),
                                    "url"));
                            getShareHelper().share(getActivity(), content, null);
                        }
                    }));
            // Returns here because the share happens later in a subscriber; falling through would
            // share twice.
            return;
        }

        content.setImagePath(Utility.getShareImagePath(getActivity(), "url"));
        getShareHelper().share(getActivity(), content, null);
    }

    /**
     * The group number is written into the intent so that SimpleAutowire can fill mGroupNumber
     * when the fragment starts.
     */
    public static Intent createIntent(Context context, String groupNumber) {
        Intent intent = TitleBarFragment.newNormalIntent(context, GroupInvitationFragment.class);
        ArgumentInjector.injectIntent(intent, GroupInvitationFragment.class, groupNumber);
        return intent;
    }

    @Override
    public void onPicked(ImagePicker imagePicker, String filePath) {
        // Hands the picked file to the picker for checking and upload; the outcome comes back
        // through onResult.
        imagePicker.checkImage(filePath, R.string.uploading_cover_page, false);
    }

    @Override
    public void onResult(ImagePicker imagePicker, String fileId, Response response) {
        if (!StringUtils.isEmpty(fileId)) {
            coverFileId = fileId;
            GroupManager manager = new GroupManager(getActivity().getApplicationContext());
            manager.updateGroupLogo(Long.parseLong(this.group.getGroupId()), fileId, getCurrentUserId(), getWeakListener());
        } else {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        getImagePicker().onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onResponse(Response response) {
        // Responses with any request id other than 263 are left to the superclass.
        if (response.getRequestInfo().getRequestId() != 263) {
            super.onResponse(response);
            return;
        }
        dismissProgress();
        Object data = response.getData();
        final BaseResp baseResp = (BaseResp) data;
        // Only a BaseResp with code 1 counts as success; null data or any other code shows the
        // response message and stops.
        if (baseResp == null || baseResp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        // Reloads the cover from coverFileId, the id stored in onResult, with the type-based
        // default as the fallback.
        ImageLoader.loadCover(getActivity(), coverFileId, iconView, UIAction.getDefaultCoverRes(this.group.getType()));

        // Other screens receive the new avatar through this broadcast. If group is null the extras
        // are left out, but the broadcast is still sent.
        Intent intent = new Intent("cn.soldalix.classtree.action.EDIT_GROUP_AVATAR");
        ContentQueries.GroupInfo2 temp = group;
        if (temp != null) {
            intent.putExtra("group_number", temp.getNumber());
            intent.putExtra("file_id", coverFileId);
        }
        GroupManager.sendBroadcast2(getActivity(), intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With no group number the page closes. Otherwise the group is searched in gUri, and for
        // an education manager also in ogUri. If neither search finds it, the method returns,
        // leaving group null and the views unfilled.
        super.onActivityCreated(savedInstanceState);
        String groupNumber = mGroupNumber;
        if (StringUtils.isEmpty(groupNumber)) {
            finishCurrent();
            return;
        }

        ContentQueries.GroupInfo2 g = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        if (g == null) {
            if (UserPrefsCache.isEduManager(getActivity(), getCurrentUserId())) {
                g = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.ogUri, groupNumber, getCurrentUserId());
            }
            if (g == null) {
                return;
            }
        }
        group = g;
        final String type = g.getType();
        // Type "5" or an empty parent id uses the single-name formats. Example: type "2", parent
        // id "10" and an empty SN still fall back to the single-name formats in the else branch.
        if ("5".equals(type) || StringUtils.isEmpty(g.getPId())) {//学校
            nameView.setText(getString(R.string.group_invitation_name_single_fmt, g.getName(), StringUtils.encode(groupNumber)));
            shareTitle = getString(R.string.group_share_title_fmt, UserInfo.getInstance().getRoleName(), g.getName());
        } else {//班级 班组
            if (!StringUtils.isEmpty(g.getSN())) {
                shareTitle = getString(R.string.share_title_fmt, UserInfo.getInstance().getRoleName(), g.getSN(), g.getName());
                nameView.setText(getString(R.string.group_invitation_name_fmt, g.getSN(), g.getName(), StringUtils.encode(groupNumber)));
            } else {
                shareTitle = getString(R.string.group_share_title_fmt, UserInfo.getInstance().getRoleName(), g.getName());
                nameView.setText(getString(R.string.group_invitation_name_single_fmt, g.getName(), StringUtils.encode(groupNumber)));
            }
        }

        // Must run after group is assigned, because buildInviteUrl reads it; the QR code below
        // encodes its result.
        buildInviteUrl();

        // Edit is shown to managers of this group or to education managers.
        boolean showEdit = ContentQueries.GroupMember.isManager(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId()) || UserPrefsCache.isEduManager(getActivity(), getCurrentUserId());
        editView.setVisibility(showEdit ? View.VISIBLE : View.GONE);

        ImageLoader.loadCover(getActivity(), g.getLogo(), iconView, UIAction.getDefaultCoverRes(g.getType()));
        // Sharing and viewing use this logo until an upload replaces it.
        coverFileId = g.getLogo();
        Bitmap bitmap = QrCodeUtils.createQrCodeBitmap(getActivity(), shareUrl);
        iconScanView.setImageBitmap(bitmap);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 7001 to 7003 are forwarded to the picker; any other code is dropped without
        // calling super.
        switch (requestCode) {
            // image picker request codes
            case 7001:
            case 7002:
            case 7003:
                getImagePicker().onActivityResult(requestCode, resultCode, data);
                return;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // With no coverFileId, a bundled drawable is shown: the class cover for types "2" and
        // "22", the group cover otherwise. Saving is turned off because there is no remote image.
        if (id == R.id.icon) {
            if (group == null) {
                return;
            }
            ViewImage image = new ViewImage();
            String logo = coverFileId;
            boolean saveEnabled = true;
            final String type = group.getType();
            if (StringUtils.isEmpty(logo)) {
                int res = R.drawable.bg_default_group_cover_image;
                if ("2".equals(type) || "22".equals(type)) {
                    res = R.drawable.bg_default_class_cover_image;
                }
                image.setDrawableResId(res);
                saveEnabled = false;
            } else {
                image.setRemoteUri(logo);
            }
            ArrayList<ViewImage> images = new ArrayList<ViewImage>();
            images.add(image);
            Intent viewImageIntent = ViewImages.newIntentForImages(getActivity(), images, 0);
            ViewImages.putSaveEnabled(viewImageIntent, saveEnabled);
            startActivity(viewImageIntent);
        } else if (id == R.id.edit) {
            // The picker is only opened when Utility.checkSdcardAvailable succeeds.
            if (!Utility.checkSdcardAvailable(getActivity())) {
                return;
            }
            getImagePicker().showSheet();
        } else if (id == R.id.share_view) {
            shareInvitation();
        } else if (id == R.id.save) {
            // The share buttons are hidden while qrcodeInfoView is rendered to an image, so they
            // are left out of it, and are shown again afterwards. A toast appears only when a path
            // comes back.
            shareButtonView.setVisibility(View.GONE);
            String path = Utility.saveViewAsImage(getActivity(), qrcodeInfoView);
            if (!StringUtils.isEmpty(path)) {
                showShortToast(getString(R.string.saved_image_path, path));
            }
            shareButtonView.setVisibility(View.VISIBLE);
        } else if (id == R.id.title_right_img_btn) {
            shareInvitation();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs before onActivityCreated, which writes into nameView, editView, iconView and
        // iconScanView, so these must be bound here.
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.invitation_title);
        UIAction.setRightImageButton(view, R.drawable.ic_more, this);
        nameView = (TextView) view.findViewById(R.id.name);
        iconView = (ImageView) view.findViewById(R.id.icon);
        iconView.setOnClickListener(this);
        editView = view.findViewById(R.id.edit);
        editView.setOnClickListener(this);
        iconScanView = (ImageView) view.findViewById(R.id.icon_scan);
        shareView = (Button) view.findViewById(R.id.share_view);
        shareView.setOnClickListener(this);

        qrcodeInfoView = view.findViewById(R.id.qrcode_info_view);
        shareButtonView = view.findViewById(R.id.share_button_view);
        View saveView = view.findViewById(R.id.save);
        saveView.setOnClickListener(this);
    }

    @Override
    protected int popFragment() {
        // Layout resource that TitleBarFragment inflates for this page.
        return R.layout.group_invitation;
    }

    /**
     * The fragment is passed as the picker's context holder and as both callbacks. The 64 by 45
     * crop size is set once, when the picker is created.
     */
    public ImagePicker getImagePicker() {
        if (imagePicker == null) {
            imagePicker = new ImagePicker(getActivity(), this, this, this);
            imagePicker.setCropSize(64, 45);
        }
        return imagePicker;
    }

}
