/*
 * Lists the sub-categories of one college course category. onCreate reads category_id and title
 * from the arguments and closes the activity when category_id is empty. onActivityCreated first
 * shows any cached CategoryResp stored under the group id, category id and source type "12", then
 * requests fresh data with the cached timestamp. handleResponse repaints on a successful 3073
 * response with a non-empty list. A lazily built adapter is shared by the list view and the
 * display path. Item clicks open a category screen and the right title button opens a score query
 * screen. Subclasses can override shouldShowScoreButton, isAdapterSelectable and requestCatalog.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseMessageManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.CategoryListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 课程-高校版本-子目录
 */
@FragmentName("CourseCollegeCatalogFragment")
public class CourseCollegeCatalogFragment extends PrefListFragment {

    private CategoryListAdapter categoryAdapter;

    private String title;

    protected String categoryId;

    private CourseMessageManager catalogRequest;

    /**
     * isAdapterSelectable() is read only when the adapter is first built, so later changes to it
     * have no effect on setShowCount.
     */
    private CategoryListAdapter getCategoryAdapter() {
        if (categoryAdapter == null) {
            categoryAdapter = new CategoryListAdapter(getActivity());
            categoryAdapter.setShowCount(isAdapterSelectable());
        }
        return categoryAdapter;
    }

    private void showCategories(List<CategoryResp.Category> categories) {
        CategoryListAdapter adapter = getCategoryAdapter();
        if (adapter == null) {
            return;
        }
        // The arrow flag is set on every display, and notifyDataSetChanged makes the list redraw
        // with the new items.
        adapter.setItems(categories);
        adapter.setShowArrow(true);
        adapter.notifyDataSetChanged();
    }

    protected boolean shouldShowScoreButton() {
        return true;
    }

    /**
     * One manager is created per fragment and reused for every catalog request.
     */
    protected CourseMessageManager getCatalogRequest() {
        if (catalogRequest == null) {
            catalogRequest = new CourseMessageManager(getActivity().getApplicationContext());
        }
        return catalogRequest;
    }

    protected boolean isAdapterSelectable() {
        return true;
    }

    protected void requestCatalog(String groupNumber, long ts, String sourceType) {
        CourseMessageManager courseCollegeCategoryRequest = getCatalogRequest();
        // WeakRefResponseListener(this) delivers the answer to handleResponse; categoryId must
        // already be set by onCreate.
        courseCollegeCategoryRequest.getCourseCollegeUnitList(groupNumber, categoryId, sourceType, ts, true, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped, because showing
        // categories needs getActivity() to build the adapter.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 3073:
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<CategoryResp.Category> categories = resp.getCategorys();
                    // A null or empty list leaves whatever is already shown, such as cached items,
                    // instead of clearing it.
                    if (categories == null || categories.isEmpty()) {
                        break;
                    }

                    showCategories(categories);
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The group id is read here for both the cache lookup and the request.
        String groupNumber = getArguments().getString("group_id");
        String sourceType = "12";
        // The cache key is built from the same three values the request uses. For example, group
        // "g1", category "c2" and type "12" give one key for both.
        String key = CourseMessageManager.joinNonEmpty(groupNumber, categoryId, sourceType);
        CategoryResp resp = Utility.readCacheFile(getActivity(), groupNumber, key, CategoryResp.class);
        long ts = 0L;
        if (resp != null && resp.getCode() == 1) {
            // ts stays 0 when there is no usable cache or its timestamp is null.
            ts = resp.getTs() != null ? resp.getTs() : 0L;
            showCategories(resp.getCategorys());
        }

        showLoading();
        requestCatalog(groupNumber, ts, sourceType);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_btn) {
            // Passes categoryId and a path template with a string placeholder and an integer
            // placeholder; the placeholders are filled by the opened screen.
            startActivity(NormalActivity.newQueryIntent(getActivity(), categoryId, getString(R.string.college_course_score_title),
                    "/rest/universitysubject/query/unit/%1$s.json?ts=%2$d"));

        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        categoryId = args.getString("category_id");
        args.getString("group_id");
        title = args.getString("title");

        // An empty category_id makes the host activity finish, since the cache key, the request
        // and the score query all depend on it.
        if (StringUtils.isEmpty(categoryId)) {
            getActivity().finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView)parent;
            // Header rows are skipped. For example, with one header, position 0 gives -1 and
            // returns.
            if (position - listView.getHeaderViewsCount() < 0) {
                return;
            }
        }

        // getItemAtPosition takes the raw position including headers, so no offset is applied
        // here.
        CategoryResp.Category cat = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (cat != null && cat.getId() != null) {
            // Items without an id are ignored; the numeric id is passed on as a string.
            startActivity(NormalActivity.newCategoryIntent(getActivity(), cat.getName(), String.valueOf(cat.getId())));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(title));
        if (shouldShowScoreButton()) {
            UIAction.setRightTitleButton(view, R.string.college_course_score_title, this);
        }

        // listView comes from PrefListFragment; the adapter set here is the same instance
        // showCategories fills.
        listView.setAdapter(getCategoryAdapter());
    }
}
