/*
 * Collects an invoice application inside a group and sends it as a group message. The user picks a
 * client, a contract for that client, an invoice type, an optional delivery address and a receiver
 * on separate screens. Each screen is started for result with a request code from 1 to 5, and
 * onActivityResult parses the JSON "text" extra it returns into the matching field and label. A
 * watcher on the amount field tidies the typed number and caps it at the chosen contract's amount.
 * The confirm button runs finishActivity, which checks the fields in a fixed order, builds a
 * Message with an InvoiceRequest extension and publishes it. onResponse closes the screen when the
 * server answers with code 1.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ContractResponse;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.DeliveryOrder;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.InvoiceRequest;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Selections are kept in fields between picker screens. A contract can only be picked once a
 * client is set, and picking a different client clears the contract.
 */
@FragmentName("PublishInvoiceFragment")
public class PublishInvoiceFragment extends BaseFragment implements View.OnClickListener,Selectable{

    /**
     * Receiver picked from the group members. finishActivity requires it, and it becomes the
     * single "to" praise entry on the sent message.
     */
    private GroupRelationInfo receiverInfo;
    private String groupId;
    private String groupNumber;
    private String groupName;
    /**
     * Copied as is onto the outgoing Message's type.
     */
    private String messageType;
    /**
     * Confirmation dialog created by popFragment when the user leaves with input entered. This
     * fragment is passed to the dialog helper.
     */
    private MessageDialog quitDialog;
    private TextView clientView;
    /**
     * Its id goes to the contract picker and into the invoice. Its name is shown in clientView.
     */
    private CrmClientInfoResp.ClientInfo clientInfo;
    private TextView contractView;
    /**
     * Its amount caps the invoice amount. While it is null, the amount watcher erases any typed
     * text.
     */
    private ContractResponse.ContractSummary contractInfo;
    private TextView categoryView;
    /**
     * Set together with categoryId and categoryName. categoryId holds the id as a decimal string,
     * and finishActivity parses it back to a long twice.
     */
    private CategoryResp.Category category;
    private EditText titleEdit;
    private EditText amountEdit;
    private EditText remarkEdit;
    private TextView addressView;
    private TextView personView;
    /**
     * The one selection that is optional; finishActivity sends without it.
     */
    private DeliveryOrder.DeliveryAddress addressInfo;
    private String categoryId;
    private String categoryName;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here, because the fragment machinery adds it.
        return inflater.inflate(R.layout.publish_invoice, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Placed here because getView() returns the view only after createView has run.
        KeyboardUtils.setupKeyboardHiding(getActivity(), getView());
    }

    @Override
    public boolean onBackPressed() {
        // Passes on popFragment's result, which is true only when the quit dialog was shown.
        return popFragment();
    }

