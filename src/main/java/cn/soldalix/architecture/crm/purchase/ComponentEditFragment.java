/*
 * Edits the price and count of one contract product that arrives as JSON, and returns the updated
 * product as JSON. createIntent injects the JSON, which is autowired into mProductInfoJson under
 * "json". onViewCreated builds two input rows, price then count. onActivityCreated then parses the
 * product and fills those rows, so it relies on the views already existing. Pressing the right
 * title button checks both fields, recomputes the amount and finishes with the product serialized
 * under "json".
 */
package cn.soldalix.architecture.crm.purchase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

@FragmentName("ComponentEditFragment")
public class ComponentEditFragment extends TitleBarFragment {
    /**
     * Filled from the argument createIntent injects. When it is empty, nothing is parsed and
     * product stays null.
     */
    @SimpleAutowire("json")
    String mProductInfoJson;
    /**
     * Parsed from mProductInfoJson. Its count, price and amount are changed on save and sent back
     * whole, so fields this screen does not edit keep their values.
     */
    ContractDetail.ContractProduct product;
    public static Intent createIntent(Context context, String productJson) {
        Intent intent = newNormalIntent(context, ComponentEditFragment.class);
        ArgumentInjector.injectIntent(intent, ComponentEditFragment.class, productJson);
        return intent;
    }

    @Override
    protected int popFragment() {
        return R.layout.component_edit_fragment;
    }

    private LinearLayout productList;
    private EditText countInput;
    private EditText priceInput;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no JSON the inputs stay blank.
        if (StringUtil.isEmpty(mProductInfoJson)) {
            return;
        }
        product = GsonUtil.getGson().fromJson(mProductInfoJson, ContractDetail.ContractProduct.class);
        // A null price or count shows as an empty field, not the text "null".
        priceInput.setText(product.getPrice() == null ? "" : String.valueOf(product.getPrice()));
        countInput.setText(product.getNum() != null ? String.valueOf(product.getNum()) : "");
        showShortToast(product.getName());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the title bar's right button, set to the OK icon in onViewCreated, saves. Other
        // clicks go to the base class.
        if (id == R.id.title_right_img_btn) {
            String countInput = this.countInput.getText().toString();
            String priceInput = this.priceInput.getText().toString();
            int hint_res_id = 0;
            // Count is checked before price, so if both are empty the hint names the count. Only
            // one hint is shown per press.
            if (StringUtil.isEmpty(countInput)) {
                hint_res_id = R.string.crm_contract_num;
            } else if (StringUtil.isEmpty(priceInput)) {
                hint_res_id = R.string.crm_contract_price;
            } else {
                //save
                product.setNum(Integer.valueOf(countInput));
                product.setPrice(Double.valueOf(priceInput));
                // The amount is always recomputed from the entered values. For example, count 3
                // and price 2.5 give amount 7.5.
                product.setAmount(product.getNum() * product.getPrice());
                Intent intent = new Intent();
                String productJson = GsonUtil.getGson().toJson(product);
                // The caller reads the edited product back from this "json" extra.
                intent.putExtra("json", productJson);
                setResultAndFinish(intent);
                return;
            }
            // The missing field's label resource is passed as the argument to the generic "please
            // input" hint.
            showShortToast(getStringWithArg(R.string.hint_input_what, hint_res_id));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        productList = (LinearLayout) findViewInRoot(R.id.edit_list);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        LayoutInflater inflate = LayoutInflater.from(getActivity());


        // The price row is added first, so it appears above the count row.
        View stock = inflate.inflate(R.layout.product_edit_item, productList, false);
        TextView stockHint = (TextView) stock.findViewById(R.id.product_name);
        TextView unit = (TextView) stock.findViewById(R.id.unit);
        unit.setText(R.string.unit_money);
        stockHint.setText(R.string.crm_contract_price);
        priceInput = (EditText) stock.findViewById(R.id.number);
        // Price accepts a decimal point, which suits Double.valueOf on save. Count is digits only,
        // which suits Integer.valueOf.
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        priceInput.setHint(R.string.crm_contract_price);
        productList.addView(stock);

        View entering = inflate.inflate(R.layout.product_edit_item, productList, false);
        TextView et = (TextView) entering.findViewById(R.id.product_name);
        TextView unit2 = (TextView) entering.findViewById(R.id.unit);
        unit2.setText(R.string.unit_piece);
        et.setText(R.string.crm_contract_num);
        countInput = (EditText) entering.findViewById(R.id.number);
        // Count input is restricted to whole numbers.
        countInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        countInput.setHint(R.string.crm_contract_num);
        productList.addView(entering);
    }
}
