/*
 * Renders one cell of a class-swap timetable. fillCell stacks the course, group name, user name
 * and place into one text, colours text and background from the cell data, and marks selected
 * cells. Cells that are clickable and not already selected get this object as their click
 * listener. onClick then forwards the cell data stored in the view's tag to the CellClickListener
 * passed in at construction.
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
import cn.soldalix.groups.logic.transport.data.TableResp2;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.AppResources;

import java.util.ArrayList;

/**
 * 调代课单元格
 */
public class MediationCourseCell extends TableCell<TableResp2.TableContent.TableCell> implements View.OnClickListener {

    private MediationCourseTableViewInfo.CellClickListener clickListener;

    public MediationCourseCell(Context context, ArrayList<TableResp2.TableContent.TableCell> data, int[] widths
            , MediationCourseTableViewInfo.CellClickListener clickListener) {
        super(context, data, widths);
        this.clickListener = clickListener;
    }

    /**
     * 拼接字符串
     *
     * @param builder 要拼接的字符串
     * @param line    新添加的语句
     * @return {@link MediationCourseCell}
     */
    private MediationCourseCell appendLine(StringBuilder builder, String line) {
        // A break always goes before the line, since the builder is already seeded with the course
        // text. If that course text is empty, the cell text starts with a line break.
        if (StringUtil.hasText(line)) {
            builder.append("\n");
            builder.append(line);
        }
        return this;
    }

    @Override
    protected int scaleHeight(int width, int height) {
        Resources resources = mContext.getResources();
        int origWidth = resources.getDimensionPixelOffset(R.dimen.time_table_width);
        int origHeight = resources.getDimensionPixelOffset(R.dimen.time_table_column_height);
        return width * origHeight / origWidth;
    }

    @Override
    protected void fillCell(TableResp2.TableContent.TableCell data, TextView textView, LinearLayout layout, Context context) {
        if (data == null) {
            return;
        }

        int textColor;

        if (StringUtil.isEmpty(data.getColor())) {
            textColor = AppResources.getColor(R.color.table_normal_text);
        } else {
            int color = Color.parseColor(data.getColor());
            // -1 is the ARGB int 0xFFFFFFFF.
            textColor = -1; // 白色
            textView.setBackgroundColor(color);
        }
        textView.setTextColor(textColor);

        StringBuilder builder = new StringBuilder(StringUtil.emptyIfNull(data.getCourse()));
        // 班级
        appendLine(builder, data.getGroupName());

        // 老师
        appendLine(builder, data.getUserName());

        // 地点
        appendLine(builder, data.getPlace());

        String isClick = data.getIsClick();
        boolean isSelected = "1".equals(data.getIsSelected());
        // A click listener is attached unless isClick is "0" or the cell is already selected. The
        // cell data goes into the tag so that onClick can hand it back.
        if (!"0".equals(isClick) && !isSelected) {
            textView.setTag(data);
            textView.setOnClickListener(this);
        }

        if (isSelected) {
            // This runs after any colour background set above, so a selected cell shows the
            // selection drawable instead of its data colour.
            textView.setBackgroundResource(R.drawable.bg_cell_selected);
        }

        textView.setText(builder);
        // 固定文字大小
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.ts_22));
    }

    @Override
    public void onClick(View view) {
        MediationCourseTableViewInfo.CellClickListener listener = this.clickListener;
        if (listener != null) {
            // The cast holds because fillCell registers this listener only after storing the cell
            // data in the tag.
            listener.onCellClick((TableResp2.TableContent.TableCell) view.getTag());
        }
    }
}
