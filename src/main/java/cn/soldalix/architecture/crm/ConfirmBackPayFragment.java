/*
 * Lets the user confirm a repayment (回款) for an existing message. onCreate reads the group number,
 * message id and message type from the arguments. onViewCreated wires the title buttons, a
 * day-only date picker that starts at today, and an amount field with a decimal watcher. The date
 * item opens the picker; onConfirm copies the picked date into selectedDate and the label, while
 * onCancel leaves both alone. The right title button runs submitBackPay, which checks the input,
 * builds a Message carrying a BackpayRequest JSON and sends it through MessageManager;
 * handleResponse then closes the progress dialog and either shows the server message or finishes
 * the screen.
 */
package cn.soldalix.architecture.crm;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.BackpayRequest;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.Date;

/**
 * 确认回款
 */
@FragmentName("ConfirmBackPayFragment")
public class ConfirmBackPayFragment extends BaseFragment implements View.OnClickListener, PickerBase.PickerEventListener,KeyboardCallback {

    /**
     * Group number from the arguments; it becomes the message group id, the key for the user info
     * and the message URI given to MessageManager.
     */
    private String groupNumber;

    /**
     * Message id string from the arguments; submitBackPay parses it with Long.parseLong and uses
     * it as the id of the outgoing message.
     */
    private String msgId;

    private String messageType;

    /**
     * Date shown in the label and submitted; set to the current time in onViewCreated and replaced
     * only when the picker is confirmed.
     */
    private Date selectedDate;

    private TextView dateText;

    private EditText amountInput;

    private DateHourPicker datePicker;

    private DetectKeyboardRelativeLayout keyboardLayout;

    @Override
    public boolean isKeyboardListening() {
        return false;
    }

    @Override
    public void onCancel() {
        datePicker.hide();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            submitBackPay();
        } else if (id == R.id.back_date_item) {
            // Reopen the picker on the last confirmed date, falling back to the current time when
            // none is held.
            if (selectedDate == null) {
                datePicker.setDate(new Date());
            } else {
                datePicker.setDate(selectedDate);
            }
            datePicker.show();
        }
    }

    @Override // 布局View 创建完成后的回调方法
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 标题
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setTitleRes(this, R.string.crm_back_pay_confirm_title);

        datePicker = view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        // Hours are hidden, so only the day is picked, and dates after today may be chosen.
        datePicker.setHourEnabled(false);
        datePicker.setSelectFutureEnabled(true);

        // Starting with today fills the label at once and lets the date check in submitBackPay
        // pass without opening the picker.
        selectedDate = new Date();
        datePicker.setDate(selectedDate);
        dateText = view.findViewById(R.id.back_date);
        dateText.setText(TimeFormatUtil.formatDate(getActivity(), selectedDate));
        view.findViewById(R.id.back_date_item).setOnClickListener(this);

        amountInput = view.findViewById(R.id.back_amount);
        amountInput.addTextChangedListener(new Utility.DecimalInputWatcher(amountInput));

        // The root layout reports keyboard changes to this fragment; onKeyboardShown uses that to
        // dismiss the picker.
        keyboardLayout = view.findViewById(R.id.window);
        keyboardLayout.setCallback(this);
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.confirm_back_pay, container, false);
    }

    @Override // 获取从上个界面传过来的信息，解释成变量
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        msgId = bundle.getString("msg_id");
        messageType = bundle.getString("message_type");
    }

    @Override
    public void onConfirm() {
        // Only a confirmed pick updates selectedDate, and the label is reformatted from it so the
        // two stay in step.
        selectedDate = datePicker.getDate();
        datePicker.hide();
        dateText.setText(TimeFormatUtil.formatDate(getActivity(), selectedDate));
    }

    @Override
    public void onLayoutChanged(boolean hasTime, int year, int month, int date, int hour) {

    }

    @Override
    public boolean onKeyboardHidden(int scrollState) {
        return false;
    }

    @Override
    public void onKeyboardShown(int reason) {
        // The picker is closed when the soft keyboard shows, so both are never open together; the
        // null check skips this while the picker is not yet assigned.
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    /**
     * 提交回款信息
     */
    private void submitBackPay() {
        // Checks run in order: a missing date stops first, then an amount that is empty after
        // trimming, e.g. "  " becomes "" and shows the input hint toast; nothing is sent in either
        // case.
        if (selectedDate == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_back_pay_contract_date));
            return;
        }
        String amount = amountInput.getText().toString().trim();
        if (StringUtils.isEmpty(amount)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.crm_back_pay_contract_amount));
            return;
        }
        // The message reuses the id of the message being confirmed and gets a fresh random ref id;
        // sender and user info are filled in by Utility.
        Message message = new Message();
        message.setId(Long.parseLong(msgId));
        message.setType(messageType);
        Utility.fillSenderInfo(message);
        message.setRefId(MessageManager.randomId());
        message.setGroupId(groupNumber);
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());

        BackpayRequest backpayRequest = new BackpayRequest();
        BackpayRequest.BackpayDetail backpayDetail = new BackpayRequest.BackpayDetail();
        // The date is sent through formatGmtDateTime, unlike the formatDate used for the label,
        // and the amount travels as a double, e.g. "1200.5" becomes 1200.5.
        backpayDetail.setBackDate(TimeFormatUtil.formatGmtDateTime(getActivity(), selectedDate));
        backpayDetail.setBackAmount(Double.parseDouble(amount));
        backpayRequest.setBackpay(backpayDetail);
        message.setMsgJson(backpayRequest.toJson());

        // Business type "4" is sent as given; the loading dialog is not cancelable and stays until
        // handleResponse dismisses it.
        message.setBusinessType("4");
        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();
        MessageManager.getInstance(getActivity().getApplicationContext())
                .updateGroupMessage4(message, getCurrentUserId(), 1, new WeakRefResponseListener(this), MessageManager.buildMessageUri(groupNumber));
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped, since the handling
        // below needs getActivity().
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Request id 1027 closes the progress dialog; a null body or a code other than 1 shows the
        // response message and keeps the screen open, while code 1 finishes it.
        if (requestId == 1027) {
            dismissProgress();
            MessageResp messageResp = (MessageResp) response.getData();
            if (messageResp == null || messageResp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            finishCurrent();
        }
        // Every response not returned early, including a successful 1027, is still passed to the
        // base class.
        super.handleResponse(response);
    }
}
