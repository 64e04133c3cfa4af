/*
 * Builds Intents that open NormalActivity hosting a given Fragment class, which is named by its
 * class name in the "na_zz" extra. Other helpers add arguments, group data or flag extras. Every
 * helper returns the intent it received or built, so calls can be chained.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.NormalActivity;

/**
 * <p>NormalActivity Intent的帮助类。方便在创建NormalActivity Intent时的数据注入。</p>
 *
 */
public class NormalActivityIntents {

    /**
     * 得到Fragment对应的NormalActivity的Intent
     *
     * @param context 上下文环境
     * @param fragmentClz Fragment 类
     * @return NormalActivity的Intent
     */
    public static Intent createIntent(Context context, Class<? extends Fragment> fragmentClz) {
        return createIntentWithBundle(context, fragmentClz, (Bundle) null);
    }

    /**
     * 得到Fragment对应的NormalActivity的Intent
     *
     * @param context 上下文环境
     * @param fragmentClz Fragment 类
     * @return NormalActivity的Intent
     */
    public static Intent createIntentWithBundle(Context context, Class<? extends Fragment> fragmentClz, Bundle bundle) {
        Intent intent = new Intent(context, NormalActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Written after the bundle's extras, so any "na_zz" key in the bundle is replaced by the
        // fragment class name.
        intent.putExtra("na_zz", fragmentClz.getName());
        return intent;
    }

    /**
     * 这里的args的顺序要和{@code fragmentClz}生成的Autowire类中key的顺序一致.
     *
     * @param context 上下文环境
     * @param fragmentClz Fragment 类
     * @param args 参数
     * @return NormalActivity的Intent
     */
    public static Intent createIntentWithArgs(Context context, Class<? extends Fragment> fragmentClz, Object... args) {
        Intent intent = createIntent(context, fragmentClz);
        // The return value is not needed because the same intent is filled in. If injection fails,
        // the intent still opens the fragment, just with fewer or no arguments.
        ArgumentInjector.injectIntent(intent, fragmentClz, args);
        return intent;
    }

    public static Intent withBackFlag(Intent intent) {
        return intent.putExtra("na_back", true);
    }

    public static Intent putGroupExtras(Intent intent, String groupId, String groupNumber, String groupName, String groupType) {
        // Id and number are always written, even when null. Name and type are added only when
        // non-null, so any existing values for them stay in place.
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        if (groupName != null) {
            intent.putExtra("group_name", groupName);
        }
        if (groupType != null) {
            intent.putExtra("group_type", groupType);
        }
        return intent;
    }

    public static Intent withSingleStack(Intent intent) {
        return intent.putExtra("na_ss", true);
    }
}
