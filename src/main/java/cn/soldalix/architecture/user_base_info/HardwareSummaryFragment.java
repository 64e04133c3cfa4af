/*
 * Lists each related user's hardware cards in a sectioned list and sends each tap to the matching
 * card, binding or device-data screen. onActivityCreated requests the cards and registers a
 * receiver that reloads them on two broadcast actions. Response 12038 builds the rows: a header
 * for each user who has cards, then that user's cards filled in with data from their devices, plus
 * an extra "2" row for some users. Tapping a device card stores it in selectedCard and requests
 * its detail. Response 12039 reads selectedCard to either open the binding page or queue a
 * BLEDevice on the BLE service and open a data screen.
 */
package cn.soldalix.architecture.user_base_info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import app.card.VCardListFragment;
import app.card.VCardRecordListFragment;

import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BandLogic;
import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.SectionAndContentFragment;
import cn.soldalix.groups.ui.fragment.OtherHareFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.hardware.band.AboutBandFragment;
import cn.soldalix.hardware.band.InputBaseInfoFragment;
import cn.soldalix.hardware.pen.ConnectVPENFragment;
import cn.soldalix.hardware.pen.DisplayVPenDataFragment;
import cn.soldalix.hardware.pen.cache.VPenHelper;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

@FragmentName("HardwareSummaryFragment")
public class HardwareSummaryFragment extends SectionAndContentFragment<BandRequest.BindResult> {
    /**
     * Registered in onActivityCreated and unregistered in onDestroyView.
     */
    private MGReceiver receiver;
    /**
     * Created in onActivityCreated. requestCardList and onItemClick both use it, so neither may
     * run before that.
     */
    private BandLogic requestHelper;
    /**
     * Schools of the user from the last 12039 reply. openBindingPage serializes them to JSON for
     * the band input page.
     */
    private List<GroupRelationInfo.School> schools;
    /**
     * Card tapped last in onItemClick. The 12039 branch and openBindingPage dereference it without
     * a null check.
     */
    private BandRequest.BindResult selectedCard;
    /**
     * Filled from the "school_id" argument. getSchoolId falls back to it when a card has no school id.
     */
    @SimpleAutowire("school_id")
    Long mSchoolId;

    /**
     * 获取用户的所有卡列表
     */
    private void requestCardList() {
        // Called once at start and again each time the receiver gets one of its actions.
        requestHelper.getCards(getCurrentUserId(), new WeakRefResponseListener(this));
    }

    private void openBindingPage() {
        // Only types "11", "9", "14" and "13" open a page. Any other type does nothing.
        switch (selectedCard.cardType) {
            case "11":{     // vpen
                // The pen connect page gets the card's school id, or the argument school id when
                // the card has none.
                startActivity(ConnectVPENFragment.newIntent(HardwareSummaryFragment.this.getActivity(), getSchoolId(selectedCard), String.valueOf(selectedCard.userId), true));
            }
            break;
            case "9":       //vband
            case "14":
            case "13":{ //vband and vbadige
                Intent intent = InputBaseInfoFragment.newIntent(this.getActivity(), null, String.valueOf(selectedCard.userId), null, null);
                intent.putExtra("cancle_ble_connect", true);
                // Passes null instead of JSON when schools is null or empty.
                intent.putExtra("json_string", Utility.isNotEmpty(schools)?GsonUtil.getGson().toJson(schools):null);
                // True only for type "13", the badge.
                intent.putExtra("from_vbadge", "13".equals(selectedCard.cardType));
                // The student number is passed under this key.
                intent.putExtra("is_student_push_screen", selectedCard.studentNumber);
                intent.putExtra("action_type", selectedCard.cardType);
                startActivity(intent);
            }
            break;
        }
    }

    public static Intent newIntent(Context context, String school, Long schoolId) {
        Intent intent = NormalActivity.createIntent(context, HardwareSummaryFragment.class);
        ArgumentInjector.injectIntent(intent, HardwareSummaryFragment.class, school, schoolId);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }

    @NonNull
    private BandRequest.BandUser buildBandUserInfo2(UserBaseInfoResp.UserBaseData user) {
        BandRequest.BandUser info = new BandRequest.BandUser();
        info.sex = user.sex;
        info.birthDay = user.birthDay;
        // A null weight or height becomes 0 before it is converted to int.
        info.weight = NullSafe.nullToZero(user.weight).intValue();
        info.height = NullSafe.nullToZero(user.height).intValue();
        return info;
    }

