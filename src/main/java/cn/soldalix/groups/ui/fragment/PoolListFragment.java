/*
 * Shows the ranking pools of a group or contact. A cached response is drawn first, then refreshed
 * from VShowLogic. onCreate reads the identifiers and finishes when both groupId and contactId are
 * empty. onActivityCreated sets the adapter, shows a cached LeaderboardResp stored under
 * "pools_list", and requests a fresh list with the same key. A response with id 9218 and code 1
 * goes through showPools, which puts uncategorized pools first and then a blank row followed by
 * the categorized pools. The adapter draws a pool with no app type or parent app type as a section
 * row (type 0) and every other pool as an item row (type 1). Tapping an item opens a search screen
 * filtered by that pool.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VShowLogic;
import cn.soldalix.groups.logic.transport.data.LeaderboardResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("VPoolFragment")
public class PoolListFragment extends BaseListFragment {

    private String groupId;
    private String contactId;
    private String title;
    private String groupName;
    private String groupType;
    private String groupNumber;
    private String listKey;

    private PoolListAdapter adapter;

    private PoolListAdapter getPoolAdapter() {
        if (adapter == null) {
            adapter = new PoolListAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Splits the pools into two groups and keeps input order within each. For example, A (category
     * null), B (category 5) and C (category 0) become [A, C, blank, B].
     */
    private void showPools(LeaderboardResp resp) {
        PoolListAdapter adapter = getPoolAdapter();
        List<LeaderboardResp.RankPool> pools = resp.getPools();
        // A null or empty list is passed on as it is, with no section row added.
        if (pools == null || pools.isEmpty()) {
            adapter.setItems(pools);
        } else {
            List<LeaderboardResp.RankPool> list = new ArrayList<LeaderboardResp.RankPool>();
            List<LeaderboardResp.RankPool> categorizedPools = new ArrayList<LeaderboardResp.RankPool>();
            for (LeaderboardResp.RankPool rankPool : pools) {
                // A null category and category 0 both count as uncategorized. Comparing with
                // equals(0L) works because 0L is boxed to a Long.
                if (rankPool.getCategoryId() == null || (rankPool.getCategoryId().equals(0L))) {
                    list.add(rankPool);
                } else {
                    categorizedPools.add(rankPool);
                }
            }
            // an empty pool acts as the section header before the categorized pools
            if (!categorizedPools.isEmpty()) {
                // A pool with no app type and no parent app type gets view type 0 in the adapter,
                // and onItemClick ignores it.
                list.add(new LeaderboardResp.RankPool());
                list.addAll(categorizedPools);
            }
            adapter.setItems(list);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 9218 is handled here; other ids go to the base class.
        if (requestId != 9218) {
            super.handleResponse(response);
        } else {
            LeaderboardResp resp = (LeaderboardResp) response.getData();
            // A null body or any code other than 1 is ignored without a message, so the cached
            // list stays visible.
            if (resp != null && resp.getCode() == 1) {
                showPools(resp);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView.setAdapter(getPoolAdapter());
        String userId = getCurrentUserId();
        // listKey must stay the same for the cache read and the request below, because both use
        // it.
        listKey = "pools_list";
        // The cache key is built from group number, contact id, user id and listKey, with the
        // other three parts null.
        String leadKey = VShowLogic.buildVShowFileKey(groupNumber, contactId, userId, null, null, null, listKey);
        LeaderboardResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), leadKey, LeaderboardResp.class);
        boolean hasCache = resp != null && resp.getCode() == 1;
        if (hasCache) {
            showPools(resp);
        }

        ensureHandler();
        VShowLogic vShowLogic = new VShowLogic(getActivity().getApplicationContext());
        vShowLogic.getVPoolsList(groupNumber, getCurrentUserId(), contactId, listKey, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_btn) {
            startActivity(NormalActivity.createVShowIntent(getActivity(), groupId, groupNumber, groupName, groupType, contactId, title));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        // groupId and contactId are only read when present. Either one is enough for the screen to
        // stay open.
        if (arg.containsKey("group_id")) {
            groupId = arg.getString("group_id");
        }
        if (arg.containsKey("contact_id")) {
            contactId = arg.getString("contact_id");
        }
        groupNumber = arg.getString("group_number");
        groupType = arg.getString("group_type");
        groupName = arg.getString("group_name");
        title = arg.getString("title");
        if (StringUtils.isEmpty(groupId) && StringUtils.isEmpty(contactId)) {
            finishCurrent();
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            int headerViewNumber = listView.getHeaderViewsCount();
            if (position - headerViewNumber < 0) {
                return;
            }
        }
        LeaderboardResp.RankPool rankPool = (LeaderboardResp.RankPool) parent.getItemAtPosition(position);

        if (rankPool == null) {
            return;
        }
        // Rows with neither app type are section rows and cannot be opened.
        if (StringUtils.isEmpty(rankPool.getAppType())
                && StringUtils.isEmpty(rankPool.getParentAppType())) {
            return;
        }

        Long scoreCategoryId = rankPool.getCategoryId();
        // Search type 12 and the app type name are set on options built from the group fields.
        SearchMessageFragment.SearchOptions searchParam = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
        searchParam.setSearchType(12);
        searchParam.setAppTypeName(rankPool.getAppTypeName());
        String type = "";
        // The pool's own app type wins over its parent app type when both are set.
        if (!StringUtils.isEmpty(rankPool.getAppType())) {
            type = rankPool.getAppType();
        } else if (!StringUtils.isEmpty(rankPool.getParentAppType())) {
            type = rankPool.getParentAppType();
        }
        if (StringUtils.isEmpty(type)) {
            return;
        }
        searchParam.setAppType(type);
        // A category id is added only when it is non-null and non-zero, matching the uncategorized
        // rule in showPools.
        if (scoreCategoryId != null && !scoreCategoryId.equals(0L)) {
            searchParam.setCategoryId(String.valueOf(scoreCategoryId));
        }
        // The contact id and title are passed on so the search screen keeps the same context.
        searchParam.setContactId(contactId);
        searchParam.setTitle(title);
        startActivity(SearchMessage.createIntentWithOptions(getActivity(), searchParam));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.emptyIfNull(title));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    protected int getTitleResId() {
        return R.string.v_show_pool;
    }

    /**
     * Draws pools using the two row types from getItemViewType, reusing each row's holder through
     * the view tag.
     */
    private class PoolListAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        public PoolListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Adds one medal image per call. Every icon except the last gets right padding to space it
         * from the next.
         */
        private void addMedalIcon(LinearLayout medalLayout, String iconUrl, boolean isLast) {
            ImageView imageView = new ImageView(getActivity());
            ImageLoaderUtils.displayImage(imageView, iconUrl);
            if (!isLast) {
                imageView.setPadding(0, 0, getResources().getDimensionPixelOffset(R.dimen.map_view_rounded), 0);
            }
            medalLayout.addView(imageView);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {
            LeaderboardResp.RankPool rankPool = (LeaderboardResp.RankPool) getItem(position);
            // The switch uses getItemViewType rather than the type argument. A recycled
            // convertView therefore always holds the holder class for its own row type.
            switch (getItemViewType(position)) {
                case 0:
                    GridItemViews.SectionViewHolder sectionHolder;
                    if (convertView == null) {
                        sectionHolder = new GridItemViews.SectionViewHolder();
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                        sectionHolder.findViews(convertView);
                        convertView.setTag(sectionHolder);
                    } else {
                        sectionHolder = (GridItemViews.SectionViewHolder) convertView.getTag();
                    }
                    // Section rows show the pool's app type name, or an empty string when it is
                    // null.
                    sectionHolder.titleView.setText(StringUtils.emptyIfNull(rankPool.getAppTypeName()));
                    break;
                case 1:
                    PoolItemHolder holder;
                    if (convertView == null) {
                        holder = new PoolItemHolder();
                        convertView = inflater.inflate(R.layout.pool_list_item, parent, false);
                        holder.titleView = (TextView) convertView.findViewById(R.id.title);
                        holder.contentView = (TextView) convertView.findViewById(R.id.content);
                        holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                        holder.medalLayout = (LinearLayout) convertView.findViewById(R.id.medal_item);
                        convertView.setTag(holder);
                    } else {
                        holder = (PoolItemHolder) convertView.getTag();
                    }

                    bindItem(holder, rankPool);
                    break;
                default:
                    break;
            }
            return convertView;
        }

        public void bindItem(PoolItemHolder holder, LeaderboardResp.RankPool rankPool) {
            ImageLoaderUtils.displayImage(holder.iconView, rankPool.getAvatar());
            holder.titleView.setText(StringUtils.emptyIfNull(rankPool.getAppTypeName()));
            String content = StringUtils.emptyIfNull(rankPool.getRanking());
            holder.contentView.setText(content);
            // Recycled rows still hold the medal icons from the last pool they showed. Clearing
            // first stops icons from piling up.
            holder.medalLayout.removeAllViews();

            List<String> medals = rankPool.getMedals();
            if (medals == null || medals.isEmpty()) {
                holder.medalLayout.setVisibility(View.GONE);
            } else {
                // count starts at 1, so the last medal is the one where count equals the list
                // size. With 3 medals, only the first two get padding.
                int count = 1;
                for (String medal : medals) {
                    addMedalIcon(holder.medalLayout, medal, count == medals.size());
                    count++;
                }
                holder.medalLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemViewType(int position) {
            LeaderboardResp.RankPool rankPool = (LeaderboardResp.RankPool) getItem(position);
            // A null item, or one with both app types empty, is a section row (0); anything else
            // is an item row (1).
            return (rankPool != null && (!StringUtils.isEmpty(rankPool.getAppType())
                    || !StringUtils.isEmpty(rankPool.getParentAppType())))
                    ? 1 : 0;
        }

        /**
         * The holder's fields are filled from pool_list_item in getItemView and read in bindItem.
         */
        public class PoolItemHolder {

            private LinearLayout medalLayout;

            private TextView titleView;
            private TextView contentView;
            private ImageView iconView;

            public PoolItemHolder() {
            }
        }

    }
}
