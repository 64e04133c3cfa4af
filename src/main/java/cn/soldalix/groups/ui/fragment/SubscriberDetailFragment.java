/*
 * Shows the detail page of a subscription-style group, and lets the current user subscribe or
 * unsubscribe. A manager can also edit the group's logo, name and description. When the view is
 * created, finishActivity looks for a local record of groupId. If it finds one, the page is filled
 * from that record and marked subscribed; otherwise the page is filled from the "text" JSON
 * argument and a server lookup is sent. Taps go through onClick, picker choices arrive in
 * onOptionSelected, and editor results arrive in onActivityResult. Network replies come back
 * through a WeakRefResponseListener to onResponse, which branches on the request id and shows the
 * server message when a handled request fails.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.SubscriberManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.SubscriberResp;
import cn.soldalix.groups.logic.transport.data.UserBrief;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ManagerAvatarsBar;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.PersonInfoEditView;
import cn.soldalix.groups.ui.view.PrefItemView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SubscriberDetailFragment")
public class SubscriberDetailFragment extends BaseFragment implements View.OnClickListener, OptionPicker.OnOptionSelectedListener, ImagePicker.PickCallback, ImagePicker.ResultCallback {

    private String groupNumber ;//群组号
    private String groupId ;//群id
    private String avatarUrl;
    /**
     * Upload id of a freshly picked logo; it is copied into avatarUrl only after a successful
     * reply in onResponse.
     */
    private String newAvatarUrl;
    /**
     * Holds "1" when the setting is enabled and "2" otherwise, as produced by queryPermissionFlag
     * and later overwritten by onOptionSelected.
     */
    private String memberNewState;//进新成员事件
    private String memberCommentState; //发公告事件

    /**
     * Local record of the group, set only when finishActivity finds one; the managers screen uses
     * it for title and type when groupInfo is null.
     */
    private ContentQueries.GroupInfo2 subscriber;
    /**
     * Group details from the "text" argument or the server lookup; subscribing is ignored while
     * this is still null.
     */
    private GroupInfo groupInfo;
    private String memberStatus;//身份
    private ImagePicker avatarPicker;
    /**
     * Both pickers are created on first use and destroyed and cleared in onDestroyView.
     */
    private OptionPicker exitMenu;
    private OptionPicker permissionMenu;
    /**
     * Row text and metadata key of the permission menu currently open; showPermissionMenu sets
     * them, and onOptionSelected and submitPermissionValue read them.
     */
    private TextView permissionTarget;
    private String permissionKey;
    /**
     * True only when finishActivity found a local record; it decides whether the subscribe buttons
     * open the exit picker or subscribe directly.
     */
    private boolean subscribed = false;

    private View exitView;
    private TextView exitButton;

    private View avatarItem;
    private ImageView avatarView;
    private ImageView avatarArrow;

    private View nameItem;
    private TextView nameText;
    private ImageView nameArrow;

    private TextView numberText;

    private TextView subTitleText;
    private View infoItem;
    private TextView infoText;
    private ImageView infoArrow;

    private PrefItemView campusLayout;
    private TextView campusNameText;

    private View memberNewItem;
    private TextView memberNewValue;

    private View memberCommentItem;
    private TextView memberCommentValue;
    private boolean campusPending;//身份获取中状态

    private View managersLayout;
    private ManagerAvatarsBar managerAvatars;
    private PersonInfoEditView personInfoEdit;


    /**
     * Maps the stored flag to "1" when it is missing, empty or "TRUE" in any letter case, and to
     * "2" for any other value. A group with no stored setting therefore counts as enabled, while
     * "false" gives "2".
     */
    private String queryPermissionFlag(Context context, String userId, String key, String groupNumber){
        String value = ContentQueries.MessageExt.queryValue(context, userId, key, groupNumber);
        if (StringUtils.isEmpty(value) || "TRUE".equalsIgnoreCase(value)) {
            return "1";
        }
        return "2";
    }

    /**
     * Records which row and key the menu serves, then rebuilds the options so the choice that
     * differs from the current state comes first. Current "1" lists id 1 before id 0; any other
     * state lists id 0 first. The picker is built once and reused, with its old options cleared.
     */
    private void showPermissionMenu(TextView target, String key, String permission) {
        permissionKey = key;
        permissionTarget = target;

        if (permissionMenu == null) {
            permissionMenu = new OptionPicker(getActivity());
            permissionMenu.setOnOptionSelectedListener(this);
        } else {
            permissionMenu.clearOptions();
        }

        if ("1".equals(permission)) {
            permissionMenu.addOption(1,
                    R.string.member_permission_un_arrow);
            permissionMenu.addOption(0,
                    R.string.member_permission_arrow);

        } else {
            permissionMenu.addOption(0,
                    R.string.member_permission_arrow);
            permissionMenu.addOption(1,
                    R.string.member_permission_un_arrow);
        }
        // Avoids calling show on a picker that is already on screen.
        if (!permissionMenu.isShowing()) {
            permissionMenu.show();
        }
    }

    /**
     * Fills the header rows from server or argument data and keeps memberStatus, groupNumber and
     * avatarUrl for later clicks and requests. A null info leaves the page untouched.
     */
    private void bindGroupInfo(GroupInfo info){
        if (info == null) {
            return;
        }
        memberStatus = info.getMemberStatus();
        groupNumber = info.getNumber();
        avatarUrl = info.getLogo();
        ImageLoaderUtils.displayAvatar(avatarView, avatarUrl);
        //logo
        nameText.setText(StringUtils.nullToEmpty(info.getName()));//群组标题
        numberText.setText(StringUtils.nullToEmpty(info.getNumber()));//群编号
        infoText.setText(StringUtils.nullToEmpty(info.getDescription()));//简介
        subTitleText.setText(StringUtils.nullToEmpty(info.getName()));//订阅号名称

        // Status "1" or "3" blanks the campus text. Otherwise school and campus are joined by a
        // space, so "A" and "B" give "A B". With no campus only the school is shown, and a null
        // school with campus "B" gives " B".
        if ("1".equals(memberStatus)
                || "3".equals(memberStatus)) {
            this.campusNameText.setText("");
        } else {
            String school = info.getSchoolName();
            String campus = info.getCampusName();
            String text;
            if (!StringUtils.isEmpty(campus)) {
                text = String.format("%s %s", StringUtils.nullToEmpty(school), campus);
            } else {
                text = StringUtils.nullToEmpty(school);
            }
            this.campusNameText.setText(text);
        }
    }

    private void submitPermissionValue(String value) {
        // An empty value, which happens when the chosen option id is neither 0 nor 1, sends
        // nothing.
        if (StringUtils.isEmpty(value)) {
            return;
        }
        // Looks up the stored record for this group, key and user. When one exists, its id is put
        // on the metadata so the request names that record.
        ContentQueries.MessageExt messageExt =
                ContentQueries.MessageExt.findByTypeAndEx(getActivity(), groupNumber, permissionKey, getCurrentUserId());
        GroupResp resp = new GroupResp();
        List<MetaData> metaDataList = new ArrayList<>();
        MetaData md = new MetaData();

        if (messageExt != null) {
            md.setId(messageExt.getId());
        }

        md.setGroupNumber(groupNumber);
        md.setKey(permissionKey);
        md.setObj(value);

        metaDataList.add(md);
        resp.setMetaDatas(metaDataList);

        // Sends the single metadata entry under the current user id, behind a non-cancelable
        // progress dialog; the reply reaches onResponse.
        ensureHandler();
        showProgressDialog(R.string.submitting_data, false);
        GroupManager manager = new GroupManager(getActivity().getApplicationContext());
        manager.addGroupMetaData(resp, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    /**
     * Creates the logo picker on first use, with this fragment as host and as both callbacks, and
     * returns the same instance afterwards. onDestroyView cancels and clears it, so the first call
     * after a view rebuild makes a new one.
     */
    private ImagePicker popFragment() {
        if (avatarPicker == null) {
            avatarPicker = new ImagePicker(getActivity(), this, this, this);
            avatarPicker.setCropSize(64, 45);
        }
        return avatarPicker;
    }

    /**
     * Fills the page from the local record for groupId; with an empty groupId it changes nothing.
     */
    private void finishActivity() {
        if (StringUtils.isEmpty(groupId)) {
            return;
        }
        ContentQueries.GroupInfo2 groupInfo =
                ContentQueries.GroupInfo2.query(getActivity(), ClassTreeContract.GUris.gUri, groupId, getCurrentUserId());
        // No local record: the user counts as unsubscribed, the button offers subscribing, and a
        // lookup by groupNumber is sent under request id 274, answered in onResponse. Meanwhile a
        // non-empty "text" argument fills the page straight away.
        if (groupInfo == null) {
            subscribed = false;
            exitButton.setText(R.string.subscriber_title);
            GroupManager manager = new GroupManager(getActivity().getApplicationContext());
            manager.findGroupById(274, groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
            // getArguments() is taken as non-null here, as onCreate already reads from it.
            Bundle b = getArguments();
            if (!b.containsKey("text")) {
                return;
            }
            String json = b.getString("text");
            if (StringUtils.isEmpty(json)) {
                return;
            }
            this.groupInfo = GroupInfo.fromJson(json);
            bindGroupInfo(this.groupInfo);
            personInfoEdit.bind(this, getCurrentUserId(), getCurrentUserId(), groupNumber, "9");
        } else {
            subscriber = groupInfo;
            subscribed = true;
            //公众号显示取消关注
            exitButton.setText(R.string.subscriber_cancel);
            groupNumber = groupInfo.getNumber();
            avatarUrl = groupInfo.getAvatar();
            ImageLoaderUtils.displayAvatar(avatarView, avatarUrl);
            nameText.setText(StringUtils.nullToEmpty(groupInfo.getName()));//群组标题
            numberText.setText(StringUtils.nullToEmpty(groupInfo.getNumber()));//群编号
            subTitleText.setText(StringUtils.nullToEmpty(groupInfo.getName()));//公众号名称
            infoText.setText(StringUtils.nullToEmpty(groupInfo.getDescription()));//订阅号简介
            ContentQueries.GroupMember gm =
                    ContentQueries.GroupMember.query(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
            // Only a member row whose role is "1" counts as manager; only then do the avatar, name
            // and description rows show arrows and take clicks. For other users these rows get no
            // click listener here.
            boolean manager = (gm != null && "1".equals(gm.getRole()));
            if (manager) {
                avatarArrow.setVisibility(View.VISIBLE);
                nameArrow.setVisibility(View.VISIBLE);
                infoArrow.setVisibility(View.VISIBLE);
                avatarItem.setOnClickListener(this);
                nameItem.setOnClickListener(this);
                infoItem.setOnClickListener(this);
            } else {
                avatarArrow.setVisibility(View.GONE);
                nameArrow.setVisibility(View.GONE);
                infoArrow.setVisibility(View.GONE);
            }

            // Both permission rows take clicks for every subscribed user, whether or not that user
            // manages the group.
            memberNewItem.setOnClickListener(this);
            memberCommentItem.setOnClickListener(this);

            // Each row shows the enabled text for "1" and the disabled text for "2"; a missing
            // flag reads as "1".
            memberNewState = queryPermissionFlag(getActivity(), getCurrentUserId(), "m_group_is_new", groupNumber);
            if ("1".equals(memberNewState)) {
                memberNewValue.setText(R.string.member_permission_arrow);
            } else {
                memberNewValue.setText(R.string.member_permission_un_arrow);
            }

            memberCommentState = queryPermissionFlag(getActivity(), getCurrentUserId(), "m_group_is_review", groupNumber);
            if ("1".equals(memberCommentState)) {
                memberCommentValue.setText(R.string.member_permission_arrow);
            } else {
                memberCommentValue.setText(R.string.member_permission_un_arrow);
            }
            if (managerAvatars != null) {
                managerAvatars.loadManagers(groupNumber, getCurrentUserId());
            }
            personInfoEdit.bind(this, getCurrentUserId(), getCurrentUserId(), groupNumber, "9");

            // Same campus rule as bindGroupInfo, applied to the local record.
            memberStatus = groupInfo.getMemberStatus();
            if ("1".equals(memberStatus)
                    || "3".equals(memberStatus)) {
                this.campusNameText.setText("");
            } else {
                String school = groupInfo.getSchoolName();
                String campus = groupInfo.getCampusName();
                String text;
                if (!StringUtils.isEmpty(campus)) {
                    text = String.format("%s %s", StringUtils.nullToEmpty(school), campus);
                } else {
                    text = StringUtils.nullToEmpty(school);
                }
                this.campusNameText.setText(text);
            }
        }
    }

    /**
     * Chooses the campus row text and whether the row can be tapped. With text present, the row
     * takes clicks and shows its arrow. With empty text and campusPending false: an empty
     * memberStatus clears the row, status "1" shows the waiting text, and either way the row
     * becomes non-clickable with no arrow. Any other status returns early and leaves the row as it
     * was. With empty text and campusPending true, only status "1" changes the row, to the waiting
     * text with the arrow hidden.
     */
    private void updateCampusState() {
        if (StringUtils.isEmpty(campusNameText.getText().toString()) && campusPending) {
            if (StringUtils.isEmpty(memberStatus)) {
                campusNameText.setText("");
                return;
            }
            if (!"1".equals(memberStatus)) {
                return;
            }
            campusNameText.setText(R.string.auth_wait_title);
        } else {
            if (!StringUtils.isEmpty(campusNameText.getText().toString())) {
                campusLayout.setOnClickListener(this);
                campusLayout.setArrowVisible(true);
                return;
            }
            if (StringUtils.isEmpty(memberStatus)) {
                campusNameText.setText("");
            } else {
                if (!"1".equals(memberStatus)) {
                    return;
                }
                campusNameText.setText(R.string.auth_wait_title);
            }

            campusLayout.setClickable(false);
        }
        campusLayout.setArrowVisible(false);
    }

    /**
     * Builds the exit picker once, with option 0 to cancel the subscription and option 1 to
     * dismiss, and does nothing while it is already showing.
     */
    private void showExitMenu() {
        if (exitMenu != null && exitMenu.isShowing()) {
            return;
        }
        if (exitMenu == null) {
            exitMenu = new OptionPicker(getActivity());
            exitMenu.setOnOptionSelectedListener(this);
            exitMenu.addOption(0, R.string.subscriber_cancel);
            exitMenu.addOption(1, R.string.cancel);
        }
        exitMenu.show();
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subscriber_detail, container, false);
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem optionItem) {
        if (exitMenu == picker) {
            int type = optionItem.getId();
            if (type == 0) {
                ensureHandler();
                SubscriberManager manager = new SubscriberManager(getActivity().getApplicationContext());
                manager.updateSubscription(groupNumber, getCurrentUserId(), "d", new WeakRefResponseListener(this));
                showProgressDialog(R.string.group_info_exiting, true);
            }
        } else if (picker == permissionMenu) {
            String value = null;
            switch (optionItem.getId()) {
                case 0:
                    permissionTarget.setText(R.string.member_permission_arrow);
                    // The state field is chosen by comparing row references, so the next menu
                    // orders its options from the state shown on screen.
                    if (permissionTarget == memberNewValue) {
                        memberNewState = "1";
                    } else if (permissionTarget == memberCommentValue) {
                        memberCommentState = "1";
                    }
                    value = "true";
                    break;

                case 1:
                    permissionTarget.setText(R.string.member_permission_un_arrow);
                    if (permissionTarget == memberNewValue) {
                        memberNewState = "2";
                    } else if (permissionTarget == memberCommentValue) {
                        memberCommentState = "2";
                    }
                    value = "false";
                    break;
            }

            submitPermissionValue(value);
        }
    }

    @Override
    public void onPicked(ImagePicker imagePicker, String uploadId) {
        imagePicker.checkImage(uploadId, R.string.uploading_avatar, false);
    }

    @Override
    public void onResult(ImagePicker imagePicker, String uploadId, Response response) {
        if (!StringUtils.isEmpty(uploadId)) {
            String userId = getCurrentUserId();
            newAvatarUrl = uploadId;
            UserBrief userBrief = new UserBrief();
            userBrief.setUserId(userId);
            userBrief.setAvatar(newAvatarUrl);
            ensureHandler();
            GroupManager manager = new GroupManager(getActivity());
            manager.updateGroupLogo(Long.parseLong(groupId),newAvatarUrl,userId,new WeakRefResponseListener(this));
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

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
        if (!isAdded()) {
            return;
        }

        switch (response.getRequestInfo().getRequestId()) {
            // Lookup sent by finishActivity: the first group in the list replaces groupInfo and
            // refills the page. An empty or missing list shows no message.
            case 274:{
                GroupResp g = (GroupResp) response.getData();
                if (g != null && g.getCode() == 1) {
                    List<GroupInfo> groups = g.getGroups();
                    if (groups == null || groups.isEmpty()) {
                        return;
                    }
                    GroupInfo groupInfo = groups.get(0);
                    this.groupInfo = groupInfo;
                    bindGroupInfo(groupInfo);
                    return;
                }
            } break;
            // On success the page shows newAvatarUrl and avatarUrl follows it, so the full-screen
            // viewer opens the new logo.
            case 263: {
                dismissProgress();
                BaseResp resp = (BaseResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    ImageLoaderUtils.displayAvatar(avatarView, newAvatarUrl);
                    avatarUrl = newAvatarUrl;
                    showShortToast(R.string.action_successful);
                    return;
                }
            } break;

            // On success the host activity finishes with an empty result Intent; on failure the
            // message is shown.
            case 3585: {
                SubscriberResp ur = (SubscriberResp) response.getData();
                if (ur != null && ur.getCode() == 1) {
                    dismissProgress();
                    Intent data = new Intent();
                    setResultAndFinish(data);
                    return;
                }
            } break;
            // Closes the progress dialog; only a failure shows a message.
            case 285: {
                dismissProgress();
                GroupResp gp = (GroupResp) response.getData();
                if(gp != null && gp.getCode() == 1){
                    return;
                }
            } break;
            default:
                return;
        }

        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        switch (requestCode) {
            case 7001:
            case 7002:
            case 7003:
                popFragment().onActivityResult(requestCode, resultCode, data);
                return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    finishActivity();
                } break;

                case 1001: {
                    if (personInfoEdit == null) {
                        return;
                    }
                    personInfoEdit.onActivityResult(requestCode, resultCode, data);
                } break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }else if(id == R.id.title_right_img_btn){
            // Subscribed users get the exit picker. Others subscribe directly with "1", which
            // needs groupInfo and does nothing until it has loaded.
            if (subscribed) {
                showExitMenu();
                return;

            }else {
                if(groupInfo == null){
                    return;
                }
                ensureHandler();
                SubscriberManager manager = new SubscriberManager(getActivity().getApplicationContext());
                manager.updateSubscription(groupInfo.getNumber(),getCurrentUserId(),"1",new WeakRefResponseListener(this));
                showProgressDialog(R.string.group_info_add, true);
            }
        } else if (id == R.id.avatar_item) {
            // The picker sheet is not opened when Utility.checkSdcardAvailable reports no storage.
            if (!Utility.checkSdcardAvailable(getActivity())) {
                return;
            }
            popFragment().showSheet();

        }else if (id == R.id.name_item) {
            if (nameText == null) {
                return;
            }
            // Opens the editor under request code 1, with the current name as the old value and
            // the same hint text passed twice; its result reloads the page in onActivityResult.
            String oldValue = nameText.getText().toString();

            Intent nextIntent = NormalActivity.createEditSubscriberInfoIntent(getActivity(), 0, groupId ,groupNumber);
            String title1 = getString(R.string.subscriber_name);
            String hintContent = getString(R.string.hint_input_what, title1);
            EditSingleText.putTextExtras(nextIntent, title1, oldValue,hintContent, 0,
                    hintContent,
                    1,
                    true, 16);
            startActivityForResult(nextIntent, 1);

        } else if (id == R.id.info_item) {
            if (infoText == null) {
                return;
            }
            // Same flow as the name editor, but for the description and with no second hint; it
            // also returns under request code 1.
            String oldValue1 = infoText.getText().toString();

            Intent nextIntent1 = NormalActivity.createEditSubscriberInfoIntent(getActivity(), 1, groupId ,groupNumber);
            String title = getString(R.string.group_info_group_desc);
            String hintContent1 = getString(R.string.hint_input_what, title);

            EditSingleText.putTextExtras(nextIntent1, title, oldValue1, hintContent1,
                    0, null,
                    3,
                    true, 100);

            startActivityForResult(nextIntent1, 1);

        } else if(id == R.id.avatar){
            // Shows the logo full screen and read-only, using the default cover drawable when
            // avatarUrl is empty.
            ViewImage source = new ViewImage();
            if(StringUtils.isEmpty(avatarUrl)){
                source.setDrawableResId(R.drawable.bg_default_subscriber_cover_image);
            }else{
                source.setRemoteUri(avatarUrl);
            }
            ArrayList<ViewImage> images = new ArrayList<>();
            images.add(source);
            Intent intent = ViewImages.newIntentForImages(getActivity(), images, 0);
            ViewImages.setReadOnly(intent, true);
            startActivity(intent);
            return;

        }else if(id == R.id.exit_view || id == R.id.exit){
            if (subscribed) {
                showExitMenu();
                return;
            } else {
                if(groupInfo == null){
                    return;
                }
                ensureHandler();
                SubscriberManager manager = new SubscriberManager(getActivity().getApplicationContext());
                manager.updateSubscription(groupInfo.getNumber(),getCurrentUserId(),"1",new WeakRefResponseListener(this));
                showProgressDialog(R.string.group_info_add, true);
            }

        }else if (id == R.id.group_switch_layout) {
            Intent i = NormalActivity.createGroupSettingIntent(getActivity(), groupId, groupNumber, nameText.getText().toString(),"9");
            startActivity(i);

        }else if (id == R.id.member_new_item) {
            showPermissionMenu(memberNewValue, "m_group_is_new", memberNewState);

        } else if (id == R.id.member_comment_item) {
            showPermissionMenu(memberCommentValue, "m_group_is_review", memberCommentState);//自由发公告

        } else if(id == R.id.member_permission_layout){

        } else if (id == R.id.managers_layout) {
            String title = null;
            String type = null;
            // Both ids are required. Title and type come from groupInfo when it is loaded, else
            // from the local record, and otherwise stay null.
            if (groupId == null || groupNumber == null) {
                return;
            }

            if (groupInfo != null) {
                title = groupInfo.getName();
                type = groupInfo.getType();
            } else if (subscriber != null) {
                title = subscriber.getName();
                type = subscriber.getType();
            }
            Intent intent = NormalActivity.createManagersIntent(getActivity(), groupId, groupNumber, title, type);
            startActivity(intent);
         } else if (id == R.id.title_right_btn || id == R.id.setting_item) {
            Intent intent = NormalActivity.createGroupSettingIntent(getActivity(), groupId, groupNumber,
                    nameText.getText().toString(),"9");
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        groupId = b.getString("group_id");//群订阅号id
        groupNumber = b.getString("group_number");//群订阅号编号
        if (StringUtils.isEmpty(groupId)) {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (exitMenu != null) {
            exitMenu.destroy();
            exitMenu = null;
        }
        if (permissionMenu != null) {
            permissionMenu.destroy();
            permissionMenu = null;
        }
        if (managerAvatars != null) {
            managerAvatars.release();
        }
        if (avatarPicker != null) {
            avatarPicker.cancel();
            avatarPicker = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.subscriber_about_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        exitView = view.findViewById(R.id.exit_view);
        exitView.setOnClickListener(this);
        exitButton = (TextView) view.findViewById(R.id.exit);
        exitButton.setOnClickListener(this);

        avatarItem = view.findViewById(R.id.avatar_item);

        avatarView = (ImageView) view.findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);
        avatarArrow = (ImageView) view.findViewById(R.id.avatar_arrow);

        nameItem = view.findViewById(R.id.name_item);
        nameText = (TextView) view.findViewById(R.id.name);
        nameArrow = (ImageView) view.findViewById(R.id.name_arrow);

        numberText = (TextView) view.findViewById(R.id.number);

        infoItem = view.findViewById(R.id.info_item);
        infoText = (TextView) view.findViewById(R.id.info);
        infoArrow = (ImageView) view.findViewById(R.id.info_arrow);

        memberNewItem = view.findViewById(R.id.member_new_item);//进新成员
        memberNewValue = (TextView) view.findViewById(R.id.member_new_value);
        ImageView memberNewArrow = (ImageView) view.findViewById(R.id.member_new_arrow);

        memberCommentItem = view.findViewById(R.id.member_comment_item);//自由发公告
        memberCommentValue = (TextView) view.findViewById(R.id.member_comment_value);
        ImageView memberCommentArrow = (ImageView) view.findViewById(R.id.member_comment_arrow);

        campusLayout = (PrefItemView) view.findViewById(R.id.campus_layout);
        campusNameText = (TextView) view.findViewById(R.id.campus_name);
        campusLayout.setValueView(campusNameText);
        campusLayout.setArrowVisible(false);

        View groupSwitchLayout = view.findViewById(R.id.group_switch_layout);
        groupSwitchLayout.setOnClickListener(this);

        managersLayout = view.findViewById(R.id.managers_layout);
        managersLayout.setOnClickListener(this);

        managerAvatars = (ManagerAvatarsBar) view.findViewById(R.id.manager_avatars);
        subTitleText = (TextView) view.findViewById(R.id.sub_title_text);
        personInfoEdit = (PersonInfoEditView) view.findViewById(R.id.person_info_edit);

        finishActivity();
        updateCampusState();
        {
            // When managers are disabled in AppConfig2 the manager_layout row is hidden; otherwise
            // it takes clicks.
            if(AppConfig2.MANAGER_ENABLED){
                view.findViewById(R.id.manager_layout).setOnClickListener(this);
            }else{
                view.findViewById(R.id.manager_layout).setVisibility(View.GONE);

            }
            // The settings row is always shown and opens group settings through onClick.
            view.findViewById(R.id.setting_item).setVisibility(View.VISIBLE);
            view.findViewById(R.id.setting_item).setOnClickListener(this);
        }
    }
}
