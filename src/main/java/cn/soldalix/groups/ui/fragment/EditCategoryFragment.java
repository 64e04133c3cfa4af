package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 * The category name form of its callers (positions, course, project and user-state categories): saves the
 * typed name as a new category of "category_type" in the group, or as the new name of "category_id", then
 * closes with the name under "text".
 */
@FragmentName("EditCategoryFragment")
public class EditCategoryFragment extends EditSingleTextFragment {

    private String groupNumber;
    private String categoryId;
    private String categoryType;
    private String sort;
    private String name;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        groupNumber = args.getString("group_number");
        categoryId = args.getString("category_id");
        categoryType = args.getString("category_type");
        sort = args.getString("sort");
    }

    @Override
    protected void returnResult(String text) {
        name = text;
        CategoryResp.Category category = new CategoryResp.Category();
        if (categoryId != null) {
            category.setId(Long.valueOf(categoryId));
        }
        category.setName(text);
        category.setType(categoryType);
        category.setGroupId(groupNumber);
        category.setSort(sort);
        showLoadingRes(R.string.submitting_data);
        ensureHandler();
        new CategoryRequestManager(getAppContext()).editCategory(getCurrentUserId(), categoryType, groupNumber,
                category, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        if (response.getRequestInfo().getRequestId() != 1284) {
            super.handleResponse(response);
            return;
        }
        dismissProgress();
        BaseResp r = (BaseResp) response.getData();
        if (r == null || r.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        setResultAndFinish(new Intent().putExtra("text", name));
    }
}
