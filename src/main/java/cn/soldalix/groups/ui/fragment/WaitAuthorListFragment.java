/*
 * Lists the groups returned under the "wait_author_list" key for one parent id and opens a detail
 * screen for the row the user taps. onActivityCreated shows a cached GroupResp when its code is 1
 * and then requests the list; handleResponse renders the reply through showGroups into the base
 * class's adapter. A tap requests either school info or group info, and a matching reply starts a
 * detail activity with request code 1. When that activity returns RESULT_OK with data, the list is
 * fetched again.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("WaitAuthorListFragment")
public class WaitAuthorListFragment extends BaseListFragment2<GroupInfo> {

    /**
     * Parent id from the "parent_id" argument; it goes into the cache key, every list request and
     * both detail intents.
     */
    private String parentId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        parentId = args.getString("parent_id");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String currentUserId = getCurrentUserId();
        // The same user, type and parent id build the key here and are passed to the request, so
        // the cached and fetched lists match.
        String fileKey = GroupManager.buildGroupFileKey(currentUserId, "wait_author_list", null, parentId);
        GroupResp resp = Utility.readCacheFile(getActivity(), currentUserId, fileKey, GroupResp.class);
        if (resp != null && resp.getCode() == 1) {
            showGroups(resp);
        }
        ensureHandler();
        new GroupManager(getActivity().getApplicationContext())
                .getWaitAuthList(currentUserId, "wait_author_list", parentId, true, new WeakRefResponseListener(this));
    }

    @Override
    protected int getTitleResId() {
        return R.string.wait_author_title;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Only request code 1 with RESULT_OK and a non-null intent refreshes the list; other
        // codes, cancellations and results without data go to the superclass.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1://刷新数据
                    ensureHandler();
                    new GroupManager(getActivity().getApplicationContext())
                            .getWaitAuthList(getCurrentUserId(), "wait_author_list", parentId, true, new WeakRefResponseListener(this));
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected String getItemTitle(GroupInfo item) {
        return StringUtils.nullToEmpty(item.getName());
    }

    @Override
    protected String getItemValue(GroupInfo item) {
        // No value string is supplied for any row.
        return null;
    }

    @Override
    protected void handleResponse(Response response) {
        // Late replies after detaching are ignored, since every case below needs an attached
        // activity.
        if (!isAdded()) {
            return;
        }
        int reqId = response.getRequestInfo().getRequestId();
        switch (reqId) {
            // Reply read as a SchoolResponse: code 1 with a school opens the school info screen
            // for result 1, a null school ends handling with nothing shown, and any other reply
            // shows the response message.
            case 266: {
                dismissProgress();
                SchoolResponse data = (SchoolResponse) response.getData();
                if (data != null && data.getCode() == 1) {
                    SchoolResponse.School school = data.getSchool();
                    if (school == null) {
                        return;
                    }
                    Intent intent = NormalActivity.createSchoolInfoIntent(getActivity(), String.valueOf(school.getId()),
                            school.getGroupId(), school.getName(), 0, school, parentId);
                    startActivityForResult(intent, 1);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            // On code 1 with a group, this opens the group info screen for result 1; on any other
            // outcome nothing is shown.
            case 307: {
                GroupResp data = (GroupResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    GroupInfo group = data.getGroup();
                    if (group == null) {
                        return;
                    }
                    Intent intent = NormalActivity.createGroupInfoIntent(getActivity(), group, parentId);
                    startActivityForResult(intent, 1);
                }
                break;
            }
            // Reply read as a group list: it is rendered on code 1 and reported through the
            // response message otherwise.
            case 315: {
                GroupResp data = (GroupResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    showGroups(data);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            default:
                super.handleResponse(response);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupInfo i = (GroupInfo) parent.getItemAtPosition(position);
        String groupId = i.getGroupId();
        // Rows of type "5" fetch school info by group id; any other type fetches the group itself
        // and passes 307 so the reply reaches that case.
        if ("5".equals(i.getType())) {
            new GroupManager(getActivity().getApplicationContext())
                    .getSchoolInfoByGroupId(groupId, getCurrentUserId(), 0L,
                            "school_info", false, new WeakRefResponseListener(this));
        } else {
            new GroupManager(getActivity().getApplicationContext())
                    .findGroupByGroupId(getCurrentUserId(), groupId, 307,
                            new WeakRefResponseListener(this));
        }
    }

    /**
     * Replaces the whole adapter data with the response's groups and redraws.
     */
    private void showGroups(GroupResp resp) {
        PrefItemAdapter2<GroupInfo> adapter = getAdapter();
        adapter.setData(resp.getGroups());
        adapter.notifyDataSetChanged();
    }

    public static Intent newIntent(Context context, String parentId) {
        Intent intent = NormalActivityIntents.createIntent(context, WaitAuthorListFragment.class);
        // The extra uses the same key that onCreate reads from the arguments.
        intent.putExtra("parent_id", parentId);
        return intent;
    }
}
