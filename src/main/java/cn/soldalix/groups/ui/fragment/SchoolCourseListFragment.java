/*
 * Shows the course groups bound to a school group, filling the list first from a per-user cache
 * file and then from a network request. onCreate reads the group and message-type arguments.
 * onViewCreated builds the title bar and binds the list to a lazily created adapter.
 * onActivityCreated then derives the cache key, renders any cached response and starts the remote
 * load. The reply with request id 2839 goes through renderGroups, which refills the shared groups
 * list or, when the reply is empty, shows the empty view and deletes the cache file. A RESULT_OK
 * return from the add screen (request code 3) or the detail screen (request code 2) reloads the
 * list.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.GroupCourseAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SchoolCourseListFragment")
public class SchoolCourseListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;

    private GroupCourseAdapter adapter;

    private View emptyView;

    /**
     * Created on the first non-empty response, then cleared and refilled in place rather than
     * replaced. It stays null until a non-empty response arrives, so the adapter can be given
     * null.
     */
    private List<GroupInfo> groups;

    /**
     * Chooses the title text, which screen the right title button opens, and the suffix of the
     * cache key.
     */
    private String messageType;

    /**
     * Set in onActivityCreated to "school_course_list" plus messageType when that is non-empty.
     * For example, messageType "1069" gives "school_course_list1069". It names the cache file and
     * is passed with every load request.
     */
    private String cacheKey;

    private String groupNumber;

    private String groupId;

    private String groupName;

    private String appName;

    private String groupType;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_list_view, container, false);
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment has been detached, when getActivity() would return
        // null and the views are gone, so they are dropped.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 2839 is handled here; every other reply goes to the base class.
        if (requestId != 2839) {
            super.handleResponse(response);
        } else {
            Object o = response.getData();
            GroupResp resp = (GroupResp) o;
            // A non-null reply with code 1 counts as success. Anything else, including a null or
            // wrongly typed payload, ends in the generic response message.
            if (resp != null && resp.getCode() == 1) {
                renderGroups(resp);
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }
    }

    /**
     * Shared by the cached and the remote path, so both produce the same list state and empty-view
     * visibility.
     */
    private void renderGroups(GroupResp resp) {
        List<GroupInfo> n = resp.getGroups();

        if (n != null && !n.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            if (groups == null) {
                groups = new ArrayList<GroupInfo>();
            }
            groups.clear();
            groups.addAll(n);

        } else {
            emptyView.setVisibility(View.VISIBLE);
            if (groups != null) {
                groups.clear();
            }
            // An empty reply also removes the cache file for this key. Without this, the next
            // onActivityCreated would render stale courses from the cache before the remote load
            // finishes.
            String courseListFileName = CourseManager.buildCourseFileName(getCurrentUserId(), cacheKey,
                    null, null);
            Utility.deleteCacheFile(getActivity(), getCurrentUserId(), courseListFileName);
        }

         /* 更新Adapter */
        GroupCourseAdapter adapter = getAdapter();
        // getAdapter returns the same instance that onViewCreated set on the ListView, so
        // notifying it refreshes the visible list.
        adapter.setData(groups);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String userId = getCurrentUserId();
        StringBuilder builder = new StringBuilder();
        builder.append("school_course_list");
        if (!StringUtils.isEmpty(messageType)) {
            builder.append(messageType);
        }
        // Must be set before the cache read and loadGroups. The reload in onActivityResult reuses
        // this value.
        cacheKey = builder.toString();
        String fileName = CourseManager.buildCourseFileName(userId, cacheKey, null, null);
        GroupResp resp = Utility.readCacheFile(getActivity(), userId, fileName, GroupResp.class);
        // A cached reply is accepted only with code 1. Otherwise the list stays empty until the
        // network answers.
        if (resp != null && resp.getCode() == 1) {
            renderGroups(resp);
        }

        // The remote load runs even when the cache rendered, so the cached rows are replaced when
        // the fresh reply arrives.
        loadGroups(cacheKey);
    }

    private void loadGroups(String cacheKey) {
        ensureHandler();

        CourseManager cm = new CourseManager(getActivity().getApplicationContext());
        // The reply comes back through handleResponse with request id 2839. The manager gets the
        // application context rather than the activity.
        cm.getSchoolBindCourses(getCurrentUserId(), groupNumber, messageType, cacheKey, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return that carries a result intent reloads. Request code 2 comes from
        // onItemClick (course detail) and 3 from onClick (add screen).
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            switch (requestCode) {
                case 2:
                case 3:
                    loadGroups(cacheKey);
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
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            Intent intent = null;
            // "1181" opens the model-push screen flagged isFromPush, while "1069" and "1186" open
            // the add-course screen. For any other messageType the intent stays null and the
            // button does nothing.
            if ("1181".equals(messageType)) {
                intent = NormalActivity.createModelPushIntent(getActivity(), groupId, groupNumber, groupName, groupType, messageType);
                intent.putExtra("isFromPush", true);
            } else if ("1069".equals(messageType)
                    || "1186".equals(messageType)) {
                intent = NormalActivity.createAddCourseIntent(getActivity());
                NormalActivity.putCourseArgs(intent, true, groupId, groupNumber, messageType);
            }
            if (intent != null) {
                startActivityForResult(intent, 3);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, or getArguments() returns null and this line throws. Each
        // optional key is read only if present, so a missing one leaves its field null.
        Bundle arg = getArguments();
        if (arg.containsKey("message_type")) {
            messageType = arg.getString("message_type");
        }
        if (arg.containsKey("group_number")) {
            groupNumber = arg.getString("group_number");
        }
        if (arg.containsKey("group_id")) {
            groupId = arg.getString("group_id");
        }
        if (arg.containsKey("group_name")) {
            groupName = arg.getString("group_name");
        }
        if (arg.containsKey("group_type")) {
            groupType = arg.getString("group_type");
        }
        appName = arg.getString("app_name");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Header rows give a negative adjusted position and are ignored. The item is still
            // fetched by the raw position, which getItemAtPosition resolves across headers.
            int p = position - ((ListView) parent).getHeaderViewsCount();

            if (p < 0) {
                return;
            }
        }
        GroupBaseInfo gi = (GroupInfo) parent.getItemAtPosition(position);
        // Rows without a GroupInfo or without an id open nothing.
        if (gi == null || gi.getId() == null) {
            return;
        }

        // The chosen course's id and group id are passed as strings, alongside this fragment's own
        // group, so the detail screen knows both the course and its parent.
        String parentGroupId = String.valueOf(gi.getId());
        String courseGroupNumber = String.valueOf(gi.getGroupId());
        String courseName = gi.getName();
        Intent intent = NormalActivity.createCourseDetailIntent(getActivity(), this.groupId, groupNumber, groupName, groupType, "", parentGroupId, courseGroupNumber, courseName, messageType);
        NormalActivity.putCourseArgs(intent, true, this.groupId, groupNumber, messageType);

        startActivityForResult(intent, 2);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String msg;
        // For "1181" the title is formatted with appName from the arguments; every other type uses
        // the course-reading title.
        if ("1181".equals(messageType)) {
            msg = getString(R.string.model_messay_automatic_push, appName);
        } else {
            msg = getString(R.string.course_reading_automatic_push);
        }
        UIAction.setTitleText(this, msg);
        UIAction.setSubTitleText(this, groupName);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_add, this);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(getAdapter());

        // Must be looked up before any renderGroups call, because that method toggles its
        // visibility without a null check.
        emptyView = view.findViewById(R.id.empty_view);
    }

    /**
     * Created lazily so onViewCreated and renderGroups always share one adapter, whichever runs
     * first.
     */
    private GroupCourseAdapter getAdapter() {
        if (adapter == null) {
            adapter = new GroupCourseAdapter(getActivity());
        }
        return adapter;
    }
}
