/*
 * Shows shop goods as a paged list, with a header row for the user's orders and a title button
 * with the cart count, or, in group mode, only the title bar and empty view. In normal mode
 * onActivityCreated binds any cached goods and cart count first, then asks ShopLogic for the first
 * page and the cart count. handleResponse merges each page into goodsList and hands it to the one
 * shared GoodsAdapter. The server's ts value is kept in total and sent back as the start point
 * when more goods are loaded. Cart count updates arrive as what-code-1 messages on mHandler, and
 * handleMessage reads the count back from the cache file.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.ShopLogic;
import cn.soldalix.groups.logic.transport.data.ShopData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.NotifyNumberView;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.utils.DateHelper;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageHelper;
import cn.soldalix.groups.utils.TextHelper;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@FragmentName("ShopListFragment")
public class ShopListFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, MGSwipeRefreshListView.RefreshListener,  Handler.Callback{

    /**
     * Created lazily by finishActivity() and reused for every goods and cart request.
     */
    private ShopLogic shopRequest;
    protected MGSwipeRefreshListView refreshListView;
    private GoodsAdapter goodsAdapter;
    private List<ShopData.GoodsInfo> goodsList;
    /**
     * Holds the ts value from the last successful goods response, or 0 when it is absent.
     * onLoadMore passes it as the start point of the next page, while the first request passes 0.
     */
    private Long total = 0L;
    protected View emptyView;
    /**
     * Set to "goods_list" in onActivityCreated. It names both the cache file read there and the
     * category sent with every goods request.
     */
    private String category;
    private Button cartButton;
    /**
     * Registered in onViewCreated and unregistered in onDestroyView. It is null between those, so
     * a recreated view registers a fresh receiver.
     */
    private Utility.CartCountReceiver cartReceiver;
    /**
     * Built with the fragment as its callback, so messages posted here run handleMessage on the
     * looper of the thread that constructed the fragment.
     */
    private Handler mHandler = new Handler(this);
    /**
     * Read in onViewCreated and onActivityCreated, so it must be set in onCreate, which Android
     * calls before both.
     */
    private boolean isGroup;
    /**
     * Assigned only by addOrderHeader, so it exists only in normal mode; every use of it is
     * likewise limited to normal mode.
     */
    private NotifyNumberView orderNumberView;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain pull_list and empty_view, which onViewCreated looks up.
        return inflater.inflate(R.layout.pref_pull_list_view, container, false);
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView refreshView) {

    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView refreshView) {
        ensureHandler();
        // Asks for the page after the last one received, using total from the previous response as
        // the start point. The answer comes back through handleResponse.
        finishActivity().requestGoodsList(getCurrentUserId(), total, category, false,
                new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses can arrive after the fragment has left its activity, when touching views or
        // resources would fail, so they are dropped.
        if (!isAdded()) {
            return;
        }

        Request request = response.getRequestInfo();
        // A response with this id ends here even when its code is not 1, so a failed goods request
        // leaves the list as it was. Every other id goes to the base class.
        if(request.getRequestId() == 8192) {
            String type = ((ShopLogic.RequestParams)request.getData()).getType();
            ShopData shopData = (ShopData) response.getData();
            if (shopData != null && shopData.getCode() == 1) {
                List<ShopData.GoodsInfo> goosInfoList = shopData.getGoods();
                // total is updated before the merge so that the next onLoadMore starts after this
                // page.
                total = shopData.getTs() == null ? 0 : shopData.getTs();
                // A "down" request rebuilds the list from this page alone. Any other type appends
                // to the list built so far, creating that list on the first page.
                if("down".equals(type)) {
                    goodsList = new ArrayList<ShopData.GoodsInfo>();
                    if(goosInfoList != null && !goosInfoList.isEmpty()){
                        goodsList.addAll(goosInfoList);
                    }

                } else {
                    if(goodsList == null) {
                        goodsList = new ArrayList<ShopData.GoodsInfo>();
                    }
                    if(goosInfoList != null && !goosInfoList.isEmpty()){
                        goodsList.addAll(goosInfoList);
                    }
                }
                refreshListView.resetLoadMore();
                int count = 0;
                if(goosInfoList != null && !goosInfoList.isEmpty()){
                    count = goosInfoList.size();
                }
                // A page of 20 or fewer goods is taken as the last one. For example, 20 items
                // turns load-more off and 21 turns it on; an empty or missing page counts as 0.
                if(count <= 20) {
                    refreshListView.setCanLoadMore(false);
                } else {
                    refreshListView.setCanLoadMore(true);
                }
                // setItems gets the same goodsList instance that later pages append to.
                GoodsAdapter adapter = getGoodsAdapter();
                adapter.setItems(goodsList);
                adapter.notifyDataSetChanged();
                // Both branches above leave goodsList non-null, so only emptiness decides whether
                // the empty view shows.
                if(goodsList == null || goodsList.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
            return ;
        }

        super.handleResponse(response);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Same guard as in handleResponse: getString and getActivity need an attached fragment.
        if (!isAdded()) {
            return false;
        }

        if (msg.what == 1) {//更新购物车（所读取的缓存的）数量
            String userId = getCurrentUserId();
            String fileName = ShopLogic.buildShopFileName(userId, "cart_count", null, null);
            // The count is read from this user's "cart_count" cache file; the message itself
            // carries no data.
            final ShopData shopData = Utility.readCacheFile(getActivity(), userId, fileName, ShopData.class);
            if (shopData != null && shopData.getCode() == 1) {
                // A missing count is treated as 0, which shows the plain title without a number.
                int count = shopData.getCartCount() == null ? 0 : shopData.getCartCount();
                if(count > 0) {
                    cartButton.setText(getString(R.string.shop_car_title_fmt, count));
                } else {
                    cartButton.setText(R.string.shop_car_title);
                }
            }
        }

        return false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In group mode nothing is loaded here: no cache, no requests and no adapter.
        if(!isGroup) {
            String userId = getCurrentUserId();
            category = "goods_list";
            String fileName1 = ShopLogic.buildShopFileName(userId, category, null, null);
            // Cached goods are bound before any request so the list shows at once. onViewCreated
            // has already run, so emptyView and the adapter exist.
            ShopData shopData = Utility.readCacheFile(getActivity(), userId, fileName1, ShopData.class);
            if (shopData != null && shopData.getCode() == 1) {
                bindGoods(shopData);
            }

            // Needs orderNumberView, which addOrderHeader created in normal mode.
            refreshOrderNumber();

            // Shows the cached cart count right away through handleMessage.
            mHandler.sendEmptyMessage(1);

            ensureHandler();
            // The first page starts at 0 rather than at total.
            finishActivity().requestGoodsList(userId, 0L, category, true, new WeakRefResponseListener(this));
            finishActivity().requestCartCount(userId, "cart_count", true, new WeakRefResponseListener(this));
        }

    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, isGroup ? R.string.shop_group_v_server_title : R.string.shop_v_server_title);
        UIAction.setLeftImageButton(view , R.drawable.ic_back , this);
        cartButton = UIAction.setRightTitleButton(view, R.string.shop_car_title, this);
        refreshListView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        // Pull-down refresh is turned off. Load-more also stays off until a response with more
        // than 20 goods turns it on.
        refreshListView.setCanRefresh(false);
        refreshListView.setCallPullUpWhileScrollTo(10);
        refreshListView.setOnRefreshListener(this);
        refreshListView.setCanLoadMore(false);
        refreshListView.setEmptyHeaderLayout(true);
        refreshListView.setOnItemClickListener(this);

        // The order header is added before setAdapter, because older ListView versions reject
        // headers added after an adapter is set. In group mode no adapter is attached at all.
        if(!isGroup) {
            addOrderHeader();
            refreshListView.setAdapter(getGoodsAdapter());
        }

        emptyView = view.findViewById(R.id.empty_view);
        // Stays visible until goods arrive; bindGoods and handleResponse hide it when there are
        // items.
        emptyView.setVisibility(View.VISIBLE);

        // The null check keeps one receiver per view; onDestroyView clears it again.
        if (cartReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.CART_COUNT");
            // The receiver gets this handler and what code 1, the code that handleMessage acts on.
            cartReceiver = new Utility.CartCountReceiver(mHandler, 1, this);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(cartReceiver, filter);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {//返回
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {//购物车
            Intent intent = NormalActivity.shopCartIntent(getActivity());
            startActivity(intent);
        } else if (id == R.id.item) {//我的订单
            // Opening the orders sets the stored order count and the header badge to 0, and
            // broadcasts the change before starting the order list.
            AppPrefs.setUnfilledOrders(getActivity(), 0);
            orderNumberView.setNumber(0);
            Intent data = new Intent("cn.soldalix.classtree.action.UNFINSHED_ORDER_REDOT");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(data);
            Intent intent = NormalActivity.shopOrderListIntent(getActivity());
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition accounts for the header row, and the instanceof check turns any
        // non-goods item into a no-op.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof ShopData.GoodsInfo) {
            ShopData.GoodsInfo goods = (ShopData.GoodsInfo) item;
            // Passes the goods id as text, plus the whole item as JSON, to the detail screen.
            startActivity(NormalActivity.buildShopDetailIntent(getActivity(), String.valueOf(goods.getId()), goods.toJson()));
        }
    }

    protected ShopLogic finishActivity() {
        // The first call needs an attached activity, since the ShopLogic is built from it.
        if (shopRequest == null) {
            shopRequest = new ShopLogic(getActivity());
        }
        return shopRequest;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isGroup is fixed here for the fragment's lifetime.
        isGroup = popFragment();
    }

    protected boolean popFragment(){
        throw null;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated. Nulling the field lets a recreated view
        // register again.
        if (cartReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(cartReceiver);
            cartReceiver = null;
        }
    }

    private void bindGoods(ShopData shopData) {

        // Binds the cached list itself. The local name hides the goodsList field, which stays as
        // it was until a response arrives.
        List<ShopData.GoodsInfo> goodsList = shopData.getGoods();
        emptyView.setVisibility(goodsList == null || goodsList.isEmpty() ? View.VISIBLE : View.GONE);
        GoodsAdapter adapter = getGoodsAdapter();
        adapter.setItems(goodsList);
        adapter.notifyDataSetChanged();
    }

    private void addOrderHeader() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ListView listView = refreshListView.getRefreshableView();
        // The header is inflated against the ListView for layout params but not attached. It is
        // then added as a non-selectable header whose data object is the ListView itself.
        View commonItemView = inflater.inflate(R.layout.pref_item_a_redot, listView, false);
        commonItemView.findViewById(R.id.item).setOnClickListener(this);
        TextView itemKey = (TextView) commonItemView.findViewById(R.id.key);
        itemKey.setText(R.string.shop_my_order);
        listView.addHeaderView(commonItemView, listView, false);
        UIAction.setBackgroundKeepPadding(commonItemView, R.drawable.bg_pref_item_divider_none);
        orderNumberView = (NotifyNumberView) commonItemView.findViewById(R.id.shop_number);
        // The badge starts at 0; refreshOrderNumber later fills it from AppPrefs.
        orderNumberView.setNumber(0);
    }

    private void refreshOrderNumber() {
        int num = AppPrefs.getUnfilledOrders(getActivity());
        orderNumberView.setNumber(num);
    }

    private GoodsAdapter getGoodsAdapter() {
        // One adapter serves the fragment's whole life, shared by the ListView, bindGoods and
        // handleResponse.
        if (null == goodsAdapter) {
            goodsAdapter = new GoodsAdapter(getActivity());
        }
        return goodsAdapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the cached cart count on every resume, such as after returning from the cart
        // screen opened in onClick.
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Each row shows the goods image and name and, for type "2" items, the days left and the
     * group-purchase numbers.
     */
    private class GoodsAdapter extends BaseListAdapter2<ShopData.GoodsInfo> {

        public GoodsAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View view;
            // New rows get their holder and top padding once; recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                view = getInflater().inflate(R.layout.goods_item, parent, false);
                holder.icon = (ScaleFixedImageView) view.findViewById(R.id.icon);
                holder.icon.setHeightScale(0.515625F);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.value = (TextView) view.findViewById(R.id.value);
                holder.dateItem = view.findViewById(R.id.lave_date_item);
                holder.dateText = (TextView) view.findViewById(R.id.lave_date);
                holder.itemLayout = (RelativeLayout)view.findViewById(R.id.item);
                int paddingTop = getResources().getDimensionPixelOffset(R.dimen.card_message_list_divider_height);
                holder.itemLayout.setPadding(0, paddingTop, 0 ,0);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            ShopData.GoodsInfo goosInfo = getItem(position);
            ImageHelper.showImage(holder.icon, goosInfo.getLogo());
            holder.title.setText(TextHelper.emptyIfNull(goosInfo.getName()));

            // Every branch sets the visibility of both dateItem and value, since a recycled row
            // may still show them from an earlier type "2" item.
            if("2".equals(goosInfo.getType())) {//团购

                String expireTime = goosInfo.getExpireTime();
                Date date = null;
                // An empty expiry time, or one for which parseDate returns null, hides the
                // days-left line.
                if(!TextHelper.isEmpty(expireTime)) {
                    date = DateHelper.parseDate(getActivity(), expireTime);
                }
                if (date != null) {
                    holder.dateItem.setVisibility(View.VISIBLE);
                    // One is added to daysBetween, so a result of 0 shows 1 day and a result of 4
                    // shows 5.
                    int day = DateHelper.daysBetween(getActivity(), new Date(), date) + 1;
                    holder.dateText.setText(getString(R.string.shop_leave_fmt, day));
                } else {
                    holder.dateItem.setVisibility(View.GONE);
                }

                // A missing threshold or participant number shows as 0 in the formatted text.
                int minNum = goosInfo.getThreshold() == null ? 0 : goosInfo.getThreshold();
                int peopleNum = goosInfo.getParticipantNumber() == null ? 0 : goosInfo.getParticipantNumber();
                String join = getString(R.string.shop_group_purchase_fmt, minNum, peopleNum);
                holder.value.setText(join);
                holder.value.setVisibility(View.VISIBLE);
            } else {
                holder.dateItem.setVisibility(View.GONE);
                holder.value.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Holds the child views of one row. It is stored as the row's tag, so the lookups run once
         * per inflated view.
         */
        public class ViewHolder {
            ScaleFixedImageView icon;
            TextView title;
            TextView value;
            View dateItem;
            TextView dateText;
            RelativeLayout itemLayout;
        }
    }
}
