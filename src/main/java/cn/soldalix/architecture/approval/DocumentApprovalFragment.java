/*
 * Shows the approval chain and the watch list of an existing document as footer rows, and lets the
 * user edit either one. Once the activity exists, loadApprovers requests the data for mMsgId, and
 * onResponse stores the approvers and watchers, builds each footer row the first time it is needed
 * and fills in its text. Tapping the approver row opens ModifyDocumentApprovalFragment and reloads
 * when that screen returns. Tapping the watch row opens a member picker and sends the picked users
 * with addLookupUser, and the 9738 reply also triggers a reload. Any other request id or click
 * goes to the superclass.
 */
package cn.soldalix.architecture.approval;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ApprovalLogic;
import cn.soldalix.groups.logic.transport.data.ApprovalListResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringBuilders;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@FragmentName("DocumentApprovalFragment")
public class DocumentApprovalFragment extends ApprovalCommendFragment {

    /**
     * Built from the group fields on the first approver-row click, then reused for later clicks.
     */
    private ParameterEntity parameterEntity;
    /**
     * Created lazily in loadApprovers. The watch-row callback also calls it, which relies on
     * loadApprovers having already run from onActivityCreated.
     */
    private ApprovalLogic approvalService;
    /**
     * Replaced on every approver response. It is sorted in place by approveOrder when shown, and
     * it is sent as JSON to the edit screen.
     */
    private List<GroupRelationInfo> approvers;
    /**
     * The footer rows are created only on the first response that has entries, so later reloads
     * reuse the same rows instead of adding more footers.
     */
    private LinearLayout approvalRow;
    private TextView approvalChainView;
    private TextView approvalHintView;
    private LinearLayout watchRow;
    private TextView watchNamesView;
    private TextView watchHintView;
    private List<GroupRelationInfo> watchers;

    /**
     * Reuses one ApprovalLogic built on the application context. The reply comes back to
     * onResponse through a WeakRefResponseListener that wraps this fragment.
     */
    private void loadApprovers() {
        if (approvalService == null) {
            approvalService = new ApprovalLogic(getActivity().getApplicationContext());
        }
        approvalService.getDocumentApprovers(mMsgId, new WeakRefResponseListener(this));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        loadApprovers();
    }

