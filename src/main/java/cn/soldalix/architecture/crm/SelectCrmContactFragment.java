/*
 * Lists the group's CRM contacts and returns the one tapped. onActivityCreated first shows the
 * cached contact list for this user and group, if its code is 1, and then requests a fresh list.
 * The response replaces the adapter data through showContacts. Tapping a contact that has an id
 * finishes with its JSON under "text".
 */
package cn.soldalix.architecture.crm;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.ContactListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter3;
import cn.soldalix.groups.ui.fragment.BaseListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * CRM 联系人列表
 */
@FragmentName("SelectCrmContactListFragment")
public class SelectCrmContactFragment extends BaseListFragment<ContactInfo> {

    private String groupNumber;


    /**
     * Replaces the adapter's data wholesale. Both the cache and the network result come through
     * here, so whichever arrives later is what is shown.
     */
    private void showContacts(@NonNull ContactListResp response) {
        BaseListAdapter3<ContactInfo> adapter = getAdapter();
        adapter.setData(response.getContacts());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected CharSequence getItemText(ContactInfo contactInfo) {
        return contactInfo.getName();
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 3854:
                ContactListResp resp = (ContactListResp) response.getData();
                if (null == resp || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    showContacts(resp);
                }
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The cache key uses the same user, group and "crm_contact" tag as the request made below.
        String fileName = CrmManager.buildCrmFileKey(userId, null, "crm_contact", groupNumber,
                null, null, null);

        ContactListResp response = Utility.readCacheFile(getActivity(), userId, fileName,
                ContactListResp.class);
        if (response != null && response.getCode() == 1) {
            showContacts(response);
        }

        ensureHandler();

        CrmManager cm = new CrmManager(getActivity().getApplicationContext());
        cm.getCrmContactByClientId(userId, groupNumber, "crm_contact", true, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mBundle = getArguments();
        groupNumber = mBundle.getString("group_number");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions that fall inside header views have no contact, so they are skipped.
        if ((parent instanceof ListView) && (position - ((ListView) parent).getHeaderViewsCount() < 0)) {
            return;
        }

        ContactInfo category = (ContactInfo) parent.getItemAtPosition(position);
        // Rows without an id are ignored, so only contacts with an id are returned to the caller.
        if (category == null || category.getId() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("text", category.toJson());
        setResultAndFinish(intent);
    }

    @Override
    protected int getTitleResId() {
        return R.string.crm_dynamic_contact;
    }
}
