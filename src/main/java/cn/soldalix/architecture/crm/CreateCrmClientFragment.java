/*
 * Collects the details of a new CRM client on one form (name, avatar, type and rights categories,
 * address, class count, channel agent, school, stage category, WeChat group flag, people in
 * several roles and a contact list) and submits them as one client-edit request. Most rows start
 * another screen with startActivityForResult and their own request code. onActivityResult parses
 * the returned extras, stores them in instance fields and updates the matching text view.
 * onSaveInstanceState, onViewStateRestored and submit all read those same fields. submit hands
 * them to CRMClientHandler.ClientBuilder through provider callbacks and sends the built request
 * through CrmManager; the reply with request id 3841 either finishes the screen or shows an error.
 */
package cn.soldalix.architecture.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.Address;
import cn.soldalix.groups.logic.transport.data.AgentSchoolResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.ContactsResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditCRMClientInfoField;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.SelectCategoryFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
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
 * 创建CRM客户的界面
 */
@FragmentName("CreateCRMClientV1P1Fragment")
public class CreateCrmClientFragment extends BaseFragment implements View.OnClickListener,
        Selectable, ImagePicker.PickCallback, ImagePicker.ResultCallback {
    /**
     * Binds the layout's views, validates required input and reads view text. It is created in
     * onCreate, and onViewCreated must bind it before any handler touches a view field.
     */
    private CRMClientHandler viewHandler;
    private String groupName;
    private long parentId;
    /**
     * Type categories returned under request code 100. Each entry with a non-null id becomes a
     * preselected item for the next pick and one m_category metadata entry on submit.
     */
    private List<CategoryResp.Category> categories;
    /**
     * Read from the arguments only when they contain the "text" key, and passed unchanged to
     * editClient.
     */
    private String gradeId;
    private String avatarUrl;
    /**
     * Set together with location from result 102. Address metadata is sent only when both are
     * non-null.
     */
    private ReverseGeoCodeResult.AddressComponent address;
    private LatLng location;
    /**
     * Shown in addressView and copied into Address.place on submit.
     */
    private String place;
    /**
     * Rights category id from result 102's neighbour code 101. 0 means nothing chosen; only values
     * of 1 or more are accepted.
     */
    private long categoryId;
    /**
     * Single member chosen under code 109. While it is null, both collectMemberIds and the type
     * "1" relation fall back to the current user.
     */
    private GroupRelationInfo manager;
    /**
     * Members chosen under code 106. The list is cleared before each new OK result is parsed, so
     * an OK result with empty text leaves it empty.
     */
    private ArrayList<GroupRelationInfo> relatedMembers;
    private GroupRelationInfo operationInfo;
    private GroupRelationInfo onlineProductManager;
    /**
     * Rebuilt by collectMemberIds from manager, operationInfo and relatedMembers;
     * onlineProductManager is not added to it.
     */
    private ArrayList<GroupRelationInfo> memberRelations;
    /**
     * Contacts edited one at a time through code 108. A row's position in this list is the tag on
     * its view.
     */
    private ArrayList<ContactInfo> contacts;
    /**
     * Removed contacts that already had an id. On submit they are appended with status "d".
     */
    private List<ContactInfo> deletedContacts;
    /**
     * Index of the contact being edited. -1 means the next 108 result appends a new contact.
     */
    private int selectedIndex = -1;
    private String groupNumber;
    /**
     * Boxed so that null means no school. The school metadata entry is sent only when it is
     * non-null.
     */
    private Long schoolId;
    /**
     * 0 means no agent; m_client_agent is sent only when this is greater than 0.
     */
    private long agentId;
    private String agentName;
    /**
     * Preset name text from the arguments, shown in nameView once the view is created.
     */
    private String initialText;
    /**
     * Parcelable kept under the "saved_state" key. Its slots hold values whose meanings differ
     * from the slot names; see onSaveInstanceState.
     */
    private CRMClientHandler.SavedState savedState = new CRMClientHandler.SavedState();
    /**
     * Built on the first tap of the WeChat row and reused afterwards.
     */
    private OptionPicker wxGroupPopup;
    /**
     * Stays null until an option is picked; the picker offers ids 1 and 0.
     */
    private Integer wxGroupStatus;
    /**
     * First category from the code 114 result, sent as m_client_stage.
     */
    private CategoryResp.Category stageCategory;
    /**
     * The image picker. getImagePicker creates it lazily, and onDestroyView cancels and clears it.
     */
    private ImagePicker progressHelper;

    private ImageView avatarView;
    private TextView countText;
    private TextView nameView;
    private TextView typeView;
    private TextView addressView;
    private TextView classCountView;
    private TextView powerView;
    private TextView managerView;
    private TextView agentView;
    private TextView operationView;
    private TextView schoolView;
    private EditText remarkEdit;
    private LinearLayout memberContainer;
    /**
     * Confirmation dialog created by onBackPressed; onDestroyView dismisses it.
     */
    private MessageDialog progressDialog6;
    /**
     * Set by showCategories from the last non-null category and passed to validate.
     */
    private boolean hasSpecialCategory;
    /**
     * Bound to viewHandler.managersItem. onActivityCreated makes this fragment its click listener
     * only when the current user is a group manager.
     */
    private View wxItem;
    /**
     * Bound to viewHandler.classCountItem, so choosing a category with value "2" hides the
     * class-count row.
     */
    private View typeDivider;
    private ImageView wxIcon;// 管理者的箭头

    /**
     * Only request id 3841 is handled here; every other response goes to the base class. A
     * non-null reply with code 1 broadcasts a refresh for groupNumber, shows a toast and finishes
     * with an empty result Intent. Anything else hides the progress and shows the response's
     * message.
     */
    @Override
    public void onResponse(Response response) {
        if (response.getRequestInfo().getRequestId() != 3841) {
            super.onResponse(response);
            return;
        }
        BaseResp alue = (ClientResp) response.getData();
        if (alue == null || alue.getCode() != 1) {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        } else {
            MessageManager.sendRefreshBroadcast(getActivity(), groupNumber);
            showShortToast(R.string.action_successful);
            Intent data = new Intent();
            setResultAndFinish(data);
        }
    }


    /**
     * Dispatches on the view id. The title buttons, avatar, contact add, contact rows and WeChat
     * option return early. Every other recognised row only sets an intent and a request code, and
     * these reach the single startActivityForResult at the end. Unknown ids return without
     * starting anything.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
            return;
        }
        if (id == R.id.title_right_img_btn) {
            submit();
            return;
        }
        if (id == R.id.avatar) {
            // 如果Sdcard可用
            if (!Utility.checkSdcardAvailable(getActivity())) {
                return;
            }
            getImagePicker().showSheet();
            return;
        }

        Intent intent = null;
        int requestCode = 0;

        if (id == R.id.name_item) {
            intent = EditCRMClientInfoField.newTextIntent(getActivity(), R.id.name_item);
            String title = getString(R.string.crm_client_info_v1p1_name);
            // Seeds the editor with the current trimmed name and an error resource for empty
            // input.
            EditSingleText.putTextExtras(intent, title, nameView.getText().toString().trim(),
                    getString(R.string.hint_input_what, title), R.string.create_crm_client_v1p1_err_empty_name, null, 1,
                    true, 32);
            requestCode = 103;
        } else if (id == R.id.type_item) {
            // Preselected ids skip null categories and null ids, and the list stays null when none
            // qualify. For example, categories [A(id 5), B(id null)] give ["5"].
            ArrayList<String> selectedItems = null;
            if (Utility.isNotEmpty(categories)) {
                for (CategoryResp.Category category : categories) {
                    if (category != null && category.getId() != null) {
                        if (selectedItems == null) {
                            selectedItems = new ArrayList<>();
                        }
                        selectedItems.add(String.valueOf(category.getId()));
                    }
                }
            }
            intent = EditCRMClientInfoField.newCategoryIntent(getActivity(), "52",
                    groupNumber, true, getString(R.string.crm_client_info_v1p1_type), selectedItems);
            requestCode = 100;
        } else if (id == R.id.address_item) {
            intent = NormalActivity.newAddressIntent(getActivity(),
                    getString(R.string.crm_client_info_v1p1_address));
            requestCode = 102;
        } else if (id == R.id.class_count_item) {
            intent = EditCRMClientInfoField.newTextIntent(getActivity(), R.id.class_count_item);
            String title = getString(R.string.crm_client_info_v1p1_class_count);
            EditSingleText.putTextExtras(intent, title, classCountView.getText().toString().trim(),
                    getString(R.string.hint_input_what, title), R.string.create_crm_client_v1p1_err_empty_class_count, null, 1,
                    false, 10);
            requestCode = 110;
        } else if (id == R.id.power_item) {
            ArrayList<String> selectedItems = null;
            // A rights category is preselected only after one has been picked, that is, when the
            // id is greater than 0.
            if (categoryId > 0) {
                selectedItems = new ArrayList<String>(1);
                selectedItems.add(String.valueOf(categoryId));
            }
            intent = EditCRMClientInfoField.newCategoryIntent(getActivity(), "53",
                    groupNumber, false, getString(R.string.crm_client_info_v1p1_power),
                    selectedItems);
            requestCode = 101;
        } else if (id == R.id.remark_item) {
            intent = EditCRMClientInfoField.newTextIntent(getActivity(), R.id.remark_item);
            String title = getString(R.string.crm_client_info_v1p1_remark);
            // The remark editor passes 0 where the name and class-count editors pass an
            // empty-input error resource.
            EditSingleText.putTextExtras(intent, title, remarkEdit.getText().toString().trim(),
                    getString(R.string.hint_input_what, title), 0, null, 3,
                    false, 200);
            requestCode = 104;
        } else if (id == R.id.managers_item) {
            // Each member picker receives the ids from collectMemberIds, which also rebuilds
            // memberRelations. The related-members picker passes true where the manager, operation
            // and online-product pickers pass false.
            intent = GroupMembers.newPickerIntent(getActivity(), String.valueOf(parentId),
                    groupNumber, groupName, false, null, collectMemberIds());
            requestCode = 109;
        } else if (id == R.id.operation_item) {
            intent = GroupMembers.newPickerIntent(getActivity(), String.valueOf(parentId),
                    groupNumber, groupName, false, null, collectMemberIds());
            requestCode = 111;
        } else if (id == R.id.related_item) {
            intent = GroupMembers.newPickerIntent(getActivity(), String.valueOf(parentId),
                    groupNumber, groupName, true, null, collectMemberIds());
            requestCode = 106;
        } else if (id == R.id.channel_item) {
            intent = NormalActivity.newAgentSchoolIntent(getActivity(), groupNumber, 2);
            requestCode = 107;
        } else if (id == R.id.add_contact_item) {
            // Resetting to -1 makes the 108 result append a contact instead of replacing one.
            selectedIndex = -1;
            startActivityForResult(NormalActivity.newEditMessageIntent(getActivity(), groupNumber, groupName, "1080", null, null,
                    null, true), 108);
            return;
        } else if (id == R.id.item) {
            // The tag is the row's position, set by addMemberView. A tap on an index that is out
            // of range, or on a null entry, is ignored.
            Integer index = (Integer) v.getTag();
            if (contacts == null || contacts.size() <= index) {
                return;
            }
            ContactInfo info = contacts.get(index);
            if (info == null) {
                return;
            }
            selectedIndex = index;
            // The existing contact is sent as JSON. The 108 result then either replaces the entry
            // at selectedIndex or deletes it.
            startActivityForResult(NormalActivity.newEditMessageIntent(getActivity(), groupNumber, groupName, "1080", null, null,
                    info.toJson(), true), 108);
            return;
        } else if (id == R.id.related_school) {
            intent = NormalActivity.newAgentSchoolIntent(getActivity(), groupNumber, 3);
            requestCode = 112;
        } else if (id == R.id.online_product_manager_item) {
            intent = GroupMembers.newPickerIntent(getActivity(), String.valueOf(parentId),
                    groupNumber, groupName, false, null, collectMemberIds());
            requestCode = 113;
        } else if (id == R.id.category_item) {
            intent = SelectCategoryFragment.newIntent(getActivity(), "217", 0,
                    getString(R.string.create_course_sort), null);
            requestCode = 114;
        } else if (id == R.id.wx_group_item) {// 微信群
            // The picker is built once. A selection writes the option text into wxGroupView and
            // its id into wxGroupStatus, which submit checks later.
            if (wxGroupPopup == null) {
                wxGroupPopup = OptionPicker.newInstance(getActivity());
                wxGroupPopup.addItem(1, R.string.have_wx_group);
                wxGroupPopup.addItem(0, R.string.not_have_wx_group);
                wxGroupPopup.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(OptionPicker sheet, OptionPicker.OptionItem item) {
                        viewHandler.wxGroupView.setText(item.getText());
                        wxGroupStatus = item.getId();
                    }
                });
            }
            wxGroupPopup.show();
            return;
        } else {
            return;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Runs after onViewCreated, so the view fields are bound. The manager row first shows the
     * current user's latest name, which matches the fallback used when manager is null. Only group
     * managers get a listener on the row and a visible arrow.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        String managerName = ContentQueries.GroupMember.getLatestName(getActivity(), groupNumber, userId, userId);
        if (managerName != null) {
            managerView.setText(managerName);
        }
        boolean isManager = ContentQueries.GroupMember.isManager(getActivity(), groupNumber, userId, userId);
        if (isManager){
            wxItem.setOnClickListener(this);
            wxIcon.setVisibility(View.VISIBLE);
        }else{
            wxIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Results are dropped once the fragment is detached. Codes 7001–7003 go to the image picker
     * whatever their result code. Other OK results with data are handled by the switch: cases that
     * break share the final setText on textView, and cases that return update their own views.
     * Results that are not OK, or have null data, go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // 头像选择、裁剪、拍照的结果交给图片选择器处理
        if (requestCode == 7001
                || requestCode == 7002
                || requestCode == 7003) {
            getImagePicker().onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (resultCode == Activity.RESULT_OK && data != null) {
            TextView textView = null;
            CharSequence text = null;
            switch (requestCode) {
                case 100:
                    String text1 = data.getStringExtra("text");
                    if (StringUtils.isEmpty(text1)) {
                        return;
                    }
                    // The result arrives as a JSON array of categories. An empty or unparsable
                    // result keeps the previous selection.
                    List<CategoryResp.Category> categories = Utility.parseArrayList(text1, CategoryResp.Category.class);
                    if (Utility.isEmpty(categories)) {
                        return;
                    }
                    this.categories = categories;
                    showCategories(categories);
                    return;
                case 101://客户权利
                    // The default of 0 covers a missing extra. Any value below 1 keeps the earlier
                    // choice.
                    long categoryIdLong = data.getLongExtra("category_id_long", 0);
                    if (categoryIdLong < 1) {
                        return;
                    }
                    categoryId = categoryIdLong;
                    textView = powerView;
                    text = StringUtils.nullToEmpty(data.getStringExtra("category_name"));
                    break;
                case 102:
                    // Address, location and place are all overwritten, even with null, whenever
                    // this result arrives.
                    ReverseGeoCodeResult.AddressComponent addressComponent = data.getParcelableExtra("address_parcel");
                    LatLng lating = data.getParcelableExtra("location");
                    address = addressComponent;
                    location = lating;
                    place = data.getStringExtra("place");
                    textView = addressView;
                    text = StringUtils.nullToEmpty(place);
                    break;
                case 103:
                    textView = nameView;
                    text = StringUtils.nullToEmpty(data.getStringExtra("text"));
                    break;
                case 104://备注
                case 105:
                    return;
                case 106:
                    // The local variable refers to the same list as the field, so the clear and
                    // the later addAll act on one list. The count text and memberRelations are
                    // then refreshed from it.
                    ArrayList<GroupRelationInfo> relatedMembers = this.relatedMembers;
                    if (relatedMembers != null) {
                        relatedMembers.clear();
                    }
                    String relatedStr = data.getStringExtra("text");
                    if (StringUtils.isEmpty(relatedStr)) {
                        return;
                    }
                    List<GroupRelationInfo> members = Utility.parseArrayList(relatedStr, GroupRelationInfo.class);
                    if (Utility.isEmpty(members)) {
                        return;
                    }
                    if (this.relatedMembers == null) {
                        this.relatedMembers = new ArrayList<GroupRelationInfo>();
                    }
                    this.relatedMembers.addAll(members);
                    updateMemberCount();
                    collectMemberIds();
                    return;
                case 107://渠道
                    String agentStr = data.getStringExtra("text");
                    if (StringUtils.isEmpty(agentStr)) {
                        return;
                    }
                    AgentSchoolResp.AgentItem agentItem = AgentSchoolResp.AgentItem.parse(agentStr);
                    if (agentItem == null || agentItem.getId() == null) {
                        return;
                    }
                    agentId = agentItem.getId();
                    agentName = agentItem.getName();
                    textView = agentView;
                    text = StringUtils.nullToEmpty(agentName);
                    break;
                case 108:
                    // A deletion applies only to an existing row within range. A contact with an
                    // id is recorded for deletion; one without is simply dropped. For example,
                    // with [A(id 7), B(no id)], deleting index 0 adds A to deletedContacts and
                    // leaves [B]. The rows are then rebuilt so their tags renumber.
                    boolean isDelete = data.getBooleanExtra("IS_DELETED", false);
                    if (isDelete) {
                        if (selectedIndex != -1) {
                            if (contacts != null && !contacts.isEmpty() && contacts.size() > selectedIndex) {
                                ContactInfo deletedContact = contacts.get(selectedIndex);
                                if (deletedContact != null && deletedContact.getId() != null) {
                                    if (deletedContacts == null) {
                                        deletedContacts = new ArrayList<ContactInfo>();
                                    }
                                    deletedContacts.add(deletedContact);
                                }
                                contacts.remove(selectedIndex);
                                selectedIndex = -1;
                                refreshMemberViews();
                            }
                        }
                    } else {
                        String json = data.getStringExtra("text");
                        if (StringUtils.isEmpty(json)) {
                            return;
                        }
                        ContactInfo info = ContactInfo.parse(json);
                        if (contacts == null) {
                            contacts = new ArrayList<ContactInfo>();
                        }
                        // An edit replaces the entry at the same position to keep the order.
                        // selectedIndex is left unchanged here; the next tap on a row or on add
                        // sets it again.
                        if (selectedIndex != -1) {
                            contacts.remove(selectedIndex);
                            contacts.add(selectedIndex, info);
                        } else {
                            contacts.add(info);
                        }
                        refreshMemberViews();

                    }
                    return;
                case 109:
                    String managerStr = data.getStringExtra("text");
                    if (StringUtils.isEmpty(managerStr)) {
                        return;
                    }
                    // The picker returns one member as JSON. An empty or unparsable result keeps
                    // the current manager.
                    GroupRelationInfo currentUser = GroupRelationInfo.fromJson(managerStr);
                    if (currentUser == null) {
                        return;
                    }
                    manager = currentUser;
                    managerView.setText(StringUtils.nullToEmpty(currentUser.getName()));
                    collectMemberIds();
                    return;
                case 110://班级数
                    textView = classCountView;
                    text = StringUtils.nullToEmpty(data.getStringExtra("text"));
                    break;
                case 111:
                    String operationStr = data.getStringExtra("text");
                    if (StringUtils.isEmpty(operationStr)) {
                        return;
                    }
                    GroupRelationInfo info = GroupRelationInfo.fromJson(operationStr);
                    if (info == null) {
                        return;
                    }
                    operationInfo = info;
                    operationView.setText(StringUtils.nullToEmpty(info.getName()));
                    collectMemberIds();
                    return;
                case 112:// 关联学校
                    String schoolString = data.getStringExtra("text");
                    if (StringUtils.isEmpty(schoolString)) {
                        return;
                    }
                    AgentSchoolResp.AgentItem schoolItem = AgentSchoolResp.AgentItem.parse(schoolString);
                    if (schoolItem == null) {
                        return;
                    }
                    // The id may be null even when a name is shown, and then no school metadata is
                    // sent.
                    schoolId = schoolItem.getId();
                    schoolView.setText(StringUtils.nullToEmpty(schoolItem.getName()));
                    return;
                case 113:
                    String proStr = data.getStringExtra("text");
                    if (StringUtils.isEmpty(proStr)) {
                        return;
                    }
                    GroupRelationInfo pro = GroupRelationInfo.fromJson(proStr);
                    if (pro == null) {
                        return;
                    }
                    onlineProductManager = pro;
                    viewHandler.onlineManagerView.setText(StringUtils.nullToEmpty(pro.getName()));
                    collectMemberIds();
                    return;
                case 114:
                    String sourceStr = data.getStringExtra("json_string");
                    if (StringUtils.isEmpty(sourceStr)) {
                        return;
                    }
                    List<CategoryResp.Category> categoriesc = Utility.parseArrayList(sourceStr, CategoryResp.Category.class);
                    if (Utility.isNotEmpty(categoriesc)) {
                        // Only the first returned category is kept as the stage.
                        stageCategory = categoriesc.get(0);
                        viewHandler.categoryView.setText(stageCategory.getName());
                    }
                    return;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
            }
            // This is reached only from cases that break, and each of those sets textView.
            textView.setText(text);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Rebuilds memberRelations in the order manager, operationInfo, relatedMembers, and returns
     * their user ids. When manager is null, the current user's id goes first in the returned list
     * but not into memberRelations. For example, with manager null, operation O(u2) and related
     * [R(u3)], the result is [current, u2, u3]. Duplicates are kept.
     */
    public ArrayList<String> collectMemberIds() {
        if (memberRelations == null) {
            memberRelations = new ArrayList<GroupRelationInfo>();
        }
        ArrayList<String> userIds = new ArrayList<String>();
        memberRelations.clear();
        if (manager != null) {
            memberRelations.add(manager);
        } else {
            userIds.add(getCurrentUserId());
        }
        if (operationInfo != null) {
            memberRelations.add(operationInfo);
        }
        if (Utility.isNotEmpty(relatedMembers)) {
            memberRelations.addAll(relatedMembers);
        }
        // With no manager, operation member or related members, the result is just the current
        // user's id.
        if (Utility.isEmpty(memberRelations)) {
            return userIds;
        }
        for (GroupRelationInfo info : memberRelations) {
            userIds.add(info.getUserId());
        }
        return userIds;
    }

    /**
     * Reads the parent group's id, number and name from the arguments. The preset text and grade
     * id are read only when the "text" key is present.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewHandler = new CRMClientHandler();
        Bundle bundle = getArguments();
        if (bundle != null) {
            parentId = bundle.getLong("parent_id", 0);
            groupNumber = bundle.getString("parent_group_number");
            groupName = bundle.getString("parent_group_name");
            if (bundle.containsKey("text")) {
                initialText = bundle.getString("text");
                gradeId = bundle.getString("grade_id");
            }
        }
    }

    /**
     * The dialog and image picker are released with the view. Clearing progressHelper makes
     * getImagePicker create a fresh one if the view returns.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progressDialog6 != null) {
            if (progressDialog6.isShowing()) {
                progressDialog6.dismiss();
            }
            progressDialog6 = null;
        }
        if (progressHelper != null) {
            progressHelper.cancel();
            progressHelper = null;
        }
    }

    /**
     * Slots are reused under other names: name holds avatarUrl, type the name text, phone the
     * place, remark the class count, createTime categoryId, source the rights text, updateTime
     * agentId and extra agentName. onViewStateRestored reads them back with the same mapping, so
     * the two methods must change together.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedState.name = avatarUrl;
        savedState.type = nameView.getText().toString();
        savedState.categories = categories;
        savedState.addressComponent = address;
        savedState.address = addressView.getText().toString();
        savedState.location = location;
        savedState.phone = place;
        savedState.remark = classCountView.getText().toString();
        savedState.createTime = categoryId;
        savedState.source = powerView.getText().toString();
        savedState.updateTime = agentId;
        savedState.extra = agentName;
        outState.putParcelable("saved_state", savedState);
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_crm_client_v1p1, container, false);
    }

    /**
     * Wires the title buttons to this listener, binds the layout through viewHandler and copies
     * its views into fields. The name is seeded from initialText; onViewStateRestored runs
     * afterwards and can overwrite it with the saved text.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setTitleRes(this, R.string.create_group_crm_client_title);
        if (groupName != null) {
            UIAction.setSubTitleText(this, groupName);
        }
        viewHandler.bindViews(view, this);
        avatarView = viewHandler.avatarIcon;
        nameView = viewHandler.nameView;
        typeView = viewHandler.typeView;
        addressView = viewHandler.addressView;
        // The class-count row itself is stored as typeDivider, and showCategories toggles its
        // visibility.
        typeDivider = viewHandler.classCountItem;
        classCountView = viewHandler.classCountView;
        agentView = viewHandler.channelView;
        memberContainer = viewHandler.contactList;
        managerView = viewHandler.managersView;
        // The managers row and arrow are stored as wxItem and wxIcon, which onActivityCreated
        // configures.
        wxItem = viewHandler.managersItem;
        wxIcon = viewHandler.managersArrow;
        countText = viewHandler.relatedView;
        powerView = viewHandler.powerView;
        operationView = viewHandler.operationView;
        schoolView = viewHandler.relatedSchoolView;
        remarkEdit = viewHandler.reasonInput;
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        nameView.setText(StringUtils.nullToEmpty(initialText));
    }

    /**
     * Restores from the same slot mapping used when saving. The avatar is reloaded only for a
     * non-empty URL. Categories are redrawn through showCategories, which also recomputes
     * hasSpecialCategory and the row visibility.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("saved_state")) {
            CRMClientHandler.SavedState savedState = savedInstanceState.getParcelable("saved_state");
            if (savedState == null) {
                return;
            }
            this.savedState = savedState;
            avatarUrl = savedState.name;
            if (!StringUtils.isEmpty(avatarUrl)) {
                ImageLoaderUtils.displayAvatar(avatarView, avatarUrl);
            }
            nameView.setText(savedState.type);
            categories = savedState.categories;
            if (Utility.isNotEmpty(categories)) {
                showCategories(categories);
            }
            address = savedState.addressComponent;
            addressView.setText(savedState.address);
            location = savedState.location;
            place = savedState.phone;
            classCountView.setText(StringUtils.nullToEmpty(savedState.remark));
            categoryId = savedState.createTime;
            powerView.setText(StringUtils.nullToEmpty(savedState.source));
            agentId = savedState.updateTime;
            agentName = savedState.extra;
            agentView.setText(StringUtils.nullToEmpty(agentName));
        }
    }

    /**
     * Formats the related members' names into countText with the count format resource.
     */
    private void updateMemberCount() {
        Utility.setGroupNames(getActivity(), countText, relatedMembers, R.string.group_info_count_fmt);
    }


    /**
     * Rebuilds every contact row so that each tag equals the contact's current index after an add,
     * edit or delete.
     */
    private void refreshMemberViews() {
        memberContainer.removeAllViews();
        if (contacts == null || contacts.isEmpty()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int index = 0;
        for (ContactInfo info : contacts) {
            addMemberView(info, index, inflater);
            index++;
        }
    }

    /**
     * Inflates without attaching and then adds the row, hiding the checkbox. Its click is routed
     * to onClick through the R.id.item branch, using the index tag.
     */
    private void addMemberView(ContactInfo memberInfo, int index, LayoutInflater inflater) {
        View div = inflater.inflate(R.layout.group_member_list_item, memberContainer, false);
        View item = div.findViewById(R.id.item);
        item.setTag(index);
        item.setOnClickListener(this);
        ImageView avatarV = (ImageView) div.findViewById(R.id.icon);
        TextView nameV = (TextView) div.findViewById(R.id.name);
        TextView positionV = (TextView) div.findViewById(R.id.subjects);
        TextView phoneV = (TextView) div.findViewById(R.id.mobile_num);
        View check = div.findViewById(R.id.checkbox);
        check.setVisibility(View.GONE);
        memberContainer.addView(div);
        ImageLoaderUtils.displayUserAvatar(avatarV, memberInfo.getAvatar());
        nameV.setText(StringUtils.nullToEmpty(memberInfo.getName()));
        positionV.setText(StringUtils.nullToEmpty(memberInfo.getJob()));
        phoneV.setText(StringUtils.nullToEmpty(memberInfo.getMobile()));
        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider);
    }

    /**
     * Returns false, letting the host handle back, only when the name, type, address, class count,
     * rights, avatar, related members and agent are all empty. Otherwise it shows the cancel-edit
     * dialog and consumes the event.
     */
    @Override
    public boolean onBackPressed() {
        if (nameView.getText().length() <= 0 && typeView.getText().length() <= 0 &&
                addressView.getText().length() <= 0 && classCountView.getText().length() <= 0
                && powerView.getText().length() <= 0 && StringUtils.isEmpty(avatarUrl) &&
                !Utility.isNotEmpty(relatedMembers) && agentView.getText().length() <= 0) {
            return false;
        }
        progressDialog6 = UIAction.createCancelEditDialogFor(getActivity(), this);
        progressDialog6.show();
        return true;

    }

    /**
     * Validation runs first, and at least one contact is then required. The client, metadata,
     * relations and contact callback are handed to the builder; the provider callbacks read the
     * fragment's fields whenever they are invoked. editClient gets a WeakRefResponseListener, so
     * the reply arrives in onResponse.
     */
    private void submit() {
        Integer errId = viewHandler.validate(hasSpecialCategory);
        if (errId != null) {
            // validate returns a string resource, which is inserted into the "input what" hint
            // format.
            showShortToast(getStringWithArg(R.string.hint_input_what, errId));
            return;
        }
        if (Utility.isEmpty(contacts)) {
            showShortToast(R.string.add_crm_contact_empty_toast);
            return;
        }
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.setName(getViewText(viewHandler.nameView));
        groupInfo.setLogo(avatarUrl);
        groupInfo.setParentId(parentId);
        groupInfo.setDescription(getViewText(remarkEdit));
        CRMClientHandler.ClientBuilder builder = new CRMClientHandler.ClientBuilder();
        builder.withData(new ContactsResp());
        builder.withClient(groupInfo);
        builder.withMetaData(new CRMClientHandler.MetaDataProvider() {
            @Override
            public List<MetaData> getMetaData() {
                List<MetaData> metaDataList = new ArrayList<MetaData>();
                // Each category's id travels in the userId field, with its name as the object.
                if (Utility.isNotEmpty(categories)) {
                    for (CategoryResp.Category category : categories) {
                        if (category == null || category.getId() == null) {
                            continue;
                        }
                        MetaData metaData = new MetaData();
                        metaData.setMetaType("m_category");
                        metaData.setObj(category.getName());
                        metaData.setUserId(category.getId());
                        metaDataList.add(metaData);
                    }
                }
                String classCount = getViewText(classCountView);
                if (!StringUtils.isEmpty(classCount)) {
                    MetaData metaData = new MetaData();
                    metaData.setMetaType("m_class_num");
                    metaData.setObj(classCount);
                    metaDataList.add(metaData);
                }
                if (schoolId != null) {
                    MetaData metaData = new MetaData();
                    metaData.setMetaType("m_client_school");
                    metaData.setObj(schoolView.getText().toString());
                    metaData.setKey(String.valueOf(schoolId));
                    metaDataList.add(metaData);
                }
                // Address metadata needs both the address component and the location. The address
                // line joins street and number with nulls taken as empty: "Main St" and "12" give
                // "Main St12".
                if (address != null && location != null) {
                    MetaData metaData = new MetaData();
                    metaData.setMetaType("m_client_address");
                    Address addressO = new Address();
                    addressO.province = address.province;
                    addressO.city = address.city;
                    addressO.district = address.district;
                    addressO.address = StringUtils.nullToEmpty(address.street) + StringUtils.nullToEmpty(address.streetNumber);
                    addressO.longtitude = location.longitude;
                    addressO.latitude = location.latitude;
                    addressO.place = place;
                    metaData.setObj(addressO.toJsonString());
                    metaDataList.add(metaData);
                }
                if (agentId > 0) {
                    MetaData metaData = new MetaData();
                    metaData.setMetaType("m_client_agent");
                    metaData.setObj(agentName);
                    metaData.setUserId(agentId);
                    metaDataList.add(metaData);
                }

                if (stageCategory != null) {
                    MetaData metaData = new MetaData();
                    metaData.setMetaType("m_client_stage");
                    metaData.setObj(stageCategory.getName());
                    metaData.setUserId(stageCategory.getId());
                    metaDataList.add(metaData);
                }

                // Only the chosen option's text is sent; the numeric wxGroupStatus is used only to
                // decide whether the entry is added.
                if (wxGroupStatus != null) {// 微信群
                    MetaData metaData = new MetaData();
                    metaData.setMetaType("m_client_weixin_group");
                    metaData.setObj(viewHandler.wxGroupView.getText().toString());
                    metaDataList.add(metaData);
                }
                return metaDataList;
            }
        });
        builder.withRelations(new CRMClientHandler.RelationsProvider() {
            @Override
            public List<GroupRelationInfo> getRelations() {
                List<GroupRelationInfo> relationList = new ArrayList<GroupRelationInfo>();
                GroupRelationInfo relation;
                // The first relation is always type "1", filled with either the chosen manager or
                // the current user. Type "2" is added for each non-null related member, "6" for
                // the operation member and "7" for the online product manager.
                if (manager == null) {
                    relation = new GroupRelationInfo();
                    relation.setType("1");
                    relation.setUserId(getCurrentUserId());
                } else {
                    relation = new GroupRelationInfo();
                    relation.setType("1");
                    relation.setUserId(manager.getUserId());
                }
                relationList.add(relation);

                if (Utility.isNotEmpty(relatedMembers)) {
                    for (GroupRelationInfo info : relatedMembers) {
                        if (info == null) {
                            continue;
                        }
                        GroupRelationInfo relation1 = new GroupRelationInfo();
                        relation1.setType("2");
                        relation1.setUserId(info.getUserId());
                        relationList.add(relation1);
                    }
                }
                if (operationInfo != null) {
                    relation = new GroupRelationInfo();
                    relation.setType("6");
                    relation.setUserId(operationInfo.getUserId());
                    relationList.add(relation);
                }

                if (onlineProductManager != null) {
                    relation = new GroupRelationInfo();
                    relation.setType("7");
                    relation.setUserId(onlineProductManager.getUserId());
                    relationList.add(relation);
                }

                return relationList;
            }
        });
        builder.withCallback(new CRMClientHandler.ResultCallback() {
            @Override
            public void onResult(ContactsResp data) {
                // Copies the contacts into a new list, then appends the deleted contacts after
                // marking them with status "d". For example, contacts [B] and deleted [A] give [B,
                // A(d)]. The mark is set on the stored ContactInfo objects themselves.
                if (Utility.isNotEmpty(contacts)) {
                    data.setContacts(new ArrayList<ContactInfo>(contacts));
                }
                if (Utility.isNotEmpty(deletedContacts)) {
                    List<ContactInfo> contactInfoList = data.getContacts();
                    if (contactInfoList == null) {
                        contactInfoList = new ArrayList<ContactInfo>();
                    }
                    for (ContactInfo contactInfo : deletedContacts) {
                        contactInfoList.add(contactInfo);
                        contactInfo.setStatus("d");
                    }
                    data.setContacts(contactInfoList);
                }
            }
        });
        ContactsResp requestInfo = builder.build();
        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();
        CrmManager clientManager = new CrmManager(getActivity().getApplicationContext());
        clientManager.editClient(requestInfo, getCurrentUserId(), gradeId,
                new WeakRefResponseListener(this));
    }

    /**
     * Delegates to the handler's getText2.
     */
    public String getViewText(View view) {
        return viewHandler.getText2(view);
    }

    /**
     * Passes the request code and permission list on to the image picker after the base handling.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        ImagePicker imagePicker = getImagePicker();
        imagePicker.onPermissionsGranted(requestCode, perms);
    }

    /**
     * Hands the picked file to the picker's checkImage with the "saving" message; the outcome
     * arrives in onResult.
     */
    @Override
    public void onPicked(ImagePicker imagePicker, String filePath) {
        imagePicker.checkImage(filePath, R.string.saving, true);
    }

    /**
     * A non-empty json string is taken as the avatar URL and displayed. Otherwise the response's
     * message is shown.
     */
    @Override
    public void onResult(ImagePicker imagePicker, String json, Response response) {
        dismissProgress();

        if (!StringUtils.isEmpty(json)) {
            avatarUrl = json;
            ImageLoaderUtils.displayAvatar(avatarView, json);
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    /**
     * Joins the names with a full-width comma and drops the trailing one, so [A, B] gives "A，B".
     * hasSpecialCategory and the class-count row follow the last non-null category: value "2"
     * hides the row, and any other value shows it.
     */
    private void showCategories(List<CategoryResp.Category> categories) {
        StringBuilder builder = new StringBuilder();
        for (CategoryResp.Category category : categories) {
            if (category == null) {
                continue;
            }
            if (category.getValue().equals("2")) {
                hasSpecialCategory = true;
                typeDivider.setVisibility(View.GONE);
            } else {
                hasSpecialCategory = false;
                typeDivider.setVisibility(View.VISIBLE);

            }
            builder.append(StringUtils.nullToEmpty(category.getName())).append("，");
        }
        int length = builder.length();
        if (length > 0) {
            builder.deleteCharAt(length - 1);
        }
        typeView.setText(builder.toString());
    }

    /**
     * Creates the picker on first use and returns the same instance until onDestroyView clears it.
     */
    private ImagePicker getImagePicker() {
        if (progressHelper == null) {
            progressHelper = new ImagePicker(getActivity(), this, this, this);
        }
        return progressHelper;
    }
}
