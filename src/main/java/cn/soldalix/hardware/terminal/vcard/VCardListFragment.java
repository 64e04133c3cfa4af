/*
 * Lists the cards of one holder and, for each row, offers unbind, lock or unlock, transfer,
 * recharge, cash-out and a consumption record view. start() hands the holder over in the static
 * sVCard rather than in the intent, and onViewCreated loads the holder's cards into the adapter
 * from it. A row child click stores selectedPosition and selectedCard, then opens a confirmation
 * dialog or another page. The dialogs' positive buttons send the delete or lock request, and
 * handleResponse either flips the row's status in place or finishes. The pages opened from here
 * report back through onActivityResult, which switches on request codes 1 to 5.
 */
package cn.soldalix.hardware.terminal.vcard;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import app.card.VCardRecordListFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.VCardsResp;
import cn.soldalix.groups.logic.transport.data.CardResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

@FragmentName("VCardListFragment")
public class VCardListFragment extends BaseListFragment<VCardsResp.Card>
        implements DialogInterface.OnClickListener {

    /**
     * The holder is handed over through this static field, not the intent. start() sets it and
     * onDestroyView() clears it once the activity is finishing, and convertItem and the click
     * handlers read it while the list is shown.
     */
    private static VCardsResp.Card sVCard;

    /**
     * Each dialog is created on first use and then reused; all three call back into
     * onClick(DialogInterface, int).
     */
    private MessageDialog unbindDialog;
    private MessageDialog lockDialog;
    private MessageDialog lockedDialog;

    /**
     * Set on every row child click; the dialog handler and the lock response both read the row at
     * this index from the adapter.
     */
    private int selectedPosition;
    /**
     * The row object as taken from the adapter, so later changes to its balance or ids show up in
     * the list without a reload.
     */
    private VCardsResp.Card selectedCard;

    /**
     * 学校id
     */
    @SimpleAutowire("school_id")
    private String mSchollId;

    /**
     * 班级id
     */
    @SimpleAutowire("group_id")
    private String mGroupId;

    private TerminalRequests requestSender;

    public static void start(Fragment fragment, String schoolId, String groupId, VCardsResp.Card vCard, int requestCode) {
        Intent intent = TitleBarFragment
                .newNormalIntent(fragment.getActivity(), VCardListFragment.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("group_id", groupId);
        sVCard = vCard;
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.v_card_manager_list_item;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, VCardsResp.Card item) {
        super.convertItem(holder, item);

        // A null or non-positive balance shows unbind and hides cash-out; for example 0 or null
        // shows unbind, and 12.5 shows cash-out instead.
        Float amount = item.getBalance();
        boolean has = amount != null && amount > 0;

        holder.setGone(R.id.unBindTextView, !has);
        holder.setGone(R.id.cash_card, has);

        // The name comes from the shared holder, so every row shows the same holder name.
        holder.setText(R.id.v_card_name, StringUtils.toDisplayText(sVCard.getUserName()));
        holder.setText(R.id.v_card_balance, AppResources.getFormattedString(R.string.v_card_amount_fmt, item.getBalance()));
        holder.setText(R.id.card_number, AppResources.getFormattedString(R.string.v_card_number_fmt, StringUtils.toDisplayText(item.getCardId())));
        // Status "1" shows the lock label; any other value, including null, shows the unlock
        // label.
        holder.setText(R.id.lockTextView, "1".equals(item.getStatus()) ?
                R.string.smart_terminal_vcard_lock :
                R.string.smart_terminal_vcard_un_lock);

        holder.addOnClickListener(R.id.unBindTextView);
        holder.addOnClickListener(R.id.lockTextView);
        holder.addOnClickListener(R.id.transferTextView);
        holder.addOnClickListener(R.id.rechargeTextView);
        holder.addOnClickListener(R.id.cash_card);

    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        BaseResp data = (BaseResp) response.getData();
        if (data != null && data.getCode() == 1) {
            // Success flips the row locally, "1" becoming "2" and anything else becoming "1",
            // which is the same value the lock dialog sent, so no reload is needed.
            if (requestId == 16646) {//锁卡/解锁
                dismissProgress();
                showShortToast(R.string.action_successful);
                VCardsResp.Card card = adapter.getData().get(selectedPosition);
                card.setStatus("1".equals(card.getStatus()) ? "2" : "1");
                adapter.notifyItemChanged(selectedPosition);
            } else if (requestId == 16648) {
                dismissProgress();
                // After a successful delete the whole page closes with a result, and the caller
                // decides whether to refresh.
                setResultAndFinish(new Intent());
            } else {
                super.handleResponse(response);
            }
        } else {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dialogs are matched by identity; the locked dialog also has this listener but matches
        // neither branch, so its OK only closes it.
        if (dialog == unbindDialog) {
            VCardsResp.Card card = adapter.getData().get(selectedPosition);
            showLoadingRes(R.string.submitting_data);
            CardResp resp = new CardResp();
            CardResp.CardInfo cardInfo = new CardResp.CardInfo();
            cardInfo.setId(card.getId());
            cardInfo.setCardId(card.getCardId());
            resp.setCard(cardInfo);
            // The delete request carries both the row's internal id and its card id.
            requestSender.delCard(resp, new WeakRefResponseListener(this));
        } else if (dialog == lockDialog) {
            VCardsResp.Card card = adapter.getData().get(selectedPosition);
            showLoadingRes(R.string.submitting_data);
            CardResp resp = new CardResp();
            CardResp.CardInfo cardInfo = new CardResp.CardInfo();
            cardInfo.setId(card.getId());
            // Sends the status the card should change to: the opposite of its current one.
            cardInfo.setStatus("1".equals(card.getStatus()) ? "2" : "1");
            resp.setCard(cardInfo);
            requestSender.lockVCard(resp, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            // Opens the bind page as a default card message ("1131"), not as a rating device,
            // under request code 1; a successful bind there makes onActivityResult finish this
            // list.
            VCardFragment.start(this, "1131", mGroupId, sVCard, false, 1);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The static holder is cleared only when the activity is really going away; on a
        // recreation such as a rotation it is kept so the new view can read it again.
        if (getActivity() == null || getActivity().isFinishing()) {
            sVCard = null;
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemChildClick(adapter, view, position);
        this.selectedPosition = position;
        this.selectedCard = this.adapter.getData().get(position);
        int id = view.getId();
        if (id == R.id.unBindTextView) {
            showUnbindDialog();
        } else if (id == R.id.lockTextView) {
            showLockDialog(selectedCard);
        } else if (id == R.id.transferTextView) {
            // mSchollId must be a decimal string, because Long.valueOf throws
            // NumberFormatException otherwise; the school and user ids are copied onto the card
            // before it is handed to the next page.
            selectedCard.setSchoolId(Long.valueOf(mSchollId));
            selectedCard.setUserId(sVCard.getUserId());
            VCardTransferFragment.start(this, selectedCard, mGroupId, 2);
        } else if (id == R.id.rechargeTextView) {
            // A card whose status is "2" is not passed to recharge; the locked dialog is shown
            // instead.
            if ("2".equals(selectedCard.getStatus())) {
                showLockedDialog();
                return;
            }
            selectedCard.setSchoolId(Long.valueOf(mSchollId));
            selectedCard.setUserId(sVCard.getUserId());
            VCardRechargeFragment.start(this, selectedCard, mGroupId, 3);
        } else if (id == R.id.cash_card) {
            // The cash-out screen gets the id and balance as strings, and the amount taken comes
            // back under request code 5.
            Intent intent=VCardCashFragment.start(getActivity(),String.valueOf(selectedCard.getId()),String.valueOf(selectedCard.getBalance()));
            startActivityForResult(intent, 5);

        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // Opens the consumption records for the tapped card under request code 4, after which the
        // list is only redrawn.
        VCardsResp.Card card = (VCardsResp.Card) getAdapter().getItem(position);

        //跳转至校园卡消费记录
        startActivityForResult(
                VCardRecordListFragment.newIntentWithCard(getActivity(), card.getCardId(), card.getUserName(),
                        String.valueOf(card.getUserId()), mGroupId, mSchollId, card), 4);
    }

    private void showLockDialog(VCardsResp.Card item) {
        if (lockDialog == null) {
            lockDialog = UIAction.createCommonDialog((Context) getActivity());
            lockDialog.setMessageResId(17);
            lockDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), this);
            lockDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
        }
        // The tip text is chosen on each show, because the card's status may have changed since
        // the dialog was created.
        lockDialog.setMaxProgress("2".equals(item.getStatus()) ?
                R.string.smart_terminal_vcard_un_lock_dialog_tips :
                R.string.smart_terminal_vcard_lock_dialog_tips);
        lockDialog.show();
    }

    private void showUnbindDialog() {
        if (unbindDialog == null) {
            unbindDialog = UIAction.createCommonDialog((Context) getActivity());
            unbindDialog.setMaxProgress(R.string.smart_terminal_vcard_unbind_dialog_tips);
            unbindDialog.setMessageResId(17);
            unbindDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), this);
            unbindDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
        }
        unbindDialog.show();
    }

    private void showLockedDialog() {
        if (lockedDialog == null) {
            lockedDialog = UIAction.createCommonDialog((Context) getActivity());
            lockedDialog.setMessageResId(17);
            lockedDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), this);
        }
        // The locked dialog has only an OK button, which closes it and sends nothing.
        lockedDialog.setMaxProgress(R.string.smart_terminal_vcard_locked);
        lockedDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A successful bind or transfer finishes this page with a result; a cancel leaves the
            // list as it is.
            case 0x01:
            case 0x02: {
                if (resultCode == Activity.RESULT_OK) {
                    setResultAndFinish(new Intent());
                }
                break;
            }
            case 0x03:
            // Recharge and record pages only trigger a redraw of the current data, whatever their
            // result code, with no server reload.
            case 0x04: {
                adapter.notifyDataSetChanged();
                break;
            }
            case 5:{
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                if (this.selectedCard == null) {
                    return;
                }
                // The returned text is the amount cashed out and is subtracted from the stored
                // balance; for example 50.0 minus "20" leaves 30.0. Float.valueOf throws if the
                // text is null or not a number.
                String balance = data.getStringExtra("text");
                selectedCard.setBalance(selectedCard.getBalance() - Float.valueOf(balance));
                adapter.notifyDataSetChanged();
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a holder the list stays empty, no add button is shown and no request sender is
        // created.
        if (sVCard == null) {
            return;
        }
        showShortToast(StringUtils.toDisplayText(sVCard.getUserName()));
        UIAction.setRightImageButton(view, R.drawable.ic_home_page_add, this);
        // The adapter gets the holder's own card list, so each row is one of the holder's card
        // objects.
        adapter.setNewData(sVCard.getCards());
        requestSender = new TerminalRequests(getAppContext());
        ensureHandler();
    }
}
