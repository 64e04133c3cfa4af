/*
 * Builds launch intents for picking practice items within a chapter and creates the list fragment
 * from the launching intent. createIntent records the chapter, the group number and any
 * preselected ids. setType and setIsMySelf add further extras to that intent before it starts.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectPraxisListFragment;

import java.util.ArrayList;

public class SelectPraxisList extends MGBaseFragmentActivity {


	/**
	 * 构建启动本Activity的Intent
	 *
	 * @param context 上下文
	 * @param chapterId 章或节ID
	 * @param chapterName 章或节的名称
	 * @param selectIds 已选择的id
	 * @return 新的{@link Intent}实例
	 */
	public static Intent createIntent(Context context, String chapterId, String chapterName, String groupNumber, ArrayList<String> selectIds) {
		Intent intent = new Intent(context, SelectPraxisList.class);
		intent.putExtra("chapter_id", chapterId);
		intent.putExtra("chapter_name", chapterName);
		intent.putExtra("group_number", groupNumber);
		// A null or empty selection is skipped, leaving selected_ids_in unset instead of empty.
		if (selectIds != null && !selectIds.isEmpty()) {
			intent.putExtra("selected_ids_in", selectIds);
		}
		return intent;
	}

	public static void setType(Intent intent, String type) {
		intent.putExtra("type", type);
	}

	/**
	 * Uses the upper-case key IS_MY_SELF, unlike the lower-case keys elsewhere in this class, so
	 * anything reading it must match that spelling.
	 */
	public static void setIsMySelf(Intent intent, boolean isMySelf) {
		intent.putExtra("IS_MY_SELF", isMySelf);
	}

	/**
	 * 获取练习列表Fragment
	 *
	 * @param intent 启动Activity的Intent
	 * @return 练习列表Fragment
	 */
	public static SelectPraxisListFragment getPraxisFragment(Intent intent) {
		return getFragmentFromIntent(SelectPraxisListFragment.class, intent);
	}


	@Override
	protected Fragment createDefaultFragment() {
		return getPraxisFragment(getIntent());
	}
}
