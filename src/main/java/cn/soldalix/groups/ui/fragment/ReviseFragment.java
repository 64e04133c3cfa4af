/*
 * Revises the amount of an existing message, given by the "msg_id" and "money" arguments, together
 * with a required explanation. Tapping the right title button checks both inputs, then builds a
 * type "1111" message with the message id, the current user id and a JSON extension holding the
 * new amount and note. It submits the message through MessageManager while a progress dialog is
 * shown. onResponse handles request id 1027: on success it broadcasts a local refresh of message
 * lists and closes the screen; otherwise it shows the server's message and stays open.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("ReviseFragment")
public class ReviseFragment extends BaseFragment implements View.OnClickListener {

    private TextView amountView;
    private EditText reviseAmountEdit;
    private FaceEditText explainEdit;

    /**
     * Original amount from the arguments. Bundle.getDouble gives 0.0 when the key is missing.
     */
    private Double money;
    /**
     * Must parse as a long when the revision is submitted.
     */
    private String msgId;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(R.layout.revise_layout, container, false);
    }

    @Override
    public void onResponse(Response response) {
        // Responses arriving after the fragment has detached are ignored.
        if (!isAdded()) {
            return;
        }
        if (response.getRequestInfo().getRequestId() != 1027) {
            super.onResponse(response);
        } else {
            // The progress dialog is dismissed before the result is checked, so it closes on both
            // success and failure.
            dismissProgress();
            BaseResp resp = (MessageResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }

            // A local broadcast reaches only receivers registered in this app process, prompting
            // message lists to reload with the revised message.
            Intent i = new Intent();
            i.setAction("cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

            finishCurrent();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The amount is formatted with String.valueOf(Double), so 12.5 shows as "12.5" and 12 as
        // "12.0".
        amountView.setText(getString(R.string.select_greeting_card_amount, StringUtils.emptyIfNull(String.valueOf(money))));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The left button goes back without saving; the right button validates and submits.
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn:
                popFragment();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        msgId = data.getString("msg_id");
        money = data.getDouble("money");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, getString(R.string.publish_expenditure_revise));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        amountView = (TextView) view.findViewById(R.id.amount);
        reviseAmountEdit = (EditText) view.findViewById(R.id.revise_amout);
        explainEdit = (FaceEditText) view.findViewById(R.id.text);
        explainEdit.setHint(getString(R.string.publish_expenditure_revise_explain));
    }

    private void popFragment() {
        // Both inputs are trimmed. The amount is checked before the explanation, and each empty
        // case shows its own toast and stops.
        String amount = reviseAmountEdit.getText().toString().trim();
        String explain = explainEdit.getText().toString().trim();
        if (StringUtils.isEmpty(amount)) {
            showShortToast(getString(R.string.publish_expenditure_input_amount));
            return;
        }
        if (StringUtils.isEmpty(explain)) {
            showShortToast(getString(R.string.publish_expenditure_input_revise_explain));
            return;
        }
        Message message = new Message();
        message.setType("1111");
        // The message id and the current user id are both parsed as longs for the request.
        message.setId(Long.valueOf(msgId));
        message.setUserId(Long.valueOf(getCurrentUserId()));
        CategoryResp.Category category = new CategoryResp.Category();
        category.setReviseNote(explain);
        double wipedAmount;
        // An amount that fails to parse, such as "12,5", shows the same toast as an empty amount
        // and sends nothing; "12.5" parses to 12.5.
        try {
            wipedAmount = Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            showShortToast(getString(R.string.publish_expenditure_input_amount));
            return;
        }
        category.setWipedAmount(wipedAmount);
        message.setExtension(category.toJson());

        ensureHandler();
        // The dialog stays up until onResponse dismisses it for request 1027.
        showProgressDialog(R.string.submitting_data, true);
        MessageManager.getInstance(getActivity().getApplicationContext()).updateGroupMessage4(message, getCurrentUserId(),
                4, new WeakRefResponseListener(this), ClassTreeContract.McUris.mcSUri);
    }
}
