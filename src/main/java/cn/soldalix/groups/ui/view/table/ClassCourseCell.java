/*
 * Renders one class or group course entry as a timetable cell. fillCell stacks the course name,
 * teachers, optionally the group name, then the place and start time into one multi-line text, and
 * sets the cell background from the entry's colour. scaleHeight keeps each cell at the aspect
 * ratio of the timetable dimension resources. The isFromClass flag is fixed at construction and
 * decides whether the group name line appears.
 */
package cn.soldalix.groups.ui.view.table;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CourseTableResp;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.PreferenceUtils.ObjectHelper;

import java.util.ArrayList;

/**
 * 班级课程单元格
 */
public class ClassCourseCell extends TableCell<CourseTableResp.CourseSchedule.CourseEntry> {

    /**
     * When true, the group name line is left out of the cell text.
     */
    private boolean isFromClass;

    public ClassCourseCell(Context context, ArrayList<CourseTableResp.CourseSchedule.CourseEntry> data, int[] widths, boolean isFromClass) {
        super(context, data, widths);
        this.isFromClass = isFromClass;
    }

    /**
     * 拼接字符串
     *
     * @param builder 要拼接的字符串
     * @param line    新添加的语句
     * @return {@link ClassCourseCell}
     */
    private ClassCourseCell appendLine(StringBuilder builder, String line) {
        // Blank or null lines are skipped, and a break goes only between lines. For course "Math",
        // no teacher and place "Room 3", the text becomes "Math\nRoom 3" with no leading or
        // trailing break.
        if (StringUtil.hasText(line)) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(line);
        }
        return this;
    }

    @Override
    protected int scaleHeight(int width, int height) {
        Resources resources = mContext.getResources();
        int origWidth = resources.getDimensionPixelOffset(R.dimen.time_table_width);
        int origHeight = resources.getDimensionPixelOffset(R.dimen.time_table_column_height);
        // Multiplying before dividing keeps integer precision. With a 100 px reference width, an
        // 80 px reference height and a width of 150, the height is 150*80/100 = 120. The height
        // argument is not used.
        return width * origHeight / origWidth;
    }

    @Override
    protected void fillCell(CourseTableResp.CourseSchedule.CourseEntry data, TextView textView, LinearLayout layout, Context context) {
        if (data == null) {
            return;
        }
        int textColor = AppResources.getColor(R.color.table_normal_text);
        textView.setTextColor(textColor);

        StringBuilder builder = new StringBuilder();
        // 课程名
        appendLine(builder, ObjectHelper.safeEquals("4", data.type) ? data.courseName : data.course);

        // 老师
        appendLine(builder, data.teacherNames);

        //是否来自于班群课程
        if (!isFromClass) {
            // 班级
            appendLine(builder, data.groupName);
        }

        // 地点
        appendLine(builder, data.place);

        // 上课时间
        appendLine(builder, data.start);

        textView.setText(builder);
        // 固定文字大小
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.ts_22));
        // 背景颜色
        if (StringUtil.hasText(data.color)) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
            // non-blank colour must be a valid colour string such as #RRGGBB.
            layout.setBackgroundColor(Color.parseColor(data.color));
        }
    }
}
