/*
 * Base activity that shows toasts through one reused Toast object and applies a saved language to
 * its context on newer platforms. It also relays lifecycle callbacks to an optional list of
 * ActivityLifecycleListener objects. Each relayed callback calls super first, then the listeners
 * in list order. Fragments derived from LifecycleFragment cast their host to this class to show
 * toasts.
 */
package cn.soldalix.groups.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.utils.LocaleHelper;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * Activity的基础类
 */
abstract class ToastActivity extends FragmentActivity {

    /**
     * Created on the first toast and reused for every later message, changing its text and
     * duration rather than building a new toast.
     */
    private Toast toast;

    // Activity生命周期监听接口列表
    private ArrayList<ActivityLifecycleListener> activityListeners;

    /**
     * 显示长时间(Toast.LENGTH_LONG)的文本提示
     *
     * @param text 文本提示内容
     */
    public void showLongToast(CharSequence text) {
        // The first call builds the toast through UIAction.makeToastText; later calls just update
        // its text and duration before show.
        if (toast == null) {
            toast = UIAction.makeToastText(this, text, Toast.LENGTH_LONG);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        String language;
        // From Android N (API 24) on, the base context is wrapped with the stored language; older
        // versions get the context unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = AppPrefs.getLanguage(newBase);
            newBase = LocaleHelper.Wrapper.wrap(newBase, language);
            // super must get the wrapped context, since resources are read from whatever context
            // is attached here.
            super.attachBaseContext(newBase);
        }else{
            super.attachBaseContext(newBase);
        }
    }

    /**
     * 从资源文件中获取文本，显示长时间(Toast.LENGTH_LONG)的文本提示
     *
     * @param textId 资源文件中文本的id
     */
    public void showLongToast(int textId) {
        // getText keeps any styling in the string resource.
        showLongToast(getText(textId));
    }

    /**
     * 从资源文件中获取文本，显示短时间(Toast.LENGTH_SHORT)的文本提示
     *
     * @param textId 资源文件中文本的id
     */
    public void showShortToast(int textId) {
        showShortToast(getText(textId));
    }

    /**
     * 显示短时间(Toast.LENGTH_SHORT)的文本提示
     *
     * @param text 文本提示内容
     */
    public void showShortToast(CharSequence text) {
        // Same reuse as the long toast, with the short duration.
        if (toast == null) {
            toast = UIAction.makeToastText(this, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * 结束当前Activity
     */
    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null or empty listener list skips the loop; every relayed callback below follows this
        // pattern.
        if (activityListeners != null && !activityListeners.isEmpty()) {
            for (ActivityLifecycleListener listener : activityListeners) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Only calls super; the language wrapping already happened in attachBaseContext.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (activityListeners != null) {
            if (!activityListeners.isEmpty()) {
                for (ActivityLifecycleListener listener : activityListeners) {
                    listener.onDestroy();
                }
            }
            // The list is cleared after the last notification, so the destroyed activity no longer
            // references its listeners.
            activityListeners.clear();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (activityListeners != null && !activityListeners.isEmpty()) {
            for (ActivityLifecycleListener listener : activityListeners) {
                // Listeners get the new intent. setIntent is not called here, so getIntent still
                // returns the old one.
                listener.onNewIntent(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (activityListeners != null && !activityListeners.isEmpty()) {
            for (ActivityLifecycleListener listener : activityListeners) {
                listener.onPause();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (activityListeners != null && !activityListeners.isEmpty()) {
            for (ActivityLifecycleListener listener : activityListeners) {
                listener.onRestart();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Runs after onStart, so listeners see the restored state after their own onStart call.
        super.onRestoreInstanceState(savedInstanceState);
        if (activityListeners != null && !activityListeners.isEmpty()) {
            for (ActivityLifecycleListener listener : activityListeners) {
                listener.onRestoreInstanceState(savedInstanceState);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (activityListeners != null && !activityListeners.isEmpty()) {
            for (ActivityLifecycleListener listener : activityListeners) {
                listener.onResume();
            }
        }
    }

    /**
     * Listeners write into the same bundle after the activity's own state has been saved into it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (activityListeners != null && !activityListeners.isEmpty()) {
            for (ActivityLifecycleListener listener : activityListeners) {
                listener.onSaveInstanceState(outState);
            }
        }
    }

    @Override
    protected void onStart() {
        // onStart and onRestart are relayed separately; after a restart, listeners get onRestart
        // and then onStart.
        super.onStart();
        if (activityListeners != null && !activityListeners.isEmpty()) {
            for (ActivityLifecycleListener listener : activityListeners) {
                listener.onStart();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (activityListeners != null && !activityListeners.isEmpty()) {
            for (ActivityLifecycleListener listener : activityListeners) {
                listener.onStop();
            }
        }
    }
}
