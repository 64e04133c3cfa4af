/*
 * Shows a paged, searchable list of PES schools and returns the one the user taps to the calling
 * screen. onActivityCreated creates the CrmManager and asks for page 1. Each search, clear or
 * load-more goes through loadSchools, which records the page and keyword in shared fields before
 * sending the request. handleResponse uses the page that was asked for to decide between replacing
 * the list (page 1) and appending to it. It then sets the next page from the server's reply and
 * tells the adapter whether more pages exist.
 */
package cn.soldalix.architecture.crm.open_an_account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.ItemListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("SelectPesSchoolsFragment")
public class SelectPesSchoolsFragment extends ItemListFragment
        implements BaseQuickAdapter.RequestLoadMoreListener,
        SearchBar.OnSearchListener,
        SearchBar.OnUserSearchListener {

    private SearchBar searchBar;
    /**
     * Page the next request asks for. Page 1 shows the loading indicator and replaces the list.
     * After each reply it becomes the server's current page plus one.
     */
    public int pageIndex = 1;
    /**
     * Last search term sent, which load-more reuses so later pages keep the same filter. Null
     * means unfiltered.
     */
    public String keyword;
    /**
     * Created in onActivityCreated, so loadSchools can only run after that point.
     */
    private CrmManager schoolApi;

    public static final Intent createIntent(Context context) {
        return TitleBarFragment.newNormalIntent(context, SelectPesSchoolsFragment.class);
    }

    @Override
    protected int popFragment() {
        return R.layout.search_recycler_view;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void handleResponse(Response response) {
        // Only the school list reply is handled here. Other responses go to the base class.
        if (response.getRequestInfo().getRequestId() == 3874) {
            dismissProgress();

            GroupResp resp = (GroupResp) response.getData();
            List<GroupResp.PesSchool> schools = resp.schools;
            // pageIndex still holds the page that was requested. A new search or a clear asks for
            // page 1 and replaces the list. For example, a load-more for page 2 appends, and a
            // reply with currentPage 2 then sets pageIndex to 3.
            if (pageIndex == 1) {
                adapter.setNewData(schools);
            } else {
                adapter.addData(schools);
            }
            // Load-more asks for the page after the one the server last reported.
            pageIndex = resp.getCurrentPage() + 1;
            // loadMoreComplete lets the adapter ask for another page. loadMoreEnd stops further
            // load-more calls when the server reports no next page.
            if (Constants.ToggleFlag.ENABLED.equals(resp.getHasNextPage())) {
                adapter.loadMoreComplete();
            } else {
                adapter.loadMoreEnd();
            }
        } else {
            super.handleResponse(response);
        }

    }

    @Override
    public void onLoadMoreRequested() {
        // Uses the keyword and page left by the last request and reply, so scrolling continues the
        // current search.
        loadSchools(keyword, pageIndex);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter.setEnableLoadMore(true);
        // Binding the listener to recyclerView makes the adapter call onLoadMoreRequested near the
        // end of the list.
        adapter.setOnLoadMoreListener(this, recyclerView);
        searchBar = (SearchBar) findViewInRoot(R.id.search_bar);
        searchBar.setOnSearchListener(this);
        searchBar.setUserSearchListener(this);
        UIAction.setTitleRes(this, R.string.relevance_school);
    }

    @Override
    public void onUserSearch(SearchBar bar, String newText) {
        // A new search term restarts at page 1, so its reply replaces the current list.
        loadSchools(newText, 1);
    }

    @Override
    public void onSearchCleared(SearchBar bar) {
        keyword = null;
        loadSchools((String) null, 1);
    }

    @Override
    public void onSearchTextChanged(SearchBar bar, String newText) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        schoolApi = new CrmManager(getAppContext());
        loadSchools((String) null, pageIndex);
    }

    public void loadSchools(@Nullable String keyword, int start) {
        // Set before the request so handleResponse knows whether to replace or append.
        pageIndex = start;
        if (pageIndex == 1) {
            showLoadingRes(R.string.loading_data);
        }
        Map<String, String> param = new HashMap<>();
        this.keyword = keyword;
        // A null or empty keyword sends no name parameter, so the list is unfiltered.
        if (StringUtil.isNotEmpty(keyword)) {
            param.put("name", keyword);
        }
        // The page number is always sent, including 1 for the first page.
        param.put("currentPage", String.valueOf(start));
        schoolApi.getPesSchools(param, new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // The tapped school is sent back under the "data" extra, and this screen closes.
        GroupResp.PesSchool pesSchool = (GroupResp.PesSchool) this.adapter.getItem(position);
        Intent intent = new Intent();
        intent.putExtra("data", pesSchool);
        setResultAndFinish(intent);
    }
}
