/*
 * Fills a message board card for school access records from a message's JSON payload. The title
 * shows a start and end time, and three labels show the total, student and teacher counts. It
 * plugs into MessageDataBoardView as a DataBinder, which passes in the board and its title and
 * time views.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;

import com.google.gson.JsonObject;

/**
 * 出入校管理
 */
public class AccessManageDataView extends LinearLayout implements MessageDataBoardView.DataBinder<MessageDetail> {

    private TextView totalCountView;
    private TextView studentCountView;
    private TextView teacherCountView;

    public AccessManageDataView(Context context) {
        super(context);
    }

    public AccessManageDataView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AccessManageDataView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        totalCountView = (TextView) findViewById(R.id.total_count);
        studentCountView = (TextView) findViewById(R.id.student_count);
        teacherCountView = (TextView) findViewById(R.id.teacher_count);
    }

    @Override
    public void bind(MessageDataBoardView root, TextView titleView, TextView timeView, MessageDetail detail) {
        // An empty payload returns before any view is touched, leaving the card as it was.
        if (StringUtils.isEmpty(detail.getMsgJson())) {
            return;
        }

        JsonObject object = JsonUtil.parseJson(detail.getMsgJson()).getAsJsonObject();
        timeView.setText(R.string.access_manage_record);
        root.setBackgroundResource(R.drawable.bg_show_attendance_afternoon);

        // The start time is shown with its date and minute and the end only as hour and minute,
        // then both go into one formatted title.
        String startTime = TimeFormatUtil.formatDateMinute(TimeFormatUtil.parseDate(getContext(),
                JsonUtil.getStringOrDefault(object, "startTime", (String) null)).getTime());
        String endTime = TimeFormatUtil.formatHourMinute(getContext(), TimeFormatUtil.parseDate(getContext(),
                JsonUtil.getStringOrDefault(object, "endTime", (String) null)));

        titleView.setText(getResources().getString(R.string.user_state_time_fmt, startTime, endTime));
        // Missing counts show as empty text.
        totalCountView.setText(JsonUtil.getStringOrDefault(object, "count", ""));
        studentCountView.setText(JsonUtil.getStringOrDefault(object, "studentCount", ""));
        teacherCountView.setText(JsonUtil.getStringOrDefault(object, "teacherCount", ""));
    }
}
