/*
 * Lets the user confirm a chosen greeting-card category, write a blessing, send it, and pay
 * through WeChat when the server asks for payment. onCreate reads the message, contact, group and
 * category JSON from the arguments. onViewCreated and onActivityCreated fill in the title, logo
 * and sender name and register a local pay-result receiver. The title bar's right button calls
 * submitBlessing; a reply carrying an order id stores recordId and amount and opens the pay
 * picker, whose choice leads to requestPay and then the WeChat pay call. The pay outcome arrives
 * as a broadcast routed to handleMessage, and onDestroyView releases the dialogs and the receiver.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CardPayLogic;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CardInfoResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ChargeData;
import cn.soldalix.groups.logic.transport.data.GreetingCardResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonObject;

@FragmentName("ConfirmSelectGreetingCardFragment")
public class ConfirmSelectGreetingCardFragment extends TitleBarFragment implements View.OnClickListener, OptionPicker.OnOptionSelectedListener, Handler.Callback {

    private String msgId;
    private String contactId;
    private String contactName;
    private String groupNumber;
    /**
     * Incremented on each submit and attached to the request, so replies carrying an older count
     * can be dropped in handleResponse.
     */
    private int requestSeq;

    /**
     * Null when the "json_string" argument is empty; onActivityCreated then adds no confirm
     * button, so submitBlessing, which reads category.getId(), is never reached.
     */
    private CategoryResp.Category category;
    /**
     * Shown as the edit box hint, and sent as the blessing content when the user leaves the box
     * empty.
     */
    private String extensionJson;

    private ScaleFixedImageView logoView;
    private EditText blessingEdit;
    private TextView nameView;

    private OptionPicker payDialog;
    private UIAction.PayResultReceiver payResultReceiver;
    private MessageDialog errorDialog;
    /**
     * Set from the greeting record's order id and value when the server requires payment; recordId
     * is what requestPay sends, and amount goes into the pay picker title.
     */
    private long recordId;
    private float amount;

    /**
     * 注册微信返回的广播接收者
     */
    private void registerPayReceiver() {
        // Guarded so the receiver is registered at most once at a time.
        if (payResultReceiver == null) {
            // Handler(this) makes handleMessage receive the pay results; the 1 passed here is the
            // value that handleMessage's case 1 handles.
            payResultReceiver = new UIAction.PayResultReceiver(this, new Handler(this), 1);
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.PAY_RESULT");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(payResultReceiver, filter);
        }
    }

    /**
     * The picker is built once and then reused until onDestroyView clears it, so its title keeps
     * the amount from the first build, formatted to two decimals (5 becomes "5.00").
     */
    private synchronized void showPayDialog() {
        if (payDialog == null) {
            payDialog = new OptionPicker(getActivity());
            payDialog.setOnOptionSelectedListener(this);
            payDialog.setTitle(getString(R.string.confirm_select_greeting_card_amount, String.format("%.2f", amount)));
            payDialog.setShowCancelButton(true);
            // Only option id 1 is added, so onOptionSelected normally sees id 1.
            payDialog.addOption(1, R.string.confirm_select_greeting_card_weixin_pay);
        }
        payDialog.showPicker();
    }

    /**
     * 释放微信返回的广播接收者
     */
    private void unregisterPayReceiver() {
        // Clearing the field lets registerPayReceiver register again after a new view is created.
        if (payResultReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(payResultReceiver);
            payResultReceiver = null;
        }
    }

    private void showErrorDialog(int resId) {
        errorDialog = UIAction.createCommonDialog(getActivity());
        errorDialog.setMaxProgress(resId);
        errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), null);
        errorDialog.show();
    }

    private synchronized void requestPay(String payType) {
        ensureHandler();
        // This progress stays up until the pay-info reply (case 9473) dismisses it.
        showLoadingWithId(R.string.please_wait, false);
        // the pay type is always sent as "wx"
        new CardPayLogic(getActivity().getApplicationContext()).getPayInfo(recordId, "wx", getCurrentUserId(),
                "pay_info", false, new WeakRefResponseListener(this));
    }

    private synchronized void submitBlessing() {
        KeyboardUtils.hideSoftInput(getActivity(), getView());
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);

        // The user's text wins; when it is empty after trimming, extensionJson is used instead,
        // and when both are empty, null is sent as the content.
        String content = blessingEdit.getText().toString().trim();
        if (StringUtils.isEmpty(content) && !StringUtils.isEmpty(extensionJson)) {
            content = extensionJson;
        }
        // Falls back to the current user as the recipient when no contact id was passed;
        // ++requestSeq tags this request for the staleness check.
        MessageManager.getInstance(getActivity().getApplicationContext())
                .giveGreetingCard(msgId, category.getId(), content.length() > 0 ? content : null,
                        contactId != null ? contactId : getCurrentUserId(),
                        getCurrentUserId(), ++requestSeq,
                        new WeakRefResponseListener(this));
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // Ignores selections from any picker other than the pay dialog.
        if (picker == payDialog) {
            String payType;
            switch (item.getId()) {
                case 1:
                    payType = "wx";
                    break;

                case 2:
                    payType = "alipay";
                    break;
                default:
                    return;
            }
            requestPay(payType);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment is detached; touching the activity then would
        // fail.
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            case 1050:
                // Drops a reply whose count is not the latest requestSeq: after two taps
                // requestSeq is 2, so a late reply tagged 1 is ignored.
                if (((MessageManager.MessageBundle) request.getData()).getCount() != requestSeq) {
                    return;
                }

                GreetingCardResp resp = (GreetingCardResp) response.getData();
                // Code 1 means success; anything else, or no body, closes the progress and shows
                // the server message.
                if (resp == null || resp.getCode() != 1) {
                    dismissProgress();
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }

                GreetingCardResp.GreetingRecord record = resp.record;
                if (record != null) {
                    Long rId = record.getOrderId();
                    // A positive order id means the card must be paid for: the screen stays open,
                    // and the pay picker appears only when the pay feature flag allows it.
                    if (rId != null && rId > 0) {
                        dismissProgress();
                        recordId = rId;
                        amount = record.getValue();
                        if (AppConfig2.FeatureFlags.isPayAvailable(getActivity(), this)) {
                            showPayDialog();
                        }
                        return;
                    }
                }

                // No payment needed: confirm, refresh the message with no listener, and close the
                // screen.
                showLongToast(R.string.confirm_select_greeting_card_ok);
                MessageManager.getInstance(getActivity().getApplicationContext()).getMessageById2(msgId, groupNumber, getCurrentUserId(), null);
                setResultAndFinish(null);
                break;

            case 1054:
                if (((MessageManager.MessageBundle) request.getData()).getCount() != requestSeq) {
                    return;
                }

                ChargeData data = (ChargeData) response.getData();
                // When the charge JSON has a "credential", it returns without dismissing progress
                // or showing a message; every other outcome closes progress and shows the response
                // message.
                if (data != null && data.getCode() == 1) {
                    JsonObject json = data.getCharge();
                    if (json != null && json.has("credential")) {
                        return;
                    }
                }
                dismissProgress();
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                break;

            // Pay-info reply: on success the WeChat info is handed to startWeChatPay, and the
            // result comes back later through the pay broadcast.
            case 9473:
                dismissProgress();
                CardInfoResp cardInfoResp = (CardInfoResp) response.getData();
                if (cardInfoResp == null || cardInfoResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }

                CardInfoResp.WxPayInfo wxInfo = cardInfoResp.getWx();
                CardPayLogic.startWeChatPay(getActivity(), wxInfo);
                break;

            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Ignores pay results that arrive after the fragment is detached.
        if (!isAdded()) {
            return false;
        }

        switch (msg.what) {
            case 1:
                Intent intent = (Intent) msg.obj;
                if (intent == null) {
                    return false;
                }
                // "-1" maps to the failed text, "-2" to the cancelled text, and "0" finishes the
                // screen as on a free card; any other code is ignored. The method returns false on
                // every path.
                String errorCode = intent.getStringExtra("errorCode");
                int resId;
                if ("-1".equals(errorCode)) {
                    resId = R.string.confirm_select_greeting_card_pay_failed;
                } else if ("-2".equals(errorCode)) {
                    resId = R.string.confirm_select_greeting_card_pay_cancelled;
                } else if ("0".equals(errorCode)) {
                    showLongToast(R.string.confirm_select_greeting_card_pay_ok);
                    MessageManager.getInstance(getActivity().getApplicationContext()).getMessageById2(msgId, groupNumber, getCurrentUserId(), null);
                    setResultAndFinish(null);
                    return false;
                } else {
                    return false;
                }

                showErrorDialog(resId);
                break;
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a category, the confirm button, sender name and logo are skipped, but the pay
        // receiver is still registered.
        if (category != null) {
            UIAction.setRightImageButton(getView(), R.drawable.ic_ok, this);
            String userId = getCurrentUserId();
            String name = ContentQueries.GroupMember.getLatestName(getActivity(), groupNumber, userId, userId);
            if (name != null) {
                nameView.setText(name);
            }
            String logo = category.getLogo();
            // A relative logo path is expanded to a full URL; an empty or null logo is passed to
            // the image loader unchanged.
            if (!StringUtils.isEmpty(logo)) {
                logo = UrlHelper.ApiUrls.getFullUrl(logo);
            }
            ImageLoaderUtils.displayImage(logoView, logo);
        }
        registerPayReceiver();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_right_img_btn:
                submitBlessing();
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            msgId = bundle.getString("msg_id");
            contactId = bundle.getString("contact_id");
            contactName = bundle.getString("contact_name");
            groupNumber = bundle.getString("group_number");
            String jsonString = bundle.getString("json_string");
            if (!StringUtils.isEmpty(jsonString)) {
                category = CategoryResp.Category.fromJson(jsonString);
            }
            extensionJson = bundle.getString("extension_json");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both dialogs are dismissed and cleared so the next view rebuilds them, and the receiver
        // is released so no result reaches a destroyed view.
        if (payDialog != null) {
            payDialog.dismissPicker();
            payDialog = null;
        }
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
        }
        unregisterPayReceiver();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.confirm_select_greeting_card_title);
        UIAction.setSubTitleText(this, getString(R.string.select_greeting_card_to_who, StringUtils.nullToEmpty(contactName)));
        logoView = (ScaleFixedImageView) view.findViewById(R.id.image);
        logoView.setHeightScale(1.0f);
        blessingEdit = (EditText) view.findViewById(R.id.blessing);
        blessingEdit.setHint(StringUtils.nullToEmpty(extensionJson));
        // Caps the blessing at 300 under the filter's byte-length rule.
        blessingEdit.setFilters(new InputFilter[]{new Utility.ByteLengthFilter(getActivity(), 300)});
        nameView = (TextView) view.findViewById(R.id.name);
    }

    @Override
    protected int popFragment() {
        // Supplies the layout this title-bar fragment inflates.
        return R.layout.confirm_select_greeting_card;
    }
}
