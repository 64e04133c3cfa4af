/*
 * Lists the graduate classes under a parent group and opens a screen for the class the user taps.
 * onActivityCreated first shows any cached GroupResp, then queries the server and passes the
 * cached timestamp, or 0 when there is none. The 2066 response replaces the adapter data through
 * showGroups.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("SchoolGraduateClassFragment")
public class GraduateClassFragment extends BaseListFragment2<GroupInfo> {

    /**
     * Read from the "parent_group_number" argument; it is used in the cache key, in the query and
     * in the intent for each tapped class.
     */
    private String parentGroupNumber;

    /**
     * Sets the adapter data to the response's groups, whatever that list holds.
     */
    private void showGroups(GroupResp response) {
        List<GroupInfo> list = response.getGroups();
        PrefItemAdapter2<GroupInfo> adapter = getAdapter();
        adapter.setData(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getTitleResId() {
        return R.string.graduate_class_title;
    }

    @Override
    protected String getItemTitle(GroupInfo d) {
        return d.getName();
    }

    @Override
    protected String getItemValue(GroupInfo d) {
        // A null description is shown as an empty string.
        return StringUtils.nullToEmpty(d.getDescription());
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped, because getActivity()
        // would be null.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 2066) {
            GroupResp d = (GroupResp) response.getData();
            // On failure only the message is shown, and any cached list already on screen stays.
            if (d == null || d.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            showGroups(d);
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        String key = ClassGroupLogic.buildGraduateKey(userId, parentGroupNumber);
        GroupResp response = Utility.readCacheFile(getActivity(), userId, key, GroupResp.class);
        // Stays 0 when there is no valid cache or its ts is null; otherwise the cached ts goes to
        // the query.
        long timestamp = 0;
        if (response != null && response.getCode() == 1) {
            if (response.getTs() != null) {
                timestamp = response.getTs();
            }
            showGroups(response);
        }
        // The handler is created before the listener that wraps this fragment is handed to the
        // request.
        ensureHandler();
        new ClassGroupLogic(getActivity().getApplicationContext()).queryGraduateClassList(userId, parentGroupNumber, timestamp, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        parentGroupNumber = arg.getString("parent_group_number");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            // A negative offset means a header row was tapped, so there is no class to open.
            if (position - listView.getHeaderViewsCount() < 0) {
                return;
            }
        }
        GroupInfo item = (GroupInfo) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        String groupNumber = item.getNumber();
        // A class without a number cannot be opened, so the tap is ignored; a missing name is
        // passed on as an empty string.
        if (StringUtils.isEmpty(groupNumber)) {
            return;
        }
        String groupName = StringUtils.nullToEmpty(item.getName());
        startActivity(NormalActivity.graduateClassIntent(getActivity(), parentGroupNumber, groupNumber, groupName));
    }
}
