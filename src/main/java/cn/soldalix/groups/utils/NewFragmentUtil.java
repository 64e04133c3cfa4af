/*
 * Creates a fragment reflectively and attaches args. The class needs a public no-argument
 * constructor; on any failure the class is logged and null is returned.
 */
package cn.soldalix.groups.utils;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

public class NewFragmentUtil {
    @NonNull
    public static <T extends Fragment> T newFragment(Class<T> clz, Bundle args) {
        try {
            T fragment = clz.newInstance();
            fragment.setArguments(args);
            return fragment;
        } catch (Exception e) {
            FileLogger.error("NewFragmentUtil", "newFragment error, clz: " + clz);
            return null;
        }
    }
}
