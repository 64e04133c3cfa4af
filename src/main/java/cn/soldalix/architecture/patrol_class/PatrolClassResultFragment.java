/*
 * Shows the result of one class patrol: a header with a video view plus time, teacher, course and
 * place, above a list of evaluation entries. onCreate reads the message id from the "msg_id"
 * argument that createIntent sets. onActivityCreated shows a loading indicator and asks
 * VisionService for the detail. The response with request id 65551 fills the list from datas and
 * the header from tc via showCourseInfo. The header views are bound in onViewCreated, which runs
 * before onActivityCreated starts the request.
 */
package cn.soldalix.architecture.patrol_class;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VisionService;
import cn.soldalix.groups.logic.transport.data.RecordingData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.ItemListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.EvroVexCardVideoView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.Date;
import java.util.List;

/**
 * 巡课结果 页面
 */
@FragmentName("PatorlClassResultFragment")
public class PatrolClassResultFragment extends ItemListFragment {
    /**
     * Read from the arguments in onCreate and sent as the key of the detail request.
     */
    private String messageId;
    private TextView dateText;
    private TextView teacherText;
    private TextView placeText;
    private TextView courseText;
    private EvroVexCardVideoView videoView;

    public static final Intent createIntent(Context context, String msgId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, PatrolClassResultFragment.class);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    private void showCourseInfo(RecordingData.RecordingInfo course) {
        // A null course leaves the header untouched, although the list has already been filled by
        // then.
        if (course == null) {
            return;
        }
        videoView.setData(course);

        // Start stays null and end stays "" when missing. If the times format as 08:00 and 08:45,
        // the result is "08:00~08:45". With only an end time it is "~08:45", with only a start
        // time "08:00", and with neither, nullToEmpty turns null into "".
        String courseStartTime = null;
        String courseEndTime = "";
        if (StringUtil.isNotEmpty(course.startTime)) {
            Date startTime = TimeFormatUtil.parseGmtTime(getActivity(), course.startTime);
            courseStartTime = TimeFormatUtil.formatHourMinute(getActivity(), startTime);
        }
        if (StringUtil.isNotEmpty(course.endTime)) {
            Date endTime = TimeFormatUtil.parseGmtTime(getActivity(), course.endTime);
            courseEndTime = TimeFormatUtil.formatHourMinute(getActivity(), endTime);
            courseStartTime = (courseStartTime == null ? "" : courseStartTime) + "~" + courseEndTime;
        }
        // nullToEmpty keeps the format strings from receiving null for missing fields.
        dateText.setText(getString(R.string.patrol_item_time_fmt, StringUtil.nullToEmpty(courseStartTime)));
        teacherText.setText(getString(R.string.patrol_item_teacher_fmt, StringUtil.nullToEmpty(course.teacherName)));
        courseText.setText(getString(R.string.patrol_item_course_fmt, StringUtil.nullToEmpty(course.courseName)));
        placeText.setText(getString(R.string.patrol_item_place_fmt, StringUtil.nullToEmpty(course.groupName)));
    }

    @Override
    public void onResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            case 65551:
               dismissProgress();
                RecordingData evroVexResp = (RecordingData) response.getData();
                RecordingData.RecordingInfo infos = evroVexResp.tc;
                List<Object> datas = evroVexResp.datas;
                // The list is set before the header, so evaluation entries still appear when tc is
                // null.
                getAdapter().setNewData(datas);
                showCourseInfo(infos);
                break;
            default:
                super.onResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loading indicator stays up until the 65551 response calls dismissProgress.
        showLoadingRes(R.string.loading_data);
        ensureHandler();
        VisionService visionService = new VisionService(getAppContext());
        visionService.loadTourClassRoomDetail(messageId, new WeakRefResponseListener(this));
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is assumed non-null, which holds when the screen is started through
        // createIntent.
        messageId = getArguments().getString("msg_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.patorl_class_result_title);
        // The header layout is added to the list, and all its child views are looked up inside it.
        View headerView = addHeader(R.layout.patorl_class_result_header_view);
        videoView = headerView.findViewById(R.id.video_view);
        dateText = headerView.findViewById(R.id.date);
        teacherText = headerView.findViewById(R.id.teacer);
        placeText = headerView.findViewById(R.id.place);
        courseText = headerView.findViewById(R.id.course);
        UIAction.setChildSectionTitleRes(headerView, R.id.section_item, R.string.classroom_evaluate);
    }
}
