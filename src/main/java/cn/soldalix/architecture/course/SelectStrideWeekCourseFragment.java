/*
 * Shows one week's course table for a chosen period so the user can pick a course cell to move
 * across weeks, and returns that cell to the caller. onCreate reads the period, the originally
 * selected cell and the bar title from the arguments. onViewCreated hides the inherited title row
 * and right button and sets the hint text. onActivityCreated then writes the period name, stores
 * its start and end times and asks the course service for the exchange table of the selected cell.
 * Tapping a cell ends the screen with that cell as JSON under "json_string".
 */
package cn.soldalix.architecture.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CourseTablePeriodResp;
import cn.soldalix.groups.logic.transport.data.TableResp2;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

/**
 * 跨周调节课程
 * <p>
 */
@FragmentName("SelectStrideWeekCourseFragment")
public class SelectStrideWeekCourseFragment extends PublishMediationCourseMessageFragment {

    /**
     * Builds the launch intent with the group identity, a type and the title. Callers add
     * "select_course_period" and "json_string" themselves, the same keys onCreate reads.
     */
    public static Intent createIntent(Context context, String groupId, String groupNumber, String groupName, String type, String title) {
        Intent intent = NormalActivity.newIntent(context, SelectStrideWeekCourseFragment.class);
        NormalActivity.prepareIntent(intent);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        return intent;
    }

    private String title;

    /**
     * Left empty because this screen loads its table in onActivityCreated, using the selected
     * period's dates, rather than from this hook.
     */
    @Override
    protected void requestCourseInit() {

    }

    @Override
    public void onCellClick(TableResp2.TableContent.TableCell cell) {
        // The chosen cell is sent back as JSON so the caller can rebuild it with
        // TableCell.fromJson, the same way onCreate decodes its own cell.
        Intent intent = new Intent();
        intent.putExtra("json_string", cell.toJson());
        setResultAndFinish(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CourseTablePeriodResp.Data period = selectedPeriod;
        // Without a period there are no dates to query, so the table request, the hidden approval
        // row and the bar titles are all skipped.
        if (period == null) {
            return;
        }
        // This local shadows the title field: the period name goes into titleView, while the title
        // from the arguments is used for the bar title below.
        String title = period.name;
        if (StringUtils.isNotEmpty(title)) {
            titleView.setText(title);
        }
        startTime = period.startTime;
        endTime = period.endTime;

        // The loading indicator is shown only when both date bounds are present.
        if (StringUtils.isNotEmpty(startTime) && StringUtils.isNotEmpty(endTime)) {
            showLoadingWithId(R.string.loading_data, true);
        }
        // Queries by the id of the cell passed in, over the period's date range. The
        // weak-reference listener delivers the answer back to this fragment.
        courseService.getExchangeCourseTable(String.valueOf(selectedCell.getId()), startTime, endTime, new WeakRefResponseListener(this));
        approvalPersonView.setVisibility(View.GONE);
        setTitleText(StringUtils.nullToEmpty(this.title));
        setSubTitleText(getString(R.string.stride_week_change_course));
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The period arrives as a Serializable and the cell as JSON; onActivityCreated uses both.
        selectedPeriod = (CourseTablePeriodResp.Data) bundle.getSerializable("select_course_period");
        selectedCell = TableResp2.TableContent.TableCell.fromJson(bundle.getString("json_string"));
        title = bundle.getString("title");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hidden here, although onActivityCreated later writes the period name into it.
        titleView.setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.des)).setText(R.string.stride_week_course_hint);
        ImageButton rightImageButton = (ImageButton) view.findViewById(R.id.title_right_img_btn);
        // The layout may not contain a right title button, hence the null check.
        if (rightImageButton != null) {
            rightImageButton.setVisibility(View.GONE);
        }

    }

}
