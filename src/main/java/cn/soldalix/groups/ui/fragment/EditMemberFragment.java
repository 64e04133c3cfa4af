/*
 * Shows, in a grid, the members attached to one group message for the given type, and lets the
 * user add members through the group member picker or remove one through its delete icon. Both
 * paths build a Message of type "1079" whose PraiseInfo list has status "1" for each member to add
 * and "d" for each member to remove, and send it with MessageManager.updateGroupMessage4.
 * onResponse handles the reply with request id 1027; on success it sets mSubmitted and reloads the
 * grid through finishActivity. popFragment creates the one adapter lazily and shares it between
 * onViewCreated and the reload path. onViewCreated must therefore run before finishActivity uses
 * mMembersGrid.
 */
package cn.soldalix.groups.ui.fragment;

import android.net.Uri;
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

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries.MessageMember;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GridItemViews.MemberViewHolder2;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改成员 页面
 */
@FragmentName("EditMemberFragment")
public class EditMemberFragment extends BaseFragment implements View.OnClickListener,
        MemberGridView.OnGridItemClickListener {

    /**
     * Bound in onViewCreated. Bit 4 of its flags is set when status 1 is clicked.
     */
    private MemberGridExtGridView mMembersGrid;
    /**
     * Id of the edited message. Long.parseLong reads it each time a request is built, so it must
     * hold a numeric string.
     */
    private String mMsgId;
    /**
     * Filter passed to listMembersByType and copied into each added PraiseInfo. The value "to"
     * also makes submitMembers replace the current members instead of adding to them.
     */
    private String mType;
    private String mTitle;
    private DeletableMemberAdapter mMembersAdapter;

    private String mGroupId;
    private String mGroupNumber;
    private String mGroupType;
    private String mGroupName;


    /**
     * List from the last finishActivity load, null before the first one. It preselects members in
     * the picker and, in "to" mode, supplies the members to remove.
     */
    private List<MessageMember> mMembers;
    /**
     * Read from the "submit_enable" argument. The item factory and flags are set on the grid only
     * when it is true.
     */
    private boolean mSubmitEnabled = false;
    /**
     * Set after a successful 1027 response. The back button then calls setResultAndFinish with an
     * empty Intent instead of a plain back press.
     */
    private boolean mSubmitted;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.read_member_grid, container, false);
    }

    /**
     * status 0 opens the member picker, 1 sets bit 4 on the grid flags, and 2 opens the clicked
     * member's user info. Every path returns false.
     */
    @Override
    public boolean onGridItemClick(MemberGridView view, int position, int status, View v, Object item) {
        switch (status) {
            case 0: {
                // User ids of the loaded members, passed to the picker as already selected. Stays
                // null when nothing is loaded.
                ArrayList<String> selectedMemberIds = null;
                if (mMembers != null && !mMembers.isEmpty()) {
                    selectedMemberIds = new ArrayList<>();
                    for (MessageMember member : mMembers) {
                        selectedMemberIds.add(member.getUserId());
                    }
                }
                Intent intent = GroupMembers.newPickerIntentWithType(getActivity(), mGroupId, mGroupNumber, mGroupName, true, null, selectedMemberIds, mGroupType);
                // Only groups of type "2" also get select type 7 on the picker intent.
                if ("2".equals(mGroupType)) {
                    GroupMembers.putSelectType(intent, 7);
                }
                // Request code 0 is the one case handled in onActivityResult.
                startActivityForResult(intent, 0);
                break;
            }
            case 1: {
                // show the delete icons
                int flags = mMembersGrid.getFlags() | 4;
                mMembersGrid.setFlags(flags);
                break;
            }
            case 2: {
                MessageMember member = (MessageMember) item;
                // A null item opens nothing.
                if (member == null) {
                    return false;
                }
                Intent intent = NormalActivity.newUserInfoIntent(getActivity(), member.getUserId(), mGroupNumber, member.getName(), false);
                startActivity(intent);
                break;
            }
        }
        return false;
    }

    @Override
    public void onResponse(Response response) {
        // The reply can arrive after the fragment has been detached. Returning here keeps
        // getActivity and the views from being used then.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 1027) {
            super.onResponse(response);
            return;
        }
        // Closes the progress that onClick or submitMembers opened with showLoadingWithId.
        dismissProgress();
        MessageResp r = (MessageResp) response.getData();
        // On null data or a code other than 1, the server message is shown and mSubmitted stays
        // unchanged, so the user can try again.
        if (r == null || r.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        mSubmitted = true;
        // Reloads the grid so it shows the members stored after the update.
        finishActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mSubmitEnabled) {
            mMembersGrid.setOtherItemViewFactory(new GroupMembersFragment.GridItemFactory());
            mMembersGrid.setFlags("to".equals(mType) ? 1 : 3);
        }

        // First load of the members, run after the grid is configured.
        finishActivity();

    }

    /**
     * Queries the members of message mMsgId with type mType for the current user under the group's
     * message list uri. It then hands them to the shared adapter, refreshes the grid, and keeps
     * the list in mMembers for the picker and for "to" replacement.
     */
    private void finishActivity() {
        Uri uri = MessageManager.getMessageListUri(mGroupNumber);
        List<MessageMember> members = MessageMember.listMembersByType(uri
                , getActivity(), mMsgId, getCurrentUserId(), mType);
        DeletableMemberAdapter adapter = popFragment();
        adapter.setMembers(members);
        mMembersGrid.notifyDataChanged();
        mMembers = members;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Cancelled or failed results go to the base class unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 0: {
                if (StringUtils.isEmpty(data.getStringExtra("text"))) {
                    return;
                }

                // The picker returns the chosen members as a JSON array of GroupRelationInfo under
                // the "text" extra.
                String memberJson = data.getStringExtra("text");
                if (StringUtils.isEmpty(memberJson)) {
                    return;
                }

                List<GroupRelationInfo> list = null;
                // Malformed JSON is swallowed and list stays null, so nothing is submitted.
                try {
                    list = GsonUtil.getGson().fromJson(memberJson, new TypeToken<ArrayList<GroupRelationInfo>>() {
                    }.getType());
                } catch (Exception e) {
                    // ignore
                }
                if (list != null && !list.isEmpty()) {
                    submitMembers(list);
                }
                break;
            }
        }
    }

    /**
     * Creates the adapter on first call and returns the same instance afterwards. This fragment is
     * its delete listener, so delete taps reach onClick with id R.id.delete.
     */
    private DeletableMemberAdapter popFragment() {
        if (mMembersAdapter == null) {
            mMembersAdapter = new DeletableMemberAdapter(getActivity(), getCurrentUserId());
            mMembersAdapter.setDeleteListener(this);
        }
        return mMembersAdapter;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            // Before a successful submit, back behaves normally. After one, the activity finishes
            // with a result Intent.
            if (!mSubmitted) {
                getActivity().onBackPressed();
            } else {
                setResultAndFinish(new Intent());
            }
        } else if (id == R.id.delete) {
            // The tag is the row's MessageMember, set by DeletableMemberAdapter.getView.
            MessageMember member = (MessageMember) v.getTag();
            if (member == null) {
                return;
            }

            Message msg = new Message();
            msg.setId(Long.parseLong(mMsgId));
            Utility.fillSenderInfo(msg);
            msg.setType("1079");
            msg.setGroupNumber(mGroupNumber);
            msg.setLocalId(MessageManager.randomId());

            List<PraiseInfo> praiseInfoList = new ArrayList<>();
            PraiseInfo praiseInfo = new PraiseInfo();
            praiseInfo.setId(member.getId());
            praiseInfo.setMsgId(Long.parseLong(mMsgId));
            // A single entry with status "d" removes just this member, keyed by the member's id.
            praiseInfo.setStatus("d");
            praiseInfoList.add(praiseInfo);
            msg.setPraises(praiseInfoList);

            ensureHandler();
            // Not cancelable. onResponse dismisses it when the 1027 reply arrives.
            showLoadingWithId(R.string.submitting_data, false);
            MessageManager.getInstance(getActivity().getApplicationContext()).
                    updateGroupMessage4(msg, getCurrentUserId(), 1, new WeakRefResponseListener(this), MessageManager.getGroupUri(mGroupNumber));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mMsgId = bundle.getString("msg_id");
        mGroupId = bundle.getString("group_id");
        mGroupNumber = bundle.getString("group_number");
        mGroupName = bundle.getString("group_name");
        mGroupType = bundle.getString("group_type");
        mType = bundle.getString("type");
        mTitle = bundle.getString("title");
        mSubmitEnabled = bundle.getBoolean("submit_enable");
        // An empty group number finishes the screen. The fields above are already set either way.
        if (StringUtils.isEmpty(mGroupNumber)) {
            finishCurrent();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMembersGrid = (MemberGridExtGridView) view.findViewById(R.id.grid);
        UIAction.setTitleText(this, mTitle);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        mMembersGrid.setOnGridItemClickListener(this);
        // Both the grid and finishActivity use the adapter from popFragment, so reloads update
        // what the grid shows.
        mMembersGrid.setMembers(popFragment());
    }

    /**
     * Builds one "1079" message for a picker result. Each picked member becomes a status "1" entry
     * with name, id, avatar, user id and mType. In "to" mode, each loaded member is also added
     * with status "d". For example, 2 picked and 3 loaded members give 5 entries.
     */
    private void submitMembers(List<GroupRelationInfo> list) {
        Message msg = new Message();
        msg.setId(Long.parseLong(mMsgId));
        Utility.fillSenderInfo(msg);
        msg.setType("1079");
        msg.setGroupNumber(mGroupNumber);
        msg.setLocalId(MessageManager.randomId());

        List<PraiseInfo> praiseInfoList = new ArrayList<>();
        for (GroupRelationInfo groupRelationInfo : list) {
            PraiseInfo praiseInfo = new PraiseInfo();
            praiseInfo.setMsgId(Long.parseLong(mMsgId));
            praiseInfo.setType(mType);
            praiseInfo.setName(groupRelationInfo.getName());
            praiseInfo.setId(groupRelationInfo.getId());
            praiseInfo.setAvatar(groupRelationInfo.getAvatar());
            praiseInfo.setStatus("1");
            // The picked user id must be numeric, or Long.parseLong throws NumberFormatException.
            praiseInfo.setUserId(Long.parseLong(groupRelationInfo.getUserId()));
            praiseInfoList.add(praiseInfo);
        }
        if ("to".equals(mType)) {
            // the current members are removed and replaced by the selection
            if (mMembers != null && !mMembers.isEmpty()) {
                for (MessageMember member : mMembers) {
                    PraiseInfo praiseInfo1 = new PraiseInfo();
                    praiseInfo1.setId(member.getId());
                    praiseInfo1.setMsgId(Long.parseLong(mMsgId));
                    praiseInfo1.setStatus("d");
                    praiseInfoList.add(praiseInfo1);
                }
            }
        }
        if (praiseInfoList.isEmpty()) {
            return;
        }
        msg.setPraises(praiseInfoList);

        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        MessageManager.getInstance(getActivity().getApplicationContext()).
                updateGroupMessage4(msg, getCurrentUserId(), 1, new WeakRefResponseListener(this), MessageManager.getGroupUri(mGroupNumber));
    }

    /**
     * Grid adapter with an avatar, a name and a delete icon per member. Its list comes only
     * through setMembers.
     */
    public static class DeletableMemberAdapter extends MemberGridAdapter {

        private LayoutInflater mLayoutInflater;
        private List<MessageMember> members;
        private View.OnClickListener deleteListener;

        public DeletableMemberAdapter(Context context, String userId) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {
            MemberViewHolder2 holder;
            // Rows are recycled. A new row stores its MemberViewHolder2 as the view tag, and
            // recycled rows read it back.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.grid_item_del, parent, false);
                holder = new MemberViewHolder2();
                convertView.setTag(holder);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete);
            } else {
                holder = (MemberViewHolder2) convertView.getTag();
            }

            MessageMember info = getItem(position);

            holder.name.setText(StringUtils.nullToEmpty(info.getName()));
            String url = info.getAvatar();
            ImageLoaderUtils.displayAvatar(holder.icon, url);
            ImageView deleteIcon = holder.deleteIcon;
            if (deleteIcon != null) {
                deleteIcon.setImageResource(R.drawable.ic_grid_item_delete);
                // Tagging the icon with the row's member lets the shared listener tell which
                // member to delete.
                if (deleteListener != null) {
                    holder.deleteIcon.setOnClickListener(deleteListener);
                    holder.deleteIcon.setTag(info);
                }
                int b = getFlags();
                // The delete icon is visible only while bit 4 of the flags is set. Otherwise it is
                // GONE.
                if (0 != (b & 4)) {
                    deleteIcon.setVisibility(View.VISIBLE);
                } else {
                    deleteIcon.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        public void setDeleteListener(View.OnClickListener listener) {
            deleteListener = listener;
        }

        public void setMembers(List<MessageMember> members) {
            this.members = members;
        }

        @Override
        public int getCount() {
            // Zero until setMembers is called with a list.
            return members != null ? members.size() : 0;
        }

        @Override
        public MessageMember getItem(int position) {
            // Indexes the list directly, so position must be below getCount.
            return members.get(position);
        }
    }
}
