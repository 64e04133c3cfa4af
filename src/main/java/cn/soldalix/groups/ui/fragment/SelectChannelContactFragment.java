/*
 * Lists the contacts for the channel named by the group number, each row showing name and
 * description. Tapping a row returns that contact as JSON under "text" and finishes with a result.
 * onActivityCreated shows a cached list if its code is 1, then requests a fresh one through
 * CrmManager. A successful reply replaces the list, and a failed one shows a message and keeps
 * what is shown.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.AgentSchoolResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("SelectChannelContactFragment")
public class SelectChannelContactFragment extends BaseGradeFragment<AgentSchoolResp.AgentItem> {

    private String groupNumber;

    @Override
    protected int getItemLayoutRes() {
        return R.layout.pref_item;
    }

    @Override
    protected int getTitleResId() {
        return R.string.crm_dynamic_contact;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupNumber = getArguments().getString("group_number");
    }

    @Override
    protected String getItemSubtitle(AgentSchoolResp.AgentItem data) {
        return data.getDesc();
    }

    @Override
    protected String getItemTitle(AgentSchoolResp.AgentItem data) {
        return data.getName();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on header rows are ignored; with one header, position 0 gives 0 - 1 = -1 and
        // returns.
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }

        // getItemAtPosition takes the raw list position, because ListView offsets the header rows
        // itself.
        AgentSchoolResp.AgentItem item = (AgentSchoolResp.AgentItem) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        Intent intent = new Intent();
        // The caller gets the whole item as JSON under "text" and must parse it back.
        intent.putExtra("text", item.toJson());
        finishWithResult(intent);
    }

    private void showContacts(AgentSchoolResp resp) {
        PrefItemAdapter2<AgentSchoolResp.AgentItem> adapter = getItemAdapter();
        // getDatas() is preferred, and the agents field is used only when it is null.
        adapter.setData(resp.getDatas() == null ? resp.agents : resp.getDatas());
        // The base item adapter is told to redraw after its data is swapped.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The cache key uses the user, the "channel_contact" tag and the group number, with the
        // other parts null; the request below uses the same tag.
        String key = CrmManager.buildCrmFileKey(userId, (String) null, "channel_contact", (String) null
                , groupNumber, (String) null, (String) null);
        AgentSchoolResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), key, AgentSchoolResp.class);
        // A cached list is shown only with code 1, so a stored failure reply leaves the list
        // empty.
        if (resp != null && resp.getCode() == 1) {
            showContacts(resp);
        }
        ensureHandler();
        new CrmManager(getActivity()).getCrmChannelContactByChannelId(userId, groupNumber, "channel_contact",true, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 3855:
                AgentSchoolResp share = (AgentSchoolResp) response.getData();
                // A null or failed reply shows the server message and keeps the current list.
                if (share == null || share.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                showContacts(share);
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }
}
