package app.approval;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 审批详情: an approval and what was done on it, listed as the message search of the options the
 * caller hands (the message's id and type).
 */
@FragmentName("ApprovalDetailFragment")
public class ApprovalDetailFragment extends SearchMessageFragment {

    public static Intent newIntent(Context context, SearchOptions options) {
        return NormalActivity.newIntent(context, ApprovalDetailFragment.class).putExtra("options", options.toJson());
    }
}
