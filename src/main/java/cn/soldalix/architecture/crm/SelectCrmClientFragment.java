/*
 * Searchable list for choosing one client of a group; onCreate must run first to read the group
 * number and name from the arguments. onActivityCreated shows any cached client list at once and
 * then always requests a fresh one from CrmManager. A reply with request id 3851 and code 1
 * replaces the adapter's source. Search filters the loaded list by name, and tapping a row
 * finishes the screen with that client serialized under "text". The title-bar add button opens
 * CreateGroup under this group, and a successful return from it reloads the list.
 */
package cn.soldalix.architecture.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.CreateGroup;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.ui.fragment.SearchFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 选择客户
 */
@FragmentName("SelectCrmClientFragment")
public class SelectCrmClientFragment extends SearchFragment<CrmClientInfoResp.ClientInfo> {

    /**
     * Both come from the fragment arguments in onCreate and feed the requests, the cache key, the
     * subtitle and the add-client intent.
     */
    private String groupNumber;
    private String groupName;
    /**
     * Latest client list from the cache or the server, shared with the adapter and used by search;
     * null until the first list arrives.
     */
    private List<CrmClientInfoResp.ClientInfo> clients;

    /**
     * Asks for the "client" list of the group for the current user; the reply comes back to
     * onResponse through the listener.
     */
    private void loadClients() {
        ensureHandler();
        new CrmManager(getActivity().getApplicationContext())
                .getCrmClientListByGroupNumber(getCurrentUserId(), groupNumber, "client", true, new WeakRefResponseListener(this));

    }
    private void showClients(CrmClientInfoResp resp) {
        // The adapter is given the same list object rather than a copy, so the adapter and search
        // always see the same data.
        clients = resp.getClients();
        PrefItemAdapter2<CrmClientInfoResp.ClientInfo> adapter = getAdapter();
        adapter.setSource(clients);
        adapter.notifyDataSetChanged();
    }

    @Override
    public List<CrmClientInfoResp.ClientInfo> getDataList() {
        return clients;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.pref_sub_list_view;
    }

    protected boolean isSearchable() {
        return true;
    }

    @Override
    protected int getItemLayoutRes() {
        return R.layout.pref_item;
    }

    @Override
    protected String getItemTitle(CrmClientInfoResp.ClientInfo itemData) {
        // A client without a name is shown with an empty title instead of failing.
        return StringUtil.nullToEmpty(itemData.getName());
    }

    @Override
    protected String getItemValue(CrmClientInfoResp.ClientInfo itemData) {
        // Rows show no value text, only the client name.
        return "";
    }

    @Override
    protected List<CrmClientInfoResp.ClientInfo> searchItems(SearchBar searchBar, String searchKey) {
        List<CrmClientInfoResp.ClientInfo> clients = this.clients;
        // Stays null when nothing is loaded or the list is empty, so callers get null rather than
        // an empty result.
        List<CrmClientInfoResp.ClientInfo> filterData = null;
        if (clients != null && !clients.isEmpty()) {
            filterData = new ArrayList<CrmClientInfoResp.ClientInfo>();
            // Filters a copy, so removing non-matching rows never shrinks the shared clients list.
            filterData.addAll(clients);

            Iterator<CrmClientInfoResp.ClientInfo> iter = filterData.iterator();

            // Both sides are upper-cased, so the match ignores case: key "ab" keeps "Cab Store".
            // An empty key keeps every named client.
            searchKey = searchKey.toUpperCase();
            while (iter.hasNext()) {
                CrmClientInfoResp.ClientInfo s = iter.next();
                String name = s.getName();
                // Clients with a null name never match and are always removed.
                if (name != null) {
                    String nameUpper = name.toUpperCase();
                    if (nameUpper.contains(searchKey)) {
                        continue;
                    }
                }

                iter.remove();
            }
        }
        return filterData;
    }

    @Override
    protected int getTitleResId() {
        return R.string.select_client_title;
    }

    protected void returnClientResult(CrmClientInfoResp.ClientInfo itemData) {
        Intent intent = new Intent();
        // The chosen client is passed back as text under "text"; SelectCrmClientTabFragment adds a
        // type extra in its own version.
        intent.putExtra("text", itemData.toJson5());
        setResultAndFinish(intent);
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Code 1 refreshes the list; any other code or a missing body leaves the current list
            // and shows the server message.
            case 3851: {
                CrmClientInfoResp resp = (CrmClientInfoResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    showClients(resp);
                    return;
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                break;
            }

            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String currentUserId = getCurrentUserId();
        // The cache key uses the same user, group and "client" type as loadClients, so it finds
        // the list saved for that request.
        String cacheKey = CrmManager.buildCrmFileKey(currentUserId, groupNumber, "client", null, null, null, null);
        CrmClientInfoResp resp = Utility.readCacheFile(getActivity(), currentUserId, cacheKey, CrmClientInfoResp.class);
        // Cached data is only a first display; loadClients runs in every case and overwrites it
        // when the reply arrives.
        if (resp != null && resp.getCode() == 1) {
            showClients(resp);
        }
        loadClients();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 1 is the CreateGroup screen started from the add button; a
                // successful return means a client may have been added, so the list is fetched
                // again.
                case 1: {
                    if (!isAdded()) {
                        return;
                    }
                    loadClients();
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            // 添加客户
            if (StringUtil.isEmpty(groupNumber)) {
                return;
            }
            ContentQueries.GroupInfo2 groupInfo2 = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
            if (groupInfo2 == null) {
                return;
            }
            Intent intent = CreateGroup.newIntent(getActivity());
            // The stored group id is parsed as a long, so it must be numeric text.
            CreateGroup.putParentExtras(intent, Long.parseLong(groupInfo2.getGroupId()), groupName);
            CreateGroup.putParentGroupNumber(intent, groupNumber);
            startActivityForResult(intent, 1);

        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The fragment must be created with an arguments Bundle; a missing "group_number" leaves
        // groupNumber null and blocks the add button.
        groupNumber = arguments.getString("group_number");
        groupName = arguments.getString("group_name");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }

        CrmClientInfoResp.ClientInfo itemData = (CrmClientInfoResp.ClientInfo) parent.getItemAtPosition(position);
        if (itemData == null) {
            return;
        }
        returnClientResult(itemData);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the searchable variant shows the group name as subtitle and the add button;
        // SelectCrmClientTabFragment turns both off.
        if (isSearchable()) {
            UIAction.setSubTitleText(this, StringUtil.nullToEmpty(groupName));
            UIAction.setRightImageButton(view, R.drawable.ic_add, this);
        }
    }
}
