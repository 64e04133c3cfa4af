/*
 * Edits the approver stages of an existing document and submits the changes. loadInitialData turns
 * the approver JSON into a sectioned list with a header for each stage and an add/delete row on
 * each stage the current user may change. It also remembers the user's own entry and keeps a flat
 * copy of the original approvers. Picker results pass through parseSelectedResult, which keeps the
 * user's own entry at the front of its stage. onRightImageClicked compares the edited list with
 * the originals, marks removed approvers with action d and sends everything in one request, and
 * the 9736 reply closes the screen with a result.
 */
package cn.soldalix.architecture.approval;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.ApprovalListResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.RVSectionAndContentAdapter;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

@FragmentName("ModifyDocumentApprovalFragment")
public class ModifyDocumentApprovalFragment extends AbsSelectApprovalPerFragment {

    /* 当前用户在原审批列表中的记录*/
    private GroupRelationInfo currentApprover;
    /**
     * The original approvers without section rows, set by loadInitialData. onRightImageClicked
     * marks and extends this list in place before sending it.
     */
    private List<GroupRelationInfo> approverList;
    /**
     * Read from the msg_id argument. It is copied onto the request and onto every approver when
     * saving.
     */
    private String messageId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageId = getArguments().getString("msg_id");
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void removeOrderItems(Integer value) {
        // Only rows with a user id are removed, so the headers and add/delete rows built in
        // loadInitialData stay. A value of -1 removes every executor row; any other value removes
        // that stage's users, except those with status 4.
        Iterator<GroupRelationInfo> iterator = items.iterator();
        while (iterator.hasNext()) {
            GroupRelationInfo info = iterator.next();
            if (info == null)
                continue;
            if ((value.intValue() == -1 && !StringUtils.isEmpty(info.getUserId())
                    && "executor".equals(info.getType()))
                    || (value.equals(info.approveOrder) && !StringUtils.isEmpty(info.getUserId())
                    && !"4".equals(info.getStatus()))) {
                iterator.remove();
            }
        }
    }

    /**
     * Adds two conditions to the base test: entries with status 4 and the current user's own entry
     * never count as part of a stage.
     */
    @Override
    protected boolean isSameOrder(int orderLevel, GroupRelationInfo info) {
        // 排除状态为 "4" 的记录和当前用户
        return super.isSameOrder(orderLevel, info)
                && !"4".equals(info.getStatus())
                && !info.getUserId().equals(getCurrentUserId());
    }

    @Override
    public void onResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            // The 9736 save reply ends the progress dialog, closes the screen and hands
            // createResultIntent back to the caller.
            case 9736:
                dismissProgress();
                setResultAndFinish(createResultIntent());
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    /**
     * Puts the user's own entry back when the stage being edited is the user's stage.
     */
    private void restoreCurrentApprover() {
        if (currentApprover != null && selectedOrder.equals(currentApprover.approveOrder)) {
            List<GroupRelationInfo> infos = CollectionFactory.newList(1);
            infos.add(0, currentApprover);
            insertApprovers(selectedOrder, infos);
        }
    }

    @Override
    protected void onRightImageClicked(View v, int type) {
        if (Utility.isNotEmpty(items)) {
            showLoadingWithId(R.string.please_wait, false);
            // Strips the section rows from items, so that only approver entries are compared.
            removeSectionItems(items);
            // Each original found in items is taken out of items and submitted unchanged. Each
            // original not found is marked d. Whatever is left in items is new and gets appended.
            // For example, originals A and B with edited A and C submit A, B marked d, and C.
            for (GroupRelationInfo info : this.approverList) {
                boolean add = true;
                ListIterator<GroupRelationInfo> iterator = items.listIterator();
                while (iterator.hasNext()) {
                    GroupRelationInfo i = iterator.next();
                    if (info.getUserId().equals(i.getUserId())) {
                        add = false;
                        iterator.remove();
                        break;
                    }
                }
                if (add) {
                        info.setAction("d");
                    }
            }
            this.approverList.addAll(items);
            ApprovalListResp approvalListResp = new ApprovalListResp();
            approvalListResp.approvers = this.approverList;
            approvalListResp.msgId = messageId;
            // Every entry, old or new, carries the message id.
            for (GroupRelationInfo info : approverList) {
                info.msgId = messageId;
            }
            ensureHandler();
            MessageManager.getInstance(getActivity().getApplicationContext()).modifyDocumentApprovers2(approvalListResp,
                    getCurrentUserId(), mParameter.groupNumber, new WeakRefResponseListener(this));
        }
    }

