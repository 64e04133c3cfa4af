/*
 * Opens the shared questionnaire result screen for a whole class's answers to a home-visit
 * message. Charts are turned on, every questionnaire is treated as anonymous and the title is
 * fixed. createIntent passes the group name twice, once as the group name and once as the
 * subtitle.
 */
package app.homevisit;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.QuestionnaireAnswerResultFragment;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("HomeVisitsClassAnswerInfoFragment")
public class HomeVisitsClassAnswerInfoFragment extends QuestionnaireAnswerResultFragment {

    /**
     * messageType is passed through unchanged; the caller chooses its value.
     */
    public static final Intent createIntent(Context context,String groupNumber,String groupName,String msgId,String messageType) {
        Intent intent = NormalActivity.newFragmentIntent(context, HomeVisitsClassAnswerInfoFragment.class);
        intent.putExtra("group_number",groupNumber);
        intent.putExtra("group_name",groupName);
        intent.putExtra("msg_id",msgId);
        intent.putExtra("message_type",messageType);
        intent.putExtra("sub_title", groupName);
        return intent;
    }

    @Override
    protected boolean isChartEnabled() {
        return true;
    }

    @Override
    protected boolean isAnonymous(QuestionInfo.Questionnaire model) {
        return true;
    }

    @Override
    public int getTitleResId() {
        return R.string.view_message_title;
    }
}
