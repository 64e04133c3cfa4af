/*
 * Lists courses for a group and lets the user add one as a teaching resource. onCreate reads the
 * group and contact arguments. onActivityCreated first shows a cached course list, if one exists,
 * and then requests a fresh list; replies come back through onResponse, which tells them apart by
 * request id. Tapping a course row submits that course for the current user and finishes with an
 * empty result on success. Tapping the footer action row opens a course picker, and its OK result
 * is passed straight back as this fragment's result.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ResourceCourseManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CourseResp2;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.AddCourse;
import cn.soldalix.groups.ui.SelectExampleCourse;
import cn.soldalix.groups.ui.adapter.CourseListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 添加教学资源
 */
@FragmentName("AddResourceCourseFragment")
public class AddResourceCourseFragment extends BaseListFragment {

    /**
     * Read from the fragment arguments in onCreate; all three feed both the cache key and the list
     * request, so onCreate must run before onActivityCreated.
     */
    private String groupNumber;
    private String contactType;
    private String contactId;
    /**
     * Created lazily by getCourseAdapter so that onViewCreated and showCourses always share one
     * instance.
     */
    private CourseListAdapter adapter;

    /**
     * Opens the course picker for this group with submit enabled; the request code 24576 is
     * matched again in onActivityResult.
     */
    private void selectCourse() {
        Intent intent = SelectExampleCourse.createIntent(getActivity(), "5");
        AddCourse.putTitle(getString(R.string.select_grade_title), intent);
        SelectExampleCourse.setGroupNumber(intent, groupNumber);
        SelectExampleCourse.setSubmitEnable(intent, true);
        startActivityForResult(intent, 24576);
    }

    /**
     * Whichever of onViewCreated or a list response runs first creates the adapter; later calls
     * return the same one.
     */
    private CourseListAdapter getCourseAdapter() {
        if (adapter == null) {
            adapter = new CourseListAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Replaces all adapter items with the response's list; the header and footer rows added to the
     * ListView are unaffected.
     */
    private void showCourses(CourseResp2 courseResp2) {
        CourseListAdapter adapter = getCourseAdapter();
        List<CourseResp2.CourseItem> list = courseResp2.getCourses();
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * 提交课程到服务器端
     */
    private void submitCourse(Long source) {
        // A null id means there is nothing to submit, and no progress dialog or request is
        // started.
        if (source == null) {
            return;
        }
        // The progress dialog stays up until onResponse handles the 7170 reply.
        showProgress(R.string.submitting_data, false);

        CourseResp2.CourseUserInfo userCourse = new CourseResp2.CourseUserInfo();
        // parseLong throws NumberFormatException if the current user id is not numeric.
        userCourse.setUserId(Long.parseLong(getCurrentUserId()));
        userCourse.setCourseId(source);

        CourseResp2 course = new CourseResp2();
        course.setCourseUser(userCourse);

        ensureHandler();
        ResourceCourseManager manager = new ResourceCourseManager(getActivity());
        // The weak-reference listener routes the server reply back into onResponse.
        manager.addResourceCourse(getCurrentUserId(), course, new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // Replies can arrive after the fragment is detached, when getActivity and UI calls would
        // fail, so they are dropped.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId){
            case 7169:
                CourseResp2 resp = (CourseResp2) response.getData();
                // Only a non-null reply with code 1 replaces the list; a failure leaves the cached
                // or previous items on screen.
                if (resp != null && resp.getCode() == 1) {
                    showCourses(resp);
                }

                break;
            case 7170:
                // The dialog shown by submitCourse is dismissed whether the submit succeeded or
                // not.
                dismissProgress();
                BaseResp resp1 = (CourseResp2) response.getData();
                if (resp1 == null || resp1.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    // On success the fragment finishes with an empty Intent as its result.
                    setResultAndFinish(new Intent());
                }
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The same "2" is passed to loadResourceCourseList below, so the cached entry read here
        // matches the list that is requested.
        String key = ResourceCourseManager.buildCourseListKey(getCurrentUserId(), groupNumber, contactId, contactType, "2");
        CourseResp2 cache = Utility.readCacheFile(getActivity(), getCurrentUserId(), key, CourseResp2.class);
        // Showing the cache first avoids an empty screen while the request runs; a later 7169
        // reply with code 1 overwrites it.
        if (cache != null) {
            if (cache.getCode() == 1) {
                showCourses(cache);
            }
        }
        ensureHandler();
        ResourceCourseManager manager = new ResourceCourseManager(getActivity().getApplicationContext());
        manager.loadResourceCourseList(getCurrentUserId(), groupNumber, "2", contactId, contactType, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Cancelled or non-OK results go to the base class unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 24576:
                // The picker's Intent is returned as this fragment's result without modification.
                setResultAndFinish(data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            // R.id.item is the clickable view inside the footer action row built in onViewCreated.
            case R.id.item:
                selectCourse();
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // getArguments must not be null here, or this line throws NullPointerException; keys that
        // are absent leave the fields null.
        groupNumber = bundle.getString("group_number");
        contactId = bundle.getString("contact_id");
        contactType = bundle.getString("contact_type");
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        if (adapterView instanceof ListView) {
            // position includes header rows. With the single header, position 0 gives -1 and is
            // ignored, and position 1 maps to the first course.
            int count = position - ((ListView) adapterView).getHeaderViewsCount();
            if (count < 0) {
                return;
            }
        }

        // Header and footers are added as non-selectable, so clicks that reach this line come from
        // course rows.
        CourseResp2.CourseItem item = (CourseResp2.CourseItem) adapterView.getItemAtPosition(position);
        if (item != null && item.getId() != null) {
            submitCourse(item.getId());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Section header with a title, added as non-selectable so it never reaches onItemClick.
        View header = inflater.inflate(R.layout.list_section_item, listView, false);
        ((TextView) header.findViewById(R.id.section_title)).setText(R.string.school_course_section_title);
        listView.addHeaderView(header, listView, false);

        // A second section row with no title set, placed above the action row.
        View footer = inflater.inflate(R.layout.list_section_item, listView, false);
        listView.addFooterView(footer, listView, false);
        View item = inflater.inflate(R.layout.pref_item_a, listView, false);
        ((TextView) item.findViewById(R.id.key)).setText(R.string.common_course_action_title);
        item.findViewById(R.id.item).setOnClickListener(this);
        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider_none);
        listView.addFooterView(item, listView, false);

        // The adapter is set after the header and footers are added, because older platform
        // versions reject addHeaderView once an adapter is attached.
        listView.setAdapter(getCourseAdapter());
    }

    @Override
    protected int getTitleResId() {
        return R.string.main_left_menu_act_add_course;
    }
}
