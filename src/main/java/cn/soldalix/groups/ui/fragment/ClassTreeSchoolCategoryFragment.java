/*
 * Shows a checkable list of categories fetched from the server and returns the checked ones to the
 * caller as JSON. onActivityCreated turns the incoming JSON into the shared selectedIds list and
 * only then sends the category request. onResponse puts multi-choice rows first, then a header
 * row, then single-choice rows. onItemClick edits selectedIds so that a single-choice id is never
 * checked together with anything else, and convertSection reads that list to draw each checkbox.
 * The confirm button maps the ids back onto the fetched categories and finishes with the result.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.SectionWrapper;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.ui.comm_view.ButtonDrawableCenterCheckbox;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

/**
 * 班级校园-科目单/多选选择器
 */
@FragmentName("ClassTreeSchoolCategoryFragment")
public class ClassTreeSchoolCategoryFragment extends SectionListFragment<SectionWrapper> {

    /**
     * JSON of the categories checked on entry, read from the argument key text; when it is empty,
     * nothing starts checked.
     */
    @SimpleAutowire("text")
    String mJsonInfo;

    /**
     * 初始化学习科目
     */
    private ArrayList<CategoryResp.Category> selectedCategories;
    /**
     * Ids of checked categories as strings, with no duplicates. It is created in
     * onActivityCreated, so it is null only before that runs.
     */
    private ArrayList<String> selectedIds;
    /**
     * Id of the checked single-choice category, or null when none is checked; a multi-choice click
     * uses it to drop that id.
     */
    private String singleSelectedId;
    /**
     * Categories from the last non-empty successful response, used on confirm to turn ids back
     * into category objects.
     */
    private List<CategoryResp.Category> categories;

    /**
     * The string is put into the intent through ArgumentInjector for this fragment's autowired
     * argument.
     */
    public static Intent newIntent(Context context, String currPageNum) {
        Intent intent = TitleBarFragment.newNormalIntent(context, ClassTreeSchoolCategoryFragment.class);
        ArgumentInjector.injectIntent(intent, ClassTreeSchoolCategoryFragment.class, currPageNum);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_with_check;
    }

    @Override
    public void convertSection(BaseRVHolderWrapper holder, SectionWrapper item) {
        super.convertSection(holder, item);

        ButtonDrawableCenterCheckbox checkbox = holder.getView(R.id.checkbox);

        CategoryResp.Category category = (CategoryResp.Category) item.t;
        holder.setText(R.id.key, StringUtils.safeText(category.getName()));

        // Ids are compared as strings, the same form selectedIds holds. The null check covers rows
        // bound before onActivityCreated has built the list.
        String currId = String.valueOf(category.getId());
        checkbox.setChecked(selectedIds != null && selectedIds.contains(currId));
    }

    @Override
    public void onSectionItemClick(BaseRVHolderWrapper holder, SectionWrapper item) {
        super.onSectionItemClick(holder, item);

    }

    @Override
    public void onResponse(Response response) {
        // Only request id 1314 is parsed as a CategoryResp here; every other response goes to the
        // base class.
        if (response.getRequestInfo().getRequestId() == 1314) {
            CategoryResp data = (CategoryResp) response.getData();
            // A missing body or any code other than 1 counts as failure and leaves the current
            // rows unchanged.
            if (data == null || data.getCode() != 1) {
                handleError(response);
                return;
            } else {
                List<CategoryResp.Category> list = data.getCategorys();

                if (list != null && !list.isEmpty()) {
                    ArrayList<SectionWrapper> sections = new ArrayList<>();
                    List<CategoryResp.Category> singleChoiceList = new ArrayList<>();
                    List<CategoryResp.Category> multiChoiceList = new ArrayList<>();
                    for (CategoryResp.Category category : list) {
                        // A category whose remark is neither multi nor single is dropped and never
                        // shown.
                        String remark = category.getRemark();
                        if ("multi".equals(remark)) {
                            multiChoiceList.add(category);
                        } else if ("single".equals(remark)) {
                            singleChoiceList.add(category);
                            String singleId = String.valueOf(category.getId());
                            // selectedIds already exists because onActivityCreated builds it
                            // before sending the request. A single-choice id is remembered only if
                            // it was in the incoming selection.
                            if (selectedIds.contains(singleId)) {
                                singleSelectedId = singleId;
                            }
                        }
                    }

                    // Example: for A (multi), B (single), C (multi) the rows become A, C, header,
                    // B.
                    if (!multiChoiceList.isEmpty()) {
                        for (CategoryResp.Category category : multiChoiceList) {
                            sections.add(new SectionWrapper(category));
                        }
                    }
                    if (!singleChoiceList.isEmpty()) {
                        // The header row has an empty title and is added only when at least one
                        // single-choice category exists.
                        sections.add(new SectionWrapper(true, ""));
                        for (CategoryResp.Category category : singleChoiceList) {
                            sections.add(new SectionWrapper(category));
                        }
                    }
                    getAdapter().setNewData(sections);
                    getAdapter().notifyDataSetChanged();
                    // Set only for a non-empty list, so an empty reply keeps the earlier
                    // categories.
                    this.categories = list;
                }
            }
        } else {
            super.onResponse(response);
        }
    }

