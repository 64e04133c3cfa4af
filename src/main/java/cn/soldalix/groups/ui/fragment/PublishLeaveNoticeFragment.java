package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.utils.FragmentName;

/**
 * 发布请假通知 (message types 1004 and 1128): the text, pictures and attachments of the notice, as any publish screen.
 */
@FragmentName("PublishLeaveNoticeFragment")
public class PublishLeaveNoticeFragment extends BaseContentFragment {
}
