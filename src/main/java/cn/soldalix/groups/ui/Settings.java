/*
 * Hosts the settings fragment, which is created from the launching intent. An optional
 * check_update flag is added through setCheckUpdate before that intent starts.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SettingsFragment;
import cn.soldalix.groups.utils.UIAction;

/**
 * 设置
 * 
 */
public class Settings extends MGBaseFragmentActivity {

	/**
	 * 构建启动本Activity的Intent
	 * 
	 * @param context 上下文
	 * @return 新的{@link Intent}实例
	 */
	public static Intent createIntent(Context context) {
		return new Intent(context, Settings.class);
	}

	/**
	 * 设置是否检查更新
	 * 
	 * @param intent 启动Activity的Intent
	 * @param check 是否检查更新
	 */
	public static void setCheckUpdate(Intent intent, boolean check) {
		intent.putExtra("check_update", check);
	}

	/**
	 * 获取设置Fragment
	 * 
	 * @param intent 启动Activity的Intent
	 * @return 设置Fragment
	 */
	public static SettingsFragment getSettingsFragment(Intent intent) {
		return getFragmentFromIntent(SettingsFragment.class, intent);
	}

	@Override
	protected Fragment createDefaultFragment() {
		return getSettingsFragment(getIntent());
	}

	@Override
	public void onBackPressed() {
		// When UIAction.isLandscape reports landscape, super is skipped, so back presses are
		// ignored and the screen stays open.
		if (!UIAction.isLandscape(this)) {
			super.onBackPressed();
		}
	}
}