    @Override
    protected void onRightImageClicked(View v, int resId) {
        super.onRightImageClicked(v, resId);

        // 提交
        if (selectedIds == null || selectedIds.isEmpty()) {
            // An empty selection keeps the screen open and asks the user to pick one.
            showShortToast(getString(R.string.please_select_fmt,
                    getString(R.string.class_learning_section)));
            return;
        }
        // Until the categories have loaded, confirm does nothing and shows no message.
        if (null == categories || categories.isEmpty()) {
            return;
        }

        // The result follows server order, not click order, and skips categories without an id.
        // Incoming ids that the server no longer lists are dropped: a selection of {5, 9} with
        // only 5 fetched returns just 5.
        selectedCategories = new ArrayList<>();
        for (CategoryResp.Category c : categories) {
            if (c.getId() == null) {
                continue;
            }
            String id = String.valueOf(c.getId());
            if (selectedIds.contains(id)) {
                selectedCategories.add(c);
            }
        }
        if (selectedCategories.isEmpty()) {
            showShortToast(getString(R.string.please_select_fmt,
                    getString(R.string.class_learning_section)));
            return;
        }
        // The result goes back under the key text, the same key mJsonInfo is read from.
        CategoryResp responseJson = new CategoryResp();
        responseJson.setCategorys(selectedCategories);

        String jsonInfo = responseJson.toJsonString();

        Intent data = new Intent();
        data.putExtra("text", jsonInfo);
        setResultAndFinish(data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!StringUtils.isEmpty(mJsonInfo)) {
            CategoryResp category = CategoryResp.parseJson(mJsonInfo);
            this.selectedCategories = category.getCategorys();
        }

        // Built before the request below is sent, so onResponse can read it. Duplicate ids in the
        // incoming JSON collapse to one entry.
        selectedIds = new ArrayList<>();
        if (null != selectedCategories) {
            for (CategoryResp.Category c : selectedCategories) {
                String id = String.valueOf(c.getId());
                if (!selectedIds.contains(id)) {
                    selectedIds.add(id);
                }
            }
        }

        // Requests the categories of type 275 for the current user.
        new CategoryRequestManager(getActivity().getApplicationContext())
                .getCategoryByType(getCurrentUserId(), "", "275", getWeakListener());

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        SectionWrapper wrapper = (SectionWrapper) adapter.getItem(position);
        if (wrapper == null) {
            return;
        }
        CategoryResp.Category category = (CategoryResp.Category) wrapper.t;
        if (category == null) {
            return;
        }

        // A row without an id cannot be tracked in selectedIds, so the click is ignored.
        if (category.getId() == null) {
            return;
        }
        String currRemark = category.getRemark();
        String currId = String.valueOf(category.getId());

        // 是否是多选
        if ("multi".equals(currRemark)) {
            // A multi-choice click toggles only its own id and leaves the other multi-choice ids
            // alone.
            if (selectedIds.contains(currId)) {
                selectedIds.remove(currId);
            } else {
                selectedIds.add(currId);
            }

            // 之前的单选id有值，同时当前选择的又是多选，则需要移除单选id
            if (!StringUtils.isEmpty(singleSelectedId) && selectedIds.contains(singleSelectedId)) {
                selectedIds.remove(singleSelectedId);
                singleSelectedId = null;
            }

        } else if ("single".equals(currRemark)) {
            // 之前的多选的id，需要一一移除
            selectedIds.clear();

            // Example: with multi ids {3, 4} checked, clicking single 7 leaves {7}. Clicking multi
            // 3 after that leaves {3} and clears singleSelectedId.
            selectedIds.add(currId);
            singleSelectedId = currId;
        }

        // The whole list is refreshed because one click can change several checkboxes.
        getAdapter().notifyDataSetChanged();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.class_learning_section);

        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

    }
}
