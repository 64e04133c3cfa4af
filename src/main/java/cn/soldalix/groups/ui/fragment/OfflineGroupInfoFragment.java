/*
 * Shows a group's profile and lets the user edit parts of it: avatar, name, description, school
 * and campus, school year, group number with QR code, and managers. onCreate parses the GroupInfo
 * JSON from the arguments into fields. onViewCreated finds the views and registers a local
 * broadcast receiver. onActivityCreated binds that cached info at once, then fires request 307,
 * whose reply is bound again through bindGroupInfo. Row taps go through onClick to edit screens,
 * pickers, an image viewer or web pages. An avatar change runs onPicked, then onResult, then
 * updateGroupLogo, then onResponse case 263.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.extend.school.ui.view.EduStartSelector;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UrlHelper.ApiUrls;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.SchoolResponse.School;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ManagerAvatarsBar;
import cn.soldalix.groups.ui.view.PrefItemView;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The one instance is the click listener, both ImagePicker callbacks and the Handler callback;
 * server replies reach onResponse through a WeakRefResponseListener wrapping it.
 */
@FragmentName("OfflineGroupInfoFragment")
public class OfflineGroupInfoFragment extends BaseFragment implements View.OnClickListener,ImagePicker.PickCallback,ImagePicker.ResultCallback,Handler.Callback {
    private ImageView avatarView;
    private TextView groupNameKey;
    private TextView groupNumberKey;
    private TextView groupIdView;

    private TextView groupNameView;
    private TextView groupDescView;
    private TextView groupEduDateView;
    private TextView campusNameView;
    private ManagerAvatarsBar managerAvatars;

    private PrefItemView userAvatarItem;
    private PrefItemView campusItem;

    private View eduDateLayout;

    private View managersLayout;
    private View groupImageLayout;

    private ImageView groupQrCode;
    private ImageView groupNumberArrow;

    private Button homePageButton;

    /**
     * 显示学段的View;
     */
    private EduStartSelector eduSelector;
    private ImageView eduDateArrow;

    private String groupType;
    /**
     * Holds String.valueOf(GroupInfo.getId()), which onResult parses back with Long.parseLong;
     * groupNumber below holds GroupInfo.getGroupId() instead, and most requests and intents take
     * both.
     */
    private String groupId;
    private String groupNumber;
    private String groupAvatar;
    /**
     * Set to an empty string rather than null when the group has no parent, so the campus branch
     * of onClick can test it with StringUtils.isEmpty.
     */
    private String parentId;
    /**
     * True only when onCreate parsed the arguments; it gates the edit arrows in bindGroupInfo and
     * the clickable campus and year rows in applyGroupType.
     */
    private boolean loaded;
    /**
     * Filled from GroupInfo.getSchoolName(); onClick treats an empty value, together with an empty
     * authStatus, as school info not yet filled in.
     */
    private String campusId;
    /**
     * Created lazily by popFragment and cancelled and dropped in onDestroyView, so it lives no
     * longer than the view.
     */
    private ImagePicker avatarPicker;
    //认证状态
    private String authStatus;
    /**
     * Last School chosen through request code 5; it only changes the campus text shown here.
     */
    private School campusInfo;
    private String groupJson;
    private GroupInfo groupInfo;
    /**
     * Keeps the id from onResult until the 263 reply, which then shows it and puts it in the
     * broadcast.
     */
    private String uploadedFileId;
    private View settingItem;
    private UIAction.CommonReceiver commonReceiver;
    private View groupNumberView;

    /**
     * Uses the same application-context LocalBroadcastManager that finishActivity registered with;
     * nulling the field makes repeat calls do nothing and lets a later finishActivity register
     * again.
     */
    private void unregisterCommonReceiver() {
        if (commonReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .unregisterReceiver(commonReceiver);
            commonReceiver = null;
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_offline_group_info, container, false);
    }

    /**
     * Hands the chosen file to the picker with the uploading text; the picker reports back to
     * onResult with a file id, or with an empty id and the failed response.
     */
    @Override
    public void onPicked(ImagePicker imagePicker, String picFilePath) {
        imagePicker.checkImage(picFilePath, R.string.uploading_cover_page, false);
    }

