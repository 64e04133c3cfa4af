/*
 * Edits one field of a project: its name, remark, required flag, type and, for one type, a list of
 * answer options. Types come from a category list fetched with code "232", and a cached copy is
 * shown first in onPostActivityCreated. showCategories builds one checkable row per type and
 * places the options type, value "1", at the top of optionContainer above its option rows. An
 * existing field passed as JSON fills the inputs and fixes the type. The keyboard callback appends
 * a blank option row, and the OK button sends the field through modifyProjectItems.
 */
package cn.soldalix.architecture.institutional_info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ProjectDetailResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckableLinearLayout;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;

@FragmentName("AddNewFieldFragment")
public class AddNewFieldFragment extends TitleBarFragment implements KeyboardCallback {

	/**
	 * JSON of an existing field. When it is non-empty the screen edits that field; otherwise it
	 * creates a new one.
	 */
	@SimpleAutowire("json")
	String json;

	/**
	 * This id is written into the saved item's projectId.
	 */
	@SimpleAutowire("category_id")
	Integer id;

	private EditText nameEdit;
	private EditText remarkEdit;
	private LinearLayout container;
	private LinearLayout optionContainer;
	/**
	 * The type row that is currently checked. Its tag is the CategoryResp.Category that decides
	 * the saved type and whether options are sent.
	 */
	private View selectedView;
	private CheckBox workCheckBox;
	private CategoryRequestManager categoryService;
	/**
	 * Parsed from json, and null for a new field. When set, type selection is locked, and the
	 * field's id and options are reused on save.
	 */
	private ProjectDetailResp.ProjectItem field;
	private LayoutInflater inflater;

	public static Intent createIntent(Context context, String json, Integer category, String groupName) {
		Intent intent = NormalActivityIntents.createIntent(context, AddNewFieldFragment.class);
		ArgumentInjector.injectIntent(intent, AddNewFieldFragment.class, json, category, groupName);
		return intent;
	}

	@Override
	public boolean isKeyboardListening() {
		return true;
	}

	@Override
	public void onLayoutChanged(boolean visible, int keyboardHeight, int width, int height, int offsetY) {

	}

	@Override
	public boolean onKeyboardHidden(int height) {
		// Only the options type, value "1", makes the option list grow.
		if (selectedView == null) {
			return false;
		}
		CategoryResp.Category category = (CategoryResp.Category) selectedView.getTag();
		boolean select = "1".equals(category.getValue());
		if (!select) {
			return false;
		}

		// 最后一个选项已填写时追加一个空选项
		ViewGroup parent = (ViewGroup) optionContainer.getChildAt(optionContainer.getChildCount() - 1);
		// Child 1 of the last row is read as its text view; if it holds text, a new row is
		// appended. Index 0 of optionContainer is the type row, so with two option rows the count
		// is 3 and the new row is labelled 3.
		TextView labelText = (TextView) (parent.getChildAt(1));
		CharSequence key = labelText.getText();
		if (key != null && key.length() > 0) {
			addOptionRow(optionContainer.getChildCount(), null);
		}

		return false;
	}

	@Override
	public void onKeyboardShown(int height) {

	}

	/**
	 * Inflates res without attaching it and then adds it, so the row gets layout params from
	 * parent.
	 */
	public View addRow(ViewGroup parent, int res) {
		View item = inflater.inflate(res, parent, false);
		parent.addView(item);
		return item;
	}

