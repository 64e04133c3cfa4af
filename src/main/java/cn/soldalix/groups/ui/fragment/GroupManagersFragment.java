/*
 * Shows a group's managers in a five-column member grid and lets the user add or remove them.
 * onCreate reads the group and parent-group identifiers from the arguments. onActivityCreated
 * shows any cached manager list, then requests a fresh one; each successful response becomes
 * GroupMember rows handed to the nested adapter through showMembers. Tapping the add item opens a
 * picker with request code 0, and onActivityResult submits the picked relation by one of three
 * paths chosen by group type; deletes go through a confirmation dialog and submitAdd. When
 * finishActivity returns true, the cache read and fetch are skipped and submitAdd defers to
 * onSubmit.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationList;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

@FragmentName("GroupManagersFragment")
public class GroupManagersFragment extends BaseFragment implements View.OnClickListener,
        MemberGridView.OnGridItemClickListener {

    /**
     * Pending manager-list request; it is cancelled in onDestroyView and replaced on each refetch
     * after a successful submit response.
     */
    protected Call<GroupResp> groupCall;
    protected MemberGridExtGridView gridView;
    protected String groupName;
    protected String groupId;
    protected String groupNumber;
    protected String groupType;
    protected String status;
    protected String messageType;
    /**
     * Parent group data: when parentGroupNumber is non-empty, the picker offers only the parent
     * group's contacts and the manager check in updateGridFlags falls back to the parent group.
     */
    private String parentId;
    private String parentGroupNumber;
    private String parentGroupName;
    private String parentGroupType;
    /**
     * Same list instance the adapter holds; onGridItemClick reads it to collect the current
     * managers' user ids.
     */
    protected List<ContentQueries.GroupMember> members;
    private ManagerGridAdapter adapter;

    /**
     * Hook read once in onViewCreated into isEmbedded; returning true skips the cache read and
     * network fetch, swaps in NormalActivity picker intents and routes submitAdd to onSubmit.
     */
    protected boolean finishActivity() {
        return false;
    }

    private boolean isEmbedded;

    private GroupManager transport;

    /**
     * Lazily builds the GroupManager from the application context on first use; every later call
     * returns the same instance.
     */
    protected GroupManager popFragment() {
        if (transport == null) {
            transport = new GroupManager(getActivity().getApplicationContext());
        }
        return transport;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.group_members, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be set here because onActivityCreated, which runs after onViewCreated, already
        // branches on isEmbedded.
        isEmbedded = finishActivity();
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        ((ViewStub) view.findViewById(R.id.grid_view_stub)).inflate();
        // The ViewStub inflated just above is what puts R.id.grid into the hierarchy, so this
        // lookup depends on that inflate running first.
        this.gridView = (MemberGridExtGridView) view.findViewById(R.id.grid);
        gridView.setOnGridItemClickListener(this);
        gridView.setNumColumns(5);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; with none, groupNumber stays null and onActivityCreated neither
        // loads the cache nor fetches.
        Bundle bd = getArguments();
        if (null != bd) {
            groupId = bd.getString("group_id");
            groupNumber = bd.getString("group_number");
            groupName = bd.getString("group_name");
            groupType = bd.getString("group_type");
            parentId = bd.getString("parent_id");
            parentGroupNumber = bd.getString("parent_group_number");
            parentGroupName = bd.getString("parent_group_name");
            parentGroupType = bd.getString("parent_group_type");
            messageType = bd.getString("message_type");
            if (bd.containsKey("group_role")) {
                bd.getString("group_role");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        gridView.setOtherItemViewFactory(new GroupMembersFragment.GridItemFactory());
        // Group type "16" gets the CRM client title; every other type gets the plain managers
        // title.
        UIAction.setTitleRes(this, "16".equals(groupType) ? R.string.group_managers_crm_client_title
                : R.string.group_managers_title);
        if (groupName != null) {
            UIAction.setSubTitleText(this, groupName);
        }
        if (groupNumber != null) {
            String userId = getCurrentUserId();
            // Flags are computed before any members are shown, so the first adapter bind already
            // sees them.
            updateGridFlags(userId);
            ensureHandler();
            if (!isEmbedded) {
                // The cached response is shown at once if present; the network result arriving
                // later replaces it through loadManagers in onResponse.
                String fileName = GroupManager.buildGroupFileKey(userId, null, groupNumber, null);
                GroupResp o = Utility.readCacheFile(getActivity(), userId, fileName, GroupResp.class);
                if (null != o) {
                    loadManagers(o);
                }
                groupCall = popFragment().getGroupManagers(userId, groupNumber,
                        "managers", true, 0L, new WeakRefResponseListener(this));
            }
        }
    }

    protected void loadManagers(GroupResp resp) {
        // Only a response with code 1 is loaded; any other leaves the grid as it was.
        if (resp == null || resp.getCode() != 1) {
            return;
        }

        List<ContentQueries.GroupMember> members = new ArrayList<>();
        List<GroupRelationInfo> list = resp.getRelations();
        // A null or empty relation list still calls showMembers with an empty list, which clears
        // the grid.
        if (list != null && !list.isEmpty()) {
            for (GroupRelationInfo r : list) {
                ContentQueries.GroupMember mem = new ContentQueries.GroupMember();
                mem.setUserId(r.getUserId());
                mem.setGroupNo(r.getGroupId());
                mem.setAvatar(r.getAvatar());
                mem.setName(r.getName());
                // personId holds the relation's numeric id as text; the delete path parses it back
                // with Long.parseLong, so the value round-trips.
                mem.setPersonId(String.valueOf(r.getId()));
                mem.setITeacher(r.getIsHeadteacher());
                members.add(mem);
            }
            showMembers(members);
        } else {
            showMembers(members);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.grid) {
            String userId = getCurrentUserId();
            updateGridFlags(userId);
        } else if (id == R.id.delete) {
            // 获取userId
            final ContentQueries.GroupMember mem = (ContentQueries.GroupMember) v.getTag();
            // The tag is the GroupMember that ManagerGridAdapter.getView attaches to each delete
            // icon.
            if (mem == null) {
                return;
            }

            final String personId = mem.getPersonId();
            final String userId = mem.getUserId();
            // A member without a personId cannot be removed, because the removal request needs its
            // relation id as a long.
            if (StringUtils.isEmpty(personId)) {
                return;
            }

            MessageDialog dialog = UIAction.createCommonDialog(getActivity());
            dialog.setMaxProgress(R.string.group_managers_delete_confirm_msg);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling recomputes the flags, leaving delete mode the same way a tap on
                    // the grid does.
                    updateGridFlags(getCurrentUserId());
                }
            });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // silence is false here, so submitAdd never zeroes the id for a removal.
                    submitAdd(Long.parseLong(personId), userId, false);
                }
            });
            dialog.show();
        }
    }

    /**
     * Group type "9" leaves the flags untouched. Otherwise the user qualifies as a manager of this
     * group, else of the parent group, or through UserInfo.changed or the education-manager cache.
     * Examples: type "16" with no parent gives 2, type "16" with parent gives 1, type "2" gives 3.
     * None of these include bit 4, so the delete icons start hidden.
     */
    protected void updateGridFlags(final String userId) {
        if ("9".equals(groupType)) {
            return;
        }

        Activity activity = getActivity();
        boolean b = false;
        b = ContentQueries.GroupMember.isManager(activity, groupNumber, userId, userId);
        if (!b && !StringUtils.isEmpty(parentGroupNumber)) {
            b = ContentQueries.GroupMember.isManager(activity, parentGroupNumber, userId, userId);
        }
        if (b || UserInfo.getInstance().changed
                || UserPrefsCache.isEduManager(getActivity(), getCurrentUserId())) {
            int flags;
            if ("16".equals(groupType) && StringUtils.isEmpty(parentGroupNumber)) {
                flags = 2;
            } else if ("16".equals(groupType)) {
                flags = 1;
            } else {
                flags = 3;
            }
            gridView.setFlags(flags);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 取消请求
        if (groupCall != null) {
            // Cancelling stops a late manager response from reaching a fragment whose view is
            // gone; clearing the field lets onResponse start a fresh call later.
            groupCall.cancel();
            groupCall = null;
        }
    }

    /**
     * 加载成员列表
     *
     * @param members 成员列表
     */
    protected synchronized void showMembers(List<ContentQueries.GroupMember> members) {
        // The first call creates the adapter and attaches it to the grid; later calls swap in the
        // new list and refresh the existing views instead of rebuilding the adapter.
        if (adapter == null) {
            adapter = new ManagerGridAdapter(getActivity(), getCurrentUserId());
            this.members = members;
            adapter.setMembers(members);
            adapter.setOnDeleteClickListener(this);
            gridView.setMembers(adapter);
        } else {
            this.members = members;
            adapter.setMembers(members);
            gridView.refresh();
        }
    }

    @Override
    public boolean onGridItemClick(MemberGridView parent, int position, int action, View view, Object data) {
        // Action 0 opens a picker; userIds stays null when there are no managers yet, and
        // otherwise lists every current manager's user id for the picker intent.
        if (action == 0) {
            ArrayList<String> userIds = null;
            if (members != null && !members.isEmpty()) {
                userIds = new ArrayList<>();
                for (ContentQueries.GroupMember member : members) {
                    userIds.add(member.getUserId());
                }
            }

            if (!StringUtils.isEmpty(parentGroupNumber)) {
                // 如果有上级group number. 只能选择上级班级的联系人
                Intent intent = GroupMembers.newPickerIntentWithType(getActivity(), parentId, parentGroupNumber, parentGroupName, false, null, userIds, parentGroupType);
                // Request code 0 is the only code onActivityResult handles itself.
                startActivityForResult(intent, 0);
            } else {
                Intent intent = GroupMembers.newPickerIntentWithType(getActivity(), groupId, groupNumber, groupName, false, null, userIds, groupType);
                if ("2".equals(groupType)) {
                    GroupMembers.putSelectType(intent, 7);
                }

                // In embedded mode the picker built above is discarded: type "5" uses contact
                // selection and every other type uses multi-select member selection with
                // select_type 6, and either one receives the current managers as filter_ids.
                if (isEmbedded) {
                    if ("5".equals(groupType)) {
                        intent = NormalActivity.createSelectContactsIntent(getActivity(), groupId, groupNumber, null, isEmbedded, messageType);
                        if (userIds != null && !userIds.isEmpty()) {
                            intent.putExtra("filter_ids", userIds);
                        }
                    } else {
                        intent = NormalActivity.createSelectMembersIntent(getActivity(), groupId, groupNumber, groupType, isEmbedded, messageType);
                        intent.putExtra("select_type", 6);
                        intent.putExtra("multi_select", true);
                        if (userIds != null && !userIds.isEmpty()) {
                            intent.putExtra("filter_ids", userIds);
                        }
                    }
                }
                startActivityForResult(intent, 0);
            }
        } else if (action == 1) {
            // Action 1 sets bit 4, which the adapter tests to show delete icons; for example flags
            // 3 becomes 7 and other bits are kept.
            gridView.setFlags(gridView.getFlags() | 4);
        } else if (action == 2) {
            ContentQueries.GroupMember mem = (ContentQueries.GroupMember) data;
            // Action 2 opens the tapped member's profile; data is the GroupMember bound to that
            // cell.
            Intent intent = NormalActivity.createPersonInfoIntent(getActivity(), mem.getUserId(), groupNumber, mem.getName(), false);
            startActivity(intent);
        }
        // Always returns false, whichever action ran.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result can arrive after the fragment is detached, when getActivity and the grid are
        // no longer usable.
        if (!isAdded()) {
            return;
        }

        boolean handled = false;
        // Only an OK result with data for request code 0 counts as handled; everything else,
        // including cancelled pickers, is passed to the superclass.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 0) {
                handled = true;
                String text = data.getStringExtra("text");
                if (!StringUtils.isEmpty(text)) {
                    // The picker returns the chosen relation as JSON in the "text" extra;
                    // unparsable text is ignored.
                    GroupRelationInfo gri = GroupRelationInfo.fromJson(text);
                    if (gri != null) {
                        // Type "5" sets a school manager, and only when not embedded; type "16"
                        // resubmits the whole manager list; every other type joins the single
                        // picked user with silence true.
                        if ("5".equals(groupType)) {
                            if (!isEmbedded) {
                                submitManagerInfo(gri);
                            }
                        } else if ("16".equals(groupType)) {
                            // For type "16", the picked relation id is sent only without a parent
                            // group; with one, pId stays 0 and submitAddAll sets no ids at all.
                            long pId = 0L;
                            if (StringUtils.isEmpty(parentGroupNumber)) {
                                pId = gri.getId();
                            }
                            submitAddAll(pId, gri.getUserId());
                        } else {
                            submitAdd(gri.getId(), gri.getUserId(), true);
                        }
                    }
                }
            }
        }

        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The Long named userId carries a relation id: the parsed personId on delete, or the picked
     * relation's getId() on add. selectedUserId is the member's user id.
     */
    private void submitAdd(Long userId, String selectedUserId, boolean silence) {
        if (userId == null) {
            return;
        }

        showLoadingWithId(R.string.submitting_data, false);
        if (isEmbedded) {
            onSubmit(userId, selectedUserId);
        } else {
            GroupManager transport = popFragment();
            // Type "16" with a parent group and silence true sends id 0 instead of the relation
            // id.
            if (silence && "16".equals(groupType)
                    && !StringUtils.isEmpty(parentGroupNumber)) {
                userId = 0L;
            }

            transport.joinGroup(userId, selectedUserId, groupNumber, getCurrentUserId(), silence, new WeakRefResponseListener(this));
        }
    }

    /**
     * Empty hook called by submitAdd in embedded mode instead of a network request; the loading
     * indicator shown just before it is left for an override to handle.
     */
    protected void onSubmit(Long userId, String selectedUserId) {

    }

    /**
     * Sends a single relation with this group's number, the picked user id and type "1", without
     * any relation id.
     */
    private void submitManagerInfo(GroupRelationInfo info) {
        GroupRelationInfo gm = new GroupRelationInfo();
        gm.setGroupNumber(groupNumber);
        gm.setUserId(info.getUserId());
        gm.setType("1");
        showLoadingWithId(R.string.submitting_data, false);
        GroupManager transport = popFragment();
        transport.setSchoolManager(gm, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    /**
     * Builds the full replacement list: the picked user first with role "1", then each existing
     * member that has a personId with role "d". Ids are set only when userId is positive; for
     * example userId 0 sends user ids and group number alone.
     */
    private void submitAddAll(Long userId, String selectedUserId) {
        GroupRelationList list = new GroupRelationList();
        ArrayList<GroupRelationInfo> relations = new ArrayList<>(1);

        GroupRelationInfo gm = new GroupRelationInfo();
        if (userId > 0) {
            gm.setId(userId);
        }
        gm.setUserId(selectedUserId);
        gm.setGroupNumber(groupNumber);
        gm.setType("1");
        gm.setRoleType(String.valueOf(1));
        relations.add(gm);

        // Reads the adapter's list, which is the list last passed to showMembers.
        List<ContentQueries.GroupMember> members = adapter.getMembers();
        if (members != null && !members.isEmpty()) {
            for (ContentQueries.GroupMember mem : members) {
                if (mem == null) {
                    continue;
                }
                String pId = mem.getPersonId();
                String userId2 = mem.getUserId();
                if (StringUtils.isEmpty(pId)) {
                    continue;
                }
                gm = new GroupRelationInfo();
                if (userId > 0) {
                    gm.setId(Long.parseLong(pId));
                }
                gm.setUserId(userId2);
                gm.setGroupNumber(groupNumber);
                gm.setType("1");
                gm.setRoleType("d");
                relations.add(gm);
            }
        }

        list.setRelations(relations);
        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();
        GroupManager transport = popFragment();
        transport.joinGroupList(list, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // 如果已经不再前台, 就不处理事件
        if (!isAdded()) {
            return;
        }
        // The request id picks the handler; any id other than 264 and 269 goes to the superclass.
        int requestId = response.getRequestInfo().getRequestId();
        Object data;
        switch (requestId) {
            // Request 264 carries a GroupResp; on success the managers are loaded and a broadcast
            // carries the group number, and the method returns without showing a message.
            case 264:
                data = response.getData();
                GroupResp resp = (GroupResp) data;
                if (resp != null && resp.getCode() == 1) {
                    loadManagers(resp);
                    Intent intent = new Intent("cn.soldalix.classtree.action.GET_MANAGERS");
                    intent.putExtra("group_number", groupNumber);
                    GroupManager.sendBroadcast2(getActivity(), intent);
                    return;
                }
                break;
            // Request 269 always dismisses the progress shown by the submit methods, whether or
            // not it succeeded.
            case 269:
                dismissProgress();
                data = response.getData();
                GroupResp groupResp = (GroupResp) data;
                if (groupResp != null && groupResp.getCode() == 1) {
                    List<GroupRelationInfo> list = groupResp.getRelations();
                    if (list != null && !list.isEmpty()) {
                        // If the first returned relation belongs to the current user, the flags
                        // are cleared to 0, which also hides the delete icons.
                        GroupRelationInfo gi = list.get(0);
                        if (StringUtils.isEqual(getCurrentUserId(), gi.getUserId())) {
                            gridView.setFlags(0);
                        }
                    }

                    // Any fetch still in flight is cancelled so that only the new request's
                    // response updates the list.
                    if (groupCall != null) {
                        groupCall.cancel();
                    }
                    groupCall = popFragment().getGroupManagers(
                            getCurrentUserId(), groupNumber, "managers", true, 0L, new WeakRefResponseListener(GroupManagersFragment.this));
                    return;
                }
                break;
            default:
                super.onResponse(response);
                return;
        }
        // Reached only when request 264 or 269 failed or returned no data, so the user sees the
        // response's message.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * Grid adapter for manager cells, each with an avatar, name, optional head-teacher label and
     * delete icon; the outer fragment owns the member list it reads.
     */
    public static class ManagerGridAdapter extends cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter {

        private LayoutInflater inflater;

        /**
         * Current user's id, taken when the adapter is created and used by canDelete.
         */
        private String ownerId;

        private View.OnClickListener clickListener;

        private List<ContentQueries.GroupMember> members;

        public ManagerGridAdapter(Context context, String ownerId) {
            this.inflater = LayoutInflater.from(context);
            this.ownerId = ownerId;
        }

        /**
         * A member can be removed unless they are the current user and the list has only that one
         * entry; for example a single-member list holding the current user returns false, while
         * two members return true for both.
         */
        protected boolean canDelete(String userId) {
            return getCount() > 1 || !StringUtils.isEqual(userId, ownerId);
        }

        @Override
        public int getCount() {
            return members != null ? members.size() : 0;
        }

        @Override
        public ContentQueries.GroupMember getItem(int position) {
            return members.get(position);
        }

        public void setOnDeleteClickListener(View.OnClickListener listener) {
            this.clickListener = listener;
        }

        public void setMembers(List<ContentQueries.GroupMember> members) {
            this.members = members;
        }

        /**
         * Private, yet readable by the enclosing fragment because Java grants an outer class
         * access to a nested class's private members.
         */
        private List<ContentQueries.GroupMember> getMembers() {
            return members;
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {
            GridItemViews.ViewHolder holder;
            // New cells get a ViewHolder stored as the tag; recycled cells reuse it, so each
            // findViewById runs once per cell.
            if (convertView == null) {
                // Inflates with the adapter's own inflater rather than the one passed in.
                convertView = this.inflater.inflate(R.layout.grid_item_del, parent, false);
                holder = new GridItemViews.ViewHolder();
                convertView.setTag(holder);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete);
                holder.headTeacher = (TextView) convertView.findViewById(R.id.head_teacher);
            } else {
                holder = (GridItemViews.ViewHolder) convertView.getTag();
            }

            ContentQueries.GroupMember item = getItem(position);
            holder.name.setText(StringUtils.nullToEmpty(item.getName()));
            ImageLoaderUtils.displayAvatar(holder.icon, item.getAvatar());

            ImageView iv = holder.deleteIcon;
            if (iv != null) {
                iv.setImageResource(R.drawable.ic_grid_item_delete);

                // The tag is refreshed on every bind because recycled cells move between members;
                // onClick reads it to know which member to remove.
                if (clickListener != null) {
                    holder.deleteIcon.setOnClickListener(clickListener);
                    holder.deleteIcon.setTag(item);
                }

                // The icon shows only in delete mode (bit 4) and only for members canDelete
                // allows.
                if ((getFlags() & 4) != 0 && canDelete(item.getUserId())) {
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setVisibility(View.GONE);
                }
            }

            // The head-teacher label shows only when the member's teacher flag equals the text
            // form of Constants.ToggleFlag.ENABLED.
            if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(item.getITeacher())) {
                holder.headTeacher.setVisibility(View.VISIBLE);
            } else {
                holder.headTeacher.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
