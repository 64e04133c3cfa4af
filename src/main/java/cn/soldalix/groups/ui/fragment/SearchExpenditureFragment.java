/*
 * Shows an expenditure message list with a summary header and, for approvers, a right-title button
 * that submits an approval for the listed range. In onActivityCreated it builds one query map from
 * the search options and asks the expenditure manager for the summary and, when type is 1, for the
 * current user's approval permission. Both results come back through handleResponse, keyed by
 * request id. The permission result sets approvalStatus, which later picks both the confirmation
 * text and the status sent when the user confirms. A local refresh broadcast reaches handleMessage
 * and reloads the list until onDestroy unregisters the receiver.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ExpenditureManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.WipePoolResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.view.ApprovalView;
import cn.soldalix.groups.ui.view.ExpenditureSummaryView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.HashMap;
import java.util.Map;

@FragmentName("SearchExpenditureFragment")
public class SearchExpenditureFragment extends SearchMessageFragment implements ApprovalView.ReviseListener, Handler.Callback {
    /**
     * Read from the "msg_id" argument; when it is non-empty, a successful approval also broadcasts
     * "refresh_list" before the screen closes.
     */
    private String msgId;
    /**
     * Holds "3" or "4", set only by the permission response; until then it is null, so the dialog
     * text and the submitted approval status are left unset.
     */
    private String approvalStatus;
    /**
     * Created once and reused, so calling getMessageLogic again does not build another instance.
     */
    private UIAction.CommonReceiver refreshReceiver5;
    private MessageDialog confirmDialog;
    /**
     * Taken from the "type" argument (default 0); 1 turns on the permission request and the footer
     * check, and the value is also passed to updateGroupMessage4.
     */
    public int type;
    private boolean isNewMessage = false;

    @Override
    protected int getContentLayoutId() {
        return R.layout.search_expenditure_message;
    }

    /**
     * Builds the approval message from the current search options and sends it. The submitted
     * status mirrors the permission type: type "4" stores "3", which sends "4"; type "8" stores
     * "4", which sends "8".
     */
    private void mapSearchType() {
        Message msg = new Message();
        String groupIds = options.getGroupNumber();
        msg.setGroupId(groupIds);
        msg.setStartDate(options.getRemark());
        msg.setEndDate(options.getEndTime());
        // Long.parseLong throws NumberFormatException if the source id is null or not numeric.
        msg.setUserIdAlias(Long.parseLong(options.getSourceId()));
        msg.setType("1111");
        if ("3".equals(approvalStatus)) {
            msg.setApprovalStatus("4");
        } else if ("4".equals(approvalStatus)) {
            msg.setApprovalStatus("8");
        }
        // The loading dialog is shown before the request so the user can't confirm twice while it
        // runs.
        showLoadingWithId(R.string.submitting_data, true);
        ensureHandler();
        MessageManager.getInstance(getActivity().getApplicationContext()).updateGroupMessage4(msg, getCurrentUserId(), type, new WeakRefResponseListener(this), getContentUri());
    }

    /**
     * The receiver gets a Handler on this fragment and code 1, which matches the case in
     * handleMessage that reloads the list.
     */
    private void getMessageLogic() {
        if (refreshReceiver5 == null) {
            refreshReceiver5 = new UIAction.CommonReceiver(this, new Handler(this), 1, "cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver5, filter);
    }

    /**
     * Shows the confirmation dialog; only its OK button calls mapSearchType, so nothing is sent on
     * cancel.
     */
    private void registerReceivers2() {
        if (confirmDialog == null) {
            confirmDialog = UIAction.createCommonDialog((Context) getActivity());
        }
        if ("3".equals(approvalStatus)) {
            confirmDialog.setMessage(getString(R.string.publish_expenditure_audit));
        } else if ("4".equals(approvalStatus)) {
            confirmDialog.setMessage(getString(R.string.publish_expenditure_approve));
        }
        confirmDialog.setMessageResId(Gravity.CENTER);
        // -2 and -1 are the DialogInterface negative and positive button ids.
        confirmDialog.setButton(-2, getString(R.string.cancel), null);
        confirmDialog.setButton(-1, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mapSearchType();
            }
        });
        confirmDialog.show();
    }

    private ExpenditureSummaryView summaryView;

    @Override
    protected void initListHeaders() {
        // The list view is passed only for layout parameters; attachToRoot is false because
        // addHeaderView attaches the view itself.
        View summaryViewLayout = LayoutInflater.from(getActivity()).inflate(R.layout.expenditure_summary_view, getListView(), false);
        summaryView = (ExpenditureSummaryView) summaryViewLayout.findViewById(R.id.summary);
        // The final false makes the header row unselectable, so taps on the summary are not
        // treated as list item clicks.
        getListView().addHeaderView(summaryViewLayout, getListView(), false);
    }

    @Override
    public void onRevise(View view, ApprovalView approvail) {
        // Each approval view carries its row's MessageDetail as its tag; the method returns
        // silently if the tag is missing or its JSON does not parse.
        MessageDetail messageDetail = (MessageDetail) approvail.getTag();
        if (messageDetail == null) {
            return;
        }
        ActivityData activityData = ActivityData.parse(messageDetail.getMsgJson());
        if (activityData == null) {
            return;
        }
        String msgId = messageDetail.getMsgId();
        Double applyAmount = activityData.getApplyAmount();
        startActivity(NormalActivity.createExpenditureDetailIntent(getActivity(), msgId, applyAmount));

    }

    @Override
    protected void handleResponse(Response response) {
        // Responses can arrive after the fragment is detached, when getActivity would be null.
        if (!isAdded()) {
            return;
        }

        switch (response.getRequestInfo().getRequestId()) {
            // approval submitted
            case 1027:
                dismissProgress();
                MessageResp data = (MessageResp) response.getData();
                // A code of 1 marks success; any other code, or no data, shows the server's
                // message and leaves the screen open.
                if (data != null && data.getCode() == 1) {
                    if (!StringUtils.isEmpty(msgId)) {
                        Intent intent = new Intent("refresh_list");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                    finishCurrent();
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            // approval permission of the current user
            case 8962:
                WipePoolResp checkData = (WipePoolResp) response.getData();
                if (checkData != null && checkData.getCode() == 1) {
                    String type = checkData.getType();
                    if (!StringUtils.isEmpty(type)) {
                        // Type "4" also puts the adapter into waiting-for-approval mode; type "8"
                        // only changes the button text.
                        if ("4".equals(type)) {
                            UIAction.setRightTitleButton(getView(), R.string.search_expendi_wait_approval, this);
                            adapter.setWaitingApproval(true);
                            approvalStatus = "3";
                        } else if ("8".equals(type)) {
                            UIAction.setRightTitleButton(getView(), R.string.search_expendi_approve, this);
                            approvalStatus = "4";
                        }
                        // The approval listener is installed and the list redrawn only when a type
                        // was returned, so rows stay unchanged for an empty type.
                        ViewUtil.hideIfVisible(rightBtn);
                        adapter.setApprovalListener((ApprovalView.ApprovalListener) this);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    // A failed permission check hides the summary header as well.
                    summaryView.setVisibility(View.GONE);
                }
                break;
            // expenditure summary
            case 8961:
                WipePoolResp result = (WipePoolResp) response.getData();
                if (result != null && result.getCode() == 1) {
                    // 支出统计
                    summaryView.bindSummary(result, options.getUserId(), isNewMessage);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    summaryView.setVisibility(View.GONE);
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected void handleMessageResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        MessageResp data = (MessageResp) response.getData();
        // Failures fall through to the superclass handling; success only makes sure the handler
        // exists.
        if (data == null || data.getCode() != 1) {
            super.handleMessageResponse(response);
            return;
        }

        SearchOptions options = this.options;
        if (options == null) {
            return;
        }

        options.getUserId();
        ensureHandler();
    }

    @Override
    protected void setupEmptyView(View view) {
        super.setupEmptyView(view);
        UIAction.setEmptyText(view, getString(R.string.empty_list_fmt, options.getTitle()));
    }

    @Override
    protected boolean isFooterEnabled() {
        return false;
    }

    protected Button footerButton;
    private ExpenditureManager summaryManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bd = getArguments();
        // getArguments must not be null here, or this line throws.
        isNewMessage = bd.getBoolean("is_new", false);
        bd.getString("contact_id");
        type = bd.getInt("type", 0);
        msgId = bd.getString("msg_id");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Expenditure mode is set on the adapter before any request is sent, so the first rows are
        // drawn in that mode.
        adapter.setExpenditureMode(true);
        ensureHandler();
        getMessageLogic();
        Map<String, String> mQueryMap = new HashMap<String, String>();
        mQueryMap.put("startDate", options.getRemark());
        mQueryMap.put("endDate", options.getEndTime());
        mQueryMap.put("groupId", options.getGroupNumber());
        mQueryMap.put("userId", options.getSourceId());
        mQueryMap.put("fromUserId", getCurrentUserId());
        // The permission request is sent only for type 1, while the summary is always requested,
        // both with the same query map.
        if (type == 1) {
            unregisterReceivers().requestApprovalAuth(mQueryMap, new WeakRefResponseListener(this));
        }
        unregisterReceivers().requestExpenditureSummary(mQueryMap, new WeakRefResponseListener(this));

    }

    /**
     * Lazily creates one ExpenditureManager with the application context so it does not hold the
     * activity.
     */
    protected ExpenditureManager unregisterReceivers() {
        if (summaryManager == null) {
            summaryManager = new ExpenditureManager(getActivity().getApplicationContext());
        }
        return summaryManager;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.search_layout).setVisibility(View.GONE);
        footerButton = (Button) view.findViewById(R.id.footer_btn);
        footerButton.setOnClickListener(this);
        // For type 1 the publish footer stays visible only when the list belongs to the current
        // user; a null source id would throw here.
        if (type == 1 && !options.getSourceId().equals(getCurrentUserId())) {
            footerButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.footer_btn) {
            // Uses the same message type "1111" that mapSearchType submits, with request code 1.
            Intent intent = PublishMessage.createIntentWithMessageType(getActivity(), groupId, groupNumber, groupName, groupType, "1111");
            intent.putExtra("time", options.getUserId());
            startActivityForResult(intent, 1);
        } else if (id == R.id.title_right_img_btn) {
            finishCurrent();
        } else if (id == R.id.title_right_btn) {
            // The right text button, set by the permission response, opens the approval
            // confirmation.
            registerReceivers2();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        // Returning false when detached leaves the message unhandled instead of touching a missing
        // view.
        if (!isAdded()) {
            return false;
        }
        switch (msg.what) {
            // message list refresh broadcast received
            case 1:
                refreshMessages();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dialogs are dismissed with the view so they don't outlive their window.
        if (summaryView != null) {
            summaryView.dismissDialog();
        }
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            // Clearing the field makes the next confirmation build a fresh dialog for the current
            // activity.
            confirmDialog = null;
        }
    }

    @Override
    protected String[] getNotifyArgs() {
        return new String[]{"1035", "1023", "1024", "1025", "1026", "1027", "1041", "8000", "1091", "1108", "1109"};
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refreshReceiver5 != null) {
            // Unregisters from the same LocalBroadcastManager used in getMessageLogic; the null
            // check covers a fragment destroyed before onActivityCreated ran.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver5);
        }
    }
}
