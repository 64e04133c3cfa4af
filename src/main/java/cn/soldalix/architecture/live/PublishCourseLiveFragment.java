package cn.soldalix.architecture.live;

import cn.soldalix.groups.utils.FragmentName;

/**
 * 课程直播 (message type 1304): a live lesson, published as a live session.
 */
@FragmentName("PublishCourseLiveFragment")
public class PublishCourseLiveFragment extends PublishLiveFragment {
}
