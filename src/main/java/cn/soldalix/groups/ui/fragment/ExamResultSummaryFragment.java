/*
 * Extends the summary screen with handling for a request-10496 reply and a history list built from
 * table rows. A 10496 reply, whatever it contains, shows the empty view, hides the progress bar
 * and pops the fragment. bindHistoryList adds one footer row per table item: items whose type
 * contains "section" get a plain section layout, and the others get a clickable name and value
 * row. A failed table response shows the server message and the empty view.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

/**
 * 考试结果总结
 */
@FragmentName("ExamResultSummaryFragment")
public class ExamResultSummaryFragment extends SummaryFragment {
    /**
     * Shows the empty view and hides the progress bar before the fragment is popped off the stack.
     */
    private void showApprovePopup() {
        emptyView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        popFragment();
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 10496: {
                ReportResp retResp = (ReportResp) response.getData();
                if (retResp != null) {
                    retResp.getCode();
                }
                // Runs for every 10496 reply, including one with null data.
                showApprovePopup();
            }
            break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected void bindHistoryList(Response response) {
        TableResp retResp = (TableResp) response.getData();
        if (retResp != null && retResp.getCode() == 1) {
            TableResp.TableData tableData = retResp.getTable();
            if (tableData == null) {
                return;
            }
            List<TableResp.TableData.TableItem> list = tableData.getItems();
            // A missing table or an empty item list adds nothing and leaves the footer unchanged.
            if (list == null || list.isEmpty()) {
                return;
            }
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            footerView.findViewById(R.id.tv_more_message).setVisibility(View.VISIBLE);
            for (TableResp.TableData.TableItem item : list) {
                View child;
                String type = item.getType();
                // A type such as "section_title" matches and gets a non-clickable section row; a
                // null or empty type falls through to a data row.
                if (!StringUtils.isEmpty(type) && StringUtils.contains(type, "section")) {
                    child = inflater.inflate(R.layout.list_section_item, null);
                } else {
                    child = inflater.inflate(R.layout.item_history_message, null);

                    TextView title = (TextView) child.findViewById(R.id.tv_history_date);
                    TextView value = (TextView) child.findViewById(R.id.tv_data_count);
                    title.setText(StringUtils.emptyIfNull(item.getName()));
                    value.setText(StringUtils.emptyIfNull(item.getValue()));
                    // The shared id and the item tag let one click listener recognise a history
                    // row and find the item behind it.
                    child.setId(R.id.more_details);
                    child.setTag(item);
                    child.setOnClickListener(this);
                }
                footerContainer.addView(child);
            }

            // The footer is shown unless the table is short with no load pending; for example,
            // isShortTable true and pendingLoad false skip it.
            if (!isShortTable || pendingLoad) {
                showFooterView(pendingLoad);
            }
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            // The null checks allow this path to run when those views are not bound.
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            if (emptyView != null)
                emptyView.setVisibility(View.VISIBLE);
        }
    }
}
