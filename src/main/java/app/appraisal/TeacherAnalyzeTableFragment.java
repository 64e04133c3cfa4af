/*
 * Shows the report for one appraisal question as a spreadsheet, with one row per record. onCreate
 * reads the question, group, sender and message ids. onViewCreated wires the sheet, the back
 * button, the title and the empty view, then sends submitQuestionReport through SummaryLogic.
 * Request 10496 is answered by passing the report table to bindAnalysis, which shows the empty
 * view or builds a GridData for renderSheet. Tapping a row opens a read-only text screen with that
 * row's extension text.
 */
package app.appraisal;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.GridData;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

@FragmentName("TeacherAnalyzeTableFragment")
public class TeacherAnalyzeTableFragment extends BaseFragment
        implements View.OnClickListener, SpreadSheet.ItemClickCallback {


    /**
     * Read from the arguments; a missing key gives 0, which is sent as the text "0".
     */
    private Long questionId;

    private String messageFromUserId;

    /**
     * Shown when the report has no rows and hidden once rows arrive.
     */
    private LinearLayout emptyView;
    private SpreadSheet table;

    private String msgId;
    private String groupNumber;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.teacher_analyze_table, container, false);
    }

    /**
     * Shows the empty view when there are no rows. When rows exist but the column list is missing
     * or empty, the second check returns with the empty view hidden and the sheet left unchanged.
     */
    private void bindAnalysis(ReportResp.TableData datas) {
        if (datas == null || datas.getDatas() == null || datas.getDatas().isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        List<ReportResp.TableData.TableRow2> rows = datas.getDatas();
        List<String> key = datas.getColumns();

        if (rows == null || key == null || rows.isEmpty() || key.isEmpty()) {
            return;
        }
        // Column names become the headers and each TableRow2 becomes one row object for the cell
        // binder.
        GridData gridData = new GridData();
        gridData.setHeaders(key);
        gridData.setRows(rows);
        renderSheet(gridData);
    }

    private void renderSheet(GridData gridTable) {
        table.setData(gridTable, new SpreadSheet.HeaderBinder() {
            @SuppressWarnings("unchecked")
            @Override
            public void bindHeader(TextView textView, Object headerData, int position) {
                // The header data is the whole column-name list, and position picks one name from
                // it.
                List<String> headers = (List<String>) headerData;
                if (headers == null || headers.isEmpty()) {
                    return;
                }
                textView.setText(headers.get(position));
            }
        }, new SpreadSheet.CellBinder() {
            @Override
            public void bindCell(TextView textView, Object cellData, int row, int column) {
                // Each cell reads entry column of its row's column list, so every row needs at
                // least as many entries as there are headers.
                ReportResp.TableData.TableRow2 r = (ReportResp.TableData.TableRow2) cellData;
                List<String> rows = r.getColumnList();
                if (rows == null || rows.isEmpty()) {
                    return;
                }
                textView.setText(rows.get(column));
            }
        });
    }

    @Override
    public void onItemSelected(int j, Object item) {
        // The tapped item is the row object; j is not read, and a null row is ignored.
        ReportResp.TableData.TableRow2 tableRow2 = (ReportResp.TableData.TableRow2) item;
        if (tableRow2 == null) {
            return;
        }
        // 跳转到单独的页面 单查看结果
        JsonObject params = tableRow2.getParams();
        if (params != null) {
            JsonElement element = params.get("extension");
            // A missing extension shows an empty text rather than failing.
            String extension = element != null ? element.getAsString() : "";

            Intent intent = NormalActivity.createEditTextIntent(getActivity());
            // The row's extension becomes the text of the edit screen, with
            // publish_project_text_hint as its hint.
            intent.putExtra("read_only", true);
            EditSingleText.putTextExtras(intent, getString(R.string.publish_project_text_hint), extension, null, 0, null, 100, true, Integer.MAX_VALUE);
            startActivity(intent);
        }
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Object data = response.getData();
        int requestId = response.getRequestInfo().getRequestId();
        // 10496 is the report request sent from onViewCreated; every other id goes to super.
        if (requestId == 10496) {
            ReportResp reportResp = (ReportResp) data;
            if (reportResp == null || reportResp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            } else {
                ReportResp.TableData table = reportResp.getTable();
                bindAnalysis(table);
            }
        } else {
            super.onResponse(response);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mArguments = getArguments();
        questionId = mArguments.getLong("question_id");
        long optionId = mArguments.getLong("option_id");
        // The key is spelled the same way TeacherAppraisalAnalyzeFragment.newIntent writes it and
        // must stay identical.
        messageFromUserId = mArguments.getString("messaeg_from_user_id");
        msgId = mArguments.getString("msg_id");
        groupNumber = mArguments.getString("group_number");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        table = (SpreadSheet) view.findViewById(R.id.table);
        table.setOnItemClickListener(this);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.teacher_appraisal_detail);

        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);

        // The handler is ensured before the request. The request is sent from onViewCreated, so
        // each re-created view fetches the report again.
        ensureHandler();
        SummaryLogic logic = new SummaryLogic(getActivity());
        logic.submitQuestionReport(groupNumber, getCurrentUserId(), messageFromUserId, msgId, String.valueOf(questionId), new WeakRefResponseListener(this));
    }


    @Override
    public void onClick(View v) {
        // title_left_img_btn is the back button set up in onViewCreated.
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

}
