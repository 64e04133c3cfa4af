/*
 * Adds a fragment to a container in one back-stacked transaction, so Back removes it, and returns
 * commit's result.
 */
package cn.soldalix.groups.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class FragmentAdder {

    public static int addFragment(FragmentManager manager, int contentId, Fragment fragment) {
        return manager.beginTransaction()
                .add(contentId, fragment)
                .addToBackStack(null)
                .commit();
    }
}
