package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 * 某个课程分类下一种类型的课程列表（CourseMainTabFragment的一页）
 */
@FragmentName("CourseTypeListFragment")
public class CourseTypeListFragment extends BaseListFragment<CourseSubscribeResp.SubjectInfo> {

    private String categoryId;
    private int courseType;

    public static CourseTypeListFragment newInstance(String categoryId, int courseType) {
        CourseTypeListFragment fragment = new CourseTypeListFragment();
        Bundle args = new Bundle();
        args.putString("category_id", categoryId);
        args.putInt("course_type", courseType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        categoryId = arg.getString("category_id");
        courseType = arg.getInt("course_type");
    }

    @Override
    protected CharSequence getItemText(CourseSubscribeResp.SubjectInfo object) {
        return object.getName();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // Message type "9" is the course type, as in CourseCatalogFragment.
        new CourseManager(getActivity().getApplicationContext()).queryCourseList(getCurrentUserId(),
                categoryId, courseType, 0, "9", new WeakRefResponseListener(this));
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        if (response.getRequestInfo().getRequestId() != 2818) {
            super.onRequestResponse(response);
            return;
        }
        CourseSubscribeResp resp = (CourseSubscribeResp) response.getData();
        if (resp != null && resp.getCode() == 1) {
            getAdapter().setItems(resp.getSubjects());
            getAdapter().notifyDataSetChanged();
            return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }
}
