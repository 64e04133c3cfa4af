/*
 * Shows a message's attendance summary: the counts of present, absent, sick leave, casual leave
 * and unknown. The message's JSON is parsed with Gson, and if the JSON, the response or its
 * content is missing, this view is hidden instead. The creation time picks a morning, afternoon or
 * night background. bind serves the message board, so it colors the parent and fills the parent's
 * header texts, while setAttendanceData colors this view and sets no header.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.AttendanceResp2;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.Calendar;

/**
 * The count views are assigned in onFinishInflate, so this view must be inflated from a layout
 * before either binding method runs.
 */
public class ShowAttendanceDetailView extends LinearLayout implements MessageDataBoardView.DataBinder<MessageDetail> {

    private TextView attendanceView;
    private TextView lateView;
    private TextView sickView;
    private TextView leaveView;
    private TextView unknownView;

    public ShowAttendanceDetailView(Context context) {
        super(context);
    }

    public ShowAttendanceDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowAttendanceDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bind(MessageDataBoardView parent, TextView tv, TextView tvRight, MessageDetail message) {
        String mc = message.getMsgJson();
        if (StringUtils.isEmpty(mc)) {
            this.setVisibility(View.GONE);
            return;
        }
        // Gson throws an exception on malformed JSON, and that exception is not caught here.
        AttendanceResp2 resp2 = GsonUtil.getGson().fromJson(mc, AttendanceResp2.class);
        if (resp2 == null) {
            this.setVisibility(View.GONE);
            return;
        }
        AttendanceResp2.AttendanceContent content = resp2.contentData;
        if (content == null) {
            this.setVisibility(View.GONE);
            return;
        }
        // The creation time is read as epoch milliseconds and split into hours in the device's
        // default time zone.
        long time = message.getCreateTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int bgResource;
        // Hours 0–11 are morning, 12–17 afternoon and 18–23 night. For example, 17:59 is afternoon
        // and 18:00 is night.
        if (h < 12) {
            bgResource = R.drawable.bg_show_attendance_morning;
        } else if (h < 18) {
            bgResource = R.drawable.bg_show_attendance_afternoon;
        } else {
            bgResource = R.drawable.bg_show_attendance_night;
        }
        // The background goes on the board that hosts this view, not on this view itself.
        parent.setBackgroundResource(bgResource);
        tv.setText(StringUtils.nullToEmpty(resp2.title));
        // The right-hand header shows the response's own date, not the message's creation time.
        tvRight.setText(TimeFormatUtil.formatSmartDateString(resp2.sdate));
        attendanceView.setText(String.valueOf(content.attendance));
        lateView.setText(String.valueOf(content.absence));
        sickView.setText(String.valueOf(content.sickLeave));
        leaveView.setText(String.valueOf(content.casualLeave));
        unknownView.setText(String.valueOf(content.unknown));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        attendanceView = (TextView)findViewById(R.id.attendance_count);
        lateView = (TextView)findViewById(R.id.late_count);
        sickView = (TextView)findViewById(R.id.sick_count);
        leaveView = (TextView)findViewById(R.id.leave_count);
        unknownView = (TextView)findViewById(R.id.unknow_count);
    }

    /**
     * Does the same parsing and checks as bind, but sets this view's own background and leaves
     * every header text alone.
     */
    public void setAttendanceData(MessageDetail message) {
        String mc = message.getMsgJson();
        if (StringUtils.isEmpty(mc)) {
            this.setVisibility(View.GONE);
            return;
        }
        AttendanceResp2 resp2 = GsonUtil.getGson().fromJson(mc, AttendanceResp2.class);
        if (resp2 == null) {
            this.setVisibility(View.GONE);
            return;
        }
        AttendanceResp2.AttendanceContent content = resp2.contentData;
        if (content == null) {
            this.setVisibility(View.GONE);
            return;
        }
        long time = message.getCreateTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int bgResource;
        if (h < 12) {
            bgResource = R.drawable.bg_show_attendance_morning;
        } else if (h < 18) {
            bgResource = R.drawable.bg_show_attendance_afternoon;
        } else {
            bgResource = R.drawable.bg_show_attendance_night;
        }
        this.setBackgroundResource(bgResource);
        attendanceView.setText(String.valueOf(content.attendance));
        lateView.setText(String.valueOf(content.absence));
        sickView.setText(String.valueOf(content.sickLeave));
        leaveView.setText(String.valueOf(content.casualLeave));
        unknownView.setText(String.valueOf(content.unknown));
    }
}
