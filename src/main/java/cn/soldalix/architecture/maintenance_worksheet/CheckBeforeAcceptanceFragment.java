package cn.soldalix.architecture.maintenance_worksheet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * 验收前检查: the check of a maintenance worksheet before its acceptance, or (with "accepted") at
 * its acceptance, published as a message under the worksheet.
 */
@cn.soldalix.groups.utils.FragmentName("CheckBeforeAcceptanceFragment")
public class CheckBeforeAcceptanceFragment extends ApprovalQuoteFragment {

    /** True for the acceptance itself, false for the check before it. */
    protected boolean accepted;

    public static Intent newIntent(Context context, String msgId, String groupId, boolean accepted) {
        return cn.soldalix.groups.ui.NormalActivity.newIntent(context, CheckBeforeAcceptanceFragment.class)
                .putExtra("msg_id", msgId)
                .putExtra("group_id", groupId)
                .putExtra("message_type", "130201")
                .putExtra("accepted", accepted);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            accepted = args.getBoolean("accepted", false);
        }
    }
}
