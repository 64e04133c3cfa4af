package app.exam;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 考试成绩详情 (message type 1123): the results of one exam message, in the tab pages of a report.
 */
@FragmentName("ExamResultDetailFragment")
public class ExamResultDetailFragment extends ExamResultsReportFragment {

    public static Intent newIntent(Context context, String msgId, String groupNumber, String messageType) {
        Intent intent = NormalActivity.createIntent(context, ExamResultDetailFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        return intent;
    }
}
