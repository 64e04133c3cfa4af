/*
 * Collects two group members and a start and end time, then submits them as an open request for
 * the group. Members are chosen in the GroupMembers picker under request code 1, and the
 * pickingEndPerson flag tells onActivityResult which slot to fill. One in-layout DateHourPicker
 * serves both time rows. pickingStartTime records which row opened it, and onConfirm requires the
 * end to be no earlier than the start and at most five minutes after it. Submit checks all four
 * fields, takes the school id from the locally stored group and sends the request; a reply with
 * code 1 closes the screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.DepositManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AllotData;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Date;

/**
 * 申请开户表单
 */
@FragmentName("DepositApplyRoomFragment")
public class DepositApplyRoomFragment extends TitleBarFragment implements PickerBase.PickerEventListener {

    @SimpleAutowire("group_id")
    private String mGroupId;
    @SimpleAutowire("group_name")
    private String mGroupName;

    /**
     * The group number is used both for the member picker and for the local group lookup on
     * submit.
     */
    @SimpleAutowire("group_number")
    private String mGroupNumber;

    public static Intent newIntent(Context context, String groupId, String groupNumber,
                                         String number,
                                         String name,
                                         String action) {
        Intent intent = TitleBarFragment.newNormalIntent(context, DepositApplyRoomFragment.class);
        ArgumentInjector.injectIntent(intent, DepositApplyRoomFragment.class, groupId, groupNumber, number, name, action);
        return intent;
    }

    private TextView startPersonText;
    private TextView endPersonText;
    private TextView startTimeText;
    private TextView endTimeText;

    /**
     * endTime is set only while startTime is set, and it is cleared when an end pick fails the
     * checks.
     */
    private Date startTime;
    private Date endTime;
    private DateHourPicker picker;
    /**
     * True while the picker edits the start time and false for the end time. onClick sets it
     * before showing the picker, and onConfirm reads it.
     */
    private boolean pickingStartTime;
    /**
     * Both person rows use request code 1, so this records which row launched the member picker.
     */
    private boolean pickingEndPerson;
    private GroupRelationInfo startPerson;
    private GroupRelationInfo endPerson;

    /**
     * Supplies this fragment's layout resource.
     */
    @Override
    protected int popFragment() {
        return R.layout.deposit_apply_room;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.deposit_title);
        UIAction.setSubTitleText(this, mGroupName);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        // 下拉选择
        View startPersonView = view.findViewById(R.id.help_room_person_start_view);
        UIAction.setKeyTextRes(startPersonView, R.string.help_room_person_1);
        startPersonView.setOnClickListener(this);
        startPersonText = (TextView) startPersonView.findViewById(R.id.value);

        View endPersonView = view.findViewById(R.id.help_room_person_end_view);
        UIAction.setKeyTextRes(endPersonView, R.string.help_room_person_2);
        endPersonView.setOnClickListener(this);
        endPersonText = (TextView) endPersonView.findViewById(R.id.value);

        // 时间选择
        View startTimeView = view.findViewById(R.id.help_room_start_time_view);
        UIAction.setKeyTextRes(startTimeView, R.string.meeting_start_time);
        startTimeView.setOnClickListener(this);
        startTimeText = (TextView) startTimeView.findViewById(R.id.value);

        View endTimeView = view.findViewById(R.id.help_room_end_time_view);
        UIAction.setKeyTextRes(endTimeView, R.string.meeting_end_time);
        endTimeView.setOnClickListener(this);
        endTimeText = (TextView) endTimeView.findViewById(R.id.value);

