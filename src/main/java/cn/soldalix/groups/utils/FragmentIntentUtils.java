package cn.soldalix.groups.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.NormalActivity;

/**
 * Intents that show a fragment screen.
 */
public class FragmentIntentUtils {

    public static Intent newIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return NormalActivity.createIntent(context, fragmentClass);
    }
}
