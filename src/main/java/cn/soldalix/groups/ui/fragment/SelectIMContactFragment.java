/*
 * Lists the current user's groups as expandable rows, with one row above them for messaging staff,
 * and opens a chat from the row that is tapped. The group list comes from a CourseReadLoader that
 * is run directly in onActivityCreated and then handed to the LoaderManager. onLoadFinished turns
 * it into adapter rows. On first opening, a group row asks the server for its members, and
 * showGroupResult adds the sorted members (plus an optional group-chat row) as children and
 * expands them. onItemClick and showGroupResult share selectedPosition and selectedItem, which
 * hold the most recently tapped group row.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.ExpandableWrapper;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.Chat;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.ContactListView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.oem.SearchContactFragment;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 选择聊天的人
 */
@FragmentName("SelectIMContactFragment")
public class SelectIMContactFragment extends TitleBarFragment implements LoaderManager.LoaderCallbacks<Object>, BaseQuickAdapter.OnItemClickListener {

    private RecyclerView recyclerView;
    private ContactAdpater contactAdapter;
    /**
     * Filled synchronously in onActivityCreated and returned by onCreateLoader, so the
     * LoaderManager delivers the already stored result to onLoadFinished.
     */
    private CourseReadLoader contactLoader;
    private GroupManager groupMemberService;
    /**
     * Position and wrapper of the group row tapped last. showGroupResult adds the response's
     * members to this wrapper and expands this position, so a reply lands on whichever row was
     * tapped most recently.
     */
    private int selectedPosition;
    private ExpandableWrapper<GroupListLoader.GroupEntry> selectedItem;
    /**
     * Stays null unless loadChatSetting finds both records. The staff row in onItemClick reads it
     * and falls back to fixed values when it is null.
     */
    private ContentQueries.MemberRecord chatSetting;

    /**
     * Looks up the current user's message-ext record of type "m_im_chat_display" and uses its CId
     * as the member id for the member lookup. A missing record, an empty CId or no matching member
     * each return early and leave chatSetting untouched.
     */
    private void loadChatSetting() {
        ContentQueries.MessageExt messageExt = ContentQueries.MessageExt.findByType(getActivity(), "m_im_chat_display", getCurrentUserId());
        if (messageExt == null) {
            return;
        }
        String oId = messageExt.getCId();
        if (StringUtils.isEmpty(oId)) {
            return;
        }
        "1".equals(messageExt.getObj());
        ContentQueries.MemberRecord memberRecord = ContentQueries.MemberRecord.findMember(getActivity(), getCurrentUserId(), oId);
        if (memberRecord == null) {
            return;
        }
        this.chatSetting = memberRecord;
    }

