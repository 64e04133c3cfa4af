/*
 * Lets the user pick a client's stage (阶段) from a checkable category list. onCreate takes the
 * group number and the current selection from the arguments and finishes the screen when the group
 * number is missing. onActivityCreated shows cached categories and then requests a fresh list,
 * passing the cached timestamp. StageItemMatcher marks the row whose id or name matches the
 * current selection. A tap sends an "m_stage" MetaData with the category id and name, and a code-1
 * reply finishes with a null result.
 */
package cn.soldalix.architecture.crm;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.CheckableListAdapter;
import cn.soldalix.groups.ui.fragment.BaseListFragment4;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择客户所处阶段
 */

@FragmentName("CRMSelectClientStageFragment")
public class SelectClientStageFragment extends BaseListFragment4 {

    private String groupNumber;

    /**
     * Current stage id as a string, compared with each category id after String.valueOf.
     */
    private String selectedCategoryId;

    private String selectedCategoryName;

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        switch (response.getRequestInfo().getRequestId()) {
            // Request id 1280: a code-1 reply shows a non-empty list and returns, and an empty
            // list leaves the current rows in place. A failed reply breaks out to the response
            // message at the end.
            case 1280:
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<CategoryResp.Category> categories = resp.getCategorys();
                    if (categories != null && !categories.isEmpty()) {
                        showItems(categories, true);
                    }
                    return;
                }
                break;

            // Request id 3843: success finishes with no result data; failure closes the progress
            // dialog opened in onItemClick and then shows the message.
            case 3843:
                ClientResp clientResp = (ClientResp) response.getData();
                if (clientResp != null && clientResp.getCode() == 1) {
                    setResultAndFinish(null);
                    return;
                }
                dismissProgress();
                break;

            // Other ids go only to the base class and skip the message at the end.
            default:
                super.handleResponse(response);
                return;
        }

        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String userId = getCurrentUserId();
        // The cache file name uses the user, the group number and the flag "16", the same flag
        // passed to the request below.
        String fileName = CategoryRequestManager.buildFileName(userId, groupNumber, null,
                "16", null, null, null, null);
        CategoryResp categoryResp = Utility.readCacheFile(getActivity(), userId, fileName, CategoryResp.class);
        // The cached timestamp is sent with the request; without a cache or without a cached ts it
        // stays 0.
        long ts = 0l;
        List<CategoryResp.Category> categories = null;
        if (categoryResp != null) {
            ts = categoryResp.getTs() != null ? categoryResp.getTs() : ts;
            categories = categoryResp.getCategorys();
        }
        if (categories != null && !categories.isEmpty()) {
            // Cached categories are shown with false and network ones with true as the second
            // argument of showItems.
            showItems(categories, false);
        }

        ensureHandler();
        new CategoryRequestManager(getActivity().getApplicationContext())
                .getCategoryListByGroupAndFlag(userId, ts, "16", groupNumber, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg == null) {
            finishCurrent();
            return;
        }
        groupNumber = arg.getString("group_number");
        // An empty or missing group number finishes the screen.
        if (StringUtils.isEmpty(groupNumber)) {
            finishCurrent();
        }
        selectedCategoryId = arg.getString("selected_category_id");
        selectedCategoryName = arg.getString("selected_category_name");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        // Rows without a category or without an id are ignored.
        if (category == null || category.getId() == null) {
            return;
        }
        Long categoryId = category.getId();

        //update meta data
        MetaData metaData = new MetaData();
        // The category id is stored with setUserId and its name as the object, tied to the group
        // by setExtension.
        metaData.setMetaType("m_stage");
        metaData.setExtension(groupNumber);
        metaData.setUserId(categoryId);
        metaData.setObj(category.getName());
        ArrayList<MetaData> data = new ArrayList<>(1);
        data.add(metaData);
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        new CrmManager(getActivity().getApplicationContext())
                .updateMetaDatas(data, groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.crm_client_info_stage);
    }

    @Override
    protected CheckableListAdapter createListAdapter() {
        CheckableListAdapter checkableListAdapter = super.createListAdapter();
        // Rows show a checkbox whose state comes from StageItemMatcher.isItemChecked.
        checkableListAdapter.setShowCheckbox(true);
        checkableListAdapter.setDividerResource(R.drawable.bg_check_list_item_divider);
        return checkableListAdapter;
    }

    @Override
    protected CheckableListAdapter.ItemProvider createItemBinder() {
        return new StageItemMatcher();
    }

    private class StageItemMatcher implements CheckableListAdapter.ItemProvider<CategoryResp.Category> {

        @Override
        public CharSequence getItemText(CategoryResp.Category category) {
            return category.getName();
        }

        @Override
        public boolean isItemChecked(CategoryResp.Category category) {
            // A row counts as checked when its id matches selectedCategoryId or its name matches
            // selectedCategoryName. For example, the selection "7" matches a category whose id is
            // 7L even when the names differ; a null category is never checked.
            return category != null &&
                    ((selectedCategoryId != null && category.getId() != null
                            && selectedCategoryId.equals(String.valueOf(category.getId())))
                            || (selectedCategoryName != null
                            && selectedCategoryName.equals(category.getName())));
        }
    }
}
