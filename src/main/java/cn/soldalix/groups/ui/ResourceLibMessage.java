package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CourseResourceLibMessageFragment;

/**
 * 
 * 课程资源库
 * */
public class ResourceLibMessage extends MGBaseFragmentActivity
{

	/**
	 * 构建启动本Activity的Intent
	 * 
	 * @param context 上下文
	 * @param chapterId 章或节ID
	 * @param chapterName 章或节的名称
	 * @return 新的{@link Intent}实例
	 */
	public static Intent createIntent(Context context, String chapterId, String chapterName, String type) {
		Intent intent = new Intent(context, ResourceLibMessage.class);
		intent.putExtra("chapter_id", chapterId);
		intent.putExtra("chapter_name", chapterName);
		// "type" is a String extra here. Reading it with getIntExtra would return only the
		// default.
		intent.putExtra("type", type);
		return intent;
	}

	/**
	 * 设置课程ID
	 * 
	 * @param intent 启动Activity的Intent
	 * @param courseNumber 课程ID
	 */
	public static void setCourseNumber(Intent intent, String courseNumber) {
		intent.putExtra("course_number", courseNumber);
	}

	/**
	 * 设置父目录数据信息
	 * 
	 * @param intent 启动Activity的Intent
	 * @param parentId 父目录ID
	 * @param parentType 父目录类型
	 */
	public static void setParentInfo(Intent intent, String parentId, String parentType) {
		// Both parent values are always written together. A null argument stores null under its
		// key.
		intent.putExtra("parent_id", parentId);
		intent.putExtra("parent_type", parentType);
	}

	/**
	 * 设置是否显示选中标志
	 * 
	 * @param intent 启动Activity的Intent
	 * @param isSelected 是否显示选中标志
	 */
	public static void setSelected(Intent intent, boolean isSelected) {
		// Stores a boolean. If it is never called, readers get their own default.
		intent.putExtra("is_selected", isSelected);
	}

	public static void setGroupNumber(Intent intent, String groupNumber)
	{
		// createIntent sets no group number. This is the only place this class writes
		// "group_number".
		intent.putExtra("group_number", groupNumber);
	}
	
	public static CourseResourceLibMessageFragment getLibFragment(Intent intent) {
	  return getFragmentFromIntent(CourseResourceLibMessageFragment.class, intent);
	}
	
	/**
	 * 设置组分类
	 * 
	 * @param intent 启动Activity的Intent
	 * @param groupType 组分类
	 */
	public static void setGroupType(Intent intent, String groupType) {
		intent.putExtra("group_type", groupType);
	}

	/**
	 * 设置vc类型
	 * 
	 * @param intent 启动Activity的Intent
	 * @param type vc类型
	 */
	public static void setVcType(Intent intent, String type) {
		intent.putExtra("vc_type", type);
	}
	
    @Override
    protected Fragment createDefaultFragment() {
    	return getLibFragment(getIntent());
    }
}
