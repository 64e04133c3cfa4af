/*
 * Lists the course groups for one group and message type in two sections, a school section and a
 * class section, each with its own lazily created GroupCourseAdapter. onCreate reads the
 * arguments, and onViewCreated wires the title bar and both lists. onActivityCreated then shows
 * any cached GroupResp before requesting fresh data, which relies on the views from onViewCreated
 * already existing. The cached copy and the network reply both pass through bindGroups, which
 * clears and refills the two shared lists and toggles the section and empty views. A successful
 * return from the add-course or course-detail screen reloads the list with the same cache key.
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
import cn.soldalix.ui.comm_view.ExtendListView;

import java.util.ArrayList;
import java.util.List;

@FragmentName("AllCourseListsFragment")
public class AllCourseListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Built in onActivityCreated as "all_course_list" followed by messageType when that is
     * non-empty; for example, messageType "7" gives "all_course_list7". It names the cache file
     * read on start and deleted on an empty reply, and it is passed with every load request.
     */
    private String cacheKey;

    private String groupId;
    private String groupNumber;
    private String messageType;
    private String groupName;
    private String groupType;
    private String appName;
    private boolean isFromPush;

    /**
     * Created on first need in bindGroups and reused afterwards; each stays null until a reply
     * holds a group for that section, and both are handed to the adapters through setData.
     */
    private List<GroupInfo> schoolGroups;
    private List<GroupInfo> classGroups;
    private View mSchoolSection;
    private ExtendListView mSchoolListView;
    private GroupCourseAdapter mSchoolAdapter;
    private View mClassSection;
    private ExtendListView mClassListView;
    private GroupCourseAdapter mClassAdapter;

    private View mEmptyView;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_list_all_course_view, container, false);
    }


    @Override
    public void onResponse(Response response) {
        // A reply can arrive after the fragment has been detached, when getActivity() and the
        // views are no longer usable, so it is dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Only the course-list request id is handled here; any other id falls through to
        // BaseFragment.
        if (requestId != 2841) {
            super.onResponse(response);
        } else {
            GroupResp resp = (GroupResp) response.getData();
            // Code 1 counts as success. A null body or any other code shows the reply's message
            // and leaves the lists as they are.
            if (resp != null && resp.getCode() == 1) {
                bindGroups(resp);
            } else {
                UIAction.showResponseMessage(this, getActivity(),
                        response, 0);
            }
        }
    }

    /**
     * Replaces both sections with the groups in resp. It runs once for the cached copy and again
     * for the network reply, so the old contents are cleared first; otherwise the second call
     * would append duplicates.
     */
    private void bindGroups(GroupResp resp) {
        if (schoolGroups != null) {
            schoolGroups.clear();
        }
        if (classGroups != null) {
            classGroups.clear();
        }
        List<GroupInfo> result = resp.getGroups();
        // A missing or empty list means no courses. The empty view shows and the cache file is
        // deleted, so the next start does not bring back stale groups; both lists are already
        // cleared, so both sections hide below.
        if (result == null || result.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
            String cacheName = CourseManager.buildCourseFileName(getCurrentUserId(), cacheKey, null, null);
            Utility.deleteCacheFile(getActivity(), getCurrentUserId(), cacheName);
        } else {
            mEmptyView.setVisibility(View.GONE);
            // Example: [A with a school group id, B without, null] gives schoolGroups=[A] and
            // classGroups=[B, null], because a null entry fails the check and lands in the class
            // section.
            for (GroupInfo info : result) {
                // groups that carry a school group id go to the school section
                if (info != null && info.getSchoolGroupId() != null) {
                    if (schoolGroups == null) {
                        schoolGroups = new ArrayList<GroupInfo>();
                    }
                    schoolGroups.add(info);
                } else {
                    if (classGroups == null) {
                        classGroups = new ArrayList<GroupInfo>();
                    }
                    classGroups.add(info);
                }
            }
        }
        // A section hides when its list was never created or is empty.
        mSchoolSection.setVisibility(schoolGroups == null || schoolGroups.isEmpty() ? View.GONE : View.VISIBLE);
        mClassSection.setVisibility(classGroups == null || classGroups.isEmpty() ? View.GONE : View.VISIBLE);
        // finishActivity() returns the school adapter and popFragment() the class adapter, each
        // created on first use, so the same instances attached in onViewCreated are the ones
        // updated here.
        GroupCourseAdapter adapter = finishActivity();
        adapter.setData(schoolGroups);
        adapter.notifyDataSetChanged();
        adapter = popFragment();
        adapter.setData(classGroups);
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts an asynchronous fetch whose reply returns through onResponse; ensureHandler runs
     * before the request is sent.
     */
    private void loadGroups(String cacheKey) {
        ensureHandler();

        CourseManager course = new CourseManager(getActivity().getApplicationContext());
        course.getAllCourseLists(getCurrentUserId(),
                groupNumber, messageType, cacheKey, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so the views bindGroups touches exist. The cached reply is
        // shown at once and is replaced when the network reply arrives.
        String cu = getCurrentUserId();
        StringBuilder builder = new StringBuilder();
        builder.append("all_course_list");
        if (!StringUtils.isEmpty(messageType)) {
            builder.append(messageType);
        }
        cacheKey = builder.toString();
        String cacheName = CourseManager.buildCourseFileName(cu, cacheKey, null, null);
        GroupResp resp = Utility.readCacheFile(getActivity(), cu, cacheName, GroupResp.class);
        if (resp != null) {
            bindGroups(resp);
        }
        loadGroups(cacheKey);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Request code 1 is the course-detail screen and 2 the add-course screen, both started
        // here. Either one returning RESULT_OK with data reloads the list. OK without data just
        // returns; a non-OK result or any other code goes to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (data == null) {
                        return;
                    }
                    loadGroups(cacheKey);
                    break;
                case 2: {
                    if (data == null) {
                        return;
                    }
                    loadGroups(cacheKey);
                }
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
            // The result comes back to onActivityResult under request code 2.
            Intent intent = NormalActivity.newAddCourseIntent(getActivity(), groupNumber, messageType);
            startActivityForResult(intent, 2);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Each of these arguments is read only when its key is present, so a missing key keeps the
        // field's default; app_name is read unconditionally and is null when absent.
        if (args.containsKey("message_type")) {
            messageType = args.getString("message_type");
        }
        if (args.containsKey("group_number")) {
            groupNumber = args.getString("group_number");
        }

        if (args.containsKey("group_name")) {
            groupName = args.getString("group_name");
        }
        if (args.containsKey("group_type")) {
            groupType = args.getString("group_type");
        }
        if (args.containsKey("group_id")) {
            groupId = args.getString("group_id");
        }
        if (args.containsKey("isFromPush")) {
            isFromPush = args.getBoolean("isFromPush", false);
        }
        appName = args.getString("app_name");

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When messageType equals "1181" the title is formatted with appName; otherwise a fixed
        // title is used.
        UIAction.setTitleText(this, "1181".equals(messageType) ? getString(R.string.model_messay_automatic_push, appName)
                : getString(R.string.course_reading_automatic_push));
        UIAction.setSubTitleText(this, groupName);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_add, this);


        mSchoolSection = view.findViewById(R.id.school_section);
        mSchoolListView = (ExtendListView) view.findViewById(R.id.school_course_list);

        mClassSection = view.findViewById(R.id.class_section);
        mClassListView = (ExtendListView) view.findViewById(R.id.class_course_list);

        mSchoolListView.setOnItemClickListener(this);
        // Each list gets its adapter here and bindGroups later fills the same instances; both
        // lists share this fragment as their item click listener.
        mSchoolListView.setAdapter(finishActivity());
        mSchoolListView.setInScrollContainer(true);

        mClassListView.setInScrollContainer(true);
        mClassListView.setOnItemClickListener(this);
        mClassListView.setAdapter(popFragment());

        mEmptyView = view.findViewById(R.id.empty_view);

    }

    /**
     * Returns the school-section adapter, creating it on the first call, so onViewCreated and
     * bindGroups share one instance.
     */
    private GroupCourseAdapter finishActivity() {
        if (mSchoolAdapter == null) {
            mSchoolAdapter = new GroupCourseAdapter(getActivity());
        }
        return mSchoolAdapter;
    }

    /**
     * Returns the class-section adapter, creating it on the first call.
     */
    private GroupCourseAdapter popFragment() {
        if (mClassAdapter == null) {
            mClassAdapter = new GroupCourseAdapter(getActivity());
        }
        return mClassAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            // Header rows are ignored: with one header, position 0 gives 0 - 1 = -1 and returns.
            if (position - listView.getHeaderViewsCount() < 0) {
                return;
            }
        }
        // getItemAtPosition takes the raw position, headers included, so the position is used
        // without adjustment. Items without an id are ignored.
        GroupInfo info = (GroupInfo) parent.getItemAtPosition(position);
        if (info == null || info.getId() == null) {
            return;
        }
        String gId = String.valueOf(info.getId());
        String gNumber = String.valueOf(info.getNumber());
        String gName = info.getName();
        String yxId = info.getSchoolGroupId();
        String teacherId = info.getRgcId();
        // The detail intent carries this fragment's own group fields plus the clicked group's id,
        // number and name, with null turned into empty text.
        Intent intent = NormalActivity.newCourseDetailIntent(getActivity(), groupId, groupNumber, groupName,
                groupType, "", StringUtils.nullToEmpty(gId),
                StringUtils.nullToEmpty(gNumber), StringUtils.nullToEmpty(gName), messageType);
        // The school group id and rgc id are added only when non-empty, while isFromPush is always
        // passed. The result returns under request code 1.
        if (!StringUtils.isEmpty(yxId)) {
            intent.putExtra("push_read_school_group_id", yxId);
        }
        if (!StringUtils.isEmpty(teacherId)) {
            intent.putExtra("push_read_rgc_id", teacherId);
        }
        intent.putExtra("isFromPush", isFromPush);
        startActivityForResult(intent, 1);
    }



}
