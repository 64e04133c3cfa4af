/*
 * Lets the user view and edit the default approvers of one app message type in a group.
 * onActivityCreated attaches a reminder receiver to groupSelector and loads the current default
 * list through CrmManager. Choosing people sends them as new defaults with selectionPending set.
 * Deleting a member sends a single "d" relation. Both use the shared personService, so they depend
 * on onActivityCreated having run first. The request-3873 reply then adds the returned people to
 * the selected group or removes the deleted one, choosing by selectionPending, and redraws
 * groupSelector.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.ShareManager;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.SelectManagerGroup;
import cn.soldalix.groups.ui.view.SelectManagerView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 应用选择/编辑审批人员, 选择审批人员的公共类
 */
@FragmentName("EditAppSelectApprovalFragment")
public class EditAppSelectApprovalFragment extends BaseSelectApprovalFragment implements SelectManagerView.ManagerEventListener {

    /**
     * 默认审批人
     */
    protected CrmManager personService;
    /**
     * Registered in onActivityCreated and unregistered in onDestroyView.
     */
    private ShareManager.RemindDataReceiver remindReceiver;

    /**
     * Packs the group keys that onCreate reads back, plus the data array and max counts. The
     * target class is AppSelectApprovalFragment.
     */
    public static final Intent newIntent(Context context, String[] data, String messageType,
                                         String groupNumber, String groupName, String groupId, int[] maxCounts) {
        Intent intent = TitleBarFragment.newNormalIntent(context, AppSelectApprovalFragment.class);
        intent.putExtra("datas", data);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_id", groupId);
        intent.putExtra("max_counts", maxCounts);
        return intent;
    }

    /**
     * 删除后台默认设置审批人
     */
    @Override
    public void onMemberDelete(SelectManagerView view, SelectManagerView.ManagerMember member) {
        super.onMemberDelete(view, member);
        // Builds a one-person request carrying only the member id and relation type "d". When
        // selectionPending is false, the request-3873 branch removes the matching member from the
        // selected group.
        ClientResp clientResp = new ClientResp();
        clientResp.persons = new ArrayList<>(1);
        GroupRelationInfo info = new GroupRelationInfo();
        info.setId(member.getId());
        info.setRelationType("d");
        clientResp.persons.add(info);
        personService.editDefaultPerson(clientResp, new WeakRefResponseListener(this));
    }

    @Override
    protected void onRelationsSelected(ArrayList<GroupRelationInfo> result,int selectedIndex) {
        // Null or empty selections are ignored. Setting selectionPending makes the reply branch
        // add the returned people instead of removing one.
        if (Utility.isNotEmpty(result)) {
            selectionPending = true;
            submitPersons(result);
        }
    }

    /**
     * 提交成员
     */
    protected void submitPersons(ArrayList<GroupRelationInfo> members) {
        ClientResp clientResp = new ClientResp();
        clientResp.persons = new ArrayList<>(members.size());
        // Every submitted person gets the chosen group's groupId as its level. The adding branch
        // of handleResponse keeps only returned people whose level is not null.
        SelectManagerGroup.GroupData groupData = groups.get(selectedIndex);
        for (GroupRelationInfo info : members) {
            // Fresh objects are built so that only the user id, group number, level and app type
            // are sent, not the other fields of the selected relation.
            GroupRelationInfo t = new GroupRelationInfo();
            t.setUserId(info.getUserId());
            t.setGroupId(groupNumber);
            t.level = groupData.groupId;
            t.appType = messageType;
            clientResp.persons.add(t);
        }
        personService.editDefaultPerson(clientResp, new WeakRefResponseListener(this));
    }

    /**
     * 子类可以实现该方法以处理成员提交结果
     *
     * @param items 提交的成员
     */
    protected void onPersonsSubmitted(List<GroupRelationInfo> items) {
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // A success is passed to onPersonsSubmitted, which does nothing here. A failure falls
            // through to the shared response message.
            case 3872: {
                ClientResp resp = (ClientResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    onPersonsSubmitted(resp.persons);
                    return;
                }
                break;
            }
            case 3873: {
                ClientResp resp = (ClientResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<GroupRelationInfo> items = resp.persons;
                    if (Utility.isNotEmpty(items)) {
                        // In delete mode only the first returned person matters. Only the first
                        // member with the same id is removed, through the iterator so the list can
                        // be changed while it is walked.
                        if (!selectionPending) {
                            GroupRelationInfo sel = items.get(0);
                            Iterator<SelectManagerView.ManagerMember> iterator = groups.get(selectedIndex).members.iterator();
                            while (iterator.hasNext()){
                                SelectManagerView.ManagerMember mem = iterator.next();
                                if (mem.getId().equals(sel.getId())){
                                    iterator.remove();
                                    break;
                                }
                            }
                        } else {
                            for (GroupRelationInfo u : items) {
                                if (u.level != null) {
                                    groups.get(selectedIndex).members.add(u);
                                }
                            }
                        }
                    }
                    // The selector is refreshed even when the reply has no people, so it always
                    // shows the current groups.
                    groupSelector.setData(groups);
                    return;
                }
                break;
            }
            default:
                super.handleResponse(response);
                return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The receiver is given the parent id looked up from groupNumber, the message type and the
        // current user. groupNumber is already set because onCreate ran before this method.
        remindReceiver = new ShareManager.RemindDataReceiver(this, getActivity()
                , ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNumber)
                , messageType, getCurrentUserId());
        remindReceiver.attachGroup(groupSelector, -1);
        ensureHandler();
        /**
         * 初始化人员场景
         */
        personService = new CrmManager(getAppContext());
        // Creating personService here is what makes onMemberDelete and submitPersons usable.
        personService.getDefaultPersonList(messageType, groupNumber, this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        messageType = args.getString("message_type");
        groupId = args.getString("group_id");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver exists only once onActivityCreated has run, hence the null check.
        if (remindReceiver != null)
            remindReceiver.unregister();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.exam_score_grade_set);
    }

    @Override
    protected int popFragment() {
        return R.layout.app_select_approval_fragment;
    }

    @Override
    ArrayList<SelectManagerGroup.GroupData> createGroups() {
        // Starts with no groups.
        return new ArrayList<>();
    }
}
