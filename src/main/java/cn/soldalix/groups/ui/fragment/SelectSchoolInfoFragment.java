/*
 * Lists schools for the user to pick one and returns the chosen school as JSON under "text".
 * onCreate records whether the user has an active group. onActivityCreated first shows any cached
 * list with code 1, then requests all schools and passes that membership flag along. Responses
 * with request id 299 replace the adapter's items or show an error message, and tapping a
 * non-header row finishes with that school.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("SelectSchoolInfoFragment")
public class SelectSchoolInfoFragment extends BaseListFragment2<SchoolResponse.School> {

    /**
     * Set in onCreate, which runs before onActivityCreated sends it with the school list request.
     */
    private boolean isMember;

    /**
     * Replaces all items with the response's schools, so each successful response or cache read
     * overwrites what was shown.
     */
    private void showSchools(SchoolResponse resp) {
        PrefItemAdapter2<SchoolResponse.School> adapter = getAdapter();
        adapter.setItems(resp.getSchools());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getItemLayoutRes() {
        return R.layout.pref_item;
    }

    @Override
    protected int getTitleResId() {
        return R.string.group_campus_name;
    }

    @Override
    protected String getItemTitle(SchoolResponse.School item) {
        return item.getName();
    }

    @Override
    protected String getItemValue(SchoolResponse.School item) {
        return item.getDescription();
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Both the success and failure branches return here, so only other request ids reach
            // the base class.
            case 299: {
                SchoolResponse resp = (SchoolResponse)response.getData();
                if (resp != null && resp.getCode() == 1) {
                    showSchools(resp);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                return;
            }
        }
        super.handleResponse(response);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final String currentUserId = this.getCurrentUserId();
        final String cacheKey = GroupManager.buildGroupFileKey(currentUserId, "all_school", (String)null, (String)null);
        SchoolResponse resp = Utility.readCacheFile(getActivity(), currentUserId, cacheKey, SchoolResponse.class);
        // Cached data with a code other than 1 is ignored, and the list waits for the network
        // response.
        if ((resp != null) && (resp.getCode() == 1)) {
            showSchools(resp);
        }
        ensureHandler();
        GroupManager manager = new GroupManager(getActivity().getApplicationContext());
        manager.getAllSchoolList(currentUserId, isMember, "all_school", true, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isMember = ContentQueries.GroupMember.hasActiveGroup(getActivity(), getCurrentUserId());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent instanceof ListView) {
            ListView list = (ListView) parent;
            // Positions below the header count are header rows, e.g. with one header, position 0
            // gives -1 and is ignored.
            if (position - list.getHeaderViewsCount() < 0) {
                return;
            }
        }
        SchoolResponse.School school = (SchoolResponse.School) parent.getItemAtPosition(position);
        // A null item is ignored and the screen stays open.
        if (school == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("text", school.toJsonString());
        setResultAndFinish(intent);
    }
}
