package features.publish.modules.classinfo;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SummaryFragment;
import cn.soldalix.groups.utils.FragmentName;

/**
 * The class report app (type 1228) opened from a class group's app list: the summary table of the
 * class's 1228 messages. The class number and the parent (class) id ride along in the extras for
 * the report's filters.
 */
@FragmentName("ClassReport")
public class ClassReport extends SummaryFragment {

    /**
     * SummaryFragment.onCreate reads group_id, group_number and message_type back under these keys.
     */
    public static Intent createIntent(Context context, String groupId, String classNo, String groupNumber, String classId) {
        Intent intent = NormalActivity.createFragmentIntent(context, ClassReport.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", "1228");
        intent.putExtra("class_no", classNo);
        intent.putExtra("class_id", classId);
        return intent;
    }
}
