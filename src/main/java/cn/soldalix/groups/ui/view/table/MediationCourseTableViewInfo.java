/*
 * Configures a class-swap timetable view whose cells are MediationCourseCell instances, colouring
 * them from resources and highlighting today's header column. Cell taps reach the
 * CellClickListener given to setCellClickListener, which each cell captures at creation.
 */
package cn.soldalix.groups.ui.view.table;

import android.content.Context;
import android.util.AttributeSet;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.TableResp2;
import cn.soldalix.groups.utils.AppResources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 调代课表
 */
public class MediationCourseTableViewInfo extends TableViewInfo<TableResp2.TableContent.TableCell> {
    private CellClickListener cellClickListener;
    private int todayIndex;

    public MediationCourseTableViewInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, so today maps to column 0 (Sunday)
        // through 6 (Saturday). Friday, day 6, gives column 5.
        todayIndex = calendar.get(Calendar.DAY_OF_WEEK) -1;
        if (todayIndex<0) {
            todayIndex= 6;
        }
    }

    @Override
    protected TableCell createCell(Context context, ArrayList<TableResp2.TableContent.TableCell> data, int[] widths) {
        return new MediationCourseCell(context, data, widths, cellClickListener);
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
     * Set this before cells are created. Cells built earlier keep whatever listener, possibly
     * null, existed when they were made.
     */
    public void setCellClickListener(CellClickListener cellClickListener) {
        this.cellClickListener = cellClickListener;
    }

    /**
     * Receives the data of a tapped cell that was clickable and not selected.
     */
    public interface CellClickListener{
        public void onCellClick(TableResp2.TableContent.TableCell cell);
    }
}
