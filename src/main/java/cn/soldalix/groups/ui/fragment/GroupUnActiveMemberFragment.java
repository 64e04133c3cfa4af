/*
 * Shows a group's not-yet-activated members as a checkable list and sends them an activation
 * message by SMS, WeChat or QQ. Members are shown first from a cached response and then from a
 * fresh request whose reply replaces them. Selection lives in a user-id list and a user-id-keyed
 * map that are updated together, and updateSelectionUi turns them into the header's select-all
 * state and the row checkboxes. The title button opens an option menu built from the selected
 * members, and the chosen option composes the message from string templates, the group name and
 * the group code.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.Versions;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.SocialShare;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.SystemIntents;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 未激活成员列表
 */
@FragmentName("GroupUnActiveMemberFragment")
public class GroupUnActiveMemberFragment extends BaseListFragment implements OptionPicker.OnOptionSelectedListener {

    /**
     * Created lazily by obtainAdapter, so every caller shares one adapter set to show checkboxes.
     */
    private GroupUnActiveMemberAdapter mAdapter;

    private CheckBox mSelectAllBox;

    private View mSelectAllView;

    private TextView mSelectAllText;

    /**
     * Read from the "group_number" argument; an empty value finishes the host activity in
     * onCreate.
     */
    private String mGroupNumber;

    private String mGroupName;

    /**
     * The current user's profile code, which is put into the invitation texts; it stays null when
     * no profile is found.
     */
    private String mGroupCode;

    /**
     * Compared with "1" to choose the group variant of each message template.
     */
    private String mGroupType;

    /**
     * Selected members keyed by user id; it must hold the same ids as mSelectedIds, since the
     * share paths read the map and the adapter reads the list.
     */
    private HashMap<String, GroupRelationInfo> mSelectedMembers;

    /**
     * The same selected user ids in the order they were selected; the adapter uses it to check row
     * checkboxes.
     */
    private ArrayList<String> mSelectedIds;

    private List<GroupRelationInfo> mMembers;

    /**
     * Mirrors the header checkbox and is set only by updateSelectionUi; onClick and showMembers
     * read it to decide whether the select-all header clears or fills the selection.
     */
    private boolean mIsSelectedAll = false;

    // 短信对话框
    private MessageDialog mSMSDialog;

    private OptionPicker mActionMenu;
    private SocialShare mMessageSender;
    /**
     * Mobile numbers rebuilt from the selection each time the menu opens; the SMS dialog reads it
     * when OK is pressed.
     */
    private ArrayList<String> mSmsRecipients;

    private GroupUnActiveMemberAdapter obtainAdapter() {
        if (mAdapter == null) {
            mAdapter = new GroupUnActiveMemberAdapter(getActivity());
            mAdapter.setSelectable(true);
        }
        return mAdapter;
    }

