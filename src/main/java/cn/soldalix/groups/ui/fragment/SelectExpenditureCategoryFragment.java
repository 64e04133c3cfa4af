/*
 * Lists categories for one group and returns the tapped one to the caller. onActivityCreated first
 * shows a cached response with code 1, if any. It then requests the list with flag "74_75",
 * passing the cache timestamp, or 0 when there is none. A successful response with request id 1280
 * refills the same adapter. Tapping a category with a non-null id returns its JSON under "text"
 * and finishes.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.CategoryListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 选择费用类别(支出类别或者收入类别)
 */
@FragmentName("SelectExpenditureCategoryFragment")
public class SelectExpenditureCategoryFragment extends PrefListFragment {
    /**
     * Taken from the "group_number" argument in onCreate; getArguments() must be non-null there.
     */
    private String groupNumber;
    /**
     * Created lazily and shared by the cached display and the network display, so the list adapter
     * and showCategories always work on one instance.
     */
    private CategoryListAdapter categoryAdapter;


    private CategoryListAdapter getCategoryAdapter() {
        if (categoryAdapter == null) {
            categoryAdapter = new CategoryListAdapter(getActivity());
        }
        return categoryAdapter;
    }

    /**
     * A null or empty category list leaves the adapter as it is, so an empty response keeps the
     * cached items on screen.
     */
    private void showCategories(CategoryResp categoryResp) {
        List<CategoryResp.Category> categories = categoryResp.getCategories();
        if (categories != null && !categories.isEmpty()) {
            CategoryListAdapter adapter = getCategoryAdapter();
            adapter.setItems(categories);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Responses after detachment are ignored; request 1280 with code 1 updates the list, and other
     * codes show the server message.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request r = response.getRequestInfo();
        int requestId = r.getRequestId();
        switch (requestId) {
            case 1280: {
                CategoryResp categoryResp = (CategoryResp) response.getData();
                if (categoryResp != null && categoryResp.getCode() == 1) {
                    showCategories(categoryResp);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.trad_type;
    }


    /**
     * The cache file name is built from the user, group and flag, and the same values are used for
     * the request. A missing cache, a code other than 1 or a null timestamp leaves time at 0.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String ua = getCurrentUserId();
        String name = CategoryRequestManager.buildFileName(ua, groupNumber, null,
                "74_75", null, null, null, null);
        CategoryResp r = Utility.readCacheFile(getActivity(), ua, name, CategoryResp.class);
        long time = 0;
        if (r != null && r.getCode() == 1) {
            time = r.getTimestamp() == null ? 0 : r.getTimestamp();
            showCategories(r);
        }
        ensureHandler();
        new CategoryRequestManager(getActivity().getApplicationContext()).getCategoryListByGroupAndFlag(ua, time, "74_75",
                groupNumber, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupNumber = getArguments().getString("group_number");
    }

    /**
     * Taps on header rows are ignored by subtracting the header count. Items with a null id do not
     * return a result.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if ((parent instanceof ListView) && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }
        CategoryResp.Category item = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (item != null && item.getId() != null) {
            Intent intent = new Intent();
            intent.putExtra("text", item.toJson());
            setResultAndFinish(intent);
        }
    }

    /**
     * The adapter is set on the list before any categories arrive, so later calls to
     * showCategories fill the visible list.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setAdapter(getCategoryAdapter());
    }
}