    // Asks for confirmation before leaving when anything has been entered
    private boolean popFragment() {
        // Only client, contract, title, amount, remark and receiver are checked. A form holding
        // just a category or an address leaves without asking.
        if (clientInfo != null || contractInfo != null || !StringUtils.isEmpty(titleEdit.getText().toString().trim()) ||
                !StringUtils.isEmpty(amountEdit.getText().toString().trim()) || !StringUtils.isEmpty(remarkEdit.getText().toString().trim())
                || receiverInfo != null) {
            quitDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
            quitDialog.show();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments were supplied; a null bundle would throw on the next line.
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        bundle.getString("group_type");
        messageType = bundle.getString("message_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.invoice_apply);
        // Both title buttons go to onClick. The left one goes back and the right one submits.
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        // Each picker row is an item layout with a key label and a value TextView. The row takes
        // the click, and the value view shows the picked name.
        View v = view.findViewById(R.id.crm_client_item);
        v.setOnClickListener(this);
        UIAction.setKeyTextRes(v, R.string.publish_sign_client);
        clientView = (TextView) v.findViewById(R.id.value);
        UIAction.setValueHintRes(v, R.string.hint_should);

        v = view.findViewById(R.id.crm_contract_item);
        v.setOnClickListener(this);
        contractView = (TextView) v.findViewById(R.id.value);
        UIAction.setKeyTextRes(v, R.string.crm_back_pay_contract_title);
        UIAction.setValueHintRes(v, R.string.hint_should);

        v = view.findViewById(R.id.invoice_type_item);
        v.setOnClickListener(this);
        categoryView = (TextView) v.findViewById(R.id.value);
        UIAction.setKeyTextRes(v, R.string.invoice_type);
        UIAction.setValueHintRes(v, R.string.hint_should);

        titleEdit = (EditText) view.findViewById(R.id.invoice_title);

        amountEdit = (EditText) view.findViewById(R.id.invoice_amount);
        amountEdit.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                // afterTextChanged runs after onTextChanged. Without a contract there is no cap,
                // so the text is erased and the user is told to pick a contract first.
                if (contractInfo == null) {
                    showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_back_pay_contract_title));
                    s.delete(0, s.length());
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (contractInfo == null) {
                    return;
                }
                // Keep at most two decimal places
                if (s.toString().contains(".")) {
                    // For "12.345" the point is at index 2 and the length is 6, so 6-1-2 = 3
                    // digits follow the point. The text is cut at index 5 to "12.34", and the
                    // cursor moves to the end.
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
                        // setText runs the watcher again with the shortened text, which passes
                        // this check, so the recursion stops.
                        amountEdit.setText(s);
                        amountEdit.setSelection(s.length());
                    }
                }

                // A lone "." becomes "0." with the cursor after the point.
                if (s.toString().trim().equals(".")) {
                    s = "0" + s;
                    amountEdit.setText(s);
                    amountEdit.setSelection(2);
                }

                // Drop a leading zero unless it starts a decimal fraction
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    // "05" becomes "5". For "0.5" the second character is the point, so the zero
                    // stays.
                    if (!s.toString().substring(1, 2).equals(".")) {
                        String withoutLeadingZero = s.toString().substring(1);
                        amountEdit.setText(withoutLeadingZero);
                        amountEdit.setSelection(amountEdit.getText().length());
                    }
                }
                // The invoice amount may not exceed the contract amount
                double contractAmount = StringUtils.isEmpty(s.toString().trim()) ? 0 : Double.parseDouble(s.toString().trim());
                double increase = contractInfo.getAmount() == null ? 0 : contractInfo.getAmount();
                // Over the cap, the field is reset to the contract amount in plain decimal
                // notation. For a contract of 1000 and input 1200, it shows "1000.0". That value equals
                // the cap, so running the watcher again does not reset it again.
                if ( increase < contractAmount) {
                    amountEdit.setText(BigDecimal.valueOf(increase).toPlainString());
                    showShortToast(R.string.invoice_amount_tip);
                }

            }

        });
        // The remark becomes the message content and may stay empty.
        remarkEdit = (EditText) view.findViewById(R.id.text);

        v = view.findViewById(R.id.invoice_address_item);
        v.setOnClickListener(this);
        addressView = (TextView) v.findViewById(R.id.value);
        UIAction.setKeyTextRes(v, R.string.invoice_receive_address);
        UIAction.setValueHintRes(v, R.string.hint_select);

        v = view.findViewById(R.id.invoice_person_item);
        v.setOnClickListener(this);
        personView = (TextView) v.findViewById(R.id.value);
        UIAction.setKeyTextRes(v, R.string.invoice_input_person);
        UIAction.setValueHintRes(v, R.string.hint_should);
    }

    @Override
    public void onResponse(Response response) {
        // A response can arrive after the fragment has left its activity. Nothing that touches the
        // UI runs then.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // 1026: message send request
        if (requestId == 1026) {
            dismissProgress();
            // Only the code from the base type is read, and code 1 means success.
            BaseResp resp = (MessageResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                Intent intent = new Intent();
                // An empty Intent is handed back, so the caller learns of success and gets no
                // data.
                setResultAndFinish(intent);
            } else {
                // On failure the form stays filled in, so the user can submit again.
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            // Responses to any other request go to the base class.
            super.onResponse(response);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed picker leaves every field as it was.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String value = "";
        // The request codes match those used in onClick: 1 client, 2 contract, 3 invoice type, 4
        // address, 5 receiver. Each case reads the "text" extra and stops quietly if it is
        // missing, empty or cannot be parsed.
        switch (requestCode) {
            case 1:
                if (data == null) {
                    return;
                }
                String text =  data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) {
                    return;
                }
                CrmClientInfoResp.ClientInfo info = CrmClientInfoResp.ClientInfo.fromJson(text);
                if (info == null) {
                    return;
                }
                // Picking a client with the same id keeps the current contract. A different client
                // clears the contract, because contracts are chosen per client.
                if (clientInfo == null || (clientInfo != null && !clientInfo.getId().equals(info.getId()))) {
                    clientInfo = info;
                    value = StringUtils.emptyIfNull(clientInfo.getName());
                    clientView.setText(value);
                    contractInfo = null;
                    contractView.setText("");
                }

                return;
            case 2:
                if (data == null) {
                    return;
                }
                String text2 =  data.getStringExtra("text");
                if (StringUtils.isEmpty(text2)) {
                    return;
                }
                ContractResponse.ContractSummary info2 = ContractResponse.ContractSummary.parse(text2);
                if (info2 == null) {
                    return;
                }
                contractInfo = info2;
                value = contractInfo.getName();
                contractView.setText(value);
                // Setting the same text again makes the amount watcher check it against the new
                // contract. Switching from a contract of 1000 to one of 500 with 800 typed resets
                // the field to "500.0".
                amountEdit.setText(amountEdit.getText().toString());
                amountEdit.setSelection(amountEdit.getText().length());
                return;
            case 3:
                if (data == null) {
                    return;
                }
                String text3 =  data.getStringExtra("text");
                if (StringUtils.isEmpty(text3)) {
                    return;
                }
                CategoryResp.Category info3 = CategoryResp.Category.fromJson(text3);
                if (info3 == null) {
                    return;
                }
                // Stored as a string for the next type picker and for parsing in finishActivity.
                categoryId = String.valueOf(info3.getId());
                categoryName = info3.getName();
                category = info3;
                value = StringUtils.emptyIfNull(category.getName());
                categoryView.setText(value);
                return;
            case 4:
                if (data == null) {
                    return;
                }
                String text4 =  data.getStringExtra("text");
                if (StringUtils.isEmpty(text4)) {
                    return;
                }
                DeliveryOrder.DeliveryAddress info4 = DeliveryOrder.DeliveryAddress.fromString(text4);
                if (info4 == null) {
                    return;
                }
                // Kept so that it can be serialized back to the address picker when that row is
                // tapped again.
                addressInfo = info4;
                value = StringUtils.emptyIfNull(addressInfo.getFullAddress());
                addressView.setText(value);
                return;
            case 5:
                if (data == null) {
                    return;
                }
                String text5 =  data.getStringExtra("text");
                if (StringUtils.isEmpty(text5)) {
                    return;
                }
                GroupRelationInfo info5 =GroupRelationInfo.fromJson(text5);
                if (info5 == null) {
                    return;
                }
                // Replaces any earlier receiver; only one is held.
                receiverInfo = info5;
                value = StringUtils.emptyIfNull(receiverInfo.getName());
                personView.setText(value);
                return;
        }
        // Unknown request codes fall through to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                activity.onBackPressed();
                break;
            case R.id.title_right_img_btn:
                finishActivity();
                break;
            case R.id.crm_client_item:
                Intent intent1 = NormalActivity.newClientIntent(getActivity(), groupNumber, groupName);
                startActivityForResult(intent1, 1);
                break;
            case R.id.crm_contract_item:
                // The contract list is fetched for a client, so a client must be picked first.
                if (clientInfo == null) {
                    showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.publish_sign_client));
                    return;
                }
                Intent intent2 = NormalActivity.newContractIntent(getActivity(), String.valueOf(clientInfo.getId()), groupNumber, clientInfo.getName(), null);
                startActivityForResult(intent2, 2);
                break;
            case R.id.invoice_type_item:
                // The current categoryId and categoryName are passed along; both are null until a
                // type has been picked.
                Intent intent3 = NormalActivity.newInvoiceTypeIntent(getActivity(), groupNumber, categoryId, categoryName);
                startActivityForResult(intent3, 3);
                break;
            case R.id.invoice_address_item:
                // The current address is passed as JSON, or null when none has been picked.
                String address = addressInfo == null?null:addressInfo.toJson();
                Intent intent4 = NormalActivity.newAddressIntent(getActivity(), address);
                startActivityForResult(intent4, 4);
                break;
            case R.id.invoice_person_item:
                // userIds stays null when no receiver is set. Otherwise it holds the one current
                // receiver's user id.
                ArrayList<String> userIds = null;
                if (receiverInfo != null) {
                    userIds = new ArrayList<String>();
                    userIds.add(receiverInfo.getUserId());
                }
                Intent intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, userIds);
                startActivityForResult(intent, 5);
                break;
        }
    }

    /**
     * Checks the fields in order and stops with a toast at the first one missing: client,
     * contract, type, title, amount, receiver. The remark and address may be empty. The message is
     * sent only when every required field is present.
     */
    private void finishActivity() {
        if (clientInfo == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.publish_sign_client));
            return;
        }
        if (contractInfo == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_back_pay_contract_title));
            return;
        }
        if (category == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.invoice_type));
            return;
        }
        String title = titleEdit.getText().toString().trim();
        if (StringUtils.isEmpty(title)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.invoice_title));
            return;
        }
        // The watcher keeps this numeric with at most two decimals, so the parse further down gets
        // values like "0." or "12.34".
        String content = amountEdit.getText().toString().trim();
        if (StringUtils.isEmpty(content)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.invoice_amount));
            return;
        }
        String remark = remarkEdit.getText().toString().trim();
        if(receiverInfo == null){
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.invoice_receiver_person));
            return;
        }

        // Group number, type, sender and user fields are filled in, and each message gets a fresh
        // random local id.
        Message message = new Message();

        message.setGroupNumber(groupNumber);
        message.setType(messageType);
        Utility.fillSenderInfo(message);
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());
        message.setLocalId(MessageManager.randomId());

        // The receiver is sent as a single praise entry of type "to", built from its name,
        // relation, relation type and avatar.
        List<PraiseInfo> praiseInfoList = new ArrayList<PraiseInfo>();
        PraiseInfo praiseInfo = new PraiseInfo();
        praiseInfo.setType("to");
        praiseInfo.setName(receiverInfo.getName());
        praiseInfo.setRelationId(receiverInfo.getRelationId());
        praiseInfo.setRelationType(receiverInfo.getRelationType());
        praiseInfo.setAvatar(receiverInfo.getAvatar());
        praiseInfoList.add(praiseInfo);
        message.setPraises(praiseInfoList);

        message.setContent(remark);
        message.setSecretLevel("3");

        // The invoice data travels as JSON in the message extension. The category is also set on
        // the message itself.
        InvoiceRequest request = new InvoiceRequest();
        InvoiceRequest.Invoice invoice = new InvoiceRequest.Invoice();
        invoice.setClientId(clientInfo.getId());
        invoice.setContractId(contractInfo.getId());
        invoice.setCategoryId(Long.parseLong(categoryId));
        invoice.setAmount(Double.parseDouble(content));
        invoice.setTitle(title);
        // The express address is set only when one was picked.
        if (addressInfo != null) {
            invoice.setExpress(addressInfo);
        }
        request.setInvoice(invoice);
        message.setExtension(request.toJsonString());
        // onResponse dismisses this progress when the send request answers, whether it succeeded
        // or not.
        showLoadingWithId(R.string.submitting_data, false);

        message.setCategoryId(Long.parseLong(categoryId));
        message.setCategoryName(categoryName);
        ensureHandler();
        // The answer comes back to this fragment's onResponse through the listener wrapper. The
        // application context is used to get the manager.
        MessageManager.getInstance(getActivity().getApplicationContext()).publishGroupMessage2(message, getCurrentUserId(), new WeakRefResponseListener(this));
    }
}
