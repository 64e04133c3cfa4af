/*
 * A LinearLayout row that edits the quantity and unit price of one contract product, shows their
 * product as a total, and writes these values back into the bound ContractDetail.ContractProduct.
 * onFinishInflate must run first so the child views exist. A product is then attached with
 * bindProduct or setProduct, and bindTextWatchers makes each edit tidy its field and call
 * recalculate. recalculate updates productInfo and tells the listener. getProductInfo copies the
 * displayed total and quantity into that same shared object before handing it out.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AmountCountView extends LinearLayout {
    private EditText numEdit;

    private EditText priceEdit;

    private TextView amountView;

    private TextView titleView;

    /**
     * Set only by bindProduct, after its fields are filled, so text changes made while binding go
     * to whatever listener was set before.
     */
    private ProductChangeListener listener;

    /**
     * Mutated in place by recalculate and getProductInfo. It must be bound before any text change
     * reaches recalculate, which reads its product id.
     */
    private ContractDetail.ContractProduct productInfo;

    public AmountCountView(Context context) {
        super(context);
    }

    public AmountCountView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AmountCountView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AmountCountView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 重新计算总价
     */
    private void recalculate() {
        String num = numEdit.getText().toString().trim();
        String price = priceEdit.getText().toString().trim();
        //当有不存在的参数时总计设置为空
        if (StringUtils.isEmpty(num) || StringUtils.isEmpty(price)) {
            amountView.setText("");
            if (listener != null) {
                listener.onProductCleared(productInfo.getProductId());
            }
            return;
        }
        // BigDecimal gives an exact product whose scale is the sum of the inputs' scales, e.g. "3"
        // × "2.50" shows "7.50".
        BigDecimal n = new BigDecimal(num);
        BigDecimal p = new BigDecimal(price);
        BigDecimal amount = n.multiply(p);
        amountView.setText(String.valueOf(amount));
        productInfo.setNum(Integer.valueOf(num));
        // US symbols force a dot separator whatever the device locale. The default half-even
        // rounding keeps two places, e.g. 2.125 becomes "2.12" and is stored as 2.12.
        DecimalFormat format = new DecimalFormat("###.00", DecimalFormatSymbols.getInstance(Locale.US));
        productInfo.setPrice(Double.valueOf(Double.parseDouble(price)));
        productInfo.setAmount(Double.valueOf(Double.parseDouble(format.format(amount))));

        if (listener != null) {
            listener.onProductChanged(productInfo.getProductId(), productInfo);
        }
    }

    public void bindTextWatchers() {
        numEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Drops one leading zero unless a dot follows, so "05" becomes "5" while "0" alone
                // is kept. setText fires this watcher again on the new text, so recalculate runs
                // for both the nested and the outer call.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1
                        && !s.toString().substring(1, 2).equals(".")) {
                    s = s.toString().substring(1);
                    numEdit.setText(s);
                    // setText resets the cursor, so it is moved back to the end for continued
                    // typing.
                    numEdit.setSelection(numEdit.getText().length());
                }
                recalculate();
            }
        });
        priceEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(".")) {
                    // Cuts input to two decimals: for "1.234" the dot is at 1 and 5-1-1=3 is more
                    // than 2, so the text becomes "1.23".
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
                        priceEdit.setText(s);
                        priceEdit.setSelection(priceEdit.getText().length());
                    }
                }
                // A lone "." becomes "0." with the cursor after the dot.
                if (s.toString().trim().equals(".")) {
                    s = "0" + s;
                    priceEdit.setText(s);
                    priceEdit.setSelection(2);
                }
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1
                        && !s.toString().substring(1, 2).equals(".")) {
                    s = s.toString().substring(1);
                    priceEdit.setText(s);
                    priceEdit.setSelection(priceEdit.getText().length());
                }
                recalculate();
            }
        });
    }

    public void bindProduct(ContractDetail.ContractProduct productInfo, ProductChangeListener l) {
        if (productInfo == null) {
            return;
        }
        this.productInfo = productInfo;
        titleView.setText(StringUtils.nullToEmpty(this.productInfo.getProductName()));
        BigDecimal zero = new BigDecimal("0");
        // String.valueOf of the boxed value feeds BigDecimal, e.g. a price of 12.5 becomes "12.5".
        // A null field leaves that view's current text.
        if (productInfo.getNum() != null) {
            BigDecimal num = zero.add(new BigDecimal(String.valueOf(productInfo.getNum())));
            numEdit.setText(String.valueOf(num));
        }
        if (productInfo.getPrice() != null) {
            BigDecimal price = new BigDecimal("0").add(new BigDecimal(String.valueOf(productInfo.getPrice())));
            priceEdit.setText(String.valueOf(price));
        }
        if (productInfo.getAmount() != null) {
            BigDecimal amount = new BigDecimal("0").add(new BigDecimal(String.valueOf(productInfo.getAmount())));
            amountView.setText(String.valueOf(amount));
        }

        listener = l;
    }

    public TextView getAmountView() {
        return amountView;
    }

    public EditText getNumView() {
        return numEdit;
    }

    public EditText getPriceView() {
        return priceEdit;
    }

    public ContractDetail.ContractProduct getProductInfo() {

        // A non-empty name field wins over productName. It is then cleared, so a later call keeps
        // the copied productName.
        productInfo.setProductName(StringUtils.isEmpty(productInfo.name)?productInfo.getProductName():productInfo.name);
        // Falls back to the record's own id when no product id is set.
        if (productInfo.getProductId() == null) {
            productInfo.setProductId(productInfo.getId());
        }
        // An empty field (cleared, or never filled) counts as zero, as setProduct shows a zero empty.
        productInfo.setAmount(Double.valueOf(StringUtils.defaultIfEmpty(amountView.getText().toString(), "0")));
        // Price is not re-read here and stays as the last recalculate stored it.
        productInfo.setNum(Integer.parseInt(StringUtils.defaultIfEmpty(numEdit.getText().toString().trim(), "0")));
        productInfo.name = null;

        return productInfo;
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        numEdit = (EditText) findViewById(R.id.crm_contract_num);
        priceEdit = (EditText) findViewById(R.id.crm_contract_price);
        amountView = (TextView) findViewById(R.id.crm_contract_amount);
        titleView = (TextView) findViewById(R.id.section_title);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The children stay null until onFinishInflate has run.
        if (numEdit != null) {
            numEdit.setEnabled(enabled);
        }
        if (priceEdit != null) {
            priceEdit.setEnabled(enabled);
        }
    }
    public void setProduct(ContractDetail.ContractProduct productInfo) {
        this.productInfo = productInfo;
        Integer num = this.productInfo.getNum();
        Double price = this.productInfo.getPrice();
        // "0" and "0.0" are the string forms of Integer 0 and Double 0.0. The fields are only
        // filled when both values are present and non-zero, and otherwise they are left as they
        // are.
        if(num != null && !"0".equals(String.valueOf(num)) && price!= null && !"0.0".equals(String.valueOf(price))){
            numEdit.setText(num.toString());
            priceEdit.setText(price.toString());
            numEdit.setSelection(numEdit.getText().length());
            priceEdit.setSelection(priceEdit.getText().length());
            // Called directly so the total and listener update even when no text watchers are
            // attached.
            recalculate();
        }
    }

    /**
     * onProductChanged fires when both fields hold values, and onProductCleared fires when either
     * is empty.
     */
    public interface ProductChangeListener {
        void onProductChanged(Long productId, ContractDetail.ContractProduct productInfo);

        void onProductCleared(Long productId);
    }
}
