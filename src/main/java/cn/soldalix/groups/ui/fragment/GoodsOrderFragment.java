/*
 * Builds an order confirmation screen from a cart JSON passed as the "text" argument, lists each
 * cart record and shows their summed price. A delivery address is shown first from a cached file,
 * then replaced by server replies or by the address picked in another screen. The footer button
 * turns the cart into one order and submits it. A successful reply opens a pay dialog, which
 * requests pay info and starts WeChat pay, and the pay result arrives as a local broadcast routed
 * to handleMessage. The lifecycle order matters: onCreate parses orderInfo, onViewCreated binds
 * views and registers the receiver, and onActivityCreated fills the list using those views.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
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
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.ShopCartInfoView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@FragmentName("GoodsOrderFragment")
public class GoodsOrderFragment extends BaseFragment implements View.OnClickListener,
        OptionPicker.OnOptionSelectedListener,OptionPicker.MenuDismissListener
        ,Handler.Callback
{
    /**
     * Created lazily by finishActivity and reused for the delivery info and order submission
     * requests.
     */
    private ShopLogic orderLogic;
    private LinearLayout rootView;
    /**
     * Parsed in onCreate; if it stays null, onActivityCreated returns before touching any view.
     */
    private ShopData orderInfo;
    /**
     * Set only to a non-empty list, so a null value here means the screen was never filled.
     */
    private List<ShopData.CartRecord> goodsList;
    private View receiverEmptyItem;
    private View addressItem;
    private TextView receiverNameView;
    private TextView receiverAddressView;
    private TextView priceView;
    /**
     * The first address of the last ShopData passed to showAddress; the footer button refuses to
     * submit while it is null.
     */
    private ShopData.AddressInfo selectedAddress;
    private OptionPicker payDialog;
    /**
     * Id of the first order in the submit reply, sent with the pay info request.
     */
    private long orderId;
    private UIAction.PayResultReceiver payResultReceiver;
    /**
     * Compared with the MessageBundle count of a reply to pick the reply that belongs to this
     * screen.
     */
    private int payRequestId;
    /**
     * Becomes true once pay info is requested, after which cancelling the pay dialog no longer
     * leaves the screen.
     */
    private boolean paying = false;

    /**
     * Nulling the field makes a second call a no-op and lets registerPayReceiver register again
     * later.
     */
    private void unregisterPayReceiver() {
        if (payResultReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(payResultReceiver);
            payResultReceiver = null;
        }
    }

    /**
     * Inflates with rootView as parent only for layout params (attachToRoot false), then adds the
     * row itself; the last row gets the background without a divider.
     */
    private void addGoodsItem(ShopData.CartRecord record, LayoutInflater inflater, boolean isLast) {
        View view = inflater.inflate(R.layout.shop_cart_view, rootView, false);
        ShopCartInfoView goodsView = (ShopCartInfoView) view.findViewById(R.id.shop_cart_view);
        goodsView.setCartInfo(record);
        UIAction.setBackgroundKeepPadding(goodsView, isLast ? R.drawable.bg_pref_item_divider_none : R.drawable.bg_pref_item_divider);
        rootView.addView(view);
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.goods_order, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreate has already called finishCurrent in this case; returning avoids reading a null
        // orderInfo.
        if (orderInfo == null) {
            return;
        }
        List<ShopData.CartRecord> _goodsList = orderInfo.getCartRecords();
        // An empty cart has nothing to confirm, so the screen closes instead of showing an empty
        // order.
        if (_goodsList == null || _goodsList.isEmpty()) {
            finishCurrent();
            return;
        }
        goodsList=_goodsList;
        updateTotal(goodsList);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int count = _goodsList.size();
        int i = 0;
        // count and i only mark the last record, so exactly one row drops the divider.
        for (ShopData.CartRecord record : _goodsList) {
            boolean isLast = i == count - 1;
            addGoodsItem(record, inflater, isLast);
            i++;
        }
        // The cached delivery info is shown at once, and the request below fetches a fresh copy
        // whose reply reaches onResponse.
        String userId = getCurrentUserId();
        String key = ShopLogic.buildShopFileName(userId, "delivery_info", null, null);
        ShopData shopData = Utility.readCacheFile(getActivity(), userId, key, ShopData.class);
        // Only a cache with code 1 is trusted; otherwise the placeholder from the layout stays.
        if (shopData != null && shopData.getCode() == 1) {
            showAddress(shopData);
        }
        ensureHandler();
        finishActivity().requestDeliveryInfo(userId, "delivery_info", true, new WeakRefResponseListener(this));
    }

    /**
     * Only the first address in the list is shown and used for the order.
     */
    private void showAddress(ShopData shopData) {
        List<ShopData.AddressInfo> addressInfoList = shopData.getAddresses();
        boolean ok=false;
        if (addressInfoList != null && !addressInfoList.isEmpty()) {
            ShopData.AddressInfo addressInfo = addressInfoList.get(0);
            if (addressInfo != null) {
                ok=true;
                receiverEmptyItem.setVisibility(View.GONE);
                addressItem.setVisibility(View.VISIBLE);
                String name = StringUtils.toSafeString(addressInfo.getReceiver()) + "  " + StringUtils.toSafeString(addressInfo.getMobile());
                receiverNameView.setText(name);
                String address = StringUtils.toSafeString(addressInfo.getArea()) + StringUtils.toSafeString(addressInfo.getAddress());
                receiverAddressView.setText(address);
                selectedAddress=addressInfo;
            }
        }
        // A missing list or a null first entry shows the empty placeholder. selectedAddress is
        // cleared in that case.
        if (!ok){
            receiverEmptyItem.setVisibility(View.VISIBLE);
            addressItem.setVisibility(View.GONE);
            selectedAddress=null;
        }
    }

    /**
     * BigDecimal keeps the sum exact: price 0.1 and count 3 give 0.3, where double arithmetic
     * gives 0.30000000000000004. A null count or price counts as 0, and an empty list shows "0".
     * The text is parsed back at submit time, so it must stay a plain number.
     */
    protected  void updateTotal(List<ShopData.CartRecord> goodsList) {
        if (goodsList == null || goodsList.isEmpty()) {
            priceView.setText("0");
        } else {
            BigDecimal total=BigDecimal.ZERO;
            for (ShopData.CartRecord goods : goodsList) {
                int count = goods.getCount() == null ? 0 : goods.getCount();
                double price=goods.getGoodsPrice() == null ? 0 : goods.getGoodsPrice();
                BigDecimal v =BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(count));
                total=total.add(v);
            }
            priceView.setText(String.valueOf(total.doubleValue()));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.shop_confirm_buy);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // Container that receives one inflated row per cart record.
        rootView = (LinearLayout) view.findViewById(R.id.root_view);
        view.findViewById(R.id.receiver_item).setOnClickListener(this);
        receiverEmptyItem = view.findViewById(R.id.receiver_empty_item);
        receiverEmptyItem.setOnClickListener(this);
        addressItem = view.findViewById(R.id.address_item);
        receiverNameView = (TextView) view.findViewById(R.id.receiver_name);
        receiverAddressView = (TextView) view.findViewById(R.id.receiver_address);
        priceView = (TextView) view.findViewById(R.id.price);
        view.findViewById(R.id.footer_btn).setOnClickListener(this);
        // Registered with the view and unregistered in onDestroyView, so pay results are only
        // handled while the view exists.
        registerPayReceiver();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
            return;
        }
        // All three address views open the address list with request code 1, whose result
        // onActivityResult handles.
        if (id == R.id.receiver_item||id == R.id.receiver_empty_item||id == R.id.address_item){
            Intent intent = NormalActivity.getAddressListIntent(getActivity());
            startActivityForResult(intent, 1);
            return;
        }
        if (id==R.id.footer_btn){
            if (goodsList==null||goodsList.isEmpty()){
                showShortToast(R.string.shop_please_select_good);
                return;
            }
            if (selectedAddress==null){
                showShortToast(R.string.shop_receiver_address_empty);
                return;
            }
            List<ShopData.OrderInfo>orderInfoList = new ArrayList<>();
            ShopData.OrderInfo orderInfo1 = new ShopData.OrderInfo();
            // The amount is parsed from the displayed total, so the order carries exactly what
            // updateTotal wrote.
            orderInfo1.setAmount(Double.valueOf(Double.parseDouble(priceView.getText().toString().trim())));
            // This is the area and address text joined by showAddress, not a separate field.
            orderInfo1.setAddress(receiverAddressView.getText().toString().trim());
            orderInfo1.setReceiver(selectedAddress.getReceiver());
            orderInfo1.setMobile(selectedAddress.getMobile());
            // The current user id must be a numeric string here, or parseLong throws.
            orderInfo1.setUserId(Long.valueOf(Long.parseLong(getCurrentUserId())));
            List<ShopData.CartGoods>cartGoodsList=new ArrayList<>();
            // Each cart record maps to one CartGoods; adding it to the list before filling it is
            // harmless since the list holds the same object.
            for (ShopData.CartRecord goodsInfo:goodsList){
                ShopData.CartGoods cartGoods = new ShopData.CartGoods();
                cartGoodsList.add(cartGoods);
                cartGoods.setGoodsId(goodsInfo.getGoodsId());
                cartGoods.setCount(goodsInfo.getCount());
                // The cart record id is copied only when present. Styles are attached only when the record
                // has at least one.
                if (goodsInfo.getId()!=null){
                    cartGoods.setCartRecordId(goodsInfo.getId());
                }
                cartGoods.setGoodsName(goodsInfo.getGoodsName());
                cartGoods.setGoodsLogo(goodsInfo.getGoodsLogo());
                cartGoods.setGoodsPrice(goodsInfo.getGoodsPrice());
                List<ShopData.CartStyle>cartStyles=new ArrayList<>();
                List<ShopData.StyleInfo> styles = goodsInfo.getStyles();
                if (styles!=null&&!styles.isEmpty()){
                    for (ShopData.StyleInfo styleInfo:styles){
                        ShopData.CartStyle cartStyle = new ShopData.CartStyle();
                        cartStyles.add(cartStyle);
                        cartStyle.setStyleId(styleInfo.getStyleId());
                        cartStyle.setStyleName(styleInfo.getStyleName());
                    }
                    cartGoods.setStyles(cartStyles);
                }
            }
            if (cartGoodsList.isEmpty()){
                return;
            }
            orderInfo1.setOrderGoods(cartGoodsList);
            orderInfoList.add(orderInfo1);
            ShopData data = new ShopData();
            data.setOrders(orderInfoList);
            ensureHandler();
            // The progress stays up until onResponse dismisses it.
            showLoadingWithId(R.string.submitting_data,false);
            finishActivity().requestAddOrderInfo(getCurrentUserId(),data,new WeakRefResponseListener(this));
        }
    }
    /**
     * Uses the application context so the cached ShopLogic does not hold the activity.
     */
    private ShopLogic finishActivity() {
        if (orderLogic == null) {
            orderLogic = new ShopLogic(getActivity().getApplicationContext());
        }
        return orderLogic;
    }
    @Override
    public void onResponse(Response response) {
        // Replies can arrive after the fragment is detached, when getActivity and resources are
        // unusable.
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            // Progress is dismissed first in every outcome. The pay dialog opens only when the
            // reply has code 1 and its first order has a non-null id; otherwise a code-1 reply
            // ends silently.
            case 8199: {
                ShopData shopData = (ShopData) response.getData();
                dismissProgress();
                if (shopData != null && shopData.getCode() == 1) {
                    List<ShopData.OrderInfo> orderInfoList=shopData.getOrders();
                    if (orderInfoList!=null&&!orderInfoList.isEmpty()){
                        ShopData.OrderInfo orderInfo=orderInfoList.get(0);
                        if (orderInfo!=null&&orderInfo.getId()!=null){
                            orderId=orderInfo.getId();
                            showPayDialog();
                        }
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            // Refreshes the shown address from a reply with code 1 and reports any other reply.
            case 8194: {
                ShopData shopData = (ShopData) response.getData();
                if (shopData != null && shopData.getCode() == 1) {
                    showAddress(shopData);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            // The request data is a MessageBundle, and only a reply whose count equals
            // payRequestId is handled. It counts as success when it has code 1 and its charge JSON
            // has a "credential" key; on success the progress is left showing.
            case 1054:{
                MessageManager.MessageBundle bundle= (MessageManager.MessageBundle) request.getData();
                if (bundle.getCount()==payRequestId){
                    ChargeData chargeData=(ChargeData) response.getData();
                    boolean ok=false;
                    if (chargeData!=null&&chargeData.getCode()==1){
                        JsonObject charge = chargeData.getCharge();
                        if (charge != null && charge.has("credential")) {
                            ok = true;
                        }
                    }
                    if (!ok) {
                        dismissProgress();
                        UIAction.showResponseMessage(this, getActivity(), response, 0);
                    }
                }
                break;
            }
            // On code 1 the WeChat pay info starts payment, whose outcome comes back through the
            // broadcast to handleMessage.
            case 9473: {
                dismissProgress();
                CardInfoResp cardInfoResp = (CardInfoResp) response.getData();
                if (cardInfoResp != null && cardInfoResp.getCode() == 1) {
                    CardInfoResp.WxPayInfo wxPayInfo = cardInfoResp.getWx();
                    CardPayLogic.startWeChatPay(getActivity(), wxPayInfo);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            // Any other request id goes to the base class.
            default:
                super.onResponse(response);
                break;
        }
    }

    /**
     * The dialog is dismissed and nulled so a later view builds a fresh one bound to the new
     * activity.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterPayReceiver();
        if (payDialog != null) {
            payDialog.dismiss();
            payDialog = null;
        }
    }

    /**
     * getArguments must be non-null here. An empty or unparsable "text" closes the screen before
     * any view work.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        String text = bundle.getString("text");
        if (StringUtils.isEmptyString(text)) {
            finishCurrent();
            return;
        }
        orderInfo = ShopData.parseJson(text);
        if (orderInfo == null) {
            finishCurrent();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Only a RESULT_OK result can carry a chosen address; the rest go to the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The picker returns ShopData JSON in the "text" extra, and only code 1 updates the
        // address.
        if (requestCode == 1) {
            if (data==null){
                return;
            }
            String stringExtra = data.getStringExtra("text");
            if (StringUtils.isEmptyString(stringExtra)){
                return;
            }
            ShopData shopData = ShopData.parseJson(stringExtra);
            if (shopData != null && shopData.getCode() == 1) {
                showAddress(shopData);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * The null check registers the receiver once. Handler(this) binds to the looper of the calling
     * thread, the main thread for onViewCreated, and sends messages to handleMessage; the receiver
     * is built with this handler and the value 1.
     */
    private void registerPayReceiver() {
        if (payResultReceiver == null) {
            payResultReceiver = new UIAction.PayResultReceiver(this, new Handler(this), 1);
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.PAY_RESULT");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(payResultReceiver, filter);
        }
    }

    /**
     * Messages with a what other than 1 are ignored.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            return false;
        }
        if (msg.what == 1) {
            Intent intent = (Intent) msg.obj;
            if (intent == null) {
                return false;
            }
            String text;
            String errCode = intent.getStringExtra("errorCode");
            // Codes "0", "-1" and "-2" each show their own toast; any other code shows none but
            // still leaves the screen below.
            if ("-1".equals(errCode)) {
                text = getString(R.string.confirm_select_greeting_card_pay_failed);
                showLongToast(text);
            } else if ("0".equals(errCode)) {
                text = getString(R.string.confirm_select_greeting_card_pay_ok);
                showLongToast(text);
            } else if ("-2".equals(errCode)) {
                text = getString(R.string.confirm_select_greeting_card_pay_cancelled);
                showLongToast(text);
            }
            // Runs for every pay result with an intent, whatever the error code.
            popFragment();
        }
        return false;
    }
    /**
     * The dialog is built once and reused; its title shows the displayed total, and it offers
     * option ids 1 and 3.
     */
    private synchronized void showPayDialog() {
        if (payDialog == null) {
            payDialog = new OptionPicker(getActivity());
            payDialog.setOnOptionSelectedListener(this);
            payDialog.setOnMenuDismissListener(this);
            payDialog.setTitle(getString(R.string.shop_order_amount,priceView.getText().toString()));
            payDialog.setCancelable(true);
            payDialog.addOption(1, R.string.confirm_select_greeting_card_weixin_pay);
            payDialog.addOption(3, R.string.cancel);
        }
        payDialog.show();
    }

    /**
     * Option 3 matches no case, so choosing it does nothing here.
     */
    @Override
    public void onOptionSelected(OptionPicker menu, OptionPicker.OptionItem menuItem) {
        if (menu == payDialog) {
            switch (menuItem.getId()) {
                case 1:
                    payByChannel("wx");
                    break;
                case 2:
                    payByChannel("alipay");
                    break;
            }
        }
    }

    /**
     * Cancelling before payment leaves the screen through popFragment; once paying is true the pay
     * flow is left to finish.
     */
    @Override
    public void onPayDialogCancel(OptionPicker menu) {
        if (paying) {
            return;
        }
        if (menu == payDialog) {
            popFragment();
        }
    }

    /**
     * paying is set only after the request is sent, which blocks the cancel path in
     * onPayDialogCancel.
     */
    private synchronized void payByChannel(String channel) {
        ensureHandler();
        showLoadingWithId(R.string.please_wait,false);

        // the pay info is always requested for WeChat pay
        new CardPayLogic(getActivity().getApplicationContext()).getPayInfo(Long.valueOf(orderId), "wx",
                getCurrentUserId(), "pay_info",
                false, new WeakRefResponseListener(this));

        paying = true;
    }
    /**
     * Requests a refresh of the unfinished order marker, opens the order list, then finishes with
     * an empty result intent.
     */
    private void popFragment() {
        ShopLogic logic = new ShopLogic(getActivity().getApplicationContext());
        logic.requestUnfinishedOrderRedot(getCurrentUserId(), "un_finshed_order_redot", true, new WeakRefResponseListener(this));
        Intent normalIntent = NormalActivity.getMyOrdersIntent(getActivity());
        startActivity(normalIntent);
        Intent intent = new Intent();
        setResultAndFinish(intent);
    }
}
