/*
 * Moves a virtual card to a new card id. The user types the new id, and the confirm button sends a
 * CardResp through TerminalRequests.transferVCard. Its CardInfo pairs the new id with the old
 * card's id, school and user, plus the group id. The card and group id arrive as intent extras
 * written by start(). A successful reply to request 16647 finishes through setResultAndFinish with
 * an empty intent.
 */
package cn.soldalix.hardware.terminal.vcard;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.VCardsResp;
import cn.soldalix.groups.logic.transport.data.CardResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.SerialNumberTransformation;
import cn.soldalix.groups.utils.ToastUtil;

import com.soldalix.SimpleAutowire;

@FragmentName("VCardTransferFragment")
public class VCardTransferFragment extends TitleBarFragment {

    @SimpleAutowire("data")
    private VCardsResp.Card mCard;

    @SimpleAutowire("group_id")
    private String mGroupId;

    protected EditText amountEdit;

    /**
     * The caller receives the outcome under requestCode.
     */
    public static void start(Fragment fragment, VCardsResp.Card card,
                             String groupId, int requestCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), VCardTransferFragment.class);
        intent.putExtra("data", card);
        intent.putExtra("group_id", groupId);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.smart_terminal_vcard_transfer);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // The field named amountEdit holds the new card id on this screen. The transformation
        // method only changes how the text is displayed, not the text that is sent.
        amountEdit = (EditText) findViewInRoot(R.id.amount_edit_text);
        amountEdit.setTransformationMethod(new SerialNumberTransformation());
    }

    @Override
    protected void onRightImageClicked(View view, int index) {
        super.onRightImageClicked(view, index);
        // Only emptiness is checked. The text is then sent as entered, without trimming, as the
        // new card id, while mCard supplies the old one.
        if (ViewUtil.isEmptyText(amountEdit)) {
            ToastUtil.showToast(getActivity(), R.string.smart_terminal_info_serial_number_empty);
            return;
        }
        TerminalRequests requestSender = new TerminalRequests(getActivity().getApplicationContext());
        ensureHandler();
        showLoadingRes(R.string.submitting_data);
        // A fresh request body is built on each click, so nothing from an earlier attempt carries
        // over.
        CardResp cardResp = new CardResp();
        CardResp.CardInfo cardInfo = new CardResp.CardInfo();
        cardInfo.setCardId(amountEdit.getText().toString());
        cardInfo.setSchoolId(mCard.getSchoolId());
        cardInfo.setGroupId(mGroupId);
        cardInfo.setOldCardId(mCard.getCardId());
        cardInfo.setUserId(mCard.getUserId());
        cardResp.setVcard(cardInfo);
        requestSender.transferVCard(cardResp, new WeakRefResponseListener(this));
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Responses after detachment are ignored. A missing body or a code other than 1 shows the
        // server message and keeps the screen open.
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
        if (requestId == 16647) {
            dismissProgress();
            setResultAndFinish(new Intent());
            return;
        }
        super.onRequestResponse(response);
    }

    @Override
    protected int popFragment() {
        return R.layout.frament_vcard_transfer;
    }
}
