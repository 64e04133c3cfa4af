/*
 * Lists a group's school column categories as text rows and acts on a tapped row. Categories are
 * shown first from a per-user cache file and then from a network request whose reply arrives in
 * onResponse; both paths feed showCategories, which replaces the adapter's data. A tap either
 * returns the category as JSON to the caller when the "select" argument is true, or opens the
 * message search screen filtered to that category. The group fields read from the arguments in
 * onCreate are used by the request and by the search options.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("SelectColumnFragment")
public class SelectColumnFragment extends BaseListFragment<CategoryResp.Category> {

    private String groupId;
    private String groupNumber;
    private String groupType;
    private String groupName;
    private boolean isSelectMode;

    /**
     * An empty list is ignored, so rows already shown, for example from the cache, stay in place
     * and are not cleared.
     */
    protected void showCategories(CategoryResp resp) {
        if (Utility.isEmpty(resp.getCategorys())) {
            return;
        }
        KeyValueAdapter<CategoryResp.Category> adapter = getAdapter();
        adapter.setData(resp.getCategorys());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected CharSequence getItemText(CategoryResp.Category item) {
        return item.getName();
    }

    @Override
    public void onResponse(Response response) {
        // The reply may arrive after the fragment has left its activity; such replies are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Only request ids 1285 and 1292 carry category data for this screen; any other id goes to
        // the base class.
        if(requestId != 1285 &&
                requestId != 1292) {
            super.onResponse(response);
        } else {
            CategoryResp resp = (CategoryResp)response.getData();
            // A code of 1 marks success; a null payload or any other code shows the response
            // message and leaves the list as it is.
            if(resp != null && resp.getCode() == 1) {
                showCategories(resp);
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadCategories(groupNumber);
    }

    protected void loadCategories(String groupNumber) {
        // The cache name is built from the current user and the groupNumber field, with every
        // other filter slot null.
        final String fileName = CategoryRequestManager.buildFileName(getCurrentUserId(), this.groupNumber, null, null, null, null, null, null);
        CategoryResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, CategoryResp.class);
        // Cached data is shown at once so the list is filled while the network request below runs;
        // the reply then replaces it through onResponse.
        if(resp != null) {
            showCategories(resp);
        }
        ensureHandler();
        CategoryRequestManager manager = new CategoryRequestManager(getActivity().getApplicationContext());
        manager.getSchoolMyColumnCategory(getCurrentUserId(), this.groupNumber, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        // Arguments are optional; without them the group fields stay null and select mode stays
        // off.
        if (arg != null) {
            groupType = arg.getString("group_type");
            groupId = arg.getString("group_id");
            groupNumber = arg.getString("group_number");
            groupName = arg.getString("group_name");
            isSelectMode = arg.getBoolean("select", false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        // A tap does nothing when the item or its id is null, in either mode.
        if(category == null) {
            return;
        }
        Long categoryId = category.getId();
        if(categoryId == null) {
            return;
        }

        if (isSelectMode) {
            // In select mode the caller receives the category serialized as JSON under the "text"
            // extra, and this screen closes.
            Intent intent = new Intent();
            intent.putExtra("text", category.toJson());
            setResultAndFinish(intent);
        } else {
            // The category name and its id as a string become the search filter, together with the
            // group fields from the arguments.
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName, category.getName(), String.valueOf(categoryId));
            options.setCategory(5);
            options.setMessageType("1011");
            startActivity(SearchMessage.createIntentWithOptions(getActivity(), options));
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.main_right_menu_school_column;
    }

    @Override
    protected int getItemLayoutResId() {
        return R.layout.pref_item_a;
    }
}
