package cn.soldalix.architecture.patrol_class;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.ui.NormalActivity;

/**
 * The live detail of a classroom on patrol: {@link PatrolClassLiveDetailFragment} shown by the
 * normal activity, with the extras it reads.
 */
public class PatorlClassLiveDetailActivity {

    private PatorlClassLiveDetailActivity() {
    }

    /**
     * @param groupNumber the school group's number
     * @param schoolId    the school's id (the group's parent id)
     * @param groupInfo   the classroom picked
     */
    public static Intent createIntent(Context context, String groupNumber, String schoolId,
                                      EvroVexResp.GroupInfo groupInfo) {
        Intent intent = NormalActivity.createIntent(context, PatrolClassLiveDetailFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("data", groupInfo);
        return intent;
    }
}
