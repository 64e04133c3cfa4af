/*
 * Shows jump-rope statistics from a message's JSON profile in three number fields: calories, jump
 * count and speed. bind is the entry point when this view sits inside a MessageDataBoardView, and
 * it also styles the parent's title and time fields and sets the parent's background. setData
 * fills only this view and its own background. The three fields are looked up in onFinishInflate,
 * so both methods depend on the view having been inflated from XML first.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.JsonUtil;

import com.google.gson.JsonObject;

/**
 * 跳绳
 */
public class DisplayJumpingRopeDataView extends LinearLayout implements MessageDataBoardView.DataBinder<MessageDetail> {

    private TextView calorieText;//卡路里
    private TextView speedText;//时速
    private TextView jumpCountText;//次数


    public DisplayJumpingRopeDataView(Context context) {
        super(context);
    }

    public DisplayJumpingRopeDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayJumpingRopeDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DisplayJumpingRopeDataView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void bind(MessageDataBoardView parent, TextView title, TextView time, MessageDetail d) {
        String profile = d.getProfile();
        // An empty profile hides this view and leaves the parent's title and time untouched.
        if (StringUtil.isEmpty(profile)) {
            this.setVisibility(View.GONE);
            return;
        }

        JsonObject jsonObject = JsonUtil.parseJson(profile).getAsJsonObject();
        if (jsonObject == null) {
            return;
        }

        title.setTextColor(getResources().getColor(R.color.content_color));
        time.setTextColor(getResources().getColor(R.color.content_color));

        title.setText(StringUtil.emptyIfNull(d.getTitle()));
        int backgroundResId;
        backgroundResId = R.drawable.bg_jumping_rope;
        parent.setBackgroundResource(backgroundResId);
        // The time field shows the profile's count in the group_info_count_fmt format rather than
        // a time.
        int count = JsonUtil.getIntValue(jsonObject, "count", 0);
        time.setText(getResources().getString(R.string.group_info_count_fmt, count));

        // A key missing from the profile is shown as 0.
        calorieText.setText(String.valueOf(JsonUtil.getIntValue(jsonObject, "calorie", 0)));
        jumpCountText.setText(String.valueOf(JsonUtil.getIntValue(jsonObject, "jumpCount", 0)));
        speedText.setText(String.valueOf(JsonUtil.getIntValue(jsonObject, "speed", 0)));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        jumpCountText = (TextView) findViewById(R.id.jumping_count);
        calorieText = (TextView) findViewById(R.id.calorie);
        speedText = (TextView) findViewById(R.id.speed);
    }

    public void setData(MessageDetail d) {
        String profile = d.getProfile();
        if (StringUtil.isEmpty(profile)) {
            this.setVisibility(View.GONE);
            return;
        }

        JsonObject jsonObject = JsonUtil.parseJson(profile).getAsJsonObject();
        if (jsonObject == null) {
            return;
        }

        setBackgroundResource(R.drawable.bg_jumping_rope);

        calorieText.setText(String.valueOf(JsonUtil.getIntValue(jsonObject, "calorie", 0)));
        jumpCountText.setText(String.valueOf(JsonUtil.getIntValue(jsonObject, "jumpCount", 0)));
        speedText.setText(String.valueOf(JsonUtil.getIntValue(jsonObject, "speed", 0)));
    }
}