	/**
	 * The row's first child is taken as its Checkable and registered before the state is set, so
	 * the row layouts must put the check view first.
	 */
	private void setRowChecked(CheckableLinearLayout check, boolean selected) {
		Checkable c = (Checkable) check.getChildAt(0);
		check.setCheckableChild(c);
		check.setChecked(selected);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Activity activity = getActivity();
		// Resize mode keeps the inputs above the keyboard, and the keyboard opens on entry.
		// DetectKeyboardRelativeLayout then reports keyboard changes back to this fragment.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		UIAction.setTitleRes(this, StringUtils.isNotEmpty(json) ? R.string.modify_field : R.string.add_field);
		UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
		container = (LinearLayout) findViewInRoot(R.id.container);
		optionContainer = (LinearLayout) findViewInRoot(R.id.option_container);
		inflater = LayoutInflater.from(getActivity());
		nameEdit = (EditText) findViewInRoot(R.id.name).findViewById(R.id.value);
		nameEdit.setGravity(Gravity.LEFT);
		nameEdit.setHint(R.string.v_group_info_group_name);

		View hintView = findViewInRoot(R.id.hint_should);
		((TextView) hintView.findViewById(R.id.key)).setText(R.string.hint_should);
		workCheckBox = (CheckBox) hintView.findViewById(R.id.chk_is_work_on);

		DetectKeyboardRelativeLayout layout = (DetectKeyboardRelativeLayout) findViewInRoot(R.id.window);
		layout.setCallback(this);


		remarkEdit = (EditText) view.findViewById(R.id.text);
		remarkEdit.setHint(R.string.field_hint);
		remarkEdit.setBackgroundColor(Color.WHITE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ensureHandler();
		categoryService = new CategoryRequestManager(getAppContext());
		// Requests the category list with the user id, 0L and code "232"; the cache read in
		// onPostActivityCreated is built with the same code.
		categoryService.getCategoryListDefault(getCurrentUserId(), 0L, "232", getWeakListener());
		if (StringUtils.isNotEmpty(json)) {
			// Prefills the inputs: the required box is checked only when isRequired is 1, and the
			// cursor is placed after the name.
			field = GsonUtil.getGson().fromJson(json, ProjectDetailResp.ProjectItem.class);
			if (field != null) {
				workCheckBox.setChecked(field.isRequired == 1);
				nameEdit.setText(field.name);
				remarkEdit.setText(StringUtils.emptyIfNull(field.remark));
				nameEdit.setSelection(field.name.length());
			}
		}
	}

	/**
	 * Adds one option editor row to optionContainer, labelled with number, with its label indented
	 * by 45dp. An existing option is shown as text and kept as the row's R.id.option tag for later
	 * lookup.
	 */
	private void addOptionRow(int number, ProjectDetailResp.ProjectItem.ItemOption option) {
		View optionItem = addRow(optionContainer, R.layout.pref_item_edit_text);
		View labelView = optionItem.findViewById(R.id.key);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) labelView.getLayoutParams();
		layoutParams.setMargins(KeyboardUtils.dip2px(getActivity(), 45.0F), 0, 0, 0);
		UIAction.setKeyLabel(optionItem, getString(R.string.answer_options_hint_fmt, number));
		TextView textView = (TextView) optionItem.findViewById(R.id.value);
		textView.setHint(R.string.hint_optional);
		textView.setGravity(Gravity.RIGHT);
		if (option != null) {
			textView.setText(StringUtils.emptyIfNull(option.content));
			optionItem.setTag(R.id.option, option);
		}
	}

	private void showCategories(ArrayList<CategoryResp.Category> categories) {
		// The type of the field being edited, or null for a new field, in which case no row starts
		// checked.
		String typeValue = field != null ? field.type : null;

		// Both containers are cleared first, so a later network result rebuilds the rows the
		// cached list produced instead of adding to them.
		if (optionContainer.getChildCount() > 0) {
			optionContainer.removeAllViews();
		}
		if (container.getChildCount() > 0) {
			container.removeAllViews();
		}

		for (CategoryResp.Category category : categories) {
			// First pass: every type except "1" gets a row in container.
			if ("1".equals(category.getValue())) {
				continue;
			}

			View select = addRow(container, R.layout.pref_item_with_check);
			select.setTag(category);
			UIAction.setKeyLabel(select, category.getName());
			// The row matching the field's type starts checked and gets no click listener; every
			// other row gets this fragment as its listener.
			if (StringUtils.isNotEmpty(typeValue) && category.getValue().equals(typeValue)) {
				selectedView = select;
				setRowChecked((CheckableLinearLayout) selectedView, true);
			} else {
				select.setOnClickListener(this);
			}
		}

		for (CategoryResp.Category category : categories) {
			// Second pass: because of the break, only the first "1" type is used. Its row sits at
			// index 0 of optionContainer, with the option rows after it.
			if (!"1".equals(category.getValue())) {
				continue;
			}

			View view = addRow(optionContainer, R.layout.pref_item_with_check);
			UIAction.setKeyLabel(view, category.getName());
			view.setTag(category);
			if (StringUtils.isNotEmpty(typeValue) && category.getValue().equals(typeValue)) {
				selectedView = view;
				setRowChecked((CheckableLinearLayout) selectedView, true);
			} else {
				view.setOnClickListener(this);
			}

			// Existing options get rows numbered from 1 in their stored order. With no stored
			// options, two blank rows numbered 1 and 2 are added.
			int i = 1;
			if (field != null && Utility.isNotEmpty(field.options)) {
				for (ProjectDetailResp.ProjectItem.ItemOption option : field.options) {
					addOptionRow(i++, option);
				}
			} else {
				addOptionRow(1, null);
				addOptionRow(2, null);
			}

			break;
		}
	}

