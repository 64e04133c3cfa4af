/*
 * Last step of publishing a leave request: it shows approver steps for the leave's time range and
 * the filing persons, then sends the leave message. initData first requests the group's leave
 * rules. That 9741 reply fills the filing-person view, applies the can-edit flag to both views,
 * and only then calls the base initData, which queries approvers with startTime and endTime.
 * onRelationsLoaded adds the collected approvers and filing persons to the message's original
 * praise infos and publishes it. Replies 1026 and 1027 finish the screen on code 1 and show the
 * response message otherwise.
 */
package app.leave;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationResp;
import cn.soldalix.groups.logic.transport.data.LeaveMessageData;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.SelectManagerGroup;
import cn.soldalix.groups.ui.view.SelectManagerView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布请假
 */
@FragmentName("PublishLeaveAndSelectApprovelFragment")
public class PublishLeaveFragment extends BaseApproveFragment {
    /**
     * The leave's time range, sent as startTime and endTime in the approver query.
     */
    private String startDate;
    private String endDate;
    /**
     * Parsed from the json_string extra; it is the message that gets published.
     */
    private LeaveMessageData leaveMessage;
    /**
     * Footer view holding the filing persons, filled from the 9741 reply.
     */
    private SelectManagerView approverView;

    private boolean canEdit;
    /**
     * Snapshot of the message's praise infos, taken on the first submit so that later attempts
     * start from it again.
     */
    private List<PraiseInfo> basePraiseInfos;

    public static final Intent createIntent(Context context, String startDate, String endDate, String groupNumber, String groupId, String groupName,
                                            String jsonString) {
        Intent intent = TitleBarFragment.newNormalIntent(context, PublishLeaveFragment.class);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("json_string", jsonString);
        return intent;
    }

    @Override
    Map<String, String> buildParams() {
        // Never null, so the base always queries approvers for this range.
        Map<String, String> params = new HashMap<String, String>();
        params.put("startTime", startDate);
        params.put("endTime", endDate);
        return params;
    }

    protected void submitLeave() {
        // A local id is created only once, so a repeated submit keeps the same id.
        if (StringUtils.isEmpty(leaveMessage.getLocalId())) {
            leaveMessage.setLocalId(MessageManager.randomId());
        }
        MessageManager.getInstance(getActivity().getApplicationContext()).publishGroupMessage3(leaveMessage, getCurrentUserId(), true, new WeakRefResponseListener(this));
    }

    @Override
    public void onRelationsLoaded(List<GroupRelationInfo> relations) {
        super.onRelationsLoaded(relations);
        // Without approvers nothing is sent; only a hint is shown.
        if (Utility.isEmpty((Collection<?>) relations)) {
            showShortToast(R.string.crm_exchange_hint_selcet_audit);
            return;
        }
        showLoadingRes(R.string.please_wait);
        if (basePraiseInfos == null) {
            // A message without praise infos starts from an empty snapshot.
            basePraiseInfos = leaveMessage.getPraiseInfos() == null ? new ArrayList<PraiseInfo>() : new ArrayList<PraiseInfo>(leaveMessage.getPraiseInfos());
        }
        // A fresh copy of the snapshot is used on each attempt. If the message had 2 praise infos,
        // a first attempt with 3 approvers yields 5, and a second attempt starts from the same 2
        // again.
        List<PraiseInfo> praiseInfos = new ArrayList<PraiseInfo>(basePraiseInfos);
        leaveMessage.setPraiseInfos(praiseInfos);
        // Approvers are added with type "to", and filing persons from approverView with type
        // "executor", onto the praise infos the message first carried.
        praiseInfos.addAll(PraiseInfo.fromRelations(relations, "to"));
        List<SelectManagerView.ManagerMember> datas = this.approverView.getDatas();
        if (Utility.isNotEmpty((Collection<?>) datas)) {
            List<GroupRelationInfo> copyies = new ArrayList<GroupRelationInfo>();
            // The view's members are handled as GroupRelationInfo items so they can be turned into
            // praise infos.
            for (GroupRelationInfo data : (List<GroupRelationInfo>) (List) datas) {
                copyies.add(data);
            }
            praiseInfos.addAll(PraiseInfo.fromRelations(copyies, "executor"));
        }
        submitLeave();
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1026:
            case 1027: //send message
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                // A missing response body and any code other than 1 both show the response message
                // and keep the screen open.
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    setResultAndFinish(new Intent());
                }
                break;
            case 9741:
                dismissProgress();
                GroupRelationResp r = (GroupRelationResp) response.getData();
                List<GroupRelationInfo> persons = r.persons;
                List<GroupRelationInfo> datas = null;
                if (Utility.isNotEmpty((Collection<?>) persons)) {
                    GroupRelationInfo p = persons.get(0);
                    datas = persons;
                } else {
                    datas = new ArrayList<GroupRelationInfo>();
                }
                // The filing persons are shown as group -1 with a copy of the list; with no
                // persons, an empty group is still shown.
                approverView.setGroupData(-1, getString(R.string.put_on_record_person_tittle), new ArrayList(datas));
                List<MetaData> metas = r.metaDatas;
                // Without metadata neither view is told whether it may be edited.
                if (Utility.isNotEmpty((Collection<?>) metas)) {
                    canEdit = "1".equals(metas.get(0).getObj());
                    approverView.setCanEdit(canEdit);
                    approveListView.setCanEdit(canEdit);
                }
                // The approver query starts only after the rules reply, so the edit flag is
                // applied before the approvers are shown.
                super.initData();
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void updateApproveList(List<SelectManagerGroup.GroupData> list) {
        super.updateApproveList(list);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        startDate = arguments.getString("startDate");
        endDate = arguments.getString("endDate");
        String jsonString = arguments.getString("json_string");
        leaveMessage = GsonUtil.getGson().fromJson(jsonString, LeaveMessageData.class);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The filing-person view sits in the list footer and reports its events to this fragment.
        View footer = approveListView.addFooter(R.layout.publish_leave_and_select_approvel_footer);
        approverView = (SelectManagerView) footer.findViewById(R.id.backup_view);
        approverView.setEventListener(this);
        showShortToast2(R.string.publish_leave_and_select_approvel_title);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void initData() {
        // Overrides the base initData so the rules request runs first; the base query follows from
        // the 9741 reply.
        presenter.requestLeaveApproveRules(groupNumber, new WeakRefResponseListener(this));
    }
}
