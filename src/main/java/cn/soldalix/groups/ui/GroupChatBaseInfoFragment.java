/*
 * Shows a group chat's info screen. It has a header with the group cover, name and school name, a
 * five-column grid of up to ten members with the total count, an invitation row and a
 * do-not-disturb toggle. onViewCreated binds the views first; onActivityCreated then loads the
 * group record by number, fills the header, shows cached members and requests fresh ones. The
 * fresh reply comes back through handleResponse into showMembers. groupType, read from the record,
 * steers the member cache key, the request and the profile screen that onClick opens.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.region.model.UserInfo2.MetaData2;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.GridSpacingItemDecoration;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.oem.GroupInvitationFragment;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊天的基本信息
 */
@FragmentName("GroupChatBaseInfoFragment")
public class GroupChatBaseInfoFragment extends KvRecycleViewFragment<GroupRelationInfo> {
    @SimpleAutowire("group_number")
    String mGroupNumber;

    @SimpleAutowire("group_name")
    String mGroupName;

    private ImageView avatarView;
    private TextView nameView;
    private TextView schoolNameView;
    private View memberItemView;
    private TextView memberCountView;
    private TextView groupIdView;

    /**
     * Group record loaded in onActivityCreated. onClick reads its id, number and name from it.
     */
    private ContentQueries.GroupInfo2 groupInfo;

    /**
     * Taken from the group record, not from the intent; "5" switches member loading to school
     * members.
     */
    String groupType;

    /**
     * Latest member record of the current user in this group. It supplies the person id and user
     * type for the disturb update, which is skipped when this is null.
     */
    private ContentQueries.GroupMember chatStore;

    /**
     * Stored "m_disturb_on" entries for this user and group. Only the last element is read, both
     * for the checkbox state and for the id sent with the update.
     */
    private ArrayList<ContentQueries.MessageExt> disturbSettings;

    private CheckBox disturbCheckBox;
    private View groupChatOffView;
    private View groupNumberView;

    /**
     * Passes groupNumber, groupName and groupType, in that order, to ArgumentInjector.injectIntent
     * on top of the normal title-bar intent for this fragment.
     */
    public static Intent newIntent(Context context, String groupNumber, String groupName, String groupType) {
        Intent intent = TitleBarFragment.newNormalIntent(context, GroupChatBaseInfoFragment.class);
        ArgumentInjector.injectIntent(intent, GroupChatBaseInfoFragment.class
                , groupNumber, groupName, groupType
        );
        return intent;
    }

    @Override
    protected boolean hasSubTitle() {
        return true;
    }

    @Override
    protected int popFragment() {
        return R.layout.group_chat_base_info;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.grid_item_del;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Five columns, matching the span count given to GridSpacingItemDecoration in
        // onViewCreated.
        return new GridLayoutManager(getActivity(), 5);
    }

    /**
     * Cache key for the member list, built from the current user, the group number and the same
     * type choice loadMembers makes: "school_members" when groupType is "5", otherwise
     * "group_members". It depends on groupType, so it is only meaningful after onActivityCreated
     * has set that field.
     */
    protected String buildMembersUrl() {
        return GroupManager.buildGroupFileKey(getCurrentUserId(),
                "5".equals(groupType) ? "school_members" : "group_members",
                mGroupNumber,
                null);
    }

    /**
     * ts is the timestamp of the cached copy, or 0 when there is none. The reply arrives through
     * the weak-reference listener and is handled in handleResponse.
     */
    protected void loadMembers(long ts) {
        String userId = getCurrentUserId();
        String type = "5".equals(groupType) ? "school_members" : "group_members";
        new GroupManager(getActivity().getApplicationContext())
                .getGroupMembers(userId, groupType, mGroupNumber, type, true, ts, new WeakRefResponseListener(this));
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, GroupRelationInfo item) {
        // Every cell hides its delete and head-teacher markers, so the grid only displays members.
        // A null name shows as empty text.
        super.convertItem(holder, item);
        ImageLoader.loadAvatar(getActivity(), item.getAvatar(), (ImageView) holder.getView(R.id.icon));
        holder.setText(R.id.name, StringUtil.nullToEmpty(item.getName()));
        View delView = holder.getView(R.id.delete);
        delView.setVisibility(View.GONE);
        View headTeacherView = holder.getView(R.id.head_teacher);
        headTeacherView.setVisibility(View.GONE);
    }

