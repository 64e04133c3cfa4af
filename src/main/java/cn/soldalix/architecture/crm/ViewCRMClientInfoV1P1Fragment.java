/*
 * Shows one CRM client, stored as a group, and lets users with enough rights edit its fields,
 * contacts, roles and avatar. onCreate reads the group id, group number and parent group number
 * from the arguments. onActivityCreated first draws the locally stored record through popFragment,
 * then requests the client details and summary from CrmManager, and registers a receiver for
 * manager and member updates. Replies come back through onRequestResponse, keyed by request id; a
 * successful details reply stores clientInfoResp and calls popFragment again, so showClientInfo
 * can draw the server metadata and relations. Each editable row's onClick starts an editor with a
 * request code, onActivityResult updates the matching view and sometimes posts the change, and
 * onDestroyView releases the dialogs, picker, receiver and observer.
 */
package cn.soldalix.architecture.crm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.Address;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.ClientSummaryResp;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationList;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.CRMEditClientInfoField;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.fragment.SelectCategoryFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.PrefItemView;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles row clicks itself, receives the exit menu's choice through the option-picker callback,
 * and acts as both the pick and the result callback of its image picker, so the whole avatar flow
 * returns to this fragment.
 */
@FragmentName("ViewCRMClientInfoV1P1Fragment")
public class ViewCRMClientInfoV1P1Fragment extends BaseFragment implements View.OnClickListener,
        OptionPicker.OnOptionSelectedListener,
        ImagePicker.PickCallback, ImagePicker.ResultCallback {

    /**
     * 组ID
     */
    private String groupId;

    /**
     * 组号
     */
    private String groupNumber;

    /**
     * 父组号
     */
    private String parentGroupNumber;

    /**
     * Row widgets bound once in onViewCreated. The *Item fields are the tappable rows and the
     * *View fields hold their value text. Most rows get a click listener and an arrow only when
     * updateActionItems finds that the user may edit.
     */
    private TextView relatedSchoolView;
    private PrefItemView aboutProjectItem;
    private TextView aboutProjectView;
    private PrefItemView aboutContractItem;
    private TextView aboutContractView;
    private TextView channelView;
    private PrefItemView nameItem;
    private TextView nameView;
    private PrefItemView typeItem;
    private TextView typeView;
    private PrefItemView addressItem;
    private TextView addressView;
    private PrefItemView classCountItem;
    private TextView classCountView;
    private PrefItemView membersCountItem;
    private TextView membersCountView;
    private PrefItemView powerItem;
    private TextView powerView;
    private PrefItemView remarkItem;
    private TextView remarkView;
    private View addContactItem;
    private LinearLayout summaryLayout;
    private LinearLayout contactList;
    private PrefItemView channelItem;
    private PrefItemView avatarItem;
    private ImageView iconView;
    private TextView managersView;
    private TextView relatedView;
    private View exitButton;
    private TextView operationItemView;
    private TextView onlineProductManagerView;
    private TextView categoryView;
    private TextView wxGroupView;

    /**
     * Registered in popFragment the first time a local record is found, and unregistered and
     * nulled in onDestroyView, so a recreated view registers it again.
     */
    private ClientInfoObserver clientObserver;
    /**
     * Created and registered at the end of onActivityCreated, and unregistered in onDestroyView.
     */
    private ClientInfoReceiver clientInfoReceiver;

    /**
     * Exit menu, built lazily by showExitMenu. It is dismissed and dropped with the view.
     */
    private OptionPicker optionsDialog;
    /**
     * Built lazily by finishActivity and cancelled in onDestroyView. Later calls then create a new
     * picker.
     */
    private ImagePicker imagePicker;

    /**
     * Created once in onActivityCreated for the details and summary requests. Other requests in
     * this class each build their own CrmManager on the application context.
     */
    private CrmManager dataRequest;
    /**
     * Exists only when no local record was found at start. It is dismissed by the details reply or
     * when the view is destroyed.
     */
    private ProgressDialog loadingDialog5;
    /**
     * Created together with clientObserver in popFragment. The observer is built with a null
     * handler, so its onChange runs on a binder thread, and this handler moves the UI work onto
     * the thread that called popFragment.
     */
    private Handler handler4;

    /**
     * Local record of this client read from the content provider. Most edit rows do nothing while
     * it is null.
     */
    private ContentQueries.GroupInfo2 clientInfo;
    /**
     * Latest details reply, stored before its code is checked. Its metadata list is emptied once
     * showClientInfo has drawn it, but its relations are kept.
     */
    private ClientResp clientInfoResp;
    /**
     * First group in a successful details reply. The project and contract rows read its name as
     * the search subtitle.
     */
    private GroupInfo groupInfo;
    /**
     * Contacts from the details reply, later edited in place by request code 8 results. The
     * position tags on contact rows index into this list, so it must be redrawn after every
     * change.
     */
    private List<ContactInfo> contacts;
    /** 删除的联系人 */
    private List<ContactInfo> deletedContacts;
    /** 选中的联系人位置 */
    private int selectedContactPosition = -1;
    /**
     * File id of an avatar being saved. It is set in onResult and cleared once a success reply has
     * shown and broadcast it.
     */
    private String avatarFileId;
    /** 选中的权益 */
    private String selectedPower;
    /** 选中的类别id */
    private ArrayList<String> categoryIds;

    /**
     * Current holder of role "6", taken from the details reply or from the latest pick. When it is
     * replaced, a "delete" entry for this holder is sent ahead of the new one.
     */
    private GroupRelationInfo operationInfo;
    /**
     * Current holder of role "7", kept the same way as operationInfo for request code 12.
     */
    private GroupRelationInfo onlineProductManagerInfo;
    /** 学段选项 */
    private CategoryResp.Category category;
    /**
     * Hidden row that showClientInfo reveals once a role "7" relation arrives.
     */
    private View onlineProductManagerItem;
    /**
     * Option sheet built on the first tap of the WeChat-group row. Its own listener handles the
     * choice, so onOptionSelected never sees it.
     */
    private OptionPicker wxGroupSheet;
    /**
     * Id of the last chosen sheet option: 1 or 0, as the items are added.
     */
    private Integer wxGroupFlag;

    /**
     * Builds the menu on first use with id 0 to exit and id 1 to cancel, and shows it only when it
     * is not already showing. The choice is delivered to onOptionSelected.
     */
    private void showExitMenu() {
        if (optionsDialog == null || !optionsDialog.isShowing()) {
            if (optionsDialog == null) {
                optionsDialog = new OptionPicker(getActivity());
                optionsDialog.setOnOptionSelectedListener(this);
                optionsDialog.addItem(0, R.string.crm_client_info_exit);
                optionsDialog.addItem(1, R.string.cancel);
            }
            optionsDialog.show();
        }
    }

    /**
     * Reads the cached "managers" relation list for this group and current user. Exactly one
     * relation shows that relation's name, and several show the count format: three relations
     * display it filled with 3. No cache file or an empty list clears the text. It runs at start
     * when a local record exists and on each managers broadcast for this group.
     */
    private void updateManagersCount() {
        String cu = getCurrentUserId();
        String managerName = null;
        String key = GroupManager.buildGroupFileKey(cu, "managers", groupNumber, null);
        GroupResp resp = Utility.readCacheFile(getActivity(), cu, key, GroupResp.class);
        if (resp != null) {
            List<GroupRelationInfo> r = resp.getRelations();
            if (r != null && !r.isEmpty()) {
                if (r.size() == 1) {
                    GroupRelationInfo info = r.get(0);
                    // A null single entry leaves managerName null, which blanks the view.
                    managerName = info == null ? null : info.getName();
                } else {
                    managerName = getString(R.string.class_group_member_count_fmt, r.size());
                }
            }
        }
        managersView.setText(managerName == null ? "" : managerName);
    }

    /**
     * Like updateManagersCount, but reads the "group_members" cache and counts only non-null
     * relations of type "2". Exactly one match shows that member's name, otherwise the count is
     * shown. Example: types "2", "1", "2" give count 2 and show the count format with 2. A
     * non-empty list with no type "2" entry shows the count with 0.
     */
    private void updateMembersCount() {
        String cu = getCurrentUserId();
        String managerName = null;
        String key = GroupManager.buildGroupFileKey(cu, "group_members", groupNumber, null);
        GroupResp resp = Utility.readCacheFile(getActivity(), cu, key, GroupResp.class);
        if (resp != null) {
            List<GroupRelationInfo> r = resp.getRelations();
            if (r != null && !r.isEmpty()) {
                int count = 0;
                GroupRelationInfo info = null;
                for (GroupRelationInfo r1 : r) {
                    if (r1 == null) {
                        continue;
                    }
                    if ("2".equals(r1.getType())) {
                        count++;
                        if (info == null) {
                            info = r1;
                        }
                    }
                }

                // A count of 1 means the first match was stored, so info is not null here.
                if (count == 1) {
                    managerName = info.getName();
                } else {
                    managerName = getString(R.string.class_group_member_count_fmt, count);
                }
            }
        }
        membersCountView.setText(managerName == null ? "" : managerName);
    }

    /**
     * Builds a new relation that copies only the user id and name from the given one. It is bound
     * to this client's group number and given the supplied action and role type. Request codes 11
     * and 12 use it both for the "delete" entry of the old holder and for the action "1" entry of
     * the new one.
     */
    @NonNull
    private GroupRelationInfo buildRelationInfo(GroupRelationInfo relationInfo, String type3, String role) {
        GroupRelationInfo relationInfo1 = new GroupRelationInfo();
        relationInfo1.setAction(type3);
        relationInfo1.setGroupNumber(groupNumber);
        relationInfo1.setType(role);
        relationInfo1.setUserId(relationInfo.getUserId());
        relationInfo1.setName(relationInfo.getName());
        return relationInfo1;
    }

    /**
     * Fills name, remark and avatar from the local record. When a server reply is held, it also
     * fills the metadata rows and relation roles. Power is reset first; category ids are reset only
     * when there are metadata rows to rebuild them from, as the rows are cleared once shown.
     */
    private void showClientInfo(ContentQueries.GroupInfo2 clientInfo) {
        nameView.setText(StringUtils.textOrEmpty(clientInfo.getName()));
        remarkView.setText(StringUtils.textOrEmpty(clientInfo.getDescription()));
        loadAvatar(clientInfo.getLogo());
        // With selectedPower null, the power picker in onClick opens with no preselected value.
        selectedPower = null;
        // Before a details reply has been stored, only name, remark and avatar are drawn.
        GroupResp resp = clientInfoResp;
        if (resp == null) {
            return;
        }
        List<MetaData> list = resp.getMetaDatas();
        if (Utility.isNotEmpty(list)) {
            // Ids are rebuilt from the rows below, so ids from an earlier reply or edit do not
            // linger. appendCategory adds them back one by one.
            if (categoryIds != null) {
                categoryIds.clear();
            }
            // Collects category names, each followed by a full-width comma. The trailing comma is
            // removed after the loop.
            StringBuilder builder = new StringBuilder();
            for (MetaData m : list) {
                String type = m.getMetaType();
                String value = m.getObj();
                if ("m_client_address".equals(type)) {
                    if (!StringUtils.isEmptyText(value)) {
                        Address address = Address.parse(value);
                        if (address != null) {
                            // A non-empty place wins. Otherwise the parts are joined with no
                            // separator. Example: province "P", city "C", district "D", address
                            // "A" show "PCDA", and with city equal to "P" they show "PDA".
                            if (!StringUtils.isEmptyText(address.place)) {
                                addressView.setText(address.place);
                            } else {
                                StringBuilder builder1 = new StringBuilder();
                                String a = StringUtils.textOrEmpty(address.province);
                                builder1.append(a);
                                // A null city, or a city equal to the province, is skipped so the
                                // same name does not appear twice.
                                if (address.city != null && !address.city.equals(address.province)) {
                                    builder1.append(address.city);
                                }
                                builder1.append(StringUtils.textOrEmpty(address.district));
                                builder1.append(StringUtils.textOrEmpty(address.address));
                                addressView.setText(builder1.toString());
                            }
                        }
                    }
                } else if ("m_power".equals(type)) {
                    powerView.setText(value);
                } else if ("m_category".equals(type)) {
                    appendCategory(builder, m);
                } else if ("m_class_num".equals(type)) {
                    classCountView.setText(value);
                } else if ("m_scale".equals(type)) {
                    membersCountView.setText(value);
                } else if ("m_client_agent".equals(type)) {
                    channelView.setText(value);
                } else if ("m_client_school".equals(type)) {
                    // The related-school row is revealed only when this metadata arrives.
                    // showClientInfo runs only after the view exists, so getView is set here.
                    getView().findViewById(R.id.related_school).setVisibility(View.VISIBLE);
                    relatedSchoolView.setText(value);
                } else if ("m_client_stage".equals(type)) {
                    categoryView.setText(value);
                } else if ("m_client_weixin_group".equals(type)) {
                    wxGroupView.setText(value);
                }
            }

            // Removes the last separator, for example "A，B，" becomes "A，B".
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
                typeView.setText(builder.toString());
            }
            // After this clear, later calls from onActivityResult skip the metadata block, so
            // values changed in this screen, such as the type text, are not overwritten by the
            // older reply.
            list.clear();
        }
        // Relations are not cleared, so every call walks them again and redraws the role rows and
        // the related count.
        List<GroupRelationInfo> infos = clientInfoResp.getRelations();
        if (Utility.isEmpty(infos)) {
            return;
        }
        List<GroupRelationInfo> r = new ArrayList<GroupRelationInfo>();
        for (GroupRelationInfo info : infos) {
            String role = info.getType();

            if ("1".equals(role)) {
                // Each role "1" relation overwrites the text, so with several of them the last
                // one's name is shown.
                managersView.setText(info.getName());
            } else if ("6".equals(role)) {
                // Stored so that a later pick under request code 11 can send a "delete" for this
                // holder first.
                operationInfo = info;
                operationItemView.setText(info.getName());
                getView().findViewById(R.id.operation_item).setVisibility(View.VISIBLE);
            } else if ("7".equals(role)) {
                onlineProductManagerInfo = info;
                onlineProductManagerView.setText(info.getName());
                onlineProductManagerItem.setVisibility(View.VISIBLE);
            } else {
                // Relations with any other role are only counted for the related row.
                r.add(info);
            }
        }

        // The related row is shown only when at least one such relation exists. This method never
        // hides it again.
        if (r.size() > 0) {
            getView().findViewById(R.id.related_item).setVisibility(View.VISIBLE);
            relatedView.setText(String.valueOf(r.size()));
        }
    }

    /**
     * Registered on the relations content URI. It waits 500 ms after each change and then reruns
     * updateActionItems, so edit rights follow membership changes. The isAdded check drops the
     * update if the fragment was detached during the delay.
     */
    private class ClientInfoObserver extends ContentObserver {

        public ClientInfoObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            handler4.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    updateActionItems();
                }
            }, 500);
        }
    }

    /**
     * Listens for the managers and members actions and refreshes the matching count from its cache
     * file. Broadcasts for other groups are ignored. A broadcast with no group number is accepted
     * only when this fragment has no group number either.
     */
    private class ClientInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            String groupNumber = intent.getStringExtra("group_number");
            if (!StringUtils.equalsOrBothNull(groupNumber, ViewCRMClientInfoV1P1Fragment.this.groupNumber)) {
                return;
            }

            String action = intent.getAction();
            if ("cn.soldalix.classtree.action.GET_MANAGERS".equals(action)) {
                updateManagersCount();
            } else if ("cn.soldalix.classtree.action.GET_MEMBERS".equals(action)) {
                updateMembersCount();
            }
        }
    }

    /**
     * Inflates one contact row and tags it with view type 1 and its index in contacts, so onClick
     * can open that contact with request code 8. The index is fixed when the row is drawn, which
     * is why every change to contacts is followed by refreshContacts. The shared member-row
     * layout's checkbox is hidden.
     */
    private void addContactView(ContactInfo contact, int position, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.group_member_list_item, contactList, false);
        View itemView = view.findViewById(R.id.item);
        itemView.setTag(R.id.tag_item_view_type, 1);
        itemView.setTag(position);
        itemView.setOnClickListener(this);

        ImageView gm_avatar_img = (ImageView) view.findViewById(R.id.icon);
        TextView nameView = (TextView) view.findViewById(R.id.name);
        TextView subjectsView = (TextView) view.findViewById(R.id.subjects);
        TextView mobile_num = (TextView) view.findViewById(R.id.mobile_num);
        view.findViewById(R.id.checkbox).setVisibility(View.GONE);

        contactList.addView(view);

        String avatar = contact.getAvatar();
        ImageLoaderUtils.displayUserAvatar(gm_avatar_img, avatar);
        nameView.setText(StringUtils.textOrEmpty(contact.getName()));
        subjectsView.setText(StringUtils.textOrEmpty(contact.getJob()));
        mobile_num.setText(StringUtils.textOrEmpty(contact.getMobile()));

        UIAction.setBackgroundKeepPadding(itemView, R.drawable.bg_pref_item_divider);
    }

    /**
     * Inflates one key/value row tagged with view type 2 and with the summary item itself, which
     * onClick reads to build a message search. Only the last row gets the no-divider background.
     * The value shows the count only when it is positive, and a latest app name overrides it.
     * Example: count 5 with a name shows the name, and count 0 with no name leaves the value
     * blank.
     */
    private void addSummaryItem(ClientSummaryResp.SummaryItem item, boolean isLastItem, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.pref_item_a, summaryLayout, false);
        View itemView = view.findViewById(R.id.item);
        itemView.setTag(R.id.tag_item_view_type, 2);
        TextView keyView = (TextView) view.findViewById(R.id.key);
        TextView valueView = (TextView) view.findViewById(R.id.value);
        if (isLastItem) {
            UIAction.setBackgroundKeepPadding(itemView, R.drawable.bg_pref_item_divider_none);
        }
        itemView.setTag(item);
        itemView.setOnClickListener(this);
        keyView.setText(StringUtils.textOrEmpty(item.getName()));
        if (item.getCount() != null && item.getCount() > 0) {
            valueView.setText(String.valueOf(item.getCount()));
        }
        if (!StringUtils.isEmptyText(item.getLatestAppName())) {
            valueView.setText(item.getLatestAppName());
        }
        summaryLayout.addView(view);
    }

    /**
     * Runs twice at start, first with the cached reply and then with the live one. Clearing first
     * keeps the second call from duplicating rows. A missing or empty item list hides the section.
     */
    private void showSummary(ClientSummaryResp resp) {
        if (summaryLayout != null) {
            summaryLayout.removeAllViews();
        }
        List<ClientSummaryResp.SummaryItem> items = resp.getSummarys();
        if (items == null || items.isEmpty()) {
            summaryLayout.setVisibility(View.GONE);
            return;
        }
        summaryLayout.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int i = 0;
        for (ClientSummaryResp.SummaryItem r : items) {
            // The pre-increment marks only the final item as last. Three items give the flags
            // false, false, true.
            addSummaryItem(r, ++i == items.size(), inflater);
        }
    }

    /**
     * Adds the item's obj text plus a full-width comma to the builder when it is non-empty. It
     * records the item's user id, as a string, in categoryIds once, creating the list on first
     * use. Both callers strip the trailing comma afterwards. categoryIds is later passed as the
     * preselection of the type picker.
     */
    private void appendCategory(StringBuilder builder, MetaData m) {
        String obj = m.getObj();
        if (!StringUtils.isEmptyText(m.getObj())) {
            builder.append(obj).append("，");
        }

        String value1 = String.valueOf(m.getUserId());
        if (!StringUtils.isEmptyText(value1)) {
            if (categoryIds == null) {
                categoryIds = new ArrayList<String>();
            }
            if (!categoryIds.contains(value1)) {
                categoryIds.add(value1);
            }
        }
    }

    /**
     * Shows either the stored logo or, after a successful save, the newly chosen file id.
     */
    private void loadAvatar(String logo) {
        ImageLoaderUtils.displayAvatar(iconView, logo);
    }

    /**
     * Returns the single ImagePicker, creating it on first use with this fragment as host, pick
     * callback and result callback. Both permission and activity results for the picker go through
     * here, so they reach the same instance that started the request.
     */
    private ImagePicker finishActivity() {
        if (imagePicker == null) {
            imagePicker = new ImagePicker(getActivity(), this, this, this);
        }
        return imagePicker;
    }

    /**
     * Computes edit rights from the local member table. The current user's latest type "1" in this
     * group makes them the creator. Otherwise being a manager of the parent group counts, and with
     * no parent group number the user is not a manager. Rights attach listeners and arrows to the
     * editable rows and show the add-contact row; without rights only the add-contact row is
     * hidden. Listeners and the exit button are never removed here.
     */
    private void updateActionItems() {
        String currentUserId = getCurrentUserId();
        String type3 = ContentQueries.GroupMember.getLatestType(getActivity(), groupNumber,
                currentUserId, currentUserId);

        boolean isCreator = "1".equals(type3);

        boolean isManager = false;
        if (!isCreator) {
            if (!StringUtils.isEmptyText(parentGroupNumber)) {
                isManager = ContentQueries.GroupMember.isManager(getActivity(), parentGroupNumber,
                        currentUserId, currentUserId);
            } else {
                isManager = false;
            }
        }

        boolean isCanEdit = isCreator || isManager;

        if (isCanEdit) {
            avatarItem.setOnClickListener(this);
            avatarItem.setArrowVisible(true);
            nameItem.setOnClickListener(this);
            nameItem.setArrowVisible(true);
            typeItem.setOnClickListener(this);
            typeItem.setArrowVisible(true);
            addressItem.setOnClickListener(this);
            addressItem.setArrowVisible(true);
            classCountItem.setOnClickListener(this);
            classCountItem.setArrowVisible(true);
            membersCountItem.setOnClickListener(this);
            membersCountItem.setArrowVisible(true);
            powerItem.setOnClickListener(this);
            powerItem.setArrowVisible(true);
            remarkItem.setOnClickListener(this);
            remarkItem.setArrowVisible(true);
            channelItem.setOnClickListener(this);
            channelItem.setVisibility(View.VISIBLE);
            channelItem.setArrowVisible(true);
            aboutContractItem.setOnClickListener(this);
            aboutContractItem.setArrowVisible(true);
            aboutProjectItem.setOnClickListener(this);
            aboutProjectItem.setArrowVisible(true);
            // The add-contact row's visibility also serves as the edit flag. onClick passes it to
            // the contact editor as its submit switch.
            addContactItem.setVisibility(View.VISIBLE);
        } else {
            addContactItem.setVisibility(View.GONE);
        }

        // Type "1" or "2" reveals the exit button.
        if (isCreator || "2".equals(type3)) {
            exitButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds all contact rows in list order with positions starting at 0. With a null or empty
     * list, the rows are only cleared.
     */
    private void refreshContacts() {
        contactList.removeAllViews();
        if (contacts == null || contacts.isEmpty()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int i = 0;
        for (ContactInfo contact : contacts) {
            addContactView(contact, i++, inflater);
        }
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_crm_client_info_v1p1, container, false);
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // Only the exit menu's id 0 acts, and cancel does nothing here. Exiting shows the
        // submitting message and asks the server to delete this client for the current user; the
        // reply goes to onRequestResponse.
        if (picker == optionsDialog) {
            if (item.getId() == 0) {// 退出客户
                ensureHandler();
                showLoadingWithId(R.string.submitting_data, false);
                new CrmManager(getActivity().getApplicationContext()).
                        deleteClient(groupId, getCurrentUserId(), new WeakRefResponseListener(this));
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        finishActivity().onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onPicked(ImagePicker picker, String fileId) {
        // Passes the picked file id back to the picker's checkImage with the saving message.
        picker.checkImage(fileId, R.string.saving, false);
    }

    @Override
    public void onResult(ImagePicker picker, String fileId, Response response) {
        // A non-empty file id is kept in avatarFileId and posted as this group's new logo. The
        // success reply then shows it and broadcasts it. An empty id closes the progress and shows
        // the response's message.
        if (!StringUtils.isEmptyText(fileId)) {
            avatarFileId = fileId;

            GroupInfo info = new GroupInfo();
            info.setLogo(fileId);
            try {
                // If groupId is not numeric, the error is logged and the update is still sent
                // without an id.
                info.setId(Long.parseLong(groupId));
            } catch (Exception e) {
                FileLogger.errorWithThrowable("ViewCRMClientInfoV1P1Fragment", "parseLong error", e);
            }

            ensureHandler();
            new CrmManager(getActivity().getApplicationContext()).
                    sendGroupInfo(info, getCurrentUserId(), new WeakRefResponseListener(this));
        } else {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        BaseResp r = null;
        // Cases that return handle the reply themselves. Cases that break fall through to the
        // shared showResponseMessage at the end. Any id not listed returns silently.
        switch (response.getRequestInfo().getRequestId()) {
            case 269:
                // This id only closes the progress dialog.
                dismissProgress();
                return;
            case 3848:
            case 3845: {
                r = (GroupResp) response.getData();
                // Code 1 closes the screen. Any other outcome closes the progress and shows the
                // message.
                if (r != null && r.getCode() == 1) {
                    finishCurrent();
                    return;
                }
                dismissProgress();
            }
            break;
            case 3841: {
                dismissProgress();
                r = (GroupResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    // A success with a pending avatar shows it, broadcasts the group number and
                    // file id, clears the pending id and returns. A success with nothing pending,
                    // and any failure, fall through to the shared message.
                    if (avatarFileId != null) {
                        loadAvatar(avatarFileId);

                        Intent intent = new Intent("cn.soldalix.classtree.action.EDIT_GROUP_AVATAR");
                        // The extras are added only while a local record is loaded. Otherwise the
                        // broadcast is sent without them.
                        if (clientInfo != null) {
                            intent.putExtra("group_number", groupNumber);
                            intent.putExtra("file_id", avatarFileId);
                        }
                        GroupManager.sendBroadcast2(getActivity(), intent);
                        avatarFileId = null;
                        return;
                    }
                }
            }
            break;
            case 3847:{// 客户详情
                // This dialog exists only when no local record was found at start.
                if(loadingDialog5 != null && loadingDialog5.isShowing()){
                    loadingDialog5.dismiss();
                }

                clientInfoResp = (ClientResp) response.getData();
                if (clientInfoResp != null && clientInfoResp.getCode() == 1) {
                    List<GroupInfo> m = clientInfoResp.getGroups();
                    // An empty group list means the client is gone. The screen closes only when
                    // there is no local record to fall back on; otherwise the local data stays.
                    if (m == null || m.isEmpty()) {
                        if (clientInfo == null) {
                            showLongToast(R.string.crm_client_info_deleted);
                            finishCurrent();
                        }
                        return;
                    }

                    groupInfo = m.get(0);
                    // Contacts are replaced and redrawn before the status check, so they also
                    // change for a client marked "d".
                    contacts = clientInfoResp.getContacts();
                    refreshContacts();
                    // A group whose status is "d" is treated the same as a missing client.
                    if (groupInfo == null || "d".equals(groupInfo.getStatus())) {
                        if (clientInfo == null) {
                            showLongToast(R.string.crm_client_info_deleted);
                            finishCurrent();
                        }
                        return;
                    } else {
                        // Rereads the local record. With clientInfoResp now set, showClientInfo
                        // draws the metadata and relations. Nothing is drawn if the record is
                        // still missing locally.
                        popFragment();
                        Integer contractNum = groupInfo.contractNum;
                        // A missing or negative count keeps the row hidden, and zero shows "0".
                        // groupInfo is already set when these rows appear, and their clicks read
                        // its name.
                        if (contractNum != null && contractNum >= 0) {
                            aboutContractItem.setVisibility(View.VISIBLE);
                            aboutContractView.setText(String.valueOf(contractNum));
                        }
                        Integer projectNum = groupInfo.projectNum;
                        if (projectNum != null && projectNum >= 0) {
                            aboutProjectItem.setVisibility(View.VISIBLE);
                            aboutProjectView.setText(String.valueOf(projectNum));
                        }
                        return;
                    }
                }else if (clientInfo == null) {
                    break;
                }
                return;
            }
            case 3858: {// 客户摘要信息
                ClientSummaryResp r1 = (ClientSummaryResp) response.getData();
                // A failed summary reply is ignored, so any cached summary stays on screen.
                if (r1 != null && r1.getCode() == 1) {
                    showSummary(r1);
                }
                return;
            }
            default:
                return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * Draws the local record through popFragment first. When none exists it shows a loading
     * dialog; otherwise it fills the manager and member counts from cache. It then requests the
     * client details, shows a cached summary whose code is 1, and requests the live summary, which
     * redraws the section. The receiver is registered last.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        popFragment();

        if (clientInfo == null){
            loadingDialog5 = createProgressDialog(getString(R.string.loading_data), true);
            loadingDialog5.show();
        }else {
            updateManagersCount();
            updateMembersCount();
        }

        ensureHandler();
        String currentUserId = getCurrentUserId();
        if (dataRequest == null) {
            dataRequest = new CrmManager(getActivity().getApplicationContext());
        }
        ensureHandler();
        dataRequest.getClientInfoWithType(parentGroupNumber, groupId, currentUserId,
                new WeakRefResponseListener(this));

        // The key uses the same group id and "client_summary" tag that the live request below is
        // sent with.
        String key = CrmManager.buildCrmFileKey(currentUserId, groupId, "client_summary", null, null, null, null);
        ClientSummaryResp resp = Utility.readCacheFile(getActivity(), currentUserId, key, ClientSummaryResp.class);
        if (resp != null && resp.getCode() == 1) {
            showSummary(resp);
        }

        dataRequest.getCrmClientSummary(currentUserId, groupId, "client_summary",
                true, new WeakRefResponseListener(this));

        this.clientInfoReceiver = new ClientInfoReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.soldalix.classtree.action.GET_MANAGERS");
        filter.addAction("cn.soldalix.classtree.action.GET_MEMBERS");
        GroupManager.registerReceiver2(getActivity(), this.clientInfoReceiver, filter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }

        switch (requestCode) {
            case 7001:
            case 7002:
            case 7003:
                // Codes 7001 to 7003 go to the image picker whatever the result code. Every other
                // code acts only on RESULT_OK, and unknown or cancelled results go to the
                // superclass.
                finishActivity().onActivityResult(requestCode, resultCode, data);
                return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                case 1:// 客户名称
                case 2:// 客户备注
                case 4://地址
                case 5: {//客户权益
                    // These codes do not read the returned intent. They reread the local record
                    // and redraw from it. Metadata already drawn is skipped because the reply's
                    // list was cleared.
                    ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                            ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
                    clientInfo = info;
                    if (info != null) {
                        showClientInfo(info);
                    }
                }
                break;

                case 3://客户人数
                case 9://班级数
                case 10:{// 关联学校
                    // The "text" extra holds one metadata item as JSON, and only its obj is shown.
                    // If it does not parse, nothing changes.
                    MetaData m = MetaData.fromJsonString(data.getStringExtra("text"));
                    if (m == null){
                        return;
                    }
                    // Code 10 writes to the school row, 3 to the members-count row, and the
                    // remaining code 9 to the class-count row.
                    TextView v = requestCode == 10 ? relatedSchoolView : (requestCode == 3 ? membersCountView : classCountView);
                    v.setText(m.getObj());
                }
                break;

                case 7:// 客户来源
                    // The chosen source arrives the same way as codes 3, 9 and 10 and is shown in
                    // the channel row.
                    MetaData m = MetaData.fromJsonString(data.getStringExtra("text"));
                    if (m == null){
                        return;
                    }
                    channelView.setText(m.getObj());
                    break;

                case 6: {// 客户类型
                    String json = data.getStringExtra("text");
                    if (StringUtils.isEmptyText(json)) {
                        return;
                    }
                    // The returned list replaces both the type text and categoryIds. Example:
                    // items A and B show "A，B", and an empty list leaves the text blank.
                    List<MetaData> datas = Utility.parseArrayList(json, MetaData.class);

                    StringBuilder builder = new StringBuilder();
                    if (categoryIds != null) {
                        categoryIds.clear();
                    }
                    for (MetaData obj : datas) {
                        appendCategory(builder, obj);
                    }
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    typeView.setText(builder.toString());
                }
                break;

                case 8: {// 联系人
                    if(data == null){
                        return;
                    }
                    if (data.getBooleanExtra("IS_DELETED",false)){
                        // The index must still be in range, because the list may have been
                        // reloaded while the editor was open. The removed row is redrawn away, and
                        // the position is reset to -1.
                        if(selectedContactPosition != -1 && contacts != null && !contacts.isEmpty() && contacts.size() > selectedContactPosition) {
                            ContactInfo contact = contacts.get(selectedContactPosition);
                            if (contact != null && contact.getId() != null && deletedContacts == null) {
                                deletedContacts = new ArrayList<>();
                                deletedContacts.add(contact);
                            }
                            contacts.remove(selectedContactPosition);
                            selectedContactPosition = -1;
                            refreshContacts();
                        }
                    }else {
                        String json = data.getStringExtra("text");
                        if (StringUtils.isEmptyText(json)) {
                            return;
                        }

                        ContactInfo info = ContactInfo.parse(json);

                        if (contacts == null) {
                            contacts = new ArrayList<ContactInfo>();
                        }

                        // -1, set by the add-contact row, appends the new contact. Any other index
                        // replaces in place: editing index 2 of 4 contacts removes it and inserts
                        // the parsed contact at 2, keeping 4.
                        if (selectedContactPosition != -1) {
                            contacts.remove(selectedContactPosition);
                            contacts.add(selectedContactPosition, info);
                        } else {
                            contacts.add(info);
                        }
                        refreshContacts();
                    }
                }
                break;

                case 13:{// 分类
                    String json = data.getStringExtra("json_string");
                    if (StringUtils.isEmptyText(json)){
                        return;
                    }
                    List<CategoryResp.Category> list = Utility.parseArrayList(json, CategoryResp.Category.class);
                    if (Utility.isNotEmpty(list)){
                        // Only the first picked category is kept. Its name is shown at once, and
                        // its id is sent as "m_client_stage" metadata tagged with this group
                        // number, before any reply arrives.
                        category = list.get(0);
                        categoryView.setText(category.getName());

                        MetaData m1 = new MetaData().setMetaType("m_client_stage").setUserId(category.getId()).setExtension(groupNumber);
                        ArrayList<MetaData> list1 = new ArrayList<MetaData>(1);
                        list1.add(m1);

                        new CrmManager(getActivity().getApplicationContext()).updateMetaDatas(list1,
                                groupNumber, getCurrentUserId(),new WeakRefResponseListener(this));
                    }
                }
                break;

                case 11://线下产品运营
                {
                    String json = data.getStringExtra("text");
                    if (StringUtils.isEmptyText(json)) return;
                    // The local operationInfo is the newly picked user. this.operationInfo still
                    // holds the previous holder until it is reassigned below, which is what the
                    // delete entry needs.
                    GroupRelationInfo operationInfo = GroupRelationInfo.fromJson(json);
                    if(operationInfo == null) return;
                    showLoadingWithId(R.string.submitting_data, false);
                    ensureHandler();

                    // Removing the old holder and adding the new one travel together in one list
                    // in a single join call. The field and row text switch to the new user before
                    // the reply arrives.
                    GroupRelationList list = new GroupRelationList();
                    ArrayList<GroupRelationInfo> relationInfos  = new ArrayList<>();
                    if (this.operationInfo != null) {
                        relationInfos.add(buildRelationInfo(this.operationInfo, "delete", "6"));
                    }

                    GroupRelationInfo info = buildRelationInfo(operationInfo, "1", "6");
                    this.operationInfo = info;
                    operationItemView.setText(this.operationInfo.getName());

                    relationInfos.add(info);
                    list.setRelations(relationInfos);

                    new GroupManager(getAppContext()).joinGroupList(list, getCurrentUserId(), new WeakRefResponseListener(this));
                }
                break;

                case 12://线上产品运营
                {
                    String json = data.getStringExtra("text");
                    if (StringUtils.isEmptyText(json)) return;
                    GroupRelationInfo manager = GroupRelationInfo.fromJson(json);
                    if(manager == null) return;
                    showLoadingWithId(R.string.submitting_data, false);
                    ensureHandler();

                    // Same flow as code 11 for role "7": delete the current holder if any, add the
                    // picked user with action "1", update the field and row, then send.
                    GroupRelationList list = new GroupRelationList();
                    ArrayList<GroupRelationInfo> relationInfos  = new ArrayList<>();
                    if (onlineProductManagerInfo != null) {
                        relationInfos.add(buildRelationInfo(onlineProductManagerInfo, "delete", "7"));
                    }

                    GroupRelationInfo info = buildRelationInfo(manager, "1", "7");
                    relationInfos.add(info);
                    onlineProductManagerInfo = info;
                    onlineProductManagerView.setText(onlineProductManagerInfo.getName());
                    list.setRelations(relationInfos);

                    new GroupManager(getAppContext()).joinGroupList(list, getCurrentUserId(), new WeakRefResponseListener(this));
                }
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Each editor opens with the request code that selects its branch
        // in onActivityResult. Most client-field rows return early while the local record is
        // missing. Contact and summary rows share the id R.id.item and are told apart by their
        // view-type tag.
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.name_item) {
            if (clientInfo == null) {
                return;
            }

            String hint = getStringWithArg(R.string.hint_input_what, R.string.crm_client_info_v1p1_name);
            Intent intent = CRMEditClientInfoField.createEditNameIntent(getActivity(), groupId, groupNumber);
            EditSingleText.putTextExtras(intent, getString(R.string.crm_client_info_v1p1_name), clientInfo.getName(), hint, 0,
                    hint, 1, false, 16);
            startActivityForResult(intent, 1);
        } else if(id == R.id.remark_item){
            if (clientInfo == null) {
                return;
            }

            Intent intent = CRMEditClientInfoField.createEditDescIntent(getActivity(), groupId, groupNumber);
            EditSingleText.putTextExtras(intent, getString(R.string.crm_client_info_v1p1_remark), clientInfo.getDescription(),
                    getStringWithArg(R.string.hint_input_what, R.string.crm_client_info_v1p1_remark),
                    0, null, 3, false, 200);
            startActivityForResult(intent, 2);
        } else if (id == R.id.class_count_item) {
            if (clientInfo == null) {
                return;
            }

            String hint = getStringWithArg(R.string.hint_input_what, R.string.crm_client_info_v1p1_class_count);
            Intent intent = CRMEditClientInfoField.createEditNumberIntent(getActivity(), groupId, groupNumber);
            intent.putExtra("group_avatar", 1);
            EditSingleText.putTextExtras(intent, getString(R.string.crm_client_info_v1p1_class_count), classCountView.getText().toString(), hint,
                    0, hint, 1, false, 10);
            startActivityForResult(intent, 9);
        } else if (id == R.id.members_count_item) {
            if (clientInfo == null) {
                return;
            }

            String hint = getStringWithArg(R.string.hint_input_what, R.string.crm_client_info_v1p1_members_count);
            Intent intent = CRMEditClientInfoField.createEditNumberIntent(getActivity(), groupId, groupNumber);
            EditSingleText.putTextExtras(intent, getString(R.string.crm_client_info_v1p1_members_count), membersCountView.getText().toString(), hint,
                    0, hint, 1, false, 10);
            startActivityForResult(intent, 3);
        }else if (id == R.id.address_item) {
            if (clientInfo == null) {
                return;
            }

            Intent intent = CRMEditClientInfoField.createAddressIntent(getActivity(),
                    getString(R.string.crm_client_info_v1p1_address), groupNumber);
            startActivityForResult(intent, 4);
        } else if (id == R.id.managers_item) {
            if (clientInfo == null) {
                return;
            }

            // Opens the client's group screen. When the record has a parent id other than empty or
            // "0" and that parent is stored locally, the parent group's extras are added too.
            Intent intent = NormalActivity.crmClientInfoIntent(getActivity(), groupId, groupNumber, clientInfo.getName(), clientInfo.getGroupType());
            String pid = clientInfo.getPId();
            if (!StringUtils.isEmptyText(pid) && !"0".equals(pid)) {
                ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByGId(getActivity(), ClassTreeContract.GUris.gUri,
                        pid, getCurrentUserId());
                if (info != null) {
                    NormalActivity.putGroupExtras(intent, info.getGroupId(), info.getNumber(), info.getName(), info.getGroupType());
                }
            }
            startActivity(intent);
        } else if (id == R.id.type_item) {
            if (clientInfo == null) {
                return;
            }

            // The type picker receives the current categoryIds as its preselected values. Its
            // result arrives under code 6.
            Intent intent = CRMEditClientInfoField.createCategoryIntent(getActivity(), parentGroupNumber, 5, "52",
                    true, getString(R.string.crm_client_info_v1p1_type), categoryIds, groupNumber);
            startActivityForResult(intent, 6);
        } else if (id == R.id.power_item) {
            if (clientInfo == null) {
                return;
            }

            // The power picker gets selectedPower as its single preselected value, or null when
            // none is set.
            ArrayList<String> values = null;
            if (!StringUtils.isEmptyText(selectedPower)) {
                values = new ArrayList<String>(1);
                values.add(selectedPower);
            }
            Intent intent = CRMEditClientInfoField.createCategoryIntent(getActivity(), parentGroupNumber, 4, "53",
                    false, getString(R.string.crm_client_info_v1p1_power), values, groupNumber);
            startActivityForResult(intent, 5);

        } else if (id == R.id.related_item) {// 关联社群
            if (clientInfo == null) {
                return;
            }

            // Opens the member list with select type 1, a custom title and "show_type" "2". Parent
            // extras are added under the same rule as the managers row.
            Intent intent = GroupMembers.newIntent(getActivity(), groupId, groupNumber, clientInfo.getName(), clientInfo.getGroupType());
            GroupMembers.putSelectType(intent, 1);
            intent.putExtra("title", getString(R.string.crm_client_info_v1p1_related));
            String pid = clientInfo.getPId();
            if (!StringUtils.isEmptyText(pid) && !"0".equals(pid)) {
                ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByGId(getActivity(), ClassTreeContract.GUris.gUri,
                        pid, getCurrentUserId());
                if (info != null) {
                    NormalActivity.putGroupExtras(intent, info.getGroupId(), info.getNumber(), info.getName(), info.getGroupType());
                }
            }
            intent.putExtra("show_type", "2");
            startActivity(intent);
        } else if (id == R.id.exit) {// 退出客户
            showExitMenu();
        } else if (id == R.id.avatar) {// 设置头像
            // Nothing happens while offline. Otherwise the picker's sheet opens, and the avatar
            // row is clickable only for users with edit rights.
            if (!Utility.isNetworkConnected(getActivity())) {
                return;
            }
            finishActivity().showSheet();
        } else if (id == R.id.icon) {// 查看头像
            if (clientInfo == null) {
                return;
            }
            // A missing logo shows the default cover drawable with saving disabled. Otherwise the
            // remote logo is shown and can be saved.
            boolean saveEnabled = true;
            ViewImage image = new ViewImage();
            String logo = clientInfo.getLogo();
            if (StringUtils.isEmptyText(logo)) {
                image.setDrawableResId(R.drawable.bg_default_group_cover_image);
                saveEnabled = false;
            } else {
                image.setRemoteUri(logo);
            }
            ArrayList<ViewImage> textImages = new ArrayList<ViewImage>();
            textImages.add(image);
            Intent intent = ViewImages.newIntentForImages(getActivity(), textImages, 0);
            ViewImages.putSaveEnabled(intent, saveEnabled);
            startActivity(intent);
        }else if(id == R.id.operation_item){ //线下产品运营
            // Both role rows open a member picker on the parent group and return under codes 11
            // and 12. Nothing opens when the parent group is not stored locally.
            ContentQueries.GroupInfo2 info2 = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri,
                    parentGroupNumber, getCurrentUserId());
            if (info2 == null) {
                return;
            }
            Intent intent = GroupMembers.newPickerIntent(getActivity(), info2.getGroupId(), parentGroupNumber, info2.getName(),
                    false, null, null);
            startActivityForResult(intent, 11);
        }else if(id == R.id.online_product_manager_item){ //线上产品运营
            ContentQueries.GroupInfo2 info2 = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri,
                    parentGroupNumber, getCurrentUserId());
            if (info2 == null) {
                return;
            }
            Intent intent = GroupMembers.newPickerIntent(getActivity(), info2.getGroupId(), parentGroupNumber, info2.getName(),
                    false, null, null);
            startActivityForResult(intent, 12);
        }else if (id == R.id.item) {
            Integer viewTypeObj = (Integer) v.getTag(R.id.tag_item_view_type);
            // Rows without the view-type tag are ignored.
            if (viewTypeObj == null) {
                return;
            }
            switch (viewTypeObj) {
                case 1: {
                    Integer position = (Integer) v.getTag();
                    if (contacts == null || contacts.isEmpty()) {
                        return;
                    }

                    // The tag was set when the row was drawn. This check drops a position that is
                    // no longer in the list.
                    if (position >= contacts.size()) {
                        return;
                    }

                    ContactInfo info = contacts.get(position);
                    if (info == null) {
                        return;
                    }

                    ContentQueries.GroupInfo2 info2 = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri,
                            parentGroupNumber, getCurrentUserId());
                    if (info2 == null) {
                        return;
                    }
                    // The editor gets the contact as JSON. The add-contact row's visibility, which
                    // reflects edit rights, decides whether it may submit.
                    Intent intent = NormalActivity.crmContactIntent(getActivity(), parentGroupNumber,
                            info2.getName(), "1080", groupId, null,
                            info.toJson(), addContactItem.getVisibility() == View.VISIBLE);
                    intent.putExtra("submit_enable", addContactItem.getVisibility() == View.VISIBLE);
                    startActivityForResult(intent, 8);

                    // Set after starting the editor. The result is delivered later, so
                    // onActivityResult code 8 sees this position.
                    selectedContactPosition = position;
                }
                break;

                case 2: {
                    ClientSummaryResp.SummaryItem item = (ClientSummaryResp.SummaryItem) v.getTag();
                    if (item == null) {
                        return;
                    }

                    Long tabId = item.getMsgId();

                    ContentQueries.GroupInfo2 info2 = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri,
                            parentGroupNumber, getCurrentUserId());
                    if (info2 == null) {
                        return;
                    }
                    Intent intent;
                    // Items with a tab id search by that tab. Others search within this client
                    // group using the item's type.
                    if (tabId != null) {
                        SearchMessageFragment.SearchOptions option = new SearchMessageFragment.SearchOptions(info2.getGroupId(),
                                parentGroupNumber, info2.getGroupType(), info2.getName());
                        option.setMode(7);
                        option.setCategory(String.valueOf(tabId));
                        option.setTitle(item.getName());
                        intent = SearchMessage.createIntentWithOptions(getActivity(), option);
                    } else {
                        SearchMessageFragment.SearchOptions option = new SearchMessageFragment.SearchOptions(info2.getGroupId(),
                                parentGroupNumber, info2.getGroupType(), info2.getName());
                        option.setMode(8);
                        option.setParentId(groupId);
                        option.setMessageType(item.getType());
                        option.setTitle(item.getName());
                        intent = SearchMessage.createIntentWithOptions(getActivity(), option);
                    }

                    startActivity(intent);
                }
                break;
            }
        } else if (id == R.id.channel_item) {// 客户来源
            // Opens the shared selection screen with type argument 2 and the group number to save
            // under. The result arrives under code 7.
            Intent intent = NormalActivity.createSelectChannelIntent(getActivity(), parentGroupNumber, 2);
            intent.putExtra("submit_group_number", groupNumber);
            startActivityForResult(intent, 7);
        } else if (id == R.id.add_contact_item) {// 添加联系人
            ContentQueries.GroupInfo2 info2 = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri,
                    parentGroupNumber, getCurrentUserId());
            if (info2 == null) {
                return;
            }
            // A new contact gets the trimmed client name and no contact JSON. The position is
            // reset so the result is appended.
            Intent intent = NormalActivity.crmContactIntent(getActivity(), parentGroupNumber,
                    info2.getName(), "1080", groupId, nameView.getText().toString().trim(),
                    null, addContactItem.getVisibility() == View.VISIBLE);
            intent.putExtra("submit_enable", addContactItem.getVisibility() == View.VISIBLE);
            startActivityForResult(intent, 8);

            selectedContactPosition = -1;
        } else if(id == R.id.related_school){//关联学校
            // Same selection screen with type argument 3. The result arrives under code 10 and
            // fills the school row.
            Intent intent = NormalActivity.createSelectChannelIntent(getActivity(), parentGroupNumber, 3);
            intent.putExtra("submit_group_number", groupNumber);
            startActivityForResult(intent, 10);
        } else if (id == R.id.about_project){// 相关项目
            ContentQueries.GroupInfo2 info2 = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri,
                    parentGroupNumber, getCurrentUserId());
            if (info2 == null) {
                return;
            }
            // Searches messages of the given type under this client within the parent group. The
            // subtitle comes from groupInfo, which the details reply sets before it reveals this
            // row.
            SearchMessageFragment.SearchOptions option = new SearchMessageFragment.SearchOptions(null,
                    parentGroupNumber, info2.getGroupType(), info2.getName());
            option.setMode(8);
            option.setMessageType("108501");
            option.setTitle(getString(R.string.crm_client_info_about_project));
            option.setParentId(groupId);
            option.setSubTitle(groupInfo.getName());
            Intent intent = SearchMessage.createOptionsIntent(getActivity(), option);
            intent.putExtra("from_where", String.valueOf(3));
            startActivity(intent);
        } else if(id == R.id.about_contract){//相关合同
            ContentQueries.GroupInfo2 info2 = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri,
                    parentGroupNumber, getCurrentUserId());
            if (info2 == null) {
                return;
            }
            // Same search as the project row, but for the contract message type.
            SearchMessageFragment.SearchOptions option = new SearchMessageFragment.SearchOptions(null, parentGroupNumber,
                    info2.getGroupType(), info2.getName());
            option.setMode(8);
            option.setMessageType("106501");
            option.setTitle(getString(R.string.crm_client_info_about_contract));
            option.setParentId(groupId);
            option.setSubTitle(groupInfo.getName());
            Intent intent = SearchMessage.createOptionsIntent(getActivity(), option);
            intent.putExtra("from_where", String.valueOf(3));
            startActivity(intent);
        }else if(id == R.id.category_item){
            Intent intent =
                    SelectCategoryFragment.newIntent(getActivity(), "217", 0, getString(R.string.create_course_sort), null);
            startActivityForResult(intent, 13);
        }else if(id == R.id.wx_group_item){
            if (wxGroupSheet == null) {
                // Built once with option 1 for having a group and 0 for not. A choice is shown at
                // once and sent as "m_client_weixin_group" metadata carrying the option's display
                // text, not its id.
                wxGroupSheet = OptionPicker.create(getActivity());
                wxGroupSheet.addItem(1, R.string.have_wx_group);
                wxGroupSheet.addItem(0, R.string.not_have_wx_group);
                wxGroupSheet.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                        wxGroupView.setText(item.getName());
                        wxGroupFlag = item.getId();
                        MetaData m = new MetaData().setMetaType("m_client_weixin_group").setObj(item.getName().toString()).setExtension(groupNumber);
                        ArrayList<MetaData> list1 = new ArrayList<MetaData>(1);
                        list1.add(m);
                        new CrmManager(getActivity().getApplicationContext()).updateMetaDatas(list1,
                                groupNumber, getCurrentUserId(),new WeakRefResponseListener(ViewCRMClientInfoV1P1Fragment.this));
                    }
                });
            }
            wxGroupSheet.show();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave the three identifiers null.
        Bundle b = getArguments();
        if (b != null) {
            groupId = b.getString("group_id");
            groupNumber = b.getString("group_number");
            parentGroupNumber = b.getString("parent_group_number");
        }
    }

    @Override
    public void onDestroyView() {
        // Releases everything this view registered or showed, so no callback touches dropped
        // views. Each field is nulled, so a recreated view builds fresh ones and popFragment
        // registers the observer again.
        super.onDestroyView();
        if (optionsDialog != null) {
            optionsDialog.dismiss();
            optionsDialog = null;
        }

        if (imagePicker != null) {
            imagePicker.cancel();
            imagePicker = null;
        }

        if (clientInfoReceiver != null) {
            GroupManager.unregisterReceiver2(getActivity(), clientInfoReceiver);
            clientInfoReceiver = null;
        }
        if (clientObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(clientObserver);
            clientObserver = null;
        }
        if(loadingDialog5 != null){
            if(loadingDialog5.isShowing()){
                loadingDialog5.dismiss();
            }
            loadingDialog5 = null;
        }
    }

    @SuppressLint("WrongViewCast")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Binds every row and sets its label. Editable rows start with no arrow and no listener
        // until updateActionItems grants rights. The back button, icon, managers, related, exit
        // and add-contact rows, and the rows bound through bindRequiredValueItem, are clickable at
        // once.
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.crm_client_info_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        avatarItem = (PrefItemView) view.findViewById(R.id.avatar);
        avatarItem.setArrowVisible(false);
        ((TextView) (avatarItem.findViewById(R.id.key))).setText(R.string.crm_client_info_v1p1_avatar);
        iconView = (ImageView) avatarItem.findViewById(R.id.icon);
        iconView.setOnClickListener(this);

        nameItem = (PrefItemView) view.findViewById(R.id.name_item);
        nameItem.setArrowVisible(false);
        ((TextView) (nameItem.findViewById(R.id.key))).setText(R.string.crm_client_info_v1p1_name);
        nameView = (TextView) nameItem.findViewById(R.id.value);

        typeItem = (PrefItemView) view.findViewById(R.id.type_item);
        typeItem.setArrowVisible(false);
        ((TextView) (typeItem.findViewById(R.id.key))).setText(R.string.crm_client_info_v1p1_type);
        typeView = (TextView) typeItem.findViewById(R.id.value);

        addressItem = (PrefItemView) view.findViewById(R.id.address_item);
        addressItem.setArrowVisible(false);
        ((TextView) (addressItem.findViewById(R.id.key))).setText(R.string.crm_client_info_v1p1_address);
        addressView = (TextView) addressItem.findViewById(R.id.value);
        addressView.setSingleLine(false);

        classCountItem = (PrefItemView) view.findViewById(R.id.class_count_item);
        classCountItem.setArrowVisible(false);
        ((TextView) (classCountItem.findViewById(R.id.key))).setText(R.string.crm_client_info_v1p1_class_count);
        classCountView = (TextView) classCountItem.findViewById(R.id.value);

        membersCountItem = (PrefItemView) view.findViewById(R.id.members_count_item);
        membersCountItem.setArrowVisible(false);
        ((TextView) (membersCountItem.findViewById(R.id.key))).setText(R.string.crm_client_info_v1p1_members_count);
        membersCountView = (TextView) membersCountItem.findViewById(R.id.value);

        powerItem = (PrefItemView) view.findViewById(R.id.power_item);
        powerItem.setArrowVisible(false);
        // The power row starts hidden. Its listener and arrow are still set when the user may
        // edit.
        powerItem.setVisibility(View.GONE);
        ((TextView) (powerItem.findViewById(R.id.key))).setText(R.string.crm_client_info_v1p1_power);
        powerView = (TextView) powerItem.findViewById(R.id.value);

        remarkItem = (PrefItemView) view.findViewById(R.id.remark_item);
        remarkItem.setArrowVisible(false);
        UIAction.setBackgroundKeepPadding(remarkItem, R.drawable.bg_pref_item_divider_none);
        ((TextView) (remarkItem.findViewById(R.id.key))).setText(R.string.crm_client_info_v1p1_remark);
        remarkView = (TextView) remarkItem.findViewById(R.id.value);
        remarkView.setSingleLine(false);

        view.findViewById(R.id.managers_item).setOnClickListener(this);
        managersView = (TextView) view.findViewById(R.id.managers);

        view.findViewById(R.id.related_item).setOnClickListener(this);
        relatedView = (TextView) view.findViewById(R.id.related);

        channelItem = (PrefItemView) view.findViewById(R.id.channel_item);
        channelItem.setArrowVisible(false);
        ((TextView) (channelItem.findViewById(R.id.key))).setText(R.string.crm_client_info_v1p1_channel);
        channelView = (TextView) channelItem.findViewById(R.id.value);

        exitButton = view.findViewById(R.id.exit);
        exitButton.setOnClickListener(this);

        summaryLayout = (LinearLayout) view.findViewById(R.id.summary_item);

        ((TextView) view.findViewById(R.id.section_title)).setText(getString(R.string.crm_dynamic_contact));
        contactList = (LinearLayout) view.findViewById(R.id.contact_list);
        addContactItem = view.findViewById(R.id.add_contact_item);
        addContactItem.setOnClickListener(this);

        aboutProjectItem = (PrefItemView) view.findViewById(R.id.about_project);
        aboutProjectItem.setArrowVisible(false);
        ((TextView) (aboutProjectItem.findViewById(R.id.key))).setText(R.string.crm_client_info_about_project);
        aboutProjectView = (TextView) aboutProjectItem.findViewById(R.id.value);

        aboutContractItem = (PrefItemView) view.findViewById(R.id.about_contract);
        aboutContractItem.setArrowVisible(false);
        ((TextView) (aboutContractItem.findViewById(R.id.key))).setText(R.string.crm_client_info_about_contract);
        aboutContractView = (TextView) aboutContractItem.findViewById(R.id.value);

        operationItemView = UIAction.bindRequiredValueItem(view, R.id.operation_item,
                R.string.crm_client_offline_product_manager, this, true);
        relatedSchoolView = UIAction.bindRequiredValueItem(view, R.id.related_school,
                R.string.crm_client_related_school, this, false);

        // Kept as a field so showClientInfo can reveal it when a role "7" relation arrives.
        onlineProductManagerItem = view.findViewById(R.id.online_product_manager_item);
        onlineProductManagerView = UIAction.bindRequiredValueItem(view, R.id.online_product_manager_item,
                R.string.crm_client_online_product_manager, this, false);
        categoryView = UIAction.bindRequiredValueItem(view, R.id.category_item, R.string.create_course_sort, this, true);
        wxGroupView = UIAction.bindRequiredValueItem(view, R.id.wx_group_item, R.string.wx_group, this, true);
    }

    /**
     * Rereads the local record for this group. When it is found, the record is redrawn, edit
     * rights are recomputed, and on the first success the content observer and handler4 are set
     * up. Returns the record, or null when it is not stored locally, in which case nothing is
     * drawn. It runs at activity creation and again after each successful details reply.
     */
    protected ContentQueries.GroupInfo2 popFragment() {
        String currentUserId = getCurrentUserId();
        clientInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri,
                groupNumber, currentUserId);
        if (clientInfo != null) {
            showClientInfo(clientInfo);
            updateActionItems();

            if (clientObserver == null) {
                clientObserver = new ClientInfoObserver(null);
                handler4 = new Handler();
                getActivity().getContentResolver().registerContentObserver
                        (ClassTreeContract.GrUris.contentUri, false, clientObserver);
            }
        }
        return clientInfo;
    }
}
