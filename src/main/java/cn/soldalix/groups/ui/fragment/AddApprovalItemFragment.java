/*
 * Builds the form for creating or editing an approval form: a name field plus a list of sub-items,
 * sent through CategoryRequestManager.addApprovalForm. If the "text" argument holds a category as
 * JSON, loadCategory fills the name and the list and adds a delete button; otherwise the form
 * starts empty. Tapping a row, or the custom id button, opens the approval project screen with
 * request code 1, and onActivityResult adds, replaces or removes list entries. The title's right
 * button submits through submitCategory and the delete button calls addOption; responses with
 * request id 1311 close the screen on success.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 添加审批项
 */
@FragmentName("AddApprovalItemFragment")
public class AddApprovalItemFragment extends BaseListFragment2<CategoryResp.Category> {

	/**
	 * Assigned in onActivityCreated before loadCategory runs, which writes the existing name into
	 * it.
	 */
	private EditText nameEdit;
	/** 审批项ID */
	private Long categoryId;
	/**
	 * Backing list of the adapter, shared by loadCategory, onActivityResult and submitCategory;
	 * changes are followed by setData or notifyDataSetChanged.
	 */
	private List<CategoryResp.Category> categoryList;
	private String groupId;
	/**
	 * Row last tapped in onItemClick, kept so onActivityResult can remove or replace it.
	 */
	private CategoryResp.Category selectedCategory;

	protected boolean allowAddItems() {
		return true;
	}

	protected boolean allowDeleteItems() {
		return false;
	}