    @Override
    protected void handleResponse(Response response) {
        // Request id 261 is the member request. A null body or a code other than 1 goes to
        // handleError, and any other id goes to the base class.
        switch (response.getRequestInfo().getRequestId()) {
            // group members request
            case 261:
                GroupResp resp = (GroupResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    handleError(response);
                    return;
                }
                showMembers(resp);
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    private void showMembers(GroupResp resp) {
        if (resp == null || resp.getCode() != 1) {
            return;
        }
        // A missing or empty list returns before touching the views, so members already shown from
        // the cache stay in place.
        List<GroupRelationInfo> relations = resp.getRelations();
        if (relations == null || relations.isEmpty()) {
            return;
        }
        // The count shows the full list size while the grid keeps only the first ten. With 23
        // relations the text is formatted with 23 and items 0 to 9 are shown; with exactly 10 the
        // whole list is passed.
        int count = relations.size();
        if (count > 0) {
            memberCountView.setText(getString(R.string.group_info_count_fmt, count));
        }
        if (count > 10) {
            ArrayList<GroupRelationInfo> tmp = new ArrayList<GroupRelationInfo>();
            for (int i = 0; i < 10; i++) {
                tmp.add(relations.get(i));
            }
            getAdapter().setNewData(tmp);
        } else {
            getAdapter().setNewData(relations);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UIAction.setTitleRes(this, R.string.group_chat_base_info_title);
        UIAction.setSubTitleText(this, mGroupName);

        // Without a stored record for this number and user, the screen closes at once, before any
        // header or member work.
        ContentQueries.GroupInfo2 groupInfo2 = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, mGroupNumber, getCurrentUserId());
        if (groupInfo2 == null) {
            finishCurrent();
            return;
        }
        groupInfo = groupInfo2;
        groupType = groupInfo.getGroupType();

        ImageLoader.loadCover(getActivity(), groupInfo.getIdentify(), avatarView, UIAction.getDefaultCoverRes(groupInfo.getGroupType()));
        nameView.setText(StringUtil.nullToEmpty(groupInfo.getName()));
        schoolNameView.setText(StringUtil.nullToEmpty(groupInfo.getSN()));
        boolean isManager = ContentQueries.GroupMember.isManager(getActivity(), mGroupNumber, getCurrentUserId(), getCurrentUserId());
        // Members are loaded only for a manager or when the group's address-list flag equals
        // ToggleFlag.ENABLED.
        if (isManager || Constants.ToggleFlag.ENABLED.intValue() == groupInfo.getIsAddressList()) {
            long ts;
            Long temp = null;
            String key = buildMembersUrl();
            // The cached reply is shown at once and its ts is sent with the request. An empty key,
            // no cache file or a null ts all send 0.
            if (!StringUtil.isEmpty(key)) {
                GroupResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), key, GroupResp.class);
                if (resp != null) {
                    temp = resp.getTs();
                    showMembers(resp);
                }
                ts = temp == null ? 0 : temp.longValue();
            } else {
                ts = 0;
            }
            loadMembers(ts);

        } else {
        // For other users the member area shows the contact_fmt empty text, and the member row
        // loses its click handler and arrow, so GroupMembers cannot be opened from here.
        updateEmptyView();
    hideEmptyView();
    UIAction.setEmptyTextRes(adapter.getEmptyView(), R.string.contact_fmt);
        memberItemView.setOnClickListener(null);
        memberItemView.findViewById(R.id.arrow).setVisibility(View.GONE);
    }
        // The invitation row is visible only while the group's invite flag equals
        // ToggleFlag.ENABLED.
        if (Constants.ToggleFlag.ENABLED.intValue() == groupInfo.getIsInvite()) {
            groupNumberView.setVisibility(View.VISIBLE);
        } else {
            groupNumberView.setVisibility(View.GONE);
        }

        chatStore= ContentQueries.GroupMember.findLatestMember(getActivity(), mGroupNumber, getCurrentUserId(), getCurrentUserId());
        disturbSettings = ContentQueries.MessageExt.queryByCidTypeEx(getActivity(), getCurrentUserId(), "m_disturb_on", getCurrentUserId(), mGroupNumber);
        // The checkbox is checked only when the last stored setting's object equals "TRUE",
        // ignoring case. No settings, or a null last entry, leave it unchecked.
        if (disturbSettings != null && !disturbSettings.isEmpty()) {
            ContentQueries.MessageExt chatStore = disturbSettings.get(disturbSettings.size() - 1);
            if (chatStore != null) {
                String status = chatStore.getObj();
                disturbCheckBox.setChecked("TRUE".equalsIgnoreCase(status));
            }else {
                disturbCheckBox.setChecked(false);
            }
        }else {
            disturbCheckBox.setChecked(false);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.member_item) {
            // Opens the full member list, handing on the record's id, number and name and the type
            // read from it.
            startActivity(GroupMembers.newIntent(getActivity(), groupInfo.getGroupId(), groupInfo.getNumber(),
                    groupInfo.getName(), groupType));

        } else if (id == R.id.name_item) {
            Intent intent;
            // groupType picks the profile intent. "12", "13", "14" and "20" share one intent,
            // while "16", "5" and "8" to "10" each have their own; "5" passes the name instead of
            // the number. Every other value, null included, falls to groupProfile. "9", for
            // instance, opens groupProfileForTypes8To10.
            if ("12".equals(groupType) || "13".equals(groupType) ||
                    "14".equals(groupType) || "20".equals(groupType)) {
                intent = NormalActivity.groupProfileWithType(getActivity(), groupInfo.getGroupId(),
                        groupInfo.getNumber(), groupType);

            } else if ("16".equals(groupType)) {
                intent = NormalActivity.groupProfileForType16(getActivity(), groupInfo.getGroupId(),
                        groupInfo.getNumber());

            } else if ("5".equals(groupType)) {
                intent = NormalActivity.schoolProfile(getActivity(), groupInfo.getGroupId(),
                        groupInfo.getName());

            } else if ("10".equals(groupType) || "9".equals(groupType) || "8".equals(groupType)) {
                intent = NormalActivity.groupProfileForTypes8To10(getActivity(), groupInfo.getGroupId(),
                        groupInfo.getNumber());

            } else {
                intent = NormalActivity.groupProfile(getActivity(), groupInfo.getGroupId(),
                            groupInfo.getNumber());
            }
            startActivity(intent);
        } else if (id == R.id.group_number_view) {
            Intent intent=GroupInvitationFragment.createIntent(getActivity(),mGroupNumber);
            startActivity(intent);
        } else if (id == R.id.chk_is_work_on||id == R.id.group_chat_off) {
            // A click on the checkbox has already toggled it before this runs, while a click on
            // the surrounding row toggles it here. Both paths then send the state now shown, as
            // lowercase "true" or "false".
            if (id == R.id.group_chat_off) disturbCheckBox.toggle();
            String isWorkOn = disturbCheckBox.isChecked() ? "true" : "false";
            // Without the member record there is no person id to build the update from, so nothing
            // is sent.
            if (chatStore == null) return;
            UserInfo2 userInfo=new UserInfo2();
        userInfo.setId(chatStore.getPersonId());
        userInfo.setUserId(getCurrentUserId());
        userInfo.setGroupId(mGroupNumber);
        userInfo.setUserType(chatStore.getUserType());
        ContentQueries.MessageExt chatStore = null;
            if (disturbSettings != null && !disturbSettings.isEmpty()) {
            chatStore = disturbSettings.get(disturbSettings.size() - 1);
        }
        // With a stored setting, the update carries that entry's id; without one, it carries the
        // group number as extension instead. In both cases the type is "m_disturb_on" and the
        // object is the new state.
        MetaData2 metaData2=new MetaData2();
        if (chatStore != null) {
            metaData2.setId(chatStore.getMId());
            metaData2.setMetaType("m_disturb_on");
            metaData2.setUserId(getCurrentUserId());
        } else {
            metaData2.setMetaType("m_disturb_on");
            metaData2.setUserId(getCurrentUserId());
            metaData2.setExtension(mGroupNumber);
        }
        metaData2.setObj(isWorkOn);
        ArrayList<MetaData2> metaData2Arrays=new ArrayList<MetaData2>();
        metaData2Arrays.add(metaData2);
        userInfo.setMetaDatas(metaData2Arrays);
        ArrayList<UserInfo2> userInfoArrays=new ArrayList<UserInfo2>();
            userInfoArrays.add(userInfo);
            // Sends a one-element list of user info together with this group's type. The reply
            // goes through the weak-reference listener to handleResponse, whose default branch
            // passes it to the base class.
            ClassGroupLogic regionLogic = new ClassGroupLogic(getActivity().getApplicationContext());
            regionLogic.modifyUserInfos(userInfoArrays, groupType, getCurrentUserId(), new WeakRefResponseListener(this));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // Opens the tapped member's profile with the group number as context; a null item does
        // nothing.
        GroupRelationInfo info = (GroupRelationInfo) adapter.getItem(position);
        if (info != null) {
            startActivity(NormalActivity.userProfile(getActivity(), info.getUserId(), mGroupNumber, info.getName(), false));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs before onActivityCreated, so every view field that method fills is bound here
        // first.
        super.onViewCreated(view, savedInstanceState);

        findViewInRoot(R.id.window).setBackgroundResource(R.color.white);

        // 15 dp of spacing is converted to pixels for a decoration over 5 columns, the same span
        // count as the grid layout manager.
        final int spacing = KeyboardUtils.dipToPx(getActivity(), 15);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(5, spacing, true));

        View headerView = view.findViewById(R.id.header);

        avatarView = (ImageView) headerView.findViewById(R.id.avatar);
        nameView = (TextView) headerView.findViewById(R.id.name);
        schoolNameView = (TextView) headerView.findViewById(R.id.school_name);
        memberItemView = headerView.findViewById(R.id.member_item);
        // Keeps the TextView this helper returns for the member row as memberCountView, which
        // showMembers later fills with the count. This fragment is passed as the row's click
        // listener.
        memberCountView = UIAction.bindRightAlignedClickItem(headerView, R.id.member_item, R.string.group_chat_member_info_title, this);
        headerView.findViewById(R.id.name_item).setOnClickListener(this);
        groupNumberView =view.findViewById(R.id.group_number_view);
        groupNumberView.setOnClickListener(this);
        groupIdView = (TextView) view.findViewById(R.id.group_id);
        groupIdView.setText(StringUtil.nullToEmpty(mGroupNumber));

        groupChatOffView=view.findViewById(R.id.group_chat_off);
        UIAction.setItemKeyText(view,R.id.group_chat_off,R.string.message_do_not_disturb);

        disturbCheckBox=(CheckBox) groupChatOffView.findViewById(R.id.chk_is_work_on);
        groupChatOffView.setOnClickListener(this);
        disturbCheckBox.setOnClickListener(this);

    }
}
