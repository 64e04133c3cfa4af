/*
 * Edits the receiver of an invoice, covering name, mobile, area and street address, and returns it
 * as DeliveryAddress JSON under "text". An address passed in the "text" argument is parsed in
 * onCreate and copied into the fields in onActivityCreated, after onViewCreated has bound them.
 * The area row opens a region picker with request code 1, and its result fills the area text. The
 * confirm button checks the fields in order and stops at the first one that fails.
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
import cn.soldalix.groups.logic.transport.data.Express;
import cn.soldalix.groups.region.model.RegionData;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.ui.comm_view.CheckPhoneEditText;

/**
 * 添加发票收件地址
 */
@FragmentName("SelectInvoiceAddressFragment")
public class SelectInvoiceAddressFragment extends BaseFragment implements View.OnClickListener {

    private EditText receiverName;
    private CheckPhoneEditText mobileEdit;
    private TextView areaView;
    private EditText addressEdit;

    /**
     * Region last parsed from the picker; onClick uses the area view's text, not this field.
     */
    private RegionData.Area area;

    /**
     * Address parsed from the arguments; it stays null when the argument is absent or empty, and
     * then the fields start blank.
     */
    private Express.DeliveryAddress deliveryAddress;


    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.goods_receiver_address, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (deliveryAddress != null) {
            receiverName.setText(StringUtils.nullToEmpty(deliveryAddress.getName()));
            mobileEdit.setText(StringUtils.nullToEmpty(deliveryAddress.getMobile()));
            areaView.setText(StringUtils.nullToEmpty(deliveryAddress.getArea()));
            addressEdit.setText(StringUtils.nullToEmpty(deliveryAddress.getAddress()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Only an OK result from request code 1 is handled; OK results with other codes are
        // dropped without reaching super.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    String text = data.getStringExtra("text");
                    // An empty result leaves the current area text unchanged.
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }
                    String provinceName = data.getStringExtra("provice_name");
                    // An unparsable result clears the area text, which blocks confirming until a
                    // region is chosen again.
                    area = RegionData.Area.parse(text);
                    if (area == null) {
                        areaView.setText("");
                    } else {
                        String areaStr = StringUtils.nullToEmpty(area.getArea());
                        if (area != null) {
                            // The province is prefixed only when the area text does not already
                            // contain it, e.g. province "Zhejiang" with area "Hangzhou" gives
                            // "ZhejiangHangzhou", while area "Zhejiang Hangzhou" is kept as is.
                            if (StringUtils.isEmpty(provinceName) || areaStr.contains(provinceName)) {
                                areaView.setText(areaStr);
                            } else {
                                areaView.setText(provinceName + areaStr);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // Name, mobile and area are trimmed before checking; the street address below is taken
            // untrimmed.
            String receiverNameStr = receiverName.getText().toString().trim();
            if (StringUtils.isEmpty(receiverNameStr)) {
                showShortToast(getStringWithArg(R.string.hint_input_what, R.string.shop_order_person));
                return;
            }

            String mobileStr = mobileEdit.getText().toString().trim();
            // Returns without a toast here; any message comes from checkPhone.
            if (!CheckPhoneEditText.checkPhone(getActivity(), mobileStr)) {
                return;
            }

            // Area is read from the text view, so an area prefilled from the arguments passes
            // without picking a region again.
            String area = areaView.getText().toString().trim();
            if (StringUtils.isEmpty(area)) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.shop_order_area));
                return;
            }

            String addressStr = addressEdit.getText().toString();
            if (StringUtils.isEmpty(addressStr)) {
                showShortToast(getStringWithArg(R.string.hint_input_what, R.string.shop_order_address));
                return;
            }

            Express.DeliveryAddress deliveryAddress = new Express.DeliveryAddress();
            deliveryAddress.setName(receiverNameStr);
            deliveryAddress.setAddress(addressStr);
            deliveryAddress.setMobile(mobileStr);
            deliveryAddress.setArea(area);

            // The caller receives the new address as JSON under the same "text" key this fragment
            // accepts as input.
            Intent intent = new Intent();
            intent.putExtra("text", deliveryAddress.toJson());
            setResultAndFinish(intent);
        } else if (id == R.id.shop_order_area_item) {
            Intent intent = NormalActivity.createRegionIntent(getActivity(), "1", null, getString(R.string.select_province));
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Arguments are optional here, unlike the fields read in onCreate of other screens.
        if (arguments != null && arguments.containsKey("text")) {
            String text = arguments.getString("text");
            if (StringUtils.isEmpty(text)) {
                return;
            }
            deliveryAddress = Express.DeliveryAddress.fromString(text);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.invoice_receive_address);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        ((TextView) view.findViewById(R.id.shop_receiver_key)).setText(R.string.invoice_receiver_person);
        receiverName = (EditText) view.findViewById(R.id.shop_receiver_name);
        mobileEdit = (CheckPhoneEditText) view.findViewById(R.id.shop_order_mobile);
        areaView = (TextView) view.findViewById(R.id.shop_order_area);
        view.findViewById(R.id.shop_order_area_item).setOnClickListener(this);
        addressEdit = (EditText) view.findViewById(R.id.shop_order_address);
    }
}
