/*
 * Lists the courses of a group, optionally tied to a contact, and lets the user open one, return
 * one to the caller, or add one. A cached list is shown first in onActivityCreated, then the
 * server is asked again. Results come back in handleResponse under request id 7169, where
 * showCourses fills the adapter and updates mCreateAllowed. mCreateAllowed decides what the add
 * button opens: the add-course form or the example-course picker. Both screens use request code
 * 24576, and an OK result for that code reloads the list. A row tap either opens course apps or a
 * student's course, or returns the course as JSON, depending on the arguments.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.ResourceCourseManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.CourseResp2;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.AddCourse;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectExampleCourse;
import cn.soldalix.groups.ui.adapter.CourseListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的课(空间)
 */
@FragmentName("MyCourseListFragment")
public class MyCourseListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView mListView;
    private String mGroupNumber;
    private String mGroupName;
    /**
     * Starts true, so the add button opens the add-course form until a course-list response sets
     * it otherwise.
     */
    private boolean mCreateAllowed = true;

    private String mContactId;
    private String mContactName;
    private String mContactType;
    private boolean mFromMe;

    private CourseListAdapter mAdapter;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_list_view, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The fragment must be created with arguments, since they are read here without a null
        // check.
        mGroupNumber = bundle.getString("group_number");
        mGroupName = bundle.getString("group_name");
        mContactType = bundle.getString("contact_type");
        mContactId = bundle.getString("contact_id");
        mContactName = bundle.getString("contact_name");
        mFromMe = bundle.getBoolean("from_me", false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleView = (TextView) view.findViewById(R.id.title_text);
        // For example: from_me false or an empty contact_type gives the "my course" title; "2"
        // gives the teacher space title; "4" gives the student space title; any other type leaves
        // the title unset.
        if (!mFromMe || StringUtils.isNullOrEmpty(mContactType)) {
            UIAction.setTitleRes(this, R.string.my_course_title);
        } else if ("2".equals(mContactType)) {
            UIAction.setTitleRes(this, R.string.my_teacher_space_title);
        } else if ("4".equals(mContactType)) {
            UIAction.setTitleRes(this, R.string.student_space_title);
        }

        TextView subTitle = (TextView) view.findViewById(R.id.sub_title_text);
        if (StringUtils.isNullOrEmpty(mContactName)) {
            // no sub title: center the title
            subTitle.setVisibility(View.GONE);
            // The new params hold only CENTER_IN_PARENT, replacing any rules the title had in the
            // layout.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            titleView.setLayoutParams(lp);
        } else {
            subTitle.setVisibility(View.VISIBLE);
            subTitle.setText(StringUtils.emptyIfNull(mContactName));
        }

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // Only contact type "2" gets the add button, so the right-button branch of onClick is
        // reachable only for it.
        if (!StringUtils.isNullOrEmpty(mContactType) && "2".equals(mContactType)) {
            UIAction.setRightImageButton(view, R.drawable.ic_add, this);
        }

        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        UIAction.setEmptyViewDefault(mListView, getActivity(), null);
        mListView.setAdapter(getAdapter());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();

        } else if (id == R.id.title_right_img_btn) {
            // When creation is not allowed, the user chooses from example courses instead of
            // filling in the add-course form.
            if (!mCreateAllowed) {
                finishActivity();
            } else {
                popFragment();
            }
        }
    }

    private void popFragment() {
        Intent intent = NormalActivity.createAddCourseIntent(getActivity(), mGroupNumber, mGroupName, mContactId, mContactType);
        startActivityForResult(intent, 24576);
    }

    private void finishActivity() {
        Intent intent = SelectExampleCourse.createIntent(getActivity(), "5");
        String title = getString(R.string.select_grade_title);
        AddCourse.putTitle(title, intent);
        SelectExampleCourse.setGroupNumber(intent, mGroupNumber);
        SelectExampleCourse.setSubmitEnable(intent, true);
        startActivityForResult(intent, 24576);
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment is detached; nothing is touched then.
        if (!isAdded()) {
            return;
        }

        int id = response.getRequestInfo().getRequestId();
        // course list request
        if (id == 7169) {
            CourseResp2 r = (CourseResp2) response.getData();
            // A missing body or any code other than 1 shows the server message and returns without
            // calling super; successful and other responses go on to super.
            if (r == null || r.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            showCourses(r);
        }
        super.handleResponse(response);
    }

    private void showCourses(CourseResp2 r) {
        List<CourseResp2.CourseItem> courseItems = r.getCourses();
        CourseListAdapter adapter = getAdapter();
        adapter.setItems(courseItems);
        adapter.notifyDataSetChanged();
        // True only when isExists is non-null and equals the enabled flag. For example, a null
        // value sets false, so the add button then opens the example-course picker.
        mCreateAllowed = r.getIsExists() != null && Constants.ToggleFlag.ENABLED.equals(r.getIsExists());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();

        // show the cached list first, then refresh from the server
        String key = ResourceCourseManager.buildCourseListKey(userId, mGroupNumber, mContactId, mContactType, "3");
        CourseResp2 response = Utility.readCacheFile(getActivity(), userId, key, CourseResp2.class);
        if (response != null && response.getCode() == 1) {
            showCourses(response);
        }

        loadCourses();
    }

    private void loadCourses() {
        showProgressDialog();
        ResourceCourseManager manager = new ResourceCourseManager(getActivity().getApplicationContext());
        manager.loadResourceCourseList(getCurrentUserId(), mGroupNumber, "3",
                mContactId, mContactType, new WeakRefResponseListener(this));
    }

    private CourseListAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new CourseListAdapter(getActivity());
        }
        return mAdapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Cancelled or failed results go straight to super; only an OK result for request 24576,
        // from either add flow, reloads the list.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == 24576) {
            loadCourses();

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Positions count header views; for example, with one header, tapping position 0 gives
            // -1 and is ignored.
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }
        CourseResp2.CourseItem item = (CourseResp2.CourseItem) parent.getItemAtPosition(position);
        if (item == null || item.getId() == null) {
            return;
        }

        // The chosen course is saved for this user and group before any branch, even when no
        // screen opens afterwards.
        UserPrefsCache.saveCourseInfo(getActivity(), getCurrentUserId(), mGroupNumber, item);

        // From "me": type "2" opens the course apps, type "4" opens the student's course screen
        // with the id as a string, and other types do nothing more. Otherwise the fragment acts as
        // a picker and returns the course as JSON in the "text" extra.
        if (mFromMe) {
            if ("2".equals(mContactType)) {
                openCourseItem(item);

            } else if ("4".equals(mContactType)) {
                Intent intent = NormalActivity.createStudentCourseIntent(getActivity(), mContactId, mContactName, String.valueOf(item.getId()), item.getName());
                startActivity(intent);
            }

        } else {
            Intent data = new Intent();
            data.putExtra("text", item.toJsonString());
            setResultAndFinish(data);
        }
    }

    private void openCourseItem(CourseResp2.CourseItem item) {
        if (item == null || item.getId() == null) {
            return;
        }

        // For example, id 15 with type "28" gives spaceType "1", courseId "" and clazzId "15"; any
        // other type gives spaceType "2", courseId "15" and clazzId "".
        boolean coSpace = "28".equals(item.getType());
        FragmentActivity activity = getActivity();
        String spaceType = coSpace ? "1" : "2";
        String courseId = coSpace ? "" : String.valueOf(item.getId());
        String clazzId = coSpace ? String.valueOf(item.getId()) : "";
        String courseName = item.getName();

        // Each flag tells whether the current user has the app with that type code.
        boolean praxis = cn.soldalix.groups.logic.content.ContentQueries.GroupApp.existsByTypeAndUser(getActivity(), "1047", getCurrentUserId());
        boolean resource = cn.soldalix.groups.logic.content.ContentQueries.GroupApp.existsByTypeAndUser(getActivity(), "1072", getCurrentUserId());
        boolean vcLib = cn.soldalix.groups.logic.content.ContentQueries.GroupApp.existsByTypeAndUser(getActivity(), "1073", getCurrentUserId());

        // Both lists are filled in the same order (resource, praxis, vcLib), so index i of the
        // label array matches index i of the id array.
        List<String> menus = new ArrayList<String>(3);
        List<String> menuIds = new ArrayList<String>(3);
        if (resource) {
            menuIds.add("1072");
            menus.add(getString(R.string.resource_collect_title));
        }
        if (praxis) {
            menuIds.add("1047");
            menus.add(getString(R.string.praxis_collect_title));
        }
        if (vcLib) {
            menuIds.add("1073");
            menus.add(getString(R.string.vc_lib_title));
        }
        // If no app is available, the tap does nothing.
        if (menuIds.isEmpty()) {
            return;
        }

        Intent intent = null;
        // With two or more apps, a menu screen gets the parallel arrays. With exactly one, that
        // app's screen opens directly with its own second argument: "6", "3" or "7".
        if (menuIds.size() >= 2) {
            // several apps available: let the user choose
            String[] sa = new String[menus.size()];
            menus.toArray(sa);
            String[] ids = new String[menuIds.size()];
            menuIds.toArray(ids);
            intent = NormalActivity.createCourseMenuIntent(activity, spaceType, courseId, clazzId, courseName, sa, ids);

        } else {
            if (resource) {
                intent = NormalActivity.createCourseResourceIntent(activity, spaceType, "6", courseId, clazzId, courseName, "1072");

            } else if (praxis) {
                intent = NormalActivity.createCourseResourceIntent(activity, spaceType, "3", courseId, clazzId, courseName, "1047");

            } else if (vcLib) {
                intent = NormalActivity.createCourseResourceIntent(activity, spaceType, "7", courseId, clazzId, courseName, "1073");
            }
        }
        if (intent == null) {
            return;
        }
        startActivity(intent);
    }
}
