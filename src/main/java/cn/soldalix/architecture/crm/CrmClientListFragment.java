/*
 * Shows a searchable list of CRM clients belonging to one group and opens a client's details on
 * tap. onActivityCreated asks CrmManager for the group's client list, passing a stored timestamp.
 * It then starts loader 1, whose ClientListLoader reads the clients and their member names from
 * the content provider and reloads whenever the watched URIs change. onLoadFinished keeps the full
 * result in mClients and hands it to showClients. Search text filters mClients locally into the
 * adapter, and clearing the search restores the full list. The network response only hides
 * progress or reports errors, because the rows shown always come from the loader.
 */
package cn.soldalix.architecture.crm;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.CrmTimestampStore;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.loader.ListLoader;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.TsData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.CreateGroup;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.BaseListAdapter3;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.NotifyNumberView;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 客户列表
 */
@FragmentName("CRMClientListFragment")
public class CrmClientListFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks,
        SearchBar.OnSearchListener, AdapterView.OnItemClickListener{

    private SearchBar mSearchBar;
    private String mGroupId;
    private String mGroupNumber;
    private String mGroupName;
    private String mName;
    private MGSwipeRefreshListView mListView;
    private TextView mListTitle;
    private ClientListAdapter mAdapter;
    private View mEmptyView;
    /**
     * Full, unfiltered result of the last load; filterClients always searches this list and never
     * the adapter's current data.
     */
    private ArrayList<ClientListLoader.ClientItem> mClients;
    private CrmManager mRequester;
    /**
     * Inner footer view that shows the client count; it is hidden while a search is active,
     * because the count describes the full list.
     */
    private View mFooterView;
    /**
     * True only while the first fetch is pending (no stored timestamp); showClients keeps the
     * empty view hidden meanwhile, and handleResponse decides it once the reply arrives.
     */
    private boolean mLoading;
    /**
     * Set by any text change; cleared by onSearchCleared, or by showClients when it resets the
     * search box.
     */
    private boolean mSearching;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.crm_client_list, container, false);
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        // Restores the full list only if a search actually replaced it; the adapter is null
        // between onDestroyView and the next load.
        if (mSearching && mAdapter != null) {
            mAdapter.setData(mClients);
            mAdapter.notifyDataSetChanged();
        }
        mSearching = false;
        mFooterView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSearchTextChanged(SearchBar searchBar, String searchText) {
        mSearching = true;
        if (mAdapter != null) {
            mAdapter.setData(filterClients(searchText));
            mAdapter.notifyDataSetChanged();
        }
        mFooterView.setVisibility(View.GONE);
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            // Reply carrying a ClientResp; any code other than 1, or no data, counts as a failure
            // and shows the server message.
            case 3846:
                dismissProgress();
                ClientResp r = (ClientResp) response.getData();
                if (r == null || r.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                // If the first load was flagged and the loader has produced no clients, the empty
                // view is shown now, because showClients held it back while mLoading was true.
                if (mLoading && (mClients == null || mClients.isEmpty())) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
                mLoading = false;
                break;
            case 1045:
                TsData tsData = (TsData) response.getData();
                if (tsData != null && tsData.getCode() == 1) {
                    // The returned ts becomes the mid parameter of the report URL, e.g. user "u1"
                    // and ts 42 give "...userId=u1&mid=42".
                    Long ts = tsData.getTs();
                    if (ts != null) {
                        String url = ApiUrls.formatUrl("/rest/message/report?userId=%1$s&mid=%2$s", getCurrentUserId(), String.valueOf(ts));
                        startActivity(ViewWebPage.newIntent(getActivity(), getString(R.string.search_message_summary), url));
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler must exist before a WeakRefResponseListener is created, so that the reply
        // reaches handleResponse.
        ensureHandler();
        String userId = getCurrentUserId();
        // The stored timestamp is kept per group number and user; a value below 1 means nothing is
        // stored, so only then is the blocking progress shown and mLoading set.
        long timestamp = CrmTimestampStore.getTimestamp(getActivity(), mGroupNumber, userId);
        mRequester = new CrmManager(getActivity().getApplicationContext());
        mRequester.getClientListByGroupNumber(mGroupNumber, timestamp, userId, new WeakRefResponseListener(this));
        if (timestamp < 1) {
            mLoading = true;
            showLoadingWithId(R.string.loading_data, true);
        }
        // Loader id 1 must match the id checked in onLoadFinished and destroyed in onDestroyView.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                KeyboardUtils.hideSoftInput(getActivity(), getView());
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn:
                Intent intent = CreateGroup.newIntent(getActivity());
                // group_id must be a numeric string here, or Long.parseLong throws.
                CreateGroup.putParentExtras(intent, Long.parseLong(mGroupId), mGroupName);
                CreateGroup.putParentGroupNumber(intent, mGroupNumber);
                startActivity(intent);
                break;
            case R.id.title_right_btn:
                ensureHandler();
                // The reply to this call comes back through handleResponse.
                MessageManager.getInstance(getActivity().getApplicationContext()).getMessageMid2(mGroupNumber,
                        "1062", getCurrentUserId(), new WeakRefResponseListener(this));
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments, every group field stays null.
        if (bundle == null) {
            return;
        }
        mGroupId = bundle.getString("group_id");
        mGroupNumber = bundle.getString("group_number");
        mGroupName = bundle.getString("group_name");
        mName = bundle.getString("app_name");
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new ClientListLoader(getActivity(), mGroupId, getCurrentUserId());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LoaderManager manger = getLoaderManager();
        // Stops loader 1 together with the view; nulling the adapter makes the next showClients
        // build a new adapter for the new list view.
        manger.destroyLoader(1);
        mAdapter = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Header and footer rows were added with null data, so tapping them yields null and is
        // ignored.
        ClientListLoader.ClientItem item = (ClientListLoader.ClientItem) adapterView.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        startActivity(NormalActivity.newCrmClientDetailIntent(getActivity(), item.getId(), item.getNumber(), item.getName(), mGroupNumber));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader loader, Object data) {
        int id = loader.getId();
        switch (id) {
            case 1:
                // ClientListLoader always delivers an ArrayList<ClientItem>, possibly empty and
                // never null, which makes this cast hold.
                mClients = (ArrayList<ClientListLoader.ClientItem>) data;
                showClients(mClients);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(mName));
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(mGroupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightTitleButton(getView(), R.string.search_message_summary, this);
        UIAction.setRightImageButton(view, R.drawable.ic_add, this);
        mSearchBar = (SearchBar) view.findViewById(R.id.search_bar);
        mSearchBar.setOnSearchListener(this);

        // The search bar is moved from the layout into the list header so it scrolls with the
        // rows; it has to leave its old parent first, because a view can have only one parent.
        View headerView = view.findViewById(R.id.search_bar_layout);
        ((ViewGroup) headerView.getParent()).removeView(headerView);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        mListView = (MGSwipeRefreshListView) view.findViewById(R.id.list);
        mListView.getRefreshableView().addHeaderView(headerView, null, false);
        mListView.setOnItemClickListener(this);
        // Pull-to-refresh and load-more are both off; new data comes only through the loader.
        mListView.setCanRefresh(false);
        mListView.setCanLoadMore(false);

        // The list stays hidden until showClients receives a non-empty list.
        mListView.setVisibility(View.GONE);

        UIAction.hideKeyboardOnPullScroll(mListView, mSearchBar.getEditText());

        // Creates the footer and mListTitle, which showClients needs on every non-empty load.
        popFragment();

        mEmptyView = view.findViewById(R.id.empty_view);
        ((TextView) mEmptyView.findViewById(R.id.empty_text)).setText(R.string.crm_client_list_empty_text);
    }


    /**
     * On the first call this creates the adapter. On later calls, an active search with text is
     * reapplied to the new mClients and the method returns early, so the search survives a reload.
     * Otherwise the data is replaced and the search state and text are reset.
     */
    private void showClients(ArrayList<ClientListLoader.ClientItem> items) {
        if (mAdapter == null) {
            mAdapter = new ClientListAdapter(getActivity());
            mAdapter.setData(items);
            mListView.getRefreshableView().setAdapter(mAdapter);
        } else {
            // For example, a reload while "li" is typed filters the fresh list by "li" instead of
            // showing all rows.
            if (items != null && !items.isEmpty() && mSearching) {
                String searchText = mSearchBar.getEditText().getText().toString();
                if (searchText.length() > 0) {
                    onSearchTextChanged(mSearchBar, searchText);
                    return;
                }
            }
            mAdapter.setData(items);
            mAdapter.notifyDataSetChanged();
        }
        mSearching = false;
        mSearchBar.getEditText().setText("");
        if (items != null && !items.isEmpty()) {
            // The footer shows the item count, e.g. a 12-item list is formatted into
            // crm_client_count_fmt with 12.
            mListTitle.setText(getString(R.string.crm_client_count_fmt, items.size()));
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            // An empty result during the first fetch keeps the empty view hidden; handleResponse
            // shows it later if the list is still empty.
            if (!mLoading) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when no clients are loaded, otherwise a new list in the original order. Name,
     * alias and members are matched case-sensitively, while getPinyin values are compared in lower
     * case. For example, "AB" matches a pinyin value "zhangab" but not a name "zhangab". Each
     * `continue` keeps an item from being added twice.
     */
    private ArrayList<ClientListLoader.ClientItem> filterClients(String text) {
        if (mClients == null || mClients.isEmpty()) {
            return null;
        }
        ArrayList<ClientListLoader.ClientItem> items = new ArrayList<>();
        String lowerText = text.toLowerCase();
        for (ClientListLoader.ClientItem item : mClients) {
            String name = item.getName();
            if (name != null && name.contains(text)) {
                items.add(item);
                continue;
            }
            String py = item.getPinyin();
            if (py != null && py.toLowerCase().contains(lowerText)) {
                items.add(item);
                continue;
            }

            String alias = item.getAlias();

            if (alias != null && alias.contains(text)) {
                items.add(item);
                continue;
            }

            String members = item.getMembers();
            if (members != null && members.contains(text)) {
                items.add(item);
            }
        }
        return items;
    }
    /**
     * Builds the footer holding the count text with its arrow hidden, and wraps it in a
     * LinearLayout. mFooterView points to the inner view, so hiding it during search collapses the
     * content while the wrapper stays registered as a list footer.
     */
    private void popFragment() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        View footerView = inflater.inflate(R.layout.list_tip, layout, false);
        mListTitle = (TextView) footerView.findViewById(R.id.tip);
        footerView.findViewById(R.id.arrow).setVisibility(View.GONE);
        layout.addView(footerView);
        mListView.getRefreshableView().addFooterView(layout, null, false);

        mFooterView = footerView;

    }

    private class ClientListAdapter extends BaseListAdapter3<ClientListLoader.ClientItem> {

        class ClientViewHolder extends GridItemViews.BaseViewHolder2 {
            NotifyNumberView numberView;
        }

        private LayoutInflater mInflater;
        /**
         * Built once, on the first row that has a logo, then reused for every later row.
         */
        private com.nostra13.universalimageloader.core.DisplayImageOptions mOptions;

        public ClientListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ClientViewHolder holder;
            // A new row inflates the layout and caches its holder in the tag; recycled rows reuse
            // that holder.
            if (view == null) {
                view = mInflater.inflate(R.layout.notify_list_item, parent, false);
                holder = new ClientViewHolder();
                holder.bind(view);
                view.setTag(holder);
                holder.numberView = (NotifyNumberView) view.findViewById(R.id.notify_num);
                holder.numberView.setGravity(Gravity.RIGHT
                        | Gravity.TOP);
            } else {
                holder = (ClientViewHolder) view.getTag();
            }
            ClientListLoader.ClientItem item = getItem(position);
            holder.title.setText(StringUtils.nullToEmpty(item.getName()));
            holder.subtitleView.setText(StringUtils.nullToEmpty(item.getAlias()));
            holder.summary.setText(StringUtils.nullToEmpty(item.getMembers()));
            String logo = item.getLogo();
            // When there is no logo or external storage is not mounted, any pending load for this
            // ImageView is cancelled so a recycled row cannot later receive an older image; the
            // placeholder is then set.
            if (StringUtils.isEmpty(logo) || !FileUtil.isExternalStorageMounted()) {
                ImageLoaderUtils.cancelDisplayTask(holder.icon);
                holder.icon.setImageResource(R.drawable.ic_group_cover_small);
            } else {
                if (mOptions == null) {
                    com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder
                            = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
                    builder.resetViewBeforeLoading(true);
                    builder.cacheInMemory(true);
                    builder.considerExifParams(true);
                    builder.imageScaleType(ImageScaleType.EXACTLY);
                    builder.showImageOnLoading(R.drawable.ic_group_cover_small);
                    builder.showImageForEmptyUri(R.drawable.ic_group_cover_small);
                    builder.showImageOnFail(R.drawable.ic_group_cover_small);
                    // Loaded logos are post-processed into circles; the same placeholder covers
                    // the loading, empty-URI and failure cases.
                    builder.postProcessor(new ImageLoaderUtils.CircleBitmapProcessor(true));
                    mOptions = builder.build();
                }
                String url = ApiUrls.getFullUrl(logo);
                ImageLoaderUtils.displayImageWithOptions(holder.icon, url, mOptions);
            }
            return view;
        }

        @Override
        protected int getDividerRes(int position) {
            // The last row gets the divider-less background.
            return position == getCount() - 1 ? R.drawable.bg_pref_item_divider_none : R.drawable.bg_notify_list_item;
        }
    }


    /**
     * Reads a group's clients from the content provider on a background thread, then attaches each
     * client's member names, found through its number.
     */
    protected static class ClientListLoader extends ListLoader<ClientListLoader.ClientItem> {

        public class ClientItem {
            private String id;
            private String number;
            private String alias;
            private String logo;
            private String name;
            private String pinyin;
            private String members;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getNumber() {
                return number;
            }

            public void setNumber(String number) {
                this.number = number;
            }

            public String getLogo() {
                return logo;
            }

            public void setLogo(String logo) {
                this.logo = logo;
            }

            public String getMembers() {
                return members;
            }

            public void setMembers(String members) {
                this.members = members;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setPinyin(String pinyin) {
                this.pinyin = pinyin;
            }

            public String getPinyin() {
                return pinyin;
            }

            public String getAlias() {
                return alias;
            }
        }

        /**
         * Cursor indices 0 to 4 in loadInBackground depend on this column order.
         */
        private final String[] columns = { "gId", "number", "name", "logo", "py" };

        private String groupId;
        private String userId;

        public ClientListLoader(Context context, String groupId, String userId) {
            super(context);
            this.groupId = groupId;
            this.userId = userId;
            // Bursts of change notifications are merged into at most one reload per 500 ms.
            setUpdateThrottle(500L);
        }

        @Override
        protected Loader<ArrayList<ClientItem>>.ForceLoadContentObserver createObserver() {
            // A change on any of the three URIs forces a reload; with notifyForDescendants false,
            // only notifications on these exact URIs count.
            ForceLoadContentObserver observer = new ForceLoadContentObserver();
            ContentResolver resolver = getContext().getContentResolver();
            resolver.registerContentObserver(ClassTreeContract.GUris.gUri, false, observer);
            resolver.registerContentObserver(ClassTreeContract.GrUris.contentUri, false, observer);
            resolver.registerContentObserver(ClassTreeContract.MdUris.contentUri, false, observer);
            return observer;
        }

        @Override
        public ArrayList<ClientItem> loadInBackground() {
            Context context = getContext();
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;
            ArrayList<ClientItem> data = new ArrayList<>();
            ArrayList<String> numbers = null;
            try {
                cursor = resolver.query(ClassTreeContract.GUris.gUri, columns, "type=? AND pId=? AND userId=?",
                        new String[] { "16", groupId, userId }, "py COLLATE NOCASE  ASC");
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        ClientItem item = new ClientItem();
                        item.setId(cursor.getString(0));
                        String number = cursor.getString(1);
                        item.setNumber(number);
                        item.setName(cursor.getString(2));
                        item.setLogo(cursor.getString(3));
                        item.setPinyin(cursor.getString(4));
                        data.add(item);
                        if (numbers == null) {
                            numbers = new ArrayList<>();
                        }
                        // Keeps each number once, so the IN clause in loadMemberNames has no
                        // repeated arguments.
                        if (!numbers.contains(number)) {
                            numbers.add(number);
                        }
                    }
                }
            } finally {
                // Closes the cursor even if the query or reading throws.
                ContentQueries.closeQuietly(cursor);
            }
            if (!data.isEmpty() && numbers != null && !numbers.isEmpty()) {
                String[] gNos = new String[numbers.size()];
                numbers.toArray(gNos);
                loadMemberNames(context, gNos, userId, data);
                numbers.clear();
            }
            return data;
        }

        // Queries member names in batches of 900 group numbers and joins them per client.
        private void loadMemberNames(Context context, String[] gNos, String userId, ArrayList<ClientItem> clients) {
            // Example: 2000 numbers give count = ceil(2.22) = 3 batches of 900, 900 and 200.
            int length = gNos.length;
            int count = (int) Math.ceil(length / 900.0f);
            HashMap<String, StringBuilder> namesTab = new HashMap<String, StringBuilder>();
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;
            String[] columns = new String[] { "gNo", "name" };
            for (int i = 0; i < count; i++) {
                // Only the last batch takes the remainder: length - i * 900.
                int rowCount = i == count - 1 ? length - i * 900 : 900;
                // The two extra slots hold the arguments for type and userId, which follow the
                // batch's numbers in the bind order.
                String[] temp = new String[rowCount + 2];
                System.arraycopy(gNos, i * 900, temp, 0, temp.length - 2);
                temp[temp.length - 2] = "1";
                temp[temp.length - 1] = userId;
                StringBuilder builder = new StringBuilder();
                builder.append("gNo");
                ContentQueries.appendInClause(temp.length - 2, builder);
                // Rows whose status is 'd' are skipped; type is bound to "1".
                builder.append(" AND type=? AND userId=? AND status NOT IN ('d')");
                try {
                    cursor = resolver.query(ClassTreeContract.GrUris.contentUri, columns, builder.toString(),
                            temp, "gNo,py COLLATE NOCASE  ASC");
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            String gNo = cursor.getString(0);
                            String name = cursor.getString(1);
                            // Names are grouped per gNo and joined with a full-width comma, in py
                            // order within each gNo because of the sort.
                            StringBuilder nameBuilder = namesTab.get(gNo);
                            if (nameBuilder == null) {
                                nameBuilder = new StringBuilder();
                                namesTab.put(gNo, nameBuilder);
                            }
                            if (nameBuilder.length() >= 1) {
                                nameBuilder.append("，");
                            }
                            nameBuilder.append(name);
                        }
                    }
                } finally {
                    ContentQueries.closeQuietly(cursor);
                }
            }

            // Clients whose number had no matching rows keep members null, and the row shows an
            // empty summary.
            if (!namesTab.isEmpty()) {
                StringBuilder builder;
                for (ClientItem item : clients) {
                    builder = namesTab.get(item.getNumber());
                    if (builder != null) {
                        item.setMembers(builder.toString());
                    }
                }
                namesTab.clear();
            }
        }
    }
}
