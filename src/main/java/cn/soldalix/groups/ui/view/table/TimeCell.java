/*
 * Renders one course item of an editable time table. fillCell shows the course name, picks its
 * colour and size, and, when an EditListener is present, makes both the text view and its layout
 * clickable. onClick recovers the tapped item and its text view from the view tags set in fillCell
 * and passes them to the listener.
 */
package cn.soldalix.groups.ui.view.table;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CourseTableResp2;
import cn.soldalix.groups.utils.StringUtil;

import java.util.ArrayList;

/**
 * 时间表单元格
 */
public class TimeCell extends TableCell<CourseTableResp2.CourseItem> implements View.OnClickListener{

    private TimeTableViewInfo.EditListener editListener;
    public TimeCell(Context context, ArrayList<CourseTableResp2.CourseItem> data, int[] widths,
            TimeTableViewInfo.EditListener editListener) {
        super(context, data, widths);
        this.editListener = editListener;
    }

    @Override
    protected int scaleHeight(int width, int height) {
        Resources resources = mContext.getResources();
        int origWidth = resources.getDimensionPixelOffset(R.dimen.time_table_width);
        int origHeight = resources.getDimensionPixelOffset(R.dimen.time_table_column_height);
        return width * origHeight / origWidth;
    }

    @Override
    protected void fillCell(CourseTableResp2.CourseItem data, TextView textView, LinearLayout layout, Context context) {
        String course = data.getCourse();
        // 类型为 4 或课程名较长时使用较大字号
        if("4".equals(data.getType())|| (course != null && course.length() >= 5)) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.ts_24));
        }
        // Without a colour in the data, the default table text colour applies. Otherwise
        // Color.parseColor must accept the string, or it throws IllegalArgumentException.
        textView.setTextColor(StringUtil.isEmpty(data.getColor())
                ? context.getResources().getColor(R.color.table_normal_text) : Color.parseColor(data.getColor()));
        textView.setText(data.getCourse());
        if (editListener != null) {
            textView.setTag(data);
            textView.setOnClickListener(this);

            // The layout stores the item and, under the tag_time_textView key, its text view. A
            // tap on the layout therefore reaches onEdit with the same TextView as a tap on the
            // text.
            layout.setTag(data);
            layout.setTag(R.id.tag_time_textView,textView);
            layout.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        CourseTableResp2.CourseItem item = null;
        // A tap on the layout swaps view for the stored TextView, so the listener receives the
        // text view whichever of the two was tapped.
        if (view instanceof LinearLayout) {
            item = (CourseTableResp2.CourseItem) view.getTag();
            view = (TextView) view.getTag(R.id.tag_time_textView);
        } else {
            item = (CourseTableResp2.CourseItem) view.getTag();
        }

        TimeTableViewInfo.EditListener listener = editListener;
        if (listener != null && item != null) {
            listener.onEdit(item, (TextView) view);
        }
    }
}
