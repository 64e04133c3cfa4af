/*
 * Activity that shows one order's details in an OrderDetailFragment made from its intent, with the
 * order id passed as order_id. The fragment sits in content_frame under the tag "OrderDetail", and
 * activity results are forwarded to it.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.OrderDetailFragment;

public class OrderDetail extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, String orderId) {
        Intent intent = new Intent(context, OrderDetail.class);
        intent.putExtra("order_id", orderId);
        return intent;
    }

    @Override
    protected Fragment createDefaultFragment() {
        // null while a restored "OrderDetail" fragment exists, so the base class keeps it too.
        if (getSupportFragmentManager().findFragmentByTag("OrderDetail") != null) {
            return null;
        }
        return getFragmentFromIntent(OrderDetailFragment.class, getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Looks up the fragment by its tag and forwards the result only if it is present and
        // added; otherwise the result goes no further than the base class.
        OrderDetailFragment fragment = (OrderDetailFragment) getSupportFragmentManager().findFragmentByTag("OrderDetail");
        if (fragment != null && fragment.isAdded()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // On first creation, replaces the frame content with the fragment tagged "OrderDetail",
        // which onActivityResult uses to find it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, createDefaultFragment(), "OrderDetail").commit();
        }
    }
}
