/*
 * Builds the intents that start a join-group screen and chooses which fragment that screen shows.
 * The school overload and the name-and-logo overload set join_type to 0 and group_type to "2". The
 * group-number overload sets no join_type. At start-up, createDefaultFragment passes the
 * activity's own intent to getFragment, which picks the fragment class from join_type and hands
 * that class and the same intent to getFragmentFromIntent.
 */
package cn.soldalix.groups.extend.school.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.extend.school.ui.joinclass.ApplyJoinClassFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ApplyJoinNewClassFragment;
import cn.soldalix.groups.utils.StringUtils;

public class ApplyJoinClass extends MGBaseFragmentActivity {
    /**
     * schoolName goes under "group_name" and logo under "avatar". The optional values are put only
     * when StringUtils.isEmpty returns false for them, so the fragment finds those keys absent
     * rather than empty. schoolName and sid are put even when null.
     */
    public static Intent createIntent(Context context, String schoolName, String sid, String campusId,
                                      String schoolType, String year, String logo) {
        Intent intent = new Intent(context, ApplyJoinClass.class);
        intent.putExtra("group_name", schoolName);
        intent.putExtra("school_id", sid);
        if (!StringUtils.isEmpty(campusId)) {
            intent.putExtra("campusId", campusId);
        }
        if (!StringUtils.isEmpty(schoolType)) {
            intent.putExtra("schoolType", schoolType);
        }
        if (!StringUtils.isEmpty(year)) {
            intent.putExtra("year", year);
        }
        if (!StringUtils.isEmpty(logo)) {
            intent.putExtra("avatar", logo);
        }
        // Any join_type other than 1 makes getFragment choose ApplyJoinNewClassFragment, so this 0
        // selects it.
        intent.putExtra("join_type", 0);
        intent.putExtra("group_type", "2");
        return intent;
    }

    /**
     * No join_type is set here, so getFragment falls back to the default of 1 and shows
     * ApplyJoinClassFragment. groupType is stored as given.
     */
    public static Intent createIntent(Context context, String groupNumber, String schoolName, String groupType) {
        Intent intent = new Intent(context, ApplyJoinClass.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", schoolName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    public static Intent createIntent(Context context, String name, String logo) {
        Intent intent = new Intent(context, ApplyJoinClass.class);
        intent.putExtra("group_name", name);
        intent.putExtra("join_type", 0);
        intent.putExtra("group_type", "2");
        if (!StringUtils.isEmpty(logo)) {
            intent.putExtra("avatar", logo);
        }
        return intent;
    }


    @Override
    protected Fragment createDefaultFragment() {
        // The fragment shown depends on which createIntent overload built the launching intent.
        return getFragment(getIntent());
    }

    public static ApplyJoinClassFragment getFragment(Intent intent) {
        Class<? extends ApplyJoinClassFragment> fragmentClass;
        // join_type 为 1（默认）时使用 ApplyJoinClassFragment，否则使用 ApplyJoinNewClassFragment
        if (1 == intent.getIntExtra("join_type", 1)) {
            fragmentClass = ApplyJoinClassFragment.class;
        } else {
            fragmentClass = ApplyJoinNewClassFragment.class;
        }
        // The cast holds for both branches because fragmentClass is bounded to subtypes of
        // ApplyJoinClassFragment; that bound also requires ApplyJoinNewClassFragment to extend it.
        return (ApplyJoinClassFragment) getFragmentFromIntent(fragmentClass, intent);
    }
}
