/*
 * Shows, for one message, either a list of audit states with their counts or the results of a
 * keyword search over participants, with only one of the two visible at a time. onStart requests
 * the state summary, and the response with request id 328 fills the state list; tapping a state
 * opens PublishEnterAuditListFragment for that state. A non-empty search switches to the result
 * view, resets paging and requests page 1; responses with id 329 fill or extend the results, and
 * clearing the search returns to the state list. Tapping a result opens its URL in a web page with
 * a token.
 */
package cn.soldalix.architecture.publishentry;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.architecture.publishentry.adapter.PrefItemAdapter;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.CountListResp;
import cn.soldalix.groups.logic.transport.data.PagedItemResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

import java.util.List;

/**
 * 上墙 审核状态
 */
@FragmentName("PublishEnterAuditStateListFragment")
public class PublishEnterAuditStateListFragment extends TitleBarFragment implements
        AdapterView.OnItemClickListener,
        SearchBar.OnSearchListener,
        SearchBar.OnUserSearchListener,
        MGSwipeRefreshListView.RefreshListener {

    private ListView stateListView;
    private View searchListView;
    private AuditStateAdapter stateAdapter;
    private MGSwipeRefreshListView pullListView;
    private PrefItemAdapter resultAdapter;
    private CategoryRequestManager requestManager;
    @SimpleAutowire("msg_id")
    private String mMsgId;

    //分页
    private int pageIndex = 1;
    /**
     * Starts as ENABLED and is reset to it for every new search; after that it holds the
     * has-next-page flag from the last result response.
     */
    private int totalPages = Constants.ToggleFlag.ENABLED;
    private List<PagedItemResp.ItemEntry> resultItems;

    private int viewMode = 0;
    /**
     * The last non-empty keyword from onUserSearch; loadResults sends no request without it, so
     * load-more never fetches anything before a search.
     */
    private String searchKeyword;

    public static final Intent newIntent(Context context, String msgId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, PublishEnterAuditStateListFragment.class);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /**
     * @param viewMode == 0 审核状态列表
     *                 否则是搜索结果
     */
    public void setViewMode(int viewMode) {
        // Needs both views from onViewCreated; it only swaps their visibility and leaves the
        // adapters and paging state as they are.
        this.viewMode = viewMode;
        int stateListViewVis = View.VISIBLE;
        int searchListViewVis = View.GONE;
        if (this.viewMode != 0) {
            stateListViewVis = View.GONE;
            searchListViewVis = View.VISIBLE;
        }
        stateListView.setVisibility(stateListViewVis);
        searchListView.setVisibility(searchListViewVis);
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView mgSwipeRefreshListView) {
        loadResults(false);
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        setViewMode(0);
    }

    /**
     * Left empty, so typing alone triggers nothing; a search starts only through onUserSearch.
     */
    @Override
    public void onSearchTextChanged(SearchBar searchBar, String key) {

    }

    @Override
    public void onUserSearch(SearchBar searchBar, String key) {
        if (StringUtil.isNotEmpty(key)) {
            // The reset comes before the request so that handleResponse sees pageIndex 1 and
            // replaces the old results instead of appending to them.
            pageIndex = 1;
            totalPages = Constants.ToggleFlag.ENABLED;
            pullListView.setCanLoadMore(true);
            // Old rows are cleared and the adapter is notified at once, so the previous search's
            // results are not shown while the new request is pending.
            if (resultItems != null) {
                resultItems.clear();
            }
            resultAdapter.notifyDataSetChanged();
            setViewMode(1);
            searchKeyword = key;
            loadResults(true);
        } else {
            // An empty submitted key behaves the same as clearing the search.
            onSearchCleared(searchBar);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 329) {
            PagedItemResp listData = (PagedItemResp) response.getData();
            if (listData != null && listData.getCode() == 1) {
                List<PagedItemResp.ItemEntry> list = listData.getDatas();
                if (Utility.isNotEmpty(list)) {
                    // pageIndex is 1 only for the first response after a search; after a response
                    // with currentPage 1 it becomes 2, so the next load-more page is appended.
                    if (pageIndex == 1) {
                        resultItems = list;
                        resultAdapter.setData(resultItems);
                    } else {
                        resultItems.addAll(list);
                        resultAdapter.notifyDataSetChanged();
                    }
                }

                pageIndex = listData.getCurrentPage() + 1;
                totalPages = listData.getHasNextPage();
                // Load-more is disabled when the server reports no next page or returns an empty
                // page; resetLoadMore then clears the pending load-more state in either case.
                if (Constants.ToggleFlag.DISABLED.intValue() == totalPages
                        || Utility.isEmpty(list)) {
                    pullListView.setCanLoadMore(false);
                }else{
                    pullListView.setCanLoadMore(true);
                }
                pullListView.resetLoadMore();
            }
        } else if (requestId == 328) {
            CountListResp countListData = (CountListResp) response.getData();
            if (countListData != null && countListData.getCode() == 1) {
                List<CountListResp.CountItem> list = countListData.getDatas();
                // An empty or failed summary leaves the state list showing whatever it held
                // before.
                if (Utility.isNotEmpty(list)) {
                    stateAdapter.setData(list);
                }
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView mgSwipeRefreshListView) {
        loadResults(true);
    }

    public void loadResults(boolean isRefresh) {
        // Without a keyword, nothing is requested. onSearchCleared is given a null bar, which it
        // does not use.
        if (StringUtil.isEmpty(searchKeyword)) {
            onSearchCleared(null);
            return;
        }
        int page = 0;
        if (isRefresh) {
            page = 1;
        } else {
            // Load-more requests pageIndex, the page after the last one the server returned.
            page = pageIndex;
        }
        // Searches by keyword with null in the second position, unlike the per-state list screen,
        // which calls getParticipantPage with a state type.
        requestManager.getParticipantList(mMsgId,  null,searchKeyword, page, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // requestManager has to exist before onStart uses it to request the summary.
        requestManager = new CategoryRequestManager(getActivity());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // Both lists share this listener, so the parent view decides which kind of row was tapped.
        if (stateListView == parent) {
            CountListResp.CountItem item = (CountListResp.CountItem) parent.getItemAtPosition(position);
            // The state's type selects which list to show, and its key becomes that screen's
            // title.
            intent = PublishEnterAuditListFragment.newIntent(getActivity(), mMsgId, item.getType(), item.getKey());
        } else {
            PagedItemResp.ItemEntry item = (PagedItemResp.ItemEntry) parent.getItemAtPosition(position);
            String url = item.getUrl();
            intent = ViewWebPage.newIntent(getActivity(), null, url);
            ViewWebPage.putTakeToken(intent);
        }
        startActivity(intent);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Running this in onStart rather than only once refreshes the counts each time the screen
        // starts again, e.g. after a state changed in the per-state list.
        requestManager.getParticipantSummary(mMsgId, this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.publish_enter_audit_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        stateListView = (ListView) findViewInRoot(R.id.list);
        SearchBar searchBar = (SearchBar) findViewInRoot(R.id.search_bar);
        searchBar.setOnSearchListener(this);
        searchBar.setUserSearchListener(this);
        stateAdapter = new AuditStateAdapter(getActivity());
        stateListView.setAdapter(stateAdapter);
        stateListView.setOnItemClickListener(this);

        //搜索结果
        searchListView = findViewInRoot(R.id.search_list_view);
        pullListView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        // Refresh and load-more start disabled; onUserSearch and handleResponse turn load-more on
        // when another page exists.
        pullListView.setCanRefresh(false);
        pullListView.setCanLoadMore(false);
        pullListView.setCallPullUpWhileScrollTo(10);
        pullListView.setOnItemClickListener(this);
        pullListView.setOnRefreshListener(this);
        resultAdapter = new PrefItemAdapter(getActivity());
        pullListView.setAdapter(resultAdapter);
        UIAction.setEmptyViewDefault(pullListView.getRefreshableView(), getActivity(), null);
    }


    @Override
    protected int popFragment() {
        return R.layout.publish_enter_audit_list;
    }

    /**
     * 审核状态列表Adapter
     */

    public static class AuditStateAdapter extends BaseListAdapter2<CountListResp.CountItem> {
        /**
         * 构造函数
         *
         * @param context 环境
         */
        public AuditStateAdapter(Context context) {
            super(context);
        }

        /**
         * Reuses convertView with a ViewHolder kept in its tag, so findViewById runs only when a
         * new row is inflated.
         */
        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.pref_item_a, null);
                holder = new ViewHolder();
                holder.keyView = (TextView) convertView.findViewById(R.id.key);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CountListResp.CountItem item = getItem(position);
            holder.keyView.setText(item.getKey());
            // Concatenating with an empty string passes a CharSequence; passing the int count
            // directly would call setText(int) and treat it as a resource id.
            holder.valueView.setText("" + item.getCount());

            return convertView;
        }

        public static class ViewHolder {
            public TextView keyView;
            public TextView valueView;
        }
    }
}
