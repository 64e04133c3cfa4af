package cn.soldalix.architecture.maintenance_worksheet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 审批报价: the opinion on the quote of a maintenance worksheet (message type 130201), published as
 * a message under the worksheet.
 */
@FragmentName("ApprovalQuoteFragment")
public class ApprovalQuoteFragment extends BaseContentFragment {

    /** The worksheet's message id. */
    protected String worksheetId;

    public static Intent newIntent(Context context, String msgId, String groupId) {
        return NormalActivity.newIntent(context, ApprovalQuoteFragment.class)
                .putExtra("msg_id", msgId)
                .putExtra("group_id", groupId)
                .putExtra("message_type", "130201");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            worksheetId = args.getString("msg_id");
        }
    }

    @Override
    protected Message buildMessage(boolean sync) {
        Message message = super.buildMessage(sync);
        if (message != null && worksheetId != null) {
            message.setParentId(Long.valueOf(worksheetId));
        }
        return message;
    }
}
