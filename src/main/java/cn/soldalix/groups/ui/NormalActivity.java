package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.BackPressHandler;
import cn.soldalix.groups.utils.Cancelable;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.NewFragmentUtil;

/**
 * 通用的Fragment容器Activity。要显示的Fragment的类名放在Intent的"na_zz"里，Intent的extras作为
 * Fragment的arguments（Fragment里@SimpleAutowire的字段由ArgumentInjector按key取值）。
 * "na_sim"给出窗口的softInputMode；"na_back"为true时返回键先交给Fragment处理。
 */
public class NormalActivity extends MGBaseFragmentActivity {

    /** the fragment's class name */
    public static final String EXTRA_FRAGMENT = "na_zz";
    /** the window's soft input mode */
    public static final String EXTRA_SOFT_INPUT_MODE = "na_sim";
    /** back goes to the fragment first */
    public static final String EXTRA_FRAGMENT_BACK = "na_back";

    /**
     * 得到显示{@code fragmentClass}的Intent
     *
     * @param context       上下文
     * @param fragmentClass Fragment类
     * @return 新的{@link Intent}
     */
    public static Intent createIntent(Context context, Class<? extends Fragment> fragmentClass) {
        Intent intent = new Intent(context, NormalActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragmentClass.getName());
        return intent;
    }

    public static Intent newIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    public static Intent newFragmentIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    public static Intent createFragmentIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    public static Intent newNormalIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    public static Intent buildIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    public static Intent a(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    /**
     * The intent for {@code fragmentClass} with {@code args} put under the keys of its generated
     * Autowire class, in order (see {@link ArgumentInjector#injectIntent}).
     */
    public static Intent createIntentWithArgs(Context context, Class<? extends Fragment> fragmentClass, Object... args) {
        return ArgumentInjector.injectIntent(createIntent(context, fragmentClass), fragmentClass, args);
    }

    public static Intent newFragmentIntent(Context context, String a1, String a2, String a3, String a4,
                                           Class<? extends Fragment> fragmentClass) {
        return createIntentWithArgs(context, fragmentClass, a1, a2, a3, a4);
    }

    public static Intent newFragmentIntent(Context context, String a1, String a2, String a3, String a4,
                                           String a5, String a6, Class<? extends Fragment> fragmentClass) {
        return createIntentWithArgs(context, fragmentClass, a1, a2, a3, a4, a5, a6);
    }

    /** A group screen given by class: the group id and number go in as its arguments. */
    public static Intent createGroupFragmentIntent(Context context, String groupId, String groupNumber,
                                                   Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Whether the fragment is shown somewhere other than in a NormalActivity. */
    public static boolean isNotNormal(BaseFragment fragment) {
        return !(fragment.getActivity() instanceof NormalActivity);
    }

    // ---- extras ----

    public static Intent putGroupExtras(Intent intent, String groupId, String groupNumber, String groupName, String groupType) {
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

    public static void setParentId(Intent intent, String parentId) {
        intent.putExtra("parent_id", parentId);
    }

    public static void setFromVc(Intent intent, boolean fromVc) {
        intent.putExtra("from_vc", fromVc);
    }

    public static void setGroupNumber(Intent intent, String groupNumber) {
        intent.putExtra("group_number", groupNumber);
    }

    public static void setPraxisId(Intent intent, String praxisId) {
        intent.putExtra("praxis_id", praxisId);
    }

    public static void putText(Intent intent, String text) {
        intent.putExtra("text", text);
    }

    public static void putJsonExtra(Intent intent, String json) {
        intent.putExtra("json", json);
    }

    // ---- the activity ----

    @Override
    protected Fragment createDefaultFragment() {
        Intent intent = getIntent();
        String className = intent.getStringExtra(EXTRA_FRAGMENT);
        if (className == null) {
            FileLogger.error("NormalActivity", "no fragment given");
            finish();
            return null;
        }
        Class<? extends Fragment> fragmentClass;
        try {
            fragmentClass = Class.forName(className).asSubclass(Fragment.class);
        } catch (ClassNotFoundException e) {
            FileLogger.error("NormalActivity", "fragment class not found: " + className);
            finish();
            return null;
        }
        Bundle args = intent.getExtras();
        return NewFragmentUtil.newFragment(fragmentClass, args != null ? args : new Bundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().hasExtra(EXTRA_SOFT_INPUT_MODE)) {
            getWindow().setSoftInputMode(getIntent().getIntExtra(EXTRA_SOFT_INPUT_MODE, 0));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (f instanceof BackPressHandler && ((BackPressHandler) f).handleBackPressed()) {
            return;
        }
        if (f instanceof Cancelable && ((Cancelable) f).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
