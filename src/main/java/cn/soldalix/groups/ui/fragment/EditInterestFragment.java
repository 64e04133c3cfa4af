/*
 * Lets the user pick up to ten interest categories for a contact, then submits only the
 * differences from the hobbies saved in that contact's archive. onCreate parses the archive passed
 * in the arguments and keeps its hobby list as a baseline. It then preselects each saved entry
 * through toggleCategory. Every CategoryGridView bound later gets a copy of the selected ids and
 * reports taps back to onItemSelected. Selection is held in two structures that toggleCategory
 * keeps in step: selectedIds feeds the grids and selectedCategories feeds the submitted entries.
 * The confirm button runs buildSubmitList and then submitCategories, and a reply with code 1
 * closes the fragment.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.PersonalArchive;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.view.CategoryGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("EditInterestFragment")
public class EditInterestFragment extends SelectShowCategoryFragment implements View.OnClickListener, DialogInterface.OnClickListener, CategoryGridView.GridListener, Selectable {
    /**
     * Every grid bound so far, so that a change in the selection count can be pushed to all of
     * them at once.
     */
    private ArrayList<CategoryGridView> gridViews;
    private MessageDialog categoryDialog;
    /**
     * Selected category ids as strings. This stays null until toggleCategory first runs, and the
     * preselection in onCreate counts as a run. onBackPressed treats non-null as the sign that a
     * cancel prompt is needed.
     */
    private ArrayList<String> selectedIds;

    /**
     * 已选兴趣班缓存
     */
    protected HashMap<String, CategoryResp.Category> selectedCategories;
    private String contactName;
    private String archiveId;
    private String contactId;
    /**
     * The parsed archive whose hobbies form the baseline. It is set only when the archive has at
     * least one hobby, and it is used to refill categories after each diff.
     */
    private PersonalArchive categoryWrapper;

    /**
     * Working copy of the saved hobbies, matched by categoryId against the selection.
     * buildSubmitList removes entries from it while it builds the diff.
     */
    private List<CategoryResp.Category> categories;

    /**
     * Precondition: contactId must parse as a long, and so must archiveId when present, or
     * Long.parseLong throws NumberFormatException. A null or empty list means nothing changed, so
     * the fragment closes without sending anything.
     */
    private void submitCategories(List<CategoryResp.Category> categories) {
        if (categories == null || categories.isEmpty()) {
            finishCurrent();
            return;
        }
        CategorySubmitReq request = new CategorySubmitReq();
        CategorySubmitReq.CategoryItemReq req = new CategorySubmitReq.CategoryItemReq();
        req.setUserId(Long.parseLong(contactId));
        PersonalArchive archive = new PersonalArchive();
        archive.setHobbies(categories);
        // The archive id is attached only when one was passed in. Without it, the request carries
        // the hobby entries alone.
        if (!StringUtils.isEmpty(archiveId)) {
            archive.setArchivesId(Long.parseLong(archiveId));
        }
        req.setUserJson(archive.toJsonString());
        req.setType("1");
        request.setUser(req);
        ensureHandler();
        showLoadingWithId(R.string.submitting_data,false);
        new UserManager(this.getActivity().getApplicationContext()).sendRegisterWithText(request, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    /**
     * Builds the change set from three cases. A newly selected category becomes a new entry with
     * status "1". A saved hobby that is no longer selected is sent back with status "d". A hobby
     * that is still selected is left out. For example, saved {A, B} and selected {B, C} gives [C
     * "1", A "d"]. A selection equal to the saved hobbies gives an empty list, and
     * submitCategories then just closes.
     */
    private List<CategoryResp.Category> buildSubmitList() {
        ArrayList<CategoryResp.Category> postList = new ArrayList<>();
        if(selectedCategories != null && !selectedCategories.isEmpty()) {
            // HashMap iteration order is unspecified, so the order of the added entries in the
            // result is not fixed.
            for (Map.Entry<String, CategoryResp.Category> entry : selectedCategories.entrySet())
                postList.add(entry.getValue());
        }
        List<CategoryResp.Category> submit = new ArrayList<>();
        if(categories != null && !categories.isEmpty()) {
            if(!postList.isEmpty()) {
                for (CategoryResp.Category category : postList) {
                    // Selected entries carry their id in getId, while saved hobbies carry it in
                    // getCategoryId, so the comparison crosses those two fields.
                    long v = category.getId();
                    boolean isHas = false;
                    for(CategoryResp.Category c : categories) {
                        if(v == c.getCategoryId()) {
                            isHas = true;
                            // Removing the match leaves in categories only the saved hobbies that
                            // were deselected. The break right after the removal keeps the loop
                            // from continuing over the changed list.
                            categories.remove(c);
                            break;
                        }
                    }
                    if(!isHas) {
                        CategoryResp.Category category1 = new CategoryResp.Category();
                        category1.setCategoryId(category.getId());
                        category1.setStatus("1");
                        category1.setName(category.getName());
                        submit.add(category1);
                    }
                }
            }
            if(categories != null && !categories.isEmpty()) {
                for (CategoryResp.Category category1 : categories) {
                    category1.setStatus("d");
                    submit.add(category1);
                }
            }
            // The removals above used up categories, so it is refilled from the archive's hobbies.
            // This lets a second press of confirm diff against the full baseline again.
            if(categoryWrapper != null) {
                categories = new ArrayList<>(categoryWrapper.getHobbies());
            }
        } else {
            // With no saved hobbies, every selected category counts as an addition.
            if(!postList.isEmpty()) {
                for (CategoryResp.Category category : postList) {
                    CategoryResp.Category category1 = new CategoryResp.Category();
                    category1.setCategoryId(category.getId());
                    category1.setStatus("1");
                    category1.setName(category.getName());
                    submit.add(category1);
                }
            }
        }
        return submit;
    }

    @Override
    public boolean onBackPressed() {
        // Any recorded selection, including the preselection from onCreate, opens the cancel-edit
        // dialog instead of leaving at once. The dialog is created lazily, reused, and not shown
        // twice. Both paths return false.
        if (selectedIds != null) {
            if (categoryDialog == null) {
                categoryDialog = UIAction.createCancelEditDialog(getActivity(), this);
            }
            if (!categoryDialog.isShowing()) {
                categoryDialog.show();
            }
            return false;
        }
        return false;
    }

    @Override
    public void onMaxCountReached() {
        // 超过上限提示
        showShortToast(getString(R.string.student_interest_max_count_tip, 10));
    }

    @Override
    public void onItemSelected(CategoryResp.Category category) {
        // A null category or one without an id is ignored. Otherwise the category is toggled and
        // the new count is set on every bound grid so that all their limits agree.
        if(category == null) {
            return;
        }
        if(category.getId() == null) {
            return;
        }
        toggleCategory(String.valueOf(category.getId()), category);
        if(gridViews.isEmpty()) {
            return;
        }
        for(CategoryGridView gridView : gridViews) {
            gridView.setSelectCount((selectedIds != null && !selectedIds.isEmpty()) ? selectedIds.size() : 0);
        }
    }

    @Override
    protected void bindGridView(CategoryGridView gridView, List<CategoryResp.Category> categories) {
        gridView.setGridListener(this);
        // Each grid gets its own copy of selectedIds, so later toggles here do not change the
        // grid's list; the count is kept current through setSelectCount in onItemSelected.
        if (selectedIds != null && !selectedIds.isEmpty()) {
            ArrayList<String> newIds = new ArrayList<>();
            newIds.addAll(selectedIds);
            gridView.setSelectedIds(newIds);
            gridView.setSelectCount((selectedIds != null && !selectedIds.isEmpty()) ? selectedIds.size() : 0);
        }
        gridView.setMaxCount(10);
        gridView.bindCategories(categories,getCategoryMode());
        if(gridViews == null) {
            gridViews = new ArrayList<>();
        }
        // A grid bound again is not recorded twice.
        if(gridViews.contains(gridView))
            return;
        gridViews.add(gridView);
    }

    /**
     * Flips the id in selectedIds and in selectedCategories separately, so the two stay in step
     * only while this method is their only writer. Calling it twice with the same id restores the
     * earlier state.
     */
    public void toggleCategory(String id, CategoryResp.Category category) {
        // 是否可选
        if (!isSelectable(id)) {
            return;
        }
        if(selectedIds == null) {
            selectedIds = new ArrayList<>();
        }
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
        } else {
            selectedIds.add(id);
        }
        if(selectedCategories == null) {
            selectedCategories = new HashMap<>();
        }
        if(!selectedCategories.containsKey(id)) {
            selectedCategories.put(id, category);
        } else {
           selectedCategories.remove(id);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped.
        if((!isAdded())) {
            return ;
        }
        switch (response.getRequestInfo().getRequestId()) {

            // On code 1 this closes the fragment; any other reply, or a null one, shows the server
            // message and keeps the screen open.
            case 10: {
                dismissProgress();
                BaseResp resp = (BaseResp) response.getData();
                if(resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    finishCurrent();
                }
                break;
            }
            default:
                super.handleResponse(response);
        }
    }

    /**
     * Returns true on every path, so toggleCategory never refuses an id. Its only side effect is
     * creating selectedCategories on first use.
     */
    public boolean isSelectable(String id) {
        if(selectedCategories == null) {
            selectedCategories = new HashMap<>();
            return true;
        }
        if(selectedCategories.containsKey(id)) {
            return true;
        }
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Which button was pressed is not checked, so any button of the cancel-edit dialog closes
        // the fragment.
        if (dialog == categoryDialog) {
            finishCurrent();
        }
    }

    @Override
    public void onClick(View v) {
        // This is the confirm button installed in onViewCreated.
        if (v.getId() == R.id.title_right_img_btn) {
             submitCategories(buildSubmitList());
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments bundle is read without a null check, so arguments must be set. contact_id
        // is later parsed as a long.
        contactId = bundle.getString("contact_id");
        contactName = bundle.getString("contact_name");
        String json = bundle.getString("json");
        archiveId = bundle.getString("ArchiveId");
        if (StringUtils.isEmpty(json)) {
            return;
        }
        PersonalArchive archive = PersonalArchive.parseJson(json);
        if(archive == null) {
            return;
        }
        // Saved hobbies preselect their entries, and a copy of that list becomes the baseline
        // buildSubmitList compares against.
        List<CategoryResp.Category> list = archive.getHobbies();
        if(list == null || list.isEmpty()) {
            return;
        }
        categoryWrapper = archive;
        categories = new ArrayList<>(list);
        for(CategoryResp.Category category : categories) {
            // Entries with a null or zero category id are not preselected, but they stay in the
            // categories baseline.
            if(category.getCategoryId() == null || category.getCategoryId() == 0)
                continue;
            // The selection map keeps the id in setId, so each saved hobby is converted to that
            // shape before it is toggled.
            CategoryResp.Category catalog = new CategoryResp.Category();
            catalog.setId(category.getCategoryId());
            catalog.setName(category.getName());
            toggleCategory(String.valueOf(category.getCategoryId()), catalog);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing and dropping the dialog here keeps it from outliving the view; onBackPressed
        // builds a new one the next time it is needed.
        if(categoryDialog != null) {
            if(categoryDialog.isShowing()) {
                categoryDialog.dismiss();
            }
            categoryDialog = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setSubTitleText(this,contactName);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setTitleRes(this, R.string.student_interest_specialty);
    }

    @Override
    protected boolean isCommonSectionEnabled() {
        return false;
    }

    @Override
    protected int getCategoryMode() {
        return 4;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.student_category_grid_view;
    }
}
