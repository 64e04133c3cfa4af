/*
 * Shows how many members have paid a group payment as a summary report and lets the manager remind
 * those who have not. It runs at two levels: type 0 lists groups, and tapping a row opens the same
 * screen at type 1 for that group, which adds the group number to every request. onActivityCreated
 * asks for the unpaid count, the title-bar button shows that count in an action sheet, and picking
 * its item sends the reminder. Replies to those two requests are handled here, and all other
 * replies go to SummaryFragment.
 */
package app.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PaymentManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.PaymentData;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SummaryFragment;
import cn.soldalix.groups.ui.view.ActionSheet;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * 缴费管理
 */
@FragmentName("PaymentSituationFragment")
public class PaymentSituationFragment extends SummaryFragment implements ActionSheet.ActionSheetListener {

    /**
     * 0 for the top level and 1 for a single group. It is read from the "type" argument and
     * decides whether the group number is sent.
     */
    public int type = 0;
    private PaymentManager paymentLogic;
    private String msgId2;
    private String groupName;
    private ActionSheet countDialog;
    /**
     * Stays null until the unpaid-count reply arrives. The title-bar button checks it before
     * opening its sheet.
     */
    private Integer unPaidNum;

    @Override
    protected boolean isEmptyFallbackType() {
        return false;
    }

    /**
     * This override and loadPushSetting are empty, so the base class's summary and push-setting
     * loads do nothing on this screen.
     */
    @Override
    public void requestSummary(String groupId, String msgId) {
    }

    @Override
    protected void loadPushSetting(String groupId) {
    }

    @Override
    protected void loadData() {
        HashMap<String, String> para = new HashMap<>();
        // Only the per-group level adds classId with the group number. Both levels send the
        // message id and noTempletReport "1".
        if (type == 1) {
            para.put("classId", groupNumber);
        }
        para.put("msgId", msgId2);
        para.put("noTempletReport", "1");
        getSummaryLogic().loadNewSummaryReportByGroup(getCurrentUserId(), groupNumber, messageType, para, this);
    }

    @Override
    protected void initTitleBar(View view) {
        ((TextView) view.findViewById(R.id.title_text)).setText(R.string.payment_detail);
        UIAction.setSubTitleText(this, StringUtil.safeText(groupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightTitleButton(view, R.string.expand_more, this);
    }

    public Integer showApprovePopup() {
        return unPaidNum;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        msgId2 = bundle.getString("message_id");
        groupName = bundle.getString("group_name");
        messageType = "1265";
        title = getString(R.string.payment_detail);
        type = bundle.getInt("type", 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both views are hidden when present, since this screen shows neither a principal nor a
        // manager item.
        if (principalLayout != null) {
            principalLayout.setVisibility(View.GONE);
        }
        if (managerItemView != null) {
            managerItemView.setVisibility(View.GONE);
        }
        paymentLogic = new PaymentManager(getAppContext());
        PaymentData.PaymentReq paymentReq = new PaymentData.PaymentReq();
        paymentReq.appPayUser = new PaymentData.PaymentReq.PaymentTarget();
        paymentReq.appPayUser.msgId = msgId2;
        if (type == 1) {
            paymentReq.appPayUser.groupId = groupNumber;
        }
        // paymentLogic is created here and reused by onActionSheetItemClick. The sheet opens only
        // after the count reply, by which time paymentLogic already exists.
        paymentLogic.getUnPaidNum(paymentReq, new WeakRefResponseListener(this));
    }

    @Override
    public void onItemSelected(int position, Object object) {
        ReportResp.TableData.TableRow2 tableRow = (ReportResp.TableData.TableRow2) object;
        if (tableRow == null) {
            return;
        }
        JsonObject param = tableRow.getParams();
        // Row params must carry groupId and title. Only the top level drills down, passing the
        // row's groupId as the group number and its title as the group name, so a type 1 screen
        // never opens another.
        String groupId = param.get("groupId").getAsString();
        String title = param.get("title").getAsString();
        if (type == 0 && StringUtil.isNotEmpty(groupId)) {
            startActivity(PaymentSituationFragment.newIntent(getActivity(), groupId, msgId2, 1, title));
        }
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // unpaid count
            case 28676: {
                PaymentData paymentData = (PaymentData) response.getData();
                if (paymentData != null && paymentData.getCode() == 1) {
                    // A successful reply stores the count and returns. A failed reply in either
                    // known case falls through to the shared error message after the switch, while
                    // unknown ids return after the superclass handles them.
                    unPaidNum = paymentData.unPaidNum;
                    return;
                }
                break;
            }
            // call for payment
            case 28677: {
                BaseResp paymentData = (PaymentData) response.getData();
                if (paymentData != null && paymentData.getCode() == 1) {
                    showShortToast(R.string.call_for_payment_success);
                    return;
                }
                break;
            }
            default:
                super.handleResponse(response);
                return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_btn) {
            if (showApprovePopup() == null) {
                showShortToast(R.string.loading_data);
                return;
            }

            // The sheet is built once, so its label keeps the count read on the first tap. For
            // example, a count of 3 is formatted into not_payment_count_fmt then and reused
            // afterwards.
            if (countDialog == null) {
                countDialog = ActionSheet.create(getActivity());
                countDialog.addItem(0, getString(R.string.not_payment_count_fmt, showApprovePopup()));
                countDialog.setListener(PaymentSituationFragment.this);
            }
            countDialog.showSheet();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onActionSheetItemClick(ActionSheet dialog, ActionSheet.ActionSheetItem item) {
        if (item.getItemId() == 0) {
            // The reminder request mirrors the unpaid-count request from onActivityCreated: the
            // message id, plus the group number at type 1.
            PaymentData.PaymentReq paymentReq = new PaymentData.PaymentReq();
            paymentReq.appPayUser = new PaymentData.PaymentReq.PaymentTarget();
            paymentReq.appPayUser.msgId = msgId2;
            if (type == 1) {
                paymentReq.appPayUser.groupId = groupNumber;
            }
            paymentLogic.sendUnPaidMsg(paymentReq, new WeakRefResponseListener(this));
        }
    }

    /**
     * The message_id, type and group_name keys match those read in onCreate. Type 1 with a group
     * number opens the per-group level.
     */
    public static final Intent newIntent(Context context, String groudNumber, String msgId, int type, String groupName) {
        Intent intent = NormalActivity.createIntent(context, PaymentSituationFragment.class);
        intent.putExtra("group_number", groudNumber);
        intent.putExtra("message_id", msgId);
        intent.putExtra("type", type);
        intent.putExtra("group_name", groupName);
        return intent;
    }
}
