/*
 * Binds a card ID, scanned or typed in, to the user and device passed in, then opens the
 * sport-data web page. onViewCreated wires the scan button, the manual-entry text and a skip
 * button. onClick starts either a scanner or a single-line text editor. Both routes feed the
 * returned intent into bindRfidCard, which sends a CardInfoResp through CardPayLogic.
 * handleResponse takes request 9480 as the bind reply, keeps the first card ID and moves on to
 * openSportDataPage. Skip goes to the same page with cardId still unset.
 */
package cn.soldalix.hardware.band;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CardPayLogic;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.CardInfoResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.NormalActivityIntents;

import com.soldalix.SimpleAutowire;

/**
 * 绑定RFID 卡
 */
@FragmentName("BindRFIDFragment")
public class BindRFIDFragment extends TitleBarFragment {

    @SimpleAutowire("cancle_ble_connect")
    boolean cancleBleConnect;
    @SimpleAutowire("extra_from_every_sport")
    boolean fromEverySport;
    @SimpleAutowire("from_vbadge")
    boolean fromVBadge;
    @SimpleAutowire("card_id")
    Long mBandDeviceId;
    @SimpleAutowire("address")
    String mMacAddress;
    @SimpleAutowire("userId")
    String mUserId;
    @SimpleAutowire("userName")
    String mUserName;
    @SimpleAutowire("school_id")
    String mSchoolId;
    /**
     * Set only from the bind reply in handleResponse, so it is null when the user reaches the
     * sport page through skip.
     */
    private String cardId;

    public static Intent newIntent(Context context, String userId, String name, String schoolId,
                                   String macAddress, boolean cancleBleConnect, boolean everySport, boolean fromVBadge,Long deviceId) {
        // The three booleans are boxed with Boolean.valueOf before being handed to the injector
        // together with the strings and the device id.
        Intent intent = NormalActivityIntents.createIntent(context, BindRFIDFragment.class);
        ArgumentInjector.injectIntent(intent, BindRFIDFragment.class, userId, name, schoolId, macAddress,
                Boolean.valueOf(cancleBleConnect), Boolean.valueOf(everySport), Boolean.valueOf(fromVBadge),deviceId);
        return intent;
    }

    @Override
    protected int popFragment() {
        return R.layout.bind_rfid_layout;
    }


    private void bindRfidCard(Intent data) {
        // The handler must exist before getWeakListener is used for the reply. The loading dialog
        // opened here is dismissed in handleResponse.
        ensureHandler();
        showLoadingRes(R.string.please_wait);
        CardPayLogic cardPayLogic = new CardPayLogic(getAppContext());
        CardInfoResp info = new CardInfoResp();
        CardInfoResp.CardDetail vcard = new CardInfoResp.CardDetail();
        info.vcard = vcard;
        // The card number is the "text" extra of whichever activity returned, scanner or text
        // editor.
        vcard.cardId = data.getStringExtra("text");
        // Long.parseLong throws NumberFormatException if the user id or school id is null or not
        // numeric, so both must arrive as digit strings.
        vcard.userId = Long.parseLong(mUserId);
        vcard.userName = mUserName;
        vcard.schoolId = Long.parseLong(mSchoolId);
        vcard.macAddress = mMacAddress;
        // The card type sent depends only on fromVBadge: "13" when set, otherwise "9".
        vcard.cardType = fromVBadge ? "13" : "9";
        cardPayLogic.bindVcard(info, getWeakListener());
    }

    private void openSportDataPage() {
        // The format arguments fill user id, school id, point 0 and isArrow 1. With user "42" and
        // school "7" the path becomes /html5/pages/1218/vbracelet/42?schoolId=7&point=0&isArrow=1.
        Intent intent = ViewWebPage.newIntent(getActivity(),
                getString(R.string.sport_data),
                ApiUrls.formatUrl("/html5/pages/1218/vbracelet/%1$s?schoolId=%2$s&point=%3$s&isArrow=%4$s",
                        mUserId,mSchoolId,0,1));
        intent.putExtra("from_vbracelet", true);
        // The diagnosisCauseText extra is added only when cancleBleConnect is true. Otherwise the
        // key is absent.
        if (cancleBleConnect)
            intent.putExtra("diagnosisCauseText", "flag");
        intent.putExtra("extra_from_every_sport",fromEverySport);
        intent.putExtra("from_vbadge", fromVBadge);
        intent.putExtra("id", mBandDeviceId);
        intent.putExtra("card_id", cardId);
        intent.putExtra("category_name", mMacAddress);
        intent.putExtra("school_id",mSchoolId);
        startActivity(intent);
        // This fragment is closed once the web page starts, so back navigation skips the binding
        // screen.
        finishCurrent();
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Only request 9480 is handled here. Every other reply goes to the base class.
        if (requestId != 9480) {
            super.handleResponse(response);
        } else {
            dismissProgress();
            CardInfoResp resp = (CardInfoResp) response.getData();
            // Only the first entry of the returned cards list is used for the card ID.
            cardId = resp.cards.get(0).cardId;
            openSportDataPage();
        }
    }

    @Override
    protected void onRightTextClicked(View v, int menuItemId) {
        super.onRightTextClicked(v, menuItemId);
        // The skip button opens the sport page directly, without any bind call.
        openSportDataPage();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.scan_btn) {
            Intent intent = NormalActivity.newScanIntent(getActivity());
            intent.putExtra("scan_result", true);
            intent.putExtra("get_terminal_info", false);
            // Request code 4108 identifies the scanner result. Its callback funnels into the same
            // bindRfidCard as manual entry.
            startActivityWithCallback(intent, 4108, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    bindRfidCard(data);
                }
            });
        } else if (id == R.id.input_manual_tv) {
            Intent intent = EditSingleText.newIntent(getActivity());
            EditSingleText.putTextExtras(intent, getString(R.string.input_manual), null, null,
                    0, getStringWithArg(R.string.hint_input_what, R.string.rfid), InputType.TYPE_CLASS_TEXT, true, 30);
            // Request code 24576 identifies the manual-entry result. The hint is the
            // hint_input_what string filled with the rfid string.
            startActivityWithCallback(intent, 24576, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    bindRfidCard(data);
                }
            });
        } else {
            super.onClick(v);
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toast title follows fromVBadge, matching the card type chosen in bindRfidCard.
        showShortToast2(fromVBadge ? R.string.ble_badge_title : R.string.ble_title);
        // The right title button is wired to this fragment, and its clicks arrive in
        // onRightTextClicked.
        UIAction.setRightTitleButton(view, R.string.skip, this);
        view.findViewById(R.id.scan_btn).setOnClickListener(this);
        view.findViewById(R.id.input_manual_tv).setOnClickListener(this);
    }
}
