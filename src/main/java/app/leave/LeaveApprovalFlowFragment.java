package app.leave;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;

/**
 * The approval flow of a teacher's leave in a group of type "1": the leave's times, its group and
 * the leave message waiting to be published (JSON).
 */
@FragmentName("LeaveApprovalFlowFragment")
public class LeaveApprovalFlowFragment extends BaseFragment {

    public static Intent newIntent(Context context, String startTime, String endTime, String groupNumber,
                                   String groupId, String groupName, String text) {
        Intent intent = NormalActivity.newIntent(context, LeaveApprovalFlowFragment.class);
        intent.putExtra("start_time", startTime);
        intent.putExtra("end_time", endTime);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("text", text);
        return intent;
    }
}
