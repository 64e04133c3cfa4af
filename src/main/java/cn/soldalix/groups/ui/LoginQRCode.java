/*
 * Hosts the QR-code login page. The intent from createIntent carries no extras, and
 * createDefaultFragment builds a LoginQRCodeFragment from the launching intent through
 * getFragmentFromIntent.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.LoginQRCodeFragment;

/**
 * 二维码登录页面
 */

public class LoginQRCode extends MGBaseFragmentActivity {



    public static Intent createIntent(Context context) {
        return new Intent(context, LoginQRCode.class);
    }

    @Override
    protected boolean isNotFragmentHost() {
        return true;
    }

    /** 从Intent得到Fragment */
    public static LoginQRCodeFragment fragmentFromIntent(Intent intent) {
        return getFragmentFromIntent(LoginQRCodeFragment.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return fragmentFromIntent(getIntent());
    }
}
