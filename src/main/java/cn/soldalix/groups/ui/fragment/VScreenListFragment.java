/*
 * Lists the screens of a group and opens the chosen one. onCreate reads the title and group
 * arguments, and onActivityCreated requests the screens for groupNumber. handleResponse then
 * either opens a single usable screen directly, finishing this list, or fills the adapter. A
 * screen is usable only when it has a screen id, a group id and a serial number, the same test
 * that item clicks apply.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VScreenManager;
import cn.soldalix.groups.logic.transport.data.GroupScreenResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

@FragmentName("VScreenListFragment")
public class VScreenListFragment extends BaseListFragment<GroupScreenResp.GroupScreen> {

    private String title;
    private String groupNumber;
    private String groupName;

    /**
     * Needs a non-null screen id because it is unboxed with longValue; both callers check it
     * first. With finishCurrent true, the target replaces this list, so back skips it.
     */
    private void openTarget(GroupScreenResp.GroupScreen item, boolean finishCurrent) {
        Intent intent = NormalActivity.newVScreenIntent(getActivity(), item.getSerialNumber(), item.getScreenId().longValue(),
                item.getGroupId());
        if (finishCurrent) {
            startActivityAndFinish(intent);
        } else {
            startActivity(intent);
        }
    }

    @Override
    protected CharSequence getItemText(GroupScreenResp.GroupScreen item) {
        return item.getGroupName();
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after detach are dropped. Other request ids go to the base list
        // handling, and only the screen-list id is handled here.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 5632) {
            super.handleResponse(response);
            return;
        }

        dismissProgress();
        GroupScreenResp resp = (GroupScreenResp) response.getData();
        // The loading dialog is hidden first. A null body or a code other than 1 shows the server
        // message and leaves the list empty.
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }

        List<GroupScreenResp.GroupScreen> groupScreens = resp.getGroupScreens();
        // 只有一个屏幕时直接打开
        if (groupScreens != null && groupScreens.size() == 1) {
            GroupScreenResp.GroupScreen item = groupScreens.get(0);
            if (item != null && item.getScreenId() != null &&
                    !StringUtils.isEmpty(item.getGroupId()) &&
                    !StringUtils.isEmpty(item.getSerialNumber())) {
                openTarget(item, true);
                return;
            }
        }

        // Reached with several screens, none, a null list, or one screen missing a field. In the
        // last case that single screen is listed, but tapping it does nothing.
        KeyValueAdapter<GroupScreenResp.GroupScreen> adapter = getAdapter();
        adapter.setItems(groupScreens);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoadingWithId(R.string.please_wait, true);
        ensureHandler();
        VScreenManager m = new VScreenManager(getActivity().getApplicationContext());
        m.getVScreenListBySchoolId(groupNumber, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the fields stay null, and the title and group name then show as empty
        // text.
        if (bundle != null) {
            title = bundle.getString("title");
            groupNumber = bundle.getString("group_number");
            groupName = bundle.getString("group_name");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupScreenResp.GroupScreen item = (GroupScreenResp.GroupScreen) parent.getItemAtPosition(position);
        // Rows missing any field are ignored. Valid rows open without finishing, so back returns
        // to this list.
        if (item == null || (item.getScreenId() == null) ||
                    StringUtils.isEmpty(item.getGroupId()) ||
                    StringUtils.isEmpty(item.getSerialNumber())) {
            return;
        }

        openTarget(item, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.emptyIfNull(title));
        UIAction.setSubTitleText(this, StringUtils.emptyIfNull(groupName));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.pref_sub_list_view;
    }
}
