/*
 * Lists the course categories of one group and opens a search screen limited to the chosen
 * category. When the activity is created, finishActivity shows any cached CategoryResp and then
 * requests the catalog. A response with request id 2828 and code 1 refills the same adapter. Other
 * ids go to the base class, and failed 2828 responses produce a message. getScrollableView hands
 * the list to ScrollChecker.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.CatalogAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ScrollChecker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.ExtendListView;

/**
 * 课程目录
 */
@FragmentName("CourseDirectoryFragment")
public class CourseDirectoryFragment extends BaseFragment implements AdapterView.OnItemClickListener, ScrollChecker.ScrollableViewProvider {

    private String groupType;
    private String groupNumber;
    private String groupName;
    private String groupId;
    private ExtendListView listView;
    private CatalogAdapter adapter;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.extend_list_view, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be supplied, or this throws NullPointerException; a missing key
        // leaves its field null.
        Bundle data = getArguments();
        groupId = data.getString("group_id");
        groupNumber = data.getString("group_number");
        groupType = data.getString("group_type");
        groupName = data.getString("group_name");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ExtendListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // The adapter may still be empty here; onActivityCreated fills it.
        listView.setAdapter(popFragment());
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        // Null data or a code other than 1 falls through to showResponseMessage below.
        if (response.getRequestInfo().getRequestId() == 2828) {
            CategoryResp resp = (CategoryResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                showCategories(resp);
                return;
            }
        } else {
            super.handleResponse(response);
            return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * listView must already exist. Callers are onActivityCreated and network responses, both after
     * onViewCreated.
     */
    private void showCategories(CategoryResp resp) {
        CatalogAdapter adapter = popFragment();
        adapter.setItems(resp.getCategorys());
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        finishActivity();
    }

    /**
     * Lazily creates and returns the one CatalogAdapter shared by onViewCreated and
     * showCategories.
     */
    private CatalogAdapter popFragment() {
        if (adapter == null) {
            adapter = new CatalogAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Loads the catalog. A cached copy keyed by user, "course_category" and group number is shown
     * before the network answers, and then a fresh request is issued.
     */
    private void finishActivity() {
        String userId = getCurrentUserId();
        String categoryCacheFileName = CourseManager.buildCourseFileName(userId, "course_category", groupNumber, null);
        CategoryResp resp = Utility.readCacheFile(getActivity(), userId, categoryCacheFileName, CategoryResp.class);
        if (resp != null && resp.getCode() == 1) {
            showCategories(resp);
        }
        ensureHandler();
        // The manager receives the application context rather than the activity.
        new CourseManager(getActivity().getApplicationContext())
                .getCourseCatalog(userId, groupNumber, "course_category", true, (Response.ResponseListener) new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include header views. With one header, position 0 is skipped here and position
        // 1 is read through getItemAtPosition as the first category.
        if (parent instanceof ListView) {
            ListView v = (ListView) parent;
            // header rows are not categories
            if (position - v.getHeaderViewsCount() < 0) {
                return;
            }
        }

        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (category == null) {
            return;
        }
        // The category id becomes the search type string. The options carry the group fields and
        // the category name, with mode 5 set.
        String type = String.valueOf(category.getId());
        SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName, category.getName(), type);
        params.setMode(5);
        startActivity(SearchMessage.createIntentWithOptions(getActivity(), params));
    }

    @Override
    public View getScrollableView() {
        return listView;
    }
}
