/*
 * Shows the courses that can be added as read courses for a group, and submits the one the user
 * taps. On activity creation it first shows any cached list whose code is 1, then asks
 * ReadCourseService for a fresh list. Both paths end in refreshList, which feeds the lazily built
 * adapter. Tapping an item sends a submit body built from the course id, the group number and
 * status "1". onResponse routes results by request id and, once the submit succeeds, finishes with
 * an empty result Intent. The group number and message type come from the arguments read in
 * onCreate, which runs before onActivityCreated builds the cache key from them.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ReadCourseService;
import cn.soldalix.groups.logic.transport.data.ReadCourseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.CollegeCourseAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("AddReadCourseListFragment")
public class AddReadCourseListFragment extends PrefListFragment {

    private String groupNumber;

    private String messageType;

    private CollegeCourseAdapter2 adapter;

    /**
     * Built on first use, so onViewCreated and refreshList share one instance whichever of them
     * runs first; the adapter is told to show totals.
     */
    private CollegeCourseAdapter2 getAdapter() {
        if (adapter == null) {
            adapter = new CollegeCourseAdapter2(getActivity());
            adapter.setShowTotal(true);
        }
        return adapter;
    }

    /**
     * The loading dialog opened here is closed in the 7682 branch of onResponse. That branch also
     * finishes the screen when the server answers with code 1.
     */
    private void submitReadCourse(ReadCourseResp.CourseItem2 courseItem) {
        long id = courseItem.getId();
        ReadCourseResp readCourse = new ReadCourseResp();
        ReadCourseResp.CourseSubmitBody courseSubmitBody = new ReadCourseResp.CourseSubmitBody();
        courseSubmitBody.setCourseId(id);
        courseSubmitBody.setGroupNumber(groupNumber);
        courseSubmitBody.setStatus("1");
        readCourse.setSubmitBody(courseSubmitBody);
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        ReadCourseService tf = new ReadCourseService(getActivity().getApplicationContext());
        tf.addReadCourseRelation(getCurrentUserId(), readCourse, new WeakRefResponseListener(this));
    }

    /**
     * The adapter's data is replaced by the course list of the result and then redrawn; cached and
     * fresh results both come through here.
     */
    public void refreshList(ReadCourseResp result) {
        CollegeCourseAdapter2 adapter = getAdapter();
        adapter.setData(result.getCourses());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped, because the handlers
        // below need the activity.
        if (!isAdded()) {
            return;
        }
        int what = response.getRequestInfo().getRequestId();
        switch (what) {

            // The course-list response; only code 1 refreshes the list, and any other outcome
            // falls through to the shared message after the switch.
            case 7681: {
                ReadCourseResp courseList = (ReadCourseResp) response.getData();
                if (courseList != null && courseList.getCode() == 1) {
                    refreshList(courseList);
                    return;
                }
                break;
            }
            case 7682: {
                // Progress is dismissed before the code is checked, so the dialog from
                // submitReadCourse closes on success and on failure alike.
                dismissProgress();
                ReadCourseResp courseList = (ReadCourseResp) response.getData();
                if (courseList != null && courseList.getCode() == 1) {
                    Intent intent = new Intent();
                    setResultAndFinish(intent);
                    return;
                }
                break;
            }
            default: {
                super.onResponse(response);
                return;
            }
        }

        // Reached only through a break, that is, when one of the two handled request ids carries
        // no data or a code other than 1.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The key uses the same user id, list name, message type and group number that the load
        // call below receives, so the cache read matches that request.
        String key = ReadCourseService.buildFileKey(userId, "grade_read_course"
                , messageType, groupNumber, null);
        Object data = Utility.readCacheFile(getActivity(), userId, key, ReadCourseResp.class);
        if (data != null) {
            ReadCourseResp cachedData = (ReadCourseResp) data;
            if (cachedData.getCode() == 1) {
                refreshList(cachedData);
            }
        }
        ensureHandler();
        ReadCourseService tf = new ReadCourseService(getActivity().getApplicationContext());
        // The fresh request is sent even when cached data was shown, so the cached list appears at
        // once and is replaced when the 7681 response arrives.
        tf.loadGradeReadCourseList(groupNumber,userId, messageType,
                "grade_read_course",
                true, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // These arguments must be read here, since onActivityCreated and submitReadCourse use both
        // fields later in the lifecycle.
        groupNumber = args.getString("group_number");
        messageType = args.getString("message_type");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // List positions include header rows, so a tap on a header gives a negative index and
            // is ignored; the raw position is still passed to getItemAtPosition.
            int index = position - ((ListView) parent).getHeaderViewsCount();
            if (index < 0) {
                return;
            }
        }
        ReadCourseResp.CourseItem2 item = (ReadCourseResp.CourseItem2) parent.getItemAtPosition(position);
        // submitReadCourse unboxes the id into a long, so an item without an id is skipped here.
        if (item == null || item.getId() == null) {
            return;
        }

        submitReadCourse(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView.setAdapter(getAdapter());
    }

    @Override
    protected int popFragment() {
        return R.string.course_empty_tip;
    }

    @Override
    protected int getTitleResId() {
        return R.string.add_read_course_title;
    }
}
