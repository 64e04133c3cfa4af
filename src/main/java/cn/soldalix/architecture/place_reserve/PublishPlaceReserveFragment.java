/*
 * Collects the fields of a place reservation and turns them into a message to send. The place type
 * comes back from a type screen, and the date comes from an in-layout DatePicker. The time period
 * comes from SelectUsePlaceTimeFragment and the place from SelectTargetPlaceFragment, each
 * returning JSON through a result callback. Later pickers depend on earlier ones: the time screen
 * needs a type and date, and the place list is built from the time choice. buildMessage checks all
 * four choices and expands the chosen periods into one reservation entry each.
 */
package cn.soldalix.architecture.place_reserve;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PlaceScheduleResp;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GroupMembersIntents;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 场馆预约申请
 */
@FragmentName("PublishPlaceReserverFragment")
public class PublishPlaceReserveFragment extends BaseContentFragment implements PickerBase.PickerListener {

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_place_reserve_layout;
    }

    @Override
    protected String getTitle() {
        return getStringWithArg(R.string.add_option_fmt, R.string.place_reservation);
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected int getHintRes() {
        return R.string.input_content_please;
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    private TextView placeTypeView;
    private TextView dateView;
    /**
     * useDate is the confirmed date. dateText is the same date formatted by
     * TimeFormatUtil.formatDate and is what goes into each reservation entry, while dateView shows
     * the formatDateOnly form.
     */
    private Date useDate;
    private String dateText;
    private TextView timeView;
    /**
     * timeSlotJson keeps the raw JSON returned by the time screen so it can be forwarded unchanged
     * to the place list. timeSlot is its parsed form, whose selectTimes drive the reservation
     * entries.
     */
    private String timeSlotJson;
    private PlaceScheduleResp.TimeSlot timeSlot;
    private TextView placeView;
    private PlaceScheduleResp.SubscribeSlot place;
    private TextView userView;
    /**
     * person stays null until a member is picked, and buildMessage then falls back to the current
     * user's id.
     */
    private GroupRelationInfo person;

    private DatePicker datePicker;
    private String placeType;
    private String placeTypeName;

    @Override
    public void onClick(View view) {
        // Every click first closes an open date picker. Each branch then prepares an intent, a
        // request code and a callback for the single startActivityWithCallback call at the end,
        // and branches that open no screen return early.
        int id = view.getId();
        if (datePicker.isShowing()) {
            datePicker.hide();
        }
        Intent intent;
        int requestCode;
        BaseFragment.ResultCallback resultCallback;
        if (id == R.id.user_person_item) {
            intent = GroupMembersIntents.newGroupMembersIntent(getActivity(), groupId, groupNumber, groupName, false, false, 0, null, null);
            requestCode = 4107;
            resultCallback = new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    String json = Utility.getTextExtra(data);
                    if (StringUtils.isEmpty(json)) {
                        return;
                    }
                    // An empty or unparsable member JSON leaves the previous choice and its label
                    // unchanged.
                    person = GroupRelationInfo.fromJson(json);
                    if (person == null) {
                        return;
                    }
                    userView.setText(person.getName());
                }
            };
        } else if (id == R.id.place_type_item) {
            intent = NormalActivity.newPlaceTypeIntent(getActivity());
            requestCode = 36867;
            resultCallback = new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    // The type screen returns the display name and the type key separately. Only
                    // placeType is validated and becomes the message type.
                    placeTypeName = data.getStringExtra("name");
                    placeType = data.getStringExtra("type");
                    placeTypeView.setText(placeTypeName);
                }
            };
        } else if (id == R.id.use_date_item) {
            datePicker.show();
            return;
        } else if (id == R.id.time_item) {
            // Time slots are queried per type and date, so both must be chosen first.
            // validateInput returns true when a value is missing, which stops the click here.
            if (validateInput(placeType, 1, R.string.teacher_leave_type_title)
                    || validateInput(useDate, 1, R.string.crux_date_title)) {
                return;
            }
            String date = dateView.getText().toString();
            // Any earlier time choice is serialised to JSON and handed along, or null when none
            // has been made yet.
            String json = timeSlot == null ? null : GsonUtil.getGson().toJson(timeSlot);
            intent = SelectUsePlaceTimeFragment.newIntent(getActivity(), date, placeType, dateText, json);
            requestCode = 4108;
            resultCallback = new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    timeSlotJson = Utility.getTextExtra(data);
                    if (StringUtils.isEmpty(timeSlotJson)) {
                        return;
                    }
                    // A new choice replaces the previous timeSlot. The raw JSON is already stored,
                    // so the place screen gets it even if parsing yields null.
                    timeSlot = GsonUtil.getGson().fromJson(timeSlotJson, PlaceScheduleResp.TimeSlot.class);
                    if (timeSlot == null) {
                        return;
                    }
                    timeView.setText(timeSlot.period);
                }
            };
        } else if (id == R.id.place_item) {
            // The place list is built from the chosen time's JSON. Opening it before a time is
            // picked passes an empty value, and that screen then shows nothing.
            intent = SelectTargetPlaceFragment.newIntent(getActivity(), timeSlotJson);
            requestCode = 49152;
            resultCallback = new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    String json = Utility.getTextExtra(data);
                    if (StringUtils.isEmpty(json)) {
                        return;
                    }
                    place = GsonUtil.getGson().fromJson(json, PlaceScheduleResp.SubscribeSlot.class);
                    if (place == null) {
                        return;
                    }
                    placeView.setText(place.placeName);
                }
            };
        } else {
            super.onClick(view);
            return;
        }

        startActivityWithCallback(intent, requestCode, resultCallback);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        userView = UIAction.bindRightAlignedClickItem(view, R.id.user_person_item, R.string.user_person, this);
        // The user row starts out showing the current user's role name as the default requester.
        userView.setText(UserInfo.getInstance().getRoleName());
        placeTypeView = UIAction.bindRequiredValueItem(view, R.id.place_type_item, R.string.teacher_leave_type_title, this, false);
        dateView = UIAction.bindRequiredValueItem(view, R.id.use_date_item, R.string.crux_date_title, this, false);
        timeView = UIAction.bindRequiredValueItem(view, R.id.time_item, R.string.work_time_type, this, false);
        placeView = UIAction.bindRequiredValueItem(view, R.id.place_item, R.string.reservation_place, this, false);

        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        // The picker starts at the current moment and stays hidden until the date row is clicked.
        datePicker.setDate(new Date());
        datePicker.hide();
    }

    @Override
    public void onConfirm() {
        Date date = datePicker.getDate();
        if (date == null) {
            return;
        }
        // A date earlier than now is rejected with a toast and the picker stays open, so useDate
        // keeps its previous value.
        if (date.before(new Date())) {
            String hint = getStringWithArg(R.string.reservation_time_error_toast, R.string.crux_date_title);
            showShortToast(hint);
            return;
        }
        useDate = date;
        dateView.setText(TimeFormatUtil.formatDateOnly(useDate));
        // Both forms are derived from the same date, so the shown text and the sent text always
        // match.
        dateText = TimeFormatUtil.formatDate(getActivity(), useDate);
        datePicker.hide();
    }

    @Override
    public void onCancel() {
        datePicker.hide();
    }

    @Override
    protected Message buildMessage(boolean confirm) {
        // Returns null when the type, date, time or place is missing. The progress dialog is shown
        // only after these checks, and it is dismissed again if the base message cannot be built.
        if (validateInput(placeType, 1, R.string.teacher_leave_type_title)
                || validateInput(useDate, 1, R.string.crux_date_title)
                || validateInput(timeSlot, 1, R.string.work_time_type)
                || validateInput(place, 1, R.string.reservation_place)) {
            return null;
        }
        showProgress(R.string.please_wait);
        Message message = super.buildMessage(confirm);
        if (message == null) {
            dismissProgress();
            return null;
        }
        List<PlaceScheduleResp.SubscribeSlot> subscribes = new ArrayList<>();
        // This produces one entry per selected period, all sharing the chosen place and dateText.
        // For example, picks 08:00–09:00 and 09:00–10:00 give two entries with the same place and
        // date but their own start and end.
        for (PlaceScheduleResp.TimeSlot time : timeSlot.selectTimes) {
            PlaceScheduleResp.SubscribeSlot subscribeSlot = new PlaceScheduleResp.SubscribeSlot();
            subscribeSlot.placeId = place.placeId;
            subscribeSlot.placeName = place.placeName;
            subscribeSlot.date = dateText;
            subscribeSlot.startTime = time.start;
            subscribeSlot.endTime = time.end;
            subscribes.add(subscribeSlot);
        }
        PlaceScheduleResp placeReserve = new PlaceScheduleResp();
        placeReserve.subscribes = subscribes;
        message.setMsgJson(GsonUtil.getGson().toJson(placeReserve));
        message.setMsgType(placeType);

        // The reservation is filed under the chosen member's id, or under the current user's id
        // when no member was picked. Either id is a string parsed to long.
        long userId = Long.parseLong(person == null ? UserInfo.getInstance().getUserId() : person.getUserId());
        message.setUserIdAlias(userId);

        message.setType("121201");
        return message;
    }

}
