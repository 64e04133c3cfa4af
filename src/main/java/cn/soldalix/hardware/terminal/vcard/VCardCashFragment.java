/*
 * Takes a cash amount for one target, checks that it is a positive number, submits it through
 * CardPayLogic.cashCard and, when the reply succeeds, finishes with that amount as the result.
 * onCreate reads the target id and a balance text from the arguments. The balance is shown in the
 * section title, and the amount is kept in a field so the response handler can return it.
 */
package cn.soldalix.hardware.terminal.vcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CardPayLogic;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.StringUtil;

@FragmentName("VCardCashFragment")
public class VCardCashFragment extends TitleBarFragment {

    private String amount;
    private String balanceText;

    public String targetId;

    private EditText amountEdit;

    /**
     * Only builds the intent; the caller starts it. The "id" and "text" keys match the ones
     * onCreate reads back.
     */
    public static Intent start(Context context, String id, String text) {
        Intent intent = TitleBarFragment.newNormalIntent(context, VCardCashFragment.class);
        intent.putExtra("id", id);
        intent.putExtra("text", text);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        targetId = bundle.getString("id");
        balanceText = bundle.getString("text");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.smart_terminal_vcard_cash);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        amountEdit = view.findViewById(R.id.amount_edit_text);

        TextView sectionTitle = view.findViewById(R.id.section_title);
        // A missing or empty balance text is shown as "0".
        sectionTitle.setText(getString(R.string.cash_balance_fmt, StringUtil.defaultIfEmpty(balanceText, "0")));
    }

    @Override
    protected int popFragment() {
        return R.layout.vcard_cash_fragment;
    }

    @Override
    protected void onRightImageClicked(View view, int index) {
        super.onRightImageClicked(view, index);
        // Kept in a field so onRequestResponse returns exactly the trimmed text that was
        // submitted.
        amount = amountEdit.getText().toString().trim();
        // Non-numeric text makes Float.valueOf throw, which is caught below. Zero and negatives
        // are rejected here, so "0.00" or "-3" show the hint while "12.5" goes on. The string is
        // submitted, not the parsed float.
        try {
            if (Float.valueOf(amount) <= 0f) {
                showShortToast(R.string.money_error_hint);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            showShortToast(R.string.money_error_hint);
            return;
        }

        ensureHandler();
        showLoadingRes(R.string.submitting_data);
        new CardPayLogic(getAppContext()).cashCard(targetId, amount, new WeakRefResponseListener(this));
    }

    @Override
    protected void onRequestResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Success is only a reply to request 9479 with code 1, which finishes with the submitted
        // amount under "text". A missing body or any other code goes to handleError, and other
        // request ids go to the base class.
        if (requestId == 9479) {
            BaseResp resp = (BaseResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                Intent intent = new Intent();
                intent.putExtra("text", amount);
                setResultAndFinish(intent);
            } else {
                handleError(response);
            }
        } else {
            super.onRequestResponse(response);
        }
    }
}
