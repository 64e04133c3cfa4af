/*
 * Lets the user pick a complaint reason for a message and submits the complaint as soon as a row
 * is tapped. The message id and type come from the fragment arguments, and the
 * SelectCourseFragment base supplies the list of reasons. A submission sends the report and shows
 * a progress dialog. On a reply with code 1 to request 1030, it shows the server message or a
 * default text and closes the screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ComplaintRequest;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import retrofit2.Call;

/**
 * 投诉类型选择界面
 */
@FragmentName("SelectReportFragment")
public class SelectReportFragment extends SelectCourseFragment {

    /**
     * Read from the "msg_id" argument; when it is empty, the host activity is finished.
     */
    private String msgId;
    private String reportType;
    private CategoryResp.Category category;

    /**
     * Kept so onDestroyView can cancel a report that is still pending.
     */
    private Call<BaseResp> reportCall;

    @Override
    protected int getTitleRes() {
        return R.string.report_title;
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped, because the steps below
        // need getActivity() and getString().
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 1030:
                dismissProgress();
                BaseResp baseResp = (BaseResp) response.getData();
                if (baseResp != null && baseResp.getCode() == 1) {
                    String message = baseResp.getMsg();
                    // An empty server message falls back to the generic success string.
                    showShortToast(StringUtils.isEmpty(message) ? getString(R.string.action_successful) : message);
                    finishCurrent();
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        msgId = bundle.getString("msg_id");
        reportType = bundle.getString("type");
        if (StringUtils.isEmpty(msgId)) {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (reportCall != null)
            reportCall.cancel();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }
        // Stores the tapped item in the field that submitReport reads.
        this.category = (CategoryResp.Category) parent.getItemAtPosition(position);
        submitReport();
    }

    private void submitReport() {
        // Reached when getItemAtPosition returns null; a toast asks for a reason instead of
        // sending anything.
        if (category == null) {
            showShortToast(R.string.report_please_select_report_reason);
            return;
        }

        ComplaintRequest complaintRequest = new ComplaintRequest();
        complaintRequest.setMsgId(msgId);
        complaintRequest.setFromUserId(getCurrentUserId());
        // The category's status becomes the complaint type and its name the reason text.
        complaintRequest.setComplainType(category.getStatus());
        complaintRequest.setComplainReason(category.getName());
        // Each submission gets a new random ref id from MessageManager.
        complaintRequest.setRefId(MessageManager.randomId());
        complaintRequest.setMsgType(reportType);

        ensureHandler();
        MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
        // The returned Call is stored so onDestroyView can cancel it.
        reportCall = manager.reportMessage(complaintRequest, getCurrentUserId(), new WeakRefResponseListener(this));
        showLoadingWithId(R.string.submitting_data, true);
    }

}
