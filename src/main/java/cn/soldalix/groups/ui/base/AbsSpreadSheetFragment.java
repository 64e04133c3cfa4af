/*
 * Shows a report table in a spreadsheet view, with an empty view and a progress bar as fallbacks.
 * onViewCreated finds the three views in the layout returned by popFragment. Subclasses then pass
 * the server's TableData to showSheetData. That method either builds a GridData from the column
 * headers and rows and binds it, or shows the empty view. The progress bar is hidden once data
 * arrives, whether or not it has rows, and also on a response error.
 */
package cn.soldalix.groups.ui.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GridData;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;
import cn.soldalix.groups.utils.FragmentName;

import java.util.List;

@FragmentName("AbsSpreadSheetFragment")
public abstract class AbsSpreadSheetFragment extends LazyLoadFragment implements SpreadSheet.ItemClickCallback {
    private SpreadSheet spreadSheet;
    private ProgressBar progressBar;

    protected View emptyView;

    /**
     * Default click handler does nothing; subclasses override it to react to a tapped row.
     */
    @Override
    public void onItemSelected(int row, Object item) {

    }

    /**
     * The header binder gets the header list as its object and picks the entry at the column
     * index. The cell binder gets one TableRow2 and reads its column list at the same index, so
     * every row must have at least as many entries as there are headers.
     */
    private void fillSpreadSheet(GridData gridData) {
        spreadSheet.setData(gridData, new SpreadSheet.HeaderBinder() {
            @Override
            public void bindHeader(TextView textView, Object o, int column) {
                List<String> rowData = (List<String>) o;
                String header = rowData.get(column);
                textView.setText(header);
            }
        }, new SpreadSheet.CellBinder() {
            @Override
            public void bindCell(TextView cellView, Object o, int row, int column) {
                cellView.setGravity(Gravity.CENTER_VERTICAL);
                ReportResp.TableData.TableRow2 rowData = (ReportResp.TableData.TableRow2) o;
                String cell = rowData.getColumnList().get(column);
                cellView.setText(cell);
                // The colour is set on every bind, in both branches, so a cell always matches its
                // own row: summary rows get the header background and all others white.
                cellView.setBackgroundColor(rowData.isSummary() ?
                        getResources().getColor(R.color.bg_table_header) : getResources().getColor(R.color.white));
            }
        });
    }

    /**
     * Needs onViewCreated to have run first, because emptyView, spreadSheet and progressBar are
     * only assigned there.
     */
    protected void showSheetData(ReportResp.TableData data) {
        // A null table, a null row list and an empty row list all take the empty-view branch.
        if (data != null && data.getDatas() != null && !data.getDatas().isEmpty()) {
            emptyView.setVisibility(View.GONE);
            List<ReportResp.TableData.TableRow2> rows = data.getDatas();
            List<String> headers = data.getColumns();
            GridData gridData = new GridData();
            gridData.setHeaders(headers);
            gridData.setRows(rows);
            fillSpreadSheet(gridData);
            // The click listener is registered only when data is shown, and it is registered after
            // the binders are set.
            spreadSheet.setOnItemClickListener(this);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // Hidden on both paths, so the spinner stops even when the result is empty.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onResponseError(Response response) {
        // The error still goes to the parent first; this override only adds stopping the spinner.
        super.onResponseError(response);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty_view);
        spreadSheet = (SpreadSheet) view.findViewById(R.id.table);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    }

    @Override
    protected int popFragment() {
        // The returned layout must contain the empty_view, table and progress_bar ids that
        // onViewCreated looks up.
        return R.layout.comm_course_table_layout;
    }
}
