/*
 * Builds the launch Intent for the anchor-side live screen, carrying the live JSON payload and the
 * group number as extras.
 */
package cn.soldalix.architecture.live;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("LiveAnchorFragment")
public class LiveAnchorFragment extends LiveBaseFragment  {
    /**
     * Extras use the literal keys json, group_number and na_back (always true here); readers must
     * use the same keys.
     */
    public static Intent newIntent(Context context, String json, String groupNumber) {
        Intent intent = newNormalIntent(context, LiveAnchorFragment.class);
        NormalActivity.prepareIntent(intent);
        intent.putExtra("json", json);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("na_back", true);
        return intent;
    }
}