	private void selectCategory(View v) {
		// An existing field keeps its type, so clicks change nothing while editing.
		if (field != null) {
			return;
		}

		int size = container.getChildCount();
		for (int i = 0; i < size; i++) {
			setRowChecked((CheckableLinearLayout) container.getChildAt(i), false);
		}
		// All type rows are unchecked, including the one at index 0 of optionContainer, before the
		// clicked row is checked and stored.
		setRowChecked((CheckableLinearLayout) optionContainer.getChildAt(0), false);
		setRowChecked((CheckableLinearLayout) v, true);
		selectedView = v;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Clicks on views with id R.id.group select a type; all other clicks go to the base class.
		if (id == R.id.group) {
			selectCategory(v);
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected int popFragment() {
		return R.layout.frag_add_new_field;
	}

	@Override
	protected void handleResponse(Response response) {
		switch (response.getRequestInfo().getRequestId()) {
			case 1280:
				// 1280 carries the type list; an empty list leaves the current rows untouched.
				ArrayList<CategoryResp.Category> categories = ((CategoryResp) response.getData()).getCategorys();
				if (Utility.isEmpty(categories)) {
					return;
				}
				showCategories(categories);
				break;
			case 1330:
				// 1330 closes the progress shown on save and finishes with an empty result intent.
				dismissProgress();
				setResultAndFinish(new Intent());
				break;
			default:
				super.handleResponse(response);
				break;
		}
	}

	@Override
	protected void onRightImageClicked(View view, int id) {
		super.onRightImageClicked(view, id);

		// Nothing is sent until a type row is selected and carries a category tag.
		if (selectedView == null) {
			return;
		}
		CategoryResp.Category category = (CategoryResp.Category) selectedView.getTag();
		if(category == null){
			return;
		}
		showLoadingRes(R.string.please_wait);
		ProjectDetailResp projectDetailResp = new ProjectDetailResp();
		ProjectDetailResp.ProjectItem schoolRecordsJson = new ProjectDetailResp.ProjectItem();
		projectDetailResp.item = schoolRecordsJson;

		if (field != null) {
			// Copying the id of the edited field ties the request to that field; a new field is
			// sent without an id.
			schoolRecordsJson.id = field.id;
		}
		String remark = remarkEdit.getText().toString();
		// An empty remark leaves remark unset instead of sending an empty string.
		if (StringUtils.isNotEmpty(remark)) {
			schoolRecordsJson.remark = remark;
		}
		schoolRecordsJson.projectId = this.id;
		schoolRecordsJson.name = nameEdit.getText().toString();
		schoolRecordsJson.type = category.getValue();
		schoolRecordsJson.typeName = category.getName();
		schoolRecordsJson.isRequired = workCheckBox.isChecked() ? 1 : 0;

		boolean should = "1".equals(category.getValue());
		if (should) {
			schoolRecordsJson.options = new ArrayList<>();

			int count = optionContainer.getChildCount();
			ProjectDetailResp.ProjectItem.ItemOption option;
			// Options are sent only for type "1", and the loop starts at 1 to skip the type row.
			// Row i reuses field.options[i-1] when it exists and only replaces its content. Blank
			// rows are skipped without shifting this pairing. With three stored options and row 2
			// blanked, rows 1 and 3 send stored options 0 and 2, and a fourth row sends a new
			// option.
			for (int i = 1; i < count; i++) {
				ViewGroup parent = (ViewGroup) optionContainer.getChildAt(i);
				TextView labelText = (TextView) (parent.getChildAt(1));
				String key = labelText.getText().toString();
				if (StringUtils.isEmpty(key)) {
					continue;
				}
				if (field != null && Utility.isNotEmpty(field.options) && i - 1 < field.options.size()) {
					option = field.options.get(i - 1);
				} else {
					option = new ProjectDetailResp.ProjectItem.ItemOption();
				}
				option.content = key;
				schoolRecordsJson.options.add(option);
			}
		}
		categoryService.modifyProjectItems(projectDetailResp, getWeakListener());
	}

	@Override
	protected void onPostActivityCreated() {
		super.onPostActivityCreated();
		String userId = getCurrentUserId();
		// The cache name is built with code "232" and nulls elsewhere, the same code as the
		// network request in onActivityCreated.
		String cacheKey = CategoryRequestManager.buildFileName(userId, null, null, "232", null, null, null, null);
		CategoryResp resp = Utility.readCacheFile(getActivity(), userId, cacheKey, CategoryResp.class);
		// Only a cached response with code 1 and a non-empty list is shown; otherwise the screen
		// waits for the network result.
		if (resp != null && resp.getCode() == 1) {
			ArrayList<CategoryResp.Category> categories = resp.getCategorys();
			if (categories != null && !categories.isEmpty()) {
				showCategories(categories);
			}
		}
	}
}
