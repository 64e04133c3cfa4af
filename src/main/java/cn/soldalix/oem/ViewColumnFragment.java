/*
 * Lists the course column categories of one group. It shows a cached reply first and then requests
 * a fresh catalog, whose reply replaces the rows. Tapping a category opens the message search
 * screen, limited to that category's id and name.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.adapter.CourseAdapter;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

@FragmentName("ViewColumnFragment")
public class ViewColumnFragment extends BaseListFragment<CategoryResp.Category> {

    @SimpleAutowire(value = "group_id")
    String groupId;

    @SimpleAutowire(value = "group_number")
    String groupNumber;

    @SimpleAutowire(value = "group_type")
    String groupType;

    @SimpleAutowire("group_name")
    String groupName;

    /**
     * group_number is put in directly and again through ArgumentInjector together with the other
     * three values.
     */
    public static Intent createIntent(Context context, String groupNumber, String groupId, String groupName, String groupType) {
        Intent i = NormalActivityIntents.createIntent(context, ViewColumnFragment.class);

        i.putExtra("group_number", groupNumber);
        ArgumentInjector.injectIntent(i, ViewColumnFragment.class, groupId, groupNumber, groupType, groupName);
        return i;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        return new CourseAdapter(getItemLayout());
    }

    private void showCategories(CategoryResp resp) {
        adapter.setNewData(resp.getCategorys());
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Any other request id is passed on to the base list handling.
        if (requestId != R.id.request_course_column_category) {
            super.onResponse(response);
            return;
        }

        CategoryResp resp = (CategoryResp) response.getData();
        // A missing body or a code other than 1 shows the response message and leaves the current
        // rows, such as cached ones, unchanged.
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        showCategories(resp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The cache name uses the user id, the key "course_category" and the group number, the
        // same key and group number the request below sends.
        String fileName = CourseManager.buildCourseFileName(userId,
                "course_category", groupNumber, null);
        CategoryResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, CategoryResp.class);
        ensureHandler();
        // Cached data is shown at once only if it was a successful reply; the network request
        // below is made in every case.
        if (resp != null && resp.getCode() == 1) {
            showCategories(resp);
        }

        CourseManager manager = new CourseManager(getAppContext());
        manager.getCourseGroupCatalog("1", userId, groupNumber, "course_category", true, true, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        CategoryResp.Category category = (CategoryResp.Category) adapter.getItem(position);
        if (category == null) {
            return;
        }

        // A category without an id cannot be searched, so the click is ignored.
        Long id = category.getId();
        if (id == null) {
            return;
        }

        Intent intent = SearchMessage.createIntent(getActivity());
        SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName,
                category.getName(), String.valueOf(id));
        options.setCategory(5);
        // Only group types "5" and "23" get a message type ("1011" and "1199"); for any other type
        // it stays unset.
        if ("5".equals(groupType)) {
            options.setMessageType("1011");
        } else if ("23".equals(groupType)) {
            options.setMessageType("1199");
        }
        // The search screen receives the options as JSON, the category itself as JSON, and the
        // group type as its origin.
        intent.putExtra("options", options.toJson59());
        intent.putExtra("chapter_info_text", category.toJson());
        intent.putExtra("from_where", groupType);
        startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.course_group_add_column);
    }
}
