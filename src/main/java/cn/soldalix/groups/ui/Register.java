package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.RegisterInputInfoFragment;

/**
 * 注册
 * 
 */
public class Register extends MGBaseFragmentActivity {

	/**
	 * 构建启动本Activity的Intent
	 * 
	 * @param context 上下文
	 * @return 新的{@link Intent}实例
	 */
	public static Intent createIntent(Context context) {
		return new Intent(context, Register.class);
	}

	/**
	 * 获取注册Fragment
	 * 
	 * @param intent 启动Activity的Intent
	 * @return 注册Fragment
	 */
	public static RegisterInputInfoFragment getRegisterFragment(Intent intent) {
		return getFragmentFromIntent(RegisterInputInfoFragment.class, intent);
	}

	@Override
	protected Fragment createDefaultFragment() {
		// The fragment comes from the launch intent. createIntent puts no extras on that intent.
		return getRegisterFragment(getIntent());
	}

	/**
	 * 是否是非Fragment宿主Activity
	 * 
	 * @return {@code true} 不使用Fragment-Host, {@code false} 使用Fragment-Host
	 */
	@Override
	protected boolean isNotFragmentHost() {
		// Always true, so Register never runs as a fragment host.
		return true;
	}
}
