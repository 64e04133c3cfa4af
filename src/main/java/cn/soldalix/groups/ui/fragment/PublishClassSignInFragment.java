package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.utils.FragmentName;

/**
 * 课堂签到 (message type 1072): a sign-in with the place the user is at, as the sign-in publish screen.
 */
@FragmentName("PublishClassSignInFragment")
public class PublishClassSignInFragment extends PublishSignMessageFragment {
}
