package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.RecordingImageSelectFragment;
import cn.soldalix.groups.ui.fragment.SelectImagesFragment;
import cn.soldalix.groups.utils.UIAction;

/**
 * 选择图片
 * 
 */
public class SelectImages extends MGBaseFragmentActivity {

	/**
	 * 构建启动本Activity的Intent
	 * 
	 * @param context 上下文
	 * @return 新的{@link Intent}实例
     * */
	public static Intent createIntent(Context context) {
		return new Intent(context, SelectImages.class);
	}

	/**
	 * 构建启动本Activity的Intent
	 * 
	 * @param context 上下文
	 * @return 新的{@link Intent}实例
	 */
	public static Intent createIntentWithPaths(Context context, String[] filePaths) {
		// Paths are stored as a String array, so a list has to be converted first.
		return new Intent(context, SelectImages.class).putExtra("selected_paths", filePaths);
	}

	/**
	 * 设置最大选择图片的数量
	 * 
	 * @param intent 启动Activity的Intent
	 * @param imageCount 最大图片数量
	 */
	public static void setMaxCount(Intent intent, int imageCount) {
		intent.putExtra("max_count", imageCount);
	}
	/**
	 * 设置是否多选; 单选即最多选择一张图片
	 *
	 * @param intent 启动Activity的Intent
	 * @param multiSelect {@code false} 只能选择一张图片
	 */
	public static void setMultiSelect(Intent intent, boolean multiSelect) {
		if (!multiSelect) {
			setMaxCount(intent, 1);
		}
	}

	/**
	 * 设置是否显示照相按钮
	 * 
	 * @param intent 启动Activity的Intent
	 * @param captureEnabled {@code true} 显示拍摄按钮, {@code false} 不显示拍摄按钮
	 */
	public static void setCaptureEnabled(Intent intent, boolean captureEnabled) {
		intent.putExtra("capture_enabled", captureEnabled);
	}

	/**
	 * 设置图片额外数量限制
	 * 
	 * @param intent 启动Activity的Intent
	 * @param limit 图片额外数量限制
	 */
	public static void setExtraLimit(Intent intent, boolean limit) {
		// This is a boolean flag, not a count. The count itself is set by setMaxCount.
		intent.putExtra("extra_limit", limit);
	}

	/**
	 * 获取选择图片Fragment
	 * 
	 * @param intent 启动Activity的Intent
	 * @return 选择图片Fragment
	 */
	public static SelectImagesFragment getImagesFragment(Intent intent) {
		// An "action" of 1 picks RecordingImageSelectFragment. Any other value, including an
		// absent extra (read as 0), picks SelectImagesFragment.
		final int action = intent.getIntExtra("action", 0);
		Class<? extends SelectImagesFragment> cls;
		switch (action) {
			case 1:
				cls = RecordingImageSelectFragment.class;
				break;
			default:
				cls = SelectImagesFragment.class;
		}
		return getFragmentFromIntent(cls, intent);
	}

	/**
	 * 设置是否原图发送
	 *
	 * @param intent 启动Activity的Intent
	 * @param originalEnable {@code true} 显示原图按钮, {@code false} 不显示原图按钮
	 */
	public static void setOriginalEnable(Intent intent, boolean originalEnable) {
		intent.putExtra("original_enable", originalEnable);
	}

	@Override
	protected Fragment createDefaultFragment() {
		return getImagesFragment(getIntent());
	}

	@Override
	public void onBackPressed() {
		// Back does nothing in landscape.
		if (!UIAction.isLandscape(this)) {
			super.onBackPressed();
		}
	}
}
