/*
 * Lets the user change the deadline of an existing group message. newIntent packs the message id,
 * type, group number and the message's JSON text, and onCreate reads them back from the arguments.
 * The stored expiration is shown in a label, a date picker replaces it with a future time, and the
 * confirm button sends a Message carrying the new time to MessageManager. A successful reply
 * closes the screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;

@FragmentName("ModifyFragment")
public class ModifyDeadlineFragment extends BaseFragment implements View.OnClickListener, PickerBase.PickerEventListener{

    private TextView valueView;

    private DatePickerBase datePicker;

    private String messageId;
    /**
     * The deadline that popFragment sends; it is set from the stored expiration and replaced
     * whenever the picker is confirmed.
     */
    private Date date;
    private String messageType;
    private String groupNumber;
    private String text;


    /**
     * The keys used here must match the ones onCreate reads; text is the full message JSON, which
     * onViewCreated parses for its expiration date.
     */
    public static Intent newIntent(Context context, String messageId, String messageType,String groupNumber,String text) {
        return NormalActivity.buildIntent(context, ModifyDeadlineFragment.class)
                .putExtra("msg_id", messageId)
                .putExtra("text", text)
                .putExtra("message_type", messageType)
                .putExtra("group_number", groupNumber);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // messageId must hold a numeric string, because popFragment turns it into a long with
        // Long.valueOf.
        messageId = bundle.getString("msg_id");
        messageType = bundle.getString("message_type");
        groupNumber = bundle.getString("group_number");
        text = bundle.getString("text");
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.modify, container, false);
    }




    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setTitleRes(this, R.string.question_modify_deadline);

        ((TextView)view.findViewById(R.id.key)).setText(R.string.question_modify_date);
        valueView = ((TextView)view.findViewById(R.id.value));
        datePicker = (DatePickerBase) view.findViewById(R.id.picker);
        datePicker.setPickerEventListener(this);
        datePicker.setDate(new Date());

        view.findViewById(R.id.item).setOnClickListener(this);


        // The picker always starts at the current time, and the stored expiration fills the
        // label and the date. If the time can't be parsed, the label stays empty and submitting is blocked
        // until a date is picked.
        JsonElement messageObj = JsonUtil.parseJson(text);
        // parseJson can return null, and then the label stays empty; when it is not null, text
        // must be a JSON object or getAsJsonObject throws.
        if (null != messageObj) {
            JsonObject obj = messageObj.getAsJsonObject();
            String expirationDateStr = JsonUtil.getStringOrNull(obj, "expirationDate");

            date = TimeFormatUtil.parseGmtTime(getActivity(), expirationDateStr);
            if (null == date) {
                return;
            }

            String expirationDate = TimeFormatUtil.formatDateTimeMinuteDate(getActivity(), date);

            valueView.setText(expirationDate);
        }
    }

    /**
     * The right button submits and the row opens the picker; the back button leaves without
     * sending anything.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (R.id.title_right_img_btn == id) {
            popFragment();
        } else if (id == R.id.item){
            datePicker.show();
        }
    }



    /**
     * The label, not the date field, decides whether a deadline was chosen, so an empty label
     * stops the request with a toast before any Message is built.
     */
    private void popFragment() {

        String expirationDate = valueView.getText().toString().trim();

        if(StringUtils.isEmpty(expirationDate)) {
            showShortToast(R.string.question_modify_select_time);
            return;
        }

        Message message = new Message();
        // The deadline goes out in the GMT format that parseGmtTime reads back in onViewCreated.
        message.setExtension(TimeFormatUtil.formatGmtDateTime(getActivity(), date));
        message.setType(messageType);
        message.setId(Long.valueOf(messageId));
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        // The message URI is built from groupNumber, and the request is tied to this fragment's
        // current user id.
        MessageManager.getInstance(getActivity().getApplicationContext()).updateGroupMessage4(message, getCurrentUserId(), 1, new WeakRefResponseListener(this), MessageManager.buildMessageUri(groupNumber));
    }

    /**
     * A time before now leaves the picker open and shows a toast; only a future time closes it and
     * updates the label.
     */
    @Override
    public void onConfirm() {
        if (datePicker != null) {
            date = datePicker.getDate();
            Date end = new Date();
            if (date.before(end)) {
                showShortToast(getString(R.string.end_time_toast));
                return;
            }
            datePicker.dismiss();
            valueView.setText(TimeFormatUtil.formatDateTimeMinuteDate(getActivity(), date));
        }
    }

    @Override
    public void onCancel() {
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Only request id 1027 is handled here: a reply code of 1 closes the screen, and any other
        // reply, or a null body, shows the response message. Every other id goes to the base
        // class.
        switch (response.getRequestInfo().getRequestId()) {
            case 1027:
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {

                    finishCurrent();

                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;

            default:
                super.onRequestResponse(response);
                break;
        }
    }

}
