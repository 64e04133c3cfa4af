/*
 * Hosts the forgotten-password flow, which opens on InputPictureVerifyCodeFragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.InputPictureVerifyCodeFragment;

/**
 * 忘记密码界面
 */
public class ForgetPwd extends MGBaseFragmentActivity {
    public static Intent newIntent(Context context) {
        return new Intent(context,ForgetPwd.class);
    }

    /**
     * The intent is not read. The fragment always gets 1 and the forget_pwd_title string resolved
     * from the given context.
     */
    public static InputPictureVerifyCodeFragment buildFragment(Context context, Intent intent) {
        return InputPictureVerifyCodeFragment.newInstance(1,context.getString(R.string.forget_pwd_title));
    }

    /**
     * Returns true to the base-class isNotFragmentHost hook, whose effect is decided in
     * MGBaseFragmentActivity.
     */
    @Override
    protected boolean isNotFragmentHost() {
        return true;
    }

    @Override
    protected Fragment createDefaultFragment() {
        return buildFragment(this, getIntent());
    }
}