    @Override
    protected int getTitleResId() {
        return R.string.batch_message_title;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The right title button sends its clicks to onClick, which opens the share menu only when
        // something is selected.
        UIAction.setRightTitleButton(view, R.string.batch_message_title, this);
        UIAction.setSubTitleText(this, StringUtils.emptyIfNull(mGroupName));

        ListView listView = this.listView;
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The select-all header is added as a non-selectable list header, so its clicks reach
        // onClick through its own listener rather than onItemClick. It stays hidden until
        // updateSelectionUi finds members.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.select_all_view, listView, false);
        mSelectAllView = headerView.findViewById(R.id.group);
        mSelectAllView.setOnClickListener(this);
        mSelectAllBox = (CheckBox) headerView.findViewById(R.id.checkbox);
        mSelectAllText = (TextView) headerView.findViewById(R.id.text);
        mSelectAllText.setText(R.string.select_all);
        mSelectAllView.setVisibility(View.GONE);
        UIAction.setBackgroundKeepPadding(mSelectAllView, R.drawable.bg_notify_list_item);
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(obtainAdapter());
        // The selection containers are created here, so onItemClick and showMembers assume the
        // view has been created.
        mSelectedIds = new ArrayList<>();
        mSelectedMembers = new HashMap<>();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        mGroupNumber = data.getString("group_number");
        mGroupName = data.getString("group_name");
        mGroupType = data.getString("group_type");
        if(StringUtils.isEmpty(mGroupNumber)) {
            getActivity().finish();
        }

        // Without a stored profile mGroupCode stays null and the message templates receive null.
        ContentQueries.UserProfile userProfile = ContentQueries.UserProfile.query(getActivity(),
                getCurrentUserId());
        if (userProfile != null) {
            mGroupCode = userProfile.getCode();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissed and dropped with the view so the next showShareMenu builds a picker for the
        // new view.
        if (mActionMenu != null) {
            mActionMenu.dismiss();
            mActionMenu = null;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // List positions count the header, so a negative real position means the select-all row
        // was hit and is ignored.
        if (parent instanceof ListView) {
            int count = ((ListView) parent).getHeaderViewsCount();
            int realPosition = position - count;
            if (realPosition < 0) {
                return;
            }
        }
        GroupRelationInfo item = (GroupRelationInfo) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        // 选择到用户
        if (StringUtils.isEmpty(item.getUserId())) {
            return;
        }

        // Toggles the id in both the list and the map so they stay in step.
        String userId = item.getUserId();
        if (mSelectedIds.contains(userId)) {
            mSelectedIds.remove(userId);
            mSelectedMembers.remove(userId);
        } else {
            mSelectedIds.add(userId);
            mSelectedMembers.put(userId, item);
        }

        GroupUnActiveMemberAdapter adapter = obtainAdapter();
        adapter.setCheckedIds(mSelectedIds);
        adapter.notifyDataSetChanged();

        updateSelectionUi();
    }

    /**
     * Hides the header when there are no members. Otherwise it sets the label, the checkbox and
     * mIsSelectedAll, then pushes the id list to the adapter.
     */
    private void updateSelectionUi() {
        if (mMembers == null || mMembers.isEmpty()) {
            mSelectAllView.setVisibility(View.GONE);
            return;
        }
        int size = mMembers.size();
        mSelectAllView.setVisibility(View.VISIBLE);

        if (mSelectedMembers == null || mSelectedMembers.isEmpty()) {
            // The count shown is the full member list size, including members without a user id.
            mSelectAllText.setText(getString(R.string.select_all_fmt, size));
            mSelectAllBox.setChecked(false);
            mIsSelectedAll = false;
        } else {
            // "All selected" is decided by count alone: the map size must equal the number of
            // distinct member user ids.
            // The map is keyed by user id, so members sharing an id fill only one entry.
            if (mSelectedMembers.size() == collectMemberIds().size()) {
                mSelectAllText.setText(R.string.un_select_all);
                mSelectAllBox.setChecked(true);
                mIsSelectedAll = true;
            } else {
                mSelectAllText.setText(getString(R.string.select_all_fmt, size));
                mSelectAllBox.setChecked(false);
                mIsSelectedAll = false;
            }
        }

        mAdapter.setCheckedIds(mSelectedIds);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the adapter again now that the list view exists for certain.
        listView.setAdapter(obtainAdapter());
        String userId = getCurrentUserId();
        // Cache key for this user and group; a cached response is shown right away, before the
        // network result.
        String key = GroupManager.buildGroupFileKey(userId, "group_un_activie", mGroupNumber, null);
        GroupResp resp = Utility.readCacheFile(getActivity(),
                userId, key, GroupResp.class);
        if (resp != null) {
            showMembers(resp.getRelations());
        }
        // Requests fresh data with a weak-reference listener, so the reply reaches handleResponse
        // without keeping the fragment alive.
        ensureHandler();
        new GroupManager(getActivity().getApplicationContext()).getUnActiveMember(
                userId, mGroupNumber, "group_un_activie", true, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        // Only request id 276 is handled here; any other reply goes to the base class.
        if (response.getRequestInfo().getRequestId() != 276) {
            super.handleResponse(response);
            return;
        }
        GroupResp resp = (GroupResp) response.getData();
        // A missing body or a code other than 1 counts as failure and only shows the server
        // message.
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        showMembers(resp.getRelations());
    }

    /**
     * Replaces the member list and reconciles the selection. Each call ends with an empty
     * selection refilled to select all, so the first load and a reload while everything was
     * selected both select everyone.
     */
    public void showMembers(List<GroupRelationInfo> members) {
        boolean wasSelectedAll = mIsSelectedAll;
        mMembers = members;
        // When all were selected, the old ids are dropped so the select-all click below picks up
        // the new list.
        if (wasSelectedAll) {
            mSelectedIds.clear();
            mSelectedMembers.clear();
            mIsSelectedAll = false;
        } else {
            // Otherwise selected ids no longer present in the new list are removed from both
            // containers.
            HashSet<String> ids = collectMemberIds();
            mSelectedIds.retainAll(ids);
            mSelectedMembers.keySet().retainAll(ids);
        }
        GroupUnActiveMemberAdapter adapter = obtainAdapter();
        adapter.setData(members);
        adapter.notifyDataSetChanged();

        // At this point mIsSelectedAll is false, so the simulated header click takes onClick's
        // select-all branch.
        if (mSelectedIds == null || mSelectedIds.isEmpty()) {
            mSelectAllView.performClick();
        }
        updateSelectionUi();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_btn) {
            // The menu is offered only when at least one member is selected.
            if (mSelectedMembers == null || mSelectedMembers.isEmpty()) {
                return;
            }

            showShareMenu();
        } else if (id == R.id.group) {
            if (mIsSelectedAll) {
                if (mSelectedIds != null) {
                    mSelectedIds.clear();
                }
                if (mSelectedMembers != null) {
                    mSelectedMembers.clear();
                }

            } else {
                if (mSelectedIds == null) {
                    mSelectedIds = new ArrayList<>();
                }
                if (mSelectedMembers == null) {
                    mSelectedMembers = new HashMap<>();
                }
                if (mMembers != null && !mMembers.isEmpty()) {
                    // Duplicate user ids are skipped, so each id appears once in the list and once
                    // in the map; the first member with a given id is kept.
                    for (GroupRelationInfo info : mMembers) {
                        String userId = info.getUserId();
                        if (!mSelectedIds.contains(userId)) {
                            mSelectedIds.add(userId);
                        }
                        if (!mSelectedMembers.containsKey(userId)) {
                            mSelectedMembers.put(userId, info);
                        }
                    }
                }

            }
            updateSelectionUi();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Binds members to the shared member row layout and checks a row's checkbox when its user id
     * is in the list given to setCheckedIds.
     */
    public class GroupUnActiveMemberAdapter extends BaseListAdapter2<GroupRelationInfo> {

        private ArrayList<String> checkedIds;
        private boolean selectable;

        public GroupUnActiveMemberAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // The view holder is stored as the row's tag, so recycled rows skip the view lookups.
            GridItemViews.MemberViewHolder holder = null;
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.group_member_list_item, parent, false);
                holder = new GridItemViews.MemberViewHolder();
                convertView.setTag(holder);
                holder.bindViews(convertView);
            } else {
                holder = (GridItemViews.MemberViewHolder) convertView.getTag();
            }

            GroupRelationInfo item = getItem(position);

            if (item != null) {
                ImageLoaderUtils.displayAvatar(holder.avatarView, item.getAvatar());
                holder.nameView.setText(StringUtils.emptyIfNull(item.getName()));
                holder.phoneView.setText(StringUtils.emptyIfNull(item.getMobile()));
                holder.subInfoView.setText(StringUtils.emptyIfNull(item.getSubInfo()));
            } else {
                ImageLoaderUtils.cancelDisplayTask(holder.avatarView);
                holder.avatarView.setImageResource(R.drawable.ic_avatar_def_2);

                holder.nameView.setText("");
                holder.subInfoView.setText("");
                holder.phoneView.setText("");
            }

            // The checkbox is shown only for selectable rows whose member has a user id.
            if (selectable && item != null && !StringUtils.isEmpty(item.getUserId())) {
                holder.checkBox.setChecked(checkedIds != null
                        && checkedIds.contains(item.getUserId()));
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Passing the list already held only reassigns it. Passing a different list empties the
         * previous one first, and that list may be the fragment's own selection list.
         */
        public void setCheckedIds(ArrayList<String> checkedIds) {
            // 换成另一个列表时清空原来的列表
            if (this.checkedIds != null && this.checkedIds != checkedIds) {
                this.checkedIds.clear();
            }
            this.checkedIds = checkedIds;
        }

        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }
    }

    /**
     * The dialog is built once and reused. The OK handler builds the text and reads mSmsRecipients
     * only when pressed, so it sends to the latest recipients.
     */
    private void showSmsDialog() {
        if (mSMSDialog == null) {
            mSMSDialog = UIAction.createCommonDialog((Context) getActivity());
            mSMSDialog.setMessage(getString(R.string.send_sms_remind));
            mSMSDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String content;
                    // Group type "1" uses the group template; any other type uses the general one.
                    // Both take the server URL, group name and group code.
                    if ("1".equals(mGroupType)) {
                        content = getString(R.string.sms_message_group_content,
                                Utility.getServerUrl(), mGroupName, mGroupCode);
                    } else {
                        content = getString(R.string.sms_message_content,
                                Utility.getServerUrl(), mGroupName, mGroupCode);
                    }
                    // When the app version equals Versions.DEFAULT, a template taking only the
                    // name and code replaces either text.
                    if (Versions.DEFAULT == AppConfig2.VERSION) {
                        content = getString(R.string.sms_message_content_vqi,
                                mGroupName, mGroupCode);
                    }
                    SystemIntents.sendSmsToMany(getActivity(),
                            mSmsRecipients.toArray(new String[mSmsRecipients.size()]), content);
                }
            });
            mSMSDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            mSMSDialog.setIconResId(-1);
        }
        mSMSDialog.show();
    }


    /**
     * Reuses the picker after clearing its options. It recollects the selected members' mobile
     * numbers and offers SMS only when at least one exists.
     */
    private void showShareMenu() {
        OptionPicker menu = mActionMenu;
        if (menu == null) {
            menu = mActionMenu = new OptionPicker(getActivity());
            menu.setOnOptionSelectedListener(this);
        } else {
            menu.clearOptions();
        }

        if (mSmsRecipients == null) {
            mSmsRecipients = new ArrayList<>();
        }
        mSmsRecipients.clear();
        Iterator<HashMap.Entry<String, GroupRelationInfo>> it = mSelectedMembers.entrySet().iterator();
        HashMap.Entry<String, GroupRelationInfo> entry;
        GroupRelationInfo member;
        while (it.hasNext()) {
            entry = it.next();
            member = entry.getValue();
            // Members without a mobile number are left out of the SMS recipients but stay selected
            // for WeChat and QQ.
            if (StringUtils.isEmpty(member.getMobile())) {
                continue;
            }
            mSmsRecipients.add(member.getMobile());
        }
        if (mSmsRecipients != null && !mSmsRecipients.isEmpty()) {
            menu.addOption(0, R.string.sms_message_active_title);
        }
        // Option ids 1, 2 and 3 are matched in onOptionSelected; 3 is cancel and falls to the
        // default branch.
        menu.addOption(1, R.string.wei_xin_message_active_title);
        menu.addOption(2, R.string.qq_message_active_title);
        menu.addOption(3, R.string.cancel);
        menu.show();
    }

    @Override
    public void onOptionSelected(OptionPicker op, OptionPicker.OptionItem item) {
        // Only selections from this fragment's own picker are handled.
        if (op == mActionMenu) {
            int tag = item.getId();
            switch (tag) {
                case 0:
                    // Guards against the recipient list having been emptied since the menu was
                    // built.
                    if (mSmsRecipients != null && !mSmsRecipients.isEmpty()) {
                        showSmsDialog();
                    }
                    break;

                case 1:
                case 2:
                    if (mSelectedMembers == null || mSelectedMembers.isEmpty()) {
                        return;
                    }
                    Iterator<Map.Entry<String, GroupRelationInfo>> it = mSelectedMembers.entrySet().iterator();
                    StringBuilder sb = new StringBuilder();
                    Map.Entry<String, GroupRelationInfo> entry;
                    GroupRelationInfo member;
                    while (it.hasNext()) {
                        entry = it.next();
                        member = entry.getValue();
                        // Selected names are joined with "、"; members without a name are skipped,
                        // and no name at all sends nothing.
                        if (StringUtils.isEmpty(member.getName())) {
                            continue;
                        }
                        sb.append(member.getName()).append("、");
                    }
                    if (sb.length() <= 0) {
                        return;
                    }
                    // Drops the trailing separator, so "A、B、" becomes "A、B".
                    sb.deleteCharAt(sb.length() - 1);

                    String content;
                    // The group template omits the group code; the other template includes it; the
                    // DEFAULT-version template below keeps only the names.
                    if ("1".equals(mGroupType)) {
                        content = getString(R.string.sns_message_group_content,
                                sb.toString(), Utility.getServerUrl());
                    } else {
                        content = getString(R.string.sns_message_content,
                                sb.toString(), Utility.getServerUrl(), mGroupCode);
                    }
                    if (Versions.DEFAULT == AppConfig2.VERSION) {
                        content = getString(R.string.sns_message_content_vqi,
                                sb.toString());
                    }
                    // Id 1 shares to "Wechat"; id 2 shares to "QQ".
                    String platform = tag == 1 ? "Wechat" : "QQ";
                    SocialShare.ShareContent shareContent = new SocialShare.ShareContent();
                    shareContent.setText(content);
                    getMessageSender().share(getActivity(), shareContent, platform);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * A null user id is added like any other value, so the set size counts distinct ids, nulls
     * included, and can be below the member count.
     */
    private HashSet<String> collectMemberIds() {
        HashSet<String> ids = new HashSet<>();
        if (mMembers != null) {
            for (GroupRelationInfo info : mMembers) {
                ids.add(info.getUserId());
            }
        }
        return ids;
    }

    /**
     * Created on first use and then reused for each share.
     */
    private SocialShare getMessageSender() {
        if (mMessageSender == null) {
            mMessageSender = new SocialShare(getActivity());
        }
        return mMessageSender;
    }
}
