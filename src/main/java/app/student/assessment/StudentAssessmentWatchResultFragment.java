/*
 * Shows a student assessment summary report for one message and group, built on
 * SummaryInnerFragment. newIntent packs the message, group, type, title and group-type extras, and
 * onCreate reads msg_id into the inherited msgId. loadData builds the request parameters from the
 * current user, msgId and groupNumber and asks the shared summary logic for the group report.
 * requestSummary is left empty.
 */
package app.student.assessment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SummaryInnerFragment;
import cn.soldalix.groups.utils.FragmentName;

import java.util.HashMap;
import java.util.Map;

@FragmentName("StudentAssessmentWatchResutlFragment")
public class StudentAssessmentWatchResultFragment extends SummaryInnerFragment {
    public static Intent newIntent(Context context, String msgId, String groupNumber, String messageType, String title, String groupType) {
        Intent intent = NormalActivity.createIntent(context, StudentAssessmentWatchResultFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    @Override
    public void requestSummary(String s, String userId) {

    }

    @Override
    protected void loadData() {
        // Sent as request parameters: the current user as fromUserId, the message and group ids,
        // and noTempletReport set to "1".
        Map<String, String> map = new HashMap<String, String>();
        map.put("fromUserId", getCurrentUserId());
        map.put("msgId", msgId);
        map.put("groupId", groupNumber);
        map.put("noTempletReport", "1");
        // groupNumber and messageType are inherited fields and are used as they stand.
        getSummaryLogic().loadNewSummaryReportByGroup(getCurrentUserId(), groupNumber, messageType, map, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Assigned after super.onCreate, so this value is the one left in msgId. The arguments
        // must be set, or this line throws.
        msgId = bundle.getString("msg_id");
    }

}
