/*
 * Builds a duty roster as a table: a header row from the titles, then one row for each duty with
 * its name cell followed by one cell per column listing the people on duty. setDuty is the entry
 * point and works out columnWidth and lineSpacing before any row is added, because every cell
 * reads them. Each person cell keeps its DutyCell as a tag, so onClick can pass the tapped cell to
 * the DutyPersonClickListener.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.DutyTableData;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.StringUtil;

import java.util.List;

public class DutyTableView extends TableLayout implements View.OnClickListener {

    private DutyPersonClickListener listener;
    private DutyTableData duty;
    /**
     * Width of each person column, computed in setDuty; it is 0 until then.
     */
    private int columnWidth;
    private int lineSpacing;

    public DutyTableView(Context context) {
        super(context);
    }

    public DutyTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void addPersonCell(TableRow row, DutyTableData.DutyCell cell, boolean isNotLast) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dishesView = inflater.inflate(R.layout.food_menu_time, row, false);

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(columnWidth, TableRow.LayoutParams.MATCH_PARENT);
        // The right margin is dropped on the last column, while the bottom margin is always
        // applied, so the gaps show as grid lines.
        layoutParams.setMargins(0, 0, isNotLast ? lineSpacing : 0, lineSpacing);
        layoutParams.weight = 1;

        View view = dishesView.findViewById(R.id.item);
        TextView dishes = (TextView) dishesView.findViewById(R.id.food_time);
        // A missing cell shows as blank and is not clickable.
        if (cell == null) {
            dishes.setText("");
            view.setOnClickListener(null);
        } else {
            view.setTag(cell);
            view.setOnClickListener(this);
            List<GroupRelationInfo> users = cell.getUsers();
            if (users != null && !users.isEmpty()){
                StringBuilder names = new StringBuilder();

                int size = users.size();
                int count = 0;
                for (GroupRelationInfo r : users) {
                    // At most five names are shown, one per line.
                    if (count >= 5) {
                        break;
                    }
                    names.append(r.getName()).append("\n");
                    count ++;
                }
                // Removes the trailing newline left by the loop.
                if (names.length() > 0) {
                    names.deleteCharAt(names.length() - 1);
                }
                // With five or more people a count is added; for 7 users the text is five names
                // followed by the count format filled with 7.
                if (size >= 5) {
                    names.append(getContext().getString(R.string.duty_table_person_fmt, size));
                }
                dishes.setText(names.toString());
            } else {
                dishes.setText("");
            }
        }

        row.addView(dishesView, layoutParams);
    }

    protected void addTimeCell(TableRow row, String time){
        Resources res = getResources();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View timeView = inflater.inflate(R.layout.food_menu_time, row, false);

        // The name column uses the same fixed width as the first header cell, so the columns line
        // up.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(res.getDimensionPixelOffset(R.dimen.cook_book_time_width), TableRow.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, lineSpacing, lineSpacing);
        TextView timeTextView = (TextView) timeView.findViewById(R.id.food_time);
        timeTextView.setText(StringUtil.emptyIfNull(time));

        row.addView(timeView, layoutParams);
    }

    protected void addPersonRow(TableRow row, List<DutyTableData.DutyCell> cells, int columnCount) {
        for (int c=0; c<columnCount; c++) {
            DutyTableData.DutyCell cell = null;
            // Missing cells are padded with nulls and extra cells are ignored, so every row has
            // exactly columnCount person cells; with 5 columns and 3 cells, the last two are
            // blank.
            if (cells.size() > c) {
                cell = cells.get(c);
            }
            addPersonCell(row, cell, c != columnCount - 1);
        }
    }

    protected void addDutyRow(DutyTableData.Duty duty, int columnCount) {
        // A null duty is skipped and no row is added for it.
        if (duty == null) {
            return;
        }

        TableRow row = new TableRow(getContext());

        Resources res = getResources();

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.MATCH_PARENT);
        row.setMinimumHeight(res.getDimensionPixelOffset(R.dimen.cook_book_min_height));

        addTimeCell(row, duty.getName());

        addPersonRow(row, duty.getCells(), columnCount);

        addView(row, layoutParams);
    }

    public void setDuty(BaseFragment p, DutyPersonClickListener listener, DutyTableData duty) {
        this.listener = listener;
        this.duty = duty;
        // Only a result with code 1 is drawn; any other result, including null, clears the table
        // and hides it.
        if (this.duty != null && this.duty.getCode() == 1) {
            removeAllViews();
            setVisibility(View.VISIBLE);

            DutyTableData.DutyTable t = this.duty.getData();
            if (t == null) {
                return;
            }
            List<String> tableTitle = t.getTableTitle();
            // With a null body or fewer than two titles, the table stays empty but visible.
            if (tableTitle == null || tableTitle.size() < 2) {
                return;
            }
            int width = p.getActivity().getWindowManager().getDefaultDisplay().getWidth();

            // The first title sits above the name column, so the person columns number one fewer;
            // for a width of 1080, a name column of 180 and 4 titles there are 3 columns, each 300
            // px wide.
            int column = tableTitle.size() - 1;
            columnWidth = (width - getResources().getDimensionPixelOffset(R.dimen.cook_book_time_width)) / column;
            lineSpacing = getResources().getDimensionPixelOffset(R.dimen.cook_book_line);
            addHeaderRow(tableTitle);

            List<DutyTableData.Duty> dutys = t.getDutys();
            if (dutys != null && !dutys.isEmpty()) {
                for (DutyTableData.Duty d : dutys) {
                    addDutyRow(d, column);
                }
            }
        } else {
            removeAllViews();
            setVisibility(View.GONE);
        }
    }

    protected void addHeaderRow(List<String> tableTitle) {
        TableRow row = new TableRow(getContext());

        Resources res = getResources();

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.MATCH_PARENT);

        row.setMinimumHeight(res.getDimensionPixelOffset(R.dimen.cook_book_head_height));

        // The row is added to the table before its title cells are filled in.
        addView(row, layoutParams);

        int i = 0;
        for (String t : tableTitle) {
            TextView title = new TextView(getContext());
            TableRow.LayoutParams titleLayoutParams;
            if (i == 0) {
                titleLayoutParams = new TableRow.LayoutParams(res.getDimensionPixelOffset(R.dimen.cook_book_time_width),
                        TableRow.LayoutParams.MATCH_PARENT);
                titleLayoutParams.setMargins(0, 0, lineSpacing, lineSpacing);
            } else {
                titleLayoutParams = new TableRow.LayoutParams(columnWidth,
                        TableRow.LayoutParams.MATCH_PARENT);
                // The last header column has no right margin, like the person cells below it, so
                // the edges line up.
                titleLayoutParams.setMargins(0, 0, i == tableTitle.size() - 1 ? 0 : lineSpacing, lineSpacing);
                titleLayoutParams.weight = 1;
            }
            title.setGravity(Gravity.CENTER);
            title.setBackgroundColor(res.getColor(R.color.bg_cook_book_header));
            title.setText(StringUtil.emptyIfNull(t));
            title.setTextColor(res.getColor(R.color.second_text_color));
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.ts_28));
            row.addView(title, titleLayoutParams);
            i++;
        }
    }


    public interface DutyPersonClickListener {
        void onPersonClick(DutyTableData.DutyCell cell);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Only person cells carry the R.id.item id and a DutyCell tag; clicks with no listener
            // or no cell are ignored.
            case R.id.item: {
                if (listener == null) {
                    return;
                }
                DutyTableData.DutyCell cell = (DutyTableData.DutyCell) view.getTag();
                if (cell == null) {
                    return;
                }
                listener.onPersonClick(cell);
                break;
            }
        }
    }
}
