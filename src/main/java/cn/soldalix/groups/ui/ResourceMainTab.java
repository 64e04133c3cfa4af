package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CourseCategoryFragment;

import java.util.ArrayList;

/**
 * 
 * 课程资源库
 * */
public class ResourceMainTab extends MGBaseFragmentActivity{

	/**
	 * 构建启动本Activity的Intent
	 * 
	 * @param context 上下文
	 * @param resourceName 资源model
	 * @param resourceModel 消息类型
	 * @param groupType 群组类型
	 * @return Intent
	 */
	public static Intent createIntent(Context context, String resourceName, String resourceModel, String groupType)
	{
		Intent intent = new Intent(context, ResourceMainTab.class);
		// The second argument is stored under "resource_model" and the third under "message_type",
		// whatever their names suggest.
		intent.putExtra("resource_model", resourceName);
		intent.putExtra("message_type", resourceModel);
		intent.putExtra("group_type", groupType);
        intent.putExtra("group_type", groupType);
		return intent;
	}

	/**
	 * 构建启动本Activity的Intent
	 * 
	 * @param context 上下文
	 * @param resourceName 资源model
	 * @param resourceModel 消息类型
	 * @param groupType 群组类型
	 * @return Intent
	 */
	public static Intent createCourseIntent(Context context, String resourceName, String resourceModel, String groupType, String courseType, String courseNumber, String courseName)
	{
		Intent intent = new Intent(context, ResourceMainTab.class);
		intent.putExtra("resource_model", resourceName);
		// Uses the same key mapping as createIntent, plus the three course extras.
		intent.putExtra("message_type", resourceModel);
		intent.putExtra("group_type", groupType);
		intent.putExtra("course_type", courseType);
		intent.putExtra("course_number", courseNumber);
		intent.putExtra("course_name", courseName);
		return intent;
	}

	/**
	 * 设置群组id
	 * 
	 * @param intent 启动Activity的Intent
	 * @param groupNumber 群组ID
	 */
	public static void setGroupNumber(Intent intent, String groupNumber)
	{
		intent.putExtra("group_number", groupNumber);
	}

	/**
	 * @param intent
	 * @param versionId
	 * @param subjectId
	 * @param subTitle
	 */
	public static void setVersionAndSubject(Intent intent, String versionId, String subjectId, String subTitle)
	{
		intent.putExtra("version_id", versionId);
		intent.putExtra("subject_id", subjectId);
		intent.putExtra("sub_title", subTitle);
	}
	
	/**
	 * 设置群信息
	 * 
	 * @param intent 启动Activity的Intent
	 */
	public static void setGroupInfo(Intent intent, String groupId, String groupNumber, String groupName, String classfiy, String msgType) {
		intent.putExtra("group_id", groupId);
		intent.putExtra("group_name", groupName);
		// Overwrites "group_number", "group_type" and "message_type" written by either create
		// method. The last setter called wins.
		intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", classfiy);
        intent.putExtra("message_type", msgType);
	}

	/**
	 * 设置已选择的id
	 * 
	 * @param intent 启动Activity的Intent
	 * @param selectedIds 已选择的id
	 * @see #getFragmentFromIntent(Class, android.content.Intent)
	 */
	public static void setSelectedIds(Intent intent, ArrayList<String> selectedIds) {
		// A null or empty list leaves "selected_ids_in" absent rather than storing an empty list.
		if (selectedIds != null && !selectedIds.isEmpty()) {
			intent.putExtra("selected_ids_in", selectedIds);
		}
	}

	/**
	 * 设置班级信息
	 *
	 * @param intent 启动Activity的Intent
	 * @param names 学校名和班级名
	 */
	public static void setClassInfo(Intent intent, String classNumber, String schoolId, String names) {
		intent.putExtra("class_number", classNumber);
		intent.putExtra("school_id", schoolId);
		intent.putExtra("class_names", names);
	}

	public static void setSelected(Intent intent, boolean isSelected)
	{
		intent.putExtra("is_selected", isSelected);
	}

	public static void setResourceModel(Intent intent ,String resourceModel)
	{
		// Replaces whatever createIntent stored under "resource_model".
		intent.putExtra("resource_model", resourceModel);
	}

	public static void setSelectPpt(Intent intent, boolean isSelected)
	{
		// The key is spelled "is_selcet_ppt". Readers must use that exact spelling.
		intent.putExtra("is_selcet_ppt", isSelected);
	}
	
	public static CourseCategoryFragment getMainFragment(Intent intent) {
	  return getFragmentFromIntent(CourseCategoryFragment.class, intent);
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

	/**
	 * 设置media类型
	 *
	 * @param intent 启动Activity的Intent
	 * @param type media类型
	 */
	public static void setMediaType(Intent intent, String type) {
		intent.putExtra("media_type", type);
	}
	
    @Override
    protected Fragment createDefaultFragment() {
    	return getMainFragment(getIntent());
    }
    
    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK with an intent that has no extras, so the caller gets OK
        // on back as well.
        setResult(RESULT_OK, new Intent());
        this.finish();
        super.onBackPressed();
    }
}
