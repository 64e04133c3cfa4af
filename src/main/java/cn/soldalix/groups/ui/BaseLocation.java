package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.BaseLocationFragment;

/**
 * 地理位置: shows a position on the map with {@link BaseLocationFragment}.
 */
public class BaseLocation extends MGBaseFragmentActivity {

    /**
     * Shows the given position only; the device is not located.
     */
    public static Intent createIntent(Context context, double longitude, double latitude, String address) {
        return new Intent(context, BaseLocation.class)
                .putExtra("longitude", longitude)
                .putExtra("latitude", latitude)
                .putExtra("address", address)
                .putExtra("need_locate", false);
    }

    public static BaseLocationFragment getFragment(Intent intent) {
        return getFragmentFromIntent(BaseLocationFragment.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return getFragment(getIntent());
    }
}
