/*
 * Lets the user pick symptoms, reusing the category list from SelectCourseFragment but loading it
 * from a symptom template request. Categories with status "2" carry a temperature set with a
 * picker, and those with status "5" carry free text edited on a separate screen. In both cases the
 * value is stored in the category's extension. selectCategory holds the last tapped one of these,
 * and the picker callbacks or the edit result use it to update the selected ids and categories.
 * The right title button opens a confirm screen, and its OK result returns the selected categories
 * as JSON in "text".
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.ui.view.picker.TempSelectionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@FragmentName("SelectSymptomFragment")
public class SelectSymptomFragment extends SelectCourseFragment implements PickerBase.PickerEventListener {
    /**
     * Found in the layout under R.id.picker; its confirm and cancel come back through onConfirm
     * and onCancel.
     */
    private TempSelectionPicker picker;
    /**
     * The last tapped category with status "2" or "5"; the value from the picker or the edit
     * screen is written to it.
     */
    private CategoryResp.Category selectCategory;

    /**
     * From the "data" argument; if empty when categories load, it is set to the default
     * temperature resource and kept.
     */
    private String defaultTemperature;
    /**
     * From the "remark" argument; only used when it is not empty.
     */
    private String defaultRemark;

    @Override
    protected int getTitleRes() {
        return R.string.symptom_title;
    }

    @Override
    protected int getEmptyToastRes() {
        return R.string.edit_approval_category_toast;
    }

    @Override
    protected String getCourseDialogTitle() {
        return getString(R.string.edit_approval_category_title);
    }

    @Override
    protected String getCourseTitle() {
        return getString(R.string.edit_approval_category_title);
    }

    @Override
    protected String getSystemCategoryTip() {
        return getString(R.string.edit_system_category_approval_type_tip);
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
    protected String getDeleteText() {
        return getString(R.string.edit_category_approval_del);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.pref_symptom_list;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments must be present, since containsKey is called on them directly.
        if (bundle.containsKey("data")) {
            // 默认体温
            defaultTemperature = bundle.getString("data");
        }
        if (bundle.containsKey("remark")) {
            // 自定义名称
            defaultRemark = bundle.getString("remark");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        picker = (TempSelectionPicker) view.findViewById(R.id.picker);
        picker.setPickerEventListener(this);

        // The default temperature resource has to parse as a double; it is the picker's starting
        // value.
        picker.setData(Double.parseDouble(getString(R.string.default_temperature)));
    }

    @Override
    protected void onCategoriesLoaded(List<CategoryResp.Category> categories) {
        if (categories != null && !categories.isEmpty()) {
            Iterator<CategoryResp.Category> iterator = categories.iterator();
            while (iterator.hasNext()) {
                CategoryResp.Category category = iterator.next();
                // Temperature categories get the passed-in temperature, or the default, as their
                // extension before the base class shows them.
                if ("2".equals(category.getStatus())) {
                    if (StringUtils.isEmpty(defaultTemperature)) {
                        defaultTemperature = getString(R.string.default_temperature);
                    }
                    category.setExtension(defaultTemperature);
                } else if ("5".equals(category.getStatus())) {
                    // Free-text categories keep their own extension unless a remark was passed in.
                    if (!StringUtils.isEmpty(defaultRemark)) {
                        category.setExtension(defaultRemark);
                    }
                }
            }
        }
        // Called after the extensions are filled, so the base class works with the prepared
        // values.
        super.onCategoriesLoaded(categories);
    }

    @Override
    protected void requestCategoryList(String groupNumber, long categoryTypeId, String categoryType) {
        // A stored media URL for this category type is used when one exists; otherwise the
        // category type itself is sent.
        String url = Utility.getMediaUrl(getActivity(), getCurrentUserId(), categoryType);
        showProgressDialog();
        getCourseService().getSymptomTemp(StringUtils.isEmpty(url) ? categoryType : url, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        // Only request id 1318 is handled here; other responses go to the base class.
        if (response.getRequestInfo().getRequestId() != 1318) {
            super.handleResponse(response);
            return;
        }
        dismissProgress();
        CategoryResp resp = (CategoryResp) response.getData();
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }

        // Only the children of the returned category are shown; an empty list leaves the screen as
        // it was.
        List<CategoryResp.Category> categories = resp.category.getChilds();
        if (Utility.isNotEmpty(categories)) {
            onCategoriesLoaded(categories);
            // Extensions are set in onCategoriesLoaded before applyCategories uses the list.
            applyCategories(categories);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK && data != null) {
            String temp;
            switch (requestCode) {
                case 2:
                    // Request 2 comes from the confirm screen; with nothing selected it returns
                    // without finishing.
                    if (selectedCategories == null || selectedCategories.isEmpty()) {
                        return;
                    }
                    // The selected categories, with their extensions, go back to the caller as
                    // JSON under "text".
                    data.putExtra("text", selectedCategories == null || selectedCategories.isEmpty() ? "" : GsonUtil.getGson().toJson(selectedCategories));
                    setResultAndFinish(data);
                    break;
                case 12289:
                    // Request 12289 comes from the edit screen; the edited text becomes the
                    // extension and the category is then marked selected.
                    temp = data.getStringExtra("text");
                    if (selectCategory == null) {
                        return;
                    }
                    selectCategory.setExtension(temp);
                    if (selectedIds == null) {
                        selectedIds = new ArrayList<>();
                    }
                    if (selectedCategories == null) {
                        selectedCategories = new ArrayList<>();
                    }
                    // With a null id the extension is already set, but the category is not added
                    // to the selection.
                    if (selectCategory.getId() == null) {
                        return;
                    }
                    String id = String.valueOf(selectCategory.getId());
                    // Removing before adding avoids duplicates and moves the category to the end.
                    // Example: ids [3, 7] after editing 3 become [7, 3].
                    if (selectedIds.contains(id)) {
                        selectedIds.remove(id);
                        selectedCategories.remove(selectCategory);
                    }
                    selectedIds.add(id);
                    selectedCategories.add(selectCategory);

                    adapter.setCheckedIds(selectedIds);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on list header views give a negative adjusted position and are ignored.
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (category == null) {
            return;
        }
        // A temperature category opens the picker seeded from its extension or the default and
        // returns; if there is no picker, the tap falls through to the base class.
        if ("2".equals(category.getStatus())) {
            selectCategory = category;
            if (picker != null) {
                picker.show();
                String ext = category.getExtension();
                if (StringUtils.isEmpty(ext)) {
                    picker.setData(Double.parseDouble(getString(R.string.default_temperature)));
                } else {
                    // The stored extension must parse as a double, since it is passed to
                    // Double.valueOf.
                    picker.setData(Double.valueOf(ext));
                }
                return;
            }
        } else {
            // Tapping any non-temperature category hides an open picker.
            if (picker != null) {
                if (picker.isShowing()) {
                    picker.dismiss();
                }
            }
        }
        if ("5".equals(category.getStatus())) {
            selectCategory = category;
            String ext = selectCategory.getExtension();
            Intent intent = NormalActivity.createEditSingleTextIntent(getActivity());
            // Opens the text editor with the category name as title, the current extension as text
            // and the symptom hint; the other arguments are passed through as given.
            EditSingleText.putTextExtras(intent, category.getName(), ext, getString(R.string.attendance_symptom_hint), 0, null, 3, true, 32);
            intent.putExtra("from_vc", fromVc);
            // The edited text comes back under request code 12289.
            startActivityForResult(intent, 12289);
            return;
        }
        super.onItemClick(parent, view, position, id);
    }

    @Override
    public void onClick(View v) {
        // The confirm screen only opens when at least one category is selected; its result comes
        // back under request code 2.
        if (v.getId() == R.id.title_right_btn) {
            if (selectedCategories == null || selectedCategories.isEmpty()) {
                return;
            }
            Intent intent = NormalActivity.createSymptomConfirmIntent(getActivity(), groupNumber, null, null);
            intent.putExtra("from_vc", fromVc);
            startActivityForResult(intent, 2);
            return;
        }
        super.onClick(v);
    }

    @Override
    public void onConfirm() {
        if (picker == null) {
            return;
        }
        picker.dismiss();
        // The picker value becomes the extension as a string, for example 37.5 becomes "37.5", and
        // the category is then selected the same way as after a text edit.
        double temp = picker.getValue();
        if (selectCategory != null) {
            selectCategory.setExtension(String.valueOf(temp));
            if (selectedIds == null) {
                selectedIds = new ArrayList<>();
            }
            if (selectedCategories == null) {
                selectedCategories = new ArrayList<>();
            }
            if (selectCategory.getId() == null) {
                return;
            }
            String id = String.valueOf(selectCategory.getId());
            if (selectedIds.contains(id)) {
                selectedIds.remove(id);
                selectedCategories.remove(selectCategory);
            }
            selectedIds.add(id);
            selectedCategories.add(selectCategory);

            adapter.setCheckedIds(selectedIds);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCancel() {
        if (picker == null) {
            return;
        }
        picker.dismiss();
        if (selectCategory != null) {
            // Cancelling clears the extension and removes the category from the selection if it
            // was there; otherwise the list is only refreshed.
            selectCategory.setExtension(null);
            if (selectedIds == null) {
                selectedIds = new ArrayList<>();
            }
            if (selectedCategories == null) {
                selectedCategories = new ArrayList<>();
            }
            if (selectCategory.getId() == null) {
                return;
            }
            String id = String.valueOf(selectCategory.getId());
            if (selectedIds.contains(id)) {
                selectedIds.remove(id);
                selectedCategories.remove(selectCategory);
            }
            adapter.setCheckedIds(selectedIds);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getAddTitleRes() {
        return R.string.add_approval_type_title;
    }
}
