/*
 * Shows a price quote: an optional total plus one row per product with price, quantity and amount.
 * The quote is parsed from the "text" argument. onCreate reads the argument and onViewCreated
 * binds the views, hiding the total. onActivityCreated parses the argument with
 * ContractDetail.parse and calls showPredict, or finishes the screen when the argument is empty or
 * unparsable. Before each refill, rows already in productList are moved into recycledRows by
 * popFragment and reused in place of fresh inflations.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

public class ProjectMoneyPredictFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Raw quote string, read in onCreate before any view exists.
     */
    private String textArg;

    private TextView totalMoney;
    private View totalMoneyItem;
    private LinearLayout productList;
    /**
     * Pool of detached product rows, created on first use. Rows are taken from the front, so they
     * come back in their old display order.
     */
    private ArrayList<View> recycledRows;

    /**
     * The total row appears only for a non-null amount, rendered with String.valueOf, so 1500.0
     * shows as "1500.0". A null or empty product list returns before the rows are touched, leaving
     * any existing rows on screen.
     */
    private void showPredict(ContractDetail detail) {
        List<ContractDetail.ContractProduct> products = detail.getProducts();
        Double totalAmount = detail.getTotalAmount();

        if (totalAmount == null) {
            totalMoneyItem.setVisibility(View.GONE);
        } else {
            totalMoneyItem.setVisibility(View.VISIBLE);
            totalMoney.setText(String.valueOf(totalAmount));
        }

        if (products == null || products.isEmpty()) {
            return;
        }

        addPriceRows(products);
    }

    private void addPriceRows(List<ContractDetail.ContractProduct> products) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout container = productList;

        if (container == null) {
            return;
        }

        // The container is emptied first so repeated calls do not stack duplicate rows. The
        // removed rows feed the loop below. For example, with 3 old rows and 2 products, 2 rows
        // are reused and 1 stays in the pool.
        popFragment();

        for (ContractDetail.ContractProduct p : products) {
            View row;
            if (recycledRows != null && !recycledRows.isEmpty()) {
                row = recycledRows.remove(0);
            } else {
                // Inflated without attaching, because the next line adds the row explicitly.
                row = inflater.inflate(R.layout.amount_count_value_item, container, false);
            }
            container.addView(row);
            TextView title = (TextView) row.findViewById(R.id.section_title);
            TextView crmContractPrice = (TextView) row.findViewById(R.id.crm_contract_price);
            TextView crmContractNum = (TextView) row.findViewById(R.id.crm_contract_num);
            TextView crmContractAmount = (TextView) row.findViewById(R.id.crm_contract_amount);

            title.setText(p.getProductName());
            // A null price, quantity or amount shows as an empty string. Otherwise the number's
            // String.valueOf text is shown.
            crmContractPrice.setText(String.valueOf(p.getPrice() == null ? "" : p.getPrice()));
            crmContractNum.setText(String.valueOf(p.getNum() == null ? "" : p.getNum()));
            crmContractAmount.setText(String.valueOf(p.getAmount() == null ? "" : p.getAmount()));
        }
    }

    // Moves all rows out of the list so they can be reused
    private void popFragment() {
        LinearLayout container = productList;
        if (container == null) {
            return;
        }
        // Index 0 is always removed, so the remaining children shift down and the loop ends when
        // none are left.
        while (container.getChildCount() > 0) {
            View v = container.getChildAt(0);
            container.removeViewAt(0);
            if (recycledRows == null) {
                recycledRows = new ArrayList<>();
            }
            recycledRows.add(v);
        }
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.project_money_predict, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The screen has nothing to show without a quote, so it closes.
        if (StringUtils.isEmpty(textArg)) {
            finishCurrent();
            return;
        }

        ContractDetail detail = ContractDetail.parse(textArg);
        if (detail == null) {
            finishCurrent();
            return;
        }
        showPredict(detail);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textArg = getArguments().getString("text");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.quoted_price_scheme);
        productList = (LinearLayout) view.findViewById(R.id.product_list);
        totalMoney = (TextView) view.findViewById(R.id.crm_total_money);
        totalMoneyItem = view.findViewById(R.id.crm_total_money_item);
        // Stays hidden until showPredict finds a non-null total.
        totalMoneyItem.setVisibility(View.GONE);
    }
}
