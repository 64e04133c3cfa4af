/*
 * Lets the user pick a contract for a client and returns it to the caller. On start it shows a
 * cached contract list at once, if one exists with code 1, then asks the server for a fresh list,
 * whose response replaces the adapter source. The add button opens a screen for creating a
 * contract with request code 1, and a successful return triggers another fetch. Tapping a contract
 * finishes with its JSON in the "text" extra.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ContractResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("SelectContractListFragment")
public class SelectContractListFragment extends BaseListFragment2<ContractResponse.ContractSummary> {

	/**
	 * Read from the "clientId" argument; the add button does nothing while it is empty.
	 */
	private String clientId;
	/**
	 * Stays null unless the arguments contain "message_type".
	 */
	private String messageType;
	private String groupNumber;

	private void requestContracts() {
		ensureHandler();
		CrmManager manager = new CrmManager(getActivity().getApplicationContext());
		String userId = getCurrentUserId();
		// The fragment is held weakly as the listener, so the reply comes back through onResponse.
		manager.getCrmContractListByGroupNumber(userId, clientId, messageType, true, new WeakRefResponseListener(this));
	}

	private void showContracts(ContractResponse response) {
		PrefItemAdapter2<ContractResponse.ContractSummary> a = getAdapter();
		// Replaces the whole source with the response's contracts rather than appending.
		a.setSource(response.getContracts());
		a.notifyDataSetChanged();
	}

	@Override
	protected int getItemLayoutRes() {
		return R.layout.pref_item;
	}

	@Override
	protected String getItemTitle(ContractResponse.ContractSummary summary) {
		return summary.getName();
	}

	@Override
	protected String getItemValue(ContractResponse.ContractSummary summary) {
		return summary.getExtension();
	}

	@Override
	protected int getTitleResId() {
		return R.string.crm_select_contract_title;
	}

	@Override
	public void onResponse(Response response) {
		if (!isAdded()) {
			return;
		}

		int val = response.getRequestInfo().getRequestId();
		// Responses for other requests are handed to the base class.
		if (val != R.id.get_crm_contract_list) {
			super.onResponse(response);
            return;
        }

		ContractResponse r = (ContractResponse) response.getData();
		// Code 1 means success; otherwise the response message is shown and the list keeps its
		// current contents.
		if (r == null || r.getCode() != 1) {
			UIAction.showResponseMessage(this, getActivity(), response, 0);
			return;
		}

		showContracts(r);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String userId = getCurrentUserId();
		// The cache key uses the same user, client and message type as the request, so the cached
		// list matches what requestContracts fetches.
		String key = CrmManager.buildCrmFileKey(userId, clientId, messageType, null, null, null, null);
		ContractResponse r = Utility.readCacheFile(getActivity(), userId, key, ContractResponse.class);
		if (r != null && r.getCode() == 1) {
			showContracts(r);
		}
		// The network request runs even when cached data was shown, so the list is refreshed
		// afterwards.
		requestContracts();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isAdded()) {
            return;
        }
		// Cancelled or failed results go to the base class; only RESULT_OK is handled here.
		if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
		switch (requestCode) {
			// Request code 1 is the add-contract screen started from onClick; a new contract means
			// the list is fetched again.
			case 1:
				if (!isAdded()) {
					return;
				}
				requestContracts();
				break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_right_img_btn) {
			if (StringUtils.isEmpty(clientId)) {
				return;
			}
			// Looks up the group locally by number; if it is not found, the add screen is not
			// opened.
			ContentQueries.GroupInfo2 groupInfo2 = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri,  groupNumber, getCurrentUserId());
			if (groupInfo2 == null) {
				return;
			}
			Intent intent = NormalActivity.getAddContractIntent(getActivity(), groupInfo2.getGroupId(), groupNumber, groupInfo2.getGroupType(), groupInfo2.getName());
			startActivityForResult(intent, 1);
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle d = getArguments();
		clientId = d.getString("clientId");
		groupNumber = d.getString("group_number");
		d.getString("group_name");

		if (d.containsKey("message_type")) {
			messageType = d.getString("message_type");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> p, View view, int position, long id) {
		if (p instanceof ListView) {
			ListView lv = (ListView) p;
			int count = lv.getHeaderViewsCount();
			// Positions count header rows first, so subtracting the header count gives the data
			// index; for example, with one header, position 0 gives -1 and is a header.
			int subPosition = position - count;
			// Header点击不处理
			if (subPosition < 0) {
				return;
			}
		}
		ContractResponse.ContractSummary itemAtPosition = (ContractResponse.ContractSummary) p.getItemAtPosition(position);
		// Rows with no item or no contract id return nothing to the caller.
		if (itemAtPosition == null || itemAtPosition.getId() == null) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("text", itemAtPosition.toJsonString());
		setResultAndFinish(intent);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UIAction.setRightImageButton(view, R.drawable.ic_add, this);
	}
}