    /**
     * Reads the card's schoolId, and uses mSchoolId only when that id is null. The
     * result is null when both are null.
     */
    private Long getSchoolId(BandRequest.BindResult selectedCard) {
        Long id = selectedCard.schoolId;
        if (id == null) {
            id = mSchoolId;
        }
        return id;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, final BandRequest.BindResult item) {
        super.convertItem(holder, item);

        // The value column follows these rules. Type "3" shows blank when its count is 0, and
        // otherwise falls through to the last branch. Type "2" is always blank. The band types
        // show bound or bind-now depending on id. Every other type shows its cardId, or bind-now
        // when that is empty.
        String cardType = item.cardType;
        holder.setText(R.id.key, StringUtil.emptyIfNull(item.descrition));
        String s;

        if ("3".equals(cardType) && NullSafe.nullToZero(item.count).intValue() == 0) {
            s = "";
        }else if("2".equals(cardType)){
            s = "";
        } else if ("13".equals(cardType) || "9".equals(cardType) || "14".equals(cardType)) {
            //vband也显示，点击的时候判断
            if (NullSafe.nullToZero(item.id).longValue() != 0L) {
                s = getString(R.string.ble_binded);
            } else {
                s = getString(R.string.bind_imm);
            }
        } else {
            if (!StringUtil.isEmpty(item.cardId)) {
                s = item.cardId;
            } else {
                s = getString(R.string.bind_imm);
            }
        }
        holder.setText(R.id.value, s);
    }

    @Override
    public void convertSection(BaseRVHolderWrapper holder, BandRequest.BindResult item) {
        super.convertSection(holder, item);
        // Header rows built in the 12038 branch carry only name and itemType 1.
        holder.setText(R.id.section_title, item.name);
    }

