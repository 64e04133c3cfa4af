/*
 * Shows a category list through the inherited SelectCourseFragment and handles the pick, with
 * titles, the select type and the flow all driven by the arguments read in onCreate. On a first
 * entry it opens a publish screen for the chosen category and closes itself. Otherwise it hands
 * the category back to the caller, either directly or, for status "2" items, only after a
 * SelectSymptom round trip that ends in onActivityResult. The JSON list passed in as "time_desc"
 * is parsed in onActivityCreated and used only to preselect that symptom screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectSymptom;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@FragmentName("SelectApprovalTypeFragment")
public class SelectApprovalTypeFragment extends SelectCourseFragment {

	/** 指定哪一种消息类型的审批 */
	private String messageType;


	/** 请求创建的审批类型 */
	private String appCategoryId;


	protected String groupName;
	protected String groupId;
	protected String groupNumber;
	/**
	 * Read from "is_first" and true when the argument is absent; true sends the pick to a publish
	 * screen, false returns it to the caller.
	 */
	private boolean isFirst;
	private List<CategoryResp.Category> categories;
	private CategoryResp.Category selectedCategory;
	/**
	 * Read with getInt from "text", so it is 0 when that argument is missing; 2 narrows the loaded
	 * list and any nonzero value allows the status-based paths in onItemClick.
	 */
	private Integer selectMode;
	/**
	 * JSON array of categories from the caller; it becomes categories in onActivityCreated.
	 */
	private String timeDesc;

	@Override
	protected int getAddTitleRes() {
		return R.string.add_approval_type_title;
	}

	@Override
	protected String getDeleteText() {
		return getString(R.string.edit_category_approval_del);
	}

	@Override
	protected String getCourseTitle() {
		return getString(R.string.edit_approval_category_title);
	}

	@Override
	protected String getCourseDialogTitle() {
		return getString(R.string.edit_approval_category_title);
	}

	@Override
	protected int getEmptyToastRes() {
		return R.string.edit_approval_category_toast;
	}

	@Override
	protected String getEmptyToastText() {
		return getString(R.string.edit_approval_category_toast);
	}

	@Override
	protected String getEditHint() {
		return getString(R.string.edit_approval_category_hint);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.pref_sub_list_view;
	}

	@Override
	protected String getSystemCategoryTip() {
		return getString(R.string.edit_system_category_approval_type_tip);
	}

	/**
	 * Edits the loaded list in place. When selectMode is 2 or appCategoryId passes
	 * CommCheck.isType1, every category whose flag is not "1" is removed; in any other case the
	 * list stays as loaded.
	 */
	@Override
	protected void onCategoriesLoaded(List<CategoryResp.Category> list) {
		if(Utility.isEmpty(list)) {
			return;
		}
		Iterator<CategoryResp.Category> iterator = list.iterator();
		if(2 != selectMode && !CommCheck.isType1(appCategoryId)) {
			return;
		}
		while (iterator.hasNext()) {
			CategoryResp.Category next = iterator.next();
			if(!"1".equals(next.getFlag())) {
				iterator.remove();
			}
		}
	}

	/**
	 * Maps the three known message types to the select type used by the base fragment; any other
	 * or null messageType gets "36".
	 */
	@Override
	protected String getSelectType() {
		if ("1001".equals(messageType)) {
			return "6";
		} else if ("1039".equals(messageType)) {
			return "18";
		} else if ("1148".equals(messageType)) {
			return "1148";
		}
		return "36";
	}

	/**
	 * Branches on the same message types as getSelectType, so the two stay in step when a type is
	 * added.
	 */
	@Override
	protected int getTitleRes() {
		if ("1001".equals(messageType)) {
			return R.string.approval_type_title;
		} else if ("1039".equals(messageType)) {
			return R.string.work_type_title;
		} else if ("1148".equals(messageType)) {
			return R.string.publish_hand_over_post;
		}
		return R.string.teacher_leave_type_title;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!StringUtils.isEmpty(timeDesc)) {
			categories = Utility.parseArrayList(timeDesc, CategoryResp.Category.class);
		}
	}
	/**
	 * Request 1 is the symptom screen started from onItemClick. On success its returned intent
	 * gets the selected category's JSON under "category_name" and becomes this fragment's result.
	 * The base fragment still receives every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode && data != null){
			if(requestCode == 1 && selectedCategory != null){
				data.putExtra("category_name",GsonUtil.getGson().toJson(selectedCategory));
				setResultAndFinish(data);
			}
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);

	}


	/**
	 * All fragment state comes from the arguments here, and the later callbacks rely on it.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle d = getArguments();
		isFirst = d.getBoolean("is_first", true);
		messageType = d.getString("message_type");
		groupName = d.getString("group_name");
		groupId = d.getString("group_id");
		groupNumber = d.getString("group_number");
		appCategoryId = d.getString("appCategoryId");//申请类型
		selectMode = d.getInt("text");
		timeDesc = d.getString("time_desc");
	}

	/**
	 * Rows inside the list header, rows with no category and categories without an id are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent instanceof ListView) {
			int headerViewsCount = ((ListView) parent).getHeaderViewsCount();
			if (position - headerViewsCount < 0) {
				return;
			}
		}
		selectedCategory = (CategoryResp.Category) parent.getItemAtPosition(position);
		if (selectedCategory == null){
			return;
		}

		Long id1 = selectedCategory.getId();
		if (id1 == null){
			return;
		}

		String name = selectedCategory.getName();
		// Opens a publish screen and closes this one; message type "1235" picks the work-category
		// variant of the intent.
		if (isFirst) {
			boolean workOfLeave = "1235".equals(messageType);
			startActivityAndFinish(workOfLeave ? NormalActivity.createWorkCategoryPublishIntent(getActivity(),
					groupId, groupNumber, groupName, messageType, String.valueOf(id1),
					String.valueOf(name)) : NormalActivity.createCategoryPublishIntent(getActivity(),
							groupId, groupNumber, groupName, messageType, String.valueOf(id1),
							String.valueOf(name)));
		} else {
			// The status-driven path needs a nonzero selectMode, a non-empty appCategoryId that
			// passes CommCheck.isType1, and a category with a status; every other pick is returned
			// under "text".
			if(selectMode != 0 && !StringUtils.isEmpty(appCategoryId) && CommCheck.isType1(appCategoryId)
					&& !StringUtils.isEmpty(selectedCategory.getStatus())){
				// Status "2" opens the symptom picker instead of returning; its answer comes back
				// through onActivityResult with request code 1.
				if("2".equals(selectedCategory.getStatus())){
					String temperature = getString(R.string.default_temperature);
					String code = "";
					ArrayList<String> selectedIds = null;
					// Preselection comes from the caller's categories. Every non-null id is
					// passed, the extension of the last status "2" entry replaces the default
					// temperature text, and the extension of the last status "5" entry becomes the
					// remark. Example: [{id 7, status 2, extension A}, {id 9, status 5, extension
					// B}] gives ids [7, 9], data A and remark B.
					if(!Utility.isEmpty(categories)){
						selectedIds = new ArrayList<>();
						for(CategoryResp.Category category1 : categories){
							if(category1.getId() == null){
								continue;
							}
							selectedIds.add(String.valueOf(category1.getId()));
							if("2".equals(category1.getStatus())){
								temperature = category1.getExtension();
							}
							if("5".equals(category1.getStatus())){
								code = category1.getExtension();
							}
						}
					}

					Intent temperatureIntent = SelectSymptom.createIntent(
							getActivity(),
							selectedIds,
							getGroupNumber(),
							getString(R.string.symptom_title));
					SelectSymptom.setAttendance(temperatureIntent,true);
					SelectSymptom.setData(temperatureIntent,temperature);
					SelectSymptom.setRemark(temperatureIntent,code);
					SelectSymptom.setExtraLeave(temperatureIntent,true);
					startActivityForResult(temperatureIntent,1);

				}else{
					// Other statuses return the category under "category_name", the same key that
					// the symptom path fills.
					Intent addIntent = new Intent();
					addIntent.putExtra("category_name",selectedCategory.toJson());
					setResultAndFinish(addIntent);
				}
			}else{
				// Uses the key "text" here, unlike the status paths, so the caller's extra depends
				// on the mode.
				Intent addIntent = new Intent();
				addIntent.putExtra("text",selectedCategory.toJson());
				setResultAndFinish(addIntent);
			}
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A null group name shows as an empty subtitle.
		UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
	}

}
