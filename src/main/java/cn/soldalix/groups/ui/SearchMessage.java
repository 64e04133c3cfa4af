package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;

/**
 * 搜索信息
 * 
 */
public class SearchMessage extends MGBaseFragmentActivity{

	/**
	 * 构建启动本Activity的Intent
	 * 
	 * @param context 上下文
	 * @return 新的{@link Intent}实例
	 */
	public static Intent createIntent(Context context) {
		// With CLEAR_TOP, if a SearchMessage is already in the task, the activities above it are
		// removed instead of a second copy being stacked on top.
		return new Intent(context, SearchMessage.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/**
	 * 构建启动本Activity的Intent
	 *
	 * @param context 上下文
	 * @return 新的{@link Intent}实例
	 */
	public static Intent createIntentWithOptions(Context context,SearchMessageFragment.SearchOptions options) {
		// options is serialized with toJson59 into "options". A null options throws here.
		return new Intent(context, SearchMessage.class).putExtra("options", options.toJson59()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/**
	 * 构建启动本Activity的Intent
	 *
	 * @param context 上下文
	 * @return 新的{@link Intent}实例
	 */
	public static Intent createIntentWithOptionsFlags(Context context,SearchMessageFragment.SearchOptions options,int flag) {
		// Only the caller's flag is added. CLEAR_TOP is not implied.
		return new Intent(context, SearchMessage.class).putExtra("options", options.toJson59()).addFlags(flag);
	}

	/**
	 * 构建启动本Activity的Intent
	 *
	 * @param context 上下文
	 * @return 新的{@link Intent}实例
	 */
	public static Intent createOptionsIntent(Context context,SearchMessageFragment.SearchOptions options) {
		// No launch flags are added.
		return new Intent(context, SearchMessage.class).putExtra("options", options.toJson59());
	}


	/**
	 * 获取搜索Fragment
	 * 
	 * @param intent 启动Activity的Intent
	 * @return 搜索Fragment
	 */
	public static SearchMessageFragment getSearchFragment(Intent intent) {
		return getFragmentFromIntent(SearchMessageFragment.class, intent);
	}

	/**
	 * 是否是非Fragment宿主Activity
	 * 
	 * @return {@code true} 不使用Fragment-Host, {@code false} 使用Fragment-Host
	 */
	@Override
	protected boolean isNotFragmentHost() {
		// Host mode follows a global flag that is read on every call.
		return UserInfo.isDefaultFlagEnabled();
	}

	@Override
	protected Fragment createDefaultFragment() {
		return getSearchFragment(getIntent());
	}
}
