/*
 * Lists a group's school columns. It shows a cached reply first and passes that cache's timestamp
 * to CategoryRequestManager, then fills the list again from the reply. Before the rows are set,
 * the empty-list hint is worded for managers or for ordinary members. Tapping a column opens the
 * message search screen for that category.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.comm.adapter.ColumnAdapter;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.content.ContentQueries;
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

@FragmentName("ViewSchoolColumnFragment")
public class ViewSchoolColumnFragment extends BaseListFragment<CategoryResp.Category> {

    /**
     * Created on the first onActivityCreated and reused if that method runs again.
     */
    private CategoryRequestManager columnRequest;

    @SimpleAutowire(value = "group_id")
    String groupId;

    @SimpleAutowire(value = "group_number")
    String groupNumber;

    @SimpleAutowire(value = "group_type")
    String groupType;

    @SimpleAutowire("group_name")
    String groupName;

    public static Intent createIntent(Context context, String groupNumber, String groupId, String groupName, String groupType) {
        Intent i = NormalActivityIntents.createIntent(context, ViewSchoolColumnFragment.class);

        i.putExtra("group_number", groupNumber);
        ArgumentInjector.injectIntent(i, ViewSchoolColumnFragment.class, groupId, groupNumber, groupType, groupName);
        return i;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.college_course_item;
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        return new ColumnAdapter(getItemLayout());
    }

    protected void showCategories(CategoryResp resp) {
        if (resp == null) {
            return;
        }
        ColumnAdapter adapter = (ColumnAdapter) getAdapter();
        // Whether the current user manages this group picks the empty-list hint, so a manager and
        // a member see different wording.
        boolean manager = ContentQueries.GroupMember.isManager(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
        updateEmptyView();
        TextView tvEmpty = adapter.getEmptyView().findViewById(R.id.empty_text);
        tvEmpty.setText(manager ? R.string.column_is_null_manager_hint : R.string.column_is_null_user_hint);
        // The hint is prepared while the empty view exists and is then hidden before the rows are
        // set.
        hideEmptyView();

        adapter.setNewData(resp.getCategorys());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != R.id.get_group_column_list) {
            super.onResponse(response);
            return;
        }
        CategoryResp resp = (CategoryResp) response.getData();
        // Failures are dropped without a message, so cached rows shown earlier stay visible.
        if (resp == null || resp.getCode() != 1) {
            return;
        }
        showCategories(resp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String file = CategoryRequestManager.buildFileName(getCurrentUserId(), groupNumber,
                null, null, null, null, null, null);


        CategoryResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), file, CategoryResp.class);
        // Stays 0 when there is no usable cache or the cache has no timestamp; a cached reply with
        // ts 1500 makes the request send 1500.
        long ts = 0;
        if (resp != null && resp.getCode() == 1) {
            if (resp.getTs() != null) {
                ts = resp.getTs();
            }
            showCategories(resp);
        }
        ensureHandler();
        if (columnRequest == null) {
            columnRequest = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        // Sent in every case, with or without cached data, and its reply arrives through
        // onResponse.
        columnRequest.getSchoolColumnCategory(getCurrentUserId(), ts, groupNumber, true, new WeakRefResponseListener(this));
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        CategoryResp.Category category = (CategoryResp.Category) adapter.getItem(position);
        if (category == null) {
            return;
        }

        Long id = category.getId();
        // A column without an id cannot be searched, so the click is ignored.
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
        UIAction.setTitleRes(this, R.string.column);
    }
}
