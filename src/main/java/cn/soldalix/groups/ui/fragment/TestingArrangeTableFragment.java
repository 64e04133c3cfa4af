/*
 * Shows an exam-room arrangement table. onCreate reads the room id, group number and title from
 * the arguments, so onActivityCreated can build the cache file name from them. onActivityCreated
 * shows any cached ReportResp table at once, then requests fresh data and passes the cached
 * timestamp (or 0). The reply comes back through handleResponse under request id 1301 and goes to
 * showTable. showTable switches the empty view on or off and hands headers and rows to the
 * SpreadSheet through the two binders in fillSheet.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.GridData;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 考试安排 => 考试安排列表
 */
@FragmentName("TestingArrangeTableFragment")
public class TestingArrangeTableFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Both are filled from the arguments in onCreate and stay null if no arguments were given;
     * they key both the cache file name and the network request.
     */
    protected String examRoomId;
    protected String groupNumber;

    private String title;
    private CategoryRequestManager dataManager;

    protected SpreadSheet sheet;
    private  LinearLayout emptyView;

    /**
     * The header binder treats the header model as a list indexed by column. The cell binder casts
     * each row model to TableRow2 and reads the cell at the column index. A null or empty list
     * leaves that TextView's text unchanged.
     */
    private void fillSheet(GridData gridData) {
        sheet.setData(gridData, new SpreadSheet.HeaderBinder() {
            @Override
            public void bindHeader(TextView textView, Object model, int position) {
                List headers = (List) model;
                if (headers != null && !headers.isEmpty()) {
                    textView.setText((CharSequence) headers.get(position));
                }
            }
        }, new SpreadSheet.CellBinder() {
            @Override
            public void bindCell(TextView textView, Object rowModel, int rowPosition, int columnPosition) {
                List<String> cells = ((ReportResp.TableData.TableRow2) rowModel).getColumnList();
                if (cells != null && !cells.isEmpty()) {
                    textView.setText(cells.get(columnPosition));
                }
            }
        });
    }

    /**
     * Created on first use with the application context, so it needs the fragment to be attached
     * when first called.
     */
    private CategoryRequestManager getDataManager() {
        if (dataManager == null) {
            dataManager = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return dataManager;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.testing_arrange_table, container, false);
    }

    /**
     * ts is the timestamp of the cached copy, or 0 when there is none. The weak-reference listener
     * delivers the reply to handleResponse.
     */
    protected void requestTableData(long ts) {
        getDataManager().getExamRoomDetail(examRoomId, groupNumber, getCurrentUserId(), ts,
                new WeakRefResponseListener(this));
    }

    protected void showTable(ReportResp.TableData table) {
        // A missing or empty table shows the empty view and returns without touching the sheet, so
        // anything shown earlier from the cache stays in place.
        if (table == null || table.getDatas() == null || table.getDatas().isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }else {
            emptyView.setVisibility(View.GONE);
        }
        List<ReportResp.TableData.TableRow2> tableRow2List = table.getDatas();
        List<String> headers = table.getColumns();
        // Rows without headers leave the empty view hidden and the sheet unchanged.
        if (tableRow2List == null || headers == null || tableRow2List.isEmpty() || headers.isEmpty()) {
            return;
        }

        GridData gridData = new GridData();
        gridData.setHeaders(headers);
        gridData.setRows(tableRow2List);
        fillSheet(gridData);
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped, because the views and
        // activity may be gone.
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        int what = request.getRequestId();
        // Only request 1301 is handled here; every other request id goes to the base class.
        if (what != 1301) {
            super.handleResponse(response);
            return;
        }
        ReportResp resp = (ReportResp) response.getData();
        // A null reply or a code other than 1 shows the response message instead, and any cached
        // table already on screen stays.
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        showTable(resp.getTable());
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDataManager();
        // A cached response whose timestamp is null is ignored completely: it is not shown and ts
        // stays 0.
        long ts = 0;
        String name = CategoryRequestManager.buildFileName(
                getCurrentUserId(), groupNumber, null, null, null, examRoomId, null, null);
        ReportResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), name, ReportResp.class);
        if (resp != null && resp.getTs() != null) {
            ts = resp.getTs();
            showTable(resp.getTable());
        }
        ensureHandler();
        requestTableData(ts);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the title bar's back image button is handled; it routes to the activity's back
            // handling.
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            // The key names must match the ones the caller uses when it builds the arguments.
            examRoomId = b.getString("exam_roow_id");
            title = b.getString("title");
            groupNumber = b.getString("group_number");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleText(this, getTitleText());

        sheet = (SpreadSheet) view.findViewById(R.id.table);
        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
    }

    /**
     * A null title becomes an empty string, so the title bar never receives null.
     */
    protected String getTitleText() {
        return StringUtils.nullToEmpty(title);
    }
}
