/*
 * Recharges one virtual card. The user picks an operation type and enters an amount, and the
 * confirm button sends a CardResp wrapping a CardInfo through TerminalRequests.rechargeVCard. The
 * CardInfo is built from the card, the group id and the amount. The card comes from the static
 * sCard, which start() sets and onDestroyView clears, and the same object gets its balance raised
 * when the request succeeds. onViewCreated must have run with a card before the confirm button or
 * the picker is used, since it creates the cardInfo and cardResp that those handlers write into.
 */
package cn.soldalix.hardware.terminal.vcard;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.CardResp;
import cn.soldalix.groups.logic.transport.data.VCardsResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.ToastUtil;

import com.soldalix.SimpleAutowire;

@FragmentName("VCardRechargeFragment")
public class VCardRechargeFragment extends TitleBarFragment implements OptionPicker.OnOptionSelectedListener {

    // Card to recharge; handed over statically by start() instead of through the intent
    private static VCardsResp.Card sCard;

    @SimpleAutowire("group_id")
    private String mGroupId;

    protected LinearLayout opTypeLayout;
    protected EditText amountEdit;
    private TextView sectionTitle;

    private TerminalRequests requestSender;
    private OptionPicker optionPicker;
    private CardResp.CardInfo cardInfo;
    private CardResp cardResp;

    /**
     * sCard is set before the activity starts, so the new fragment's onViewCreated finds it. The
     * outcome comes back to the caller under requestCode.
     */
    public static void start(Fragment fragment, VCardsResp.Card card,
                             String groupId, int requestCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), VCardRechargeFragment.class);
        intent.putExtra("group_id", groupId);
        sCard = card;
        fragment.startActivityForResult(intent, requestCode);
    }

    private void initViews(View view) {
        opTypeLayout = view.findViewById(R.id.item_op_type);
        opTypeLayout.setOnClickListener(this);

        amountEdit = view.findViewById(R.id.amount_edit_text);

        amountEdit.addTextChangedListener(new Utility.DecimalInputWatcher(amountEdit));
        sectionTitle = view.findViewById(R.id.section_title);
        sectionTitle.setText(AppResources.getFormattedString(R.string.v_card_fmt, sCard.getCardId()));
    }

    @Override
    public void onOptionSelected(OptionPicker p, OptionPicker.OptionItem o) {
        // The value is the string given to addOption, "1" or "3", and becomes the operation type
        // sent with the recharge.
        String value = (String) o.getValue();
        TextView tv = opTypeLayout.findViewById(R.id.value);
        tv.setText(o.getText());
        cardInfo.setOperationType(value);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.v_card_money);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        // Option 0 carries "1", the same value set on cardInfo below as the default, so the shown
        // default and the first option agree.
        optionPicker = new OptionPicker(getActivity());
        optionPicker.setOnOptionSelectedListener(this);
        String title = AppResources.getString(R.string.v_card_money);
        String title1 = AppResources.getString(R.string.smart_terminal_vcard_make_up);
        optionPicker.addOption(0, title, "1");
        optionPicker.addOption(1, title1, "3");

        // Without a card the views are not set up and cardInfo stays null. The picker already
        // exists, so onDestroyView can still dismiss it.
        if (sCard == null) {
            return;
        }

        initViews(view);

        // cardResp holds a reference to cardInfo, so later setOperationType and setAmount calls on
        // cardInfo change what is sent.
        cardResp = new CardResp();
        cardInfo = new CardResp.CardInfo();
        cardInfo.setUserId(sCard.getUserId());
        cardInfo.setCardId(sCard.getCardId());
        cardInfo.setSchoolId(sCard.getSchoolId());
        cardInfo.setGroupId(mGroupId);
        cardInfo.setOperationType("1");
        cardResp.setVcard(cardInfo);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item_op_type) {
            if (!optionPicker.isShowing()) {
                optionPicker.show();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (optionPicker != null) {
            optionPicker.dismiss();
        }
        // Cleared, except across a configuration change, so a later screen never reuses a stale
        // card. A response arriving after this finds null, which is why the balance update checks for it.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            sCard = null;
        }
    }

    @Override
    protected void onRightImageClicked(View view, int index) {
        super.onRightImageClicked(view, index);
        // Only emptiness is checked here. Any other content is sent as the trimmed text.
        if (ViewUtil.isEmptyText(amountEdit)) {
            ToastUtil.showToast(getActivity(), R.string.publish_expenditure_input_amount);
            return;
        }
        requestSender = new TerminalRequests(getAppContext());
        ensureHandler();
        showLoadingRes(R.string.submitting_data);
        cardInfo.setAmount(amountEdit.getText().toString().trim());
        requestSender.rechargeVCard(cardResp, new WeakRefResponseListener(this));
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        BaseResp resp = (BaseResp) response.getData();
        if (resp == null || resp.getCode() != 1) {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        // On success the entered amount is added to the shared card's balance, so a balance of 20
        // and an entry of "5.5" gives 25.5. The caller's card object then shows the new balance
        // without a reload, and the result intent carries no data.
        if (requestId == 16645) {
            dismissProgress();
            VCardsResp.Card card = VCardRechargeFragment.sCard;
            if (card != null) {
                card.setBalance(card.getBalance() + Float.valueOf(amountEdit.getText().toString().trim()));
            }
            setResultAndFinish(new Intent());
            return;
        }
        super.onRequestResponse(response);
    }

    @Override
    protected int popFragment() {
        return R.layout.frament_vcard_recharge;
    }
}