    @Override
    protected void bindAdapter(RVSectionAndContentAdapter<GroupRelationInfo> adapter) {
        // Type 3 is the add/delete row that loadInitialData appends to each editable stage.
        adapter.addItemType(3, R.layout.group_member_header_item);
    }


    @Override
    protected void parseSelectedResult(String json2) {
        // An empty result only re-inserts the user's own entry into its stage. A result that
        // parses to no entries changes nothing.
        if (StringUtils.isEmpty(json2)) {
            restoreCurrentApprover();
        } else {
            List<GroupRelationInfo> relationInfos = Utility.parseArrayList(json2, GroupRelationInfo.class);
            if (Utility.isEmpty(relationInfos)) {
                return;
            }
            if (currentApprover != null && selectedOrder.equals(currentApprover.approveOrder)) {//如果修改时已经选择
                // Putting the user's own entry first keeps it in the stage that insertApprovers
                // fills.
                relationInfos.add(0, currentApprover);
            }
            insertApprovers(selectedOrder, relationInfos);
        }
    }

    @Override
    protected List<GroupRelationInfo> loadInitialData(String json) {
        List<GroupRelationInfo> relationInfos = Utility.parseArrayList(json, GroupRelationInfo.class);
        items = new ArrayList<>();
        // With no approvers, the screen starts with three empty stages and nothing to compare
        // against when saving.
        if (Utility.isEmpty(relationInfos)) {
            addSection(items, null, 1);
            addSection(items, null, 2);
            addSection(items, null, 3);
            approverList = new ArrayList<>();
        } else {
            int maxOrder = 1;//审批最大列表计数，默认至少三个阶段
            int spliterPos = 0;//审批拆分点
            // One pass sets maxOrder to the highest stage in the data and spliterPos to the stage
            // of the user's first entry.
            for (GroupRelationInfo relationInfo : relationInfos) {
                int expiredOrderCount = relationInfo.approveOrder;
                if (expiredOrderCount > maxOrder) {
                    maxOrder = expiredOrderCount;
                }
                String me = relationInfo.getUserId();
                // The user's first entry sets the split point, and maxOrder counts every entry. If
                // the user is absent, spliterPos stays 0 and every stage is editable.
                if (currentApprover == null && getCurrentUserId().equals(me)) {
                    spliterPos = expiredOrderCount;
                    currentApprover = relationInfo;
                }
            }
            maxOrder = maxOrder < 3 ? 3 : maxOrder;//至少三个阶段
            // order is incremented when each header is built, so the stages run from 1 to
            // maxOrder. For example, a user at stage 2 of 2 gives stages 1 to 3, with add/delete
            // rows only on stages 2 and 3.
            for (int order = 0; order < maxOrder;) {
                GroupRelationInfo info = new GroupRelationInfo();
                info.itemType = 1;
                info.approveOrder = ++order;
                items.add(info);
                for (GroupRelationInfo relationInfo : relationInfos) {
                    if (order == relationInfo.approveOrder) {
                        items.add(relationInfo);
                    }
                }
                if (order>=spliterPos){
                    info = new GroupRelationInfo();
                    info.name = getString(R.string.approval_item_add_or_del);
                    info.itemType = 3;
                    info.approveOrder = order;
                    items.add(info);
                }
            }

            // Copies the built list and then drops the section rows, leaving only the original
            // approver entries.
            approverList = new ArrayList<>(items);
            removeSectionItems(approverList);
        }

        return items;
    }


}
