/*
 * Shows one v-card's holder, balance and number, and tops the card up through a WeChat payment.
 * onActivityCreated first fills the views from a cached card-detail file, then asks CardPayLogic
 * for fresh details, and handleResponse routes each reply by request id. Pressing pay creates an
 * order; the order id from that reply is used to fetch payment info, which is handed to
 * CardPayLogic.startWeChatPay. The outcome comes back as a local broadcast that a
 * PayResultReceiver turns into a Handler message, and handleMessage shows it in a dialog. A card
 * must be loaded before pay is accepted, and inputMoney keeps the amount for the success message.
 */
package app.card;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CardPayLogic;
import cn.soldalix.groups.logic.transport.data.CardInfoResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.BaseAlertDialog;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * 类PayFragment: v卡充值界面
 */
@FragmentName("PayFragment")
public class PayFragment extends BaseFragment implements View.OnClickListener, Handler.Callback {

    /**
     * Trimmed amount from the last pay click; showPayResult quotes it in the success text, so it
     * is set before the order request goes out.
     */
    private String inputMoney;

    private TextView nameView;
    private TextView amountView;
    private TextView cardNumberView;
    private EditText moneyInput;

    /**
     * Card identifier read from the "card_id" argument in onCreate; every request and the cache
     * file name depend on it.
     */
    private String cardId;
    private BaseAlertDialog dialog;
    /**
     * Non-null only while registered with LocalBroadcastManager; registerPayReceiver and
     * finishActivity use it as the registration flag.
     */
    private UIAction.PayResultReceiver payResultReceiver;
    /**
     * Last card detail shown; stays null until a cached or fresh reply with user data arrives, and
     * pay clicks are ignored until then.
     */
    private CardInfoResp.CardDetail cardItem;

    public PayFragment() {
    }

