/*
 * Searches subscription accounts by keyword, shows the results page by page in a list, and lets
 * the user subscribe or unsubscribe from any row. Clearing the search bar, changing its text, and
 * loading more all go through loadPage, which sends the request with an incremented requestSeq.
 * onResponse handles the search reply by matching its request id, merging the page into the shared
 * groups list and handing that list to the single cached adapter. Tapping a row's add button
 * stores that row's GroupInfo in selectedGroup. If the item is not yet subscribed, a subscribe
 * request goes out at once; if it is, an option sheet opens, and its first option sends a request
 * with a different flag. A successful reply flips selectedGroup's status and redraws the rows.
 * Views such as pullList are assigned in onViewCreated, so they must exist before any reply is
 * handled.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.SubscriberManager;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.SubscriberResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述: 搜索订阅号
 */
@FragmentName("SearchSubscriberFragment")
public class SearchSubscriberFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, SearchBar.OnSearchListener,
        MGSwipeRefreshListView.RefreshListener, OptionPicker.OnOptionSelectedListener {

    private MGSwipeRefreshListView pullList;
    private EditText searchInput;
    private SubscriberAdapter adapter;
    private SubscriberManager groupSubscriber;
    private View emptyView;
    private List<GroupInfo> groups;
    /**
     * Next page to request. It is reset to 1 for a new search and set to pageNo + 1 after a
     * non-empty page, so it becomes 3 once page 2 has arrived.
     */
    private int pageIndex = 1;
    /**
     * Pre-incremented for every search request and sent along with it. onResponse drops a search
     * reply when this counter differs from the value read back from the request's params.
     */
    private int requestSeq = 0;
    /**
     * Last keyword sent or confirmed by a reply. Load-more reuses it, so further pages stay on the
     * same search.
     */
    private String keyword;
    private OptionPicker actionSheet;
    /**
     * The item from the tag of the add button tapped last. Both the option sheet and the
     * subscription reply act on this object and change its subscribe flag.
     */
    private GroupInfo selectedGroup;

    /**
     * emptyView is only assigned in onViewCreated, so the null check covers any call made before
     * that.
     */
    private void setEmptyVisible(int visible) {
        if (emptyView != null) {
            emptyView.setVisibility(visible);
        }
    }

    /**
     * The pre-increment means the very first request carries 1. The keyword is stored after
     * sending so that onLoadMore asks for the next page of the same search.
     */
    private void loadPage(String keyword, int pageNo) {
        finishActivity().searchSubscribers(keyword, pageNo, ++requestSeq, new WeakRefResponseListener(this));
        this.keyword = keyword;
    }

    /**
     * Creates the adapter on first use and caches it, with this fragment as the click listener for
     * each row's add button. onViewCreated and onResponse therefore share the one instance
     * attached to the list.
     */
    private SubscriberAdapter popFragment() {
        if (adapter == null) {
            adapter = new SubscriberAdapter(getActivity(), this);
        }
        return adapter;
    }

    /**
     * Lazily creates the manager used only for search requests. Subscription requests build their
     * own manager from the application context.
     */
    private SubscriberManager finishActivity() {
        if (groupSubscriber == null) {
            groupSubscriber = new SubscriberManager(getActivity());
        }
        return groupSubscriber;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_subscriber, container, false);
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView listView) {
        // Asks for pageIndex, which the last non-empty reply has already advanced past the pages
        // shown.
        loadPage(keyword, pageIndex);
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        // A cleared search restarts at page 1 with an empty keyword, the same request as the
        // initial load.
        pageIndex = 1;
        loadPage("", pageIndex);
    }

    @Override
    public void onSearchTextChanged(SearchBar searchBar, String text) {
        // Non-empty text equal to the current keyword is ignored so the same search is not sent
        // twice. Empty text always reloads page 1.
        if (!StringUtils.isEmpty(text) && text.equals(keyword)) {
            return;
        }
        pageIndex = 1;
        keyword = text;
        loadPage(keyword, pageIndex);
    }

    /**
     * Builds the picker once, with option id 0 (subscriber_cancel) and id 1 (cancel). It is shown
     * only when it is not already on screen.
     */
    private void showActionSheet() {
        if (actionSheet == null || !actionSheet.isShowing()) {
            if (actionSheet == null) {
                actionSheet = new OptionPicker(getActivity());
                actionSheet.setOnOptionSelectedListener(this);
                actionSheet.addItem(0, R.string.subscriber_cancel);
                actionSheet.addItem(1, R.string.cancel);
            }
            actionSheet.show();
        }
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // Only option id 0 acts; id 1 just lets the sheet close. The request passes flag "d",
        // whereas onClick sends "1" for a new subscription.
        if (actionSheet == picker) {
            switch (item.getId()) {
                case 0: {
                    if (selectedGroup == null) {
                        return;
                    }
                    ensureHandler();
                    Context context = getActivity().getApplicationContext();
                    new SubscriberManager(context).addSubscriber(selectedGroup.getGroupId(), getCurrentUserId(), "d", new WeakRefResponseListener(this));
                    showLoadingWithId(R.string.group_info_exiting, false);
                    break;
                }
            }
        }
    }

    @Override
    public void onResponse(Response response) {
        // A reply can arrive after the fragment has been detached, so this returns before any view
        // or activity is touched.
        if (!isAdded()) {
            return;
        }
        super.onResponse(response);
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        if (requestId == 3586) {// 搜索订阅号
            SubscriberResp data = (SubscriberResp) response.getData();
            SubscriberManager.SubscriberSearchParams params = (SubscriberManager.SubscriberSearchParams) request.getData();
            int pageSize = params.getPageSize();
            // A search reply is ignored when the current requestSeq differs from the page size
            // carried in its request params.
            if (requestSeq != pageSize) {
                return;
            }
            // The load-more footer is reset before the code is checked, so it leaves its loading
            // state on both success and failure.
            pullList.resetLoadMore();
            if (data != null && data.getCode() == 1) {
                // Keyword and page number come from the request params, so the state matches the
                // page actually shown.
                keyword = params.getKeyword();
                int pageNo = params.getPageNo();
                // Page 1 replaces the list and later pages append. For example, page 1 with 20
                // items followed by page 2 with 5 items leaves 25 items and pageIndex 3.
                if (pageNo == 1 && groups != null) {
                    groups.clear();
                }
                List<GroupInfo> list = data.getSubscribes();
                if (list != null && !list.isEmpty()) {
                    if (groups == null) {
                        groups = new ArrayList<GroupInfo>();
                    }
                    groups.addAll(list);
                    pageIndex = pageNo + 1;
                    pullList.setCanLoadMore(true);
                    // A page shorter than 20 items, or a reply without page info, sets the no-more
                    // marker while load-more stays enabled.
                    if (data.getPage() == null || list.size() < 20) {
                        pullList.setCanLoadMore(true);
                        pullList.setNoMore(null);
                    }
                    setEmptyVisible(View.GONE);
                } else {
                    // An empty first page turns load-more off; an empty later page marks no-more
                    // instead. The empty view is shown in both cases, even when earlier pages
                    // still hold items.
                    if (pageNo == 1) {
                        pullList.setCanLoadMore(false);
                    } else {
                        pullList.setCanLoadMore(true);
                        pullList.setNoMore(null);
                    }
                    setEmptyVisible(View.VISIBLE);
                }

                // Reuses the cached adapter already attached in onViewCreated, so the list is
                // refreshed rather than replaced.
                adapter = popFragment();
                adapter.setItems(groups);
                adapter.notifyDataSetChanged();

            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else if (requestId == 3585) {//添加和取消订阅
            // Closes the loading dialog opened when the subscription request was sent, whether or
            // not the request succeeded.
            dismissProgress();
            SubscriberResp data = (SubscriberResp) response.getData();
            if (data != null && data.getCode() == 1) {
                if (selectedGroup == null) {
                    return;
                }
                if (groups == null || groups.isEmpty()) {
                    return;
                }
                // Status toggle: ENABLED becomes DISABLED, and any other value, including null,
                // becomes ENABLED.
                if (selectedGroup.getIsSubscribe() != null) {
                    int status = selectedGroup.getIsSubscribe();
                    if (Constants.ToggleFlag.ENABLED == status) {
                        selectedGroup.setIsSubscribe(Constants.ToggleFlag.DISABLED);
                    } else {
                        selectedGroup.setIsSubscribe(Constants.ToggleFlag.ENABLED);
                    }
                } else {
                    selectedGroup.setIsSubscribe(Constants.ToggleFlag.ENABLED);
                }
                String groupId = selectedGroup.getGroupId();
                for (GroupInfo groupInfo : groups) {
                    if (StringUtils.isEqual(groupInfo.getGroupId(), groupId)) {
                        break;
                    }
                }
                // Redraws the rows so the add button icon for the changed item follows its new
                // status.
                popFragment().setItems(groups);
                adapter = popFragment();
                adapter.notifyDataSetChanged();
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }
    }

    /**
     * Pull-to-refresh is turned off in onViewCreated, so this callback has nothing to do.
     */
    @Override
    public void onRefresh(MGSwipeRefreshListView listView) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // First load: page 1 with an empty keyword, sent once the activity exists.
        loadPage("", pageIndex);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // -1 is RESULT_OK. A result from the detail screen (request code 28672, started in
        // onItemClick) is returned as this screen's own result, and the screen finishes.
        if (-1 == resultCode && data != null) {
            switch (requestCode) {
                case 28672: {
                    setResultAndFinish(data);
                    break;
                }
                default: {
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.add:
                selectedGroup = (GroupInfo) v.getTag();
                if (selectedGroup == null) {
                    return;
                }
                // An already subscribed item opens the option sheet instead of sending a request.
                // A null or non-ENABLED status goes straight to a subscribe request with flag "1".
                if (selectedGroup.getIsSubscribe() != null) {
                    int status = selectedGroup.getIsSubscribe();
                    if (Constants.ToggleFlag.ENABLED == status) {
                        showActionSheet();
                        return;
                    }
                }
                ensureHandler();
                Context context = getActivity().getApplicationContext();
                new SubscriberManager(context).addSubscriber(selectedGroup.getGroupId(), getCurrentUserId(), "1", new WeakRefResponseListener(this));
                showLoadingWithId(R.string.group_info_add, true);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions below the header count belong to the search bar header added in onViewCreated.
        // getItemAtPosition takes headers into account, so the same position is passed on.
        if (parent instanceof ListView) {
            int headerCount = ((ListView) parent).getHeaderViewsCount();
            if (position - headerCount < 0) {
                return;
            }
        }
        GroupInfo groupInfo = (GroupInfo) parent.getItemAtPosition(position);
        if (groupInfo == null) {
            return;
        }

        // Opens the detail screen with the item serialized as JSON under "text". Its result comes
        // back through onActivityResult with code 28672.
        Intent intent = NormalActivity.createSubscriberInfoIntent(getActivity(), String.valueOf(groupInfo.getId()), groupInfo.getGroupId());
        intent.putExtra("text", groupInfo.toJson());
        startActivityForResult(intent, 28672);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.search_subscriber_title);
        SearchBar searchBar = (SearchBar) view.findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(this);
        // The search bar layout is removed from its parent and re-added as a non-selectable list
        // header so that it scrolls with the results. It needs AbsListView.LayoutParams because it
        // becomes a list child.
        View v = view.findViewById(R.id.search_bar_layout);
        ViewGroup parent = (ViewGroup) v.getParent();
        parent.removeView(v);
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        pullList = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        pullList.getRefreshableView().addHeaderView(v, null, false);
        pullList.setCanRefresh(false);
        // Load-more stays off until onResponse enables it after the first non-empty page.
        pullList.setCanLoadMore(false);
        pullList.setOnItemClickListener(this);
        pullList.setOnRefreshListener(this);
        searchInput = (EditText) view.findViewById(R.id.text);
        searchInput.setHint(R.string.search_subscriber_hint);
        pullList.setAdapter(popFragment());
        emptyView = view.findViewById(R.id.empty_view);
        setEmptyVisible(View.VISIBLE);
    }

    /**
     * Row adapter whose add button carries its GroupInfo as a tag, so the shared click listener
     * knows which item was tapped. The listener is attached once, when a row is inflated, and
     * recycled rows keep it.
     */
    public static class SubscriberAdapter extends BaseListAdapter2<GroupInfo> {

        private View.OnClickListener clickListener;

        public SubscriberAdapter(Context context, View.OnClickListener clickListener) {
            super(context);
            this.clickListener = clickListener;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = getInflater();
                convertView = inflater.inflate(R.layout.subscriber_list_item, parent, false);
                viewHolder.bindViews(convertView);
                if (clickListener != null) {
                    viewHolder.addButton.setOnClickListener(clickListener);
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            GroupInfo groupInfo = getItem(position);
            String logo = groupInfo.getLogo();
            ImageLoaderUtils.displaySubscriberAvatar(viewHolder.iconView, logo);
            viewHolder.titleView.setText(StringUtils.nullToEmpty(groupInfo.getName()));
            viewHolder.contentView.setText(StringUtils.nullToEmpty(groupInfo.getDescription()));
            viewHolder.addButton.setTag(groupInfo);
            // Both branches set an icon because a recycled row may still show the previous item's
            // icon. ENABLED shows ic_yes; anything else shows the add icon.
            if (groupInfo.getIsSubscribe() != null) {
                int status = groupInfo.getIsSubscribe();
                if (Constants.ToggleFlag.ENABLED == status) {
                    viewHolder.addButton.setImageResource(R.drawable.ic_yes);
                    return convertView;
                }
            }
            viewHolder.addButton.setImageResource(R.drawable.ic_subscriber_add);
            return convertView;
        }

        class ViewHolder {
            ImageView iconView;
            TextView titleView;
            TextView contentView;
            ImageView addButton;

            public void bindViews(View view) {
                iconView = (ImageView) view.findViewById(R.id.icon);
                titleView = (TextView) view.findViewById(R.id.title);
                contentView = (TextView) view.findViewById(R.id.content);
                addButton = (ImageView) view.findViewById(R.id.add);
            }
        }
    }
}
