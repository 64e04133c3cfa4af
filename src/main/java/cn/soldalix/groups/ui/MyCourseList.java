/*
 * Opens the course list. createIntent stores the group and contact details as extras, and
 * setFromMe can add a from_me flag to the same intent before launch. createDefaultFragment then
 * turns the launching intent into a MyCourseListFragment through getFragmentFromIntent.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.MyCourseListFragment;

/**
 * 我的课
 */
public class MyCourseList extends MGBaseFragmentActivity {

    /**
     * 由Intent为MyCourseListFragment注入一些参数
     * @param context 创建MyCourseListFragment的上下文
     * @param groupNumber 群ID
     * @return MyCourseListFragment的Intent
     */
    public static Intent createIntent(Context context, String groupNumber, String groupName,
                                      String userId, String userType, String userName) {
        Intent i = new Intent(context, MyCourseList.class);
        i.putExtra("group_number", groupNumber);
        i.putExtra("group_name", groupName);
        i.putExtra("contact_id", userId);
        // userId, userType and userName are stored under contact_ keys, not user_ keys.
        i.putExtra("contact_type", userType);
        i.putExtra("contact_name", userName);
        return i;
    }

    /** 设置我发起的 */
    public static void setFromMe(Intent i, boolean fromMe) {
        // Call this on the intent from createIntent before starting the activity, since the
        // fragment is built from the launching intent.
        i.putExtra("from_me", fromMe);
    }

    /** 从Intent得到Fragment */
    public static MyCourseListFragment fragmentFromIntent(Intent intent) {
        return getFragmentFromIntent(MyCourseListFragment.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return fragmentFromIntent(getIntent());
    }
}
