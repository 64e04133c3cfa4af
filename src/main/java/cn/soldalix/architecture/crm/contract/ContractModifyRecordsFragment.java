/*
 * Lists the modification records of one contract. onActivityCreated reads grade_id and
 * category_type from the arguments and asks CrmManager for the records. Responses with request id
 * 3868 are handled here and fill the adapter; any other id goes to the base class. Each row shows
 * the title, the first ten characters of the creation time and the content on a second line.
 */
package cn.soldalix.architecture.crm.contract;

import android.content.Context;
import android.os.Bundle;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.ContractResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.fragment.BaseListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("ContractModifyRecordsFragment")
public class ContractModifyRecordsFragment extends BaseListFragment<ContractResponse.CrmModifyRecord> {

    @Override
    protected CharSequence getItemText(ContractResponse.CrmModifyRecord item) {
        // createTime must be non-null and at least ten characters long, or substring throws.
        return item.title + " " + item.createTime.substring(0, 10) + " \n" + item.content;
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (response.getRequestInfo().getRequestId() != 3868) {
            super.onRequestResponse(response);
        } else {
            ContractResponse resp = (ContractResponse) response.getData();
            // A null body or a code other than 1 shows the response message and leaves the list as
            // it was.
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            List<ContractResponse.CrmModifyRecord> items = resp.crmModifyRecords;
            // An empty or null list returns without touching the adapter, so any items already
            // shown remain.
            if (Utility.isEmpty(items)) {
                return;
            }
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Bundle.getLong returns 0 when the key is absent, so the request then carries "0" as the
        // id.
        Long gradeId = bundle.getLong("grade_id");
        String categoryType = bundle.getString("category_type");
        ensureHandler();
        Context context = getActivity().getApplicationContext();
        CrmManager crmManager = new CrmManager(context);
        crmManager.getContractModifyRecords(gradeId.toString(),categoryType, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    protected int getTitleResId() {
        return R.string.crm_modify_record;
    }
}
