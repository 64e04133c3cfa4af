/*
 * Lets the user maintain the default approvers for one category within a group, sending each
 * change to the server and updating the on-screen list from the reply. The launching Intent
 * carries the group identifiers, the category id and the current approvers as JSON. onCreate
 * restores them and onViewCreated shows them in a SelectManagerView. Adding goes through a group
 * member picker whose result is submitted in one batch, while deleting sends a single entry. Both
 * go through editWorkOrderAudit, and the shared batchMode flag tells onResponse whether to add the
 * returned entries or remove one.
 */
package cn.soldalix.architecture.crm.approval;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ApprovalLogic;
import cn.soldalix.groups.logic.transport.data.ApprovalMetaData;
import cn.soldalix.groups.logic.transport.data.ApprovalRequest;
import cn.soldalix.groups.logic.transport.data.ApprovalResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.SelectManagerView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 项目立项指定审核人
 */
@FragmentName("WorkProjectApproveFragment")
public class WorkProjectApproveFragment extends TitleBarFragment implements SelectManagerView.ManagerEventListener{

    /**
     * Approvers passed in by createIntent; never null after onCreate, since a missing or empty
     * JSON extra yields an empty list.
     */
    private List<ApprovalMetaData> approvalMetaDatas;
    private SelectManagerView selectManagerView;
    public  String groupId;
    public  String groupNumber;
    public  String groupName;
    private ApprovalLogic approvalApi;
    private String categoryId;
    /**
     * Records which kind of request was sent last: true for a picker batch, false for a single
     * delete. buildApprovalMetaData and onResponse both read it, so it must be set before the
     * request is built and still hold when the reply arrives.
     */
    private boolean batchMode=true;
    /**
     * 创建项目立项指定审核人
     *
     * @param context 上下文
     * @param groupNumber 群号
     * @param groupName 群名称
     * @param groupId 群id
     * @return Intent
     */
    public static final Intent createIntent(Context
            context, String groupNumber, String groupName, String groupId, List<ApprovalMetaData> approvalMetaDatas, String categoryId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, WorkProjectApproveFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_id", groupId);
        intent.putExtra("category_id", categoryId);
        // The approver list is serialised only when present; onCreate treats the missing extra as
        // an empty list.
        if (approvalMetaDatas!=null){
            intent.putExtra("json_string", GsonUtil.getGson().toJson(approvalMetaDatas));
        }
        return intent;
    }

    /**
     * Turns every picked member into one entry via buildApprovalMetaData and sends them all in a
     * single request; the caller sets batchMode to true first, so each entry carries status and
     * value "1".
     */
    private void submitMembers(ArrayList<GroupRelationInfo> members) {
        showProgress(R.string.submitting_data);

        ApprovalRequest request=new ApprovalRequest();
        request.metaDatas=new ArrayList<>();
        for (GroupRelationInfo info:members){
            request.metaDatas.add(buildApprovalMetaData(info));
        }
        approvalApi.editWorkOrderAudit(request, new WeakRefResponseListener(this));
    }

    @Override
    public void onAddClick(SelectManagerView sender, int type) {
        // The ids of the approvers already shown are passed to the picker as its selected list;
        // with no approvers the list is simply empty.
        ArrayList<String> selected = new ArrayList<>();
        List<SelectManagerView.ManagerMember> datas = selectManagerView.getDatas();
        if (Utility.isNotEmpty(datas)) {
            for (SelectManagerView.ManagerMember data : datas) {
                selected.add(String.valueOf(data.getMemberId()));
            }
        }
        //添加审核人
        Intent intent = GroupMembers.newPickerIntent(getActivity(),
                groupId,
                groupNumber,
                groupName,
                true,
                null,
                selected);

        GroupMembers.putSelectType(intent, 1);
        GroupMembers.putShowSelectAll(intent, false);
        // The picker's result comes back in onActivityResult under the same request code 0x4002.
        startActivityForResult(intent, 0x4002);
    }

