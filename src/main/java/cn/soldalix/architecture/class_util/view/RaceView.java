/*
 * Shows a race-to-answer exercise driven by status strings from outside. setState moves between
 * waiting, running and ended by toggling the title, timer and submit button, and on end it shows
 * the winner's avatar and name, looked up in the current group. A submit pauses the timer,
 * disables the button and sends an empty TcpData.
 */
package cn.soldalix.architecture.class_util.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.services.ClassUtilsService;
import cn.soldalix.groups.logic.transport.data.ClassUtilData;
import cn.soldalix.groups.utils.ClassCoverLoader;
import cn.soldalix.groups.utils.StringUtils;

public class RaceView extends BasePraxisView {
    private View resultView;
    private ImageView avatarView;
    private TextView nameView;
    private TimerTextView timerView;

    public RaceView(@NonNull Context context) {
        super(context);
    }

    /**
     * Status "-1" waits, with the timer showing a prompt instead of a count; "1" enables submit
     * and starts counting; "0" stops and hides the timer and shows the user. Any other string
     * changes nothing. Starting does not hide the result view, so an earlier result stays visible
     * until a "-1" status.
     */
    public void setState(String status, @Nullable Long userId) {
        switch (status) {
            case "-1": {//等待开始
                setTitle(R.string.race_state_wait);
                timerView.setText(R.string.wait_teacher_start);
                timerView.setVisibility(VISIBLE);
                submitButton.setEnabled(false);
                resultView.setVisibility(GONE);
                break;
            }
            case "1": {//开始
                setTitle(R.string.race_state_start);
                submitButton.setEnabled(true);
                timerView.setVisibility(VISIBLE);
                timerView.start();
                break;
            }
            case "0": {//结束
                setTitle(R.string.race_state_end);
                timerView.pause();
                timerView.setVisibility(GONE);
                submitButton.setEnabled(false);
                setUserId(userId);
                break;
            }
        }
    }

    /**
     * A null id changes nothing. The result view is made visible before the lookup, so with no
     * group number or no matching member it appears with whatever avatar and name it already had.
     */
    public void setUserId(Long userId) {
        if (userId == null) {
            return;
        }
        String sUserId = String.valueOf(userId);
        resultView.setVisibility(VISIBLE);
        String groupNumber = ClassUtilsService.getGroupNumber();
        if (StringUtils.isNotEmpty(groupNumber)) {
            ContentQueries.GroupMember member = ContentQueries.GroupMember.findLatestMember(getContext(), groupNumber, sUserId, sUserId);
            if (member != null) {
                String avatarUrl = member.getAvatar();
                ClassCoverLoader.loadImage(getContext(), avatarUrl, avatarView);
                nameView.setText(StringUtils.emptyIfNull(member.getName()));
            }
        }
    }

    @Override
    protected void findViews() {
        super.findViews();
        resultView = findViewById(R.id.result_view);
        avatarView = (ImageView) findViewById(R.id.avatar);
        nameView = (TextView) findViewById(R.id.name);
        timerView = (TimerTextView) findViewById(R.id.timer_text_view);
    }

    /**
     * The answer carries no fields of its own; disabling the button here means one press sends one
     * answer.
     */
    @Override
    protected ClassUtilData.TcpData buildResult() {
        timerView.pause();
        submitButton.setEnabled(false);
        ClassUtilData.TcpData data = new ClassUtilData.TcpData();
        return data;
    }

    @Override
    public void release() {
        super.release();
        timerView.stop();
    }

    @Override
    int getLayoutResId() {
        return R.layout.class_util_race_view;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        submitButton.setEnabled(enabled);
    }
}
