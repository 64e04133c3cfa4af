package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ChangePwdFragment;

/**
 * 修改密码, shown by {@link ChangePwdFragment}.
 */
public class ChangePwd extends MGBaseFragmentActivity {

    /**
     * Changing the password of the signed-in account; the old password is asked for.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, ChangePwd.class);
    }

    /**
     * Setting the first password after a login that returned a token.
     */
    public static Intent newIntent(Context context, String accountName, String oldPwd, String token) {
        return newIntent(context)
                .putExtra("account_name", accountName)
                .putExtra("old_pwd", oldPwd)
                .putExtra("token", token);
    }

    public static ChangePwdFragment getFragment(Intent intent) {
        return getFragmentFromIntent(ChangePwdFragment.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return getFragment(getIntent());
    }
}
