/*
 * Shows one class's timetable for a chosen period. On activity creation it requests the list of
 * periods. When that succeeds, the first period is selected, its name goes into the title date
 * view and a timetable request for its start and end time is sent. Both answers come back through
 * handleResponse, which routes the period list to onPeriodsLoaded and the timetable to
 * showCourseTable. Tapping the date opens a period picker with request code 1, and the picked
 * period comes back through onActivityResult into the same showPeriod path.
 */
package cn.soldalix.architecture.course;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TimeTableManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CourseTablePeriodResp;
import cn.soldalix.groups.logic.transport.data.CourseTableResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.table.ClassCourseTableViewInfo;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

/**
* 功能描述:
* <br> 课表
*
*/
@FragmentName("ClassCourseTableFragment")
public class ClassCourseTableFragment extends TitleBarFragment{

    /**
     * Builds an intent that hosts this fragment in NormalActivity. The three strings are handed to
     * ArgumentInjector by position for this class, while the autowired fields below read back only
     * group_name and group_number.
     */
    public static Intent newIntent(Context context, String groupName, String groupNumber, String bookName) {
        Intent intent = NormalActivity.createIntent(context, ClassCourseTableFragment.class);
        NormalActivity.prepareIntent(intent);
        ArgumentInjector.injectIntent(intent, ClassCourseTableFragment.class, groupName, groupNumber, bookName);
        return intent;
    }

    @SimpleAutowire("group_name")
    private String mGroupName;
    @SimpleAutowire("group_number")
    private String mGroupNumber;
    private ClassCourseTableViewInfo timeTable;
    private View emptyView;
    private TextView dateView;
    /**
     * The period currently shown, set from the first loaded period or from the picker result.
     */
    private CourseTablePeriodResp.Data selectedPeriod;
    private String startTime;
    private String endTime;
    /**
     * The period list from the last successful load; a tap on the title date opens the picker only
     * while this list is non-empty.
     */
    private ArrayList<CourseTablePeriodResp.Data> periods;
    /**
     * Created in onActivityCreated, so showPeriod, which uses it, can only run after that step.
     */
    private TimeTableManager courseService;

    @Override
    protected int popFragment() {
        return R.layout.fragment_class_course_table;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.group_time_table_title);
        UIAction.setSubTitleText(this, mGroupName);
        dateView = findViewInRoot(R.id.title_date);
        dateView.setOnClickListener(this);
        timeTable = findViewInRoot(R.id.time_table);
        emptyView = view.findViewById(R.id.empty_view);
        UIAction.setEmptyIcon(emptyView, R.drawable.ico_curriculum);
        UIAction.setEmptyTextRes(emptyView, R.string.empty_time_table_text);
        UIAction.setEmptyTip(emptyView, R.string.empty_time_table_tip);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity().getApplicationContext();
        courseService = new TimeTableManager(context);

