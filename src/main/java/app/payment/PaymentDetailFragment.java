/*
 * Lists the members who owe a group payment and lets the user pay for an unpaid one, either from a
 * card balance or through WeChat. initPayment loads the payment list and looks up the chat id.
 * Tapping an unpaid row fetches or reuses that member's card, onSingleSelected offers the two pay
 * options, and handleSubmitOption sends the matching request. Server replies come back through
 * handleResponse by request id, while the WeChat outcome arrives as a local broadcast that is
 * routed to handleMessage. selectedItem and selectedPayItem carry the tapped row and its card
 * between these steps.
 */
package app.payment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CardPayLogic;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.PaymentManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CardInfoResp;
import cn.soldalix.groups.logic.transport.data.PaymentData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.ActionSheet;
import cn.soldalix.groups.ui.view.AlertDialog;
import cn.soldalix.groups.ui.view.UserItemView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("PaymentDetailFragment")
public class PaymentDetailFragment extends BaseListFragment<PaymentData.PaymentUser>
        implements ActionSheet.ActionSheetListener, Handler.Callback {

    /**
     * The per-person amount is stored under the "extension_json" key as a double, and onCreate
     * reads it back with getDouble. All four keys must match the ones read in onCreate.
     */
    public static Intent newIntent(Context context, String msgId, double money, String groudNumber, String endTime) {
        Intent intent = TitleBarFragment.newNormalIntent(context, PaymentDetailFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("extension_json", money);
        intent.putExtra("group_number", groudNumber);
        intent.putExtra("end_time", endTime);
        return intent;
    }

    /**
     * Card chosen for the current payment. It is set in onSingleSelected and read when building
     * the pay request, when fetching WeChat pay info and when opening the success screen.
     */
    private CardInfoResp.CardDetail selectedPayItem;
    public String msgId;
    private PaymentManager payLogic;
    /**
     * Caches one card per member user id, so tapping the same member again skips the card-list
     * request.
     */
    private Map<Long, CardInfoResp.CardDetail> payItemMap = new HashMap<>(1);
    private CardPayLogic bankLogic;
    private String chatId;
    private String groupNumber;
    private double perCapitaMoney;
    private TextView perCapitaText;
    private Date endTime;
    private String endTimeText;
    private UIAction.PayResultReceiver payResultReceiver;
    private AlertDialog confirmDialog;
    private PaymentData.PaymentUser selectedItem;
    /**
     * Whether the payment deadline has passed; convertItem reads it to lock rows.
     */
    private boolean timeExpired;

    @Override
    protected int getItemLayout() {
        return R.layout.item_payment_child;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, PaymentData.PaymentUser item) {
        super.convertItem(helper, item);
        UserItemView userItemView = helper.getView(R.id.user_item_view);
        userItemView.setData(item);
        // A row counts as unpaid when its status equals ToggleFlag.ENABLED. Only unpaid rows
        // before the deadline show the arrow and accept taps. After the deadline every row shows
        // the expired hint, whatever its status.
        boolean unpaid = Constants.ToggleFlag.ENABLED.equals(item.getStatus());
        userItemView.setArrowVisible(unpaid && !timeExpired);
        userItemView.setEnabled(unpaid && !timeExpired);
        if (timeExpired) {
            userItemView.setKeyText(R.string.end_time_pass_hint);
        }
    }

    @Override
    public void onActionSheetItemClick(ActionSheet dialog, ActionSheet.ActionSheetItem item) {
        // The item ids 0 and 1 added in onSingleSelected pick balance or WeChat payment in
        // handleSubmitOption.
        handleSubmitOption(item.getItemId());
    }

    @Override
    protected void handleResponse(Response response) {
        Request r = response.getRequestInfo();
        // The progress indicator is dismissed for every reply, including the ones passed on to the
        // superclass.
        dismissProgress();
        int requestId = r.getRequestId();
        switch (requestId) {
            // payment list
            case 28673: {
                PaymentData paymentData = (PaymentData) response.getData();
                if (paymentData != null && paymentData.getCode() == 1) {
                    List<PaymentData.PaymentUser> list = paymentData.getAppPayUsers();
                    getAdapter().setNewData(list);
                    break;
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            // pay by WeChat
            case 28674: {
                PaymentData paymentData = (PaymentData) response.getData();
                if (paymentData != null && paymentData.getCode() == 1) {
                    String orderId = paymentData.orderId;
                    // A successful order with a non-empty order id is followed by a request for
                    // the WeChat pay parameters. The id must parse as a long, and the user id of
                    // selectedPayItem identifies the payer.
                    if (StringUtil.isNotEmpty(orderId)) {
                        bankLogic.getPayInfo(Long.valueOf(orderId), "wx", String.valueOf(selectedPayItem.getUserId()), "pay_info", false, new WeakRefResponseListener(this));
                    }
                    break;
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            // pay by balance
            case 28675: {
                BaseResp paymentData = (PaymentData) response.getData();
                if (paymentData != null && paymentData.getCode() == 1) {
                    // A balance payment completes at once, so the list is reloaded and the success
                    // screen is opened straight away.
                    openPaySuccess();
                    break;
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            // WeChat order info
            case 9473: {
                CardInfoResp orderInfoResp = (CardInfoResp) response.getData();
                if (orderInfoResp != null && orderInfoResp.getCode() == 1) {
                    //微信
                    CardInfoResp.WxPayInfo wxPayInfo = orderInfoResp.getWx();
                    // Hands the pay parameters to WeChat. The outcome comes back later as a
                    // PAY_RESULT broadcast handled in handleMessage.
                    CardPayLogic.startWeChatPay(getActivity(), wxPayInfo);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            // card list
            case 9474: {
                dismissProgress();
                CardInfoResp cardInfoResp = (CardInfoResp) response.getData();
                if (cardInfoResp != null && cardInfoResp.getCode() == 1) {
                    List<CardInfoResp.CardDetail> cardDetailList = cardInfoResp.getVcards();
                    if (Utility.isNotEmpty(cardDetailList)) {
                        CardInfoResp.CardDetail selectItem = null;
                        // Picks the first card whose status is not "2". For example, statuses "2",
                        // "1", "0" select the second card. If every card has status "2", a
                        // locked-card toast is shown and nothing is cached.
                        for (CardInfoResp.CardDetail item : cardDetailList) {
                            if ("2".equals(item.status)) {
                                continue;
                            }
                            selectItem = item;
                            break;
                        }
                        if (selectItem == null) {
                            showShortToast(R.string.smart_terminal_vcard_locked);
                            return;
                        }
                        // The card is cached under its own user id, and onItemClick looks it up
                        // with the tapped row's user id.
                        payItemMap.put(selectItem.getUserId(), selectItem);
                        onSingleSelected(selectItem);
                    } else {
                        showShortToast(R.string.v_card_empty_tip);
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Results that arrive after the fragment is detached are dropped, since getString and
        // toasts need an attached fragment.
        if (!isAdded()) {
            return false;
        }
        // Messages with what 1, the value given to PayResultReceiver in onActivityCreated, carry
        // the result Intent in obj. Error code "0" opens the success screen, and "-1" and "-2"
        // show failure and cancellation toasts. Any other code, or a missing Intent, is ignored.
        // The method always returns false.
        if (msg.what == 1) {
            Intent data = (Intent) msg.obj;
            if (data == null) {
                return false;
            }
            String errorCode = data.getStringExtra("errorCode");
            String msgString;
            if ("-1".equals(errorCode)) {
                msgString = getString(R.string.confirm_select_greeting_card_pay_failed);
            } else if ("0".equals(errorCode)) {
                openPaySuccess();
                return false;
            } else if ("-2".equals(errorCode)) {
                msgString = getString(R.string.confirm_select_greeting_card_pay_cancelled);
            } else {
                return false;
            }

            showLongToast(msgString);
        }
        return false;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The null check keeps the receiver registered only once. onDestroyView unregisters it and
        // clears the field, so a recreated view registers a new one.
        if (payResultReceiver == null) {
            payResultReceiver = new UIAction.PayResultReceiver(this, new Handler(this), 1);
            IntentFilter f = new IntentFilter();
            f.addAction("cn.soldalix.classtree.action.PAY_RESULT");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(payResultReceiver, f);
        }
        View header = addHeader(R.layout.pref_item);
        TextView key = (TextView) header.findViewById(R.id.key);
        key.setText(R.string.payment_money);
        perCapitaText = (TextView) header.findViewById(R.id.value);
        perCapitaText.setGravity(Gravity.RIGHT);
        View sectionHeader = addHeader(R.layout.list_section_item);
        TextView textView = (TextView) sectionHeader.findViewById(R.id.section_title);
        textView.setText(R.string.payment_target);
        // String.valueOf gives the plain double text, so an amount of 12.5 appears in the format
        // as "12.5".
        perCapitaText.setText(getString(R.string.payment_per_capita_money_fmt, String.valueOf(perCapitaMoney)));
        initPayment();
        endTime = TimeFormatUtil.parseGmtTime(getActivity(), endTimeText);
        // An end time that cannot be parsed gives null and leaves the payment open. Otherwise the
        // payment counts as expired when the end time lies before the current time.
        timeExpired = endTime != null && endTime.before(new Date());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        msgId = args.getString("msg_id");
        perCapitaMoney = args.getDouble("extension_json");
        groupNumber = args.getString("group_number");
        endTimeText = args.getString("end_time");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (payResultReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(payResultReceiver);
            payResultReceiver = null;
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        selectedItem = (PaymentData.PaymentUser) adapter.getItem(position);
        // The tapped row is stored before the status check because handleSubmitOption later reads
        // its group id. Rows whose status is not ENABLED do nothing more.
        if (!Constants.ToggleFlag.ENABLED.equals(selectedItem.getStatus())) {
            return;
        }
        CardInfoResp.CardDetail cardDetail = payItemMap.get(selectedItem.getUserId());
        // Without a cached card, the member's card list is requested with the chat id found in
        // initPayment, and the card-list reply continues the flow. With a cached card, the pay
        // options open at once.
        if (cardDetail == null) {
            showLoadingRes(R.string.loading_data);
            bankLogic.getCardList(String.valueOf(selectedItem.getUserId()), chatId, "card_list", false, new WeakRefResponseListener(this));
        } else {
            onSingleSelected(cardDetail);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.payment_detail_title);
    }

    private void handleSubmitOption(int option) {
        // The request combines the card id and user id of the selected card with the message id
        // and the tapped row's group id. Both pay paths send this same request.
        final PaymentData.PaymentReq request = new PaymentData.PaymentReq();
        request.cardId = selectedPayItem.getCardId();
        request.appPayUser = new PaymentData.PaymentReq.PaymentTarget();
        request.appPayUser.msgId = msgId;
        request.appPayUser.userId = String.valueOf(selectedPayItem.getUserId());
        request.appPayUser.groupId = selectedItem.groupId;
        switch (option) {
            case 0: {
                if (confirmDialog == null) {
                    confirmDialog = new AlertDialog(getActivity());
                    confirmDialog.setTitle(R.string.tip);
                    confirmDialog.setMaxProgress(R.string.sure_payment_hint);
                    confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmDialog.dismiss();
                                }
                            });
                }
                // The positive button is rebound on every call, even when the dialog is reused.
                // That way its listener captures this call's request and not one built for an
                // earlier selection.
                confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showLoadingRes(R.string.loading_data);
                                confirmDialog.dismiss();
                                payLogic.payByBalance(request, new WeakRefResponseListener(PaymentDetailFragment.this));
                            }
                        });
                confirmDialog.show();
                break;
            }
            case 1: {
                showLoadingRes(R.string.loading_data);
                // WeChat payment first creates an order. Its reply continues in handleResponse,
                // which then fetches the pay parameters.
                payLogic.payByWechat(request, new WeakRefResponseListener(this));
                break;
            }
        }
    }

    private void openPaySuccess() {
        // Reloading through initPayment fetches the list again after a payment. It also recreates
        // both logic objects and looks up the chat id again.
        initPayment();
        // The success screen gets the selected card's user name and the per-person amount as text,
        // not the card balance.
        startActivity(PaySuccessFragment.newIntent(getActivity(), selectedPayItem.getUserName(), String.valueOf(perCapitaMoney)));
    }

    private void initPayment() {
        ensureHandler();
        showLoadingRes(R.string.loading_data);
        payLogic = new PaymentManager(getAppContext());
        payLogic.getPaymentData(msgId, new WeakRefResponseListener(this));
        bankLogic = new CardPayLogic(getAppContext());
        // chatId is looked up in the local group table by group number and current user, and is
        // sent with every card-list request.
        chatId = ContentQueries.GroupInfo2.getPIdByNumberInUser(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
    }

    private void onSingleSelected(CardInfoResp.CardDetail item) {
        selectedPayItem = item;
        ActionSheet dialog = ActionSheet.create(getActivity());
        // Item 0 shows the card balance in its label and item 1 is WeChat payment. These ids are
        // what handleSubmitOption switches on.
        dialog.addItem(0, getString(R.string.payment_balance, String.valueOf(item.getBalance())));
        dialog.addItem(1, R.string.confirm_select_greeting_card_weixin_pay);
        dialog.setListener(this);
        dialog.showSheet();
    }

}
