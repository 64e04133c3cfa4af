/*
 * Lists approval records for a contact. onActivityCreated binds a BaseListAdapter to the list view
 * and asks SummaryLogic for the records, whose reply handleResponse puts into the adapter under
 * request 10510. The adapter then calls onBindItemView for each row, which shows the avatar, the
 * name and a pass or reject label.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("EvaluationApproveListFragment")
public class EvaluationApproveListFragment extends PrefListFragment implements BaseListAdapter.ItemClickListener {

    /**
     * Filled in handleResponse and read back in onBindItemView, which the adapter calls as its
     * item binder.
     */
    private BaseListAdapter<ReportResp.ApproveRecord> adapter;

    @Override
    protected int getTitleResId() {
        return R.string.evaluation_approve_title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        // The contact whose approval records are requested; the arguments bundle must be present.
        String contactId = bundle.getString("contact_id");

        adapter = new BaseListAdapter<>(getActivity());
        adapter.setItemClickListener(this);
        listView.setAdapter(adapter);

        ensureHandler();

        SummaryLogic service = new SummaryLogic(getActivity().getApplicationContext());
        service.loadApproveList(contactId, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onBindItemView(BaseListAdapter.ItemViewHolder holder, int position, View view) {
        ReportResp.ApproveRecord approveRecord = adapter.getItem(position);
        ImageLoaderUtils.displayAvatar(holder.icon, approveRecord.userAvatar);
        holder.title.setText(StringUtils.nullToEmpty(approveRecord.userName));
        // An approveResult of 1 shows the pass text, and any other value shows the reject text.
        holder.content.setText(approveRecord.approveResult == 1 ? R.string.evaluation_approve_pass : R.string.evaluation_approve_no);
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after detach are ignored, since getActivity would have nothing to
        // show messages on.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 10510:
                ReportResp.ApproveRecord resp = (ReportResp.ApproveRecord) response.getData();
                // With no data, an error message is shown and the list keeps its earlier items.
                if (resp == null) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                // The records replace all items, and notifyDataSetChanged rebinds the visible
                // rows.
                adapter.setItems(resp.records);
                adapter.notifyDataSetChanged();
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }
}
