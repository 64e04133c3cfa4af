/*
 * Shows a course's name and introduction. The group id from its arguments is sent in a detail
 * request once the view exists, and the CourseResp reply fills the two text views and is posted on
 * RxBus for other subscribers.
 */
package cn.soldalix.oem;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.transport.data.CourseResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.RxBus;

@FragmentName("IntroduceFragment")
public class CourseIntroduceFragment extends TitleBarFragment {
    /**
     * Read from the group_id argument set by newInstance; stays null when there are no arguments.
     */
    private String groupId;

    private CourseManager service;



    private CourseManager getService() {
        if (service == null) {
            service = new CourseManager(getActivity().getApplicationContext());
        }
        return service;
    }

    @Override
    protected int popFragment() {
        return R.layout.course_introuce_fragment;
    }

    private TextView nameView;
    private TextView contentView;

    @Override
    public void onResponse(Response response) {
        Request r = response.getRequestInfo();
        int rid = r.getRequestId();
        switch (rid) {
            case 1343: {
                CourseResp resp = (CourseResp) response.getData();
                // Assumes a non-null CourseResp and the views found in onViewCreated.
                nameView.setText(resp.getCourseName());
                contentView.setText(resp.getCourseIntro());
                // Other RxBus subscribers receive the same CourseResp.
                RxBus.getInstance().post(resp);
                break;
            }
        }

    }


    public static CourseIntroduceFragment newInstance(String groupId) {
        Bundle b = new Bundle();
        b.putString("group_id", groupId);
        CourseIntroduceFragment fragment = new CourseIntroduceFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            groupId = b.getString("group_id");
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameView=(TextView) view.findViewById(R.id.tv_name);
        contentView=(TextView) view.findViewById(R.id.tv_introduce_content);
        // Sent only after both text views are found, since the reply writes into them.
        getService().checkCourseDetail(groupId,getWeakListener());
    }
}
