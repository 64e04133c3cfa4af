/*
 * Edits the user's delivery address and submits it through ShopLogic. onActivityCreated first
 * fills the form from a cached reply file, then requests the address from the network; both go
 * through fillAddress, which keeps the first address as deliveryInfo. The area row opens a region
 * picker, and onActivityResult turns its result into selectedProvince and the area text. The save
 * button checks the four fields and calls saveAddress, which sends a new address or an edited copy
 * of deliveryInfo, or closes without a request when nothing changed. A successful save returns the
 * server message to the caller.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ShopLogic;
import cn.soldalix.groups.logic.transport.data.ShopData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.region.model.RegionData;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 *编辑收货地址 */
@FragmentName("GoodsReceiveAddressFragment")
public class GoodsReceiveAddressFragment extends BaseFragment implements View.OnClickListener {
    private EditText receiverNameEdit;
    private EditText mobileEdit;
    private TextView areaView;
    private EditText addressEdit;

    /**
     * Created when first needed by getShopLogic; read it through that method, not directly.
     */
    private ShopLogic deliveryLogic;

    /**
     * First address from the latest cache or network reply. When null, saving creates a new
     * address; otherwise its id is sent so the existing entry is edited.
     */
    private ShopData.AddressInfo deliveryInfo;

    /**
     * Area picked in the region picker; it stays null until a pick, and then an edited address
     * keeps the area id from deliveryInfo.
     */
    private RegionData.Area selectedProvince;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.goods_receiver_address, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this,R.string.shop_receive_address_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        receiverNameEdit = (EditText) view.findViewById(R.id.shop_receiver_name);
        mobileEdit = (EditText) view.findViewById(R.id.shop_order_mobile);
        areaView = (TextView) view.findViewById(R.id.shop_order_area);
        view.findViewById(R.id.shop_order_area_item).setOnClickListener(this);
        addressEdit = (EditText) view.findViewById(R.id.shop_order_address);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        //先读缓存文件，再进行网络拉去数据
        String sourceType = "delivery_info";
        String file = ShopLogic.buildShopFileName(userId,sourceType,null,null);

        // The cached reply fills the form only when its code is 1. The network request below runs
        // either way, and its reply fills the form again.
        ShopData r = Utility.readCacheFile(getActivity(),userId,file,ShopData.class);
        if(r != null && r.getCode() == 1){
            fillAddress(r);
        }

