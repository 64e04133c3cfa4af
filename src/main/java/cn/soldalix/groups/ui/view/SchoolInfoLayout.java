/*
 * Shows a school group's details inside an inflated RelativeLayout and turns row taps into screens
 * launched through the host fragment. onFinishInflate must run first: it looks up the child views,
 * wires click listeners and creates a content observer. bind then fills the rows from the locally
 * stored GroupInfo2 record and shows any cached SchoolResponse at once. It also sends a
 * school-info request whose reply reaches onResponse and is applied by setSchoolInfo, which in
 * turn refreshes the address, space-name and belong rows. groupNumber, school, groupInfo and
 * userId are shared by all of these paths, and release detaches the fragment, the avatar bar and
 * the observer.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.comm.GroupPermissionSwitchFragment;
import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo2;
import cn.soldalix.groups.logic.content.ContentQueries.MessageExt;
import cn.soldalix.groups.logic.content.ClassTreeContract.GUris;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.Address;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.data.SchoolResponse.School;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.GroupDescFragment;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.UriObserver;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.oem.GroupInvitationFragment;

import app.about.AboutAppFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 学校信息
 */
public class SchoolInfoLayout extends RelativeLayout implements View.OnClickListener, Response.ResponseListener {

    /**
     * Assigned only in bind, so the methods that read this field (refreshSchoolAddress, the click
     * handlers, handleActivityResult) expect bind to have run first.
     */
    private Context context;
    /**
     * 群组ID
     */
    private String groupId;
    /**
     * 群组名称
     */
    private String groupName;
    /**
     * Chooses the content URI in getGroupUri: ogUri when true, gUri otherwise.
     */
    private boolean isOwned;
    /**
     * 管理者
     */
    private boolean isManager;
    /**
     * 群组号
     */
    private String groupNumber;

    /**
     * 群组类型
     */
    private String groupType;

    /**
     * Taken from UserInfo in bind and passed as the user argument to every query and request here,
     * sometimes twice in one call.
     */
    private String userId;

    private GroupManager groupManager;

    private ViewGroup appEntryContainer;
    /**
     * The last School applied by setSchoolInfo, from the cache or from the network. It stays null
     * until then, and while null refreshSpace does nothing and the group-setting and campus rows
     * fall back or return.
     */
    private School school;
    private BaseFragment fragment;
    private ImageView avatarView;
    private TextView schoolFullName;
    private View schoolFullNameItem;
    private View groupNameLayout;
    private TextView groupNameText;
    private TextView schoolType;
    private TextView schoolInfoNumber;
    private TextView schoolInfoNumberKey;
    private ImageView qrCodeView;
    private ImageView numberArrow;
    private View groupNumberView;
    private TextView schoolArea;
    private View schoolTypeLayout;
    private View campusLayout;
    private View schoolBelongLayout;
    private TextView belongName;
    private View managersLayout;
    private View schoolImageLayout;
    private ManagerAvatarsBar managerAvatars;
    private PersonInfoEditView personInfoEdit;
    private View schoolAddressLayout;
    private View groupSwitchLayout;
    private TextView schoolAddress;
    private TextView groupDescView;
    private View groupDescLayout;
    private TextView vitalityKey;
    private UriObserver uriObserver;
    private GroupInfo2 groupInfo;
    /**
     * Filled from belong-info replies in onResponse; while null, a tap on the belong row opens the
     * selection screen instead of the belonging school.
     */
    private School belongSchool;
    private TextView spaceNameValue;
    /**
     * Meta id of the first stored m_group_space record; when present it is copied into the
     * MetaData submitted after a space-name edit.
     */
    private String spaceMetaId;
    private View spaceNameLayout;
    /**
     * Set in bind from isLargeNumericId(groupType) and forced to true by setSchoolInfo when the
     * school type is empty; setSchoolInfo never sets it back to false, and it hides the school
     * image row.
     */
    private boolean largeIdFlag;

    public SchoolInfoLayout(Context context) {
        super(context);
    }