    @Override
    protected int popFragment() {
        return R.layout.select_im_contact_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // chatSetting must be ready before any row can be tapped. The loader's result is computed
        // here on the calling thread and stored with setResult before initLoader, so
        // onCreateLoader can return this same loader with data already present.
        loadChatSetting();
        contactLoader = new CourseReadLoader(getActivity(), getCurrentUserId(), getLoadTypes());
        ArrayList<GroupListLoader.GroupEntry> list = contactLoader.loadInBackground();
        contactLoader.setResult(list);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.select_group_to_view_members_title);
        View searchView = view.findViewById(R.id.text);
        // Not focusable, so a tap reaches onClick and opens the search screen instead of accepting
        // typed text.
        searchView.setFocusable(false);
        searchView.setOnClickListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with no rows; onLoadFinished supplies them. Item taps go to onItemClick.
        contactAdapter = new ContactAdpater(null);
        contactAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(contactAdapter);
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // 群成员请求的返回
        if (requestId == 261) {
            dismissProgress();
            GroupResp resp = (GroupResp) response.getData();
            showGroupResult(resp);
        } else {
            super.handleResponse(response);
        }
    }

    /**
     * Acts only on a response with code 1. Members are sorted with ContactListView's comparator,
     * teachers first when CommCheck.isTypeTwo accepts the group type, and then appended as
     * children of selectedItem. Called with null, it skips straight to the expand check.
     */
    private void showGroupResult(GroupResp resp) {
        if (resp != null && resp.getCode() == 1) {
            List<GroupRelationInfo> members = resp.getRelations();
            ContactListView.SortKeyGenerator sortKeyGenerator = new ContactListView.SortKeyGenerator();
            ContactListView.MemberSortComparator comparator = new ContactListView.MemberSortComparator(sortKeyGenerator);
            sortKeyGenerator.setTeacherFirst(CommCheck.isTypeTwo(selectedItem.t.getType()));
            if (members != null) {
                Collections.sort(members, comparator);
            }
            GroupListLoader.GroupEntry mGroup = selectedItem.t;
            if (mGroup != null) {
                // When the group's chat toggle is ENABLED, an item of type 2 carrying the group
                // number, logo and name is put at index 0, so the group-chat row sits above every
                // member.
                if (mGroup.getIsChat() == Constants.ToggleFlag.ENABLED.intValue()) {
                    GroupRelationInfo info = new GroupRelationInfo();
                    info.setName(getString(R.string.join_group_chat_fmt, getString("2".equals(selectedItem.t.getType()) ? R.string.search_in_group_base_info_class_title : R.string.search_in_group_base_info_group_title)));
                    info.setGroupId(selectedItem.t.getNumber());
                    info.setAvatar(selectedItem.t.getLogo());
                    info.setName(selectedItem.t.getName());
                    info.setItemType(2);
                    // A reply without a member list still gets the group-chat row, in a new
                    // one-element list.
                    if(members == null) {
                        members =  new ArrayList<>(1);
                    }
                    members.add(0, info);
                }
            }

            // Children stay on the wrapper after this, so reopening the row in onItemClick expands
            // the cached list without another request.
            if (members != null) {
                for(GroupRelationInfo m: members) {
                    selectedItem.addSubItem(m);
                }
            }
        }
        // Expands only when the wrapper now has children. A failed reply with nothing cached
        // leaves the row collapsed.
        if (Utility.isNotEmpty(selectedItem.getSubItems())) {
            contactAdapter.expand(selectedPosition, true);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.text) {
            startActivity(SearchContactFragment.newIntent(getActivity()));
        } else {
            super.onClick(v);
        }
    }

    /**
     * Group types passed to CourseReadLoader; a subclass can override this to list other types.
     */
    protected String[] getLoadTypes() {
        return new String[]{"1", "2"};
    }


    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return contactLoader;
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Puts one type-3 staff row before a type-1 wrapper for each entry. For example, two
        // groups give three rows: staff, group A, group B. An empty or null list gives no rows at
        // all, not even the staff row.
        ArrayList<GroupListLoader.GroupEntry> entries = (ArrayList<GroupListLoader.GroupEntry>) data;
        List<ExpandableWrapper<GroupListLoader.GroupEntry>> wrappers = new ArrayList<>();
        if (Utility.isNotEmpty(entries)) {
            wrappers.add(new ExpandableWrapper<GroupListLoader.GroupEntry>(3));
            for (GroupListLoader.GroupEntry en : entries) {
                ExpandableWrapper<GroupListLoader.GroupEntry> expandableWrapper = new ExpandableWrapper<GroupListLoader.GroupEntry>(en);
                expandableWrapper.itemtype = 1;
                wrappers.add(expandableWrapper);
            }
        }
        contactAdapter.setNewData(wrappers);

    }

    /**
     * Creates GroupManager lazily with the application context and requests the members of the
     * group by its number, passing this fragment inside a WeakRefResponseListener.
     */
    private void loadGroupMembers(GroupListLoader.GroupEntry entry) {

        if (this.groupMemberService == null) {
            this.groupMemberService = new GroupManager(getActivity().getApplicationContext());
        }
        this.groupMemberService.getGroupMembers(getCurrentUserId(), null, entry.getNumber(), "group_members", true, 0L, new WeakRefResponseListener(this));
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        Intent intent;
        int itemViewType = adapter.getItemViewType(position);
        Object data = adapter.getItem(position);
        switch (itemViewType) {
            case 1:

                selectedPosition = position;
                selectedItem = (ExpandableWrapper<GroupListLoader.GroupEntry>) data;
                List<GroupRelationInfo> subItems = selectedItem.getSubItems();
                // An expanded row only collapses; its children are kept for the next expand.
                if(selectedItem.isExpanded()) {
                    adapter.collapse(position, true);
                    return;
                }
                if (Utility.isNotEmpty(subItems)) {
                    adapter.expand(position, true);
                } else {
                    // Groups of type "5" make no member request. Because this branch is reached
                    // only when the row has no children, showGroupResult(null) leaves it
                    // collapsed.
                    if ("5".equals(selectedItem.t.getType())) {
                        showGroupResult(null);
                    } else {
                        ensureHandler();
                        // This progress stays up until handleResponse receives request 261.
                        showLoadingRes(R.string.please_wait);
                        loadGroupMembers(selectedItem.t);
                    }
                }
                return;
            case 2:
                GroupRelationInfo relationInfo = (GroupRelationInfo)data;
                String gId = relationInfo.getGroupId();
                String groupName = relationInfo.getName();
                // In single-panel mode the chat is started here and this screen finishes with an
                // empty result intent. In dual-panel mode the intent falls through to the shared
                // start at the end, and this screen stays open.
                if(!isInDualPanel()) {
                    intent = Chat.createIntent(getActivity(), gId,
                            "2", groupName);
                    Chat.setFromContactSelect(intent, true);
                    startActivity(intent);
                    setResultAndFinish(new Intent());
                    return;
                } else {
                    intent = Chat.createIntent(getActivity(), gId,
                            "2", groupName);
                }
                break;

            case 3:
                ContentQueries.MemberRecord memberRecord = chatSetting;
                String userId;
                String groupId2;
                String title2;
                // Without chatSetting, the user id "0", the contact_stuff title and a fixed string
                // are used. With a record, its name and avatar each fall back to the same defaults
                // independently when empty.
                if (memberRecord == null) {
                    userId = "0";
                    groupId2 = "f0dbvdof0rnrbhjffb23qif6";
                    title2 = getString(R.string.contact_stuff);
                } else {
                    userId = memberRecord.getOId();
                    title2 = StringUtils.isEmpty(memberRecord.getName()) ? getString(R.string.contact_stuff) : memberRecord.getName();
                    groupId2 = StringUtils.isEmpty(memberRecord.getAvatar()) ? "f0dbvdof0rnrbhjffb23qif6" : memberRecord.getAvatar();

                }
                intent = Chat.createChatIntent(getActivity(), userId,
                        "1", title2, groupId2, null, null, true);
                // Marks the chat as a staff chat, on top of the one-to-one type "1".
                Chat.setStaffChat(intent, true);
                break;

            default:
                GroupRelationInfo memberInfo = (GroupRelationInfo) data;
                String userId2 = memberInfo.getUserId();
                // A member without a user id cannot be opened as a chat, so the tap is ignored.
                if (StringUtils.isEmpty(userId2)) {
                    return;
                }
                intent = Chat.createChatIntent(getActivity(), userId2,
                        "1", memberInfo.getName(), memberInfo.getAvatar(), memberInfo.getGroupId(), null, true);

        }

        Chat.setFromContactSelect(intent, true);
        startActivity(intent);
    }

    /**
     * Maps item types to layouts: 1 for group rows, 0 and 2 for the contact layout, and 3 for the
     * staff row. convert fills each kind.
     */
    public class ContactAdpater<T extends MultiItemEntity> extends BaseMultiItemQuickAdapter<T, BaseViewHolder> {

        public ContactAdpater(List<T> data) {
            super(data);
            addItemType(1, R.layout.pref_item_contact_section); //一级标题
            addItemType(0, R.layout.pref_item_contact); //二级标题
            addItemType(2, R.layout.pref_item_contact); //聊天界面
            addItemType(3, R.layout.pref_item_a); //发送给工作人员
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, T mult) {
            // Types 1 and 3 return after setting their text. Type 2 and all other types fall
            // through to the shared binding below, which hides the checkbox and mobile number and
            // loads the avatar. The group-chat row shows the fixed group_chat label instead of its
            // name.
            int pos = mult.getItemType();
            GroupRelationInfo i;
            switch (pos) {
                case 1:
                    ExpandableWrapper<GroupListLoader.GroupEntry> entryExpandableWrapper = (ExpandableWrapper<GroupListLoader.GroupEntry>) mult;
                    baseViewHolder.setText(R.id.key, entryExpandableWrapper.t.getName());
                    // The arrow icon follows the wrapper's expanded state and is set again each
                    // time the row is bound.
                    baseViewHolder.setImageResource(R.id.arrow, entryExpandableWrapper.isExpanded() ? R.drawable.ic_bottom_arrow : R.drawable.ic_up_arrow);
                    return;
                case 2:
                    i = (GroupRelationInfo)mult;
                    baseViewHolder.setText(R.id.name, R.string.group_chat);
                    break;
                case 3:
                    baseViewHolder.setText(R.id.key, R.string.contact_stuff);
                    return;
                default:
                    i = (GroupRelationInfo)mult;
                    baseViewHolder.setText(R.id.name, i.name);
                    break;
            }
            baseViewHolder.setGone(R.id.checkbox, false);
            baseViewHolder.setGone(R.id.mobile_num, false);
            ImageLoader.loadAvatar(getActivity(), i.getAvatar(), (ImageView)baseViewHolder.getView(R.id.icon));

        }
    }
}
