/*
 * Lets the user pick a date and minute and submits a user state whose duration is the number of
 * minutes from now until that time. The time is chosen through the row bound in onViewCreated,
 * which shows the picker. onConfirm stores the pick in selectedDate. The right title-bar button
 * builds and sends the request. A response with id 10 returns a result intent and closes the
 * screen.
 */
package cn.soldalix.architecture.comm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.UserState;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.picker.DateMinutePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

import java.util.Date;

@FragmentName("CustomLeaveTimeFragment")
public class CustomLeaveTimeFragment extends TitleBarFragment implements PickerBase.PickerEventListener {
    /**
     * The state text passed in by newIntent, sent unchanged as the state of the submitted request.
     */
    @SimpleAutowire("text")
    String curState;
    private DateMinutePicker datePicker;
    private TextView timeText;
    /**
     * Stays null until onConfirm gets a date from the picker. Submission is refused while it is
     * null.
     */
    private Date selectedDate;
    /**
     * The single argument cur is injected and later autowired into curState.
     */
    public static Intent newIntent(Context context,String cur){
        Intent intent = NormalActivityIntents.createIntent(context,CustomLeaveTimeFragment.class);
        ArgumentInjector.injectIntent(intent,CustomLeaveTimeFragment.class,cur);
        return intent;
    }

    /**
     * If the picker returns no date, the picker stays open and nothing changes. Otherwise the
     * picker is hidden and the row shows the formatted time.
     */
    @Override
    public void onConfirm() {
        selectedDate = datePicker.getDate();
        if(selectedDate == null){
            return;
        }
        datePicker.hide();
        timeText.setText(TimeFormatUtil.formatDateTimeMinuteDate(getActivity(), selectedDate));

    }

    /**
     * Response id 10 ends the flow by closing the progress and finishing with the result intent.
     * Any other id goes to the superclass.
     */
    @Override
    public void onResponse(Response response){
        switch (response.getRequestInfo().getRequestId()){
            case 10:
                dismissProgress();
                setResultAndFinish(createResultIntent());
                break;
            default:
                super.onResponse(response);
        }
    }

    /**
     * Without a selected date, the user gets a hint toast and nothing is sent.
     */
    @Override
    protected void onRightImageClicked(View v, int id) {
        super.onRightImageClicked(v, id);
        if (selectedDate == null) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.publish_class_time));
            return;
        }
        // For a time 90 minutes ahead the difference is 5,400,000 ms, and dividing by 1000 and
        // then 60 gives 90. Integer division drops partial minutes, and a time already past gives
        // a negative value.
        UserState state = new UserState();
        state.setState(curState);
        // minutes from now until the selected time
        state.setDuration((int) ((selectedDate.getTime() - System.currentTimeMillis()) / 1000 / 60));
        CategorySubmitReq.CategoryItemReq req = new CategorySubmitReq.CategoryItemReq();
        req.setUserState(state);
        // Long.parseLong throws if the current user id is not numeric.
        req.setUserId(Long.parseLong(getCurrentUserId()));
        CategorySubmitReq categorySubmitReq = new CategorySubmitReq();
        categorySubmitReq.setUser(req);
        showLoadingWithId(R.string.submitting_data,true);
        ensureHandler();
        new UserManager(getAppContext()).sendRegisterWithText(categorySubmitReq,getCurrentUserId(),getWeakListener());

    }

    @Override
    public void onCancel() {
        datePicker.hide();
    }

    /**
     * A tap on the time row while the picker is already showing is ignored, so show is not called
     * twice.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.item_select_time:
                if(datePicker.isShowing()){
                    return ;
                }
                datePicker.setVisibility(View.VISIBLE);
                datePicker.show();
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * The picker starts at the current time. This fragment receives its confirm and cancel events,
     * and timeText is the value view of the time row.
     */
    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        UIAction.setRightImageButton(v, R.drawable.ic_ok, this);
        UIAction.setTitleRes(this,R.string.user_state_custom);
        datePicker = (DateMinutePicker) v.findViewById(R.id.date_picker);
        Date now = new Date();
        datePicker.setDate(now);
        datePicker.setPickerEventListener(this);
        datePicker.setSelectFutureEnabled(false);
        timeText = UIAction.bindRightAlignedClickItem(v,R.id.item_select_time,R.string.leave_time_until,this);

    }

    /**
     * Supplies the layout this fragment inflates, which must contain date_picker and
     * item_select_time.
     */
    @Override
    protected int popFragment(){
        return R.layout.cust_leave_time_layout;
    }
}
