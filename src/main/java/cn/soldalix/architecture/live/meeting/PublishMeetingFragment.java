/*
 * Specialises the live publishing screen for a video meeting. It swaps the title, rebinds the name
 * field with a meeting-name hint and opens the meeting settings screen from the settings row.
 * liveNameEdit, settings, uploadPath and settingView are inherited from PublishLiveFragment, and
 * this class only rebinds or reads them.
 */
package cn.soldalix.architecture.live.meeting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.architecture.live.PublishLiveFragment;
import cn.soldalix.architecture.live.setting.PublishMeetingSettingsFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 * 视频会议
 */
@FragmentName("PublishMeetingFragment")
public class PublishMeetingFragment extends PublishLiveFragment {

    @Override
    protected int getTitleRes() {
        return R.string.publish_video_meeting;
    }

    @Override
    protected Message buildMessage(boolean showTips) {
        String title = liveNameEdit.getText().toString();
        // A true result from validateInput returns null here, so the parent's buildMessage runs
        // only after the meeting name passes this check.
        if (validateInput(title, 0, R.string.meeting_name_hint)) {
            return null;
        }
        return super.buildMessage(showTips);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.live_setting:
                PublishMeetingSettingsFragment.
                        start(this, settings, uploadPath, 4);
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run after super.onViewCreated so that this binding, with the meeting hint, replaces
        // the one the parent made for the same row.
        liveNameEdit = (EditText) UIAction.bindRequiredItem(view, R.id.live_name_item,
                R.string.meeting_name_hint, false);
        liveNameEdit.requestFocus();

        settingView = UIAction.bindRequiredValueItem(view, R.id.live_setting,
                R.string.meeting_settings, this, true);
        // Clears the hint that bindRequiredValueItem may have set, leaving the settings row's
        // value area blank.
        settingView.setHint("");
    }
}
