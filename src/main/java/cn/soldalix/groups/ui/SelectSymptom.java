/*
 * Builds launch intents for choosing symptoms and creates the symptom fragment from the launching
 * intent. createIntent fixes category_type to "17" and select_mode to 2, and stores the title, the
 * group number and any preselected ids. setRemark, setAttendance, setData and setExtraLeave add
 * optional extras to that intent before it starts.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectSymptomFragment;

import java.util.ArrayList;

/**
 * 选择症状
 * 
 */
public class SelectSymptom extends MGBaseFragmentActivity {

	/**
	 * 构建启动本Activity的Intent
	 * 
	 * @param context 上下文
	 * @param selectId 默认的一项id列表
	 * @return 新的{@link Intent}实例
	 */
	public static Intent createIntent(Context context, ArrayList<String> selectId, String groupNumber,String storeName) {
		Intent intent = new Intent(context, SelectSymptom.class);
		// A null or empty list is left out, so selected_ids_in is absent rather than empty.
		if (selectId != null && !selectId.isEmpty()) {
			intent.putExtra("selected_ids_in", selectId);
		}
		// category_type is always "17" for intents built here; createIntent offers no parameter to
		// change it.
		intent.putExtra("category_type", "17");
		intent.putExtra("title", storeName);
		intent.putExtra("select_mode", 2);
		intent.putExtra("group_number", groupNumber);
		return intent;
	}

	public static void setRemark(Intent intent, String remark) {
		intent.putExtra("remark", remark);
	}

	public static void setAttendance(Intent intent, boolean value) {
		intent.putExtra("pAttendance", value);
	}

	/**
	 * 设置数据
	 * @param intent
	 * @param data
	 */
	public static void setData(Intent intent, String data) {
		intent.putExtra("data", data);
	}

	public static void setExtraLeave(Intent intent, boolean value) {
		intent.putExtra("extra_leave", value);
	}

	/**
	 * 获取症状Fragment
	 * 
	 * @param intent 启动Activity的Intent
	 * @return 症状Fragment
	 */
	public static SelectSymptomFragment getSymptomFragment(Intent intent) {
		return getFragmentFromIntent(SelectSymptomFragment.class, intent);
	}

	@Override
	protected Fragment createDefaultFragment() {
		return getSymptomFragment(getIntent());
	}
}
