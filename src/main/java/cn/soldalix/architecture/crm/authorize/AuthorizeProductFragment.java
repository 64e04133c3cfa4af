/*
 * Edits the products and prices requested for an authorization and works out the discount they
 * imply. newIntent packs the group number, an optional existing order JSON and the title.
 * resetProductFields records each product's list price in productPrices. calculateTotal divides
 * each requested price by that list price, and the total by the list-price sum, to get per-product
 * and overall discounts in tenths. setTotalText and setDiscount keep the shown text and the two
 * public fields in step, and buildResultOrder copies the discount and total into the returned
 * order.
 */
package cn.soldalix.architecture.crm.authorize;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.ProjectMoneyPredictFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@FragmentName("AuthorizeProductFragemnt")
public class AuthorizeProductFragment extends ProjectMoneyPredictFragment {


    /**
     * Last total passed to setTotalText; getTotalText returns it.
     */
    public String requestPrice;
    /**
     * Last discount text passed to setDiscount, copied into the order built by buildResultOrder.
     */
    public String discount;
    public static Intent newIntent(Context context, String groupNumber, String text, String eTitle) {
        Intent intent = NormalActivity.newFragmentIntent(context, AuthorizeProductFragment.class);
        intent.putExtra("group_number", groupNumber);
        if (!StringUtil.isEmpty(text)) {
            intent.putExtra("text", text);
        }
        intent.putExtra("title", eTitle);
        return intent;
    }

    /**
     * List price per product id; it is recreated empty in clearAllProductDetails and filled in
     * resetProductFields.
     */
    public Map<Long, Double> productPrices;

    @Override
    public ContractDetail loadProductOrder() {
        // With no order, the total shows "0" and the discount text is left as it was.
        ContractDetail orderInfo = super.loadProductOrder();
        if (orderInfo != null) {
            setDiscount(orderInfo.discount);
        }
        setTotalText(orderInfo != null ? orderInfo.requestPrice : "0");
        return orderInfo;
    }

    @Override
    protected void resetProductFields(ContractDetail.ContractProduct p) {
        super.resetProductFields(p);
        //单价取已选产品单价
        if (!canEdit) {
            // When the order can't be edited, the amount is rebuilt from the stored count and
            // requested price: 3 units at 20 give 60.
            ContractDetail.ContractProduct pr = selectedProducts.get(p.getProductId());
            if (null != pr) {
                pr.setNum(pr.productCount);
                pr.setAmount(pr.productCount * pr.requestPrice);
                pr.setPrice(pr.requestPrice);
            }
        }
        // Keeps each product's list price. calculateTotal divides by it to derive the discounts.
        productPrices.put(p.getProductId(), p.getPrice());
    }

    @Override
    public void setTotalText(String totalText) {
        requestPrice = totalText;
        totalKeyView.setText(getString(R.string.yuan_str_fmt, totalText));
    }

    public void setDiscount(String t) {
        discount = t;
        totalMoneyView.setText(getString(R.string.discount_str_fmt, t));
    }

    @Override
    protected BigDecimal calculateTotal() {
        // Locks on the fragment so two total calculations can't update the per-product fields at
        // the same time.
        synchronized (this) {
            BigDecimal price = super.calculateTotal();
            if (price == null) {
                return null;
            }

            Iterator<Map.Entry<Long, ContractDetail.ContractProduct>> iterator = selectedProducts.entrySet().iterator();
            double totalTempPrice = 0;
            Map.Entry<Long, ContractDetail.ContractProduct> entry;
            BigDecimal prices = new BigDecimal("0");
            while (iterator.hasNext()) {
                entry = iterator.next();
                ContractDetail.ContractProduct pro = entry.getValue();
                // Sums count times list price for every selected product; this is the base the
                // overall discount is measured against.
                totalTempPrice = pro.getNum() * productPrices.get(pro.getProductId());
                prices = prices.add(new BigDecimal(totalTempPrice));
                pro.productCount = pro.getNum();
                pro.productPrice = productPrices.get(pro.getProductId());
                pro.requestPrice = pro.getPrice();
                double count = 10;
                if (productPrices.get(pro.getProductId()) != 0) {
                    // Discount is requested over list price times 10, cut to one decimal: 85 over
                    // 100 gives 8.5, 130 over 150 gives 8.6. It is skipped when the list price is
                    // 0.
                    pro.discount = new BigDecimal((pro.getPrice() / productPrices.get(pro.getProductId())) * count).setScale(1, BigDecimal.ROUND_DOWN).toString();
                }
            }
            if (prices.signum() != 0) {
                // Overall discount is the total over the list sum cut to two places, then times 10
                // to one place: 170 over 200 gives 0.85 and then 8.5.
                setDiscount(price.divide(prices, 2, BigDecimal.ROUND_DOWN)
                        .multiply(new BigDecimal("10")).setScale(1, BigDecimal.ROUND_DOWN).toString());
            }

            // The superclass total is returned unchanged; this override only adds the discount
            // side effects.
            return price;
        }
    }

    @Override
    public String getTotalText() {
        return requestPrice;
    }

    @Override
    public ContractDetail buildResultOrder() {
        ContractDetail order = super.buildResultOrder();
        order.discount = discount;
        // The requested price sent back is the order's total amount, not the text kept in
        // requestPrice.
        order.requestPrice = String.valueOf(order.totalAmount);
        return order;
    }

    @Override
    protected void clearAllProductDetails() {
        // The map is replaced before the superclass clears its data, so list prices from an
        // earlier order are dropped.
        productPrices = new HashMap<>();
        super.clearAllProductDetails();
    }
}
