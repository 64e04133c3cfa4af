/*
 * Shows a meeting's time range and address from one AddressDate, and hides itself when given null.
 * onFinishInflate looks up both TextViews, so the view must be inflated from a layout containing
 * meeting_time and meeting_address before setAddressDate is called. The formatted time range is
 * computed once and stored back on the AddressDate with setTimeText, so later binds reuse it.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.Date;

/**
 * 会议时间（标题）
 */
public class MeetingTimeView extends LinearLayout {

    private TextView timeView;
    private TextView addressView;

    public MeetingTimeView(Context context) {
        super(context);
    }

    public MeetingTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetingTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MeetingTimeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        timeView = (TextView) findViewById(R.id.meeting_time);
        addressView = (TextView) findViewById(R.id.meeting_address);
    }

    public void setAddressDate(MessageDetail.AddressDate addressDate) {
        if (addressDate == null) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        Context context = getContext();
        // Formats only when no cached text exists; a start or end time that fails to parse is
        // passed on as 0 milliseconds rather than skipped.
        if (StringUtils.isEmpty(addressDate.getTimeText())) {
            Date start = TimeFormatUtil.parseGmtTime(context, addressDate.getStartTime());
            Date stop = TimeFormatUtil.parseGmtTime(context, addressDate.getEndTime());
            String time = getContext().getString(R.string.meeting_time_fmt,
                    TimeFormatUtil.formatRelativeDateTime(context, start == null ? 0 : start.getTime()),
                    TimeFormatUtil.formatRelativeDateTime(context, stop == null ? 0 : stop.getTime()));

            addressDate.setTimeText(time);
        }
        timeView.setText(StringUtils.nullToEmpty(addressDate.getTimeText()));
        // A null address becomes an empty string before it is formatted into meeting_address_fmt.
        addressView.setText(context.getString(R.string.meeting_address_fmt, StringUtils.nullToEmpty(addressDate.getAddress())));
    }
}
