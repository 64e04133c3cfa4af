/*
 * Requests the renewal contract report (extension renewContractReport) and draws the table as a
 * header view of the inherited list, inside a horizontal scroll view. Styling values are cached in
 * onViewCreated, and the request is sent afterwards from onActivityCreated. A reply with request
 * id 10509 first sets one shared cell width through measureMaxWidth. bindData then builds a title
 * row, a row per data entry and a closing spacer. Cells come from createCell, and row and column
 * lines are plain divider views.
 */
package cn.soldalix.architecture.crm.project;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.DimensionUtils;
import cn.soldalix.groups.utils.KeyboardUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("SearchRenewalFragment")
public class SearchRenewalFragment extends SearchMessageFragment {

    /**
     * Activity stored in onActivityCreated and used by unregisterReceivers to create the spacer,
     * so that method depends on onActivityCreated having run first.
     */
    private Context context;

    /**
     * Width in pixels shared by all cells: set by measureMaxWidth, read by createCell as the
     * minimum width and as the base of the maximum width. It is 0 until a table with titles has
     * been measured.
     */
    private int maxCellWidth;

    private Resources resources;

    /**
     * Scroll view now shown as a list header; bindData removes it through this reference before
     * adding a new one.
     */
    private HorizontalScrollView scrollView;

    private int horizontalPadding;

    private int verticalPadding;

    private int textColor;

    /**
     * Holds a pixel value from getDimensionPixelSize, so createCell sets it with COMPLEX_UNIT_PX.
     */
    private int textSize;

    private LinearLayout.LayoutParams cellParams;

    /**
     * Returns an intent that opens this fragment in NormalActivity, carrying the search options as
     * JSON in the "options" extra.
     */
    public static Intent createIntent(Context context, SearchMessageFragment.SearchOptions searchParams) {
        Intent intent = NormalActivity.newIntent(context, SearchRenewalFragment.class);
        intent.putExtra("options", searchParams.toJson59());
        return intent;
    }

