/*
 * Publishes a place reservation as a message. The date, the time range and the place come from the
 * arguments, appear in two required items, and are packed into a ScheduleEntry when the message is
 * built. buildMessage takes the base message, sets type "121201" and stores the entry's JSON,
 * using the message content as the description. onRequestResponse takes request 1026: with code 1
 * it sends a local CLOSE_FRAGMENT broadcast and finishes the activity, and any other result shows
 * the response message.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.ScheduleEntry;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.view.VPublishMessageBarView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("PublishReserveMessage")
public class PublishReserveMessage extends BaseContentFragment {
    private String startTime;
    private String endTime;
    private String selectDate;
    private long placeId;
    private String placeName;
    private String showTime;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against a
        // container.
        return inflater.inflate(R.layout.publish_reservation_message, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The place item gets the name as its text, while the time item gets show_time only as a
        // hint.
        UIAction.bindRequiredValueItem(view, R.id.item_select_place, R.string.reservation_place, this, false).setText(placeName);
        UIAction.bindRequiredValueItem(view, R.id.item_select_time, R.string.reservation_time, this, false).setHint(showTime);
        // The bar may be null, so it is checked first; visual range and tag are hidden only when
        // it exists.
        VPublishMessageBarView messageBar = this.messageBar;
        if (null != messageBar){
            messageBar.setVisualRangeVisibility(View.GONE);
            messageBar.setTagVisibility(View.GONE);
        }

    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected int getHintRes() {
        return R.string.reservation_desc;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.reservation_desc_none_toast;
    }

    @Override
    protected int getTitleRes() {
        return R.string.place_reservation;
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 1026) {
            super.onRequestResponse(response);
            return;
        }
        // The progress indicator is dismissed before the result is checked, so it closes on
        // success and on failure alike.
        dismissProgress();
        // The payload is cast to MessageResp, but only the code from BaseResp is read.
        BaseResp data = (MessageResp) response.getData();
        if (data == null || data.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }

        // cn.soldalix.classtree.action.CLOSE_FRAGMENT
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The local close broadcast is sent before this activity finishes.
        Intent intent = new Intent("cn.soldalix.classtree.action.CLOSE_FRAGMENT");
        broadcastManager.sendBroadcast(intent);
        getActivity().finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // The arguments are read without a null check. A missing place_id reads as 0 and ends up
        // as "0" in the entry.
        startTime = b.getString("start_time");
        endTime = b.getString("end_time");
        selectDate = b.getString("select_date");
        placeId = b.getLong("place_id");
        placeName = b.getString("place_name");
        showTime = b.getString("show_time");
    }

    @Override
    protected Message buildMessage(boolean saveState) {
        Message message = super.buildMessage(saveState);
        // place
        message.setType("121201");
        ScheduleEntry scheduleEntry = new ScheduleEntry();
        scheduleEntry.setDate(selectDate);
        scheduleEntry.setStart(startTime);
        scheduleEntry.setEnd(endTime);
        // placeId is held as a long and converted only here, so 42 becomes "42".
        scheduleEntry.setPlaceId(String.valueOf(placeId));
        scheduleEntry.setPlaceName(placeName);
        // The description is copied from the content the base message already holds, so the entry
        // and the message carry the same text.
        scheduleEntry.setDescription(message.getContent());
        message.setMsgJson(scheduleEntry.toJson());
        return message;
    }
}
