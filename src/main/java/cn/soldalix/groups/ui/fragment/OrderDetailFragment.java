/*
 * Shows the details of one shop order and lets the user pay for it or confirm its receipt.
 * onCreate reads the order id from the arguments. onActivityCreated fills the views from a cached
 * ShopData file when one exists, then requests fresh order info, and that response (request id
 * 8201) refills the same views through fillOrderDetail. The order status string drives the footer:
 * statuses "1" and "2" show a pay button that opens a payment picker, and "3" and "4" show a
 * confirm-receipt button whose OK option submits status "5" (response 8199). Payment results
 * arrive as a local broadcast that a Handler forwards to handleMessage. The receiver and both
 * dialogs are released in onDestroyView.
 */
package cn.soldalix.groups.ui.fragment;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CardPayLogic;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.ShopLogic;
import cn.soldalix.groups.logic.transport.data.CardInfoResp;
import cn.soldalix.groups.logic.transport.data.ChargeData;
import cn.soldalix.groups.logic.transport.data.ShopData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.ShopCartInfoView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One instance serves as the listener for button clicks, picker selections and pay-result
 * messages, so the dialogs and the Handler all route back into this class.
 */
@FragmentName("OrderDetailFragment")
public class OrderDetailFragment extends BaseFragment implements View.OnClickListener,
        OptionPicker.OnOptionSelectedListener, Handler.Callback {

    /**
     * Set only by fillOrderDetail from cached or server data, and to "5" after a successful
     * receipt confirmation. It stays null until the first fill, and the footer stays hidden until
     * then.
     */
    private String orderStatus; //"1-已下单，2-用户确认支付，3-付款成功，4-门店确认送货上门，5-用户确认收货，0-用户取消订单, d- 删除"
    /**
     * Assigned "order_info" in onActivityCreated before any use. It is part of the cache file name
     * and is also passed to the order-info request, so loadOrderInfo must not run before that
     * assignment.
     */
    private String infoType; //order_info
    private String orderId; //订单ID
    /**
     * The numeric id of the first order in the data, separate from orderId. Payment and receipt
     * confirmation both send it, and popFragment does nothing while it is still null.
     */
    private Long orderNumber; //订单号

    private TextView orderTimeView;
    private TextView orderNumberView;
    private TextView orderStatusView;
    private TextView receiverView;
    private LinearLayout rootView;
    private TextView receiverNameView;
    private TextView receiverAddressView;
    private View receiverItemView;
    private View payTypeItem;

    private TextView priceUnitView;
    private TextView priceView;

    private View footerLayout;
    private Button footerButton;

    private OptionPicker receiverDialog;

    private ShopLogic shopLogic;

    private TextView payTypeNameView;
    private TextView payAmountView;

    private OptionPicker payDialog;

    /**
     * Registered in onViewCreated and unregistered and set back to null in onDestroyView. The null
     * check stops a second registration while one is still active.
     */
    private UIAction.PayResultReceiver payResultReceiver;

    /**
     * Compared with the message bundle count of a charge response (1054), so only the matching
     * charge response is handled.
     */
    private int payRequestId;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.shop_order_detail);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        orderTimeView = (TextView) view.findViewById(R.id.order_time);
        orderNumberView = (TextView) view.findViewById(R.id.order_number);
        orderStatusView = (TextView) view.findViewById(R.id.order_status);
        receiverView = (TextView) view.findViewById(R.id.order_receiver);
        rootView = (LinearLayout) view.findViewById(R.id.root_view);

        receiverNameView = (TextView) view.findViewById(R.id.receiver_name);
        receiverAddressView = (TextView) view.findViewById(R.id.receiver_address);
        receiverItemView = view.findViewById(R.id.receiver_item);

        // Labels get empty values first so their formats show before any order data arrives.
        orderNumberView.setText(getString(R.string.shop_order_number_fmt, ""));
        orderStatusView.setText(getString(R.string.shop_order_stats_fmt, ""));
        orderTimeView.setText(getString(R.string.shop_order_time_fmt, ""));

        footerButton = (Button) view.findViewById(R.id.footer_btn);
        footerButton.setOnClickListener(this);
        footerLayout = view.findViewById(R.id.footer);
        // The footer starts hidden and the price starts invisible; updateFooterState decides both
        // once the status is known. INVISIBLE, unlike GONE, keeps the price's space in the layout.
        footerLayout.setVisibility(View.GONE);
        priceUnitView = (TextView) view.findViewById(R.id.price_unit);
        priceUnitView.setVisibility(View.GONE);
        priceView = (TextView) view.findViewById(R.id.price);
        priceView.setVisibility(View.INVISIBLE);

        payTypeItem = view.findViewById(R.id.pay_type_item);
        payTypeNameView = (TextView) view.findViewById(R.id.pay_type_name);
        payAmountView = (TextView) view.findViewById(R.id.pay_amount);

        if (payResultReceiver == null) {
            // handleMessage handles what == 1 with an Intent as msg.obj, which matches the code
            // passed here.
            payResultReceiver = new UIAction.PayResultReceiver(this, new Handler(this), 1);
            IntentFilter localFilter = new IntentFilter();
            localFilter.addAction("cn.soldalix.classtree.action.PAY_RESULT");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(payResultReceiver, localFilter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without an order id there is nothing to load, so the fragment closes itself.
        if (StringUtils.isEmpty(orderId)) {
            finishCurrent();
            return;
        }

        String userId = getCurrentUserId();
        infoType = "order_info";
        // The cache key is built from the user, the info type and the order id. A cached copy with
        // code 1 is shown at once, and loadOrderInfo then refreshes it from the network.
        String fileName = ShopLogic.buildShopFileName(userId, infoType, null, orderId);
        ShopData data = Utility.readCacheFile(getActivity(), userId, fileName, ShopData.class);
        if (data != null && data.getCode() == 1) {
            fillOrderDetail(data);
        }
        loadOrderInfo();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The fragment must be created with an arguments Bundle. If "order_id" is missing, orderId
        // is null and onActivityCreated closes the fragment.
        orderId = args.getString("order_id");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering and clearing the field lets the next onViewCreated register again. The
        // dialogs are dismissed and dropped so a new view builds fresh ones bound to the current
        // activity.
        if (payResultReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(payResultReceiver);
            payResultReceiver = null;
        }

        if (receiverDialog != null) {
            receiverDialog.dismiss();
            receiverDialog = null;
        }

        if (payDialog != null) {
            payDialog.dismiss();
            payDialog = null;
        }
    }

    @Override
    public void onOptionSelected(OptionPicker view, OptionPicker.OptionItem item) {
        // The two pickers are told apart by identity. In the pay picker, id 1 or 2 starts a
        // payment and any other id, such as the cancel item 3, does nothing. In the receiver
        // picker only id 4 (OK) submits; 3 just closes.
        if (view == payDialog) {
            switch (item.getId()) {
                case 1:
                    requestPay("wx");
                    return;
                case 2:
                    requestPay("alipay");
                    return;
            }
        } else if (view == receiverDialog) {
            int id = item.getId();
            if (id == 4) {
                popFragment();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.footer_btn) {
            // Uses the same status groups as updateFooterState: "1" or "2" offers payment, and "3"
            // or "4" offers receipt confirmation.
            if ("1".equals(orderStatus) || "2".equals(orderStatus)) {
                showPayDialog();
            } else if ("4".equals(orderStatus) || "3".equals(orderStatus)) {
                showReceiverConfirmDialog();
            }
        }
    }

    /**
     * Only the first order in the list is used. A null or empty list returns before any view
     * changes, so whatever was shown before stays on screen.
     */
    private void fillOrderDetail(ShopData data) {
        List<ShopData.OrderInfo> infoList = data.getOrders();
        if (infoList == null || infoList.isEmpty()) {
            return;
        }

        ShopData.OrderInfo info = infoList.get(0);
        orderNumber = info.getId();
        orderStatus = info.getStatus();
        orderNumberView.setText(getString(R.string.shop_order_number_fmt, String.valueOf(orderNumber)));
        String orderTimeString = info.getCreateTime();
        // When parseDate yields null the time row is hidden instead of showing an empty value.
        Date orderTime = TimeFormatUtil.parseDate(getActivity(), orderTimeString);
        // The receiver line is shown only for status "4"; every other status hides it.
        if("4".equals(orderStatus)) {
            receiverView.setVisibility(View.VISIBLE);
            receiverView.setText(getString(R.string.shop_order_receiver_fmt, info.getReceiver()));
        } else {
            receiverView.setVisibility(View.GONE);
        }

        if (orderTime == null) {
            orderTimeView.setVisibility(View.GONE);
        } else {
            orderTimeView.setVisibility(View.VISIBLE);
            String time = TimeFormatUtil.formatDateMinute(orderTime.getTime());
            orderTimeView.setText(getString(R.string.shop_order_time_fmt, time));
        }
        List<ShopData.CartGoods> goods = info.getOrderGoods();
        List<ShopData.CartRecord> list;
        if (goods == null || goods.isEmpty()) {
            rootView.setVisibility(View.GONE);
        } else {
            list = convertToCartItems(goods);
            if (list == null || list.isEmpty()) {
                rootView.setVisibility(View.GONE);
            } else {
                // Old rows are cleared first, because this method runs once for the cached copy
                // and again for the network copy, and rows would otherwise repeat.
                rootView.removeAllViews();
                rootView.setVisibility(View.VISIBLE);
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                int i = 0;
                int size = list.size();
                for (ShopData.CartRecord cart : list) {
                    // With three goods, i runs 0, 1, 2 and only i == 2 passes true, so only the
                    // final row uses the background without a divider.
                    addCartView(cart, inflater, i == (size - 1));
                    i++;
                }
            }
        }
        receiverItemView.setVisibility(View.VISIBLE);
        // Name and mobile are joined by two spaces. Nulls become empty strings, so a missing
        // mobile leaves trailing spaces.
        String receiverName = StringUtils.nullToEmpty(info.getReceiver()) + "  " + StringUtils.nullToEmpty(info.getMobile());
        receiverNameView.setText(receiverName);
        receiverAddressView.setText(StringUtils.nullToEmpty(info.getAddress()));
        priceView.setText(String.valueOf(info.getAmount()));
        payAmountView.setText(getString(R.string.shop_order_already_play, String.valueOf(info.getAmount())));
        // The footer is updated after priceView has its amount, and showPayDialog later reads
        // priceView's text for its title.
        updateFooterState();

        showPayType(info.getPayMethod());
    }

    private void addCartView(ShopData.CartRecord cart, LayoutInflater inflater,boolean isLast) {
        // The row is inflated against rootView without attaching, so rootView's layout params
        // apply, and it is then added explicitly at the end of the list.
        View view = inflater.inflate(R.layout.shop_cart_view, rootView, false);
        ShopCartInfoView cartView = (ShopCartInfoView) view.findViewById(R.id.shop_cart_view);
        cartView.setCartInfo(cart);
        int resId = isLast ? R.drawable.bg_pref_item_divider_none : R.drawable.bg_pref_item_divider ;
        UIAction.setBackgroundKeepPadding(cartView, resId);
        rootView.addView(view);
    }

    /**
     * Maps the status codes to labels. Null or any unknown code falls back to the same label as
     * "1".
     */
    private int statusToStringRes(String status) {
        //"1-已下单，2-用户确认支付，3-付款成功，4-门店确认送货上门，5-用户确认收货，0-用户取消订单, d- 删除"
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
        } else {
            return R.string.shop_order_new;
        }
    }

    /**
     * Also refreshes the status label, which is why the 8199 handler calls this right after
     * setting status "5". Any status outside 1–4 hides the whole footer.
     */
    private void updateFooterState() {
        if ("1".equals(orderStatus) || "2".equals(orderStatus)) {
            footerLayout.setVisibility(View.VISIBLE);
            priceUnitView.setVisibility(View.VISIBLE);
            priceView.setVisibility(View.VISIBLE);
            footerButton.setText(getString(R.string.shop_receiver_pay));
        } else if ("4".equals(orderStatus)|| "3".equals(orderStatus)) {
            footerLayout.setVisibility(View.VISIBLE);
            priceUnitView.setVisibility(View.GONE);
            priceView.setVisibility(View.INVISIBLE);
            footerButton.setText(getString(R.string.shop_order_confirm_receiver));
        } else {
            footerLayout.setVisibility(View.GONE);
        }
        orderStatusView.setText(getString(R.string.shop_order_stats_fmt, getString(statusToStringRes(orderStatus))));
    }

    /**
     * Copies each CartGoods into one CartRecord in the same order, so the output has as many
     * entries as the input. Goods with no styles keep styles unset; the others get one StyleInfo
     * per CartStyle with only the name and id copied.
     */
    protected List<ShopData.CartRecord> convertToCartItems(List<ShopData.CartGoods> goods) {
        List<ShopData.CartRecord> cartRecords = new ArrayList<ShopData.CartRecord>();
        for (ShopData.CartGoods g : goods) {
            ShopData.CartRecord item = new ShopData.CartRecord();
            item.setGoodsId(g.getGoodsId());
            item.setGoodsName(g.getGoodsName());
            item.setGoodsPrice(g.getGoodsPrice());
            item.setCount(g.getCount());
            item.setGoodsLogo(g.getGoodsLogo());
            List<ShopData.CartStyle> list = g.getStyles();
            if (list == null || list.isEmpty()) {
                cartRecords.add(item);
                continue;
            }
            List<ShopData.StyleInfo> styles = new ArrayList<ShopData.StyleInfo>();
            for (ShopData.CartStyle s : list) {
                ShopData.StyleInfo si = new ShopData.StyleInfo();
                si.setStyleName(s.getStyleName());
                si.setStyleId(s.getStyleId());
                styles.add(si);
            }
            item.setStyles(styles);
            cartRecords.add(item);
        }
        return cartRecords;
    }

    /**
     * The picker is built once and reused. Its ids must match onOptionSelected: 4 submits the
     * receipt and 3 cancels.
     */
    private synchronized void showReceiverConfirmDialog() {
        if (receiverDialog == null) {
            receiverDialog = new OptionPicker(getActivity());
            receiverDialog.setOnOptionSelectedListener(this);
            receiverDialog.setTitle(getString(R.string.shop_order_confirm_receiver_tip));
            receiverDialog.addItem(4, R.string.ok);
            receiverDialog.addItem(3, R.string.cancel);
            receiverDialog.setCancelable(true);
        }
        receiverDialog.show();
    }

    private void showPayType(String payType) {
        // An empty pay method hides the row; otherwise the raw method string is formatted into the
        // label.
        if (StringUtils.isEmpty(payType)) {
            payTypeItem.setVisibility(View.GONE);
            return;
        }
        payTypeItem.setVisibility(View.VISIBLE);
        payTypeNameView.setText(getString(R.string.shop_order_pay_type_fmt, StringUtils.nullToEmpty(payType)));
    }



    private synchronized void showPayDialog() {
        if (payDialog == null) {
            payDialog = new OptionPicker(getActivity());
            payDialog.setOnOptionSelectedListener(this);
            // The title is taken from priceView's text at the moment the picker is first built.
            payDialog.setTitle(getString(R.string.shop_order_amount, priceView.getText().toString()));
            payDialog.setCancelable(true);
            payDialog.addItem(1, R.string.confirm_select_greeting_card_weixin_pay);
            payDialog.addItem(3, R.string.cancel);
        }
        payDialog.show();
    }

    /**
     * Shows a non-cancelable loading indicator, then asks CardPayLogic for pay info for
     * orderNumber. handleResponse case 9473 dismisses the loading and starts WeChat payment when
     * the result code is 1.
     */
    private synchronized void requestPay(String payType) {
        ensureHandler();
        showLoadingWithId(R.string.please_wait, false);

        String body = "pay_info";
        CardPayLogic logic = new CardPayLogic(getActivity().getApplicationContext());
        logic.getPayInfo(orderNumber, "wx", getCurrentUserId(), body, false, new WeakRefResponseListener(this));
    }

    private void popFragment() {
        // A null orderNumber means no order data has been filled yet, so there is nothing to
        // confirm.
        if (orderNumber == null) {
            return;
        }

        // The update carries a single OrderInfo with only the id and status "5". Its result comes
        // back as request 8199.
        ShopData data = new ShopData();
        List<ShopData.OrderInfo> orderInfos = new ArrayList<ShopData.OrderInfo>();
        ShopData.OrderInfo info = new ShopData.OrderInfo();
        info.setId(orderNumber);
        info.setStatus("5");
        orderInfos.add(info);
        data.setOrders(orderInfos);
        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();
        finishActivity().requestAddOrderInfo(getCurrentUserId(), data, new WeakRefResponseListener(this));
    }

    /**
     * Creates ShopLogic on the application context the first time it is needed and caches it, so
     * the order-info and order-update requests share one instance.
     */
    private ShopLogic finishActivity() {
        if (shopLogic == null) {
            shopLogic = new ShopLogic(getActivity().getApplicationContext());
        }
        return shopLogic;
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses that arrive after the fragment is detached are ignored, since its views and
        // activity may be gone.
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            // pay info
            case 9473: {
                dismissProgress();
                CardInfoResp resp = (CardInfoResp) response.getData();
                // On failure the code breaks out of the switch and ends at the response message
                // below.
                if (resp != null && resp.getCode() == 1) {
                    CardInfoResp.WxPayInfo info = resp.getWx();
                    CardPayLogic.startWeChatPay(getActivity(), info);
                    return;
                }
                break;
            }
            // charge
            case 1054: {
                MessageManager.MessageBundle o = (MessageManager.MessageBundle) request.getData();
                // Only the charge response whose bundle count matches payRequestId is handled. A
                // charge that carries a "credential" returns with the loading indicator still
                // shown; any other result dismisses it and reports the response.
                if (o.getCount() != payRequestId) {
                    return;
                }
                ChargeData data = (ChargeData) response.getData();
                if (data != null && data.getCode() == 1) {
                    JsonObject object = data.getCharge();
                    if (object != null && object.has("credential")) {
                        return;
                    }
                }
                dismissProgress();
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            // order info
            case 8201: {
                // There is no dismissProgress here because loadOrderInfo shows no loading
                // indicator.
                ShopData data = (ShopData) response.getData();
                if (data != null && data.getCode() == 1) {
                    fillOrderDetail(data);
                    return;
                }

                break;
            }
            // order update
            case 8199: {
                dismissProgress();
                ShopData data = (ShopData) response.getData();
                if (data != null && data.getCode() == 1) {
                    // The status is set locally so the footer and label change at once. The order
                    // is then reloaded, and other screens are told through a local broadcast.
                    orderStatus = "5";
                    updateFooterState();
                    loadOrderInfo();
                    Intent intent = new Intent("cn.soldalix.classtree.action.ORDER_RECEIVER_SUCCESS");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    return;
                }

                break;
            }
            // Request ids not handled above go to BaseFragment.
            default:
                super.handleResponse(response);
                return;
        }

        // Reached only through a break, that is, after a failed pay-info, order-info or
        // order-update response.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    private void loadOrderInfo() {
        ensureHandler();
        finishActivity().requestOrderInfo(getCurrentUserId(), orderId, infoType ,true, new WeakRefResponseListener(this));
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Maps errorCode "0" to success, "-1" to failure and "-2" to cancelled. A null Intent or
        // any other code shows nothing, and every path returns false.
        if (!isAdded()) {
            return false;
        }
        switch (msg.what) {
            case 1: {
                Intent intent = (Intent) msg.obj;
                if (intent == null) {
                    return false;
                }
                int resId;
                String errorCode = intent.getStringExtra("errorCode");
                if ("-1".equals(errorCode)) {
                    resId = R.string.confirm_select_greeting_card_pay_failed;
                } else if ("0".equals(errorCode)) {
                    resId = R.string.confirm_select_greeting_card_pay_ok;
                } else if ("-2".equals(errorCode)) {
                    resId = R.string.confirm_select_greeting_card_pay_cancelled;
                } else {
                    return false;
                }
                showMessage(getString(resId));
                return false;
            }
        }
        return false;
    }


}