    /**
     * Appends a vertical line to a horizontal row, as wide as the divider height dimension and as
     * tall as the row.
     */
    private void addDivider(LinearLayout container) {
        View divider1 = new View(getActivity());
        divider1.setBackgroundDrawable(resources.getDrawable(R.drawable.table_h_divider));
        container.addView(divider1, resources.getDimensionPixelOffset(R.dimen.divider_height), ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Turns one data row into a horizontal line of cells. One divider goes before the first cell
     * and one after each cell, so n values give n + 1 dividers. A full-width divider is placed
     * below the row. Nothing is added for a null or empty column list.
     */
    private void addItemRow(ReportResp.TableData.TableRow2 row, LinearLayout container, FrameLayout.LayoutParams contentParams) {
        List<String> columns = row.getColumnList();
        if(columns != null && !columns.isEmpty()) {

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(contentParams);

            for(int i = 0; i < columns.size(); i++) {
                if(i == 0) {
                    addDivider(layout);
                }
                String value = columns.get(i);
                TextView tableCell = createCell(value, true);
                boolean last = i == columns.size() - 1;
                layout.addView(tableCell);
                addDivider(layout);
            }

            layout.setBackgroundColor(getResources().getColor(R.color.bg_item_normal));
            container.addView(layout);

            addDividerView(container);
        }
    }

    /**
     * Left empty, because the request is issued in onActivityCreated.
     */
    @Override
    protected void onStartLoad() {
    }

    /**
     * Chooses the shared cell width from two texts found over the titles and all data cells: the
     * longest in bytes and the longest in characters. Both are measured and the wider is kept.
     * With UTF-8, "续约" is two characters but six bytes, while "Total" is five of each, so the two
     * counts can pick different texts. Without a table or without titles, it returns and
     * maxCellWidth keeps its value.
     */
    private void measureMaxWidth(ReportResp resp) {
        ReportResp.TableData table = resp.getTable();
        if(table == null) {
            return;
        }
        List<String> columnList = table.getColumns();
        if(Utility.isEmpty(columnList)) {
            return;
        }

        String maxSizeContent = null;
        int maxContentLength = 0;
        String maxContent = null;
        int sizeMaxLen = 0;

        for(String column : columnList) {
            // getBytes encodes with the platform default charset, so the byte ranking follows that
            // charset.
            byte[] bytes = column.getBytes();
            if(bytes.length > maxContentLength) {
                maxSizeContent = column;
                maxContentLength = bytes.length;
            }

            int l = column.length();
            if(l > sizeMaxLen) {
                maxContent = column;
                sizeMaxLen = l;
            }
        }

        // With no data rows only the title texts are measured.
        List<ReportResp.TableData.TableRow2> datas = table.getDatas();
        // Replacing a null or empty list with an empty one lets the loop below run without a
        // separate null check.
        if(Utility.isEmpty(datas)) {
            datas = Collections.emptyList();
        }

        for(ReportResp.TableData.TableRow2 data : datas) {
            List<String> list = data.getColumnList();
            if(list == null) {
                continue;
            }
            for(String column : list) {
                byte[] bytes = column.getBytes();
                if(bytes.length > maxContentLength) {
                    maxSizeContent = column;
                    maxContentLength = bytes.length;
                }

                int l = column.length();
                if(l > sizeMaxLen) {
                    maxContent = column;
                    sizeMaxLen = l;
                }
            }
        }

        // measure(0, 0) uses unspecified specs and yields the natural width. createCell also sets
        // the current maxCellWidth as the minimum, so a later measurement cannot come out smaller
        // than the previous width.
        TextView text = createCell(maxSizeContent, false);
        text.measure(0, 0);
        int w1 = text.getMeasuredWidth();

        TextView text1 = createCell(maxContent, false);
        text1.measure(0, 0);
        int w2 = text1.getMeasuredWidth();
        maxCellWidth = w1 > w2 ? w1 : w2;
    }

    /**
     * Adds a row per entry with a non-empty column list; null or empty input adds no rows.
     */
    private void addItemRows(List<ReportResp.TableData.TableRow2> rows, LinearLayout container, FrameLayout.LayoutParams contentParams) {
        if(rows != null && !rows.isEmpty()) {
            for(ReportResp.TableData.TableRow2 row : rows) {
                List<String> columns = row.getColumnList();
                if(columns != null && !columns.isEmpty()) {
                    addItemRow(row, container, contentParams);
                }
            }
        }
    }

    /**
     * Appends a full-width horizontal line, as tall as the divider height dimension, and returns
     * it.
     */
    @NonNull
    private View addDividerView(LinearLayout container) {
        View divider1 = new View(getActivity());
        divider1.setBackgroundDrawable(resources.getDrawable(R.drawable.table_h_divider));
        container.addView(divider1, ViewGroup.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelOffset(R.dimen.divider_height));
        return divider1;
    }

    /**
     * The old header is removed and a new scroll view is made before the table is checked. A
     * response without a table therefore leaves the list with no table header at all. Otherwise
     * the container is filled with the title row, the data rows and a 10dp spacer. Only then is
     * the scroll view added as a list header.
     */
    private void bindData(ReportResp resp) {
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // A new search replaces the earlier table's scroll view. Its content sits at the left.
        if(scrollView != null) {
            getListView().removeHeaderView(scrollView);
            scrollView = null;
        }
        if(scrollView == null) {
            scrollView = new HorizontalScrollView(getActivity());
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.setLayoutParams(contentParams);
            scrollView.setForegroundGravity(Gravity.LEFT);
        }

        ReportResp.TableData table = resp.getTable();
        if(table == null) {
            return;
        }

        List<String> columns = table.getColumns();

        // Layout params for the container placed inside the scroll view: full width, height
        // wrapping its rows.
        LinearLayout.LayoutParams contentParams1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout container = new LinearLayout(getActivity());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(resources.getColor(R.color.white));
        container.setLayoutParams(contentParams1);

        scrollView.addView(container);

        addTitleRow(columns, container, contentParams);
        addItemRows(table.getDatas(), container, contentParams);
        container.addView(unregisterReceivers());
        getListView().addHeaderView(scrollView);
    }

    /**
     * Surrounds the title row with full-width dividers above and below, and separates the titles
     * with vertical dividers, including one at each end. The row uses the pressed item color as
     * its background. Null or empty titles leave the container untouched.
     */
    private void addTitleRow(List<String> columns, LinearLayout container, FrameLayout.LayoutParams contentParams) {
        if(columns == null || columns.isEmpty()) {
            return;
        }
        addDividerView(container);
        LinearLayout titleRow = new LinearLayout(getActivity());
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setLayoutParams(contentParams);

        for(int i = 0; i < columns.size(); i++) {
            if(i == 0) {
                addDivider(titleRow);
            }
            String col = columns.get(i);
            TextView textView = createCell(col, true);
            boolean last = i == columns.size() - 1;
            titleRow.addView(textView);
            titleRow.setBackgroundColor(getResources().getColor(R.color.bg_item_pressed));
            addDivider(titleRow);
        }

        container.addView(titleRow);
        addDividerView(container);
    }

    /**
     * Passes every request id except 10509 to the superclass. For 10509, a null body or a code
     * other than 1 shows the response message and keeps the existing table. Otherwise the width is
     * measured first, since the cells built by bindData read maxCellWidth.
     */
    @Override
    public void onResponse(Response resp) {
        if(resp.getRequestInfo().getRequestId() != 10509) {
            super.onResponse(resp);
        } else {
            ReportResp tableResp = (ReportResp) resp.getData();
            if(tableResp == null || tableResp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), resp, 0);
                return;
            }

            ReportResp.TableData table = tableResp.getTable();
            measureMaxWidth(tableResp);
            bindData(tableResp);
        }
    }

