/*
 * A picker screen that lists CRM entries and hands the chosen one to setResultAndFinish as JSON in
 * the "text" extra. At start it finds the group by groupNumber through ContentQueries, builds
 * cacheKey from it, and shows the entries selected earlier, read back from the cache file. Typing
 * in the search bar switches to paged remote search through CrmManager; replies reach onResponse,
 * which fills searchResults and sets the paging fields startIndex and loadStatus that the next
 * load-more request reads. Picking a row appends it to selectedItems and writes that list back to
 * the cache before finishing. The list header returns a fixed "inside demand" entry.
 */
package cn.soldalix.groups.ui.demandwork.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.demandwork.adapter.GroupInfoAdapter;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

@FragmentName("SelectCrmUserFragment")
public class SelectCrmUserFragment extends BaseFragment
        implements AdapterView.OnItemClickListener ,View.OnClickListener,MGSwipeRefreshListView.RefreshListener ,SearchBar.OnSearchListener
{
    private GroupInfoAdapter adapter;
    private SearchBar searchBar;
    private MGSwipeRefreshListView listView;

    /**
     * The call still running, kept so that a newer search or onDestroyView can cancel it.
     */
    private Call<ClientResp> searchCall;
    /**
     * Holds the hasNextPage value of the last successful reply; null or DISABLED turns load-more
     * off.
     */
    private Integer loadStatus;
    /**
     * Holds the current page of the last reply and is passed unchanged as start by onLoadMore;
     * null or a value of zero or less makes the next reply replace searchResults instead of
     * appending to it.
     */
    private Integer startIndex;

    /**
     * Set only in loadLocalData from the PId of the group found by groupNumber; stays null if no
     * group is found.
     */
    private String groupId;
    private String groupNumber;

    private String title;
    private String messageType;
    private String groupName;


    /**
     * Accumulates search replies across pages and is cleared in onDestroyView and onSearchCleared.
     */
    private List<GroupInfo> searchResults;

    // 加载选定的成员
    private List<GroupInfo> selectedItems;


    /**
     * Null or empty means the selection is neither read from nor written to the cache.
     */
    private String cacheKey;
    private CrmManager service;


    /**
     * Wraps selectedItems in a ClientResp so that loadLocalData can read it back with
     * ClientResp.class under the same key.
     */
    private void cacheSelection() {
        if (!StringUtils.isEmpty(cacheKey)) {
            GroupResp resp = new ClientResp();
            resp.setGroups(selectedItems);
            Utility.saveContentToCache(getActivity(), getCurrentUserId(), cacheKey, resp);
        }
    }



    /**
     * Cancels the previous search before starting a new one, so only the latest keyword's call
     * stays running; the reply arrives in onResponse through the WeakRefResponseListener.
     */
    private void requestUsers(String keyword, Integer start) {
        ensureHandler();

        final Call<ClientResp> call = searchCall;
        if (call != null) {
            call.cancel();
        }
        searchCall = getService()
                .queryWorksheetListByKeyword(getCurrentUserId(),groupId,keyword,
                        groupNumber, messageType,start,
                        new WeakRefResponseListener(this));
    }


    /**
     * A null or empty list returns early and leaves the adapter and list as they are, so whatever
     * rows were shown before stay visible.
     */
    private void showResults(List<GroupInfo> groupInfoList) {
        if (groupInfoList != null && !groupInfoList.isEmpty()) {
            listView.setVisibility(View.VISIBLE);
            listView.requestLayout();
            adapter.setData(groupInfoList);
            adapter.notifyDataSetChanged();
        }
    }


    private void initViews(View view) {
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        // A title from the arguments wins; the string resource is only a fallback.
        if (StringUtils.isEmpty(title)) {
            title = getString(getTitleResId());
        }
        UIAction.setTitleText(this, title);
        UIAction.setSubTitleText(this, StringUtils.emptyIfNull(groupName));

        view.findViewById(R.id.empty_view);

        searchBar = (SearchBar) view.findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(this);


        // 列表
        View header = LayoutInflater.from(getActivity())
                .inflate(R.layout.pref_item,
                        null);
        ((TextView) header.findViewById(R.id.key)).setText(R.string.inside_demand);
        // Clicks on the header go to onClick, where any view other than the back button returns
        // the "inside demand" entry.
        header.setOnClickListener(this);

        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        // The header is added before setAdapter, because older ListView versions reject
        // addHeaderView after an adapter is set.
        listView.getRefreshableView().addHeaderView(header);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        listView.setCallPullUpWhileScrollTo(0);

        GroupInfoAdapter adapter = new GroupInfoAdapter(getActivity());
        this.adapter = adapter;
        listView.setAdapter(adapter);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Creates the manager on first use with the application context, so it does not hold the
     * activity.
     */
    private CrmManager getService(){
        if (service == null){
            service = new CrmManager(getActivity().getApplicationContext());
        }
        return service;
    }



    /**
     * Cancels the search still running so its reply no longer drives a view that has been torn
     * down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Call<ClientResp> call = searchCall;
        if (call != null) {
            call.cancel();
        }

        if (searchResults != null) {
            searchResults.clear();
        }
    }

    private int getLayoutId() {
        return R.layout.query_crm_user_list_view;
    }

    private int getTitleResId() {
        return R.string.research_customer;
    }

    /**
     * The arguments are optional; any missing key leaves its field null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            title = b.getString("title");
            groupNumber = b.getString("group_number");
            groupName = b.getString("group_name");
            messageType = b.getString("message_type");
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Runs after onViewCreated, because loadLocalData uses the listView that initViews sets.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadLocalData();
    }


    /**
     * Any early return leaves groupId and cacheKey null, so nothing is cached and the list starts
     * empty.
     */
    private void loadLocalData() {

        String userId = getCurrentUserId();
        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity() ,
                ClassTreeContract.GUris.gUri , groupNumber , userId);

        if (groupInfo == null) {
            return;
        }
        groupId = groupInfo.getPId();
        if (StringUtils.isEmpty(groupId)) {
            return;
        }


        if (!StringUtils.isEmpty(groupNumber)) {
            cacheKey = CrmManager.buildCrmFileKey(userId, groupNumber, messageType , "crm_user",
                    null,null,null);
        }

        if (!StringUtils.isEmpty(cacheKey)) {
            ClientResp clientResp= Utility.readCacheFile(getActivity(), userId, cacheKey, ClientResp.class);
            if (clientResp != null) {
                selectedItems = clientResp.getGroups();
            }
        }


        // 显示选定的成员
        listView.setCanRefresh(false);
        showResults(selectedItems);
    }


    @Nullable
    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container,
                     final Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }


    /**
     * Positions count the header rows, so they are subtracted first; with one header, position 1
     * maps to adapter item 0.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        ListView lv = (ListView) adapterView;
        position -= lv.getHeaderViewsCount();
        GroupInfo groupInfo = adapter.getItem(position);

        if (selectedItems == null) {
            selectedItems = new ArrayList<GroupInfo>();
        }

        // contains depends on GroupInfo.equals; an entry already selected is not added again, and
        // the cache is not rewritten.
        if (!selectedItems.contains(groupInfo)) {
            selectedItems.add(groupInfo);
            cacheSelection();
        }

        Intent intent = new Intent();
        // The chosen entry goes back to the caller as JSON in the "text" extra.
        intent.putExtra("text", GsonUtil.getGson().toJson(groupInfo));
        setResultAndFinish(intent);
    }

    /**
     * The back button goes back; any other view, in practice the list header, returns a made-up
     * entry with a null id and the inside-demand label.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.title_left_img_btn == id) {
            getActivity().onBackPressed();
        } else {
            GroupBaseInfo groupInfo = new GroupInfo();
            groupInfo.setId((Long) null);
            groupInfo.setName(getString(R.string.inside_demand));

            Intent intent = new Intent();
            intent.putExtra("text", GsonUtil.getGson().toJson(groupInfo));
            setResultAndFinish(intent);

        }
    }

    /**
     * Requests the next page with the same keyword; startIndex comes from the last reply.
     */
    @Override
    public void onLoadMore(MGSwipeRefreshListView view) {
        // 上拉加载
        requestUsers(searchBar.getEditText().getText().toString(), startIndex);
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView view) {
        // 下拉刷新
        String text = searchBar.getEditText().getText().toString();
        // Clearing startIndex makes the next reply replace searchResults, and the request asks for
        // page 1.
        startIndex = null;
        loadStatus = null;
        requestUsers(text, 1);
    }


    /**
     * Each text change starts a fresh first-page search, and requestUsers cancels the one before
     * it.
     */
    @Override
    public void onSearchTextChanged(SearchBar searchBar, String text) {
        listView.setCanRefresh(true);
        onRefresh(listView);
    }

    /**
     * Going back to the cached selection also hides the loading footer and turns refresh off, so
     * no remote paging starts from this view.
     */
    @Override
    public void onSearchCleared(SearchBar searchBar) {
        if (searchResults != null) {
            searchResults.clear();
        }
        listView.setCanRefresh(false);
        listView.getFooterLoadingView().setVisibility(View.GONE);
        showResults(selectedItems);
    }



    /**
     * The reply can arrive after the fragment is detached, so it is dropped unless the fragment is
     * still added.
     */
    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        Object data = response.getData();
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 3868:{
                ClientResp resp = (ClientResp) data;
                // Code 1 counts as success; any other code, or a null reply, only shows the
                // response message, and the refresh indicator still stops below.
                if (resp!=null&&resp.getCode() == 1){
                    List<GroupInfo > list = resp.getGroups();
                    if (list==null){
                        list = new ArrayList<>();
                    }
                    if (searchResults == null){
                        searchResults = new ArrayList<>();
                    }

                    // Trace: after onRefresh startIndex is null, so the list is cleared; a reply
                    // with currentPage 1 sets startIndex to 1, and the next load-more reply then
                    // appends.
                    if (startIndex == null || startIndex<=0){
                        if (searchResults!=null){
                            searchResults.clear();
                        }
                    }

                    searchResults.addAll(list);
                    if (searchResults.isEmpty()){
                        adapter.setData(searchResults);
                        adapter.notifyDataSetChanged();
                    }
                    // A missing page becomes 0, so the next reply is treated as a first page
                    // again.
                    startIndex = resp.getCurrentPage() == null ? 0:resp.getCurrentPage();
                    loadStatus = resp.getHasNextPage();
                }else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                listView.onRefreshComplete();

                // Load-more is offered only when loadStatus is set and differs from DISABLED.
                if ((loadStatus!=null && loadStatus.intValue() == Constants.ToggleFlag.DISABLED.intValue()) || loadStatus == null){
                    listView.setCanLoadMore(false);
                    listView.setNoMore(null);
                }else {
                    listView.setCanLoadMore(true);
                    listView.setLoadMore(null);
                }
                // If the combined results are empty, showResults leaves the rows it already
                // showed.
                showResults(searchResults);
            }break;
            default:
                super.onResponse(response);
                break;
        }
    }
}
