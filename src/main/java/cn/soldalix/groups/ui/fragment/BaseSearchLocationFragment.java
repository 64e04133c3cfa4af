/*
 * Lets the user pick a place from a list of points of interest and finishes with its coordinates
 * and text as the result. A LocationHelper either locates the device or starts from a given
 * position. Its nearby results arrive in onPoiResult, which appends them to poiList, and
 * onLoadMore asks for further pages while no keyword is set. When search is enabled, typed text
 * goes to a Baidu SuggestionSearch instead: its results replace the list, turn paging off and pass
 * the first hit to showLocation. Clearing the text restarts the nearby search at page 1.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.location.LocationHelper;
import cn.soldalix.groups.logic.location.PoiCallback;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;

import java.util.ArrayList;
import java.util.List;

@FragmentName("BaseSearchLocationFragment")
public class BaseSearchLocationFragment extends BaseLocationFragment implements
        PoiCallback,
        AdapterView.OnItemClickListener,
        MGSwipeRefreshListView.RefreshListener,
        SearchBar.OnSearchListener {

    /**
     * Current search text. Null or empty means the list shows nearby results, and only in that
     * mode does onLoadMore fetch further pages.
     */
    private String keyword;

    private PoiAdapter adapter;
    /**
     * Result list handed to the adapter. Nearby pages append to it, while suggestion results and a
     * new or cleared search empty it first.
     */
    private List<PoiInfo> poiList;
    private MGSwipeRefreshListView listView;

    /**
     * Page of the nearby search last requested. onLoadMore increments it before requesting, so
     * from 1 the next request asks for page 2.
     */
    private int pageIndex = 0;
    private View searchBarLayout;
    private SearchBar searchBar;
    private boolean supportSearch;
    private SuggestionSearch suggestionSearch;

    /**
     * Passed both as the first argument of searchNearbyPoi and as the helper's search radius.
     * locateOrShow replaces the default 200 with the value from UserManager.getSignMapArea.
     */
    private int pageSize = 200;

    private PoiAdapter getPoiAdapter() {
        if (adapter == null) {
            adapter = new PoiAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Limits suggestions to the city the locator last reported, or to an empty city when it has
     * none. Results come back to the listener set in onSearchTextChanged, which must exist before
     * this is called.
     */
    private boolean searchSuggestions(String keyword) {
        // 以城市搜索
        return suggestionSearch.requestSuggestion(new SuggestionSearchOption()
                .keyword(keyword)
                .city(StringUtils.nullToEmpty(locator.city)));
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView view) {
        // Nothing is listed yet, so there is no page to follow.
        if (poiList == null || poiList.isEmpty()) {
            return;
        }
        // Only nearby results page; during a keyword search the list comes from suggestions and
        // this does nothing.
        if (StringUtils.isEmpty(keyword)) {
            // finishActivity supplies the last known position. Without one, or with an empty
            // coordinate, no request is made, and both coordinates must parse as doubles.
            Position lastPosition = finishActivity();
            if (lastPosition == null) {
                return;
            }
            if (StringUtils.isEmpty(lastPosition.getLatitude())) {
                return;
            }
            if (StringUtils.isEmpty(lastPosition.getLongitude())) {
                return;
            }
            double latitude = Double.parseDouble(lastPosition.getLatitude());
            double longitude = Double.parseDouble(lastPosition.getLongitude());
            // Pre-increment means the request carries the new page number: pageIndex 1 asks for
            // page 2, and onPoiResult appends that page.
            locator.searchNearbyPoi(pageSize, latitude, longitude, ++pageIndex);
        }
    }

    /**
     * Restarts the nearby search at page 1 from the last known position. The keyword and any
     * listed results are cleared first.
     */
    @Override
    public void onSearchCleared(SearchBar searchBar) {
        // 从无到有
        keyword = null;
        // Page 1 here, unlike the field's initial value 0, which locateOrShow uses for its first
        // search.
        pageIndex = 1;
        if (poiList != null) {
            poiList.clear();
        }
        // adapter is the field filled by getPoiAdapter in onViewCreated, so this relies on the
        // view already existing.
        adapter.setData(poiList);
        Position lastPosition = finishActivity();
        if (lastPosition == null) {
            return;
        }
        if (StringUtils.isEmpty(lastPosition.getLatitude())) {
            return;
        }
        if (StringUtils.isEmpty(lastPosition.getLongitude())) {
            return;
        }
        double latitude = Double.parseDouble(lastPosition.getLatitude());
        double longitude = Double.parseDouble(lastPosition.getLongitude());
        locator.searchNearbyPoi(pageSize, latitude, longitude, pageIndex);
    }

    @Override
    public void onSearchTextChanged(SearchBar searchBar, String text) {
        // Empty text behaves exactly as a cleared search.
        if (StringUtils.isEmpty(text)) {
            onSearchCleared(searchBar);
            return;
        }

        // 从无到有
        pageIndex = 1;
        if (poiList != null) {
            poiList.clear();
        }
        adapter.setData(poiList);

        // The suggestion client and its listener are built once and reused until onDestroyView
        // destroys them.
        if (suggestionSearch == null) {
            suggestionSearch = SuggestionSearch.newInstance();
            suggestionSearch.setOnGetSuggestionResultListener(new OnGetSuggestionResultListener() {
                @Override
                public void onGetSuggestionResult(SuggestionResult result) {
                    if (result == null) {
                        return;
                    }
                    List<SuggestionResult.SuggestionInfo> suggestions = result.getAllSuggestions();

                    // Suggestions arrive as one batch, so loading more is turned off.
                    listView.resetLoadMore();
                    listView.setCanLoadMore(false);
                    listView.setLoadMore(null);

                    final PoiAdapter adapter = getPoiAdapter();
                    if (Utility.isNotEmpty(suggestions)) {

                        // 定位到第一个结果
                        Position position = new Position();
                        SuggestionResult.SuggestionInfo suggestion = suggestions.get(0);
                        // A first suggestion without a point is not passed to showLocation, but it
                        // is still listed.
                        if (suggestion.pt != null) {
                            position.setLatitude(String.valueOf(suggestion.pt.latitude));
                            position.setLongitude(String.valueOf(suggestion.pt.longitude));
                            position.setName(suggestion.key);
                            showLocation(position);
                        }

                        if (poiList == null) {
                            poiList = new ArrayList<>();
                        } else {
                            poiList.clear();
                        }

                        // Each suggestion becomes a PoiInfo with its key as name. pt may be null,
                        // and onItemClick answers such a row with a toast instead of a result.
                        for (SuggestionResult.SuggestionInfo s : suggestions) {
                            PoiInfo info = new PoiInfo();
                            info.address = s.address;
                            info.name = s.key;
                            info.location = s.pt;
                            poiList.add(info);
                        }
                        adapter.setData(poiList);
                    } else {
                        // With no suggestions the adapter gets a fresh empty list.
                        adapter.setData(new ArrayList<PoiInfo>());
                    }

                    adapter.notifyDataSetChanged();
                }
            });
        }
        // keyword is set only after the clearing above, so onLoadMore stays idle while suggestions
        // are shown.
        keyword = text;
        searchSuggestions(text);
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView view) {
    }

    @Override
    protected int popFragment() {
        return R.layout.search_location_base;
    }

    @Override
    protected void locateOrShow(boolean isLocation, Position current) {
        if (locator != null) {
            locator.release();
        }
        // The new helper reports back to this fragment through both callback arguments. pageSize
        // becomes the per-user area value, which is also set as the search radius.
        locator = new LocationHelper(getActivity(), false, true, this, this);
        pageSize = UserManager.getSignMapArea(getActivity(), getCurrentUserId());
        locator.setSearchRadius(pageSize);
        locator.registerListener();

        // When asked to locate, or with no given position, the device is located first. Otherwise
        // the given position is shown and searched at once, so its coordinates must parse as
        // doubles.
        if (isLocation || current == null) {
            locator.start();
        } else {
            showLocation(current);
            locator.searchNearbyPoi(pageSize, Double.parseDouble(current.getLatitude()), Double.parseDouble(current.getLongitude()), pageIndex);
        }
    }

    @Override
    public void onPoiResult(int errorCode, List<PoiInfo> pois) {
        listView.resetLoadMore();
        // A missing or empty page ends paging and leaves the list unchanged.
        if (pois == null || pois.isEmpty()) {
            listView.setCanLoadMore(false);
            listView.setLoadMore(null);
            return;
        }
        // A page with fewer than 20 entries is treated as the last: 15 results turn load-more off,
        // while 20 keep it on.
        if (pois.size() < 20) {
            listView.setCanLoadMore(false);
            listView.setLoadMore(null);
        } else {
            listView.setCanLoadMore(true);
        }
        // Only on the first page of a keyword search is the first result passed to showLocation,
        // and its location must be non-null here.
        if (StringUtils.isNotEmpty(keyword) && pageIndex == 1) {
            // 定位到第一个结果
            if (Utility.isNotEmpty(pois)) {
                Position position = new Position();
                PoiInfo poi = pois.get(0);
                position.setLatitude(String.valueOf(poi.location.latitude));
                position.setLongitude(String.valueOf(poi.location.longitude));
                position.setName(poi.name);
                showLocation(position);
            }
        }
        if (poiList == null) {
            poiList = new ArrayList<>();
        }
        // Results are appended, so pages build up in order; a new search clears poiList
        // beforehand.
        poiList.addAll(pois);
        final PoiAdapter adapter = getPoiAdapter();
        adapter.setData(poiList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.relocation) {
            locate();
            hideKeyboard();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Controls search bar visibility. It defaults to off, and the arguments bundle must be
        // present.
        supportSearch = args.getBoolean("extra_support_search", false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int count = ((ListView) parent).getHeaderViewsCount();
            // A position below the header count is a header row. For example, with one header,
            // position 0 is ignored.
            if (position - count < 0) {
                // Clicked on header
                return;
            }
        }

        PoiInfo item = (PoiInfo) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        LatLng loc = item.location;
        // Suggestion rows can lack a point; the user is told and the screen stays open.
        if (loc == null) {
            // 选中的点没有经纬度
            showShortToast(R.string.current_location_is_error_info);
            return;
        }
        hideKeyboard();
        // The result carries longitude and latitude as doubles, plus the item's two text fields.
        Intent intent = new Intent();
        intent.putExtra("longitude", loc.longitude);
        intent.putExtra("latitude", loc.latitude);
        intent.putExtra("address", item.name);
        intent.putExtra("name", item.address);
        setResultAndFinish(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchBarLayout = view.findViewById(R.id.search_bar_layout);
        searchBar = (SearchBar) view.findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(this);
        // The search bar listener is always set, but the bar is only visible when the arguments
        // enabled search.
        searchBarLayout.setVisibility(supportSearch ? View.VISIBLE : View.GONE);
        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        view.findViewById(R.id.relocation).setOnClickListener(this);

        // Pull-to-refresh stays off and load-more starts off; onPoiResult turns load-more on after
        // a full page.
        listView.setCanRefresh(false);
        listView.setCanLoadMore(false);
        listView.setCallPullUpWhileScrollTo(10);
        listView.setLoadingMoreText(getString(R.string.location_loading_more_tip));
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

        listView.getRefreshableView().setAdapter(getPoiAdapter());
    }

    @Override
    public void onDestroyView() {
        // Destroying and nulling the client makes the next text change build a fresh one with its
        // listener.
        if (suggestionSearch != null) {
            suggestionSearch.destroy();
            suggestionSearch = null;
        }
        super.onDestroyView();
    }

    /**
     * Shows each PoiInfo as a title line and a content line, using empty text for a missing name
     * or address.
     */
    public class PoiAdapter extends BaseListAdapter2<PoiInfo> {

        public PoiAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                view = getInflater().inflate(R.layout.position_info_list_item, parent, false);
                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.contentView = (TextView) view.findViewById(R.id.content);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            PoiInfo item = getItem(position);
            holder.titleView.setText(StringUtils.nullToEmpty(item.name));
            holder.contentView.setText(StringUtils.nullToEmpty(item.address));
            return view;
        }

        class ViewHolder {
            TextView titleView;
            TextView contentView;
        }
    }
}
