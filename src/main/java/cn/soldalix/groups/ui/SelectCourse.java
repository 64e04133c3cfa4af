/*
 * Builds launch intents for the course selection screen and creates its fragment by passing the
 * launching intent to getFragmentFromIntent. createIntent wraps a single id in a one-item list.
 * createListIntent passes a caller's list through and sets select_mode to 2. Both store the group
 * number, and setHomeworkMode adds the pHomework flag to an intent made by either, before it
 * starts.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectCourseFragment;
import cn.soldalix.groups.utils.StringUtil;

import java.util.ArrayList;

/**
 * 选择课程
 * 
 */
public class SelectCourse extends MGBaseFragmentActivity {

	/**
	 * 构建启动本Activity的Intent
	 * 
	 * @param context 上下文
	 * @param selectId 选中对象
	 * @return 新的{@link Intent}实例
	 */
	public static Intent createIntent(Context context, String selectId, String groupNumber,String title) {
		Intent intent = new Intent(context, SelectCourse.class);
		// When StringUtil.isEmpty reports the id empty, selected_ids_in is left unset rather than
		// holding a list with a blank entry.
		if (!StringUtil.isEmpty(selectId)) {
			ArrayList<String> selectedIds = new ArrayList<String>();
			selectedIds.add(selectId);
			intent.putExtra("selected_ids_in", selectedIds);
		}
		// The title goes under category_name here, while createListIntent stores its name under
		// title, so the two intents carry different keys.
		intent.putExtra("category_name", title);
		intent.putExtra("group_number", groupNumber);
		return intent;
	}


	/**
	 * 构建启动本Activity的Intent
	 *
	 * @param context 上下文
	 * @param selectId 选中对象id
	 * @return 新的{@link Intent}实例
	 */
	public static Intent createListIntent(Context context, ArrayList<String> selectId, String groupNumber,String storeName) {
		Intent intent = new Intent(context, SelectCourse.class);
		// A null or empty list is not stored, so selected_ids_in is absent rather than empty.
		if (selectId != null && !selectId.isEmpty()) {
			intent.putExtra("selected_ids_in", selectId);
		}
		intent.putExtra("title", storeName);
		intent.putExtra("select_mode", 2);
		intent.putExtra("group_number", groupNumber);
		return intent;
	}

	/**
	 * 作业处理逻辑
	 * @param intent
	 */
	public static void setHomeworkMode(Intent intent) {
		intent.putExtra("pHomework", true);
	}

	/**
	 * 获取课程Fragment
	 * 
	 * @param intent 启动Activity的Intent
	 * @return 课程Fragment
	 */
	public static SelectCourseFragment getCourseFragment(Intent intent) {
		return getFragmentFromIntent(SelectCourseFragment.class, intent);
	}

 
	@Override
	protected Fragment createDefaultFragment() {
		return getCourseFragment(getIntent());
	}
}
