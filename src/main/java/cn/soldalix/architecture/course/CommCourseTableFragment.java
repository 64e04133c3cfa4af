/*
 * Renders a timetable grid in one tab for the id passed as parent_id, grouped by the type
 * argument. The arguments come in through newInstance and the autowired fields. When the base
 * class calls lazyLoad, a request carrying that id as schoolId, the type and an optional date
 * range is sent. onTableLoaded flattens the table response by joining each cell's course fields
 * into one multi-line string, and fillTable binds those rows and the title row to the SpreadSheet.
 */
package cn.soldalix.architecture.course;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TimeTableManager;
import cn.soldalix.groups.logic.transport.data.GridData;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.data.TableResp3;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.LazyLoadFragment;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab页对应的 Fragment
 * Use the {@link CommCourseTableFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
@FragmentName("CommCourseTableFragment")
public class CommCourseTableFragment extends LazyLoadFragment {


    @SimpleAutowire("parent_id")
    String mParentId;

    /**
     * The grouping mode. appendCourseInfo treats 1, 2 and 3 differently when building each cell,
     * and the value is also sent as the type parameter.
     */
    @SimpleAutowire("type")
    Integer mType = 1;

    /**
     * When false, the title bar is hidden in onViewCreated.
     */
    @SimpleAutowire("is_new")
    boolean isNeedTitle;
    @SimpleAutowire("start_time")
    String mStartTime;
    @SimpleAutowire("end_time")
    String mEndTime;

    private SpreadSheet table;//课程表
    private TimeTableManager courseService;
    private ProgressBar progressBar;

    /**
     * The bundle keys match the autowired names above, and isNeed is stored under is_new.
     */
    public static CommCourseTableFragment newInstance(String parentId,Integer type,String startTime,String endTime,boolean isNeed) {
        CommCourseTableFragment fragment = new CommCourseTableFragment();
        Bundle args = new Bundle();
        args.putString("parent_id", parentId);
        args.putInt("type", type);
        args.putString("start_time", startTime);
        args.putString("end_time", endTime);
        args.putBoolean("is_new", isNeed);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int popFragment() {
        return R.layout.comm_course_table_layout;
    }


    private void fillTable(GridData data) {
        // The header binder treats its cell data as the list of titles and shows the one at the
        // column index. The cell binder treats each row as a TableRow2 and paints summary rows
        // with the header background and all other rows white.
        table.setData(data, new SpreadSheet.HeaderBinder() {
            @SuppressWarnings({"rawtypes", "unchecked"})
            @Override
            public void bindHeader(TextView textView, Object cellData, int column) {
                List<String> columnList = (List) cellData;
                String data = columnList.get(column);
                textView.setText(data);
            }
        }, new SpreadSheet.CellBinder() {
            @Override
            public void bindCell(TextView textView, Object cellData, int row, int column) {
                ReportResp.TableData.TableRow2 rowItem = (ReportResp.TableData.TableRow2) cellData;
                List<String> columnList = rowItem.getColumnList();
                String data = columnList.get(column);
                textView.setText(StringUtil.nullToEmpty(data));
                if (rowItem.isSummary()) {
                    textView.setBackgroundColor(getResources().getColor(R.color.bg_table_header));
                } else {
                    textView.setBackgroundColor(getResources().getColor(R.color.white));
                }
            }
        });
    }

    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!isNeedTitle){
            Utility.hideTitleBar(view,getActivity());
        }

        table = view.findViewById(R.id.table);
        progressBar = view.findViewById(R.id.progress_bar);
    }

    @Override
    protected void lazyLoad() {
        ensureHandler();
        // The manager and the request are only created once lazyLoad runs, not at view creation.
        courseService = new TimeTableManager(getActivity().getApplicationContext());
        Map<String, String> params = new HashMap<>();
        params.put("schoolId", mParentId);
        params.put("type", mType.toString());
        // Empty dates are left out of the map rather than sent blank.
        if(StringUtil.isNotEmpty(mStartTime)){
            params.put("startDate", mStartTime);
        }
        if(StringUtil.isNotEmpty(mEndTime)){
            params.put("endDate", mEndTime);
        }
        courseService.getSchoolCourses(getCurrentUserId(), params, new WeakRefResponseListener<>(this));
    }


    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    protected void onTableLoaded(TableResp3.Table data) {
        // A missing table, or one without rows, leaves the sheet as it was.
        if (data == null||Utility.isEmpty(data.datas)) {
            return;
        }

        List<ReportResp.TableData.TableRow2> gridRowData = new ArrayList<>();
        List<List<ReportResp.TableData.TableRow2>> tableRows = data.datas;
        // One builder is reused for every cell and emptied before each one, so each cell gets only
        // its own text.
        StringBuilder content = new StringBuilder();
        for (List<ReportResp.TableData.TableRow2> tempRowData : tableRows) {

            List<String> rowData = new ArrayList<>();
            // Each source row becomes one TableRow2 whose columns are the joined strings of its
            // cells, kept in the same order.
            ReportResp.TableData.TableRow2 gridRow = new ReportResp.TableData.TableRow2();
            gridRow.setColumns(rowData);
            gridRowData.add(gridRow);


            for (ReportResp.TableData.TableRow2 tableRow : tempRowData) {
                if (content.length() > 0) {
                    content.delete(0, content.length());
                }
                appendCourseInfo(content, tableRow);
                rowData.add(content.toString());

            }
        }

        List<String> headData = data.titles;
        GridData gridData = new GridData();
        gridData.setHeaders(headData);
        gridData.setRows(gridRowData);
        fillTable(gridData);
    }

    /**
     * Joins the cell's non-empty fields, each followed by a newline. For type 1 with course A,
     * teachers B and place C, the text is A, B and C on three lines. For types 2 and 3 with group
     * G, it is A, B, G and C. Any other type shows only the course and the teachers.
     */
    private void appendCourseInfo(StringBuilder content, ReportResp.TableData.TableRow2 tableRow) {
        String courseName = tableRow.courseName;
        String teacher = tableRow.teacherNames;

        appendIfPresent(content, courseName);
        appendIfPresent(content, teacher);
        if (1 == mType) {//按班级
            String groupName = tableRow.place;
            appendIfPresent(content, groupName);
        } else if (2 == mType || 3 == mType) {//按教师、按场所
            String className = tableRow.place;
            String groupName = tableRow.groupName;
            appendIfPresent(content, groupName);
            appendIfPresent(content, className);
        }
    }

    /**
     * Null or empty values are skipped, so no blank lines appear in a cell.
     */
    @SuppressWarnings("SameParameterValue")
    private void appendIfPresent(StringBuilder content, String data) {
        if (StringUtil.isNotEmpty(data)) {
            content.append(data);
            content.append("\n");
        }
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // The table response is rendered, then the progress bar is hidden.
            case 2563: {
                TableResp3 resp = (TableResp3) response.getData();
                onTableLoaded(resp.table);
                ViewUtil.hideIfVisible(progressBar);
                break;
            }
            default: {
                // Other request ids are left to the base class.
                super.handleResponse(response);
            }
            break;
        }
    }
}
