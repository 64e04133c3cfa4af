package cn.soldalix.architecture.live.meeting;

import cn.soldalix.architecture.live.PublishLiveFragment;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 会议直播 (message type 1341): a live meeting, published as a live session.
 */
@FragmentName("PublishMeetingLiveFragment")
public class PublishMeetingLiveFragment extends PublishLiveFragment {
}
