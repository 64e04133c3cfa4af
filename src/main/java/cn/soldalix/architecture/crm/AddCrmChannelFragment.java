/*
 * Lets a user create a CRM channel customer, or view and edit one already stored as a group
 * message. Whether msg_id is present in the arguments decides the mode throughout.
 * onActivityCreated either picks the current user as receiver or fills the form through
 * loadChannelDetail. Clicks in onClick start pickers under numeric request codes, and
 * onActivityResult stores what comes back in fields: the three receivers, the cc list, contacts,
 * removed contacts, level and region. finishActivity checks the form, wraps it as JSON in a
 * Message and saves or updates it; handleResponse then finishes with the stored JSON.
 */
package cn.soldalix.architecture.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.UserProfileResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.region.model.RegionData;
import cn.soldalix.groups.ui.EditCRMClientInfoField;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.ArrayList;
import java.util.List;

/**
 * @Desc 创建、编辑 Crm 渠道客户
 */
@FragmentName("AddCrmChannelFragment")
public class AddCrmChannelFragment extends BaseFragment implements View.OnClickListener, Selectable{

    /**
     * Primary receiver. It is submitted with extension "1" and is rebuilt from any "to" member
     * whose extra is neither "2" nor "3".
     */
    private GroupRelationInfo toInfo;
    /**
     * Online product manager. It is set from request code 8, submitted with extension "2" and
     * loaded from "to" members with extra "2".
     */
    private GroupRelationInfo secondToInfo;
    /**
     * Offline product manager. It is set from request code 9, submitted with extension "3" and
     * loaded from "to" members with extra "3".
     */
    private GroupRelationInfo thirdToInfo;
    /**
     * Cc members picked under request code 2. They are turned into recipients only when a new
     * record is created.
     */
    private List<GroupRelationInfo> ccMembers;
    private TextView toView;
    private TextView channelInfoTypeView;
    private TextView ccView;
    private TextView channelAddressView;
    private String placeName;
    /**
     * Non-empty means an existing record is being viewed. That switches the title, the pickers and
     * whether submission updates or saves.
     */
    private String messageId;
    private String groupName;
    private String groupNumber;
    private String groupId;
    private String groupType;
    private EditText clientCountEdit;
    /**
     * Read only when a "text" argument exists. When non-empty it becomes the message extension on
     * submit.
     */
    private String gradeId;
    private LinearLayout contactListLayout;
    private EditText contactNameEdit;
    private EditText contactMobileEdit;
    /**
     * Contacts shown in contactListLayout. Each row is tagged with its position here, and
     * submission requires at least one entry.
     */
    private List<ContactInfo> contactMembers;
    /**
     * Contacts that had a server id and were deleted in this session. On submit they are sent with
     * status "d".
     */
    private List<ContactInfo> removedContacts;
    private EditText contactEmailEdit;
    /**
     * Selected level id. -1 comes back when the result carries no id, and finishActivity ignores
     * -1 as well as null.
     */
    private Long categoryId;
    private String categoryName;
    private TextView levelValueView;
    private EditText contactRemarkEdit;
    private EditText contactWebsiteEdit;
    private EditText contactAddressEdit;
    protected View rootView;
    protected TextView sourceValueView;
    private OptionPicker sourcePicker;
    protected TextView wxGroupValueView;
    private OptionPicker wxGroupPicker;
    protected EditText staffSizeEdit;
    /**
     * 1 or 0 from the group picker. In edit mode it starts as the stored value.
     */
    private Integer wxGroupJoined;
    private TextView progressValueView;
    private OptionPicker progressPicker;
    /**
     * Option id 1 to 5 from the progress picker, or the stored value in edit mode.
     */
    private Integer cooperationProgress;
    /**
     * Option id 1 to 3 from the source picker, or the stored value in edit mode.
     */
    private Integer sourceType;
    protected EditText yearProfitEdit;
    protected EditText areaPlaceEdit;
    protected EditText mainProductEdit;
    private TextView onlineManagerValueView;
    private TextView offlineManagerValueView;
    /**
     * Province, city and area are filled either from the stored record or from the region picker
     * (request code 10), and each is submitted only when non-null.
     */
    private RegionData.Province provinceInfo;
    private RegionData.Area areaInfo;
    private RegionData.City cityInfo;
    private View areaItemView;
    private TextView areaValueView;
    /**
     * Comes from the "text" argument and prefills the name field in onViewCreated.
     */
    private String initialText;
    /**
     * Confirmation dialog shown by onBackPressed. It is dismissed and dropped in onDestroyView so
     * it does not outlive the view.
     */
    private MessageDialog loadingDialog4;
    /**
     * Set after member lists change in detail mode (results 3 and 4). The back button then ends
     * through setResultAndFinish instead of plain back navigation.
     */
    private boolean hasChanged = false;

