/*
 * Renders an approval summary as a two-column table: an optional full-width title row, then one
 * row per item with its title on the left and its value on the right. Each column is half the
 * display width. The TableLayout is looked up in onFinishInflate, so setSummary draws nothing
 * unless the view was inflated from XML that contains table_layout. Items with a category id are
 * clickable unless the message type is "5", and a click hands the item and the summary's title,
 * start time and end time to the SummaryItemListener given to setSummary.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ApprovalResp;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

public class ApprovalSummaryView extends LinearLayout implements View.OnClickListener {
    /**
     * Callback for tapped items; onClick fills approvalName with the summary title, approvalDate
     * with its start time and approvalDateDes with its end time.
     */
    public interface SummaryItemListener {
        void onItemClick(ApprovalResp.ApprovalItem summaryItem, String approvalName, String approvalDate, String approvalDateDes);
    }

    private ApprovalResp.ApprovalSummary summary;
    private TableLayout tableLayout;
    private SummaryItemListener listener;
    /**
     * Half the default display width in pixels, e.g. 1080 gives 540; recomputed on each setSummary
     * call.
     */
    private int columnWidth;

    public ApprovalSummaryView(Context context) {
        super(context);
    }

    public ApprovalSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ApprovalSummaryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ApprovalSummaryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Rebuilds the table from scratch on each call. It returns early without changing anything if
     * no WindowManager is available or tableLayout was not found; a null summary clears the table
     * but keeps the previous summary and listener.
     */
    public void setSummary(ApprovalResp.ApprovalSummary summary, String msgType, SummaryItemListener listener) {
        Display display;
        WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            return;
        } else {
            display = manager.getDefaultDisplay();
            columnWidth = display.getWidth() / 2;
        }

        if (tableLayout == null) {
            return;
        }

        // Clearing comes before the null check so that passing null empties a table drawn earlier.
        tableLayout.removeAllViews();

        if (null == summary) {
            return;
        }
        this.summary = summary;
        this.listener = listener;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final Resources resources = getResources();
        int marginPixel = resources.getDimensionPixelOffset(R.dimen.cook_book_line);
        TableRow tableRow;
        View subView;
        TableRow.LayoutParams layoutParams;

        String title = summary.getTitle();
        if (!StringUtils.isEmpty(title)) {
            tableRow = new TableRow(getContext());
            subView = inflater.inflate(R.layout.expenditure_summary_item, this, false);
            UIAction.setBackgroundKeepPadding(subView, R.drawable.bg_item_pressed);
            subView.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.bg_pref_item_min_height));
            TextView textView = (TextView) subView.findViewById(R.id.key);
            textView.setText(title);
            // The title cell fills the row with weight 1 and only a bottom margin, spanning the
            // width that the two item columns take.
            layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
            layoutParams.setMargins(0, 0, 0, marginPixel);
            layoutParams.weight = 1;
            tableRow.addView(subView, layoutParams);
            tableLayout.addView(tableRow);
        }
        List<ApprovalResp.ApprovalItem> items = summary.getDatas();
        if (items != null && !items.isEmpty()) {
            for (ApprovalResp.ApprovalItem item : items) {
                tableRow = new TableRow(getContext());
                // col1
                subView = inflater.inflate(R.layout.expenditure_summary_item, this, false);
                TextView textView = (TextView) subView.findViewById(R.id.key);
                textView.setText(StringUtils.nullToEmpty(item.getTitle()));
                // Left cell: fixed half width, with right and bottom margins of cook_book_line
                // that form the gaps of the grid.
                layoutParams = new TableRow.LayoutParams(columnWidth, TableRow.LayoutParams.FILL_PARENT);
                layoutParams.setMargins(0, 0, marginPixel, marginPixel);
                UIAction.setBackgroundKeepPadding(subView, R.drawable.bg_pref_item_divider_none);
                // Clickable items have a non-null category id and a message type other than "5";
                // the same test picks the value layout below, so both cells of a row are clickable
                // or neither is.
                if (item.getCategoryId() != null && !"5".equals(msgType)) {
                    View itemView = subView.findViewById(R.id.item);
                    itemView.setTag(item);
                    itemView.setOnClickListener(this);
                }
                tableRow.addView(subView, layoutParams);//添加1列
                if (item.getCategoryId() != null && !"5".equals(msgType)) {
                    // col2a
                    View subViewA = inflater.inflate(R.layout.summary_item_a, this, false);
                    TextView textViewA = (TextView) subViewA.findViewById(R.id.key);
                    textViewA.setText(String.valueOf(item.getValue()));
                    TableRow.LayoutParams layoutParamsA = new TableRow.LayoutParams(columnWidth, TableRow.LayoutParams.FILL_PARENT);
                    layoutParamsA.setMargins(0, 0, 0, marginPixel);
                    UIAction.setBackgroundKeepPadding(subViewA, R.drawable.bg_pref_item_divider_none);
                    tableRow.addView(subViewA, layoutParamsA);
                    UIAction.setBackgroundKeepPadding(subViewA, R.drawable.bg_pref_item_divider_none);
                    // The outer branch already holds this condition, so the value cell is always
                    // tagged and wired like the title cell.
                    if (item.getCategoryId() != null && !"5".equals(msgType)) {
                        View itemView = subViewA.findViewById(R.id.item);
                        itemView.setTag(item);
                        itemView.setOnClickListener(this);
                    }
                    tableLayout.addView(tableRow);//添加1行
                } else {
                    // Non-clickable rows show the value with the plain item layout and get no tag
                    // or listener.
                    View subViewB = inflater.inflate(R.layout.expenditure_summary_item, this, false);
                    TextView textViewB = (TextView) subViewB.findViewById(R.id.key);
                    textViewB.setText(String.valueOf(item.getValue()));
                    TableRow.LayoutParams layoutParamsB = new TableRow.LayoutParams(columnWidth, TableRow.LayoutParams.FILL_PARENT);
                    layoutParamsB.setMargins(0, 0, 0, marginPixel);
                    UIAction.setBackgroundKeepPadding(subViewB, R.drawable.bg_pref_item_divider_none);
                    tableRow.addView(subViewB, layoutParamsB);//添加2列
                    tableLayout.addView(tableRow);//添加1行
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only views with id item carry an ApprovalItem tag; clicks from any other id are ignored.
        int id = view.getId();
        if (id == R.id.item) {
            ApprovalResp.ApprovalItem item = (ApprovalResp.ApprovalItem) view.getTag();
            if (item == null) {
                return;
            }
            if (listener != null) {
                listener.onItemClick(item, summary.getTitle(), summary.getStartTime(), summary.getEndTime());
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The only place tableLayout is assigned; a view built in code keeps it null, and
        // setSummary then returns early.
        tableLayout = (TableLayout) findViewById(R.id.table_layout);
    }
}
