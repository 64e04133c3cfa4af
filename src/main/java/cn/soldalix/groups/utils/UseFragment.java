package cn.soldalix.groups.utils;

import android.support.v4.app.Fragment;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the fragment an activity hosts; MGBaseFragmentActivity creates it from the intent's extras.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UseFragment {
    Class<? extends Fragment> value();
}
