/*
 * Lets the user pick members from another group and adds them to the target group named in the
 * arguments. finishWithSelection picks its path by the target's group type, which onCreate looks
 * up in local content. For type "2" the picks are handed as contacts to DirectAddPerson, and the
 * fragment waits for that screen's result. For any other type, including an unknown one, they are
 * submitted through ClassGroupLogic and the reply arrives in handleResponse. Both success paths
 * broadcast the ADD_PERSON action with the target group number and finish with an empty result.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.LocalContactsManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.DirectAddPerson;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 选择其他圈子的成员，用于添加组成员
 */
@FragmentName("SelectOtherGroupMembersFragment")
public class OtherGroupMembersSelectFragment extends SelectGroupMembersFragment {

    /**
     * The number keys the local group lookup and the success broadcast; the name, when present,
     * appears in the footer tip.
     */
    private String toGroupNumber;
    private String toGroupName;
    /**
     * Type of the target group from its local record; it stays null when there is no number or no
     * record, which sends selections down the submit path.
     */
    private String groupType;

    /**
     * A null or empty selection does nothing.
     */
    @Override
    protected void finishWithSelection(ArrayList<GroupRelationInfo> selection, boolean add) {
        if (selection == null || selection.isEmpty()) {
            return;
        }
        if ("2".equals(groupType)) {
            Intent intent = DirectAddPerson.newIntent(getActivity(), toGroupNumber, toGroupName, groupType);
            ArrayList<LocalContactsManager.ContactEntity> data = new ArrayList<LocalContactsManager.ContactEntity>();
            for (GroupRelationInfo m : selection) {
                LocalContactsManager.ContactEntity e = new LocalContactsManager.ContactEntity();
                e.setDisplayName(m.getName());
                e.setPhone(m.getMobile());
                e.setAvatar(m.getAvatar());
                // The three extra slots carry the member's user type, user id and the inherited
                // groupId, for DirectAddPerson to use.
                e.setExtraThree(m.getUserType());
                e.setExtraOne(m.getUserId());
                e.setExtraTwo(groupId);
                String position = m.getPosition();
                e.setPosition(position);
                data.add(e);
            }
            if (data.isEmpty()) {
                return;
            }
            intent.putExtra("show_phone", false);
            DirectAddPerson.putContacts(intent, data);
            DirectAddPerson.putOtherGroupFlag(intent, true);
            DirectAddPerson.putTitle(intent, getString(R.string.add_group_member_from_other_group));
            // DirectAddPerson's outcome returns through onActivityResult under request code 4107.
            startActivityForResult(intent, 4107);
        } else {
            ArrayList<UserInfo2> data = new ArrayList<UserInfo2>();
            for (GroupRelationInfo m : selection) {
                UserInfo2 op = new UserInfo2();
                // Each entry is addressed to the target group, not to the group the member was
                // picked from.
                op.setGroupId(toGroupNumber);
                op.setUserId(m.getUserId());
                op.setExtension(m.getExtension());
                data.add(op);
            }
            this.ensureHandler();
            submitMembers(data);
        }
    }

    /**
     * The superclass sees every response first. For reply 2057 with code 1, the broadcast and
     * finish happen without dismissing progress. Any other code or payload dismisses progress and
     * shows the server message.
     */
    @Override
    protected void handleResponse(Response response) {
        super.handleResponse(response);
        if (!isAdded()) {
            return;
        }
        Object data;
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 2057:
                data = response.getData();
                if (data instanceof GroupResp) {
                    GroupResp r = (GroupResp) data;
                    if (r.getCode() == 1) {
                        Intent intent = new Intent("cn.soldalix.classtree.action.ADD_PERSON");
                        intent.putExtra("group_number", toGroupNumber);
                        GroupManager.sendBroadcast2(getActivity(), intent);
                        setResultAndFinish(new Intent());
                        return;
                    }
                }
                dismissProgress();
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                break;
        }
    }

    /**
     * Sends the add request and then shows loading; the reply reaches handleResponse through the
     * listener.
     */
    protected void submitMembers(ArrayList<UserInfo2> userList) {
        ClassGroupLogic logic = new ClassGroupLogic(getActivity().getApplicationContext());
        logic.addPersons(userList, getCurrentUserId(), new WeakRefResponseListener(this));
        showLoadingWithId(R.string.submitting_data, false);
    }

    /**
     * Whatever the superclass sets as the title is replaced by the fixed "add from other group"
     * title.
     */
    @Override
    protected void updateTitle(String updatedText) {
        super.updateTitle(updatedText);
        UIAction.setTitleRes(this, R.string.add_group_member_from_other_group);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // A successful DirectAddPerson result gets the same broadcast and empty result as
                // a successful submit.
                case 4107: {
                    Intent intent = new Intent("cn.soldalix.classtree.action.ADD_PERSON");
                    intent.putExtra("group_number", toGroupNumber);
                    GroupManager.sendBroadcast2(getActivity(), intent);
                    setResultAndFinish(new Intent());
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Without arguments both target fields stay null, the local lookup is skipped, and groupType
     * remains null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            toGroupNumber = data.getString("to_group_number");
            toGroupName = data.getString("to_group_name");
        }
        if (!StringUtils.isEmpty(toGroupNumber)) {
            ContentQueries.GroupInfo2 mGroup = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                    ClassTreeContract.GUris.gUri, toGroupNumber, getCurrentUserId());
            if(mGroup != null) {
                groupType = mGroup.getGroupType();
            }
        }
    }

    /**
     * Instead of popping, adds a non-selectable footer tip that names the target group; nothing is
     * added when the name is empty.
     */
    @Override
    protected void popFragment() {
        if (!StringUtils.isEmpty(toGroupName)) {
            // 已在当前圈子的成员
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_tip, getListView(), false);
            TextView tip = (TextView) view.findViewById(R.id.tip);
            tip.setText(getString(R.string.add_member_existed_tip, toGroupName));
            getListView().addFooterView(view, null, false);
        }
    }

    @Override
    protected void addListHeaders() {
        super.addListHeaders();
    }

}