        picker = (DateHourPicker) view.findViewById(R.id.date_picker);
        // Future dates can be picked.
        picker.setSelectFutureEnabled(true);
        picker.setPickerEventListener(this);
    }

    @Override
    public void onConfirm() {

        Date pickDate = picker.getDate();
        // A start pick is checked only against an existing end time. A failed pick shows a toast,
        // keeps the picker open and leaves both times unchanged.
        if (pickingStartTime) {
            if (endTime != null) {
                if (pickDate.after(endTime)) {
                    showShortToast(R.string.meeting_end_before_start_toast);
                    return;
                }

                // 5 * 60 * 1000 = 300000 ms, so the span may be at most five minutes. Example:
                // start 10:00 and end 10:07 gives 420000, which is refused.
                if (endTime.getTime() - pickDate.getTime() > (5 * 60 * 1000)) {
                    showShortToast(R.string.deposit_time_tip);
                    return;
                }
            }
            this.startTime = pickDate;
            startTimeText.setText(TimeFormatUtil.formatDateMinute(startTime.getTime()));

        } else {

            // startTime is non-null here because onClick will not open the end picker without it.
            // Unlike the start branch, a failed end pick also clears any earlier end time and its
            // text.
            if (startTime.after(pickDate)) {
                showShortToast(R.string.meeting_start_before_end_toast);
                endTime = null;
                endTimeText.setText("");
                return;
            }

            if (pickDate.getTime() - startTime.getTime() > (5 * 60 * 1000)) {
                showShortToast(R.string.deposit_time_tip);
                endTime = null;
                endTimeText.setText("");
                return;
            }
            this.endTime = pickDate;
            endTimeText.setText(TimeFormatUtil.formatDateMinute(endTime.getTime()));
        }
        // The picker is hidden only after a pick passes the checks.
        picker.hide();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.title_right_img_btn) {
            submitApplication();
            return;

        } else if (id == R.id.help_room_start_time_view) {
            // The time rows fall through to picker.show at the end of this method, starting from
            // the earlier choice or, if there is none, the current time.
            pickingStartTime = true;
            if (startTime == null) {
                picker.setDate(new Date());
            } else {
                picker.setDate(startTime);
            }
        } else if (id == R.id.help_room_end_time_view) {
            if (startTime == null) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast,
                        R.string.meeting_start_time));
                return;
            }
            pickingStartTime = false;
            if (endTime == null) {
                picker.setDate(new Date());
            } else {
                picker.setDate(endTime);
            }
        } else if (id == R.id.help_room_person_start_view) {

            // The person rows hide an open time picker and go to the member picker, returning
            // before picker.show.
            if (picker.isShowing()) {
                picker.hide();
            }
            pickingEndPerson = false;

            // Both current choices are sent as the preselected list, whichever person row was
            // tapped.
            ArrayList<String> selectList = new ArrayList<>();
            if (startPerson != null) {
                selectList.add(startPerson.getUserId());
            }

            if (endPerson != null) {
                selectList.add(endPerson.getUserId());
            }

            startActivityForResult(GroupMembers.newPickerIntent(getActivity(), mGroupId, mGroupNumber, mGroupName,
                    false, null, selectList), 1);
            return;

        } else if (id == R.id.help_room_person_end_view) {

            if (picker.isShowing()) {
                picker.hide();
            }
            pickingEndPerson = true;

            ArrayList<String> selectList = new ArrayList<>();
            if (startPerson != null) {
                selectList.add(startPerson.getUserId());
            }

            if (endPerson != null) {
                selectList.add(endPerson.getUserId());
            }

            startActivityForResult(GroupMembers.newPickerIntent(getActivity(), mGroupId, mGroupNumber, mGroupName,
                    false, null, selectList), 1);
            return;
        } else {
            super.onClick(view);
            return;
        }

        picker.show();
    }

    @Override
    public void onCancel() {
        if (picker != null) {
            picker.hide();
        }
    }

    @Override
    public void onResponse(Response response) {
        // A response that arrives after the fragment is detached is dropped, so no views are
        // touched.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 12288:
                dismissProgress();
                // A missing body or any code other than 1 shows the response message and keeps the
                // form open.
                BaseResp resp = (AllotData) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                finishCurrent();
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == 1) {
            // Without result data, nothing changes.
            if (data == null) {
                return;
            }
            String jsonValue = data.getStringExtra("text");
            if (!StringUtils.isEmpty(jsonValue)) {
                GroupRelationInfo personInfo = GroupRelationInfo.fromJson(jsonValue);
                // If parsing gives null, both person choices stay unchanged.
                if (personInfo != null) {

                    if (pickingEndPerson) {
                        endPerson = personInfo;
                        endPersonText.setText(StringUtils.safeText(endPerson.getName()));
                    } else {
                        startPerson = personInfo;
                        startPersonText.setText(StringUtils.safeText(startPerson.getName()));
                    }
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void submitApplication() {

        // The checks run in form order, so the toast names only the first missing field.
        if (startPerson == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast,
                    R.string.help_room_person_1));
            return;
        }
        if (endPerson == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast,
                    R.string.help_room_person_2));
            return;
        }
        if (startTime == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast,
                    R.string.meeting_start_time));
            return;
        }
        if (endTime == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast,
                    R.string.meeting_end_time));
            return;
        }

        // The school id is the PId of the local group record for this number and user. If the
        // record or its PId is missing, submission stops without any message.
        ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                ClassTreeContract.GUris.gUri, mGroupNumber, getCurrentUserId());
        if (info == null) {
            return;
        }
        String schoolNumber = info.getPId();
        if (StringUtils.isEmpty(schoolNumber)) {
            return;
        }

        AllotData.OpenParams params = new AllotData.OpenParams();
        params.setSchoolid(schoolNumber);
        params.setGroupid(mGroupNumber);
        // The first person is sent as helpid and the second as witnessid. Both times are sent in
        // the same minute-precision format the rows display.
        params.setHelpid(startPerson.getUserId());
        params.setWitnessid(endPerson.getUserId());
        params.setUserid(getCurrentUserId());
        params.setBegin(TimeFormatUtil.formatDateMinute(startTime.getTime()));
        params.setEnd(TimeFormatUtil.formatDateMinute(endTime.getTime()));

        AllotData data = new AllotData();
        data.setOpen(params);

        ensureHandler();
        // onResponse dismisses this progress when a reply with request id 12288 arrives.
        showLoadingWithId(R.string.submitting_data, false);
        new DepositManager(getActivity().getApplicationContext()).requestHelpOpen(data, new WeakRefResponseListener(this));
    }

}
