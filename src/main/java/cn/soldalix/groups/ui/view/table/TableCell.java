package cn.soldalix.groups.ui.view.table;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row of a {@link TableViewInfo}: a cell per column, each as wide as its column and as high
 * as {@link #scaleHeight} gives; subclasses fill each cell from its data. Cells are parted by
 * 1px lines of the divider colour; the selected column has its own colours.
 */
public abstract class TableCell<T> extends LinearLayout {

    protected final Context mContext;
    protected final ArrayList<T> mData;
    protected final int[] mWidths;
    private final ArrayList<LinearLayout> cells = new ArrayList<>();
    private final ArrayList<TextView> texts = new ArrayList<>();
    private int normalCellColor = Color.WHITE;
    private int selectedCellColor = Color.WHITE;
    private int selectedTextColor = Color.BLACK;
    private int selectedColumn = -1;

    public TableCell(Context context, ArrayList<T> data, int[] widths) {
        super(context);
        this.mContext = context;
        this.mData = data == null ? new ArrayList<T>() : data;
        this.mWidths = widths == null ? new int[0] : widths;
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.LTGRAY);
        int defaultHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < mData.size(); i++) {
            int width = i < mWidths.length ? mWidths[i] : 0;
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(VERTICAL);
            layout.setGravity(Gravity.CENTER);
            TextView textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            layout.addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LayoutParams lp = new LayoutParams(width > 0 ? width : LayoutParams.WRAP_CONTENT,
                    width > 0 ? scaleHeight(width, defaultHeight) : defaultHeight);
            lp.setMargins(0, 0, 1, 1);
            addView(layout, lp);
            cells.add(layout);
            texts.add(textView);
            fillCell(mData.get(i), textView, layout, context);
        }
        applyColors();
    }

    /**
     * The height of a cell of the given width; height is the default cell height.
     */
    protected int scaleHeight(int width, int height) {
        return height;
    }

    protected abstract void fillCell(T data, TextView textView, LinearLayout layout, Context context);

    public void setDividerColor(int color) {
        setBackgroundColor(color);
    }

    public void setNormalCellColor(int color) {
        this.normalCellColor = color;
        applyColors();
    }

    public void setSelectedCellColor(int color) {
        this.selectedCellColor = color;
        applyColors();
    }

    public void setSelectedTextColor(int color) {
        this.selectedTextColor = color;
        applyColors();
    }

    public void setSelectedColumn(int column) {
        this.selectedColumn = column;
        applyColors();
    }

    private void applyColors() {
        for (int i = 0; i < cells.size(); i++) {
            boolean selected = i == selectedColumn;
            cells.get(i).setBackgroundColor(selected ? selectedCellColor : normalCellColor);
            if (selected) {
                texts.get(i).setTextColor(selectedTextColor);
            }
        }
    }
}
