/*
 * Shows the school's course outlines as a list and records the one the user picks as their course.
 * onActivityCreated first binds a cached outline response if its code is 1, then asks
 * CourseManager for a fresh one, and handleResponse rebinds the list when that reply succeeds.
 * Tapping a row calls submitCourse, and a code-1 reply to that request finishes the screen with an
 * empty result intent. A footer row opens SelectExampleCourse instead, and an OK result with data
 * from it also finishes. The header and footers go into the ListView before setAdapter, so row
 * positions are offset by the header count.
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
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CourseResp2;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.AddCourse;
import cn.soldalix.groups.ui.SelectExampleCourse;
import cn.soldalix.groups.ui.adapter.CourseListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("AddMyCourseFragment")
public class AddMyCourseFragment extends PrefListFragment {

	/**
	 * Created lazily by getCourseCacheManager, so always reach it through that getter rather than
	 * the field.
	 */
	private CourseManager courseCacheManager;
	/**
	 * One adapter instance serves both the cached and the network data, so a later bind replaces
	 * what the cache showed.
	 */
	private CourseListAdapter adapter;

	/**
	 * Starts SelectExampleCourse for result under my_course_select_course_request with a title,
	 * submit enabled and a group type set on the intent; onActivityResult finishes this screen
	 * when it returns OK.
	 */
	private void startSelectCourse() {
		Intent i = SelectExampleCourse.createIntent(getActivity(), "5");
		AddCourse.setTitle(getString(R.string.select_grade_title), i);
		SelectExampleCourse.setSubmitEnable(i, true);
		SelectExampleCourse.setGroupType(i, "20");
		startActivityForResult(i, R.id.my_course_select_course_request);
	}

	@Override
	protected int getTitleResId() {
		return R.string.main_left_menu_act_add_course;
	}

	private CourseListAdapter getAdapter() {
		if (adapter == null) {
			adapter = new CourseListAdapter(getActivity());
		}
		return adapter;
	}

	private CourseManager getCourseCacheManager() {
		if (courseCacheManager == null) {
			// Passes the application context rather than the activity.
			courseCacheManager = new CourseManager(getActivity().getApplicationContext());
		}
		return courseCacheManager;
	}

	/**
	 * Replaces all adapter items with the response's outlines and redraws, so the network reply
	 * overwrites whatever the cache bound first.
	 */
	private void bindCourses(CourseResp2 resp) {
		List<CourseResp2.CourseItem> courses = resp.getOutlines();
		CourseListAdapter adapter = getAdapter();
		adapter.setItems(courses);
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 读取缓存
		final String userId = getCurrentUserId();
		final String outType = "school_outline";
		// The cache name is built from the user id and outline type, with the two remaining parts
		// passed as null.
		final String cacheFileName = CourseManager.buildCourseFileName(userId, outType, null, null);
		CourseResp2 resp = Utility.readCacheFile(getActivity(), userId, cacheFileName, CourseResp2.class);
		// A missing cache file or a non-1 code leaves the list empty until the network reply
		// arrives.
		if (resp != null && resp.getCode() == 1) {
			bindCourses(resp);
		}

		// Each request in this fragment calls ensureHandler before passing a
		// WeakRefResponseListener, and the replies come back through handleResponse.
		ensureHandler();
		getCourseCacheManager().getSchoolOutline(userId, outType, true, new WeakRefResponseListener(this));
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		{
			View v = inflater.inflate(R.layout.list_section_item, listView, false);
			TextView sectionTitle = (TextView) v.findViewById(R.id.section_title);
			sectionTitle.setText(R.string.current_school_category);
			// Added as non-selectable, with the ListView as its data object.
			listView.addHeaderView(v, listView, false);
		}

		{
			View v = inflater.inflate(R.layout.list_section_item, listView, false);
			// An empty section row used as a spacer above the common-category row.
			listView.addFooterView(v, listView, false);
		}

		{
			View v = inflater.inflate(R.layout.pref_item_key_a, listView, false);
			final TextView key = (TextView) v.findViewById(R.id.key);
			key.setText(R.string.common_category);
			View item = v.findViewById(R.id.item);
			// Clicks on this footer arrive at onClick with id R.id.item rather than through
			// onItemClick, because the footer is non-selectable.
			item.setOnClickListener(this);
			UIAction.setBackgroundKeepPadding(v, R.drawable.bg_pref_item_divider_none);
			listView.addFooterView(v, listView, false);
		}

		// Set after every header and footer has been added, as older ListView versions require.
		listView.setAdapter(getAdapter());
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.item) {
			startSelectCourse();
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent instanceof ListView) {
			ListView list = (ListView) parent;
			// Positions count the header: with the one header, a tap on position 0 gives -1 and is
			// ignored.
			if (position - list.getHeaderViewsCount() < 0) {
				return;
			}
		}
		CourseResp2.CourseItem course = (CourseResp2.CourseItem) parent.getItemAtPosition(position);
		// Rows with no outline id are not submitted.
		if (course != null && course.getId() != null) {
			submitCourse(course);
		}
	}

	/**
	 * Shows a non-cancelable loading dialog, then sends a CourseResp2 whose course-user holds only
	 * the user id and outline id. Long.parseLong throws if the current user id is not numeric.
	 */
	public void submitCourse(CourseResp2.CourseItem course) {
		showLoadingWithId(R.string.submitting_data, false);
		CourseResp2.CourseUserInfo userInfo = new CourseResp2.CourseUserInfo();
		userInfo.setUserId(Long.parseLong(getCurrentUserId()));
		userInfo.setOutlineId(course.getId());
		CourseResp2 courseResp = new CourseResp2();
		courseResp.setCourseUser(userInfo);
		ensureHandler();
		getCourseCacheManager().addMyCourse(getCurrentUserId(), courseResp, new WeakRefResponseListener(this));
	}

	@Override
	protected void handleResponse(Response response) {
		// Replies that arrive after the fragment is detached are dropped, since binding and
		// dialogs need the activity.
		if (!isAdded()) {
			return;
		}
		// Successful cases return early, failed ones break to the shared message at the end, and
		// other ids go to the superclass.
		switch (response.getRequestInfo().getRequestId()) {
		case R.id.school_outline_request:
			CourseResp2 resp = (CourseResp2) response.getData();
			if (resp != null && resp.getCode() == 1) {
				bindCourses(resp);
				return;
			}
			break;
		case R.id.add_me_request:
			dismissProgress();
			BaseResp r = (GroupResp) response.getData();
			if (r != null && r.getCode() == 1) {
				// After finishing, the reply is still passed to the superclass.
				setResultAndFinish(new Intent());
				super.handleResponse(response);
				return;
			}
			break;
		default:
			super.handleResponse(response);
			return;
		}
		// Reached only by a break, that is after a null or non-1 reply to one of the two handled
		// requests.
		UIAction.showResponseMessage(this, getActivity(), response, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isAdded()) {
			return;
		}

		// A cancelled result, or one with no data, is left to the superclass.
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
			case R.id.my_course_select_course_request:
				setResultAndFinish(new Intent());
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