    @Override
    public void onMemberDelete(SelectManagerView sender, SelectManagerView.ManagerMember member) {
        // Cleared before sending so that onResponse removes a member instead of adding the reply's
        // entries.
        batchMode=false;
        showProgress(R.string.submitting_data);
        // The cast holds because every member this fragment puts into the view comes from an
        // ApprovalMetaData list, either the launch extras or a reply. The shown member object
        // itself is given status "d" before the reply arrives.
        ApprovalMetaData data= (ApprovalMetaData) member;
        data.setStatus("d");
        ApprovalRequest request = new ApprovalRequest();
        request.metaDatas=new ArrayList<>(1);
        request.metaDatas.add((ApprovalMetaData)member);
        approvalApi.editWorkOrderAudit(request, new WeakRefResponseListener(this));
    }

    /**
     * Fills the fields the request needs: the group number as extension, a fixed key, the picked
     * user id, and categoryId as obj. Example: in batch mode, user id "42" becomes userId 42 with
     * value "1" and status "1"; otherwise status is "d" and value is left unset. Long.valueOf
     * needs getUserId to be a decimal string and throws otherwise.
     */
    public ApprovalMetaData buildApprovalMetaData(GroupRelationInfo info){
        ApprovalMetaData metaData=new ApprovalMetaData();
        metaData.setExtension(groupNumber);
        metaData.setKey("m_group_audit_default_type");
        metaData.setUserId(Long.valueOf(info.getUserId()));
        metaData.setObj(categoryId);
        String op;
        if (batchMode){
            metaData.setValue("1");
            op="1";
        }else {
            op="d";
        }
        metaData.setStatus(op);
        return metaData;
    }

    @Override
    public void onResponse(Response response) {
        // Only request id 9739 is handled here; every other response goes to the superclass.
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 9739) {
            super.onResponse(response);
            return;
        }else {
            dismissProgress();
            ApprovalResp data=(ApprovalResp)response.getData();
            // A null body or a code other than 1 counts as failure: the server message is shown
            // and the list stays as it was.
            if (data==null ||data.getCode()!=1){
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            showShortToast(R.string.success);
            List<ApprovalMetaData> datas=data.getMetaDatas();
            if (Utility.isNotEmpty(datas)){
                // In batch mode all returned entries are appended to the view. After a delete,
                // only the first returned entry matters, and its user id is removed.
                if (batchMode){
                    List<SelectManagerView.ManagerMember> members = new ArrayList<>();
                    members.addAll(datas);
                    selectManagerView.addMembers(members);
                }else {
                    Long userId=null;
                    // Catches a null user id on the first entry; userId then stays null and
                    // nothing is removed.
                    try {
                        if (datas.get(0)!=null){
                            userId = datas.get(0).getUserId().longValue();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    if (userId!=null){ selectManagerView.removeMemberById(userId); }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // approvalApi is created only here, so submitMembers and onMemberDelete depend on this
        // having run.
        approvalApi = new ApprovalLogic(getAppContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored once the fragment is no longer added.
        if (!isAdded()) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 0x4002:
                // The picker returns its selection as a JSON array in the "text" extra. A parse
                // failure leaves members null, so an empty or unreadable result sends nothing.
                String text = data.getStringExtra("text");
                ArrayList<GroupRelationInfo> members = null;
                Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {
                }.getType();
                try {
                    members =  GsonUtil.getGson().fromJson(text, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (Utility.isNotEmpty(members)) {
                    // Set here because an earlier delete may have left it false.
                    batchMode=true;
                    submitMembers(members);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        groupNumber = args.getString("group_number");
        groupId = args.getString("group_id");
        groupName = args.getString("group_name");
        String metaDatasJson = args.getString("json_string");
        categoryId = args.getString("category_id");
        approvalMetaDatas = StringUtils.isNotEmpty(metaDatasJson) ? Utility.parseArrayList(metaDatasJson, ApprovalMetaData.class) : new ArrayList<>();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectManagerView = (SelectManagerView) findViewInRoot(R.id.select_manager);
        selectManagerView.setEventListener(this);
        selectManagerView.setTitleVisibility(false);

        // Copied into a list of the view's member type so the ApprovalMetaData entries can be
        // handed over as ManagerMember objects.
        List<SelectManagerView.ManagerMember> members = new ArrayList<>();
        members.addAll(approvalMetaDatas);
        UIAction.setTitleRes(this,R.string.work_approval_title);
        selectManagerView.setTitleAndData(getString(R.string.default_handle_person), members);
    }

    @Override
    protected int popFragment() {
        return R.layout.work_project_approve_fragment;
    }
}