	/**
	 * Reuses the questionnaire footer's add_option button but labels it delete, so its clicks
	 * reach the add_option branch of onClick, which calls addOption. Only loadCategory calls this,
	 * so only an existing form gets the button.
	 */
	protected void addFooterButton() {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.questionnaire_footer, listView, false);
		Button deleteOption = (Button) v.findViewById(R.id.add_option);
		deleteOption.setOnClickListener(this);
		deleteOption.setText(R.string.delete);
		// The footer is passed as not selectable, so it produces no item clicks.
		listView.addFooterView(v, listView, false);
	}

	@Override
	protected String getItemTitle(CategoryResp.Category category) {
		// For sub-items, parentName holds the item's own name, copied there in loadCategory and
		// read back in submitCategory.
		return StringUtils.nullToEmpty(category.getParentName());
	}

	@Override
	protected String getItemValue(CategoryResp.Category category) {
		return StringUtils.nullToEmpty(category.getDescription());
	}

	@Override
	public void onResponse(Response response) {
		if(!isAdded()) {
			return;
		}
		// Responses with other request ids are handled by the base list fragment.
		if (response.getRequestInfo().getRequestId() != 1311) {
			super.onResponse(response);
		} else {
			dismissProgress();
			BaseResp resp = (CategoryResp) response.getData();
			// Any code other than 1, or a missing body, shows the response message and keeps the
			// screen open.
			if (resp == null || resp.getCode() != 1) {
				UIAction.showResponseMessage(this, getActivity(), response, 0);
				return;
			}
			setResultAndFinish(new Intent());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Bundle args = getArguments();
		// Arguments are read without a null check, so the fragment must be created with a bundle.
		groupId = args.getString("group_id");
		UIAction.setTitleRes(this, R.string.approval_item_add_form);
		UIAction.setRightImageButton(getView(), R.drawable.ic_ok, this);

		View attendanceName = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item_edit_text_a, listView, false);
		((TextView) attendanceName.findViewById(R.id.key)).setText(R.string.approval_item_name);
		nameEdit = (EditText) attendanceName.findViewById(R.id.value);
		nameEdit.setHint(R.string.hint_should);
		attendanceName.findViewById(R.id.arrow).setVisibility(View.GONE);
		listView.addHeaderView(attendanceName);

		View line = LayoutInflater.from(getActivity()).inflate(R.layout.list_section_item, listView, false);
		listView.addHeaderView(line);
		Utility.addCourseCategoryFooter(getActivity(), listView,this);
		// The list is bound to the adapter before loadCategory so that loading can append to the
		// same object.
		categoryList = new ArrayList<CategoryResp.Category>();
		adapter.setData(categoryList);
		loadCategory();
	}

	/**
	 * Sends a deletion of the whole form: a single category with the current id and status "d".
	 * Does nothing for a new form, whose categoryId is null.
	 */
	private void addOption() {
		if (categoryId == null) {
			return;
		}
		CategoryResp resp = new CategoryResp();
		List<CategoryResp.Category> categoryList = new ArrayList();
		CategoryResp.Category category = new CategoryResp.Category();
		category.setId(categoryId);
		category.setStatus("d");
		category.setGroupId(groupId);
		categoryList.add(category);
		resp.approveFroms = categoryList;

		hideSoftInput();
		showProgressDialog(R.string.submitting_data, false);
		new CategoryRequestManager(getActivity().getApplicationContext()).addApprovalForm(groupId, getCurrentUserId(), resp,
				new WeakRefResponseListener(this));
	}

	/**
	 * Missing or unparsable "text" leaves the form empty, which is the create mode.
	 */
	private void loadCategory() {
		final Bundle args = getArguments();
		String text = args.getString("text");
		if (StringUtils.isEmpty(text)) {
			return;
		}
		CategoryResp.Category category = CategoryResp.Category.fromJson(text);
		if (category == null) {
			return;
		}
		addFooterButton();
		categoryId = category.getId();
		nameEdit.setText(category.getName());
		if (Utility.isNotEmpty(category.approveProjects)) {
			// Name and type are moved into parentName and extension, the fields that the row title
			// and submitCategory read.
			for( CategoryResp.Category subCategory : category.approveProjects) {
				subCategory.setParentName(subCategory.getName());
				subCategory.setExtension(subCategory.getType());
				categoryList.add(subCategory);
			}
		}
		adapter.setData(categoryList);

	}

	private void submitCategory() {

		String name = nameEdit.getText().toString().trim();
		if (StringUtils.isEmpty(name)) {
			showShortToast(getString(R.string.questionnaire_please_input) + getString(R.string.approval_item_name));
			return;
		}

		CategoryResp resp = new CategoryResp();
		List<CategoryResp.Category> categoryList = new ArrayList();
		CategoryResp.Category category = new CategoryResp.Category();
		// A new form is sent without an id; an edited one keeps its loaded id.
		if (categoryId != null) {
			category.setId(categoryId);
		}
		category.setName(name);
		category.setGroupId(groupId);
		categoryList.add(category);
		resp.approveFroms = categoryList;

		List<CategoryResp.Category> subCategoryList = new ArrayList();
		if (Utility.isNotEmpty(this.categoryList)) {
			for (CategoryResp.Category subCategory: this.categoryList) {

				// Each sub-item is sent as a fresh copy holding only name, type, description,
				// group id, length and options; the sub-item id is not copied.
				CategoryResp.Category subCategory1 = new CategoryResp.Category();
				subCategory1.setName(subCategory.getParentName());
				subCategory1.setType(subCategory.getExtension());
				subCategory1.setDescription(subCategory.getDescription());
				subCategory1.setGroupId(groupId);
				// The row's value is sent as the length field, and only when it is non-empty.
				if (StringUtils.isNotEmpty(subCategory.getValue())) {
					subCategory1.length = subCategory.getValue();
				}

				List<CategoryResp.Category> subOptionList = subCategory.options;
				if (Utility.isNotEmpty(subOptionList)) {
					// Options with empty content are removed from the row's own list in place, so
					// the displayed row loses them too; null entries are kept.
					for (Iterator<CategoryResp.Category> iterator = subOptionList.iterator(); iterator.hasNext(); ) {
						final CategoryResp.Category value = iterator.next();
						if (value != null && StringUtils.isEmpty(value.content)) {
							iterator.remove();
						}
					}
					subCategory1.options = subCategory.options;
				}
				subCategoryList.add(subCategory1);
			}
		}
		// Sub-items are attached to the single top-level category, not to the response wrapper.
		category.approveProjects = subCategoryList;

		hideSoftInput();
		showProgressDialog(R.string.submitting_data, false);
		new CategoryRequestManager(getActivity().getApplicationContext()).addApprovalForm(groupId, getCurrentUserId(), resp,
				new WeakRefResponseListener(this));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result that is not OK or carries no data goes to the superclass.
		if(resultCode == Activity.RESULT_OK && data != null) {
			switch(requestCode) {
			case 1:
				// After a deletion the code still reads "text", so a result can both remove the
				// old row and add a new one.
				if (data.hasExtra("IS_DELETED")) {
					categoryList.remove(selectedCategory);
					adapter.notifyDataSetChanged();
				}
				final String text = data.getStringExtra("text");
				if (text == null) {
					return;
				}
				CategoryResp.Category subCategory = CategoryResp.Category.fromJson(text);
				if (subCategory == null) {
					return;
				}
				// An edited row is replaced only when the ids match. For example, if the selected
				// row has id 5 and the result has id 5, the old row is removed and the new one is
				// appended, so it moves to the end of the list. A result with a null id is always
				// appended as a new row.
				if (selectedCategory != null && subCategory.getId() != null && subCategory.getId().equals(selectedCategory.getId())) {
					categoryList.remove(selectedCategory);
				}
				categoryList.add(subCategory);
				adapter.notifyDataSetChanged();
				break;
				default:
					break;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.custom_id) {
			// A null category opens the project screen for a new sub-item.
			Intent intent = NormalActivity.newApprovalProjectIntent(getActivity(), (CategoryResp.Category) null);
			startActivityForResult(intent, 1);
		} else if (id == R.id.title_right_img_btn) {
			submitCategory();
		} else if (id == R.id.add_option) {

			addOption();
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows added with addHeaderView(v) return null here, so the check ignores taps on
		// the name field and the divider.
		selectedCategory = (CategoryResp.Category) parent.getItemAtPosition(position);
		if (selectedCategory == null) {
			return;
		}
		Intent intent = NormalActivity.newApprovalProjectIntent(getActivity(), selectedCategory);
		startActivityForResult(intent, 1);
	}
}