    @Override
    public void onResponse(Response response) {
        Object data = response.getData();
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // A 9735 reply carries the approver list in approvers and the watch list in persons.
            case 9735:
                ApprovalListResp resp = (ApprovalListResp) data;
                approvers = resp.approvers;
                watchers = resp.persons;
                if (Utility.isNotEmpty(approvers)) {
                    if (approvalRow == null) {
                        approvalRow = (LinearLayout) addFooter(R.layout.pref_item);
                        approvalRow.setOnClickListener(this);
                        approvalChainView = (TextView) approvalRow.findViewById(R.id.key);
                        approvalChainView.setSingleLine();
                        approvalChainView.setMaxEms(15);
                        // The key view takes the spare width (weight 1) and is cut with an
                        // ellipsis past 15 ems. The hint keeps weight 0 and is right-aligned, so a
                        // long chain cannot push the hint out of the row.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) approvalChainView.getLayoutParams();
                        params.weight = 1.0f;
                        approvalChainView.setLayoutParams(params);
                        approvalChainView.setEllipsize(TextUtils.TruncateAt.END);
                        approvalHintView = (TextView) approvalRow.findViewById(R.id.value);
                        params = (LinearLayout.LayoutParams) approvalHintView.getLayoutParams();
                        params.weight = 0;
                        approvalHintView.setLayoutParams(params);
                        approvalHintView.setGravity(Gravity.RIGHT);
                    }
                    showApprovalChain(approvers);
                }
                if (Utility.isNotEmpty(watchers)) {
                    if (watchRow == null) {
                        watchRow = (LinearLayout) addFooter(R.layout.pref_item);
                        // Gives the watch row its own id so onClick can tell it apart from the
                        // approver row.
                        watchRow.setId(R.id.custom_id);
                        watchRow.setOnClickListener(this);
                        watchNamesView = (TextView) watchRow.findViewById(R.id.key);
                        watchNamesView.setSingleLine();
                        watchNamesView.setMaxEms(15);
                        watchNamesView.setEllipsize(TextUtils.TruncateAt.END);
                        watchHintView = (TextView) watchRow.findViewById(R.id.value);
                        watchHintView.setGravity(Gravity.RIGHT);
                    }
                    // Every watcher name is followed by 、, and deleteLast is called once on the
                    // finished chain after the loop.
                    StringBuilders.ChainStringBuilder chain = StringBuilders.newBuilder();
                    for (GroupRelationInfo info : watchers) {
                        chain.append(info.name);
                        chain.append("、");
                    }
                    chain.deleteLast();
                    watchNamesView.setText(chain.build());
                    watchHintView.setText(R.string.edit_watch_per);
                }
                break;
            // Dismisses the progress dialog and fetches both lists again, so the footer rows show
            // the updated state.
            case 9738:
                dismissProgress();
                loadApprovers();
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the approver editor with the current approvers as JSON plus msg_id. The
            // callback reloads on any result code, including a cancel.
            case R.id.item:
                if (parameterEntity == null) {
                    parameterEntity = ParameterEntity.builder().groupId(mGroupId).groupName(mGroupName).groupNumber(mGroupNumer).build();
                }
                Intent intent = AbsSelectApprovalPerFragment.newIntent(getActivity(),
                        parameterEntity, GsonUtil.getGson().toJson(approvers), ModifyDocumentApprovalFragment.class);
                intent.putExtra("msg_id",mMsgId);
                startActivityWithCallback(intent, 1, new BaseFragment.ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        loadApprovers();
                    }
                });
                break;
            case R.id.custom_id://---------添加查看人
                // Stays null when there are no watchers; otherwise the current watchers' ids are
                // passed to the picker as preselected.
                ArrayList<String> ids2 = null;
                if (Utility.isNotEmpty(watchers)) {
                    ids2 = GroupRelationInfo.getUserIds(watchers);
                }
                intent = GroupMembers.newPickerIntent(getActivity(), GroupSessionFacade.getGroupId(),
                        GroupSessionFacade.getGroupNumber(), GroupSessionFacade.getGroupName(), true,
                        null, ids2);
                GroupMembers.putSelectType(intent, 6);
                GroupMembers.putSelectAll(intent, false);
                GroupMembers.putShowSelectAll(intent, true);
                startActivityWithCallback(intent, 11111, new BaseFragment.ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        // Each picked member becomes an ApprovalTarget keyed by the group number
                        // and the user id. The whole list goes out as JSON in msgJson, together
                        // with this message's id.
                        List<GroupRelationInfo> gris = Utility.parseArrayList(data.getStringExtra("text"), GroupRelationInfo.class);
                        ApprovalListResp request = new ApprovalListResp();
                        List<ApprovalListResp.ApprovalTarget> approvalTargets = CollectionFactory.newList();
                        request.msgId = mMsgId;
                        for (GroupRelationInfo info : gris) {
                            ApprovalListResp.ApprovalTarget approvalTarget = new ApprovalListResp.ApprovalTarget();
                            approvalTarget.groupId = mGroupNumer;
                            approvalTarget.userId = info.getUserId();
                            approvalTargets.add(approvalTarget);
                        }
                        request.msgJson  = GsonUtil.getGson().toJson(approvalTargets);
                        showLoadingRes(R.string.please_wait);
                        approvalService.addLookupUser(request, new WeakRefResponseListener(DocumentApprovalFragment.this));
                    }
                });
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private void showApprovalChain(List<GroupRelationInfo> approvers) {
        // Sorts the caller's list in place by approveOrder, so the stages come out in ascending
        // order.
        Collections.sort(approvers, new Comparator<GroupRelationInfo>() {

            @Override
            public int compare(GroupRelationInfo groupRelationInfo, GroupRelationInfo t1) {
                return groupRelationInfo.approveOrder.compareTo(t1.approveOrder);
            }
        });

        // before is the last stage that was printed, none ends up as the highest stage seen, and
        // has marks whether the current pass printed anything.
        Integer before = 0;
        Integer none = 0;
        boolean has = false;
        final StringBuilder s = new StringBuilder();
        for (GroupRelationInfo approver : approvers) {
            Integer nowNum = approver.approveOrder;
            has = false;
            // For the first approver of each stage, this pass prints every name in that stage.
            // Later approvers of the same stage have nowNum equal to before, so they print
            // nothing. A stage must be above 0 to print, because before starts at 0.
            for (GroupRelationInfo approver2 : approvers) {
                if (approver2.approveOrder > none){
                    none = approver2.approveOrder;
                }
                if (approver2.approveOrder.equals(nowNum) && nowNum > before) {
                    s.append(approver2.getName());
                    s.append("，");
                    has = true;
                }
            }
            before = nowNum;
            // With a single stage, the trailing comma is simply dropped. With several stages, it
            // is replaced by " > ". For example, A and B at stage 1 and C at stage 2 give "A，B > "
            // and then "A，B > C > ".
            if (none == 1 && has) {
                s.deleteCharAt(s.length() - 1);
            }else if (s.length() > 0 && none > 1 && has) {
                //去掉多余的","
                s.deleteCharAt(s.length() - 1);
                s.append(" > ");
            }
        }
        // Removes the separator after the last stage, so the example becomes "A，B > C".
        if (s.toString().endsWith(" > ")) {
            s.setLength(s.length() - 3);
        }
        approvalChainView.setText(s.toString());
        approvalHintView.setText(R.string.edit_approval_per);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void addOptions(List<CategoryResp.Category> options) {
        // Adds the agree and disagree choices, with codes 4 and 5, to the superclass's option
        // list.
        options.add(createCategory(R.string.approval_agree, "4"));
        options.add(createCategory(R.string.approval_disagree, "5"));
    }
}
