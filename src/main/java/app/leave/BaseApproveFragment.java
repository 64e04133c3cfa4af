/*
 * Loads the approver steps for a leave flow and turns them into numbered groups for the approval
 * list. Subclasses supply request parameters through buildParams. initData either queries the
 * approvers with those parameters plus groupId, or, when buildParams returns null, shows a single
 * empty step 1 without any request. handleResponse turns a reply with request id 9743 into one
 * group per approve order, or into one empty step when the reply holds no approvers. It then hands
 * approveItems to updateApproveList and passes every other reply to the superclass.
 */
package app.leave;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.BaseApproveListFragment;
import cn.soldalix.groups.ui.view.SelectManagerGroup;
import cn.soldalix.groups.utils.Utility;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseApproveFragment extends BaseApproveListFragment {
    /**
     * Returns the approver query parameters, or null to skip the query and start with one empty
     * step; a returned map must be mutable because initData adds groupId to it.
     */
    abstract Map<String, String> buildParams();

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 9743) {
            GroupRelationResp r = (GroupRelationResp) response.getData();
            List<GroupRelationInfo> ds = r.teacherLeavePersons;
            if (Utility.isNotEmpty((Collection<?>) ds)) {
                // group the approvers by their approve order
                Map<Integer, SelectManagerGroup.GroupData> data = new HashMap<Integer, SelectManagerGroup.GroupData>();
                for (GroupRelationInfo info : ds) {
                    // The approve order is both the map key and the number shown in the group
                    // title, so approvers sharing an order land in the same step.
                    Integer order = info.approveOrder;
                    SelectManagerGroup.GroupData d = data.get(order);
                    if (d == null) {
                        d = new SelectManagerGroup.GroupData(order, getString(R.string.leave_rule_approve_index_fmt, order));
                        data.put(order, d);
                    }
                    d.addMember(info);
                }
                // Steps are read back by key 1, 2, … up to the number of distinct orders, so
                // orders are expected to run from 1 without gaps; for example, orders {1, 1, 2}
                // give two groups, read as keys 1 and 2.
                if (data.size() > 0) {
                    for (int i = 0; i < data.size(); i++) {
                        approveItems.add(data.get(i + 1));
                    }
                }
            } else {
                // An empty reply still yields one blank step 1, so the list always has a slot to
                // select into.
                approveItems.add(new SelectManagerGroup.GroupData(1, getString(R.string.leave_rule_approve_index_fmt, 1)));
            }
            updateApproveList(approveItems);
        } else {
            super.handleResponse(response);
        }
    }


    @Override
    protected void initData() {
        Map<String, String> params = buildParams();
        if (params != null) {
            params.put("groupId", groupNumber);
            presenter.queryLeaveApprovePersons(params, new WeakRefResponseListener(this));
        } else {
            approveItems.add(new SelectManagerGroup.GroupData(1, getString(R.string.leave_rule_approve_index_fmt, 1)));
            updateApproveList(approveItems);
        }
    }
}
