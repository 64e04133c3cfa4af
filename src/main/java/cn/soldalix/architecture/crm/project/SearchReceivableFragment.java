/*
 * Shows a server report as a grid of text cells inside a horizontal scroll view, added as a header
 * of the inherited list. onViewCreated caches the resources and the cell styling.
 * onActivityCreated then shows loading and requests the report with extension receivableReport.
 * When the response with request id 10509 arrives, measureMaxWidth picks one shared cell width
 * from the longest texts. bindData then builds a title row, one row per data row and a bottom
 * spacer, using cells from createCell separated by divider views.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("SearchReceivableFragment")
public class SearchReceivableFragment extends SearchMessageFragment {

    /**
     * Activity saved in onActivityCreated; unregisterReceivers builds its spacer with it, so that
     * method relies on onActivityCreated having run.
     */
    private Context context;

    /**
     * Shared cell width in pixels, written by measureMaxWidth and read by createCell as every
     * cell's minimum width. It stays 0 until a table with titles has been measured.
     */
    private int maxCellWidth;

    private Resources resources;

    /**
     * Scroll view currently added as a list header, kept so the next bindData can remove it before
     * adding its replacement.
     */
    private HorizontalScrollView scrollView;

    private int horizontalPadding;

    private int verticalPadding;

    private int textColor;

    /**
     * Pixel size from getDimensionPixelSize, which is why createCell applies it with
     * COMPLEX_UNIT_PX.
     */
    private int textSize;

    private LinearLayout.LayoutParams cellParams;

    /**
     * Builds an intent that hosts this fragment in NormalActivity, with the search options as JSON
     * under the "options" extra.
     */
    public static Intent createIntent(Context context, SearchMessageFragment.SearchOptions searchParams) {
        Intent intent = NormalActivity.newIntent(context, SearchReceivableFragment.class);
        intent.putExtra("options", searchParams.toJson59());
        return intent;
    }

    /**
     * Adds a vertical line to a horizontal row: its width is the divider height dimension and its
     * height fills the row.
     */
    private void addDivider(LinearLayout container) {
        View divider1 = new View(getActivity());
        divider1.setBackgroundDrawable(resources.getDrawable(R.drawable.table_h_divider));
        container.addView(divider1, resources.getDimensionPixelOffset(R.dimen.divider_height), ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Builds one horizontal row for a data row, with a divider before the first cell and after
     * every cell, so three values give four dividers. A full-width divider follows the row. A null
     * or empty column list adds nothing.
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
     * Does nothing; the report request is started from onActivityCreated instead.
     */
    @Override
    protected void onStartLoad() {
    }

    /**
     * Scans the titles and every data cell for two candidates: the text with the most bytes and
     * the text with the most characters. It measures both and keeps the wider one. Under UTF-8 a
     * two-character Chinese title has six bytes while "ABCDE" has five characters, so each can win
     * a different count. Returns early, leaving maxCellWidth unchanged, when there is no table or
     * no titles.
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
        if(!Utility.isEmpty(datas)) {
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
        }

        // measure(0, 0) passes unspecified specs, giving the natural text width. createCell still
        // applies the current maxCellWidth as a minimum, so after a later response the result
        // never drops below the earlier width.
        TextView text = createCell(maxSizeContent, false);
        text.measure(0, 0);
        int w1 = text.getMeasuredWidth();

        TextView text1 = createCell(maxContent, false);
        text1.measure(0, 0);
        int w2 = text1.getMeasuredWidth();
        maxCellWidth = w1 > w2 ? w1 : w2;
    }

    /**
     * Adds a row for each entry whose column list is non-empty; a null or empty row list adds
     * nothing.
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
     * Adds a full-width horizontal line as tall as the divider height dimension, and returns it.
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
     * Always drops the previous scroll view from the list and creates a fresh one, even when the
     * response has no table. In that case nothing is added back. Otherwise a vertical container
     * receives the title row, the data rows and a 10dp spacer, and the scroll view is added as a
     * header only once all rows exist.
     */
    private void bindData(ReportResp resp) {
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if(scrollView != null) {
            getListView().removeHeaderView(scrollView);
            scrollView = null;
        }
        if(scrollView == null) {
            scrollView = new HorizontalScrollView(getActivity());
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.setLayoutParams(contentParams);
            scrollView.setForegroundGravity(Gravity.CENTER);
        }

        ReportResp.TableData table = resp.getTable();
        if(table == null) {
            return;
        }

        List<String> columns = table.getColumns();

        LinearLayout container = new LinearLayout(getActivity());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(resources.getColor(R.color.white));
        container.setLayoutParams(contentParams);

        scrollView.addView(container);

        addTitleRow(columns, container, contentParams);
        addItemRows(table.getDatas(), container, contentParams);
        container.addView(unregisterReceivers());
        getListView().addHeaderView(scrollView);
    }

    /**
     * Frames the title row with full-width dividers above and below it, and puts vertical dividers
     * before the first title and after each title. Null or empty titles add nothing, not even the
     * dividers.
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
     * Handles only request id 10509 and passes other ids to the superclass. A missing body or a
     * code other than 1 shows the response message and leaves the current table in place.
     * Measuring must come before binding, because every cell reads maxCellWidth.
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
            measureMaxWidth(tableResp);
            bindData(tableResp);
        }
    }

    /**
     * Makes one centered cell whose minimum width is maxCellWidth. With setMaxWidth the cell may
     * grow to maxCellWidth plus half of it, using integer division, so 201 gives 301.
     * measureMaxWidth passes false so that its candidate text is not capped.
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
     * Returns a full-width 10dp spacer in the content background color, placed after the last
     * table row.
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
     * Shows loading and requests the report for the inherited groupNumber with type "1046"; the
     * reply arrives in onResponse.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        showLoading();

        Map<String, String> req = new HashMap<>();
        req.put("extension", "receivableReport");
        SummaryLogic logic = new SummaryLogic(getActivity().getApplicationContext());
        logic.loadNewSummaryReportByTypeMap(groupNumber,
                "1046", req, new WeakRefResponseListener(this));
    }

    /**
     * Caches the values createCell and the divider helpers read. These must be set before any
     * response arrives, which holds because the request is sent from onActivityCreated, and the
     * fragment lifecycle runs that after onViewCreated.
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
