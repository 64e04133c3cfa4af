package app.syvilia;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.ViewMessageFragment;
import cn.soldalix.groups.utils.FragmentName;

/**
 * The detail of a sports record (message type 124401) of a group.
 */
@FragmentName("SyviLiaDetailFragment")
public class SyviLiaDetailFragment extends ViewMessageFragment {

    public static Intent newIntent(Context context, String msgId, String groupId, String groupName, String groupType,
                                   String groupNumber) {
        return NormalActivity.newIntent(context, SyviLiaDetailFragment.class)
                .putExtra("msg_id", msgId)
                .putExtra("group_id", groupId)
                .putExtra("group_name", groupName)
                .putExtra("group_type", groupType)
                .putExtra("group_number", groupNumber);
    }
}
