package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.GoodsOrderFragment;

/**
 * 产品下单界面
 */
public class GoodsOrder extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context,String lastMsg) {
        Intent intent = new Intent(context, GoodsOrder.class);
        intent.putExtra("text", lastMsg);
        return intent;
    }

    @Override
    protected Fragment createDefaultFragment() {
        // null while a restored "GoodsOrder" fragment exists, so the base class keeps it too.
        if (getSupportFragmentManager().findFragmentByTag("GoodsOrder") != null) {
            return null;
        }
        return MGBaseFragmentActivity.getFragmentFromIntent(GoodsOrderFragment.class, getIntent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        FragmentManager fm = getSupportFragmentManager();
        // This uses replace only when no fragment tagged "GoodsOrder" exists. After recreation,
        // the restored fragment is kept instead of a fresh one built from the launch intent.
        if (fm.findFragmentByTag("GoodsOrder") == null)
        fm.beginTransaction().replace(R.id.content_frame,createDefaultFragment(),"GoodsOrder").commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the fragment found under the "GoodsOrder" tag. Nothing is
        // forwarded when it is missing or not attached.
        FragmentManager fm = getSupportFragmentManager();
        GoodsOrderFragment goodsOrderFragment = (GoodsOrderFragment) fm.findFragmentByTag("GoodsOrder");
        if(goodsOrderFragment != null && goodsOrderFragment.isAdded())
        goodsOrderFragment.onActivityResult(requestCode,resultCode,data);
    }
}
