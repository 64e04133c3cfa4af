/*
 * Shows the current user's orders of the type given in the "type" argument in a swipe-refresh
 * list, and opens an order's detail screen when a row is tapped. Each load goes through
 * ShopLogic.requestOrderInfoList with direction "down" (reload from cursor 0) or "up" (append from
 * nextCursor). The reply comes back to handleResponse as request 8200, which rebuilds or extends
 * orderList, stores the server's ts as the next cursor and hands the list to the adapter. A local
 * broadcast receiver is registered in onViewCreated and removed in onDestroyView, and it triggers
 * reloads through the Handler callback.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ShopLogic;
import cn.soldalix.groups.logic.transport.data.ShopData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.OrderDetail;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

@FragmentName("OrderListFragment")
public class OrderListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        MGSwipeRefreshListView.RefreshListener, Handler.Callback {

    /**
     * Paging cursor sent with each "up" request. It is reset to 0 before every "down" request and
     * replaced by the server's ts after each successful reply.
     */
    private long nextCursor = 0;
    /**
     * Delivers the broadcast receiver's messages to handleMessage. It is created with the
     * fragment, so it runs on the looper of the thread that constructs the fragment.
     */
    private Handler handler =  new Handler(this);

    private ShopLogic orderRequester;
    private MGSwipeRefreshListView pullListView;
    private OrderAdapter orderAdapter;
    /**
     * Rows currently shown. A "down" reply replaces this list, an "up" reply appends to it, and
     * onDestroyView clears and drops it.
     */
    private List<ShopData.OrderInfo> orderList;
    /**
     * Order type read from the "type" argument in onCreate and sent unchanged with every request.
     */
    private int requestType;

    private UIAction.CommonListReceiver commonReceiver;


    /**
     * Builds the ShopLogic once from the application context and reuses it for every later
     * request.
     */
    private ShopLogic getShopLogic() {
        if (orderRequester == null) {
            orderRequester = new ShopLogic(getActivity().getApplicationContext());
        }
        return orderRequester;
    }

    /**
     * Builds the adapter once, so onViewCreated and handleResponse work on the same instance.
     */
    private OrderAdapter getOrderAdapter() {
        if (orderAdapter == null) {
            orderAdapter = new OrderAdapter(getActivity());
        }
        return orderAdapter;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pull_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pullListView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        // Pull-to-refresh is off, so reloads come only from onActivityCreated and the broadcast
        // path. Load-more is turned on later by handleResponse, and only when a page is large.
        pullListView.setCanRefresh(false);
        pullListView.setCallPullUpWhileScrollTo(10);
        pullListView.setOnRefreshListener(this);
        pullListView.setCanLoadMore(false);//默认不允许加载更多
        pullListView.setEmptyHeaderLayout(true);
        pullListView.setOnItemClickListener(this);
        UIAction.setEmptyViewDefault(pullListView.getRefreshableView(), getActivity(), null);
        pullListView.setAdapter(getOrderAdapter());
        // Both actions post message 1 to handler, which resets the cursor and reloads.
        if (commonReceiver == null) {
            // The null check keeps a recreated view from registering a second receiver.
            // onDestroyView sets the field back to null after unregistering.
            commonReceiver = new UIAction.CommonListReceiver(this, handler, 1);
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.ORDER_PAY_SUCCESS");
            filter.addAction("cn.soldalix.classtree.action.ORDER_RECEIVER_SUCCESS");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commonReceiver, filter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts from cursor 0 so that the first load is a full "down" reload.
        nextCursor = 0;
        ensureHandler();
        getShopLogic().requestOrderInfoList(getCurrentUserId(),"down",requestType,nextCursor,new WeakRefResponseListener(this));
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The arguments bundle must be set. A missing "type" key falls back to 1.
        requestType = arguments.getInt("type",1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the registration in onViewCreated, so each new view registers the receiver
        // again.
        if (commonReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commonReceiver);
            commonReceiver = null;
        }
        // With the list dropped, a later "up" reply starts a fresh list instead of appending.
        if (orderList != null) {
            orderList.clear();
            orderList = null;
        }

    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView refreshView) {
        ensureHandler();
        getShopLogic().requestOrderInfoList(getCurrentUserId(),"up",requestType,nextCursor,new WeakRefResponseListener(this));
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView refreshView) {
        nextCursor = 0;
        ensureHandler();
        getShopLogic().requestOrderInfoList(getCurrentUserId(),"down",requestType,nextCursor,new WeakRefResponseListener(this));
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages that arrive while the fragment is not added are dropped instead of triggering a
        // reload.
        if (!isAdded()) {
            return false;
        }
        switch (msg.what) {
            case 1:
                if (!isAdded()) {
                    return false;
                }
                // Message 1 comes from the broadcast receiver and causes a full reload.
                onRefresh(pullListView);
                return true;
            default:break;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            // Taps on header rows give a negative index and are ignored.
            int index = position - listView.getHeaderViewsCount();
            if (index < 0) {
                return;
            }
        }
        // getItemAtPosition takes the raw position with the header offset included, so it returns
        // the adapter row under the tap.
        ShopData.OrderInfo orderInfo = (ShopData.OrderInfo) parent.getItemAtPosition(position);
        // Orders without an id open nothing. The id is passed to OrderDetail as a string.
        if (orderInfo != null && orderInfo.getId() != null) {
            startActivity(OrderDetail.createIntent(getActivity(),String.valueOf(orderInfo.getId())));
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are discarded.
        if (!isAdded()) {
            return;
        }
        Request r = response.getRequestInfo();
        switch (r.getRequestId()) {
            // 8200 is the order-list reply. Every other request id falls through to the base
            // class.
            case 8200:
                ShopData msgStatusGroup = (ShopData) response.getData();
                // This local String shadows the int field of the same name. The direction comes
                // from the request's own params, so each reply is applied as the kind of request
                // that produced it.
                String requestType = ((ShopLogic.RequestParams) r.getData()).getType();
                if (msgStatusGroup != null && msgStatusGroup.getCode() == 1) {
                    List<ShopData.OrderInfo> list = msgStatusGroup.getOrders();
                    // Example: a ts of 1500 makes the next "up" request start at 1500, and a null
                    // ts resets the cursor to 0.
                    nextCursor = msgStatusGroup.getTs() == null ? 0 : msgStatusGroup.getTs();
                    if ("down".equals(requestType)) {
                        // A "down" reply always starts a new list, so an empty reply clears the
                        // screen.
                        orderList = new ArrayList<ShopData.OrderInfo>();
                        if (list!= null && !list.isEmpty()) {
                            orderList.addAll(list);
                        }
                    } else {
                        if (orderList == null) {
                            orderList = new ArrayList<ShopData.OrderInfo>();
                        }
                        if (list!= null && !list.isEmpty()) {
                            orderList.addAll(list);
                        }
                    }
                    // The size counts only this reply's items, not the accumulated list. For
                    // example, a page of 20 items turns load-more off and a page of 21 turns it
                    // on.
                    int size = 0;
                    if (list!= null && !list.isEmpty()) {
                        size = list.size();
                    }
                    if (size <= 20) {//不允许加载更多
                        pullListView.setCanLoadMore(false);
                    } else {
                        pullListView.setCanLoadMore(true);
                    }
                    OrderAdapter adapter = getOrderAdapter();
                    // Hands the accumulated list to the adapter and redraws the rows.
                    adapter.setItems(orderList);
                    adapter.notifyDataSetChanged();
                } else {
                    // Null data or a code other than 1 shows the response message and leaves both
                    // the list and the cursor unchanged.
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                return;
            default:
                break;
        }
        super.handleResponse(response);
    }

    /**
     * Binds each order to order_info_list_item. A row shows the logo, the subject, a status label,
     * and the body text in the number field.
     */
    private class OrderAdapter extends BaseListAdapter2<ShopData.OrderInfo> {

        /**
         * Holder for the row being bound. It is kept as a field but reassigned on every
         * getItemView call.
         */
        private ViewHolder holder;

        public OrderAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // New rows are inflated once and cache their child views in the tag. Recycled rows
            // reuse that tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView  = getInflater().inflate(R.layout.order_info_list_item, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.number = (TextView) convertView.findViewById(R.id.number);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ShopData.OrderInfo item = getItem(position);
            ImageLoaderUtils.displayGoodsShopSmall(holder.icon, item.getLogo());
            holder.name.setText(StringUtils.emptyIfNull(item.getSubject()));
            holder.status.setText(OrderListFragment.this.getString(getStatusTextRes(item.getStatus())));
            holder.number.setText(StringUtils.emptyIfNull(item.getBody()));
            return  convertView;
        }

        /**
         * Maps a status code to its label resource. The codes "1" to "5", "0" and "d" each have
         * their own string, while null or any other code gets the new-order label. For example,
         * "4" gives shop_order_transit.
         */
        private int getStatusTextRes(String status) {
            if ("1".equals(status)) {
                return R.string.shop_order_new;
            } else if ("2".equals(status)) {
                return R.string.shop_order_paying;
            } else if ("3".equals(status)) {
                return R.string.shop_pay_success;
            } else if ("4".equals(status)) {
                return R.string.shop_order_transit;
            } else if ("5".equals(status)) {
                return R.string.shop_order_finish;
            } else if ("0".equals(status)) {
                return R.string.shop_order_cancel;
            } else if ("d".equals(status)) {
                return R.string.shop_order_del;
            }
            return R.string.shop_order_new;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
            TextView status;
            TextView number;
        }
    }


}
