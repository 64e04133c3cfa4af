package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.utils.FragmentName;

/**
 * Publishes a message of type 1310 (a period), with the common publish form.
 */
@FragmentName("PublishDateRangeFragment")
public class PublishDateRangeFragment extends BaseContentFragment {
}
