package cn.soldalix.groups.ui.view.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A table: a title row, then the rows added, each made by the subclass's {@link #createCell}.
 * Subclasses may restyle the header and each row.
 */
public abstract class TableViewInfo<T> extends LinearLayout {

    private StyledHeader header;
    private int[] widths;

    public TableViewInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    protected abstract TableCell createCell(Context context, ArrayList<T> data, int[] widths);

    protected void styleCell(TableCell cell) {
    }

    protected void styleHeader(StyledHeader header) {
    }

    /**
     * Starts the table again with these column titles and widths.
     */
    public void setTitles(String[] titles, int[] widths) {
        removeAllViews();
        this.widths = widths;
        header = new StyledHeader(getContext(), titles, widths);
        styleHeader(header);
        addView(header);
    }

    @SuppressWarnings("unchecked")
    public void addRow(List<?> row) {
        ArrayList<T> data = new ArrayList<>();
        if (row != null) {
            for (Object o : row) {
                data.add((T) o);
            }
        }
        TableCell cell = createCell(getContext(), data, widths);
        styleCell(cell);
        addView(cell);
    }

    /**
     * Removes the rows, keeping the title row.
     */
    public void clear() {
        removeAllViews();
        if (header != null) {
            addView(header);
        }
    }
}
