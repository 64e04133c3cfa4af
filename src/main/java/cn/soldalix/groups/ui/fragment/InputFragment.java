/*
 * Drives one of three form screens chosen by the "type" argument and returns the result as JSON
 * under the "text" extra through setResultAndFinish. Type 1 edits borrowed quantities for
 * products, either parsed from the incoming JSON or fetched through CrmManager and merged in
 * onResponse. Type 2 collects a delivery address, with the receiver typed in or picked from group
 * members and the area picked from a region picker. Type 3 only displays a product list. onCreate
 * reads the arguments, onViewCreated binds the views for the current type and onActivityCreated
 * fills them, so each view field is bound only for the type whose layout declares it, while
 * productList is shared by the fetch, the rendering and the final submission.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.DeliveryOrder;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.region.model.RegionData;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckPhoneEditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@FragmentName("InputFragment")
public class InputFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The receiver, phone, address and area views are bound in onViewCreated for type 2 only and
     * stay null for types 1 and 3.
     */
    private TextView consigneeValue;//收件人信息
    private EditText consigneeEdit;
    protected CheckPhoneEditText mobileEdit;
    protected EditText addressEdit;
    protected TextView areaView;

    private ArrayList<CategoryResp.Category> categories;
    /**
     * Bound only for types 1 and 3; both render methods return early while it is null.
     */
    private LinearLayout productListLayout;// 商品列表布局

    /**
     * For type 1 it holds the editable list: parsed from jsonText, replaced by the fetched list,
     * narrowed by refreshProductList and finally serialized by finishActivity.
     */
    private List<ContractDetail.ContractProduct> productList;//商品列表

    protected String groupNumber;//班群Number
    private String userName;//副标题

    /**
     * Raw "text" argument: a product list JSON for types 1 and 3, a delivery address JSON for type
     * 2.
     */
    protected String jsonText;

    /**
     * 1, 2 or 3 select the layout, title and flow; any other value makes createView return no
     * view.
     */
    private int type;
    /**
     * Last area parsed from the region picker result.
     */
    private RegionData.Area areaInfo;

    private String groupId;
    private String groupName;
    private String currentUserId;

    /**
     * Receiver from the member picker or from the address passed in for type 2; popFragment
     * requires it when selectType is true.
     */
    private GroupRelationInfo selectedUser;
    private boolean selectType = false;//true:选人  false:输入
    /**
     * When true, type 1 keeps entered quantities across the fetch and submits only products with a
     * positive quantity.
     */
    private boolean filterEmpty;//过滤没有选择商品

    /**
     * Keeps products whose type equals the given one and whose name is non-empty, in their
     * original order; calling equals on the argument means a product with a null type is simply
     * skipped. E.g. type "2" over [("2","A"), ("1","B"), ("2","")] gives [("2","A")].
     */
    private List<ContractDetail.ContractProduct> filterByType(List<ContractDetail.ContractProduct> data, String type) {
        List<ContractDetail.ContractProduct> newData = new ArrayList<>();
        for (ContractDetail.ContractProduct product : data) {
            if (type.equals(product.type)) {
                if (StringUtils.isNotEmpty(product.name)) {
                    newData.add(product);
                }
            }
        }
        return newData;
    }

    /**
     * Places the caret after the existing text so prefilled fields open ready for appending.
     */
    private void moveCursorToEnd(EditText editText) {
        String text = editText.getText().toString();
        editText.setSelection(text.length());
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Types 1 and 3 share one layout and type 2 uses the receiving-info layout; if layoutId
        // stays 0 nothing is inflated.
        int layoutId = 0;
        switch (type) {
            case 2:
                layoutId = R.layout.lend_goods_receiving_info;//收货信息
                break;
            case 1:
            case 3:
                layoutId = R.layout.lend_goods_borrow_numbers;
                break;
        }
        return layoutId == 0 ? null : inflater.inflate(layoutId, container, false);
    }

    /**
     * Read-only rendering used by type 3 and by response 3864: each row shows the product name
     * against its quantity followed by its unit, and only the last row gets the background without
     * a divider, so the list does not end in a separator line.
     */
    private void showProductList(List<ContractDetail.ContractProduct> productList) {
        if (productList == null || productListLayout == null) {
            return;
        }
        productListLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int size = productList.size();

        int index = 1;

        for (ContractDetail.ContractProduct product : productList) {

            View item = inflater.inflate(R.layout.pref_item, productListLayout, false);

            TextView keyTv = (TextView) item.findViewById(R.id.key);
            TextView valueTv = ((TextView) item.findViewById(R.id.value));
            valueTv.setGravity(Gravity.RIGHT);

            keyTv.setText(product.getProductName());
            valueTv.setText(StringUtils.nullToEmpty(String.valueOf(product.getNum())) + StringUtils.nullToEmpty(product.getUnit()));

            if (selectType) {
                valueTv.setOnClickListener(this);
            }

            productListLayout.addView(item);

            if (index == size) {
                UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider_none);
            }
            index++;
        }
    }

    /**
     * Keeps product.useNum in step with the field while the user types. Stripping a leading zero
     * calls setText, which runs this listener again, so "007" becomes "07" and then "7". An empty
     * field counts as zero.
     */
    public void bindNumberWatcher(final EditText editText, final ContractDetail.ContractProduct product) {
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 去掉开头的 0，小数点前的 0 除外
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1 && !s.toString().substring(1, 2).equals(".")) {
                    String substring = s.toString().substring(1);
                    editText.setText(substring);
                    editText.setSelection(editText.getText().length());
                }
                String number = editText.getText().toString();
                if (StringUtils.isEmpty(number)) {
                    product.setUseNum(0);
                } else {
                    product.setUseNum(Integer.valueOf(number));
                }
            }
        });
    }

    @Override
    public void onResponse(Response response) {
        // Results are ignored once the fragment is detached, since the handlers touch views and
        // the hosting activity.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 3866://获取CRM产品列表
                ContractDetail resp = (ContractDetail) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<ContractDetail.ContractProduct> oldList = productList;
                    productList = resp.getProductManages();

                    // With filterEmpty, quantities already entered in the old list are copied onto
                    // fetched products with the same id. Each matched old product is removed so it
                    // is used once, and the scan stops as soon as the old list is empty. E.g. old
                    // [A=3, B=1] and new [B, C, A]: B gets 1, C keeps its own value, A gets 3,
                    // then the loop ends.
                    if (filterEmpty && Utility.isNotEmpty(oldList)) {
                        for (ContractDetail.ContractProduct product : productList) {
                            Iterator<ContractDetail.ContractProduct> iterator = oldList.iterator();
                            while (iterator.hasNext()) {
                                ContractDetail.ContractProduct oldProduct = iterator.next();
                                if (product.getId().equals(oldProduct.getId())) {
                                    product.setUseNum(oldProduct.getUseNum());
                                    iterator.remove();
                                    break;
                                }
                            }

                            if (Utility.isEmpty(oldList)) {
                                break;
                            }
                        }
                    }

                    // The progress shown in onActivityCreated is dismissed on success and on
                    // failure.
                    dismissProgress();
                    refreshProductList();
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    dismissProgress();
                }
                break;
            case 3864:
                // This response is only displayed; its rows go to a local list and never into the
                // productList field.
                resp = (ContractDetail) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<ContractDetail.ContractProduct> productList = resp.getRecords();
                    showProductList(productList);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    protected void hideKeyboard() {
        KeyboardUtils.hideKeyboard(getActivity(), getView());
    }

    /**
     * Validates and returns the delivery address. Checks run in the order receiver, area, address,
     * each stopping at a toast; the phone is optional. The receiver name comes from the selected
     * member in select mode, or from the typed field otherwise.
     */
    private void popFragment() {

        String phone = mobileEdit.getText().toString().trim();
        String areaStr = areaView.getText().toString().trim();
        String address = addressEdit.getText().toString().trim();
        String userName;
        if (selectType) {
            if (selectedUser == null) {
                showShortToast(R.string.receiver_person_empty_hint);
                return;
            }
            userName = selectedUser.getName();
        } else {
            userName = consigneeEdit.getText().toString().trim();
            if (StringUtils.isEmpty(userName)) {
                showShortToast(R.string.user_base_info_name_hint);
                return;
            }

        }

        if (StringUtils.isEmpty(areaStr)) {
            showShortToast(R.string.input_area_info);
            return;
        }

        if (StringUtils.isEmpty(address)) {
            showShortToast(R.string.input_address_info);
            return;
        }

        DeliveryOrder.DeliveryAddress deliveryAddress =
                new DeliveryOrder.DeliveryAddress();

        // In select mode the entered phone is written onto selectedUser itself, so the object this
        // fragment holds changes too before it is embedded in the result.
        if (selectType) {
            deliveryAddress.userInfo = selectedUser;
            if (!StringUtils.isEmpty(phone)) {
                deliveryAddress.userInfo.setMobile(phone);
            }
        }

        if (!StringUtils.isEmpty(userName)) {
            deliveryAddress.setName(userName);
        }

        if (!StringUtils.isEmpty(phone)) {
            deliveryAddress.setPhone(phone);
        }

        if (!StringUtils.isEmpty(areaStr)) {
            deliveryAddress.setArea(areaStr);
        }

        if (!StringUtils.isEmpty(address)) {
            deliveryAddress.setAddress(address);
        }

        // Returned under the "text" key, the same key the incoming JSON arrived under in onCreate.
        String info = GsonUtil.getGson().toJson(deliveryAddress);

        Intent intent = new Intent();
        intent.putExtra("text", info);
        hideKeyboard();
        setResultAndFinish(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so the view fields for the current type are already bound when
        // they are filled here.
        super.onActivityCreated(savedInstanceState);
        currentUserId = getCurrentUserId();
        switch (type) {
            case 1:
                productList = Utility.parseArrayList(jsonText, ContractDetail.ContractProduct.class);
                // The passed list is rendered directly unless it is empty or filterEmpty is set;
                // in those cases the product list is fetched, and the response replaces
                // productList.
                if (Utility.isNotEmpty(productList) && !filterEmpty) {
                    refreshProductList();
                    break;
                }
                // The request needs a second group: look this group up by number, take its parent
                // id, then find the group under that parent that findByPIdUserType matches with
                // "5", and use its number. If any step finds nothing the method returns with no
                // request and no progress shown, leaving the list unrendered.
                ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, currentUserId);
                if (groupInfo == null) {
                    return;
                }
                String parentId = groupInfo.getPId();
                if (StringUtils.isEmpty(parentId)) {
                    return;
                }
                groupInfo = ContentQueries.GroupInfo2.findByPIdUserType(getActivity(), ClassTreeContract.GUris.gUri, parentId, currentUserId, "5");
                if (groupInfo == null) {
                    return;
                }
                String number = groupInfo.getNumber();
                showProgress();

                CrmManager crm = new CrmManager(getActivity().getApplicationContext());
                crm.getCRMProducts(number, getCurrentUserId(), new WeakRefResponseListener(this));
                break;
            case 2://收货信息
                if (!StringUtils.isEmpty(jsonText)) {
                    // Prefills every field from the address passed in; the name goes into both the
                    // typed field and the receiver label, so whichever row is visible shows it.
                    DeliveryOrder.DeliveryAddress deliveryAddress = DeliveryOrder.DeliveryAddress.fromString(jsonText);
                    if (deliveryAddress != null) {
                        selectedUser = deliveryAddress.userInfo;
                        consigneeEdit.setText(StringUtils.nullToEmpty(deliveryAddress.getName()));
                        consigneeValue.setText(StringUtils.nullToEmpty(deliveryAddress.getName()));
                        mobileEdit.setText(StringUtils.nullToEmpty(deliveryAddress.getPhone()));
                        areaView.setText(StringUtils.nullToEmpty(deliveryAddress.getArea()));
                        addressEdit.setText(StringUtils.nullToEmpty(deliveryAddress.getAddress()));

                        moveCursorToEnd(consigneeEdit);
                        moveCursorToEnd(mobileEdit);
                        moveCursorToEnd(addressEdit);
                    }
                }
                break;
            case 3://借用商品数量
                // This local list shadows the field, so type 3 never changes productList. With
                // nothing to show, the screen is closed instead.
                List<ContractDetail.ContractProduct> productList = null;
                if (!StringUtils.isEmpty(jsonText)) {
                    productList = Utility.parseArrayList(jsonText,
                            ContractDetail.ContractProduct.class);
                }
                if (Utility.isEmpty(productList)) {
                    finishCurrent();
                }else{
                    showProductList(productList);
                }
                break;
        }
    }

    /**
     * Rebuilds the editable rows from productList. The filter overwrites productList itself, so
     * finishActivity later sees only type "2" products that have names. Rows with a positive
     * quantity are prefilled, and each number field is tied to its product through
     * bindNumberWatcher.
     */
    private void refreshProductList() {
        if (productListLayout == null) {
            return;
        }

        productListLayout.removeAllViews();

        if (Utility.isEmpty(productList)) {
            return;
        }

        productList = filterByType(productList, "2");

        if (Utility.isEmpty(productList)) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < productList.size(); i++) {
            ContractDetail.ContractProduct product = productList.get(i);
            if (product == null) {
                continue;
            }
            View item = inflater.inflate(R.layout.product_edit_item, productListLayout, false);
            TextView productName = (TextView) item.findViewById(R.id.product_name);
            productName.setText(StringUtils.nullToEmpty(product.getName()));

            EditText editText = (EditText) item.findViewById(R.id.number);
            if (product.getUseNum() != null && product.getUseNum() > 0) {
                editText.setText(String.valueOf(product.getUseNum()));
            }
            bindNumberWatcher(editText, product);

            TextView unitEditText = (TextView) item.findViewById(R.id.unit);
            unitEditText.setText(StringUtils.nullToEmpty(product.getUnit()));

            // In select mode a row is picked rather than edited: the product rides in the tag for
            // onClick to return, and the quantity and unit are hidden.
            if (selectType) {
                item.setOnClickListener(this);
                item.setTag(product);
                editText.setVisibility(View.GONE);
                unitEditText.setVisibility(View.GONE);
            }

            productListLayout.addView(item);

            // Same rule as showProductList: only the last row drops its divider.
            if (i == productList.size() - 1) {
                UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider_none);
            }
        }
    }

    /**
     * Submits type 1. At least one product must have a positive quantity, otherwise a hint is
     * shown. Without filterEmpty the loop stops at the first positive quantity and the whole list,
     * zeros included, is returned; with filterEmpty only positive entries are returned. E.g. [A=0,
     * B=2, C=1] gives [B, C] with filterEmpty and all three without.
     */
    private void finishActivity() {
        if (Utility.isEmpty(productList)) {
            return;
        }

        ArrayList<ContractDetail.ContractProduct> temp = new ArrayList<>();
        boolean haveValue = false;
        for (ContractDetail.ContractProduct product : productList) {
            if (product.getUseNum() != null && product.getUseNum() > 0) {
                haveValue = true;
                if (!filterEmpty) {
                    break;
                }
                temp.add(product);
            }
        }
        if (!haveValue) {
            showMessage(getString(R.string.input_want_product_hint));
            return;
        }

        String productListStr = null;
        if (filterEmpty) {
            productList = temp;
        }

        // A serialization failure is logged and the result is still returned, carrying a null
        // "text" extra.
        try {
            productListStr = GsonUtil.getGson().toJson(productList);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("InputFragment", " toJson error", e);
        }

        Intent intent = new Intent();
        intent.putExtra("text", productListStr);
        hideKeyboard();
        setResultAndFinish(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Arguments are read once; without them type stays 0 and no layout is inflated. jsonText
        // is set only when the "text" key is present.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            type = args.getInt("type", 0);
            groupNumber = args.getString("group_number");
            userName = args.getString("user_name");
            args.getString("message_type");
            if (args.containsKey("text")) {
                jsonText = args.getString("text");
            }

            groupId = args.getString("group_id");
            groupName = args.getString("group_name");
            selectType = args.getBoolean("is_select_type", false);
            filterEmpty = args.getBoolean("is_filter_empty", false);//过滤出空商品
        }
    }

    @Override
    public void onDestroyView() {
        // Both lists are emptied in place and dropped along with the view.
        super.onDestroyView();
        if (categories != null) {
            categories.clear();
            categories = null;
        }
        if (productList != null) {
            productList.clear();
            productList = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Cancelled results and results without data go to the base class.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // The area result is parsed into areaInfo, and a result that cannot be parsed clears
            // the area field. The province name is prefixed only when the area text does not
            // already contain it: province "P" with area "Q" shows "PQ", while area "PQ" stays
            // "PQ".
            case 3://选择地区
                String areaStr = data.getStringExtra("text");
                if (StringUtils.isEmpty(areaStr)) {
                    return;
                }
                String provinceName = data.getStringExtra("provice_name");

                areaInfo = RegionData.Area.parse(areaStr);
                if (areaInfo == null) {
                    areaView.setText("");
                    return;
                }
                String area = StringUtils.nullToEmpty(areaInfo.getArea());

                if (areaInfo != null) {
                    if (!StringUtils.isEmpty(provinceName) && !area.contains(provinceName)) {
                        areaView.setText(provinceName + area);
                    } else {
                        areaView.setText(area);
                    }
                }
                break;
            case 4://选择收货人
                // The receiver JSON replaces selectedUser and fills the receiver label and the
                // phone; the typed name field is left as it was.
                String baseUser = data.getStringExtra("text");
                if (StringUtils.isEmpty(baseUser)) {
                    return;
                }
                selectedUser = GroupRelationInfo.fromJson(baseUser);
                consigneeValue.setText(selectedUser.getName());
                mobileEdit.setText(selectedUser.getMobile());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        int requestCode = 0;
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.area_item) {
            requestCode = 3;
            intent = NormalActivity.newRegionPickerIntent(getActivity(), "1", null, getString(R.string.select_province));
        } else if (id == R.id.title_right_img_btn) {
            if (type == 1) {
                finishActivity();
            } else if (type == 2) {
                popFragment();
            }
        } else if (id == R.id.consignee_select_item) {
            //选择收货人
            ArrayList<String> selectedMemberIds = new ArrayList<>();
            if (selectedUser != null) {
                selectedMemberIds.add(selectedUser.getUserId());
            }

            requestCode = 4;
            intent = GroupMembers.newPickerIntent(getActivity(),
                    groupId, groupNumber, groupName, false, null, selectedMemberIds);
            GroupMembers.putSelectType(intent, 1);
            GroupMembers.putTitle(intent, getActivity().getString(R.string.select_send_goods_user));
        } else if (id == R.id.item) {
            // A tapped row from select mode returns its product as JSON under "text" and closes
            // the screen, without the quantity check in finishActivity.
            Object tag = v.getTag();
            if (tag instanceof ContractDetail.ContractProduct) {
                ContractDetail.ContractProduct product = (ContractDetail.ContractProduct) tag;
                String info = GsonUtil.getGson().toJson(product);

                Intent data = new Intent();
                data.putExtra("text", info);

                setResultAndFinish(data);
            }
        }

        if (intent != null) {
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Only types 1 and 3 bind productListLayout. Type 2 listens to the area row and shows
        // either the picker row or the typed row by selectType, leaving the other at its layout
        // visibility.
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        switch (type) {
            case 1:
                UIAction.setTitleRes(this, R.string.publish_lends_goods_title);//借用商品
                productListLayout = (LinearLayout) view.findViewById(R.id.product_list);
                break;
            case 2:
                view.findViewById(R.id.area_item).setOnClickListener(this);

                View consigneeEditItem = view.findViewById(R.id.consignee_edit_item);
                View consigneeItem = view.findViewById(R.id.consignee_select_item);

                if (selectType) {
                    //选人流程
                    consigneeItem.setVisibility(View.VISIBLE);
                    consigneeItem.setOnClickListener(this);
                } else {
                    //输入流程
                    consigneeEditItem.setVisibility(View.VISIBLE);
                }

                consigneeEdit = (EditText) view.findViewById(R.id.consignee);

                consigneeValue = (TextView) view.findViewById(R.id.consignee_value);
                mobileEdit = (CheckPhoneEditText) view.findViewById(R.id.mobile_num);
                addressEdit = (EditText) view.findViewById(R.id.address);
                areaView = (TextView) view.findViewById(R.id.area);
                UIAction.setTitleRes(this, R.string.publish_lends_goods_goods_receiving_info);
                break;
            case 3:
                productListLayout = (LinearLayout) view.findViewById(R.id.product_list);
                UIAction.setTitleRes(this, R.string.lends_goods_the_debit);
                break;
        }

        // Type 3 is display-only, so no confirm button is added.
        if (type != 3) {
            UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        }

        // The subtitle comes from the "user_name" argument for every type.
        UIAction.setSubTitleText(this, userName);
    }
}
