/*
 * Activity base that relays each lifecycle callback to a list of ActivityLifecycleListener
 * objects, always after the framework's own handling. In every relay, a null or empty list means
 * nothing is called. On destruction the listeners are notified and the list is cleared. It also
 * reuses one Toast for short and long messages, and on Android N and above it wraps the base
 * context with the language stored in AppPrefs.
 */
package cn.soldalix.groups.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.LocaleHelper;

import java.util.ArrayList;

/**
 * 用来分发生命周期事件的 Activity 基类
 */
abstract class LifecycleDispatchActivity extends Activity {

    /**
     * Resolves the string resource and shows it through the shared toast.
     */
    public void showToast(int resId) {
        showToastText(getText(resId));
    }

    /**
     * One Toast is reused by both the short and long helpers. Later calls change its text and
     * duration and show it again instead of building a new Toast.
     */
    private Toast toast;

    /**
     * The first call creates the toast with the short duration. Later calls reset the duration to
     * short explicitly, because showLongToastText may have left it set to long.
     */
    public void showToastText(CharSequence txt) {
        if (this.toast == null) {
            this.toast = UIAction.makeToastText(this, txt, Toast.LENGTH_SHORT);

        } else {
            this.toast.setText(txt);
            this.toast.setDuration(Toast.LENGTH_SHORT);
        }
        this.toast.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Context context = newBase;
        // Below Android N the base context is passed through unchanged, so the stored language is
        // applied only from N on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = LocaleHelper.wrap(newBase, AppPrefs.getLanguage(newBase));
        }
        super.attachBaseContext(context);
    }



    public void showLongToast(int resId) {
        showLongToastText(getText(resId));
    }

    /**
     * Mirrors showToastText but forces the long duration; since the toast is shared, the next
     * short call switches it back.
     */
    public void showLongToastText(CharSequence txt) {
        if (this.toast == null) {
            this.toast = UIAction.makeToastText(this, txt, Toast.LENGTH_LONG);

        } else {
            this.toast.setText(txt);
            this.toast.setDuration(Toast.LENGTH_LONG);
        }
        this.toast.show();
    }

    /**
     * Listeners receive every relayed callback in list order.
     */
    private ArrayList<ActivityLifecycleListener> listeners;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The framework handles the result first, then each listener gets the same request code,
        // result code and data.
        super.onActivityResult(requestCode, resultCode, data);
        if (listeners != null && !listeners.isEmpty()) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners hear about destruction after the framework has run its own onDestroy.
        super.onDestroy();
        if (listeners != null) {
            if (!listeners.isEmpty()) {
                for (ActivityLifecycleListener listener : listeners) {
                    listener.onDestroy();
                }
            }
            // Clearing after notifying means no later callback can reach a listener from the
            // destroyed activity.
            listeners.clear();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (listeners != null && !listeners.isEmpty()) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onNewIntent(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (listeners != null && !listeners.isEmpty()) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onPause();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (listeners != null && !listeners.isEmpty()) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onRestart();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (listeners != null && !listeners.isEmpty()) {
            for (ActivityLifecycleListener listener : listeners) {
                // Listeners read their state from the same bundle the framework just restored
                // from.
                listener.onRestoreInstanceState(savedInstanceState);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listeners != null && !listeners.isEmpty()) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onResume();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listeners != null && !listeners.isEmpty()) {
            for (ActivityLifecycleListener listener : listeners) {
                // Listeners write into the same outState bundle after the framework has saved its
                // own state.
                listener.onSaveInstanceState(outState);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (listeners != null && !listeners.isEmpty()) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onStart();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (listeners != null && !listeners.isEmpty()) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onStop();
            }
        }
    }

}
