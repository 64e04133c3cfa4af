/*
 * Takes a product passed as JSON in the "text" argument, shows it in an AmountCountView for
 * editing, and returns a result to the caller. onCreate stores the raw JSON, and onViewCreated
 * parses it, fills the price field and binds the view's text watchers. The confirm button sends
 * back the view's product as JSON under "text". The footer sends back only the product name under
 * "type". The back button defers to the activity's back handling, and the soft keyboard is hidden
 * when the fragment is destroyed.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AmountCountView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("CountAmountFragment")
public class CountAmountFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Raw JSON from the arguments; it is kept until onViewCreated because parsing and view setup
     * both happen there.
     */
    private String productJson;
    private AmountCountView amountView;
    private ContractDetail.ContractProduct productInfo;

    /**
     * Serializes whatever product AmountCountView reports, using the same Gson instance that
     * parsed the input, so the "text" result has the same JSON shape as the argument.
     */
    private void popFragment() {
        ContractDetail.ContractProduct product = amountView.getProductInfo();
        Intent data = new Intent();
        data.putExtra("text", GsonUtil.getGson().toJson(product));
        setResultAndFinish(data);
    }
    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.count_amount, container, false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            popFragment();
        } else if (id == R.id.footer) {
            // This result uses the "type" extra and carries only the product name, not the JSON
            // under "text".
            Intent data = new Intent();
            data.putExtra("type", productInfo.getProductName());
            setResultAndFinish(data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        productJson = args.getString("text");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        amountView = (AmountCountView) view.findViewById(R.id.count_view);
        productInfo = GsonUtil.getGson().fromJson(productJson, ContractDetail.ContractProduct.class);
        // Gson yields null for a null or empty source, for example a missing "text" argument, so
        // the fragment closes before any view wiring is done.
        if (null == productInfo) {
            finishCurrent();
            return;
        }
        UIAction.setTitleText(this, productInfo.getProductName());
        EditText priceText = amountView.getPriceView();
        Double price = productInfo.getPrice();
        if (null != price) {
            priceText.setText(price.toString());
            // Puts the cursor after the last character; for example, a price of 12.5 becomes
            // "12.5" with the selection at 4.
            priceText.setSelection(price.toString().length());
        }
        // Watchers are bound only after the initial price text is set, so that setText cannot
        // trigger them.
        amountView.setProduct(productInfo);
        amountView.bindTextWatchers();
        amountView.setVisibility(View.VISIBLE);
        view.findViewById(R.id.footer).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KeyboardUtils.hideSoftInput(getActivity(), amountView);
    }
}