    public SchoolInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SchoolInfoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SchoolInfoLayout(Context context, AttributeSet attrs,
                            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Fills the name rows from the local record; setSchoolInfo later overwrites the full-name row
     * with the server's getFullName.
     */
    private void bindGroupInfo(GroupInfo2 groupInfo) {
        groupNameText.setText(StringUtil.nullToEmpty(groupInfo.getName()));
        schoolFullName.setText(StringUtil.nullToEmpty(groupInfo.getPy()));
        if (personInfoEdit != null) {
            personInfoEdit.bind(fragment, userId, userId, groupNumber, "5");
        }
    }

    /**
     * Makes the group-number row clickable, which opens the invitation screen in onClick.
     */
    private void showQrEntries() {
        qrCodeView.setVisibility(View.VISIBLE);
        numberArrow.setVisibility(View.VISIBLE);
        groupNumberView.setOnClickListener(this);
    }

    /**
     * isManager becomes true when the member table marks userId as a manager of the group or the
     * user is an edu manager. The space-name row is clickable and shows its arrow only in that
     * case. With no groupInfo nothing changes, so isManager keeps its earlier value.
     */
    private void updateEditable() {
        if (groupInfo != null) {
            isManager = ContentQueries.GroupMember.isManager(getContext(), groupInfo.getNumber(), userId, userId)
                    || UserPrefsCache.isEduManager(getContext(), userId);
            spaceNameLayout.setOnClickListener(isManager ? this : null);
            spaceNameLayout.findViewById(R.id.arrow).setVisibility(isManager ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * For a special account the address row is hidden and nothing is queried. Otherwise the stored
     * m_school_address records decide the text: one record shows its parsed place, three records
     * show group_count_fmt formatted with 3, and none clears the text. A single record that
     * Address.parse cannot read leaves the previous text as it was.
     */
    private void refreshSchoolAddress() {
        if (CommCheck.isSpecialAccount()) {
            schoolAddressLayout.setVisibility(GONE);
            return;
        } else {
            schoolAddressLayout.setVisibility(VISIBLE);
        }

        if (StringUtil.isEmpty(groupNumber)) {
            return;
        }
        List<MessageExt> list = MessageExt.queryByArgs(context, groupNumber, new String[]{"m_school_address"}, userId);
        if (list != null && !list.isEmpty()) {
            if (list.size() == 1) {
                MessageExt ext = list.get(0);
                Address address = Address.parse(ext.getObj());
                if (address == null) {
                    return;
                }
                schoolAddress.setText(address.place);
            } else {
                schoolAddress.setText(getResources().getString(R.string.group_count_fmt, list.size()));
            }
        } else {
            schoolAddress.setText("");
        }
    }

    /**
     * Runs only while the belong row is visible and groupNumber is known. It clears the old name
     * and requests belong info by school.id, with the reply handled in onResponse. On the
     * setSchoolInfo path, school is already assigned before this call.
     */
    private void refreshBelong() {
        if (schoolBelongLayout.getVisibility() != View.VISIBLE) {
            return;
        }

        if (StringUtil.isEmpty(groupNumber)) {
            return;
        }

        belongName.setText("");
        groupManager.getSchoolBelongInfo(String.valueOf(school.id), this);
    }

    /**
     * Keeps the first record's meta id for later edits and shows the stored space name. Without a
     * stored name it uses a fallback label picked by groupType: isValidNumber gives the education
     * label, else isLargeNumericId gives the enterprise label, else the school label.
     */
    private void refreshSpace() {

        if (school == null) {
            return;
        }
        List<MessageExt> ext = MessageExt.queryByArgs(getContext(), groupNumber, new String[]{"m_group_space"}, userId);
        if (Utility.isNotEmpty(ext)) {
            spaceMetaId = String.valueOf(ext.get(0).getMId());
        }
        String spaceName = MessageExt.getValueByTypeAndEx(getContext(), userId, "m_group_space", groupNumber);
        if (StringUtil.isNotEmpty(spaceName)) {
            spaceNameValue.setText(spaceName);
        } else {
            spaceNameValue.setText(CommCheck.isValidNumber(groupType) ? R.string.group_education_space
                    : Utility.isLargeNumericId(groupType) ? R.string.group_enterprise_space : R.string.group_school_space);
        }


    }

    private Uri getGroupUri() {
        return isOwned ? GUris.ogUri : GUris.gUri;
    }

    /**
     * Called for the cached response in bind and again for network reply 266, so it can run twice
     * per bind and re-requests managers and belong info each time. groupNumber and school are
     * assigned before updateEditable and refreshSpace because refreshSpace returns when school is
     * null and queries by groupNumber.
     */
    private void setSchoolInfo(School vSchool) {
        if (vSchool == null) {
            return;
        }
        if (StringUtil.isEmpty(vSchool.getSchoolType())) {
            largeIdFlag = true;
        }
        if (!StringUtil.isEmpty(vSchool.getGroupId())) {
            groupNumber = vSchool.getGroupId();
        }
        this.school = vSchool;
        updateEditable();
        refreshSpace();
        // Both branches set the same key text; they differ only in the school image row, which is
        // hidden when largeIdFlag is set and otherwise shown unless the account is special.
        if (largeIdFlag) {
            schoolInfoNumberKey.setText(getResources().getString(R.string.invitation_title));
            schoolImageLayout.setVisibility(GONE);
        } else {
            schoolInfoNumberKey.setText(getResources().getString(R.string.invitation_title));
            if (!CommCheck.isSpecialAccount()) {
                schoolImageLayout.setVisibility(View.VISIBLE);
            }
        }
        groupNameText.setText(StringUtil.nullToEmpty(vSchool.getName()));
        schoolFullName.setText(StringUtil.nullToEmpty(vSchool.getFullName()));
        schoolArea.setText(StringUtil.nullToEmpty(vSchool.getAreaFullName()));
        schoolType.setText(StringUtil.nullToEmpty(vSchool.getSchoolTypeName()));
        schoolInfoNumber.setText(StringUtil.nullToEmpty(groupNumber));
        managersLayout.setVisibility(View.VISIBLE);
        // Re-applies the divider background with its padding preserved, as onFinishInflate does.
        UIAction.setBackgroundKeepPadding(schoolTypeLayout, R.drawable.bg_pref_item_divider);
        if (managerAvatars != null) {
            managerAvatars.requestManagers(groupNumber, userId);
        }

        if (personInfoEdit != null) {
            personInfoEdit.bind(fragment, userId, userId, groupNumber, "5");
        }

        refreshSchoolAddress();

        // The belong row is shown only when hasOneInLastDigits accepts the school type. In that
        // case the campus row is also shown for non-special accounts and belong info is fetched.
        if (!Utility.hasOneInLastDigits(vSchool.getSchoolType())) {
            schoolBelongLayout.setVisibility(GONE);
        } else {
            if (!CommCheck.isSpecialAccount()) {
                if (campusLayout != null) {
                    campusLayout.setVisibility(View.VISIBLE);
                }
            }
            schoolBelongLayout.setVisibility(View.VISIBLE);
            refreshBelong();
        }
    }


    /**
     * Call when the host goes away: it drops the fragment reference, releases the avatar bar's
     * work and unregisters the content observer.
     */
    public void release() {
        if (fragment != null) {
            fragment = null;
        }
        if (managerAvatars != null) {
            managerAvatars.release();
        }
        if (uriObserver != null) {
            uriObserver.unregister();
        }
    }

    /**
     * Request code 112 is the description editor started from onClick. With no result data it
     * re-reads the local record and shows its getPy value; otherwise it shows the returned
     * group_name extra. Code 1001 goes to personInfoEdit, and other codes are ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 112: {
                if (data == null) {
                    groupInfo = GroupInfo2.findByGId(context, getGroupUri(), groupId, userId);
                    groupDescView.setText(StringUtil.nullToEmpty(groupInfo != null ? groupInfo.getPy() : null));
                    return;
                }
                String text = data.getStringExtra("group_name");
                groupDescView.setText(StringUtil.nullToEmpty(text));

                break;
            }
            case 1001: {
                if (personInfoEdit != null) {
                    personInfoEdit.handleActivityResult(requestCode, resultCode, data);
                }
                break;
            }
        }
    }


    /**
     * Requires onFinishInflate to have run, since every view field is used here; it can be called
     * again for another group, reusing groupManager.
     */
    public void bind(BaseFragment fragment, String groupId, String name, String number, boolean isOwnedFlag) {
        this.groupName = name;
        this.fragment = fragment;
        this.groupId = groupId;
        this.isOwned = isOwnedFlag;
        this.context = getContext();
        userId = UserInfo.getInstance().getUserId();

        // Stays null when no local record exists; the image load then still receives the default
        // cover resource for type 5.
        String logoUrl = null;
        GroupInfo2 info2 = GroupInfo2.findByGId(context, getGroupUri(), groupId, userId);
        groupInfo = info2;
        groupDescView.setText(StringUtil.nullToEmpty(info2 != null ? info2.getPy() : null));
        groupDescLayout.setOnClickListener(this);
        if (info2 != null) {
            info2.getPId();
            groupType = info2.getOType();
            largeIdFlag = Utility.isLargeNumericId(groupType);
            groupNumber = info2.getNumber();
            bindGroupInfo(info2);
            logoUrl = info2.getLogo();
            if (managerAvatars != null) {
                managerAvatars.requestManagers(groupNumber, userId);
            }
            updateEditable();
            refreshSpace();
        }

        if (groupManager == null) {
            groupManager = new GroupManager(context.getApplicationContext());
        }

        showQrEntries();
        // 读取缓存
        if (!StringUtil.isEmpty(groupNumber)) {
            String key = GroupManager.buildGroupFileKey(userId, "school_info", groupNumber, null);
            SchoolResponse cachedResp = Utility.readCacheFile(context, userId, key, SchoolResponse.class);
            long ts = 0L;
            if (cachedResp != null && cachedResp.getCode() == 1) {
                if (cachedResp.getTs() != null) {
                    ts = cachedResp.getTs();
                }
                School cachedSchool = cachedResp.getSchool();
                if (cachedSchool != null) {
                    setSchoolInfo(cachedSchool);
                }
            }
            // The listener is wrapped in WeakRefResponseListener, and the reply is routed to
            // onResponse as request 266 handling.
            groupManager.getSchoolInfoByGroupId(groupNumber, userId, ts, "school_info", true,
                    new WeakRefResponseListener(this));
        } else if (!StringUtil.isEmpty(this.groupId)) {
            groupManager.getSchoolInfoByParent(this.groupId, userId, number, "school_info",
                    true, 0L, new WeakRefResponseListener(this));
        }
        ImageLoader.loadImage(context, logoUrl, avatarView, UIAction.getDefaultCoverRes("5"));

        // One row per app name, skipping empty names and a name equal to the one just before it.
        // Only adjacent repeats are dropped: names A, A, B, A give rows A, B, A. Each row is
        // tagged with its entry for the R.id.item click.
        List<ContentQueries.AppEntry> appEntries = ContentQueries.AppEntry.queryAboutApps(getContext(), userId);
        if (Utility.isNotEmpty(appEntries)) {
            String name1 = null;
            for (ContentQueries.AppEntry appEntry : appEntries) {
                if (appEntry != null && StringUtil.isNotEmpty(appEntry.getAppCaName()) && appEntry.getAppCaName().equals(name1)) {
                    continue;
                }
                name1 = appEntry.getAppCaName();
                if (StringUtil.isEmpty(name1)) {
                    continue;
                }
                View itemView = LayoutInflater.from(getContext()).inflate(R.layout.pref_item_a, appEntryContainer, false);
                appEntryContainer.addView(itemView);
                UIAction.bindRightValueItem(itemView, R.id.item, name1, this);
                itemView.setTag(appEntry);
            }
        }

    }

    /**
     * 获取群组号码
     */
    public String getGroupNumber() {
        return groupNumber;
    }

    /**
     * Dispatches on the view id. Most branches only build an intent, which the fragment captured
     * at entry starts at the end; branches that return either start nothing or start their own
     * activity.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        Intent intent = null;
        Fragment destFragment = fragment;

        if (i == R.id.title_left_img_btn) {
            destFragment.getActivity().onBackPressed();
            return;
        } else if (i == R.id.group_number_view) {
            if (StringUtil.isEmpty(groupNumber)) {
                return;
            }


            intent = GroupInvitationFragment.createIntent(context, groupNumber);
        } else if (i == R.id.campus_layout) {
            if (groupInfo == null || StringUtil.isEmpty(groupInfo.getPId())) {
                if (school == null || school.getId() == null) {
                    return;
                }
            }
            // 优先使用学校信息中的ID
            if (school != null && school.getId() != null) {
                intent = NormalActivity.newCampusSettingIntent(context, String.valueOf(school.getId()),
                        getResources().getString(R.string.school_campus_setting));
            } else {
                if (groupInfo == null || StringUtil.isEmpty(groupInfo.getPId())) {
                    return;
                }
                intent = NormalActivity.newCampusSettingIntent(context, groupInfo.getPId(),
                        getResources().getString(R.string.school_campus_setting));
            }

        } else if (i == R.id.managers_layout) {
            if (groupId == null || groupNumber == null) {
                return;
            }

            String groupName;
            String schoolMasterName = null;
            if (groupInfo != null) {
                groupName = groupInfo.getName();
                schoolMasterName = groupInfo.getOwnerName();
            } else {
                groupName = groupNameText.getText().toString();
            }
            intent = NormalActivity.newManagersIntent(context, groupId, groupNumber, groupName, schoolMasterName);
        } else if (i == R.id.group_vitality_layout) {
            if (StringUtil.isEmpty(groupNumber)) {
                return;
            }
            // The vitality page URL embeds the group number, and the page title is the label text
            // of the row.
            String url = UrlHelper.ApiUrls.formatUrl("/rest/userintegral/showSchoolIntegral/%1$s",
                    new Object[]{groupNumber});
            intent = ViewWebPage.newIntent(context, vitalityKey.getText().toString(), url);
        } else if (i == R.id.avatar) {
            if (groupInfo == null) {
                return;
            }

            ViewImage viewImage = new ViewImage();
            if (StringUtil.isEmpty(groupInfo.getLogo())) {
                viewImage.setDrawableResId(R.drawable.bg_default_school_cover_image);
            } else {
                viewImage.setRemoteUri(groupInfo.getLogo());
            }
            ArrayList<ViewImage> viewImages = new ArrayList<ViewImage>();
            viewImages.add(viewImage);
            intent = ViewImages.newIntentForImages(context, viewImages, 0);
            ViewImages.putSaveEnabled(intent, true);
        } else if (i == R.id.group_switch_layout) {
            intent = NormalActivity.newGroupSwitchIntent(context, groupId, groupNumber, groupName, "5");
        } else if (i == R.id.member_permission_layout) {
            return;
        } else if (i != R.id.title_right_btn && i != R.id.setting_item) {
            if (i == R.id.school_image_layout) {
                // The yearbook page gets the group number and display=1 as query parameters, plus
                // group info, yearbook and display-mode extras.
                String url = UrlHelper.ApiUrls.buildUrl(UrlHelper.ApiUrls.yearbookUrl);
                intent = ViewWebPage.newIntent(context, groupName, url + "?groupId=" + groupNumber + "&display=1");
                ViewWebPage.putGroupInfo(intent, groupId, groupNumber, groupName, "5", "1172");
                ViewWebPage.putYearBook(intent, true);
                ViewWebPage.putDisplayModel(intent, "1");
            } else if (i == R.id.school_address_layout) {
                intent = NormalActivity.newSchoolAddressIntent(context, groupNumber);
            } else if (i == R.id.manager_layout) {
                return;
            } else if (i == R.id.school_belong_layout) {
                if (belongSchool == null) {
                    intent = NormalActivity.newSchoolBelongIntent(context, groupId, groupNumber, groupName);
                } else {
                    intent = NormalActivity.newBelongSchoolIntent(getContext(), String.valueOf(belongSchool.getId()), belongSchool.getName(),
                            belongSchool.getGroupId());
                }
            } else if (i == R.id.space_name_layout) {
                Intent data = EditSingleText.newIntent(getContext());
                String hint = fragment.getStringWithArg(R.string.please_input_fmt, R.string.space_name);
                EditSingleText.putTextExtras(data, getContext().getString(R.string.edit), spaceNameValue.getText().toString(),
                        hint, 0, hint, 1, false, 10);
                fragment.startActivityWithCallback(data, 111, new BaseFragment.ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        String text = data.getStringExtra("text");
                        GroupResp groupResp = new GroupResp();
                        MetaData metaData = new MetaData();
                        if (!StringUtil.isEmpty(spaceMetaId)) {
                            metaData.setId(Long.valueOf(spaceMetaId));
                        }
                        metaData.setStatus("1");
                        metaData.setExtension(groupNumber);
                        metaData.setObj(text);
                        metaData.setMetaType("m_group_space");
                        List<MetaData> metaDatas = new ArrayList<>();
                        metaDatas.add(metaData);
                        groupResp.setMetaDatas(metaDatas);
                        // The loading indicator shown here is dismissed in onResponse only for
                        // request 285.
                        fragment.showLoadingWithId(R.string.submitting_data, true);
                        GroupManager.newInstance(getContext().getApplicationContext()).addGroupMetaData(groupResp, userId, new WeakRefResponseListener(SchoolInfoLayout.this));
                        spaceNameValue.setText(text);
                    }
                });

                return;
            } else if (i == R.id.group_setting_layout) {
                if (school == null) {
                    return;
                }
                intent = GroupPermissionSwitchFragment.newIntent(getContext(), isOwned, school.getGroupId());
                intent.putExtra("text", school.getSchoolTypeName());
            } else if (i == R.id.item) {
                // The tag was set to the AppEntry when the row was inflated in bind.
                ContentQueries.AppEntry appEntry = (ContentQueries.AppEntry) v.getTag();
                getContext().startActivity(AboutAppFragment.newIntent(getContext(), appEntry.getAppCaName(), GroupSessionFacade.getGroupNumber()));
                return;
            } else if (i == R.id.group_desc_layout) {
                if (groupDescView == null) {
                    return;
                }
                String desc = groupDescView.getText().toString();

                if (isManager || UserInfo.getInstance().changed || UserPrefsCache.isEduManager(getContext(), userId)) {
                    if (groupInfo == null) {
                        return;
                    }
                    intent = NormalActivity.newEditTextIntent(context, 1, groupInfo.getFullName(), groupInfo.getNumber());
                    String text = getResources().getString(R.string.group_info_group_desc);
                    EditSingleText.putTextExtras(intent, text, desc,
                            getResources().getString(R.string.hint_input_what, text), 0, null, 3, true, 150);
                    fragment.startActivityForResult(intent, 112);
                    return;
                } else {
                    if (StringUtil.isEmpty(desc)) {
                        fragment.showShortToast(R.string.group_info_group_desc_empty);
                        return;
                    }
                    intent = GroupDescFragment.newIntent(context, desc);
                }
            } else {
                return;
            }
        } else {
            if (StringUtil.isEmpty(groupNumber)) {
                return;
            }
            intent = NormalActivity.newGroupSwitchIntent(context, groupId, groupNumber, groupName, "5");
        }

        destFragment.startActivity(intent);
    }

    /**
     * Looks up and wires all child views once. For a special account it hides the space,
     * full-name, image, type and campus rows and relabels the group-name key.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        avatarView = (ImageView) findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);
        schoolFullName = (TextView) findViewById(R.id.school_full_name);
        schoolFullNameItem = findViewById(R.id.school_full_name_item);
        groupNameLayout = findViewById(R.id.group_name_layout);
        groupNameText = (TextView) findViewById(R.id.group_name);
        schoolType = (TextView) findViewById(R.id.school_type);
        schoolInfoNumber = (TextView) findViewById(R.id.school_info_number);
        schoolInfoNumberKey = (TextView) findViewById(R.id.school_info_number_key);
        qrCodeView = (ImageView) findViewById(R.id.group_q_code);
        numberArrow = (ImageView) findViewById(R.id.group_number_arrow);
        schoolImageLayout = findViewById(R.id.school_image_layout);
        schoolImageLayout.setOnClickListener(this);
        groupNumberView = findViewById(R.id.group_number_view);
        schoolArea = (TextView) findViewById(R.id.school_area);
        schoolTypeLayout = findViewById(R.id.school_type_layout);
        UIAction.setBackgroundKeepPadding(schoolTypeLayout, R.drawable.bg_pref_item_divider);
        campusLayout = findViewById(R.id.campus_layout);
        campusLayout.setOnClickListener(this);
        schoolBelongLayout = findViewById(R.id.school_belong_layout);
        schoolBelongLayout.setOnClickListener(this);
        belongName = (TextView) findViewById(R.id.belong_name);
        managersLayout = findViewById(R.id.managers_layout);
        managersLayout.setOnClickListener(this);
        managerAvatars = (ManagerAvatarsBar) findViewById(R.id.manager_avatars);
        groupSwitchLayout = findViewById(R.id.group_switch_layout);
        groupSwitchLayout.setOnClickListener(this);
        findViewById(R.id.group_vitality_layout).setOnClickListener(this);

        // managerEntryHidden is checked after managerEntryEnabled, so it hides the row even when
        // the entry is enabled; taps on that row return in onClick anyway.
        if (AppConfig2.managerEntryEnabled) {
            findViewById(R.id.manager_layout).setOnClickListener(this);
        } else {
            findViewById(R.id.manager_layout).setVisibility(View.GONE);
        }
        if (AppConfig2.managerEntryHidden) {
            findViewById(R.id.manager_layout).setVisibility(View.GONE);
        }

        findViewById(R.id.setting_item).setVisibility(GONE);
        personInfoEdit = (PersonInfoEditView) findViewById(R.id.person_info_edit);
        schoolAddressLayout = findViewById(R.id.school_address_layout);
        schoolAddressLayout.setOnClickListener(this);
        schoolAddress = (TextView) findViewById(R.id.school_address);
        groupDescView = (TextView) findViewById(R.id.group_desc);
        groupDescLayout = findViewById(R.id.group_desc_layout);
        vitalityKey = (TextView) findViewById(R.id.group_vitality_key);
        vitalityKey.setText(R.string.school_vitality_indices);
        // getGroupUri is read here, before bind sets isOwned, so the observed URI is the one for
        // isOwned false. On each change it refreshes the address and belong rows.
        uriObserver = new UriObserver(getContext(), getGroupUri(), new UriObserver.ChangeListener() {
            @Override
            public void changed(boolean selfChange) {
                refreshSchoolAddress();
                refreshBelong();
            }
        });
        spaceNameLayout = findViewById(R.id.space_name_layout);
        // Keeps the value TextView of the space row; the row's click listener is set later by
        // updateEditable, for managers only.
        spaceNameValue = UIAction.bindRightValueItem(this, R.id.space_name_layout, getContext().getString(R.string.space_name), null);
        UIAction.bindRightAlignedClickItem(this, R.id.group_setting_layout, R.string.group_setting_title, this);
        UIAction.setBackgroundKeepPadding(findViewById(R.id.group_setting_layout), R.drawable.bg_pref_item_none_divider);
        appEntryContainer = (ViewGroup) findViewById(R.id.app_entry_item);

        if (CommCheck.isSpecialAccount()) {
            spaceNameLayout.setVisibility(GONE);
            schoolFullNameItem.setVisibility(GONE);
            schoolImageLayout.setVisibility(GONE);
            schoolTypeLayout.setVisibility(GONE);
            campusLayout.setVisibility(GONE);
            TextView keyView = (TextView) groupNameLayout.findViewById(R.id.key);
            keyView.setText(R.string.payment_title);
        }

    }

    /**
     * 266 carries school info and applies it or shows the error message. 285 dismisses progress
     * and then falls through to the belong handling of 353. There a reply without a school returns
     * early and leaves belongSchool null. The local school variable shadows the field.
     */
    @Override
    public void onResponse(Response r) {
        int requestId = r.getRequestInfo().getRequestId();
        switch (requestId) {
            case 266: {
                SchoolResponse response = (SchoolResponse) r.getData();
                if (response != null && response.getCode() == 1) {
                    School school = response.getSchool();
                    if (school != null) {
                        setSchoolInfo(school);
                    }
                } else {
                    UIAction.showResponseMessage(fragment, context, r, 0);
                }
                break;
            }
            case 285: {
                if (fragment != null) {
                    fragment.dismissProgress();
                }
                // 继续执行下一分支
            }
            case 353: {
                SchoolResponse response = (SchoolResponse) r.getData();
                if (response == null) {
                    break;
                }
                belongSchool = response.getSchool();
                if (belongSchool == null) {
                    return;
                }
                belongName.setText(StringUtil.nullToEmpty(belongSchool.getName()));
                break;
            }
        }
    }

}
