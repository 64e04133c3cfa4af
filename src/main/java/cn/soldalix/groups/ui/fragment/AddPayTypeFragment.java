/*
 * Lets the user create or edit one contract payment (an amount plus a pay time) and hands it back
 * to the caller as JSON. onViewCreated binds the title buttons, the time row, the date picker and
 * the amount field. onActivityCreated runs after it in the fragment lifecycle, so it can fill
 * those views from an optional JSON "text" argument and wire up the picker. Confirming a date sets
 * payDate, and the right title button runs submitPayment, which checks payDate and the amount,
 * writes both into the Payment and returns it under the same "text" key. The keyboard callback
 * closes the picker whenever the soft keyboard opens.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.Date;

@FragmentName("AddPayTypeFragment")
public class AddPayTypeFragment extends BaseFragment implements View.OnClickListener, KeyboardCallback {

    /**
     * Payment being edited. It stays null until an argument is parsed or submitPayment creates
     * one, and because the parsed object is updated in place, any other fields it carried are
     * written back unchanged.
     */
    private ContractDetail.Payment payType;
    private TextView payTimeView;
    private EditText amountEdit;
    private DatePicker datePicker;
    private DetectKeyboardRelativeLayout keyboardLayout;
    /**
     * Chosen pay time; submitPayment refuses to finish while it is null.
     */
    private Date payDate;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_pay_type, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        String text = bundle.getString("text");
        // A missing or empty "text" means a new payment, so the fields stay blank and payType
        // stays null.
        if (!StringUtils.isEmpty(text)) {
            payType = GsonUtil.getGson().fromJson(text, ContractDetail.Payment.class);
            // The stored time is GMT-formatted text; parsing it here lets submitPayment write an
            // unchanged time back without the picker being opened.
            payDate = TimeFormatUtil.parseGmtTime(getActivity(), payType.payTime);
            amountEdit.setText(payType.money);
            // Puts the cursor after the loaded amount so typing appends to it.
            amountEdit.setSelection(payType.money.length());
            // The stored string is shown as is until a date is confirmed, after which onConfirm
            // replaces it with the locally formatted date.
            payTimeView.setText(payType.payTime);
        }

        datePicker.hide();
        datePicker.setSelectFutureEnabled(true);
        Date date = new Date();
        // The picker always starts on today's date, with future dates allowed by the line above.
        datePicker.setDate(date);
        datePicker.setPickerEventListener(new PickerBase.PickerEventListener() {
            @Override
            public void onConfirm() {
                payDate = datePicker.getDate();
                // When the picker gives no date, payDate is now null and the picker stays open, so
                // a later submit asks for the time again.
                if (payDate == null) {
                    return;
                }
                payTimeView.setText(TimeFormatUtil.formatDate(getActivity(), payDate));
                datePicker.hide();
            }

            @Override
            public void onCancel() {
                datePicker.hide();
            }
        });
    }

    @Override
    public boolean onKeyboardHidden(int itemId) {
        return false;
    }

    @Override
    public boolean isKeyboardListening() {
        return false;
    }

    @Override
    public void onLayoutChanged(boolean visible, int w, int h, int oldw, int oldh) {

    }

    @Override
    public void onKeyboardShown(int type) {
        // Closes the picker whenever the keyboard appears so the two never overlap; the null check
        // covers a callback that arrives before onViewCreated binds the picker.
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pay_time) {
            datePicker.show();
        } else if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            submitPayment();
        }

    }

    private void submitPayment() {
        // Time is checked before amount, so with both missing only the time hint is shown.
        if (payDate == null) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.crm_pay_type_time));
            return ;
        }
        // The text is trimmed, so an amount of only spaces counts as empty.
        String amount = amountEdit.getText().toString().trim();
        if (StringUtils.isEmpty(amount)) {
            showShortToast(R.string.publish_expenditure_input_amount);
            return;
        }
        if (payType == null) {
            payType = new ContractDetail.Payment();
        }
        payType.money = amount;
        // Written in the same GMT form that parseGmtTime reads on load, so an edited payment
        // round-trips through one format.
        payType.payTime = TimeFormatUtil.formatGmtDateTime(getActivity(), payDate);

        Intent intent = new Intent();
        // Uses the same "text" key the fragment reads its argument from, so the result can be
        // passed straight back in to edit it again.
        intent.putExtra("text", GsonUtil.getGson().toJson(payType));
        setResultAndFinish(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.add_crm_pay_type);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        payTimeView = UIAction.bindRequiredValueItem(view, R.id.pay_time, R.string.crm_pay_type_time, this, false);
        datePicker = (DatePicker) view.findViewById(R.id.date_picker);

        View amount = view.findViewById(R.id.pay_amount);
        UIAction.setKeyTextRes(amount, R.string.crm_contract_amount);
        amountEdit = (EditText) amount.findViewById(R.id.value);
        amountEdit.setHint(R.string.hint_should);
        // Number class without decimal or sign flags, so only digits can be entered.
        amountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        final TextView unitView = (TextView) amount.findViewById(R.id.unit);
        unitView.setText(R.string.unit_money);

        keyboardLayout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        // Registers for keyboard events; only onKeyboardShown acts, and the other callbacks return
        // false or do nothing.
        keyboardLayout.setCallback(this);
    }
}
