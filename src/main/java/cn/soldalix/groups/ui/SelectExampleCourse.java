/*
 * Launches example-course selection as a subclass of AddCourse, overriding createDefaultFragment
 * to build an ExampleCourseSelectFragment from the launching intent. createIntent stores the name
 * under type. The static setters add group and submit extras to that intent before it is started.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.fragment.ExampleCourseSelectFragment;

public class SelectExampleCourse extends AddCourse {
    public static Intent createIntent(Context context, String name) {
        Intent intent = new Intent(context, SelectExampleCourse.class);
        intent.putExtra("type", name);
        return intent;
    }

    public static void setGroupNumber(Intent data, String groupNumber) {
        data.putExtra("group_number", groupNumber);
    }

    /**
     * Writes the same group_number key as setGroupNumber and the same group_type key as
     * setGroupType, so whichever of these runs last on an intent decides those values.
     */
    public static void setGroupInfo(Intent intent, String groupId, String groupNumber, String groupName, String classfiy, String msgType) {
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", classfiy);
        intent.putExtra("message_type", msgType);
    }

    public static void setSubmitEnable(Intent intent, boolean submit) {
        intent.putExtra("submit_enable", submit);
    }

    /**
     * 设置组类型
     */
    public static void setGroupType(Intent intent, String groupType) {
        intent.putExtra("group_type", groupType);
    }

    public static ExampleCourseSelectFragment getExampleFragment(Intent intent) {
        return getFragmentFromIntent(ExampleCourseSelectFragment.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return getExampleFragment(getIntent());
    }
}
