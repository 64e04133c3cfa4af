package cn.soldalix.groups.ui;

import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.utils.FragmentName;

/**
 * Publishes a CRM entry (message type 1152), with the common publish form.
 */
@FragmentName("PublishCrmEntryFragment")
public class PublishCrmEntryFragment extends BaseContentFragment {
}
