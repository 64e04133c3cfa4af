package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;

/**
 * A list of the categories (columns) of a group to pick one from. Subclasses load them in
 * {@link #loadCategories(String)} and show them with {@link #showCategories(CategoryResp)}.
 */
public abstract class ListBaseFragment2 extends BaseListFragment<CategoryResp.Category> {

    /** The request id of the group's categories ({@code CategoryRequestManager.getSchoolColumnCategory}). */
    private static final int REQUEST_CATEGORIES = 1285;

    protected String groupNumber;

    /** The title of the list. */
    protected int finishActivity() {
        return 0;
    }

    @Override
    protected int getTitleResId() {
        return finishActivity();
    }

    @Override
    protected CharSequence getItemText(CategoryResp.Category category) {
        return category.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupNumber = args.getString("group_number");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadCategories(groupNumber);
    }

    /** Loads the categories of the group. */
    protected abstract void loadCategories(String groupNumber);

    protected void showCategories(CategoryResp resp) {
        getAdapter().setItems(resp.getCategorys());
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onResponse(Response response) {
        if (response.getRequestInfo().getRequestId() == REQUEST_CATEGORIES) {
            CategoryResp resp = (CategoryResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                showCategories(resp);
            }
            return;
        }
        super.onResponse(response);
    }
}