    @Override
    protected void handleResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            case 12038:{
                dismissProgress();
                final UserBaseInfoResp data = (UserBaseInfoResp) response.getData();
                List<GroupRelationInfo> users = data.users;
                // An empty user list returns with the list unchanged, after the progress is
                // already dismissed.
                if (Utility.isEmpty(users))return;
                List<BandRequest.BindResult> rows = new ArrayList<>();
                for (GroupRelationInfo user : users) {
                    List<BandRequest.BindResult> cards = user.cards;
                    // A user with no cards gets no header row, and no "2" row either, because
                    // continue skips both.
                    if (Utility.isEmpty(cards)){
                        continue;
                    }
                    BandRequest.BindResult bind = new BandRequest.BindResult();
                    bind.name = user.name;
                    // itemType 1 marks a section header. It has no cardType, so onItemClick
                    // ignores it.
                    bind.itemType = 1;
                    rows.add(bind);
                    for (BandRequest.BindResult card : cards) {
                        // Each card is stamped with its owner's id and student number, which the
                        // detail request and device pages use later.
                        card.userId = user.id;
                        card.studentNumber = user.studentNo;
                        // 将用户已绑定设备的信息填入对应类型的卡
                        if (Utility.isNotEmpty(user.devices)){
                            // Only the band types are matched to devices. The first device whose
                            // type equals cardType wins. Example: devices of types "11" then "9"
                            // give a "9" card the second device's mac, id and schoolId.
                            if ("14".equals(card.cardType) || "9".equals(card.cardType) || "13".equals(card.cardType)){
                                for (BandRequest.BindResult device : user.devices) {
                                    if (card.cardType.equals(device.type)){
                                        card.macAddress = device.macAddress;
                                        card.id = device.id;
                                        card.userId = user.id;
                                        card.schoolId = device.schoolId;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    rows.addAll(cards);
                    // Adds a row with cardType "2" after that user's cards. Tapping it opens
                    // OtherHareFragment, and convertItem shows a blank value for it.
                    if (CommCheck.isTypeTwo2(user.type)){     //亲子
                        BandRequest.BindResult bindResult = new BandRequest.BindResult();
                        bindResult.descrition = getString(R.string.other_hare);
                        bindResult.cardType = "2";
                        rows.add(bindResult);
                    }
                }
                // Replaces the whole list, so a reload from the receiver does not duplicate rows.
                adapter.setNewData(rows);
            }
            break;
            case 12039:{
                dismissProgress();
                final UserBaseInfoResp data = (UserBaseInfoResp) response.getData();
                UserBaseInfoResp.UserBaseData user = data.getUser();
                if (user == null){
                    // A reply with no user goes straight to the binding page for selectedCard.
                    openBindingPage();
                    return;
                }
                // Saved before any branch below, so openBindingPage can pass these schools on.
                schools = user.schools;
                switch (selectedCard.cardType) {
                    case "11": { //vpen
                        List<BandRequest.BindResult> cards = user.cards;
                        if (Utility.isEmpty(cards)) {
                            openBindingPage();
                            return;
                        }
                        // Only the first card matters. An empty mac goes to the binding page, and
                        // then this case breaks and falls to the super call at the end.
                        BandRequest.BindResult result = cards.get(0);
                        String macAddress = result.macAddress;
                        if (StringUtil.isEmpty(macAddress)) {
                            openBindingPage();
                        } else {
                            BLEServices es = MGApp.getInstance().bleService;
                            // When the BLE service is null nothing opens, but the return still
                            // skips the super call at the end of this branch.
                            if (es != null) {
                                BLEDevice request = new BLEDevice();
                                request.userId = String.valueOf(result.userId);
                                request.mac = macAddress;
                                request.type = Integer.valueOf("11");
                                request.deviceName = "SP_";
                                // If the pen address is already bound it is disconnected before
                                // the data screen opens.
                                if (VPenHelper.getInstance().isBound(macAddress)){
                                    VPenHelper.getInstance().disconnectAddress(macAddress);
                                }
                                startActivity(DisplayVPenDataFragment.newIntent(getActivity(), String.valueOf(result.id), request.userId, request.mac, false));
                            }
                            return;
                        }
                    }
                    break;
                    case "13": {  //vbadige
                        BLEServices es = MGApp.getInstance().bleService;
                        // Always true in this case, so the device name becomes "VBadge".
                        boolean fromVBadge = selectedCard.cardType.equals("13");
                        if (StringUtil.isEmpty(selectedCard.macAddress)){
                            openBindingPage();
                        }else {
                            // Without the BLE service the device is not queued, but the web page
                            // below still opens.
                            if (es != null) {
                                String macAddress = selectedCard.macAddress;
                                BLEDevice request = new BLEDevice();
                                request.userId = String.valueOf(user.getId());
                                request.mac = macAddress;
                                request.type = 2;
                                request.deviceName = fromVBadge?"VBadge":"VBand";
                                request.studenNumber = selectedCard.studentNumber;
                                request.info = buildBandUserInfo2(user);

                                // The device is queued on the service instance first, and then the
                                // service is started.
                                es.enqueueDevice(request);
                                Intent serviceIntent = new Intent(HardwareSummaryFragment.this.getActivity(), BLEServices.class);
                                getActivity().startService(serviceIntent);
                            }
                            // %1$s to %4$s are filled with userId, schoolId, isUpdate and 1.
                            // Example: userId 42 and schoolId 7 give
                            // ".../vbracelet/42?schoolId=7&point=...&isArrow=1".
                            Intent intent = ViewWebPage.newIntent(this.getActivity(), getString(R.string.sport_data),
                                    ApiUrls.formatUrl("/html5/pages/1218/vbracelet/%1$s?schoolId=%2$s&point=%3$s&isArrow=%4$s",
                                            new Object[]{selectedCard.userId, selectedCard.schoolId, selectedCard.isUpdate, 1}));
                            intent.putExtra("from_vbracelet", true);
                            intent.putExtra("from_vbadge", fromVBadge);
                            intent.putExtra("id", selectedCard.id);
                            intent.putExtra("card_id", selectedCard.cardId);
                            intent.putExtra("school_id", selectedCard.schoolId);
                            this.startActivity(intent);
                        }
                    }
                    break;
                    case "9": { //vband
                        BLEServices es = MGApp.getInstance().bleService;
                        // Always false in this case, so the device name becomes "VBand".
                        boolean fromVBadge = selectedCard.cardType.equals("13");
                        if (StringUtil.isEmpty(selectedCard.macAddress)){
                            openBindingPage();
                        }else if (es != null) {
                            String macAddress = selectedCard.macAddress;
                            BLEDevice request = new BLEDevice();
                            request.userId = String.valueOf(user.getId());
                            request.mac = macAddress;
                            request.type = 2;
                            request.deviceName = fromVBadge?"VBadge":"VBand";
                            request.studenNumber = selectedCard.studentNumber;
                            // Of the three band cases, only this one sets isNeedWriteVBand.
                            request.isNeedWriteVBand = true;
                            request.info = buildBandUserInfo2(user);

                            es.enqueueDevice(request);
                            Intent intent = new Intent(this.getActivity(), BLEServices.class);
                            this.getActivity().startService(intent);
                            intent = AboutBandFragment.newIntent(getActivity(), String.valueOf(selectedCard.userId), false, selectedCard.id, selectedCard.cardId, selectedCard.schoolId, selectedCard.macAddress);
                            this.startActivityForResult(intent, 0);
                        }
                    }
                    break;
                    case "14":{
                        Intent intent;
                        BLEServices es = MGApp.getInstance().bleService;
                        if (StringUtil.isEmpty(selectedCard.macAddress)){
                            openBindingPage();
                        }else {
                            if (es != null) {
                                String macAddress = selectedCard.macAddress;
                                BLEDevice request = new BLEDevice();
                                request.userId = String.valueOf(user.getId());
                                request.mac = macAddress;
                                // This case uses device type 3 and its own name. Types "13" and
                                // "9" use type 2.
                                request.type = 3;
                                request.deviceName = "wozuil";
                                request.studenNumber = selectedCard.studentNumber;
                                request.info = buildBandUserInfo2(user);

                                es.enqueueDevice(request);
                                intent = new Intent(this.getActivity(), BLEServices.class);
                                this.getActivity().startService(intent);
                                intent = AboutBandFragment.newIntent(getActivity(), String.valueOf(selectedCard.userId), false, selectedCard.id, selectedCard.cardId, selectedCard.schoolId, selectedCard.macAddress);
                                this.startActivityForResult(intent, 0);
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Reached after cases "13", "9", "14" and the default. For "11" it is reached only
                // when the mac is empty.
                super.handleResponse(response);
            }
            break;
            default:
                super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        requestHelper = new BandLogic(getActivity().getApplicationContext());
        requestCardList();
        String cancelFilter = "base_info_chang";
        receiver = new MGReceiver(this, new MGReceiver.ReceiveCallback() {
            @Override
            public void onIntentReceived(Intent intent, int notifyId) {
                // Broadcasts that arrive while the fragment is not added are ignored, since
                // requestCardList and its reply need the fragment attached.
                if (!isAdded()) {
                    return;
                }
                requestCardList();
            }
        }, new String[]{cancelFilter, "action_conn_succ"});
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // receiver is still null if the view is destroyed before onActivityCreated has run.
        if (receiver != null)
            receiver.unregister();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);

        BandRequest.BindResult item = (BandRequest.BindResult) adapter.getItem(position);
        // Header rows and rows without a type are ignored.
        if (item == null || StringUtil.isEmpty(item.cardType)){
            return;
        }
        String cardType = item.cardType;
        /*
        "2":“亲子账号"，"3":"vcard"，"11":“vpen”，"13": vbadige, "9": "vband"*/
        switch (cardType) {
            case "2":{
                Intent intent = OtherHareFragment.createIntent(getActivity());
                startActivity(intent);
            }
            break;
            case "3": { //vcard
                Intent intent;
                // A null count counts as 0 and shows the empty toast.
                Integer count = NullSafe.nullToZero(item.count);
                if (count.intValue() == 0) {
                    showShortToast(R.string.v_card_empty_tip);
                    return;
                } else if (count.intValue() >= 2) {
                    // Two or more cards open the list for the school. Exactly one opens that
                    // card's record list directly.
                    intent = VCardListFragment.newIntent(this.getActivity(), String.valueOf(item.schoolId));
                } else {
                    // 只有一张vcard直接跳转到记录列表
                    intent = VCardRecordListFragment.newIntent(this.getActivity(), item.cardId, item.name, getCurrentUserId());
                }
                startActivity(intent);
            }
            break;
            case "11":   //vpen
            case "13":
            case "14":
            case "9": { //vband
                showLoadingWithId(R.string.please_wait, false);
                // Asks for the detail of this user's card of this type. The 12039 branch of
                // handleResponse reads selectedCard to decide where to go.
                requestHelper.getCardDetail(item.userId, cardType, new WeakRefResponseListener(this));

                selectedCard = item;
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.add_product_hardware);
    }
}
