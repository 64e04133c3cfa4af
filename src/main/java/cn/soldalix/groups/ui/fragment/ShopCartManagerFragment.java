/*
 * Turns the shopping cart screen into a screen for changing cart records. The title bar and prices
 * are hidden, rows can be selected, and the footer uses its own text and drawable. Submitting
 * sends each record with status "d" through the add-cart request. On reply 8197 with code 1, it
 * requests the cart count again and closes with a result.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ShopLogic;
import cn.soldalix.groups.logic.transport.data.ShopData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 购物车管理
 */
@FragmentName("ShopCartManagerFragment")
public class ShopCartManagerFragment extends ShopCartFragment {

    @Override
    protected int getTitleRes() {
        return R.string.shop_car_manager_title;
    }

    @Override
    protected int getFooterTextRes() {
        return R.string.shop_cart_del;
    }

    @Override
    protected boolean showTitleBar() {
        return false;
    }

    @Override
    protected boolean showPrice() {
        return false;
    }

    @Override
    protected boolean canSelect() {
        return true;
    }

    @Override
    protected boolean isSelectionAllowed() {
        return true;
    }

    @Override
    protected int finishActivity() {
        return R.drawable.bg_del_btn;
    }

    @Override
    protected void submitOrder(ArrayList<Long> goodIds, ArrayList<ShopData.CartRecord> shopCart) {
        // With nothing selected, a toast is shown and no request is sent.
        if (goodIds == null || goodIds.isEmpty()) {
            showShortToast(R.string.shop_please_select_good);
            return;
        }
        ShopData shopData = new ShopData();
        List<ShopData.CartRecord> cartRecordList = new ArrayList<ShopData.CartRecord>();
        // Records are built from shopCart, and each carries only the cart id, the user id and
        // status "d".
        for (ShopData.CartRecord cart : shopCart) {
            ShopData.CartRecord cartRecord = new ShopData.CartRecord();
            cartRecord.setId(cart.getId());
            // The current user id must be numeric; otherwise Long.parseLong throws
            // NumberFormatException.
            cartRecord.setUserId(Long.valueOf(Long.parseLong(getCurrentUserId())));
            cartRecord.setStatus("d");
            cartRecordList.add(cartRecord);
        }
        shopData.setCartRecords(cartRecordList);

        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        // The records go out through requestAddCart, and the reply arrives in handleResponse.
        new ShopLogic(getActivity().getApplicationContext()).requestAddCart(getCurrentUserId(), shopData, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 8197:
                dismissProgress();
                ShopData responseData = (ShopData) response.getData();
                if (responseData != null && responseData.getCode() == 1) {
                    // After success, the cart count is requested again under the "cart_count" key,
                    // and then the screen closes with an empty result Intent.
                    new ShopLogic(getActivity()).requestCartCount(getCurrentUserId(), "cart_count", true, new WeakRefResponseListener(this) );
                    setResultAndFinish(new Intent());
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

}
