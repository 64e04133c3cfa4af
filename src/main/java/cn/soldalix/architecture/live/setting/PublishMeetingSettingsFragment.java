/*
 * Provides the video meeting version of the live settings screen. It inherits the toggles, image
 * picking and broadcasts, but starts its own class and relabels the replay box.
 */
package cn.soldalix.architecture.live.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 * 视频会议  设置
 */
@FragmentName("PublishMeetingSettingsFragment")
public class PublishMeetingSettingsFragment extends PublishLiveSettingsFragment {

    /**
     * Uses the same "data" and "path" extras as the parent, so the inherited autowired fields fill
     * in the same way.
     */
    public static void start(Fragment fragment, LiveActionSettings data, String path, int requestCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(),PublishMeetingSettingsFragment.class);
        intent.putExtra("data", data);
        intent.putExtra("path", path);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.meeting_video_settings);
        // Runs after super has bound the replay box and binds it again with the meeting label. It
        // replaces recordingCheckBox, still seeds from showRecording and reports to the inherited
        // onCheckedChanged.
        recordingCheckBox = UIAction.setCheckBoxItemWithListener(view, R.id.item_replay_ckb, R.string.start_meeting_replay, mActionSettings.showRecording, this);
    }
}