    /**
     * A non-empty file id is kept and sent as the new logo, with the reply arriving as request
     * 263; an empty id ends the progress display and shows the response message instead.
     */
    @Override
    public void onResult(ImagePicker imagePicker, String fileId, Response response) {
        if (!StringUtils.isEmpty(fileId)) {
            uploadedFileId = fileId;
            ensureHandler();
            GroupManager groupManager = new GroupManager(getActivity());
            groupManager.updateGroupLogo(Long.parseLong(groupId), uploadedFileId, getCurrentUserId(), new WeakRefResponseListener(this));
        } else {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        popFragment().onPermissionsGranted(requestCode, perms);
    }

    /**
     * The listener holds this fragment weakly and a reply can arrive after it is detached, so
     * replies are dropped when it is no longer added.
     */
    @Override
    public void onResponse(Response response) {
        if (!isAdded()) return;

        switch (response.getRequestInfo().getRequestId()) {
            case 263://更新群头像
                dismissProgress();
                BaseResp resp = (BaseResp) response.getData();
                // Only code 1 counts as success; the avatar view is then reloaded from the
                // uploaded id instead of being fetched again.
                if (resp != null && resp.getCode() == 1) {
                    loadGroupAvatar(uploadedFileId);
                    //广播更改头像状态
                    Intent intent = new Intent("cn.soldalix.classtree.action.EDIT_GROUP_AVATAR");
                    // The extras are added only when groupInfo is set, but the broadcast is sent
                    // either way.
                    if (groupInfo != null) {
                        intent.putExtra("group_number", groupInfo.getGroupId());
                        intent.putExtra("file_id", uploadedFileId);
                    }
                    GroupManager.sendBroadcast2(getActivity(), intent);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            // Reply to requestGroupInfo. A null body, a code other than 1 or a missing group
            // returns quietly, so the values bound earlier stay on screen.
            case 307:
                Object data = response.getData();
                if (data == null) {
                    return;
                }
                GroupResp resp1 = (GroupResp) data;
                if (resp1.getCode() != 1) {
                    return;
                }
                GroupInfo group = resp1.getGroup();
                if (group == null) {
                    return;
                }
                bindGroupInfo(group);
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    /**
     * Message 0x01 matches the 1 handed to CommonReceiver in finishActivity, so an edit-name
     * broadcast leads to a fresh group fetch. Returning false leaves the message unconsumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) return false;

        switch (msg.what) {
            case 0x01:
                requestGroupInfo();
                break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binds the copy parsed from the arguments first so the screen fills at once; the 307
        // reply then overwrites it. bindGroupInfo returns early on null.
        bindGroupInfo(groupInfo);
        requestGroupInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) return;

        // Codes 7001 to 7003 go to the picker, which started those activities, as do
        // onPermissionsDenied and the avatar sheet.
        switch (requestCode) {
            case 7001:
            case 7002:
            case 7003:
                popFragment().onActivityResult(requestCode, resultCode, data);
                break;
            // Result of the campus chooser: the text extra is parsed into a School. Empty text, a
            // failed parse or the same id as the current campus leaves everything as it was.
            // Example: current id "12" and picked id "12" returns early.
            case 5:
                String text = data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) return;
                School info = School.parse(text);
                if (info == null) return;
                if (campusInfo != null && campusInfo.getId() != null && campusInfo.getId().equals(info.getId())) return;

                campusInfo = info;
                // Shows the school name, two spaces, then the campus name wrapped in safeText.
                campusNameView.setText(campusInfo.getName() + "  " + StringUtils.safeText(campusInfo.getCampusName()));
                break;
            // Result of the fill-school-info screen started with code 7; the group is fetched
            // again whatever the result code. No case in onResponse matches request id 265, so the
            // reply goes to super.onResponse.
            case 0x07:
                ensureHandler();
                GroupManager groupManager = new GroupManager(getActivity().getApplicationContext());
                groupManager.findGroupById(265, groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The back button leaves the screen. Any other tap except the year row closes an open year
        // selector before the tap is handled below.
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id != R.id.edu_date_layout && eduSelector != null){
            //如果点击时学段选择已经展示则隐藏
            eduSelector.hide();
        }

        // These locals collect what the chosen row needs. A non-null field marks a text edit,
        // which is started for result code 2 with the EditSingleText extras; any other intent is
        // started plainly.
        Intent intent = null;
        String field = null;
        String value = null;
        int inputType = 0;
        String hintText = null;
        String hint = null;
        int maxLength = 0;
        // Group name: hint and hintText share one string and input is capped at 16 characters. The
        // label text is reused as the field name.
        if (id == R.id.group_name_layout) {
            if (groupNameView == null) {
                return;
            }
            value = groupNameView.getText().toString();
            intent = NormalActivity.editGroupInfo(getActivity(), 0, groupId, groupNumber);
            field = groupNameKey.getText().toString();
            hintText = getString(R.string.hint_input_what, field);
            hint = hintText;
            inputType = 1;
            maxLength = 16;
        } else if (id == R.id.group_desc_layout) {
            if (groupDescView == null) {
                return;
            }
            value = groupDescView.getText().toString();
            intent = NormalActivity.editGroupInfo(getActivity(), 1, groupId, groupNumber);
            field = getString(R.string.group_info_group_desc);
            hintText = getString(R.string.hint_input_what, field);
            inputType = 3;
            maxLength = 100;
        } else if (id == R.id.managers_layout) {
            //进入群管理人设置页面
            if (groupId == null || groupNumber == null) {
                return;
            }
            intent = NormalActivity.groupManagers(getActivity(), groupId, groupNumber, groupNameView.getText().toString(), groupType);
            intent.putExtra("group_role", "1");
        } else if (id == R.id.avatar) {
            // With no remote avatar the viewer gets a bundled drawable, the class cover for types
            // "2" and "22" and the group cover otherwise, and saving is turned off, since only a
            // remote image can be saved.
            boolean canSave = true;
            ViewImage vi = new ViewImage();
            if (StringUtils.isEmpty(groupAvatar)) {
                vi.setDrawableResId("2".equals(groupType) || "22".equals(groupType) ? R.drawable.bg_default_class_cover_image
                        : R.drawable.bg_default_group_cover_image);
                canSave = false;
            } else {
                vi.setRemoteUri(groupAvatar);
            }
            ArrayList<ViewImage> images = new ArrayList<>();
            images.add(vi);
            intent = ViewImages.newIntentForImages(getActivity(), images, 0);
            ViewImages.putSaveEnabled(intent, canSave);
        } else if (id == R.id.user_avatar) {
            // The avatar row opens the picker's sheet only when the SD card is available. It
            // returns, because no intent is built here.
            if (!Utility.checkSdcardAvailable((Context) getActivity())) {
                return;
            }
            popFragment().showSheet();
            return;
        } else if (id == R.id.edu_date_layout) {
            //强制显示学段选择器
            if (eduSelector != null) {
                eduSelector.show();
            }
            return;
        } else if (id == R.id.campus_layout) {
            if (StringUtils.isEmpty(groupNumber)) return;
            // With neither an auth status nor a school, the fill-school-info screen opens for
            // result 7; its last flag is 0 only for type "2". Otherwise the campus chooser opens
            // when authStatus is "2" or a parent id exists, and any other state does nothing.
            if (StringUtils.isEmpty(authStatus) && StringUtils.isEmpty(campusId)) {
                // 未填写学校信息，则填写学校信息
                boolean isSchool = !"2".equals(groupType);
                startActivityForResult(NormalActivity.fillSchoolInfo(getActivity(), groupId, groupNumber, groupNameView.getText().toString(), isSchool ? 1 : 0), 7);
            } else if ("2".equals(authStatus) || !StringUtils.isEmpty(parentId)) {
                intent = NormalActivity.selectCampus(getActivity(), parentId, campusId);
            }
        } else if (id == R.id.send_word_layout) {//群发消息
            intent = NormalActivity.sendGroupMessage(getActivity(), groupId, groupNumber, groupNameView.getText().toString());
        } else if (id == R.id.group_image_layout) {//群相册
            if (groupId == null || groupNumber == null) {
                return;
            }
            // Opens the yearbook web page with the group's ids, name and type attached, yearbook
            // mode on and display model "1".
            String url = ApiUrls.buildUrl(ApiUrls.yearbookUrl);
            intent = ViewWebPage.newIntent(getActivity(), groupNameView.getText().toString(), url);
            ViewWebPage.putGroupInfo(intent, groupId, groupNumber, groupNameView.getText().toString(), groupType, "1172");
            ViewWebPage.putYearBook(intent, true);
            ViewWebPage.putDisplayModel(intent, "1");
        } else if (id == R.id.group_number_view){
            // This row only has a listener while the group has a QR code; see
            // updateQrCodeVisibility.
            intent = NormalActivity.groupQrCode(getActivity(), groupNumber, ClassTreeContract.GUris.ogUri);
        }else if (id == R.id.setting_item){
            if (groupId == null || groupNumber == null) {
                return;
            }
            intent = NormalActivity.groupSettings(getActivity(), groupId, groupNumber, groupNameView.getText().toString(), groupType);
        } else if (id == R.id.home_page) {
            // Uses the trimmed name, adds the avatar only when one is set, and marks the group as
            // online.
            intent = NormalActivity.groupHomePage(getActivity(), groupId, groupNumber, groupNameView.getText().toString().trim(), groupType);
            if (!StringUtils.isEmpty(groupAvatar)) {
                intent.putExtra("group_avatar", groupAvatar);
            }
            intent.putExtra("group_online", true);
        }

        if (intent != null) {
            if (field != null) {
                EditSingleText.putTextExtras(intent, field, value, hintText, 0, hint, inputType, true, maxLength);
                startActivityForResult(intent, 2);
            } else {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty JSON argument or one that fails to parse closes the screen; loaded then stays
        // false. parentId becomes "" when the group has none.
        Bundle args = getArguments();
        groupJson = args.getString("json");
        if (StringUtils.isEmpty(groupJson)) {
            finishCurrent();
        }else{
            groupInfo = GroupInfo.fromJson(groupJson);
            if (groupInfo == null){
                finishCurrent();
                return;
            }
            groupType = groupInfo.getType();
            groupId = String.valueOf(groupInfo.getId());
            groupNumber = groupInfo.getGroupId();
            parentId = groupInfo.getParentId() == null ? "" : String.valueOf(groupInfo.getParentId());
            campusId = groupInfo.getSchoolName();
            loaded = true;
        }
    }

    /**
     * Picker, manager bar and receiver all belong to this view's lifetime; popFragment and
     * onViewCreated create them again for the next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (avatarPicker != null) {
            avatarPicker.cancel();
            avatarPicker = null;
        }

        if (managerAvatars != null){//销毁管理员
            managerAvatars.release();
        }
        unregisterCommonReceiver();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses groupInfo from onCreate directly, so it relies on the arguments having parsed.
        UIAction.setTitleText(this, StringUtils.safeText(groupInfo.getName()));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        avatarView = (ImageView) view.findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);
        userAvatarItem = (PrefItemView) view.findViewById(R.id.user_avatar);
        // The avatar image sits inside the avatar row as its value view: tapping the image opens
        // the viewer, tapping the rest of the row opens the picker sheet.
        userAvatarItem.setValueView(avatarView);
        userAvatarItem.setArrowVisible(false);
        userAvatarItem.setOnClickListener(this);

        groupNameKey = (TextView) view.findViewById(R.id.group_name_key);
        groupNumberKey = (TextView) view.findViewById(R.id.group_number_key);
        groupIdView = (TextView) view.findViewById(R.id.group_id);

        groupNameView = (TextView) view.findViewById(R.id.group_name);
        groupDescView = (TextView) view.findViewById(R.id.group_desc);
        campusNameView = (TextView) view.findViewById(R.id.campus_name);
        groupEduDateView = (TextView) view.findViewById(R.id.group_edu_date);
        managersLayout = view.findViewById(R.id.managers_layout);
        managersLayout.setOnClickListener(this);
        settingItem = view.findViewById(R.id.setting_item);
        // The settings row and the year arrow start hidden; later code decides whether the year
        // arrow shows.
        settingItem.setVisibility(View.GONE);
        settingItem.setOnClickListener(this);
        managerAvatars = (ManagerAvatarsBar) view.findViewById(R.id.manager_avatars);
        groupImageLayout = view.findViewById(R.id.group_image_layout);
        groupImageLayout.setOnClickListener(this);
        groupNumberView = view.findViewById(R.id.group_number_view);
        groupQrCode = (ImageView) view.findViewById(R.id.group_q_code);
        groupNumberArrow = (ImageView) view.findViewById(R.id.group_number_arrow);
        eduSelector = (EduStartSelector) view.findViewById(R.id.edu_selector);
        eduDateLayout = view.findViewById(R.id.edu_date_layout);
        eduDateArrow = (ImageView) view.findViewById(R.id.edu_date_arrow);
        eduDateArrow.setVisibility(View.GONE);

        campusItem = (PrefItemView) view.findViewById(R.id.campus_layout);
        campusItem.setValueView(campusNameView);
        // The campus arrow starts hidden until applyGroupType decides whether the row can be
        // tapped.
        campusItem.setArrowVisible(false);

        // Registers the edit-name receiver; calling it again while commonReceiver is set does
        // nothing.
        finishActivity();

        // bindGroupInfo changes this button without a null check, so it must be found here before
        // onActivityCreated binds.
        homePageButton = (Button) view.findViewById(R.id.home_page);
        homePageButton.setOnClickListener(this);
    }

    /**
     * Re-derives the same fields as onCreate, so data from a 307 reply replaces what came from the
     * arguments. It is called once from onActivityCreated and again on each 307 reply.
     */
    private void bindGroupInfo(GroupInfo info) {
        if (info == null) {
            return ;
        }
        UIAction.setTitleText(this, StringUtils.safeText(info.getName()));
        groupInfo = info;
        groupType = groupInfo.getType();
        groupId = String.valueOf(groupInfo.getId());
        groupNumber = groupInfo.getGroupId();

        parentId = groupInfo.getParentId() == null ? "" : String.valueOf(groupInfo.getParentId());
        campusId = groupInfo.getSchoolName();

        // The home page button shows only for types "2" and "1", each with its own title, and is
        // hidden for every other type.
        if ("2".equals(groupType)) {//班级
            homePageButton.setText(R.string.class_home_page_title);
            homePageButton.setVisibility(View.VISIBLE);
        }else if ("1".equals(groupType)){//部门
            homePageButton.setText(R.string.department_home_page_title);
            homePageButton.setVisibility(View.VISIBLE);
        }else{
            homePageButton.setVisibility(View.GONE);
        }

        // groupType is set above before this call, which needs it to choose the default cover.
        loadGroupAvatar(groupInfo.getLogo());
        String groupName = StringUtils.safeText(groupInfo.getName());
        groupNameView.setText(groupName);
        groupDescView.setText(StringUtils.safeText(groupInfo.getDescription()));
        authStatus = groupInfo.getIdentify();
        // Auth status "1" or "3" empties the campus text. applyGroupType then sees the empty text;
        // for example, with type "1", status "1" and loaded true it shows auth_wait_title on a row
        // that can't be tapped.
        if ("1".equals(authStatus) || "3".equals(authStatus)) {
            //已有认证状态时不显示学校
            campusNameView.setText("");

        } else {
            // School and campus are joined by one space when a campus exists. Example: school "A"
            // with campus "East" gives "A East"; an empty campus gives just "A".
            String schoolName = groupInfo.getSchoolName();
            String campus = groupInfo.getCampus();
            String campusText = campus;
            //学校名称及校区
            if (!StringUtils.isEmpty(campus)) {
                campusText = String.format("%s %s", StringUtils.safeText(schoolName), campus);
            } else {
                campusText = StringUtils.safeText(schoolName);
            }
            campusNameView.setText(campusText);
        }
        groupEduDateView.setText(StringUtils.safeText(groupInfo.getYear()));
        groupIdView.setText(StringUtils.safeText(groupNumber));

        // Must run after the campus and year texts are set, because applyGroupType branches on
        // whether they are empty.
        applyGroupType(groupInfo.getType());
        updateQrCodeVisibility(groupInfo.getQrcode());

        // Manager avatars are requested again on every bind, so the initial bind and the 307 reply
        // each ask once.
        if (managerAvatars != null) {
            managerAvatars.requestManagers(groupNumber, getCurrentUserId());
        }

        if (loaded) {
            enableEditArrows();
        }
    }

    /**
     * The parameter is used for the description view too. Widening the right margin makes room for
     * the sibling with id arrow in the same parent, which is then shown. The layout params must be
     * MarginLayoutParams, or the cast fails.
     */
    private void showArrow(View groupNameView) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) groupNameView.getLayoutParams();
        layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.pref_item_arrow_value_margin_right);
        groupNameView.setLayoutParams(layoutParams);

        ((ViewGroup) groupNameView.getParent()).findViewById(R.id.arrow).setVisibility(View.VISIBLE);
    }

    private void updateQrCodeVisibility(String qrcode) {
        // With no QR code the icon and arrow are hidden and the number row loses its listener, so
        // the group_number_view branch of onClick can't fire.
        if (StringUtils.isEmpty(qrcode)) {
            groupQrCode.setVisibility(View.GONE);
            groupNumberArrow.setVisibility(View.GONE);
            groupNumberView.setOnClickListener(null);
        } else {
            groupQrCode.setVisibility(View.VISIBLE);
            groupNumberArrow.setVisibility(View.VISIBLE);
            groupNumberView.setOnClickListener(this);
        }
    }

    /**
     * Sets labels and row visibility for types "1"/"19", "2" and "22"/"23"; any other type leaves
     * the views as they are. The campus row's tap and arrow depend on the campus text, loaded and
     * authStatus.
     */
    private void applyGroupType(String type) {
        groupType = type;
        if ("1".equals(groupType) || "19".equals(groupType)) {//部门群
            groupNameKey.setText(R.string.group_info_group_name);
            groupNumberKey.setText(R.string.group_number);

            eduDateLayout.setVisibility(View.GONE);

            if("19".equals(type)) {
                campusItem.setVisibility(View.GONE);
            }else{
                campusItem.setVisibility(View.VISIBLE);
            }
            //未填写学校时显示认证状态
            if (StringUtils.isEmpty(campusNameView.getText().toString()) && loaded) {
                if (StringUtils.isEmpty(authStatus)) {
                    campusNameView.setText(getString(R.string.auth_title));
                    campusItem.setOnClickListener(this);
                    campusItem.setArrowVisible(true);
                } else if ("1".equals(authStatus)) {
                    campusNameView.setText(getString(R.string.auth_wait_title));
                    campusItem.setClickable(false);
                    campusItem.setArrowVisible(false);
                    return ;
                } else {
                    return ;
                }
            } else if (StringUtils.isEmpty(campusNameView.getText().toString())){
                if (StringUtils.isEmpty(authStatus)) {
                    campusNameView.setText(getString(R.string.auth_title));
                } else if ("1".equals(authStatus)) {
                    campusNameView.setText(getString(R.string.auth_wait_title));
                } else {
                    return ;
                }
                campusItem.setClickable(false);
                campusItem.setArrowVisible(false);
            } else {
                campusItem.setOnClickListener(this);
                campusItem.setArrowVisible(true);
            }
        } else if ("2".equals(groupType)) {//班级群
            groupNameKey.setText(R.string.class_info_group_name);
            groupNumberKey.setText(R.string.group_info_group_id);

            if (CommCheck.isSpecialAccount()) {
                eduDateLayout.setVisibility(View.GONE);
            } else {
                eduDateLayout.setVisibility(View.VISIBLE);
            }
            campusItem.setVisibility(View.VISIBLE);
            // Computed before the campus branches but used only by the year row below.
            boolean belongThering = GroupManager.hasGroupForUser(getActivity(), getCurrentUserId());
            if (StringUtils.isEmpty(campusNameView.getText().toString()) && loaded) {
                if (StringUtils.isEmpty(authStatus)) {
                    campusNameView.setText(getString(R.string.auth_title));
                    campusItem.setOnClickListener(this);
                    campusItem.setArrowVisible(true);
                } else if ("1".equals(authStatus)) {
                    campusNameView.setText(getString(R.string.auth_wait_title));
                    campusItem.setClickable(false);
                    campusItem.setArrowVisible(false);
                }
            } else if (!StringUtils.isEmpty(campusNameView.getText().toString())) {
                campusItem.setOnClickListener(this);
                campusItem.setArrowVisible(true);
            } else {
                if (StringUtils.isEmpty(authStatus)) {
                    campusNameView.setText(getString(R.string.auth_title));
                    campusItem.setClickable(false);
                    campusItem.setArrowVisible(false);
                } else if ("1".equals(authStatus)) {
                    campusNameView.setText(getString(R.string.auth_wait_title));
                    campusItem.setClickable(false);
                    campusItem.setArrowVisible(false);
                }
            }

            //年级未设置且用户属于该班级时允许点击选择年级
            if (StringUtils.isEmpty(groupEduDateView.getText().toString()) && loaded && belongThering) {
                eduDateLayout.setOnClickListener(this);
                eduDateArrow.setVisibility(View.VISIBLE);
            } else {
                eduDateLayout.setClickable(false);
                eduDateArrow.setVisibility(View.GONE);
            }
        } else if ("22".equals(groupType)||"23".equals(groupType)) {
            groupNameKey.setText(R.string.v_group_info_group_name);
            // Type "22" hides the settings, managers and campus rows and drops the number row's
            // divider; type "23" keeps the divider and makes the campus row tappable.
            if ("22".equals(groupType)){
                settingItem.setVisibility(View.GONE);
                managersLayout.setVisibility(View.GONE);
                campusItem.setVisibility(View.GONE);
                UIAction.setBackgroundKeepPadding(groupNumberView, R.drawable.bg_pref_item_divider_none);
            }else{
                UIAction.setBackgroundKeepPadding(groupNumberView, R.drawable.bg_pref_item_divider);
                campusItem.setOnClickListener(this);
                campusItem.setArrowVisible(true);
            }

            eduDateLayout.setVisibility(View.GONE);

            groupNumberKey.setText(R.string.group_number);
        }
    }

    /**
     * Stores the uri as groupAvatar, which onClick later uses for the viewer and the home page.
     * The default cover depends on groupType, so the type must be set first.
     */
    private void loadGroupAvatar(String uri) {
        groupAvatar = uri;

        int defaultImage;
        if ("2".equals(groupType) || "22".equals(groupType)) {
            defaultImage = R.drawable.ic_class_cover_small;
        } else if ("23".equals(groupType)) {
            defaultImage = R.drawable.ic_course_cover_small;
        } else {
            defaultImage = R.drawable.ic_group_cover_small;
        }
        // An empty uri or unmounted external storage shows the default at once. Cancelling any
        // pending load keeps a late result from replacing it.
        if (StringUtils.isEmpty(uri) || !FileUtil.isExternalStorageMounted()) {
            ImageLoaderUtils.cancelDisplayTask(avatarView);
            avatarView.setImageResource(defaultImage);
        } else {
            // Loads the thumbnail URL exactly scaled into a circle and cached in memory; the
            // default cover shows while loading, for an empty uri and on failure.
            DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
            builder.resetViewBeforeLoading(true);
            builder.cacheInMemory(true);
            builder.considerExifParams(true);
            builder.imageScaleType(ImageScaleType.EXACTLY);
            builder.showImageOnLoading(defaultImage);
            builder.showImageForEmptyUri(defaultImage);
            builder.showImageOnFail(defaultImage);
            builder.postProcessor(new ImageLoaderUtils.CircleBitmapProcessor(true));

            DisplayImageOptions dio = builder.build();
            String url = ApiUrls.getThumbUrl(uri);

            ImageLoaderUtils.displayImageWithOptions(avatarView, url, dio);
        }
    }

    /**
     * Creates the picker on first use, with this fragment for all three callbacks and a crop size
     * of 64 by 45, then returns the same instance until onDestroyView drops it.
     */
    private ImagePicker popFragment() {
        if (avatarPicker == null) {
            avatarPicker = new ImagePicker(getActivity(), this, this, this);
            avatarPicker.setCropSize(64, 45);
        }
        return avatarPicker;
    }

    private void finishActivity() {
        // A Handler on this fragment carries the broadcast's message to handleMessage. The null
        // check keeps a second registration from happening while one is active.
        if (commonReceiver == null) {
            commonReceiver = new UIAction.CommonReceiver(this, new Handler(this), 1,
                    "cn.soldalix.classtree.action.EDIT_GROUP_NAME");
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.EDIT_GROUP_NAME");
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
                    commonReceiver, filter);
        }
    }

    /**
     * The 307 request id here is what selects the matching case in onResponse.
     */
    private void requestGroupInfo() {
        ensureHandler();
        GroupManager groupManager = new GroupManager(getActivity().getApplicationContext());
        groupManager.findGroupByGroupId(getCurrentUserId(), groupNumber, 307, new WeakRefResponseListener(this));
    }

    /**
     * Shows arrows on the name and description rows and sets this as the click listener on their
     * parent rows; onClick reacts to them through the ids it checks. The avatar row gets its arrow
     * too.
     */
    private void enableEditArrows() {
        showArrow(groupNameView);
        ((View) groupNameView.getParent()).setOnClickListener(this);
        showArrow(groupDescView);
        ((View) groupDescView.getParent()).setOnClickListener(this);

        userAvatarItem.setArrowVisible(true);
    }
}
