/*
 * Configures a timetable view whose cells are ClassCourseCell instances, colouring cells and
 * dividers from resources and highlighting today's column in the header. The flag set through
 * setFromClass is handed to each cell when that cell is created.
 */
package cn.soldalix.groups.ui.view.table;

import android.content.Context;
import android.util.AttributeSet;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CourseTableResp;
import cn.soldalix.groups.utils.AppResources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 班级课表或者群组课程
 */
public class ClassCourseTableViewInfo extends TableViewInfo<CourseTableResp.CourseSchedule.CourseEntry>{
    private boolean isFromClass;
    private int todayIndex;

    public ClassCourseTableViewInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this gives Sunday 0 through
        // Saturday 6. A Wednesday, day 4, yields column 3.
        todayIndex = calendar.get(Calendar.DAY_OF_WEEK) -1;
        if (todayIndex<0) {
            todayIndex= 6;
        }
    }

    @Override
    protected TableCell createCell(Context context, ArrayList<CourseTableResp.CourseSchedule.CourseEntry> data, int[] widths) {
        return new ClassCourseCell(context, data, widths, isFromClass);
    }

    @Override
    protected void styleCell(TableCell cell) {
        super.styleCell(cell);
        cell.setDividerColor(AppResources.getColor(R.color.bg_table_divider));
        cell.setNormalCellColor(AppResources.getColor(R.color.bg_table_normal_cell));
        cell.setSelectedTextColor(AppResources.getColor(R.color.table_normal_text));
    }

    @Override
    protected void styleHeader(StyledHeader header) {
        super.styleHeader(header);
        header.setHighlightColumn(todayIndex);
    }

    /**
     * Only cells created after this call see the new value, because createCell copies the flag
     * into each cell.
     */
    public void setFromClass(boolean isFromClass) {
        this.isFromClass = isFromClass;
    }

}
