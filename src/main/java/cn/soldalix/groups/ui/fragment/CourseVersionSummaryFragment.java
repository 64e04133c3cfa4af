/*
 * Shows the course version categories of a group and opens the chosen version. loadCategories
 * first shows any cached response, then requests a fresh summary, and handleResponse turns the
 * reply into the same list. Request ids 1287 and 1289 are handled alike. Picking a row with an id
 * starts the course version screen with the group fields from the arguments and closes this one.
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
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.CategoryAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 课程版本列表
 */
@FragmentName("CourseVersionSummaryFragment")
public class CourseVersionSummaryFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Group fields read in onCreate. They are passed on unchanged when a version is opened, and
     * groupName is also the subtitle.
     */
    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;

    private ListView listView;

    private CategoryAdapter adapter;

    /**
     * Created on first use with counts enabled; the list view and showCategories share this one
     * instance.
     */
    private CategoryAdapter getAdapter() {
        if (adapter == null) {
            adapter = new CategoryAdapter(getActivity());
            adapter.setShowCount(true);
        }
        return adapter;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_list_view, container, false);
    }

    protected void showCategories(List<CategoryResp.Category> data) {
        CategoryAdapter adapter = getAdapter();
        adapter.setData(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Both request ids render the same way. Code 1 fills the list with the returned
        // categories; anything else shows the response message and keeps the current list.
        if (requestId == 1287) {
            CategoryResp resp = (CategoryResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                List<CategoryResp.Category> data = resp.getCategorys();
                showCategories(data);
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else if (requestId == 1289) {
            CategoryResp resp = (CategoryResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                List<CategoryResp.Category> data = resp.getCategorys();
                showCategories(data);
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            super.handleResponse(response);
        }
    }

    protected void loadCategories(String userId, String groupNumber) {
        // The cache file is named from the user and group alone, with every other part null. A
        // cached body with code 1 is shown at once, and the network request is sent either way.
        String fileName = CategoryRequestManager.buildFileName(userId, groupNumber, null, null, null, null, null, null);
        CategoryResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, CategoryResp.class);
        if (resp != null && resp.getCode() == 1) {
            showCategories(resp.getCategorys());
        }
        ensureHandler();
        CategoryRequestManager manager = new CategoryRequestManager(getActivity());
        manager.getVersionSummary(userId, groupNumber, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts after the view exists, so showCategories already has its list.
        loadCategories(getCurrentUserId(), groupNumber);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must be present; any missing string becomes null.
        Bundle args = getArguments();
        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        groupType = args.getString("group_type");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int count = ((ListView) parent).getHeaderViewsCount();
            // Header positions fall below the header count and are ignored.
            if (position - count < 0) {
                // Clicked on header
                return;
            }
        }
        CategoryResp.Category item = (CategoryResp.Category) parent.getItemAtPosition(position);

        // Rows without an id do nothing. A chosen version replaces this screen, so going back
        // skips it.
        if (item != null && item.getId() != null) {
            startActivityAndFinish(NormalActivity.createCourseVersionIntent(getActivity(), groupId,
                    groupNumber, groupName, groupType, String.valueOf(item.getId()), item.getName()));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, getTitleText());
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back,this);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        UIAction.setEmptyViewDefault(listView, getActivity(), null);
        listView.setAdapter(getAdapter());
    }

    /**
     * Protected so a subclass can supply another title; by default it is the course title.
     */
    protected String getTitleText() {
        return getString(R.string.course_title);
    }
}
