/*
 * Builds and updates product and payment rows inside caller-supplied layouts and keeps
 * caller-owned maps in step with them. When the parent already has children, new rows go just
 * before its last child. That keeps the last child at the end and leaves earlier rows at their
 * positions, and those positions are the indexes later passed to getChildAt. bindItemAndTotal
 * writes a product into an existing row and into the map, then updateTotalAmount recomputes the
 * total from the whole map.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ContractDetail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class PaymentViewUtils {

    /**
     * 绑定合同产品(预付款)
     */
    public static BigDecimal bindItemAndTotal(Context context, ContractDetail.ContractProduct product, LinearLayout parent,
                                              Integer index, TextView totalAmount, Map<String, ContractDetail.ContractProduct> resultMap) {
        final String num = String.valueOf(product.getNum());
        final String unit = product.getUnit();
        final String amount = String.valueOf(product.getAmount());
        final String unitMoney = context.getString(R.string.unit_money);
        // index must name an existing row, because a null child makes setTag throw. The text is
        // num, unit, a comma, amount, then the unit_money string.
        View itemView = parent.getChildAt(index);
        itemView.setTag(product);
        String content = num + unit + "," + amount + unitMoney;
        ((TextView) itemView.findViewById(R.id.value)).setText(content);
        // Keyed by product name, so a second product with the same name replaces the first in the
        // total.
        resultMap.put(product.getProductName(), product);
        return updateTotalAmount(context, resultMap, totalAmount);
    }

    /**
     * 更新合计预付款金额
     */
    public static BigDecimal updateTotalAmount(Context context, Map<String, ContractDetail.ContractProduct> resultMap, TextView amountView) {
        if (Utility.isMapEmpty(resultMap)) {
            amountView.setText("");
            return new BigDecimal("0");
        } else {
            BigDecimal data = new BigDecimal("0");
            Collection<ContractDetail.ContractProduct> collection = resultMap.values();
            collection = new ArrayList<>(collection);
            double amount = 0.00;
            for (ContractDetail.ContractProduct contractProduct : collection) {
                // Products with status "d" are left out of the sum, the same status addItemViews
                // skips.
                if ("d".equals(contractProduct.status)) {
                    continue;
                }
                amount = contractProduct.getAmount();
                data = data.add(new BigDecimal(amount));
                String tableName = contractProduct.age;
                // Side effect on each counted product: a non-empty age is cut to its first
                // character, so later calls see the shortened value.
                if (!StringUtil.isEmpty(tableName)) {
                    contractProduct.age = tableName.substring(0, 1);
                }
            }
            amountView.setText(String.format(context.getString(R.string.select_greeting_card_amount), data));
            return data;
        }
    }

    public static void setItemText(Context context, TextView valueView, ContractDetail.ContractProduct product) {
        valueView.setText((product.getNum() + product.getUnit() + "," + product.getAmount() + context.getString(R.string.unit_money)));
    }

    /**
     * 增加商品addItemViews
     */
    public static void addItemViews(Context context, List<ContractDetail.ContractProduct> products,
                                    ViewGroup lay, View.OnClickListener clickListener, List<String> productNames) {
        if (Utility.isEmpty(products)) {
            return;
        }
        View view;
        LayoutInflater inflater = LayoutInflater.from(context);
        int index;
        //预付款产品列表
        for (ContractDetail.ContractProduct product : products) {
            //被删除的商品
            if ("d".equals(product.status)) {
                continue;
            }
            // index is the child count before insertion. The row goes at index - 1, and that
            // position is also stored under R.id.value. With two existing children, the first
            // product lands at 1 and the next at 2.
            index = lay.getChildCount();
            productNames.add(product.getProductName());
            view = inflater.inflate(R.layout.pref_item_a, lay, false);
            view.setTag(product);
            view.setTag(R.id.value, index - 1);
            view.setOnClickListener(clickListener);
            view.setId(R.id.custom_id);

            TextView keyView = (TextView) view.findViewById(R.id.key);
            keyView.setText(product.getProductName());

            TextView valueView = (TextView) view.findViewById(R.id.value);
            // Starts with only the unit; bindItemAndTotal and setItemText write quantity and
            // amount here.
            valueView.setText(product.getUnit());

            lay.addView(view, index - 1);
        }
    }

    /**
     * 添加购买付款记录的view
     */
    public static void addRecordView(Context context, Map<Integer, ContractDetail.Payment> paymentMap,
                                     ContractDetail.Payment payment, ViewGroup parentView,
                                     View.OnClickListener clickListener) {
        // The map key is the row's position, also stored under R.id.position, so updateRecordView
        // can find the row with getChildAt.
        int index = parentView.getChildCount() - 1;
        paymentMap.put(index, payment);
        View buyView = LayoutInflater.from(context).inflate(R.layout.pref_item_a, parentView, false);
        TextView keyView = (TextView) buyView.findViewById(R.id.key);
        // payTime needs at least ten characters, or substring throws
        // StringIndexOutOfBoundsException.
        keyView.setText(payment.payTime.substring(0, 10));

        TextView valueView = (TextView) buyView.findViewById(R.id.value);
        valueView.setText(payment.money);

        buyView.setTag(payment);
        buyView.setTag(R.id.position, index);
        buyView.setId(R.id.tag_message_id);
        buyView.setOnClickListener(clickListener);
        parentView.addView(buyView, index);
    }

    /**
     * 更新记录view
     */
    public static void updateRecordView(ViewGroup parentView, ContractDetail.Payment payment,
                                        Map<Integer, ContractDetail.Payment> paymentMap, Integer index) {
        // Expects an index created by addRecordView. The map entry, both texts and the tag are
        // overwritten, while the listener and id stay.
        paymentMap.put(index, payment);
        View buyView = parentView.getChildAt(index);
        TextView keyView = (TextView) buyView.findViewById(R.id.key);
        keyView.setText(payment.payTime.substring(0, 10));

        TextView valueView = (TextView) buyView.findViewById(R.id.value);
        valueView.setText(payment.money);
        buyView.setTag(payment);
    }
}