        // The loading indicator is dismissed in handleResponse for either request id, whether or
        // not the response succeeded.
        showLoadingWithId(R.string.loading_data, true);
        ensureHandler();
        // Responses reach handleResponse through this listener, and a period list that loads
        // successfully triggers the timetable request.
        courseService.getMediationCoursePeriods(new WeakRefResponseListener<>(this));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or one that returns no intent, goes to the base class unchanged.
        if(resultCode !=Activity.RESULT_OK||null==data){
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // Request code 1 is the one passed to launchPeriodPicker in onClick; the two must stay
            // equal or the picked period is ignored.
            case 1: {
                selectedPeriod = (CourseTablePeriodResp.Data) data.getSerializableExtra("select_course_period");
                if (selectedPeriod != null) {
                    showPeriod(selectedPeriod);
                }
            }
                break;
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.title_date) {
            // Before the period list arrives, or when it is empty, a tap on the date does nothing.
            if (Utility.isNotEmpty(periods)) {
                SelectCoursePeriodsFragment.launchPeriodPicker(this, 1, periods);
            }
        }
    }

    /**
     * 显示指定时段的课表数据
     * @param data 时段节点
     */
    private void showPeriod(CourseTablePeriodResp.Data data) {
        if (data == null) {
            return;
        }

        String title = data.name;
        // An empty period name keeps the previous title text instead of blanking it.
        if (StringUtil.isNotEmpty(title)) {
            dateView.setText(title);
        }

        startTime = data.startTime;
        endTime = data.endTime;
        // Only a period with both bounds set is fetched; otherwise no request is sent and the
        // table keeps whatever it showed before.
        if (StringUtil.isNotEmpty(startTime) && StringUtil.isNotEmpty(endTime)) {
            showLoadingWithId(R.string.loading_data, true);
            courseService.getClassCourseTable(getCurrentUserId(), mGroupNumber, startTime, endTime, new WeakRefResponseListener<>(this));
        }
    }

    /**
     * 课表时段数据加载成功
     * @param resp 课表时段数据
     */
    private void onPeriodsLoaded(CourseTablePeriodResp resp) {
        periods = resp.datas;
        // The first period is shown by default; an empty or null list leaves the table and the
        // title untouched.
        if (Utility.isNotEmpty(periods)) {
            selectedPeriod = periods.get(0);
            showPeriod(selectedPeriod);
        }
    }

    /**
     * 显示指定课表
     * @param resp 课表
     */
    private void showCourseTable(CourseTableResp resp) {
        // The table is cleared before the null check, so a response without a schedule leaves an
        // empty table and does not change the visibility of either view.
        timeTable.clear();
        timeTable.setFromClass(true);
        CourseTableResp.CourseSchedule data = resp.getTable();
        if (data == null) {
            return;
        }

        List<String> titles = data.getTitles();
        // With no column titles there is nothing to draw, so the empty view replaces the table.
        if (Utility.isEmpty(titles)) {
            timeTable.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            timeTable.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // Columns share the screen width minus both side margins and 5 pixels. For example, a
            // 1080 pixel screen with a 30 pixel margin leaves 1015, and 7 titles get 145 each,
            // with integer division dropping the remainder.
            int expectWidth = KeyboardUtils.getScreenWidth(getActivity());
            expectWidth -= getResources().getDimensionPixelOffset(R.dimen.pref_item_key_margin_left) * 2;
            expectWidth -= 5;
            int colounsCount = titles.size();
            int width = expectWidth / (titles.size());
            int[] widths = new int[colounsCount];
            for (int i = 0; i < colounsCount; i++) {
                widths[i] = width;
            }
            timeTable.setTitles(titles.toArray(new String[titles.size()]), widths);

            ArrayList<ArrayList<CourseTableResp.CourseSchedule.CourseEntry>> itemData = data.getDatas();
            // The headers stay visible even when the schedule has no rows.
            if (Utility.isEmpty(itemData)) {
                return;
            }
            for (ArrayList<CourseTableResp.CourseSchedule.CourseEntry> rowData : itemData) {
                timeTable.addRow(rowData);
            }
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped, because the
        // getActivity and getResources calls below need an attached fragment.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        BaseResp resp = (BaseResp) response.getData();
        switch (requestId) {
            case 2562: {
                dismissProgress();
                // A code of 1 counts as success and returns early; any other code, or a null body,
                // breaks out to the message shown at the end.
                if (null != resp && resp.getCode() == 1) {
                    showCourseTable((CourseTableResp) resp);
                    return;
                }
            }
            break;
            case 15875: {
                dismissProgress();
                if (null != resp && resp.getCode() == 1) {
                    onPeriodsLoaded((CourseTablePeriodResp) resp);
                    return;
                }
            }
            break;
            // Other request ids go to the base class and skip the failure message.
            default: {
                super.handleResponse(response);
                return;
            }
        }
        // Reached only when a timetable or period request did not succeed.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }
}
