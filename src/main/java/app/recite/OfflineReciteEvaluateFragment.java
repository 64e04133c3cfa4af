/*
 * Offline recitation evaluation screen that reuses the homework grade publishing flow with its own
 * score-type key, request type and remembered score type. setGradeTypeFromCache and saveCategory
 * read and write the same AppPrefs recitation entry, so the last chosen score type comes back on
 * the next visit.
 */
package app.recite;

import android.content.Context;
import android.content.Intent;

import app.homework.PublishHomeWorkGradeFragment;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;

/**
 * <p/>
 * 线下背诵免检评价
 */
@FragmentName("OfflineReciteEvaluateFragment")
public class OfflineReciteEvaluateFragment extends PublishHomeWorkGradeFragment {

    public static final Intent createIntent(Context context,
                                            String msgId,
                                            String groupNumber, String remark) {
        Intent intent = NormalActivity.createFragmentIntent(context, OfflineReciteEvaluateFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("remark",remark);
        NormalActivity.applyEditFlags(intent);
        NormalActivity.applyExtraFlags(intent);
        return intent;
    }

    @Override
    public String getScoreTypeKey() {
        return "m_recite_score_type";
    }

    @Override
    public void setGradeTypeFromCache() {
        setGradeType(AppPrefs.getReciteLastScoreType(getActivity()));
    }

    @Override
    protected void saveCategory(String jsonCategory) {
        AppPrefs.setReciteLastScoreType(getActivity(), jsonCategory);
    }

    @Override
    public String getRequestType() {
        // This fixed request type is handed to the parent in place of the homework one.
        return "1186";
    }
}
