/*
 * Lets the user pick one contract of a group and returns it to the caller as JSON. On activity
 * creation it shows a cached contract list at once, then requests a fresh list. The response for
 * request id 3867 replaces the items through loadRelatives. relativeList holds the full list, the
 * search hook filters a copy of it, and a tap on a row ends the screen with that contract under
 * the "text" extra.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.ContractResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 选择关联合同
 */
@FragmentName("SelectRelativeContractFragment")
public class SelectRelativeContractFragment extends SearchFragment<ContractResponse.ContractSummary> {

    /**
     * Full, unfiltered contract list from the latest cache read or response. It is null until one
     * arrives, so getDataList and searchItems see no data before then.
     */
    private List<ContractResponse.ContractSummary> relativeList;

    /**
     * Replaces the list and the adapter items with the response's contracts. It is called for both
     * the cached copy and the network result, so whichever comes later wins.
     */
    private void loadRelatives(ContractResponse contractResponse) {
        relativeList = contractResponse.getContracts();
        PrefItemAdapter2<ContractResponse.ContractSummary> adapter = getAdapter();
        adapter.setItems(relativeList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public List<ContractResponse.ContractSummary> getDataList() {
        return this.relativeList;
    }

    @Override
    protected String getItemTitle(ContractResponse.ContractSummary data) {
        // The row title is the contract name placed into a format string. The value column is left
        // blank by getItemValue.
        return StringUtils.nullToEmpty(getString(R.string.crm_contract_fmt, data.getName()));
    }

    @Override
    protected String getItemValue(ContractResponse.ContractSummary data) {
        return "";
    }

    @Override
    protected List<ContractResponse.ContractSummary> searchItems(SearchBar searchBar, String key) {
        // Filters a copy so relativeList stays whole for the next search. Returns null rather than
        // an empty list when no contracts are loaded.
        List<ContractResponse.ContractSummary> source = relativeList;
        List<ContractResponse.ContractSummary> dest = null;
        if (source != null && !source.isEmpty()) {
            dest = new ArrayList<>();
            dest.addAll(source);

            Iterator<ContractResponse.ContractSummary> iter = dest.iterator();
            // Both sides are upper-cased, so this is a case-insensitive substring test: key "ab"
            // keeps "Lab lease" and drops "Rent". A record with a null name never matches.
            String keyUP = key.toUpperCase();
            while (iter.hasNext()) {
                ContractResponse.ContractSummary n = iter.next();
                String name = n.getName();
                if (!(name != null && name.toUpperCase().contains(keyUP))) {
                    iter.remove();
                }
            }
        }
        return dest;
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped, because getActivity
        // would then give null.
        if (!isAdded()) {
            return;
        }

        if (response.getRequestInfo().getRequestId() != 3867) {
            super.handleResponse(response);
        } else {
            ContractResponse contractResponse = (ContractResponse) response.getData();
            // A missing body or a code other than 1 shows the response message and leaves the
            // current list unchanged.
            if (contractResponse == null || contractResponse.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            loadRelatives(contractResponse);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIAction.setTitleRes(this, R.string.crm_contract_relative);
        Bundle bundle = getArguments();
        String groupNumber = bundle.getString("group_number");
        CrmManager fm = new CrmManager(getActivity().getApplicationContext());
        String userId = getCurrentUserId();
        // The cache key depends only on the user and the group number, so the same user and group
        // always reopen the same cache file.
        String contractFileName = CrmManager.buildCrmFileKey(getCurrentUserId(), groupNumber, null, null, null, null, null);
        ContractResponse contractResponse = Utility.readCacheFile(getActivity(), userId, contractFileName, ContractResponse.class);
        // A cached list is shown right away so the screen is not empty while the request below
        // runs.
        if (contractResponse != null) {
            loadRelatives(contractResponse);
        }

        ensureHandler();
        fm.getContractList(groupNumber, userId, new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Sends the tapped contract back serialised with toJsonString. A null item at the position
        // does nothing.
        ContractResponse.ContractSummary item = (ContractResponse.ContractSummary) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("text", item.toJsonString());
        setResultAndFinish(intent);
    }
}