        ensureHandler();
        getShopLogic().requestDeliveryInfo(userId,sourceType,true, new WeakRefResponseListener(this));
    }

    /**
     * Only the first address is used. An empty or null list, or a null first entry, clears all
     * four inputs through finishActivity and leaves deliveryInfo as it was.
     */
    private void fillAddress(ShopData r){
        List<ShopData.AddressInfo> addr = r.getAddresses();
        if(addr == null || addr.isEmpty()){
            finishActivity();
            return;
        }
        ShopData.AddressInfo a = addr.get(0);
        if(a == null){
            finishActivity();
            return;
        }

        deliveryInfo = a;
        receiverNameEdit.setText(StringUtils.emptyIfNull(a.getReceiver()));
        mobileEdit.setText(StringUtils.emptyIfNull(a.getMobile()));
        areaView.setText(StringUtils.emptyIfNull(a.getArea()));
        addressEdit.setText(StringUtils.emptyIfNull(a.getAddress()));
    }

    // 清空输入框
    private void finishActivity(){
        receiverNameEdit.setText("");
        mobileEdit.setText("");
        areaView.setText("");
        addressEdit.setText("");
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment is detached; they are dropped here before any view
        // is touched.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // A failed refresh is silent, and whatever the cache put in the form stays in place.
        if (requestId == 8194) {
            ShopData r = (ShopData)response.getData();
            if (r != null && r.getCode() == 1) {
                fillAddress(r);
            }
        }else if (requestId == 8195) {
            // The save reply closes the dialog first. On failure the screen stays open with the
            // user's input and shows no message.
            dismissProgress();
            ShopData r = (ShopData)response.getData();
            if (r == null || r.getCode() != 1) {
               return;
            }
            Intent intent = new Intent();
            intent.putExtra("text",r.getMsg());
            // The server message goes back to the calling screen under "text" in the result
            // Intent.
            setResultAndFinish(intent);
        }else{
            super.handleResponse(response);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Cancelled or failed results are passed to the base class; data is read only for
        // RESULT_OK.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // Request code 1 is the region picker started from onClick.
            case 1:
                String name = data.getStringExtra("text");
                if(StringUtils.isEmpty(name)){
                    return;
                }
                String pn = data.getStringExtra("provice_name");
                // The "text" extra is parsed into an Area. If parsing fails, the area field is
                // cleared, so the save check then asks for a new choice.
                selectedProvince = RegionData.Area.parse(name);
                if(selectedProvince == null){
                    areaView.setText("");
                    return;
                }

                name = StringUtils.emptyIfNull(selectedProvince.getArea());

                // The province name is put in front only when the area text does not already
                // contain it; "Prov" plus "City" gives "ProvCity", while "ProvCity" stays
                // unchanged.
                if(!StringUtils.isEmpty(pn) && !name.contains(pn)){
                    name = pn + name;
                }
                areaView.setText(name);
                break;
        }
    }

    /**
     * Builds a one-entry address list and submits it. With no deliveryInfo, a new entry without an
     * id is sent with the caller's areaId, which is 0 when no region was picked. Otherwise, if the
     * four texts match deliveryInfo, finishCurrent closes the screen with no request. If they
     * differ, the entry keeps deliveryInfo's id. getCurrentUserId is parsed with Long.valueOf,
     * which throws NumberFormatException for an id that is not numeric.
     */
    private void saveAddress(final String receiver,final String mobile,final String area,final Long areaId,final String address){
        List<ShopData.AddressInfo> addresses = new ArrayList<>();
        if(deliveryInfo == null){//原始地址为空  就添加
            ShopData.AddressInfo info = new ShopData.AddressInfo();
            info.setReceiver(receiver);
            info.setMobile(mobile);
            info.setAreaId(areaId);
            info.setArea(area);
            info.setAddress(address);
            info.setUserId(Long.valueOf(getCurrentUserId()));
            addresses.add(info);
        }else {
            //原始地址已有，需要修改
            //对比修改 原始数据、 新收货人、电话、地区、地址进行对比
            boolean unchanged = StringUtils.isEqual(receiver,deliveryInfo.getReceiver())
                    && StringUtils.isEqual(mobile,deliveryInfo.getMobile())
                    &StringUtils.isEqual(area,deliveryInfo.getArea())
                    && StringUtils.isEqual(address,deliveryInfo.getAddress());
            if(!unchanged){
                ShopData.AddressInfo info = new ShopData.AddressInfo();
                info.setId(deliveryInfo.getId());
                info.setReceiver(receiver);
                info.setMobile(mobile);
                // A fresh pick from the region picker wins; otherwise the stored area id is kept,
                // and the areaId argument is not used on this path.
                info.setAreaId((selectedProvince == null ? deliveryInfo.getAreaId():selectedProvince.getAreaId()));
                info.setArea(area);
                info.setAddress(address);
                info.setUserId(Long.valueOf(getCurrentUserId()));
                addresses.add(info);
            }else{
                finishCurrent();
                return;
            }
        }
        if(addresses.isEmpty()){
            return;
        }

        ShopData shopData = new ShopData();
        shopData.setAddresses(addresses);

        ensureHandler();
        // The dialog opened here is closed when the save reply reaches handleResponse.
        showLoadingWithId(R.string.submitting_data, false);
        getShopLogic().requestAddDeliverInfo(getCurrentUserId(),shopData, new WeakRefResponseListener(this));
    }

    private ShopLogic getShopLogic(){
        if(deliveryLogic == null){
            // Built on the application context, so the logic object does not hold the activity.
            deliveryLogic = new ShopLogic(getActivity().getApplicationContext());
        }
        return deliveryLogic;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.title_left_img_btn){//返回
            getActivity().onBackPressed();
        }else if(id == R.id.shop_order_area_item) {//选择省份
            // Request code 1 must match the case in onActivityResult; "1" and null are passed to
            // the region picker as given.
            startActivityForResult(NormalActivity.createRegionSelectIntent(getActivity(),"1",null, getString(R.string.select_province)), 1);
        }else if(id == R.id.title_right_img_btn){//保存
            //1、校验数据正确性
            String receiver_text = receiverNameEdit.getText().toString().trim();
            String errorMsg = null;
            if(StringUtils.isEmpty(receiver_text)){
                errorMsg = getStringWithArg(R.string.hint_input_what, R.string.shop_order_person);
                showShortToast(errorMsg);
                return;
            }
            String mobile_text = mobileEdit.getText().toString().trim();
            if(StringUtils.isEmpty(mobile_text)){
                errorMsg = getStringWithArg(R.string.hint_input_what, R.string.shop_order_mobile);
                showShortToast(errorMsg);
                return;
            }
            String area_text = areaView.getText().toString().trim();
            if(StringUtils.isEmpty(area_text)){
                errorMsg = getStringWithArg(R.string.please_select_fmt_toast, R.string.shop_order_area);
                showShortToast(errorMsg);
                return;
            }
            String address_text = addressEdit.getText().toString();
            if(StringUtils.isEmpty(address_text)){
                errorMsg = getStringWithArg(R.string.hint_input_what, R.string.shop_order_address);
                showShortToast(errorMsg);
                return;
            }
            // With no pick, the id is 0; for an existing address, saveAddress uses deliveryInfo's
            // area id instead.
            long areaId = selectedProvince == null ? 0: selectedProvince.getAreaId().longValue();
            saveAddress(receiver_text,mobile_text, area_text,areaId, address_text);
        }

    }

}