    // 当前编辑的联系人索引，-1 表示新增
    private int editingContactIndex = -1;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the base fragment attaches the returned view itself.
        return inflater.inflate(R.layout.add_crm_channel, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set; group_id, group_number, group_name and group_type are read
        // unconditionally.
        Bundle args = getArguments();
        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        groupType = args.getString("group_type");

        // A missing msg_id leaves messageId null, which StringUtils.isEmpty treats as create mode
        // everywhere else.
        if (args.containsKey("msg_id")) {
            messageId = args.getString("msg_id");
        }

        // grade_id is read only alongside "text", so a caller must send both for the grade to
        // reach the submitted message.
        if (args.containsKey("text")) {
            initialText = args.getString("text");
            gradeId = args.getString("grade_id");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadingDialog4 != null) {
            if (loadingDialog4.isShowing()) {
                loadingDialog4.dismiss();
            }
            loadingDialog4 = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // For example, an empty messageId shows add_channel_title and a stored one shows
        // crm_channel_detail.
        UIAction.setTitleRes(this, StringUtils.isEmpty(messageId) ? R.string.add_channel_title : R.string.crm_channel_detail);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setSubTitleText(this, StringUtils.emptyIfNull(groupName));

        channelInfoTypeView = (TextView) view.findViewById(R.id.crm_channel_info_type);
        toView = (TextView) view.findViewById(R.id.crm_to);

        // 新增可编辑，查看不可编辑
        if (StringUtils.isEmpty(messageId)) {
            // Only in create mode is the type row clickable; in detail mode its arrow is hidden
            // below and no listener is attached.
            view.findViewById(R.id.crm_type_item).setOnClickListener(this);
        } else {
            view.findViewById(R.id.crm_type_item).findViewById(R.id.arrow).setVisibility(View.GONE);
        }

        ccView = (TextView) view.findViewById(R.id.crm_cc);
        view.findViewById(R.id.crm_cc_item).setOnClickListener(this);

        contactNameEdit = (EditText) view.findViewById(R.id.crm_contact_info_name);
        contactEmailEdit = (EditText) view.findViewById(R.id.crm_contact_info_email);
        contactMobileEdit = (EditText) view.findViewById(R.id.crm_contact_info_mobile);
        contactAddressEdit = (EditText) view.findViewById(R.id.crm_contact_info_address);
        contactRemarkEdit = (EditText) view.findViewById(R.id.crm_contact_info_remark);
        contactWebsiteEdit = (EditText) view.findViewById(R.id.crm_contact_info_website);
        view.findViewById(R.id.crm_channel_address_item).setOnClickListener(this);

        clientCountEdit = (EditText) view.findViewById(R.id.crm_channel_client_count);
        // Numeric keyboard, because finishActivity turns this text into a number with
        // Long.valueOf.
        clientCountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        channelAddressView = (TextView) view.findViewById(R.id.crm_channel_address);

        TextView contactInfoTitle = view.findViewById(R.id.section_title);
        contactInfoTitle.setText(R.string.crm_dynamic_contact);

        contactListLayout = (LinearLayout) view.findViewById(R.id.contact_list);
        view.findViewById(R.id.add_contact_item).setOnClickListener(this);

        view.findViewById(R.id.level_item).setOnClickListener(this);
        levelValueView = (TextView) view.findViewById(R.id.level_value);

        // In detail mode loadChannelDetail runs later and overwrites this prefill with the stored
        // name.
        contactNameEdit.setText(StringUtils.emptyIfNull(initialText));

        // Later lookups go through rootView, which subclasses can also reach because it is
        // protected.
        rootView = view;
        sourceValueView = rootView.findViewById(R.id.source_value);
        wxGroupValueView = rootView.findViewById(R.id.wx_group_value);
        progressValueView = rootView.findViewById(R.id.progress_value);
        rootView.findViewById(R.id.crm_channel_wx_group).setOnClickListener(this);
        rootView.findViewById(R.id.crm_channel_source).setOnClickListener(this);
        rootView.findViewById(R.id.crm_channel_progress_of_cooperation).setOnClickListener(this);

        EditText employCount = rootView.findViewById(R.id.crm_channel_client_count);
        staffSizeEdit = rootView.findViewById(R.id.crm_contact_staff_size);
        yearProfitEdit = rootView.findViewById(R.id.crm_contact_year_profit);
        areaPlaceEdit = rootView.findViewById(R.id.crm_contact_area_place);
        mainProductEdit = rootView.findViewById(R.id.crm_contact_main_product);
        // The offline and online manager rows open the same member picker and differ only in
        // request code, 9 and 8.
        rootView.findViewById(R.id.crm_offline_product_manager).setOnClickListener(this);
        rootView.findViewById(R.id.crm_online_product_manager).setOnClickListener(this);
        onlineManagerValueView = rootView.findViewById(R.id.crm_online_product_manager_value);
        offlineManagerValueView = rootView.findViewById(R.id.crm_offline_product_manager_value);
        // The area row opens the region picker. Its result is parsed under request code 10.
        areaItemView = rootView.findViewById(R.id.crm_channel_area_item);
        areaItemView.setOnClickListener(this);
        areaValueView = rootView.findViewById(R.id.crm_channel_area);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press and shows a cancel-edit confirmation instead.
        // Returning false leaves back handling to the caller.
        boolean needPop = popFragment();
        if (needPop) {
            loadingDialog4 = UIAction.createCancelEditDialogFor(getActivity(), AddCrmChannelFragment.this);
            loadingDialog4.show();
            return true;
        }
        return false;
    }

    /**
     * @return true 表示新增时已填写过内容
     */
    protected boolean popFragment() {
        // 编辑已有渠道时不提示
        if (!StringUtils.isEmpty(messageId)) {
            return false;
        }
        // Checks name, client count, mobile, address, email, remark and website in that order and
        // returns true at the first non-blank one. Picker choices, region and contacts do not
        // count as entered content.
        String name = contactNameEdit.getText().toString().trim();

        if (name.length() > 0) {
            return true;
        }

        String clientCount = clientCountEdit.getText().toString().trim();

        // Trimming first means whitespace-only input such as "   " becomes empty and counts as not
        // filled.
        if (!StringUtils.isEmpty(clientCount) && clientCount.length() > 0) {
            return true;
        }

        String mobile = contactMobileEdit.getText().toString().trim();
        if (mobile.length() > 0) {
            return true;
        }
        String address = contactAddressEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(address)) {
            return true;
        }
        String email = contactEmailEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(email)) {
            return true;
        }
        String remark = contactRemarkEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(remark)) {
            return true;
        }
        String website = contactWebsiteEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(website)) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 创建时默认选中接待人为当前的登陆人
        if (StringUtils.isEmpty(messageId)) {
            // Looks up the current user's latest member record in this group. If none exists the
            // method returns here, which also skips the receiver-editability check further down.
            ContentQueries.GroupMember groupMember = ContentQueries.GroupMember.findLatestMember(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
            if (groupMember == null) {
                return;
            }
            GroupRelationInfo groupRelationInfo = new GroupRelationInfo();
            groupRelationInfo.setUserId(groupMember.getPersonId());
            groupRelationInfo.setAvatar(groupMember.getAvatar());
            groupRelationInfo.setName(groupMember.getName());
            groupRelationInfo.setUserType(groupMember.getUserType());
            toInfo = groupRelationInfo;
            toView.setText(groupMember.getName());
        } else {
            // 查看详情
            loadChannelDetail();
        }

        // 接待人是否可编辑
        String userId = getCurrentUserId();
        // Only group managers get a clickable receiver row with a visible arrow. Others see the
        // receiver but cannot change it.
        boolean canEditRegister = ContentQueries.GroupMember.isManager(getActivity(), groupNumber, userId, userId);

        View app = getView();
        // getView() can be null if the view is already gone; the check avoids touching it then.
        if (canEditRegister && app != null) {
            View toEditView = app.findViewById(R.id.crm_to_item);
            toEditView.setOnClickListener(this);
            toEditView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 查看详情
     */
    private void loadChannelDetail() {

        // Reads the stored record for messageId, parses its JSON into UserProfileResp and fills
        // every form field. It then rebuilds receivers and cc from the message member table.
        // Results 3 and 4 call it again, so the whole form is reset from storage, replacing text
        // typed since the last load.
        ContentQueries.ContentRecord record = ContentQueries.ContentRecord.queryRecord(getActivity(), MessageManager.buildMessageUri(groupNumber), messageId, getCurrentUserId());

        // 数据渲染
        if (record != null) {
            channelInfoTypeView.setText(StringUtils.emptyIfNull(record.getName()));
            String jsonContent = record.getJson();
            if (!StringUtils.isEmpty(jsonContent)) {
                UserProfileResp userProfileResp = UserProfileResp.parse(jsonContent);
                if (userProfileResp != null) {
                    UserProfileResp.CustomerInfo customerInfo = userProfileResp.getUser();
                    if (customerInfo != null) {
                        contactNameEdit.setText(StringUtils.emptyIfNull(customerInfo.getName()));
                        contactMobileEdit.setText(StringUtils.emptyIfNull(customerInfo.getMobile()));
                        contactEmailEdit.setText(StringUtils.emptyIfNull(customerInfo.getEmail()));
                        // Level is restored only when an id is stored, so categoryId stays null
                        // and the level row stays blank otherwise.
                        if (customerInfo.getLevelId() != null) {
                            // 等级
                            categoryId = customerInfo.getLevelId();
                            categoryName = customerInfo.getLevelName();
                            levelValueView.setText(StringUtils.emptyIfNull(categoryName));
                        }
                        contactRemarkEdit.setText(StringUtils.emptyIfNull(customerInfo.getIntroduce()));
                        contactWebsiteEdit.setText(StringUtils.emptyIfNull(customerInfo.getWebsite()));
                        contactAddressEdit.setText(StringUtils.emptyIfNull(customerInfo.getAddress()));
                        // The stored source, progress and group flag are kept, so finishActivity
                        // sends them back unless they are picked again.
                        sourceType = customerInfo.sourceType;
                        cooperationProgress = customerInfo.coopProgress;
                        wxGroupJoined = customerInfo.weChatGroupJoined;
                        sourceValueView.setText(StringUtils.emptyIfNull(getSourceLabel(customerInfo.sourceType)));
                        progressValueView.setText(StringUtils.toText(customerInfo.coopProgress));
                        // Any value other than ENABLED, including null, is shown as not having a
                        // group.
                        wxGroupValueView.setText(Constants.ToggleFlag.ENABLED.equals(customerInfo.weChatGroupJoined) ? R.string.have_wx_group : R.string.not_have_wx_group);
                        staffSizeEdit.setText(StringUtils.emptyIfNull(customerInfo.companySize));
                        yearProfitEdit.setText(StringUtils.emptyIfNull(customerInfo.salesAmount));
                        areaPlaceEdit.setText(StringUtils.emptyIfNull(customerInfo.region));
                        mainProductEdit.setText(StringUtils.emptyIfNull(customerInfo.majorProduct));

                        // Each region part is rebuilt only when its name is present. The matching
                        // id string must then parse with Long.valueOf, for example "11" becomes
                        // 11L; a null or non-numeric id would throw NumberFormatException.
                        if (StringUtils.isNotEmpty(customerInfo.province)) {
                            provinceInfo = new RegionData.Province();
                            provinceInfo.province = customerInfo.province;
                            provinceInfo.provinceId = Long.valueOf(customerInfo.provinceId);
                        }
                        if (StringUtils.isNotEmpty(customerInfo.city)) {
                            cityInfo = new RegionData.City();
                            cityInfo.setCity(customerInfo.city);
                            cityInfo.setCityId(Long.valueOf(customerInfo.cityId));
                        }
                        if (StringUtils.isNotEmpty(customerInfo.area)) {
                            areaInfo = new RegionData.Area();
                            areaInfo.areaName = customerInfo.area;
                            areaInfo.areaId = Long.valueOf(customerInfo.areaId);
                        }
                        // Names are joined with no separator, and missing parts become empty. For
                        // example province "A", city null and area "C" display as "AC".
                        areaValueView.setText(StringUtils.emptyIfNull(customerInfo.province) + StringUtils.emptyIfNull(customerInfo.city) + StringUtils.emptyIfNull(customerInfo.area));
                        if (customerInfo.getResourceNum() != null) {
                            clientCountEdit.setText(String.valueOf(customerInfo.getResourceNum()));
                        }
                        // The parsed list itself becomes the working contact list, so later adds,
                        // edits and removals act on it directly.
                        contactMembers = customerInfo.getContacts();
                        // 展示动态联系人
                        refreshContactList();
                    }
                }
            }
        }

        // Without a member list there is nothing more to render, so receivers and cc keep whatever
        // they showed before.
        List<ContentQueries.MessageMember> memberList = ContentQueries.MessageMember.listMembers(MessageManager.getMessageListUri(groupNumber), getActivity(), messageId, getCurrentUserId());

        if (memberList == null) {
            return;
        }
        // 抄送人和接待人
        List<ContentQueries.MessageMember> toMembers = new ArrayList<>();
        List<ContentQueries.MessageMember> ccMemberList = new ArrayList<>();

        for (ContentQueries.MessageMember member : memberList) {
            if ("cc".equals(member.getValue())) {
                ccMemberList.add(member);
            } else if ("to".equals(member.getValue())) {
                if ("to".equals(member.getValue())) {
                    GroupRelationInfo groupRelationInfo;
                    // Extras "2" and "3" match the extensions finishActivity gives the online and
                    // offline managers. Any other extra counts as a primary receiver.
                    if ("2".equals(member.extra)) {
                        secondToInfo = new GroupRelationInfo();
                        groupRelationInfo = secondToInfo;
                    } else if ("3".equals(member.extra)) {
                        thirdToInfo = new GroupRelationInfo();
                        groupRelationInfo = thirdToInfo;
                    } else {
                        // Only primary receivers are collected; their count decides the receiver
                        // label below.
                        toMembers.add(member);
                        toInfo = new GroupRelationInfo();
                        groupRelationInfo = toInfo;
                    }
                    groupRelationInfo.setUserId(member.getMuId());
                    groupRelationInfo.setUserType(member.getUType());
                    groupRelationInfo.setName(member.getName());
                }
            }
        }
        // Manager labels are only set, never cleared, when no such member is found.
        if (thirdToInfo != null) {
            offlineManagerValueView.setText(StringUtils.emptyIfNull(thirdToInfo.getName()));
        }
        if (secondToInfo != null) {
            onlineManagerValueView.setText(StringUtils.emptyIfNull(secondToInfo.getName()));
        }
        // 接待人渲染
        if (toMembers.isEmpty()) {
            toView.setText("");
        } else {
            int size = toMembers.size();
            if (size == 1) {
                toView.setText(toMembers.get(0).getName());
            } else {
                toView.setText(getString(R.string.group_info_count_fmt, size));
            }
        }

        // 抄送人渲染
        if (ccMemberList.isEmpty()) {
            ccView.setText("");
        } else {
            int size = ccMemberList.size();
            if (size == 1) {
                ccView.setText(ccMemberList.get(0).getName());
            } else {
                ccView.setText(getString(R.string.group_info_count_fmt, size));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Handles every listener set in this fragment, including contact rows, which share
        // R.id.item and carry their index as a tag.
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            // 返回
            if (!hasChanged) {
                getActivity().onBackPressed();
            } else {
                setResultAndFinish(new Intent());
            }
        } else if (id == R.id.crm_cc_item) {
            // 选择抄送人
            boolean isAdd = StringUtils.isEmpty(messageId);
            FragmentActivity activity = getActivity();
            if (isAdd) {
                Intent intent = GroupMembers.newPickerIntent(activity, groupId, groupNumber, groupName,
                        true, Utility.extractGroupIds(ccMembers), null);
                startActivityForResult(intent, 2);
            } else {
                startActivityForResult(NormalActivity.newMessageMembersIntent(activity, messageId, "cc", true,
                        groupNumber, groupId, groupName, groupType, getString(R.string.approval_cc_title)), 3);
            }
        } else if (id == R.id.title_right_img_btn) {
            // 保存
            finishActivity();
        } else if (id == R.id.crm_offline_product_manager) {
            // Single-select picker with nothing preselected; the chosen member comes back as JSON
            // under "text" in result 9.
            Intent intent = GroupMembers.newPickerIntent(getActivity(), String.valueOf(groupId), groupNumber, groupName, false, null, null);
            startActivityForResult(intent, 9);
        } else if (id == R.id.crm_online_product_manager) {
            Intent intent = GroupMembers.newPickerIntent(getActivity(), String.valueOf(groupId), groupNumber, groupName, false, null, null);
            startActivityForResult(intent, 8);
        } else if (id == R.id.crm_to_item) {
            // 选择接待人
            boolean isAdd = StringUtils.isEmpty(messageId);
            if (isAdd) {
                ArrayList<String> toInfos = null;
                if (toInfo != null) {
                    toInfos = new ArrayList<>();
                    toInfos.add(toInfo.getUserId());
                }
                Intent intent = GroupMembers.newPickerIntent(getActivity(), String.valueOf(groupId), groupNumber, groupName, false, null, toInfos);
                startActivityForResult(intent, 6);
            } else {
                startActivityForResult(NormalActivity.newMessageMembersIntent(getActivity(), messageId, "to", true,
                        groupNumber, groupId, groupName, groupType, getString(R.string.crm_client_info_managers)), 4);
            }
        } else if (id == R.id.crm_channel_address_item) {
            // 地址
            Intent intent = NormalActivity.createLocationPickerIntent(getActivity(), getString(R.string.crm_client_info_v1p1_address));
            // Location picker; the place name from its result is shown in channelAddressView.
            startActivityForResult(intent, 36866);
        } else if (id == R.id.add_contact_item) {
            // Index -1 makes a later result 5 append a new contact instead of replacing one.
            editingContactIndex = -1;
            // 添加联系人
            startActivityForResult(NormalActivity.newEditMessageIntent(getActivity(), groupNumber, groupName, "1087", null, null, null, true), 5);
        } else if (id == R.id.item) {
            // The tag is the row's position set in addContactItem. The size check drops a click
            // whose index no longer fits the list.
            Integer pos = (Integer) v.getTag();
            if (contactMembers == null || contactMembers.size() <= pos) {
                return;
            }
            ContactInfo contactInfo = contactMembers.get(pos);
            if (contactInfo == null) {
                return;
            }
            // Remembered so result 5 can replace or delete the contact at this same position.
            editingContactIndex = pos;
            // 修改联系人
            startActivityForResult(NormalActivity.newEditMessageIntent(getActivity(), groupNumber, groupName, "1087", null, null, contactInfo.toJson(), true), 5);
        } else if (id == R.id.level_item) {
            // The current level, if any, is passed as a one-item preselection list.
            ArrayList<String> idList = null;
            String title = getString(R.string.level_title);
            if (categoryId != null) {
                idList = new ArrayList<>(1);
                idList.add(String.valueOf(categoryId));
            }
            Intent intent = EditCRMClientInfoField.newIntent(getActivity(), String.valueOf(169), groupNumber, false, title, idList);
            intent.putExtra("message_type", "1079");
            startActivityForResult(intent, 7);
        } else if (id == R.id.crm_channel_wx_group) {
            // Each option picker is built once on first click and reused. Its listener stores the
            // option id in the field that finishActivity submits and shows the option name.
            if (wxGroupPicker == null) {
                wxGroupPicker = OptionPicker.create(getActivity());
                wxGroupPicker.addOption(1, R.string.have_wx_group);
                wxGroupPicker.addOption(0, R.string.not_have_wx_group);
                wxGroupPicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                        wxGroupValueView.setText(item.getName());
                        wxGroupJoined = item.getId();
                    }
                });
            }
            wxGroupPicker.show();
        } else if (id == R.id.crm_channel_source) {
            if (sourcePicker == null) {
                sourcePicker = OptionPicker.create(getActivity());
                // Option ids 1 to 3 match the cases of getSourceLabel, so labels stay in step with
                // loaded values.
                sourcePicker.addOption(1, getSourceLabel(1));
                sourcePicker.addOption(2, getSourceLabel(2));
                sourcePicker.addOption(3, getSourceLabel(3));
                sourcePicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                        sourceType = item.getId();
                        sourceValueView.setText(item.getName());
                    }
                });
            }
            sourcePicker.show();
        } else if (id == R.id.crm_channel_progress_of_cooperation) {
            if (progressPicker == null) {
                progressPicker = OptionPicker.create(getActivity());
                // Option ids 1 to 5 match the cases of getProgressLabel.
                progressPicker.addOption(1, getProgressLabel(1));
                progressPicker.addOption(2, getProgressLabel(2));
                progressPicker.addOption(3, getProgressLabel(3));
                progressPicker.addOption(4, getProgressLabel(4));
                progressPicker.addOption(5, getProgressLabel(5));
                progressPicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                        progressValueView.setText(item.getName());
                        cooperationProgress = item.getId();
                    }
                });
            }
            progressPicker.show();
        } else if (id == R.id.crm_channel_area_item) {
            // Region picker starting at province level. Its result under request code 10 carries
            // province, city and area.
            Intent intent = NormalActivity.newRegionPickerIntent(getActivity(), "1", null, getString(R.string.select_province));
            startActivityForResult(intent, 10);
        }
    }

    public String getProgressLabel(int option) {
        // Maps option 1 to 4 to their labels. 5 and any other value, such as 0 or 7, fall through
        // to try_service.
        int labelRes;
        switch (option) {
            case 1:
                labelRes = R.string.no_visit;
                break;
            case 2:
                labelRes = R.string.already_demo;
                break;
            case 3:
                labelRes = R.string.already_train;
                break;
            case 4:
                labelRes = R.string.buy_demo_product;
                break;
            case 5:
            default:
                labelRes = R.string.try_service;
                break;
        }
        return getString(labelRes);
    }

    public String getSourceLabel(Integer source) {
        // Null returns null, which callers pass through emptyIfNull to show nothing. For example 2
        // gives exhibition, while 3 and any unknown value give market.
        if (source == null) {
            return null;
        }
        int labelRes;
        switch (source) {
            case 1:
                labelRes = R.string.corporation;
                break;
            case 2:
                labelRes = R.string.exhibition;
                break;
            case 3:
            default:
                labelRes = R.string.market;
                break;
        }
        return getString(labelRes);
    }

    /**
     * 新增/编辑 CRM 渠道客户提交参数
     */
    private void finishActivity() {
        // Checks name, client count, mobile and at least one contact, in that order. The first
        // failure shows a toast and stops without sending anything.
        String name = contactNameEdit.getText().toString().trim();
        if (name.length() < 1) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.crm_channel_name));
            return;
        }

        String clientCount = clientCountEdit.getText().toString().trim();
        if (StringUtils.isEmpty(clientCount)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.crm_channel_client_count));
            return;
        }
        String mobile = contactMobileEdit.getText().toString().trim();
        if (StringUtils.isEmpty(mobile)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.crm_contact_info_mobile));
            return;
        }

        // 校验联系人必填
        if (contactMembers == null || contactMembers.isEmpty()) {
            showShortToast(R.string.add_crm_contact_empty_toast);
            return;
        }
        UserProfileResp.CustomerInfo customerInfo = new UserProfileResp.CustomerInfo();
        customerInfo.setName(name);
        // The trimmed digits go through Long then int, so "25" becomes 25.
        customerInfo.setResourceNum(Integer.valueOf(Long.valueOf(clientCount).intValue()));

        String email = contactEmailEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(email)) {
            customerInfo.setEmail(email);
        }

        customerInfo.setMobile(mobile);

        // These stay null when nothing was picked in create mode. In detail mode they carry the
        // stored values unless changed.
        customerInfo.sourceType = sourceType;
        customerInfo.coopProgress = cooperationProgress;
        customerInfo.weChatGroupJoined = wxGroupJoined;
        // These four are sent untrimmed and even when empty, unlike email, address, remark and
        // website, which are left out when blank.
        customerInfo.companySize = staffSizeEdit.getText().toString();
        customerInfo.salesAmount = yearProfitEdit.getText().toString();
        customerInfo.region = areaPlaceEdit.getText().toString();
        customerInfo.majorProduct = mainProductEdit.getText().toString();

        // Only region parts that were loaded or picked are sent, each with its id as a string.
        if (provinceInfo != null) {
            customerInfo.province = provinceInfo.getProvince();
            customerInfo.provinceId = String.valueOf(provinceInfo.getProvinceId());
        }
        if (cityInfo != null) {
            customerInfo.city = cityInfo.getCity();
            customerInfo.cityId = String.valueOf(cityInfo.getCityId());
        }
        if (areaInfo != null) {
            customerInfo.area = areaInfo.areaName;
            customerInfo.areaId = String.valueOf(areaInfo.getAreaId());
        }

        String address = contactAddressEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(address)) {
            customerInfo.setAddress(address);
        }

        String remark = contactRemarkEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(remark)) {
            customerInfo.setIntroduce(remark);
        }

        // 网址
        String website = contactWebsiteEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(website)) {
            customerInfo.setWebsite(website);
        }
        // 联系人
        if (contactMembers != null && !contactMembers.isEmpty()) {
            customerInfo.setContacts(contactMembers);
        }
        // 已删除的联系人
        if (removedContacts != null && !removedContacts.isEmpty()) {
            List<ContactInfo> contacts = customerInfo.getContacts();
            if (contacts == null) {
                contacts = new ArrayList<>();
            }
            for (ContactInfo info : removedContacts) {
                info.setStatus("d");
                contacts.add(info);
            }
            customerInfo.setContacts(contacts);
        }
        // Both null and the -1 default from result 7 leave the level out.
        if (categoryId != null && categoryId != -1) {
            customerInfo.setLevelId(categoryId);
            customerInfo.setLevelName(categoryName);
        }

        UserProfileResp userProfileResp = new UserProfileResp();
        userProfileResp.setUser(customerInfo);
        Message message = new Message();
        // Sender and user details are filled by Utility before the type, group and a fresh random
        // ref id are set.
        Utility.fillSenderInfo(message);

        message.setType("1079");
        message.setGroupId(groupNumber);
        message.setRefId(MessageManager.randomId());
        message.setMsgJson(userProfileResp.toJson());
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());

        // 抄送人和接待人
        if (StringUtils.isEmpty(messageId)) {

            List<PraiseInfo> tos = new ArrayList<>();
            if (toInfo != null) {
                // 接待人
                PraiseInfo toInfo2 = new PraiseInfo();
                toInfo2.setUserId(toInfo.getUserIdLong());
                toInfo2.setName(toInfo.getName());
                toInfo2.setUserType(toInfo.getUserType());
                toInfo2.setAvatar(toInfo.getAvatar());
                toInfo2.setStatus("1");
                toInfo2.setType("to");
                // Extensions "1", "2" and "3" tell the receiver, online manager and offline
                // manager apart; loadChannelDetail reads them back from the member extra.
                toInfo2.setExtension("1");
                tos.add(toInfo2);
            }
            if (secondToInfo != null) {
                // 线上产品经理
                PraiseInfo toInfo3 = new PraiseInfo();
                toInfo3.setUserId(secondToInfo.getUserIdLong());
                toInfo3.setName(secondToInfo.getName());
                toInfo3.setUserType(secondToInfo.getUserType());
                toInfo3.setAvatar(secondToInfo.getAvatar());
                toInfo3.setStatus("1");
                toInfo3.setType("to");
                toInfo3.setExtension("2");
                tos.add(toInfo3);
            }
            if (thirdToInfo != null) {
                // 线下产品经理
                PraiseInfo toInfo4 = new PraiseInfo();
                toInfo4.setUserId(thirdToInfo.getUserIdLong());
                toInfo4.setName(thirdToInfo.getName());
                toInfo4.setUserType(thirdToInfo.getUserType());
                toInfo4.setAvatar(thirdToInfo.getAvatar());
                toInfo4.setStatus("1");
                toInfo4.setType("to");
                toInfo4.setExtension("3");
                tos.add(toInfo4);
            }
            // 抄送人
            if (ccMembers != null && !ccMembers.isEmpty()) {
                for (GroupRelationInfo relationInfo : ccMembers) {
                    PraiseInfo ccInfo = new PraiseInfo();
                    ccInfo.setUserId(relationInfo.getUserIdLong());
                    ccInfo.setName(relationInfo.getName());
                    ccInfo.setUserType(relationInfo.getUserType());
                    ccInfo.setAvatar(relationInfo.getAvatar());
                    ccInfo.setStatus("1");
                    // Cc entries carry no extension; only their "cc" type marks them.
                    ccInfo.setType("cc");
                    tos.add(ccInfo);
                }
            }

            message.setToUsers(tos);
        }

        // 设置消息标志
        message.setExtensionType(String.valueOf(200323));
        if (!StringUtils.isEmpty(gradeId)) {
            message.setExtension(gradeId);
        }
        // The handler must exist before the request. The response reaches handleResponse through
        // the WeakRefResponseListener wrapping this fragment.
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        // 编辑时更新已有消息，新增时保存新消息
        if (!StringUtils.isEmpty(messageId)) {
            // messageId must be a numeric string here; it becomes the id of the message being
            // updated.
            long msgId = Long.parseLong(messageId);
            message.setId(msgId);
            MessageManager.getInstance(getActivity().getApplicationContext()).updateGroupMessage4(message, getCurrentUserId(), 1, new WeakRefResponseListener(this), MessageManager.buildMessageUri(groupNumber));
        } else {
            MessageManager.getInstance(getActivity().getApplicationContext()).saveMessage(message, getCurrentUserId(), new WeakRefResponseListener(this));
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // A response that arrives after the fragment is detached is ignored, so no view or
        // activity is touched.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Both request ids are treated as the submission result. Each one ends the progress
            // dialog, then either shows the error or finishes.
            case 1026:
            case 1027:

                dismissProgress();
                MessageResp messagesResp = (MessageResp) response.getData();
                // Code 1 counts as success; anything else, including a null body, shows the
                // response message.
                if (messagesResp == null || messagesResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    List<Message> msgs = messagesResp.getMessages();
                    Intent intent = new Intent();
                    // On success the first returned message's JSON goes back under "text". An
                    // empty list still finishes, only without that extra.
                    if (msgs != null && !msgs.isEmpty()) {
                        Message msg = msgs.get(0);
                        intent.putExtra("text", msg.getMsgJson());
                    }
                    setResultAndFinish(intent);
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results that arrive after detachment are dropped. Only RESULT_OK is handled here; any
        // other result code goes to the base class.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 7:
                    if (data == null) {
                        return;
                    }
                    // The level picker returns id and name. If the id extra is missing it becomes
                    // -1, which submission skips.
                    categoryId = data.getLongExtra("category_id_long", -1);
                    categoryName = data.getStringExtra("category_name");
                    levelValueView.setText(StringUtils.emptyIfNull(categoryName));
                    break;
                case 3:
                case 4:
                    // Member changes on the stored message are already made by that screen.
                    // Reloading shows them and marks the form as changed for the back button.
                    hasChanged = true;
                    loadChannelDetail();
                    break;
                case 5:
                    if (data == null) {
                        return;
                    }
                    // The contact editor reports a deletion with IS_DELETED. It takes effect only
                    // when an existing row was being edited, because editingContactIndex -1 means
                    // nothing to remove.
                    boolean isDeleted = data.getBooleanExtra("IS_DELETED", false);
                    if (isDeleted) {
                        // 删除
                        if (editingContactIndex != -1 && contactMembers != null && !contactMembers.isEmpty() && contactMembers.size() > editingContactIndex) {
                            ContactInfo delInfo = contactMembers.get(editingContactIndex);
                            // Contacts without a server id were never stored, so they are simply
                            // dropped. Those with an id are kept for the "d" status on submit.
                            if (delInfo != null && delInfo.getId() != null) {
                                if (removedContacts == null) {
                                    removedContacts = new ArrayList<>();
                                }
                                removedContacts.add(delInfo);
                            }
                            contactMembers.remove(editingContactIndex);
                            editingContactIndex = -1;
                            // Rows are rebuilt because every later row's index tag shifts after a
                            // removal.
                            refreshContactList();
                        }
                    } else {
                        String text = data.getStringExtra("text");
                        if (StringUtils.isEmpty(text)) {
                            return;
                        }
                        // Edit replaces in place, keeping order: editing index 1 of [A, B, C]
                        // gives [A, B', C]. A new contact is appended at the end.
                        ContactInfo contactInfo = ContactInfo.parse(text);
                        if (contactMembers == null) {
                            contactMembers = new ArrayList<>();
                        }
                        if (editingContactIndex != -1) {
                            // 编辑
                            contactMembers.remove(editingContactIndex);
                            contactMembers.add(editingContactIndex, contactInfo);
                        } else {
                            // 添加
                            contactMembers.add(contactInfo);
                        }
                        refreshContactList();
                    }
                    break;
                case 6:
                    // 接待人
                    if (data == null) {
                        return;
                    }
                    // The picker returns the chosen member as JSON. Empty or unparsable text
                    // leaves the current receiver unchanged.
                    String text = data.getStringExtra("text");
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }
                    GroupRelationInfo groupRelationInfo = GroupRelationInfo.fromJson(text);
                    if (groupRelationInfo == null) {
                        return;
                    }
                    toInfo = groupRelationInfo;
                    toView.setText(groupRelationInfo.getName());
                    break;
                case 8:
                    // 线上产品经理
                    if (data == null) {
                        return;
                    }
                    // Same JSON handling as the receiver result, stored as the online manager.
                    String text2 = data.getStringExtra("text");
                    if (StringUtils.isEmpty(text2)) {
                        return;
                    }
                    GroupRelationInfo groupRelationInfo2 = GroupRelationInfo.fromJson(text2);
                    if (groupRelationInfo2 == null) {
                        return;
                    }
                    secondToInfo = groupRelationInfo2;
                    onlineManagerValueView.setText(StringUtils.emptyIfNull(secondToInfo.getName()));
                    break;
                case 9:
                    // 线下产品经理
                    if (data == null) {
                        return;
                    }
                    // Same JSON handling, stored as the offline manager.
                    String text3 = data.getStringExtra("text");
                    if (StringUtils.isEmpty(text3)) {
                        return;
                    }
                    GroupRelationInfo groupRelationInfo3 = GroupRelationInfo.fromJson(text3);
                    if (groupRelationInfo3 == null) {
                        return;
                    }
                    thirdToInfo = groupRelationInfo3;
                    offlineManagerValueView.setText(StringUtils.emptyIfNull(thirdToInfo.getName()));
                    break;
                case 2:
                    // 抄送人
                    if (ccMembers != null) {
                        ccMembers.clear();
                    }
                    List<GroupRelationInfo> result = Utility.parseArrayList(data.getStringExtra("text"), GroupRelationInfo.class);
                    if (Utility.isEmpty(result)) {
                        return;
                    }
                    if (ccMembers == null) {
                        ccMembers = new ArrayList<>();
                    }
                    ccMembers.addAll(result);

                    // 抄送人渲染
                    if (Utility.isEmpty(ccMembers)) {
                        ccView.setText("");
                    } else {
                        Utility.setGroupNames(getActivity(), ccView, ccMembers, R.string.group_info_count_fmt);
                    }
                    break;
                case 36866:
                    // 地址
                    ReverseGeoCodeResult.AddressComponent addressComponent = data.getParcelableExtra("address_parcel");
                    LatLng latLng = data.getParcelableExtra("location");
                    // Only the place name from the location result is stored and shown.
                    placeName = data.getStringExtra("place");
                    channelAddressView.setText(StringUtils.emptyIfNull(placeName));
                    break;
                case 10:
                    if (data == null) {
                        return;
                    }

                    // The region picker returns parseable strings for area ("text"), province
                    // ("provice") and city ("city"). Without an area nothing is changed.
                    String areaId = data.getStringExtra("text");
                    String proviceId = data.getStringExtra("provice");
                    String cityId = data.getStringExtra("city");

                    if (StringUtils.isEmpty(areaId)) {
                        return;
                    }
                    if (StringUtils.isNotEmpty(proviceId)) {
                        provinceInfo = RegionData.Province.parse(proviceId);
                    }
                    if (StringUtils.isNotEmpty(cityId)) {
                        cityInfo = RegionData.City.parse(cityId);
                    }
                    String provinceName = data.getStringExtra("provice_name");
                    // If the area string cannot be parsed the label is cleared, though province
                    // and city parsed above are kept.
                    areaInfo = RegionData.Area.parse(areaId);
                    if (areaInfo == null) {
                        areaValueView.setText("");
                        return;
                    }
                    String area = StringUtils.emptyIfNull(areaInfo.getArea());
                    if (areaInfo != null) {
                        // The province is prefixed unless it is missing or already part of the
                        // area text. For example province "P" with area "PX" shows "PX", while
                        // area "X" shows "PX".
                        if (StringUtils.isEmpty(provinceName) || area.contains(provinceName)) {
                            areaValueView.setText(area);
                        } else {
                            areaValueView.setText(provinceName + area);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void refreshContactList() {
        // Rebuilds every row from contactMembers, so each row's index tag matches its current
        // position in the list.
        contactListLayout.removeAllViews();
        if (contactMembers == null || contactMembers.isEmpty()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int index = 0;
        for (ContactInfo contactInfo : contactMembers) {
            addContactItem(contactInfo, index, inflater);
            index++;
        }
    }

    private void addContactItem(ContactInfo contactInfo, int index, LayoutInflater inflater) {

        // Reuses the group member row layout. The view with id R.id.item carries the click, which
        // onClick finds by id and tag.
        View root = inflater.inflate(R.layout.group_member_list_item, contactListLayout, false);
        View item = root.findViewById(R.id.item);
        item.setTag(index);
        item.setOnClickListener(this);

        ImageView avatarView = (ImageView) root.findViewById(R.id.icon);
        TextView nameView = (TextView) root.findViewById(R.id.name);
        TextView jobView = (TextView) root.findViewById(R.id.subjects);
        TextView mobileView = (TextView) root.findViewById(R.id.mobile_num);
        // The checkbox from the shared layout is hidden because contact rows are not selectable.
        root.findViewById(R.id.checkbox).setVisibility(View.GONE);

        contactListLayout.addView(root);

        ImageLoaderUtils.displayUserAvatar(avatarView, contactInfo.getAvatar());
        nameView.setText(StringUtils.emptyIfNull(contactInfo.getName()));
        jobView.setText(StringUtils.emptyIfNull(contactInfo.getJob()));
        mobileView.setText(StringUtils.emptyIfNull(contactInfo.getPhone()));
        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider);
    }
}
