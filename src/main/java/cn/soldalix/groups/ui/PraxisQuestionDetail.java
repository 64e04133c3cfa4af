/*
 * Activity that shows a single practice question in a PraxisQuestionDetailFragment built from its
 * intent. createIntent carries the question as a JSON string under "text" plus its position, and
 * the two put methods add optional display flags to that intent.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.PraxisQuestionDetailFragment;

public class PraxisQuestionDetail extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, String questionJson, int position) {
        Intent intent = new Intent(context, PraxisQuestionDetail.class);
        intent.putExtra("text", questionJson);
        intent.putExtra("position", position);
        return intent;
    }

    /**
     * The show-correct flag is stored under the fragment's IS_TEACHER_KEY, not under a key of its
     * own.
     */
    public static void putDisplayCorrect(Intent intent, boolean displayCorrect) {
        intent.putExtra(PraxisQuestionDetailFragment.IS_TEACHER_KEY, displayCorrect);
    }

    public static void putDisplayUncorrect(Intent intent, boolean displayUncorrect) {
        intent.putExtra("disp_uncorrect", displayUncorrect);
    }

    public static PraxisQuestionDetailFragment getPraxisFragment(Intent intent) {
        return getFragmentFromIntent(PraxisQuestionDetailFragment.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return getPraxisFragment(getIntent());
    }
}
