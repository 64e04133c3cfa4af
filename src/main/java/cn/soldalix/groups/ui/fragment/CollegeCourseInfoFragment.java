/*
 * Sets up CourseInfoFragment for college courses by supplying its reply, course and attachment
 * URIs, its header layout and fixed string values; the parent drives the screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.net.Uri;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseMessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("CollegeCourseInfoFragment")
public class CollegeCourseInfoFragment extends CourseInfoFragment {
    @Override
    protected Uri getReplyUri() {
        return ClassTreeContract.RUris.crUri;
    }

    @Override
    protected boolean isDetailMode() {
        // Returns false, so the parent runs outside detail mode.
        return false;
    }

    @Override
    protected Uri buildCourseUri(String courseId) {
        return CourseMessageManager.buildMessageUri(courseId);
    }

    @Override
    protected ContentQueries.MessageRecord queryCourseInfo(String personId, String courseId) {
        // Looks up the course message at the URI built from courseId, for the given person and the
        // current user.
        return ContentQueries.ExtendedMessageRecord.query5(getActivity(), buildCourseUri(courseId),
                personId, getCurrentUserId());
    }

    @Override
    protected String popFragment() {
        // Returns the fixed value "1012" to the parent.
        return "1012";
    }

    @Override
    protected Uri getFinishUri() {
        return ClassTreeContract.AttaUris.ccattaUri;
    }

    @Override
    protected String getFromUserId() {
        return "1";
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.college_course_header_view;
    }
}
