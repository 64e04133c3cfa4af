/*
 * Shows a confirmation screen after a payment succeeds, naming who was paid and the amount.
 * newIntent packs the user name and the amount as extras, and onCreate reads them back from the
 * fragment arguments under the same keys. onViewCreated then binds the views and shows a success
 * toast, and onActivityCreated fills the texts. That order matters, because the text views and
 * both strings must be set before onActivityCreated formats them. Pressing the confirm button
 * returns an empty result and closes the screen.
 */
package app.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;

@FragmentName("PaySuccessFragment")
public class PaySuccessFragment extends TitleBarFragment {

    public static final Intent newIntent(Context context, String userName, String money) {
        Intent intent = newNormalIntent(context, PaySuccessFragment.class);
        intent.putExtra("userName", userName);
        // The amount travels under the "remark" key and is read back into the remark field in
        // onCreate, so both sides must use the same key.
        intent.putExtra("remark", money);
        return intent;
    }

    protected Button confirmButton;

    protected TextView payObjText;

    protected TextView priceText;
    private String remark;
    private String userName;

    private void initViews(final View v) {
        ImageView imageView = (ImageView)v.findViewById(R.id.icon);
        priceText = (TextView) v.findViewById(R.id.price);
        payObjText = (TextView) v.findViewById(R.id.pay_obj);
        confirmButton = (Button) v.findViewById(R.id.button);
        // The fragment itself is the click listener, and onClick tells the confirm button apart
        // from title-bar clicks by view id.
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        payObjText.setText(getString(R.string.payment_obj, userName));
        priceText.setText(getString(R.string.food_unpaid_price_fmt, StringUtil.safeText(remark)));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button) {
            // An empty Intent is the result, so the caller learns only that the screen was
            // confirmed and gets no data back.
            setResultAndFinish(new Intent());
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        userName = args.getString("userName");
        remark = args.getString("remark");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        showShortToast2(R.string.payment_pay_success);
    }

    @Override
    protected int popFragment() {
        return R.layout.pay_success_fragment;
    }

}
