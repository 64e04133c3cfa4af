/*
 * Lets the user search schools (GroupResp.PesSchool) within one area and return the tapped one as
 * the result. The first load fetches page 1 with an empty name, typing re-queries from page 1, and
 * the load-more callback fetches further pages with the same keyword. The fields page, keyword and
 * firstLoad are shared between the request side and handleResponse, which uses firstLoad and the
 * response's page flags to decide whether a batch replaces or extends the list.
 */
package app.ui.workdynamic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SearchBarListFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("SearchCustomerFragment")
public class CustomerSearchFragment extends SearchBarListFragment<GroupResp.PesSchool> implements BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Sent as "areaId" with every query; stays null if the fragment was created without arguments.
     */
    private String areaId;
    private GroupManager schoolLogic;
    private int page = 1;
    private boolean firstLoad = true;
    private String keyword;
    /**
     * Holds only the last batch received, not the whole list shown; onSearchCleared puts it back
     * into the adapter.
     */
    private List<GroupResp.PesSchool> schools;

    public static Intent createIntent(Context context, String areaId) {
        Intent intent = NormalActivityIntents.createIntent(context, CustomerSearchFragment.class);
        intent.putExtra("area_id", areaId);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            areaId = args.getString("area_id");
        }
    }

    /**
     * Every query carries areaId, the current page and the name; with keywordPreload false the
     * request goes out even when name is empty, which is how the initial and load-more requests
     * fetch the unfiltered list.
     */
    private void loadSchools(String name, boolean keywordPreload) {
        Map<String, String> map = new HashMap<>(2);
        map.put("areaId", areaId);
        map.put("page", String.valueOf(page));
        // a keyword search is only sent when there is a keyword
        if (!keywordPreload || StringUtils.isNotEmpty(name)) {
            map.put("name", name);
            schoolLogic.queryGroupByKeywords(map, getWeakListener());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (schoolLogic == null) {
            schoolLogic = GroupManager.newInstance(getAppContext());
        }
        // An empty name with keywordPreload false fetches page 1 of all schools in the area.
        loadSchools("", false);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.customer_search_item;
    }

    @Override
    protected int getHintResId() {
        return R.string.from_school_resource_title;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, GroupResp.PesSchool item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, item.getKey());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showLongToast(R.string.txt_customer);
        rootView.setBackgroundResource(R.color.bg_content);
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        super.onSearchCleared(searchBar);
        page = 1;
        keyword = "";
        firstLoad = true;
        // Shows the last received batch at once while the unfiltered page 1 is requested again.
        adapter.setNewData(schools);
        loadSchools(keyword, false);
    }

    @Override
    public void onSearchTextChanged(SearchBar searchBar, String newText) {
        super.onSearchTextChanged(searchBar, newText);
        keyword = newText;
        page = 1;
        firstLoad = true;
        // keywordPreload is true, so deleting the text down to empty sends nothing and the list
        // keeps its last results.
        loadSchools(keyword, true);
    }

    @Override
    protected void handleResponse(Response response) {
        int resultCode = response.getRequestInfo().getRequestId();
        switch (resultCode) {
            case 366:
                GroupResp data = (GroupResp) response.getData();
                schools = data.schools;
                // An empty first batch clears the list and turns load-more off; an empty later
                // batch changes neither the list nor the load-more state.
                if (Utility.isEmpty(schools)) {
                    if (firstLoad) {
                        getAdapter().setEnableLoadMore(false);
                        adapter.setNewData(schools);
                    }
                    return;
                }
                // Load-more is switched off first and only re-enabled, with this fragment as
                // listener, when hasNextPage is non-null and non-zero. Example: the first load
                // returns page 1 with hasNextPage 1, so the batch replaces the list and firstLoad
                // becomes false; reaching the end calls onLoadMoreRequested for page 2, whose
                // batch is appended.
                getAdapter().setEnableLoadMore(false);
                if (data.getHasNextPage() != null && data.getHasNextPage() != 0) {
                    getAdapter().setEnableLoadMore(true);
                    getAdapter().setOnLoadMoreListener(this, recyclerView);
                    if (firstLoad) {
                        adapter.setNewData(schools);
                        firstLoad = false;
                    } else {
                        adapter.addData(schools);
                    }
                } else {
                    getAdapter().setOnLoadMoreListener(null, recyclerView);
                    // On the last page, page 1 replaces the list and page 2 or later is
                    // appended.
                    if (data.getCurrentPage() <= 1) {
                        adapter.setNewData(schools);
                    } else {
                        adapter.addData(schools);
                    }
                }
                break;
            // Responses with this id are consumed with no action; all other ids go to the base
            // class.
            case 370:
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        GroupResp.PesSchool school = this.adapter.getItem(position);
        // The caller in WorkDynamicFragment parses the result's "text" extra as a
        // GroupResp.PesSchool.
        setResultObject(school);
    }

    @Override
    public void onLoadMoreRequested() {
        // Moves to the next page in append mode; keywordPreload false lets paging work with an
        // empty keyword too.
        page += 1;
        firstLoad = false;
        loadSchools(keyword, false);
    }
}
