package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.BaseSearchLocationFragment;

/**
 * 选择位置: locates the device and lets the user pick a place nearby with
 * {@link BaseSearchLocationFragment}. The picked place comes back as the result (longitude,
 * latitude, address, name). Callers may add "title" and "extra_support_search".
 */
public class BaseSearchLocation extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, BaseSearchLocation.class);
    }

    public static Intent createIntent(Context context) {
        return newIntent(context);
    }

    public static BaseSearchLocationFragment getFragment(Intent intent) {
        return getFragmentFromIntent(BaseSearchLocationFragment.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return getFragment(getIntent());
    }
}
