/*
 * Lists the categories under one category for a group, with a count shown on each row.
 * onActivityCreated first shows any cached response from a file named after the same user, group
 * and category, then requests a fresh summary. A successful reply with request id 1288 replaces
 * the adapter's items. Tapping a row opens a message search filtered to that category and finishes
 * this screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.CategoryAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 课程分类汇总列表
 */
@FragmentName("CourseCategorySummaryFragment")
public class CourseCategorySummaryFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    private String categoryId;
    private String categoryName;
    private ListView listView;

    /**
     * Created on first use so that showCategories, which may run from the cache before or after
     * onViewCreated, and the ListView share one adapter instance.
     */
    private CategoryAdapter getAdapter() {
        if (categoryAdapter == null) {
            categoryAdapter = new CategoryAdapter(getActivity());
            categoryAdapter.setShowCount(true);
        }
        return categoryAdapter;
    }
    private CategoryAdapter categoryAdapter;

    /**
     * 更新分类列表的显示
     *
     * @param categories 分类列表
     */
    public void showCategories(List<CategoryResp.Category> categories) {
        CategoryAdapter adapter = getAdapter();
        adapter.setItems(categories);
        adapter.notifyDataSetChanged();
    }

    /**
     * 处理服务器请求完成的结果
     *
     * @param response 请求的响应数据对象
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        switch (response.getRequestInfo().getRequestId()) {
            case 1288: {
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                showCategories(resp.getCategorys());
                break;
            }
            default:
                break;
        }

        super.handleResponse(response);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cache name is built from the same user, group and category ids as the request below,
        // so a cached summary appears immediately and the network reply replaces it.
        String json = CategoryRequestManager.buildFileName(getCurrentUserId(), groupNumber, null, null, null, categoryId, null, null);
        CategoryResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), json, CategoryResp.class);
        if (resp != null && resp.getCode() == 1) {
            showCategories(resp.getCategorys());
        }

        ensureHandler();
        CategoryRequestManager requestManager = new CategoryRequestManager(getActivity().getApplicationContext());
        requestManager.getCategorySummary(getCurrentUserId(),
                groupNumber, categoryId, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn: {//返回
                getActivity().onBackPressed();
                break;
            }
        }
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_list_view, container, false);
    }

    /**
     * Requires arguments to be set. groupId, groupName and groupType are not used for loading
     * here; they are forwarded to the search in onItemClick.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        groupType = args.getString("group_type");
        categoryId = args.getString("category_id");
        categoryName = args.getString("category_name");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A negative position after subtracting the header count means a header was tapped.
        // getItemAtPosition still receives the raw position, because the adapter view accounts for
        // headers itself.
        if (parent instanceof ListView) {
            int p = position - ((ListView) parent).getHeaderViewsCount();
            if (p < 0) {
                return;
            }
        }

        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (category == null) {
            return;
        }
        // A category without an id cannot be turned into a search filter, so the tap is ignored.
        if (category.getId() == null) {
            return;
        }
        String categoryId = String.valueOf(category.getId());

        SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(groupId,
                groupNumber,
                groupType,
                groupName,
                category.getName(),
                categoryId);

        params.setCategory(5);
        params.setMessageType(null);
        Intent intent = SearchMessage.createIntentWithOptions(getActivity(), params);
        // Finishes this screen, so going back from the search skips the summary.
        startActivityAndFinish(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(categoryName));
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(getAdapter());
        UIAction.setEmptyViewDefault(listView, getActivity(), null);
    }
}