    /**
     * Builds the launch intent and puts cardId under the same "card_id" key that onCreate reads
     * back.
     */
    public static Intent newIntent(Context context, String cardId) {
        Intent i = NormalActivityIntents.createIntent(context, PayFragment.class);
        i.putExtra("card_id", cardId);
        return i;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.card_pay, container, false);
    }

    /**
     * Fills name, balance and number from the resolved user data. When resolveUserData gives null,
     * name and balance are cleared but cardItem keeps its earlier value. A null balance shows as
     * 0, and String.valueOf on a double always has a decimal part, so 12.5 stays "12.5" and null
     * becomes "0.0".
     */
    private void showCardInfo(CardInfoResp resp) {
        CardInfoResp.CardDetail card = resp.resolveUserData();
        if (card == null) {
            nameView.setText("");
            amountView.setText("");
        } else {
            this.cardItem = card;
            nameView.setText(StringUtil.nullToEmpty(cardItem.getSchoolName()) + " " + StringUtil.nullToEmpty(cardItem.getUserName()));
            double b = cardItem.getBalance() == null ? 0 : cardItem.getBalance().doubleValue();
            amountView.setText(getString(R.string.v_card_amount_fmt, String.valueOf(b)));
            cardNumberView.setText(getString(R.string.v_card_number_fmt, cardItem.getCardId()));
        }
    }

    /**
     * Replies that are missing or whose code is not 1 fall through to the shared response message;
     * successful paths return early so no message shows. The progress dialog is hidden on every
     * path of the order and pay-info cases except a successful order with an id, where it stays up
     * while the pay-info request runs.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 9476:
                CardInfoResp resp1 = (CardInfoResp) response.getData();
                if (resp1 != null && resp1.getCode() == 1) {
                    showCardInfo(resp1);
                    return;
                } else {
                    nameView.setText("");
                    amountView.setText("");
                }
                break;
            case 9477:
                CardInfoResp resp2 = (CardInfoResp) response.getData();
                if (resp2 != null && resp2.getCode() == 1) {
                    Long orderId = resp2.getOrderId();
                    // A successful order reply without an order id ends the flow quietly after
                    // hiding the progress.
                    if (orderId == null) {
                        dismissProgress();
                        return;
                    } else {
                        requestPayInfo(orderId);
                        return;
                    }
                } else {
                    dismissProgress();
                    break;
                }
            case 9473:
                dismissProgress();
                CardInfoResp resp = (CardInfoResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // The payment parameters go straight to the WeChat launcher; the result
                    // arrives later through the pay-result broadcast, not through this reply.
                    CardInfoResp.WxPayInfo pay = resp.getWx();
                    CardPayLogic.startWeChatPay(getActivity(), pay);
                    return;
                }
                break;
            default:
                super.handleResponse(response);
                return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.pay_btn:
                // The card type is sent with the order, so pay needs a loaded card with a type;
                // otherwise the click does nothing.
                if (cardItem == null) {
                    return;
                }

                if (cardItem.cardType == null) {
                    return;
                }

                String number = moneyInput.getText().toString().trim();
                // Empty input and the exact strings "0", "0.0" and "0.00" get a hint toast; any
                // other text is sent as typed.
                if (StringUtil.isEmpty(number) || "0".equals(number)
                        || "0.0".equals(number) || "0.00".equals(number)) {
                    String hint = getStringWithArg(R.string.hint_input_what, R.string.v_card_money_hint);
                    showShortToast(hint);
                    return;
                }
                inputMoney = number;
                showLoadingWithId(R.string.submitting_data, false);
                ensureHandler();
                CardPayLogic pay = new CardPayLogic(getActivity().getApplicationContext());
                // Creates the order with payment channel "wx" and the card type as a string; the
                // reply comes back to handleResponse.
                pay.getVCardOrder(getCurrentUserId(), cardId, number, "wx", String.valueOf(cardItem.cardType), new WeakRefResponseListener(this));
                break;
        }
    }

    /**
     * Second payment step: asks for the WeChat payment parameters of the created order, again for
     * channel "wx"; the reply is handled in handleResponse.
     */
    private void requestPayInfo(Long orderId) {
        new CardPayLogic(getActivity().getApplicationContext()).getPayInfo(orderId, "wx", getCurrentUserId(), "pay_info", false, new WeakRefResponseListener(this));
    }

    /**
     * Messages with what 1 come from the PayResultReceiver built with that code in
     * registerPayReceiver and carry the broadcast Intent. Always returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            return false;
        }

        switch (msg.what) {
            case 1:
                Intent intent = (Intent) msg.obj;
                if (intent == null) {
                    return false;
                }
                String errorCode = intent.getStringExtra("errorCode");
                String errorValue = intent.getStringExtra("errorValue");
                showPayResult(errorCode, errorValue);
                break;
        }
        return false;
    }

    /**
     * Only one result dialog is shown at a time: while it is showing, later results are dropped,
     * and the dialog is created once and reused. Only errorCode "0" makes the OK button finish the
     * screen with a result; after "-1" or "-2" the button just closes the dialog.
     */
    private void showPayResult(final String errorCode, String errorValue) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        if (dialog == null) {
            dialog = UIAction.createCommonDialog((Context) getActivity());
            dialog.setMessageResId(Gravity.CENTER);
        }

        if ("-1".equals(errorCode)) {
            dialog.setMaxProgress(R.string.confirm_select_pay_failed);
        } else if ("0".equals(errorCode)) {
            dialog.setMessage(getString(R.string.confirm_select_pay_ok, StringUtil.nullToEmpty(inputMoney)));
        } else if ("-2".equals(errorCode)) {
            dialog.setMaxProgress(R.string.confirm_select_pay_cancelled);
        }

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if ("0".equals(errorCode)) {
                    setResultAndFinish(new Intent());
                }
            }
        });
        dialog.show();
    }

    /**
     * Cache first, network second: a cached card detail with code 1 is shown at once, and the
     * fresh request then replaces it through handleResponse. The number view is preset from cardId
     * so it is filled even without a cache.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String userId = getCurrentUserId();
        String fileName = CardPayLogic.buildPayFileName(userId, "card_detail", cardId);
        CardInfoResp response = Utility.readCacheFile(getActivity(), userId, fileName, CardInfoResp.class);
        cardNumberView.setText(getString(R.string.v_card_number_fmt, cardId));
        if (response != null && response.getCode() == 1) {
            showCardInfo(response);
        }

        ensureHandler();
        new CardPayLogic(getActivity().getApplicationContext()).getVCardDetail(userId, cardId, "card_detail", true,
                new WeakRefResponseListener(this));

        registerPayReceiver();
    }

    /**
     * The null check registers the receiver at most once, so a repeated onActivityCreated does not
     * add a second one. Its Handler posts what 1 messages to handleMessage.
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
     * Only unregisters the pay-result receiver; called from onDestroyView so broadcasts stop
     * reaching a fragment whose views are gone.
     */
    private void finishActivity() {
        if (payResultReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(payResultReceiver);
            payResultReceiver = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        cardId = bundle.getString("card_id");
        // An empty card id closes the screen, since every request here needs it.
        if (StringUtil.isEmpty(cardId)) {
            finishCurrent();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.v_card_money);
        nameView = (TextView) view.findViewById(R.id.name);
        amountView = (TextView) view.findViewById(R.id.amount);
        cardNumberView = (TextView) view.findViewById(R.id.card_number);
        moneyInput = (EditText) view.findViewById(R.id.money);
        view.findViewById(R.id.pay_btn).setOnClickListener(this);

        // The decimal watcher is attached to the amount field whose text the pay click reads.
        moneyInput.addTextChangedListener(new Utility.DecimalInputWatcher(moneyInput));
    }

    /**
     * Drops the receiver and any dialog, since the dialog was built on this activity and the views
     * it reports into are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        finishActivity();
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