    /**
     * Shows loading and asks SummaryLogic for the report of the inherited groupNumber with type
     * "1046"; the result is delivered to onResponse.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        showLoading();

        Map<String, String> req = new HashMap<>();
        req.put("extension", "renewContractReport");
        SummaryLogic logic = new SummaryLogic(getActivity().getApplicationContext());
        logic.loadNewSummaryReportByTypeMap(groupNumber,
                "1046", req, new WeakRefResponseListener(this));
    }

    /**
     * Builds a centered cell with maxCellWidth as its minimum width. When setMaxWidth is true the
     * cap is maxCellWidth + maxCellWidth / 2 in integer arithmetic, so 120 becomes 180 and 121
     * becomes 181. Measurement calls pass false so the measured text is not limited.
     */
    private TextView createCell(String content, boolean setMaxWidth) {
        TextView textView = new TextView(getActivity());
        textView.setLayoutParams(cellParams);
        textView.setText(content);
        if(setMaxWidth) {
            textView.setMaxWidth(maxCellWidth + maxCellWidth / 2);
        }
        textView.setMinWidth(maxCellWidth);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTextColor(textColor);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        return textView;
    }

    /**
     * Builds the full-width 10dp spacer in the content background color that closes the table.
     */
    @NonNull
    private View unregisterReceivers() {
        View view = new View(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DimensionUtils.dpToPx(context, 10));
        view.setLayoutParams(lp);
        view.setBackgroundColor(getResources().getColor(R.color.bg_content));
        return view;
    }

    /**
     * Fills the fields createCell and the divider helpers need. Responses can only arrive after
     * the request from onActivityCreated, which the fragment lifecycle calls after this method.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resources = getResources();
        horizontalPadding = KeyboardUtils.dpToPx(getActivity(), 8.0F);
        verticalPadding = KeyboardUtils.dpToPx(getActivity(), 5.0F);
        textColor = resources.getColor(R.color.first_text_color);
        textSize = resources.getDimensionPixelSize(R.dimen.ts_28);
        cellParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    }
}
