/*
 * Shows home-visit questions read-only, from JSON passed in the intent instead of loading them
 * over the network. onCreate stores the JSON string, and onActivityCreated, which runs later,
 * parses it into question items and hands them to the shared result screen. Network loading,
 * result taps and popFragment do nothing here, and finishActivity reports false.
 */
package app.homevisit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.QuestionnaireAnswerResultFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.StringUtils;

/**
 * Description:
 * 家访答题页面 只读，内容来自传入的 json
 *
 */

@FragmentName("HomeVisitsQuestionsFragment")
public class HomeVisitsQuestionsFragment extends QuestionnaireAnswerResultFragment {

    /**
     * Raw JSON array of question items from the "json" extra; it is null when the extra is
     * missing.
     */
    private String jsonData;

    public static final Intent createIntent(Context context,String jsonData, String title) {
        Intent intent = NormalActivity.newFragmentIntent(context, HomeVisitsQuestionsFragment.class);
        intent.putExtra("json", jsonData);
        intent.putExtra("sub_title", title);
        return intent;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public void onResultClick(Long questionId, int position) {

    }

    /**
     * Left empty so the base screen never fetches detail; the content comes only from jsonData.
     */
    @Override
    protected void loadDetailFromNetwork(String messageId) {

    }

    @Override
    protected int getTitleResId() {
        return R.string.home_visits_question_title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A missing or empty string leaves the list unset and is not parsed.
        if (StringUtils.isNotEmpty(jsonData)) {
            setItems(false, Utility.parseArrayList(jsonData, QuestionInfo.QuestionItem.class));
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        jsonData = getArguments().getString("json");
    }

    @Override
    protected void popFragment() {
    }

    @Override
    protected boolean finishActivity() {
        return false;
    }

}
