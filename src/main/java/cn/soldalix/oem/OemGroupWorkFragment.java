package cn.soldalix.oem;

import cn.soldalix.groups.ui.fragment.PublishGroupWorkChildMessageFragment;
import cn.soldalix.groups.utils.FragmentName;

/**
 * Group work (message type 123701) in the OEM edition, as the group work publish screen.
 */
@FragmentName("OemGroupWorkFragment")
public class OemGroupWorkFragment extends PublishGroupWorkChildMessageFragment {
}
