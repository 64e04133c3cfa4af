/*
 * Lists the user's courses and lets one be pushed to a group. onActivityCreated builds a cache key
 * from "my_joined_course_list" plus the message type, shows any cached GroupResp with code 1 at
 * once, then requests fresh data. Both the cached and the request-2839 results pass through
 * showGroups, which refills one shared list and adapter. Tapping a row sends request 2842 with the
 * course id, the group number and the push flag set to enabled; a success code of 1 finishes with
 * an empty result Intent.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ClassSchedule;
import cn.soldalix.groups.logic.transport.data.CoursePushInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.GroupCourseAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("MyJoinedCourseListFragment")
public class MyJoinedCourseListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private GroupCourseAdapter adapter;

    private View emptyView;

    /**
     * Filled only when "group_number" is present in the arguments, otherwise null. It is sent as
     * the group id of the push.
     */
    private String groupNumber;
    private String messageType;

    /**
     * The list given to the adapter. showGroups reuses the same instance across updates instead of
     * replacing it.
     */
    private List<GroupInfo> groups;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {

            // Course list response. Code 1 shows the groups. Anything else shows the server
            // message and reveals the empty view, leaving any cached rows in the adapter.
            case 2839: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    showGroups(resp);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            break;

            // The progress dismissed here was shown by onItemClick. Only the response code is
            // checked, through the BaseResp type.
            case 2842: {
                dismissProgress();
                BaseResp info = (CoursePushInfo) response.getData();
                if (info != null && info.getCode() == 1) {
                    setResultAndFinish(new Intent());
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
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
        String userId = getCurrentUserId();
        // Builds the cache key. For example, messageType "2" gives "my_joined_course_list2"; a
        // null or empty type leaves just the prefix.
        StringBuilder key = new StringBuilder();
        key.append("my_joined_course_list");
        if (!StringUtils.isEmpty(messageType)) {
            key.append(messageType);
        }
        String resourceObjKey = key.toString();
        String fileName = CourseManager.buildCourseFileName(userId, resourceObjKey, (String) null, (String) null);
        // Cached data only fills the screen early. The network request below runs whether or not a
        // usable cache was found.
        GroupResp network = Utility.readCacheFile(getActivity(), userId, fileName, GroupResp.class);
        if (network != null && network.getCode() == 1) {
            showGroups(network);
        }
        // The request is sent with the same key that named the cache file read above.
        loadGroups(resourceObjKey);
    }

    private void showGroups(GroupResp resp) {
        List<GroupInfo> gs = resp.getGroups();
        // An empty or missing group list shows the empty view and clears earlier rows. If nothing
        // was loaded before, groups stays null and the adapter receives null.
        if (gs == null || gs.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            if (groups != null) {
                groups.clear();
            }
        } else {
            emptyView.setVisibility(View.GONE);
            if (groups == null) {
                groups = new ArrayList<GroupInfo>();
            }
            // Clearing and refilling keeps the same list object the adapter already holds.
            groups.clear();
            groups.addAll(gs);
        }
        GroupCourseAdapter adapter = getListAdapter();
        adapter.setData(groups);
        adapter.notifyDataSetChanged();
    }

    private void loadGroups(String resourceObjKey) {
        ensureHandler();
        // Uses the application context, so the request does not hold on to the activity.
        new CourseManager(getActivity().getApplicationContext())
                .getSchoolBindCourses(getCurrentUserId(), groupNumber, messageType, resourceObjKey,
                        true, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments must be present, because containsKey is called on them with no null check.
        if (bundle.containsKey("group_number")) {
            groupNumber = bundle.getString("group_number");
        }
        messageType = bundle.getString("message_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.chose_me_add_course);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(getListAdapter());
        emptyView = view.findViewById(R.id.empty_view);
    }

    /**
     * Created lazily, so onViewCreated and showGroups always work on the same adapter instance.
     */
    private GroupCourseAdapter getListAdapter() {
        if (adapter == null) {
            adapter = new GroupCourseAdapter(getActivity());
        }
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Taps on header rows give a negative position after subtracting the header count, and
            // are ignored.
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }
        GroupInfo groupInfo = (GroupInfo) parent.getItemAtPosition(position);
        // Rows without a course id are ignored, so no request is sent for them.
        if (groupInfo != null && groupInfo.getId() != null) {
            String id1 = String.valueOf(groupInfo.getId());

            CoursePushInfo pushInfo = new CoursePushInfo();
            ClassSchedule coursePush = new ClassSchedule();
            coursePush.setCourseId(id1);
            coursePush.setGroupId(groupNumber);
            // The push is always sent with the ENABLED flag; this screen has no way to send any
            // other value.
            coursePush.setIspush(Constants.ToggleFlag.ENABLED.intValue());

            pushInfo.setCoursePush(coursePush);
            pushInfo.setAppType(messageType);

            ensureHandler();
            // The second argument is false, and the dialog stays up until the 2842 response
            // dismisses it.
            showLoadingWithId(R.string.submitting_data, false);
            new CourseManager(getActivity().getApplicationContext())
                    .setSchoolReadCoursePushWeek(getCurrentUserId(),
                            pushInfo, new WeakRefResponseListener(this));
        }
    }
}
