/*
 * Configures an editable time table whose cells are TimeCell instances. It colours cells from
 * resources, marks today's column as selected in both cells and header, and passes the
 * EditListener to each cell at creation. setHasTimeColumn moves today's index right by one to
 * allow for a leading time column.
 */
package cn.soldalix.groups.ui.view.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CourseTableResp2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间表
 */
public class TimeTableViewInfo extends TableViewInfo<CourseTableResp2.CourseItem> {

    private int todayIndex;
    private boolean hasTimeColumn = false;
    protected TimeTableViewInfo.EditListener editListener;

    public TimeTableViewInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Subtracting 2 makes Monday 0 through Saturday 5. Sunday gives -1 and becomes 6, so the
        // week runs Monday to Sunday.
        todayIndex = calendar.get(Calendar.DAY_OF_WEEK) -2;
        if (todayIndex<0) {
            todayIndex= 6;
        }
    }

    @Override
    protected TableCell createCell(Context context, ArrayList<CourseTableResp2.CourseItem> data, int[] widths) {
        return new TimeCell(context, data, widths, editListener);
    }

    @Override
    protected void styleCell(TableCell cell) {
        super.styleCell(cell);
        cell.setDividerColor(getContext().getResources().getColor(R.color.bg_table_divider));
        cell.setNormalCellColor(getContext().getResources().getColor(R.color.bg_table_normal_cell));
        // Today's column receives the selected text and cell colours set below.
        cell.setSelectedColumn(todayIndex);
        cell.setSelectedTextColor(getContext().getResources().getColor(R.color.table_selected_text));
        cell.setSelectedCellColor(getContext().getResources().getColor(R.color.bg_table_selected_cell));
    }

    @Override
    protected void styleHeader(StyledHeader header) {
        super.styleHeader(header);
        header.setHighlightColumn(todayIndex);
    }

    /**
     * 是否有时间列
     */
    public void setHasTimeColumn(boolean hasTimeColumn) {
        // styleCell and styleHeader read todayIndex when they run, so this affects only cells and
        // headers styled afterwards. Passing false leaves the index unchanged. With a time column,
        // a Wednesday gives 4 - 2 = 2, then 3.
        this.hasTimeColumn = hasTimeColumn;
        if(this.hasTimeColumn){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            todayIndex = calendar.get(Calendar.DAY_OF_WEEK) -2;
            if (todayIndex<0) {
                todayIndex= 6;
            }
            todayIndex++;
        }
    }

    /**
     * Cells keep the listener given at their creation, so set it before cells are built.
     */
    public void setOnEditListener(TimeTableViewInfo.EditListener listener) {
        editListener = listener;
    }

    public interface EditListener {
        void onEdit(CourseTableResp2.CourseItem item, TextView textView);
    }
}
