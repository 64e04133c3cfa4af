/*
 * Shows sign-in and optional sign-out lines for a detail, built from a list of positions whose
 * first entry is the sign-in and whose second entry is the sign-out. Each line shows the time as
 * hour and minute, plus the position name. For three detail types, each line's color comes from
 * its position's range value. The two TextViews are found when inflation finishes, so setPositions
 * relies on a layout that has both ids.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.ArrayList;
import java.util.Date;

public class PositionsLayout extends LinearLayout {

    private TextView inTimeView;
    private TextView outTimeView;

    public PositionsLayout(Context context) {
        super(context);
    }

    public PositionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PositionsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PositionsLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Requires at least one position. Any non-empty range must be an integer string, or
     * Integer.parseInt throws NumberFormatException.
     */
    public void setPositions(ArrayList<MessageDetail.Position2> positions, String signType, MessageDetail detail) {
        Context context = getContext();
        MessageDetail.Position2 inSign = positions.get(0);
        String type = detail.getType();
        Date inDate = TimeFormatUtil.parseGmtTime(context, inSign.getTime());
        // A signType of "1" selects the work-specific sign-in wording; any other value, including
        // null, selects the plain wording.
        if ("1".equals(signType)) {
            inTimeView.setText(
                    context.getString(R.string.sign_in_work_with_time,
                            inDate != null ? TimeFormatUtil.formatHourMinute(context, inDate) : "",
                            StringUtils.emptyIfNull(inSign.getName())));
        } else {
            inTimeView.setText(
                    context.getString(R.string.sign_in_with_time,
                            inDate != null ? TimeFormatUtil.formatHourMinute(context, inDate) : "",
                            StringUtils.emptyIfNull(inSign.getName())));
        }
        // Only these detail types color each line by its position's range.
        if ("1082".equals(type) || "1083".equals(type) || "1098".equals(type)) {
            MessageDetail.Position2 position = positions.get(0);
            Integer userScreen;
            // An empty range counts as ENABLED, so only an explicit DISABLED value gives the read
            // color.
            if (StringUtils.isEmpty(position.getRange())) {
                userScreen = Constants.ToggleFlag.ENABLED;
            } else {
                userScreen = Integer.parseInt(position.getRange());
            }
            if (Constants.ToggleFlag.DISABLED.equals(userScreen)) {
                inTimeView.setTextColor(getContext().getResources().getColor(R.color.vc_paint_read_color));
            } else {
                inTimeView.setTextColor(getContext().getResources().getColor(R.color.first_text_color));
            }
            // The sign-out color is set only when a second position exists.
            if (positions.size() > 1) {
                position = positions.get(1);
                if (StringUtils.isEmpty(position.getRange())) {
                    userScreen = Constants.ToggleFlag.ENABLED;
                } else {
                    userScreen = Integer.parseInt(position.getRange());
                }
                if (Constants.ToggleFlag.DISABLED.equals(userScreen)) {
                    outTimeView.setTextColor(getContext().getResources().getColor(R.color.vc_paint_read_color));
                } else {
                    outTimeView.setTextColor(getContext().getResources().getColor(R.color.first_text_color));
                }
            }
        } else {
            // Both lines use the normal color on this path.
            inTimeView.setTextColor(getResources().getColor(R.color.first_text_color));
            outTimeView.setTextColor(getResources().getColor(R.color.first_text_color));
        }
        // With exactly one position the sign-out line is hidden; with two or more, only the second
        // entry is used for it.
        if (positions.size() == 1) {
            outTimeView.setVisibility(GONE);
        } else {
            outTimeView.setVisibility(VISIBLE);
            MessageDetail.Position2 outSign = positions.get(1);
            Date outDate  = TimeFormatUtil.parseGmtTime(context, outSign.getTime());
            if ("1".equals(signType)) {
                outTimeView.setText(
                        context.getString(R.string.sign_out_work_with_time,
                                outDate != null ? TimeFormatUtil.formatHourMinute(context, outDate) : "",
                                StringUtils.emptyIfNull(outSign.getName())));
            } else {
                outTimeView.setText(
                        context.getString(R.string.sign_out_with_time,
                                outDate != null ? TimeFormatUtil.formatHourMinute(context, outDate) : "",
                                StringUtils.emptyIfNull(outSign.getName())));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inTimeView = (TextView) findViewById(R.id.in);
        outTimeView = (TextView) findViewById(R.id.out);
    }
}
