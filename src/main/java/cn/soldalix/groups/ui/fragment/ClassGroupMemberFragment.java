/*
 * Shows and edits one class group: its name, avatar, leader and member grid, with member add and
 * removal, leader change, rename, avatar upload and group deletion. onCreate reads the group ids
 * from the arguments, and onViewCreated binds the views and hides the sections. onActivityCreated
 * then works out edit rights from the local store and either fills the screen through
 * refreshGroupViews or first fetches the group by id. Server requests get a
 * WeakRefResponseListener that wraps the fragment, and onResponse sorts their replies by request
 * id, while the picker and editor screens report back through onActivityResult. The member list,
 * leader ids and leader relations are shared state rebuilt from member replies, and a broadcast
 * receiver registered in refreshGroupViews reloads the members on person changes until
 * onDestroyView removes it.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.AddClassGroup;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 班级分组成员
 */
@FragmentName("ClassGroupMemberFragment")
public class ClassGroupMemberFragment extends BaseFragment implements View.OnClickListener,
        MemberGridView.OnGridItemClickListener, ImagePicker.PickCallback, ImagePicker.ResultCallback {
    /**
     * Request codes for started activities: REQUEST_CODE_EDIT_NAME is 1 and
     * REQUEST_CODE_PICK_MEMBER is 2, and onActivityResult tells them apart from the avatar
     * picker's codes 7001 to 7003.
     */
    private static int REQUEST_CODE_BASE = 1;
    private static int REQUEST_CODE_EDIT_NAME = REQUEST_CODE_BASE;
    private static int REQUEST_CODE_PICK_MEMBER = REQUEST_CODE_EDIT_NAME + 1;
    /**
     * Group id, number, name, parent id, type and subtitle come from the arguments in onCreate; a
     * 265 reply from findGroupById can replace the id, number and name.
     */
    private String groupId;
    private String groupType;
    private String groupNumber;
    private String groupName;
    private String parentId;
    private String subTitle;
    private TextView nameText;
    private ImageView arrowView;
    /**
     * Members last shown in the grid, with the current user first; onGridItemClick sends their
     * person ids as the checked ids when adding members.
     */
    private List<ContentQueries.GroupMember> memberList;
    private MessageDialog confirmDialog;
    /**
     * Set to true by both delete confirmations; a successful 263 reply closes the screen only
     * while it is true.
     */
    private boolean finishOnSuccess;
    private MemberGridExtGridView memberGrid;
    private MemberGridAdapter memberAdapter;
    private ImageView avatarView;
    private String avatarUrl;
    private ImagePicker avatarPicker;
    private View avatarArrow;
    private View avatarItem;
    private View groupNameItem;
    private View medalWallItem;
    /**
     * User ids of the type "1" relations from the last non-empty member reply, passed to the
     * leader picker.
     */
    private ArrayList<String> leaderIds;
    private TextView leaderNameView;
    //当前用户是否可以编辑
    private boolean canEdit;
    private ClassGroupLogic memberRequest;
    /**
     * Leader relations sent to addGroupLeader; filled from type "1" relations in processMemberList
     * or from a 2069 reply, and rewritten in place when a new leader is picked.
     */
    private List<GroupRelationInfo> memberRelations;
    //成员变动广播接收者
    private MemberChangeReceiver memberChangeReceiver;

    /**
     * Removes the given relation record ids from the group under request id 268, so the reply
     * reaches the 268 case of onResponse, which asks for the members again.
     */
    private void removeMembers(long[] ids) {
        GroupManager groupManager = new GroupManager(getActivity());
        groupManager.exitGroups(ids, groupNumber, 268, new WeakRefResponseListener(this));
        showLoadingWithId(R.string.submitting_data, false);
    }

    /**
     * The first call for each view creates the adapter and attaches it to the grid. Later calls
     * only swap the list and refresh the grid, so the delete listener is set once per view.
     */
    private synchronized void showMembers(List<ContentQueries.GroupMember> members) {
        if (memberAdapter == null) {
            // The adapter gets the current user id so it can keep the delete icon off that user's
            // own cell.
            memberAdapter = new MemberGridAdapter(getActivity(), getCurrentUserId());
            memberList = members;
            memberAdapter.setMembers(members);
            memberAdapter.setDeleteListener(this);
            memberGrid.setMembers(memberAdapter);
        } else {
            memberList = members;
            memberAdapter.setMembers(members);
            memberGrid.refresh();
        }
    }

    private void loadGroupAvatar(String avatar) {
        // With no avatar, or no mounted external storage, any pending load for the view is
        // cancelled first, so it cannot later replace the default group icon set here.
        if (StringUtils.isEmpty(avatar)
                || !FileUtil.isExternalStorageMounted()) {
            ImageLoaderUtils.cancelDisplayTask(avatarView);
            avatarView.setImageResource(R.drawable.ic_class_group);
            return;
        }

        // Builds options for a circular, exactly scaled avatar cached in memory, showing the
        // default group icon while loading, for an empty URI and on failure.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder cb = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
        cb.resetViewBeforeLoading(true);
        cb.cacheInMemory(true);
        cb.considerExifParams(true);
        cb.imageScaleType(ImageScaleType.EXACTLY);
        cb.showImageOnLoading(R.drawable.ic_class_group);
        cb.showImageForEmptyUri(R.drawable.ic_class_group);
        cb.showImageOnFail(R.drawable.ic_class_group);
        cb.postProcessor(new ImageLoaderUtils.CircleBitmapProcessor(true));

        com.nostra13.universalimageloader.core.DisplayImageOptions displayImageOptions = cb.build();
        // The stored logo value is turned into a thumbnail URL before display.
        String avatarUri = UrlHelper.ApiUrls.getThumbUrl(avatar);
        ImageLoaderUtils.displayImageWithOptions(avatarView, avatarUri, displayImageOptions);
    }

    /**
     * Deletes the whole group on the server after the title-button confirmation. groupId must hold
     * a decimal long, or parseLong throws NumberFormatException.
     */
    private void finishActivity() {
        String userId = getCurrentUserId();
        ensureHandler();
        GroupManager manager = new GroupManager(getActivity());
        manager.deleteGroup(Long.parseLong(groupId), userId, new WeakRefResponseListener(this));
        showLoadingWithId(R.string.submitting_data, false);
    }

    /**
     * Creates the picker once per view lifetime, passing this fragment for its listener arguments;
     * onDestroyView cancels and clears it, so the next call builds a fresh one.
     */
    private ImagePicker getAvatarPicker() {
        if (avatarPicker == null) {
            avatarPicker = new ImagePicker(getActivity(), this, this, this);
            avatarPicker.setCropSize(64, 45);
        }
        return avatarPicker;
    }

    /**
     * Reveals the sections hidden in onViewCreated and starts the data loads. onActivityCreated
     * calls it when the group is stored locally; otherwise the 265 reply calls it once the server
     * has returned the group.
     */
    private void refreshGroupViews() {
        memberGrid.setVisibility(View.VISIBLE);
        avatarItem.setVisibility(View.VISIBLE);
        groupNameItem.setVisibility(View.VISIBLE);
        String userId = getCurrentUserId();

        ContentQueries.GroupInfo2 groupInfo2 = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri,
                parentId, userId);

        // The medal wall row is shown only when the parent group, looked up locally by parentId,
        // has group type "2".
        medalWallItem.setVisibility(groupInfo2 != null && "2".equals(groupInfo2.getGroupType())
                ? View.VISIBLE : View.GONE);
        ensureHandler();
        GroupManager manager = new GroupManager(getActivity().getApplicationContext());
        // Requests the member list from start time 0.
        manager.getGroupMembers(userId, groupType, groupNumber, "group_members", true, 0, new WeakRefResponseListener(this));

        String avatar = null;
        // Registers for the four person-change actions of popFragment, so later person edits
        // reload the members; onDestroyView unregisters it.
        memberChangeReceiver = new MemberChangeReceiver();
        GroupManager.registerReceiver2(getActivity(), memberChangeReceiver, popFragment());
        // Name and logo come from the locally stored group. If none is found, the avatar falls
        // back to the default icon and avatarUrl becomes null, even when a 265 reply had just set
        // it.
        ContentQueries.GroupInfo2 group = ContentQueries.GroupInfo2.findByGId(getActivity(), ClassTreeContract.GUris.gUri, groupId, getCurrentUserId());
        if (group != null) {
            UIAction.setValueText(groupNameItem, group.getName());
            avatar = group.getLogo();
        }

        loadGroupAvatar(avatar);
        avatarUrl = avatar;
    }

    /**
     * 成员变动广播的 IntentFilter
     */
    protected IntentFilter popFragment() {
        // The receiver in refreshGroupViews listens to these four actions: a person added,
        // deleted, info edited or mobile changed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.soldalix.classtree.action.ADD_PERSON");
        intentFilter.addAction("cn.soldalix.classtree.action.DELETE_PERSON");
        intentFilter.addAction("cn.soldalix.classtree.action.EDIT_PERSON_INFO");
        intentFilter.addAction("cn.soldalix.classtree.action.MODIFY_MOBILE");
        return intentFilter;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.class_group_member, container, false);
    }

    /**
     * Asks for the group's members from the given start time; MemberChangeReceiver calls it with
     * 0.
     */
    protected void loadMembers(long startTime) {
        GroupManager groupManager = new GroupManager(getActivity().getApplicationContext());
        groupManager.getGroupMembers(getCurrentUserId(), groupType, groupNumber, "group_members", true, startTime, new WeakRefResponseListener(this));

    }

    protected void processMemberList(GroupResp resp) {
        // A null reply or any code other than 1 leaves the grid, the leader ids and the leader
        // label unchanged.
        if (resp == null || resp.getCode() != 1) {
            return;
        }

        List<GroupRelationInfo> relations = resp.getRelations();
        List<ContentQueries.GroupMember> members = new ArrayList<>();
        // A missing or empty relation list also changes nothing, so the grid keeps the previous
        // members instead of clearing.
        if (relations != null && !relations.isEmpty()) {
            leaderIds = new ArrayList<>();
            memberRelations = new ArrayList<>();
            final String userId = getCurrentUserId();
            for (GroupRelationInfo relation : relations) {
                final String type4 = relation.getUserType();
                // Relations whose user type passes CommCheck.isTypeTwo2 are left out of both the
                // grid and the leader data.
                if (CommCheck.isTypeTwo2(type4)) {
                    continue;
                }

                ContentQueries.GroupMember member = new ContentQueries.GroupMember();
                member.setUserId(relation.getUserId());
                member.setGroupNo(relation.getGroupId());
                member.setAvatar(relation.getAvatar());
                member.setName(relation.getName());
                // The person id is the same user id, which the adapter compares with the current
                // user to hide that user's delete icon. The record id is the relation id, which
                // onClick later parses for removal.
                member.setPersonId(relation.getUserId());
                member.setRecordId(String.valueOf(relation.getId()));

                // The current user is inserted at index 0, so that user comes first while the
                // others keep server order.
                if (StringUtils.isEqual(relation.getUserId(), userId)) {
                    members.add(0, member);
                } else {
                    members.add(member);
                }
                String type3 = relation.getType();
                // Each type "1" relation counts as a leader. For A (type 1), then the current
                // user, then C (type 1), the members become [user, A, C], the leaderIds become [A,
                // C], and the label shows C, because each leader overwrites the name before it.
                if ("1".equals(type3)) {
                    leaderNameView.setText(relation.getName());
                    leaderIds.add(relation.getUserId());
                    memberRelations.add(relation);
                }
            }

            showMembers(members);
        }

    }

    @Override
    public void onPicked(ImagePicker picker, String url) {
        // The picked image goes back to the picker for checking, with a loading message; onResult
        // handles the URL the picker reports.
        picker.checkImage(url, R.string.class_group_icon_loading, false);
    }

    @Override
    public void onResult(ImagePicker picker, String url, Response response) {
        // An empty URL means no usable image came back: the progress is dismissed and the
        // response's message is shown.
        if (StringUtils.isEmpty(url)) {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        // The new URL is shown at once, before the server confirms it, and is then sent as the
        // group logo; groupId must parse as a long.
        avatarUrl = url;
        loadGroupAvatar(avatarUrl);
        ensureHandler();
        GroupManager groupManager = new GroupManager(getActivity());
        groupManager.updateGroupLogo(Long.parseLong(groupId), avatarUrl, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public boolean onGridItemClick(MemberGridView gridView, int offset, int position, View item, Object data) {
        // Position 0 starts member selection in the parent group, with the current members' person
        // ids as checked ids; the filter_student extra is added when that group's type is "2".
        if (position == 0) {
            ArrayList<String> checkIds = null;
            if (memberList != null && !memberList.isEmpty()) {
                checkIds = new ArrayList<>();
                for (ContentQueries.GroupMember member : memberList) {
                    checkIds.add(member.getPersonId());
                }
            }

            ContentQueries.GroupInfo2 group = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, parentId, getCurrentUserId());
            // If the parent group is not stored locally, nothing is started.
            if (group == null) {
                return false;
            }
            Intent intent;
            intent = NormalActivity.selectMembers(getActivity(), group.getGroupId(), group.getNumber(), group.getName(),
                    true, null, checkIds, groupNumber, groupName);
            if ("2".equals(group.getGroupType())) {
                intent.putExtra("filter_student", true);
            }
            // This shares REQUEST_CODE_PICK_MEMBER with the leader row's picker, so its result
            // takes the same leader path in onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_PICK_MEMBER);
        } else if (position == 2) {
            // Position 2 opens the tapped member's details, except in groups of type "5".
            if ("5".equals(groupType)) {
                return false;
            }
            ContentQueries.GroupMember member = (ContentQueries.GroupMember) data;
            Intent intent = NormalActivity.viewMember(getActivity(), member.getPersonId(), parentId, member.getName(), false);
            startActivity(intent);
        } else if (position == 1) {
            // Position 1 adds bit 4 to the grid flags. After the 3 set for editors this gives 3 |
            // 4 = 7, and the adapter shows delete icons on other users' cells whenever bit 4 is
            // set.
            int flags = memberGrid.getFlags();
            memberGrid.setFlags(flags | 4);
        }
        return false;
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        getAvatarPicker().onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped, because the handlers
        // below touch views and the activity.
        if (!isAdded()) {
            return;
        }
        Object o = response.getData();
        int requestId = response.getRequestInfo().getRequestId();
        // Cases that return have handled the reply themselves. Cases that break fall through to
        // the error message at the end, and unknown ids go to the base class.
        switch (requestId) {
            case 261:
                GroupResp resp = (GroupResp) o;
                if (resp == null || resp.getCode() != 1) {
                    break;
                }
                processMemberList(resp);
                return;
            case 263:
                dismissProgress();
                BaseResp r1 = (GroupResp) o;
                if (r1 == null || r1.getCode() != 1) {
                    break;
                }
                // The screen closes only if a delete confirmation set finishOnSuccess.
                if (finishOnSuccess) {
                    finishCurrent();
                }
                return;
            case 268:
                // Reply to removeMembers.
                dismissProgress();
                BaseResp r3 = (GroupResp) o;
                if (r3 == null || r3.getCode() != 1) {
                    break;
                }

                // The grid is refreshed with its current flags. Then the members are requested
                // again from start time 0, and the parent's class group list is queried again when
                // the parent group is stored locally.
                if (memberGrid != null) {
                    int flags = memberGrid.getFlags();
                    memberGrid.setFlags(flags);
                    memberGrid.refresh();
                }
                GroupManager groupManager = new GroupManager(getActivity().getApplicationContext());
                groupManager.getGroupMembers(getCurrentUserId(), groupType, groupNumber, "group_members", true, 0, new WeakRefResponseListener(this));
                ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                        ClassTreeContract.GUris.gUri, parentId, getCurrentUserId());
                if (groupInfo != null) {
                    ClassGroupLogic classGroupLogic = new ClassGroupLogic(getActivity().getApplicationContext());
                    classGroupLogic.queryClassGroupList(getCurrentUserId(), groupInfo.getNumber(), groupInfo.getGroupId(), new WeakRefResponseListener(this));
                }

                return;
            case 2069:
                dismissProgress();
                GroupResp resp1 = (GroupResp) o;
                if (resp1 == null || resp1.getCode() != 1) {
                    break;
                }
                // Relations of type "2" are removed in place. If any remain, the first is shown as
                // leader, and the remaining list becomes memberRelations for the next leader
                // change.
                List<GroupRelationInfo> list = resp1.getRelations();
                if (list != null && !list.isEmpty()) {
                    for (Iterator<GroupRelationInfo> iterator = list.iterator(); iterator.hasNext(); ) {
                        GroupRelationInfo info = iterator.next();
                        String type3 = info.getType();
                        if (type3.equals("2")) {
                            iterator.remove();
                        }
                    }
                    if (!list.isEmpty()) {
                        GroupRelationInfo relationInfo = list.get(0);
                        memberRelations = list;
                        leaderNameView.setText(relationInfo.getName());
                    }
                }
                return;
            case 265:
                GroupResp resp2 = (GroupResp) o;
                if (resp2 == null || resp2.getCode() != 1) {
                    break;
                }
                // Reply to findGroupById from onActivityCreated. A missing group leaves the
                // sections hidden; otherwise its id, number, name and logo are stored and
                // refreshGroupViews fills the screen.
                GroupInfo groupInfo2 = resp2.getGroup();
                if (groupInfo2 == null) {
                    return;
                }
                groupId = String.valueOf(groupInfo2.getId());
                groupNumber = groupInfo2.getNumber();
                groupName = groupInfo2.getName();
                avatarUrl = groupInfo2.getLogo();
                refreshGroupViews();
                return;
            default:
                super.onResponse(response);
                return;
        }

        // Reached only through the break paths: a null body or a code other than 1.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        memberGrid.setOtherItemViewFactory(new GroupMembersFragment.GridItemFactory());
        if (!StringUtils.isEmpty(parentId)) {
            // Edit rights come from the current user's latest record in the parent group: type "1"
            // or user type "2" grants them. Without a parentId or a record, canEdit stays false,
            // and the title button, arrows and click handlers stay off.
            ContentQueries.GroupMember member = ContentQueries.GroupMember.findLatestMember(getActivity(), parentId, userId, userId);
            if (member != null) {
                canEdit = "1".equals(member.getType());
                if (!canEdit) {
                    String userType = member.getUserType();
                    canEdit = "2".equals(userType);
                }
                if (canEdit) {
                    UIAction.setRightImageButton(getView(), R.drawable.ic_more, this);
                    // Flags 3 are set only for editors; bit 4, which shows the delete icons, is
                    // added later by position 1 in onGridItemClick.
                    memberGrid.setFlags(3);
                    arrowView.setVisibility(View.VISIBLE);
                    avatarArrow.setVisibility(View.VISIBLE);
                    avatarItem.setOnClickListener(this);
                    groupNameItem.setOnClickListener(this);
                }
            }
        }
        // If the group is not stored locally, it is fetched under request id 265, and
        // refreshGroupViews then runs from that reply.
        ContentQueries.GroupInfo2 groupInfo2 = ContentQueries.GroupInfo2.findByGId(getActivity(), ClassTreeContract.GUris.gUri, groupId, getCurrentUserId());
        if (groupInfo2 == null) {
            ensureHandler();
            GroupManager groupManager = new GroupManager(getActivity());
            groupManager.findGroupById(265, groupId, getCurrentUserId(), new WeakRefResponseListener(this));
        } else {
            refreshGroupViews();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Codes 7001 to 7003 belong to the avatar picker and are passed on whatever the result
        // code.
        if (requestCode == 7001
                || requestCode == 7002
                || requestCode == 7003) {
            getAvatarPicker().onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == Activity.RESULT_OK) {
            if (REQUEST_CODE_EDIT_NAME == requestCode) {
                if (data == null) {
                    return;
                }
                // The edited name comes back in the text extra; no request is sent from here.
                final String name = data.getStringExtra("text");
                // The value of the row and groupName take the edited name.
                groupName = name;
                UIAction.setValueText(groupNameItem, StringUtils.nullToEmpty(name));
            } else if (requestCode == REQUEST_CODE_PICK_MEMBER) {
                if (data == null) {
                    return;
                }
                // The picked person arrives as JSON in the text extra; an empty or unparsable
                // value ends the handling.
                String json = data.getStringExtra("text");
                if (StringUtils.isEmpty(json)) {
                    return;
                }
                GroupRelationInfo relationInfo = GroupRelationInfo.fromJson(json);
                if (relationInfo == null) {
                    return;
                }
                //普通成员改成负责人
                relationInfo.setType("1");
                if (memberRelations != null && !memberRelations.isEmpty()) {
                    for (GroupRelationInfo relation : memberRelations) {
                        relation.setType("2");
                    }
                    // Every earlier entry in memberRelations carries type "2", so only the picked
                    // person, added below, carries type "1" when the list is submitted.
                }
                // When no leader was known yet, the submitted list holds only the picked person.
                if (memberRelations == null) {
                    memberRelations = new ArrayList<>();
                }
                relationInfo.setMobile(null);
                memberRelations.add(relationInfo);
                // 开始提交数据
                if (memberRequest == null) {
                    memberRequest = new ClassGroupLogic(getActivity().getApplicationContext());
                }
                // The relations go to addGroupLeader wrapped in a GroupResp. That list is
                // memberRelations itself, so the type changes and the added entry stay in memory
                // even if the request fails.
                GroupResp resp = new GroupResp();
                resp.setRelations(memberRelations);
                showLoadingWithId(R.string.submitting_data, false);
                ensureHandler();
                memberRequest.addGroupLeader(resp, new WeakRefResponseListener(this));
            } else {
                // Any other code with RESULT_OK is left to the base class.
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
            finishCurrent();
        } else if (id == R.id.item) {
            Intent intent;
            int requestCode;
            // The group name row opens AddClassGroup in edit mode with the single-text extras, and
            // the result comes back under REQUEST_CODE_EDIT_NAME.
            intent = (AddClassGroup.newIntent(getActivity(), groupId, groupNumber, groupName));
            EditSingleText.putTextExtras(intent, getString(R.string.class_group_edit_name_title), groupName,
                    getString(R.string.add_group_entry_err_empty_create_group_name),
                    R.string.add_group_entry_err_empty_create_group_name,
                    getString(R.string.add_group_entry_err_empty_create_group_name),
                    1,
                    true, 16);
            AddClassGroup.putEditFlag(intent, true);
            requestCode = REQUEST_CODE_EDIT_NAME;
            startActivityForResult(intent, requestCode);
        } else if (id == R.id.delete) {
            // The adapter's delete listener is this fragment, and each delete icon carries its
            // member as a tag, so those taps arrive here.
            ContentQueries.GroupMember tag = (ContentQueries.GroupMember) v.getTag();
            if (tag == null) {
                return;
            }
            final String recordId = tag.getRecordId();
            if (StringUtils.isEmpty(recordId)) {
                return;
            }
            // A missing or non-numeric record id ends the tap quietly, with no dialog.
            final Long id1;
            try {
                id1 = Long.parseLong(recordId);
            } catch (Exception e) {
                return;
            }
            confirmDialog = UIAction.createCommonDialog(getActivity());
            confirmDialog.setMessage(getString(R.string.group_members_delete_confirm_msg, StringUtils.nullToEmpty(tag.getName())));
            confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishOnSuccess = true;
                    // Confirming removes just this one relation record.
                    removeMembers(new long[]{id1});
                }
            });
            confirmDialog.show();
        } else if (id == R.id.title_right_img_btn) {
            // The title's right button, set only for editors in onActivityCreated, asks before
            // deleting the whole group.
            confirmDialog = UIAction.createCommonDialog(getActivity());
            confirmDialog.setMessage(getString(R.string.group_members_delete_confirm_msg, StringUtils.nullToEmpty(groupName)));
            confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishOnSuccess = true;
                    finishActivity();
                }
            });
            confirmDialog.show();
        } else if (id == R.id.avatar_item) {
            // No picker is shown when external storage is unavailable.
            if (!Utility.checkSdcardAvailable(getActivity())) {
                return;
            }

            ImagePicker picker = getAvatarPicker();
            picker.showSheet();
        } else if (id == R.id.avatar) {
            Intent intent;
            // Tapping the avatar opens a single-image viewer. It shows the remote logo with saving
            // enabled, or the default cover drawable with saving off when avatarUrl is empty.
            ViewImage viewImage = new ViewImage();
            boolean saveEnable = false;
            if (StringUtils.isEmpty(avatarUrl)) {
                viewImage.setDrawableResId(R.drawable.ic_class_group_cover);
            } else {
                viewImage.setRemoteUri(avatarUrl);
                saveEnable = true;
            }
            ArrayList<ViewImage> uris = new ArrayList<>();
            uris.add(viewImage);
            intent = ViewImages.newIntentForImages(getActivity(), uris, 0);
            ViewImages.putSaveEnabled(intent, saveEnable);
            startActivity(intent);
        } else if (id == R.id.medal_wall_item) {
            Intent medalWallIntent;
            medalWallIntent = NormalActivity.medalWall(getActivity(), groupId, groupName, parentId);
            NormalActivity.setType(medalWallIntent, "18");
            startActivity(medalWallIntent);
        } else if (id == R.id.group_leader) {
            Intent pickerIntent;
            // The leader row opens a member picker over this group with the current leader ids,
            // and passes user types ["4"] when the parent group's type is "2". The result returns
            // under REQUEST_CODE_PICK_MEMBER and is submitted as the new leader.
            pickerIntent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, leaderIds);
            GroupMembers.putTitle(pickerIntent, getString(R.string.evalution_group_leader_title));
            ContentQueries.GroupInfo2 groupInfo2 = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                    ClassTreeContract.GUris.gUri, parentId, getCurrentUserId());
            if (groupInfo2 != null && "2".equals(groupInfo2.getGroupType())) {
                ArrayList<String> studentTypes = new ArrayList<>();
                studentTypes.add("4");
                GroupMembers.putShowUserTypes(pickerIntent, studentTypes);
            }
            startActivityForResult(pickerIntent, REQUEST_CODE_PICK_MEMBER);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required: if getArguments() returned null, the first getString would throw
        // NullPointerException.
        Bundle args = getArguments();
        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        parentId = args.getString("parent_id");
        groupType = args.getString("group_type");
        subTitle = args.getString("sub_title");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the receiver from refreshGroupViews, cancels the avatar picker and dismisses
        // any open dialog, so none of them outlive the view.
        if (memberChangeReceiver != null) {
            GroupManager.unregisterReceiver2(getActivity(), memberChangeReceiver);
            memberChangeReceiver = null;
        }
        if (avatarPicker != null) {
            avatarPicker.cancel();
            avatarPicker = null;
        }

        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }
        // Clearing the adapter makes the next showMembers build a new one for the new grid,
        // instead of refreshing a grid that no longer exists.
        memberAdapter = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.class_group_member_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        if (!StringUtils.isEmpty(subTitle)) {
            UIAction.setSubTitleText(this, subTitle);
        }
        // The name row, grid, avatar row and medal wall start hidden. refreshGroupViews reveals
        // all but the medal wall, which depends on the parent group's type, and the edit arrows
        // appear only for editors.
        groupNameItem = view.findViewById(R.id.item);
        groupNameItem.setVisibility(View.GONE);
        nameText = (TextView) view.findViewById(R.id.key);
        nameText.setText(R.string.group_name_fmt);
        UIAction.setValueText(groupNameItem, groupName);
        arrowView = (ImageView) view.findViewById(R.id.arrow);
        arrowView.setVisibility(View.GONE);

        // The grid sits in a ViewStub, so the stub must be inflated before findViewById can return
        // the grid.
        ViewStub stub = (ViewStub) view.findViewById(R.id.grid_view_stub);
        stub.inflate();
        memberGrid = (MemberGridExtGridView) view.findViewById(R.id.grid);
        memberGrid.setInScrollContainer(true);
        memberGrid.setOnGridItemClickListener(this);
        memberGrid.setVisibility(View.GONE);

        avatarItem = view.findViewById(R.id.avatar_item);
        avatarItem.setVisibility(View.GONE);
        avatarView = (ImageView) view.findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);
        avatarArrow = view.findViewById(R.id.avatar_arrow);

        medalWallItem = view.findViewById(R.id.medal_wall_item);
        medalWallItem.setVisibility(View.GONE);
        medalWallItem.setOnClickListener(this);
        View groupLeaderView = view.findViewById(R.id.group_leader);
        groupLeaderView.setOnClickListener(this);
        UIAction.setKeyTextRes(groupLeaderView, R.string.evalution_group_leader);
        // processMemberList and the 2069 case write the leader name into this value text of the
        // leader row.
        leaderNameView = (TextView) groupLeaderView.findViewById(R.id.value);
    }

    /**
     * Grid adapter for member cells with a delete icon; the member list, the delete listener and
     * the grid flags decide what each cell shows.
     */
    public static class MemberGridAdapter extends cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter {
        private LayoutInflater layoutInflater;
        private List<ContentQueries.GroupMember> members;
        private View.OnClickListener deleteListener;
        private String currentUserId;

        public MemberGridAdapter(Context context, String currentUserId) {
            layoutInflater = LayoutInflater.from(context);
            this.currentUserId = currentUserId;
        }

        @Override
        public View getView(View view, LayoutInflater inflater, ViewGroup parent, int position) {
            // Recycled cells reuse the holder stored in their tag; new cells inflate grid_item_del
            // and store a new holder.
            GridItemViews.MemberViewHolder2 holder;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.grid_item_del, parent, false);
                holder = new GridItemViews.MemberViewHolder2();
                view.setTag(holder);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.delete = (ImageView) view.findViewById(R.id.delete);
            } else {
                holder = (GridItemViews.MemberViewHolder2) view.getTag();
            }

            ContentQueries.GroupMember m = getItem(position);
            holder.name.setText(StringUtils.nullToEmpty(m.getName()));
            ImageLoaderUtils.displayAvatar(holder.icon, m.getAvatar());

            // The tag ties the icon to the cell's current member, so the fragment's onClick knows
            // whom to remove. With flags 7, every cell except the current user's shows the icon;
            // with flags 3, none does.
            if (holder.delete != null) {
                holder.delete.setImageResource(R.drawable.ic_grid_item_delete);
                if (deleteListener != null) {
                    holder.delete.setOnClickListener(deleteListener);
                    holder.delete.setTag(m);
                }
                if ((getFlags() & 4) != 0) {
                    if (isOtherUser(m.getPersonId())) {
                        holder.delete.setVisibility(View.VISIBLE);
                    } else {
                        holder.delete.setVisibility(View.GONE);
                    }
                } else {
                    holder.delete.setVisibility(View.GONE);
                }
            }

            return view;
        }

        public void setDeleteListener(View.OnClickListener deleteListener) {
            this.deleteListener = deleteListener;
        }

        public void setMembers(List<ContentQueries.GroupMember> members) {
            this.members = members;
        }

        /**
         * Compares by person id, which processMemberList fills with the user id.
         */
        protected boolean isOtherUser(String userId) {
            return !StringUtils.isEqual(userId, currentUserId);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the grid can ask for the count before setMembers is
            // called.
            return members != null ? members.size() : 0;
        }

        @Override
        public ContentQueries.GroupMember getItem(int position) {
            // There is no range check: position must be below getCount().
            return members.get(position);
        }
    }

    //成员变动广播接收者
    private class MemberChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after detachment are ignored; otherwise the list is requested
            // again from start time 0.
            if (!isAdded()) {
                return;
            }
            //重新加载成员和负责人
            loadMembers(0);
        }
    }
}
