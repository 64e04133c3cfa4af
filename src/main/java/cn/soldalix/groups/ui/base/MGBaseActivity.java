/*
 * Base activity that sends the user back to the login screen when no user name is stored, unless
 * the subclass is login-exempt. It can close itself on a local broadcast, either the global finish
 * action or one scoped to its own class name. App-level intents, including KICK_OUT, go through a
 * Handler to handleBroadcastMessage, where a kick-out starts login and closes activities. It
 * tracks resumed and started flags, reports lifecycle callbacks to MGApp, and recreates itself
 * after a restart when the app language has changed.
 */
package cn.soldalix.groups.ui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import cn.soldalix.groups.IntentListener;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.Marker2;
import cn.soldalix.groups.utils.StringUtils;

import java.lang.ref.WeakReference;

/**
 * Subclasses opt in to finish broadcasts through shouldListenFinish and shouldListenScopedFinish;
 * registration happens in onCreate and is undone in onDestroy.
 */
@SuppressLint("Registered")
public class MGBaseActivity extends LifecycleDispatchActivity implements Marker2 {
    /**
     * Set in onRestart when the language has changed, and consumed by the next onResume, which
     * recreates the activity.
     */
    private boolean needRecreate;
    /**
     * Read from the in_dual_panel extra; when it is true, the language check on restart is
     * skipped.
     */
    private boolean inDualPanel;
    private boolean resumed;
    private boolean started;

    /**
     * Value returned by MGApp.updateLanguage in onCreate, later passed to isLanguageDifferent to
     * detect a language change.
     */
    private String accountKey;

    /**
     * Built with Handler's no-argument constructor when the activity is constructed, so it posts
     * to that thread's looper. It holds a direct reference to the activity.
     */
    private final ActivityHandler activityHandler = new ActivityHandler(this);

    private IntentForwarder intentForwarder;
    private FinishBroadcastReceiver finishReceiver;

    /**
     * Every activity that registered the global action in onCreate finishes when this broadcast
     * arrives.
     */
    public static void finishActivities(Context context) {
        FileLogger.debug("MGBaseActivity", "finishActivities");
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(new Intent("cn.soldalix.classtree.action.FINISH_ACTIVITIES"));
    }

    /**
     * Reaches only activities whose exact class name matches and whose shouldListenScopedFinish
     * returns true. For class a.b.Foo the action is the finish action followed by ":a.b.Foo", so a
     * subclass of Foo listens on its own name.
     */
    public static void finishActivitiesOf(Context context, Class<?> cls) {
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(new Intent(String.format("%s:%s", "cn.soldalix.classtree.action.FINISH_ACTIVITIES", cls.getName())));
    }

    /**
     * Starts the login screen first and then broadcasts the finish action, so login is launched
     * while the other activities close.
     */
    static void backToLogin(Context context, boolean forceReLogin) {
        FileLogger.debug("MGBaseActivity", "backToLogin " + context.getClass().getSimpleName());
        MGApp app = MGApp.getInstance();
        context.startActivity(app.getLoginIntent(context, true));
        finishActivities(context);
    }

    public static boolean isUserInfoEmpty(Context context) {
        return StringUtils.isEmpty(UserInfo.getInstance().getUserName());
    }

    protected void onBroadcastIntent(Intent intent) {

    }

    /**
     * Messages with what 1 carry the Intent from IntentForwarder. KICK_OUT is handled here and
     * never reaches onBroadcastIntent, and an activity that is already finishing ignores it. Every
     * other action is passed to the subclass hook.
     */
    void handleBroadcastMessage(Message msg) {
        if (msg.what == 1) {
            Intent intent = (Intent) msg.obj;
            String action = intent.getAction();
            if ("cn.soldalix.classtree.action.KICK_OUT".equals(action)) {
                if (!isFinishing()) {
                    startActivity(MGApp.getInstance().getLoginIntent(this, true));
                    finishActivities(this);
                }
                return;
            }

            onBroadcastIntent(intent);
        }
    }

    /**
     * One forwarder per activity is created lazily and registered for each requested action;
     * releaseIntentForwarder unregisters it and drops it.
     */
    protected final void registerIntentAction(String action) {
        if (intentForwarder == null) {
            intentForwarder = new IntentForwarder(activityHandler);
        }
        MGApp.registerIntentListener(intentForwarder, action);
    }

    protected boolean isLoginExempt() {
        return false;
    }

    protected final String getCurrentUserId() {
        UserInfo userInfo = UserInfo.getInstance();
        return userInfo.getUserId();
    }

    public boolean isForeground() {
        return resumed;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // The power key returns false without reaching the superclass dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    private static class IntentForwarder extends IntentListener {

        private Handler handler;

        public IntentForwarder(Handler handler) {
            this.handler = handler;
        }

        @Override
        protected void dispatchIntent(Intent intent) {
            handler.obtainMessage(1, intent).sendToTarget();
        }
    }

    private static class ActivityHandler extends Handler {
        private MGBaseActivity activity;

        public ActivityHandler(MGBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            activity.handleBroadcastMessage(msg);
        }
    }

    public static class FinishBroadcastReceiver extends BroadcastReceiver {
        /**
         * Weak reference, so a pending receiver does not keep a destroyed activity alive; once the
         * reference is cleared, the broadcast is ignored.
         */
        private WeakReference<Activity> activityRef;

        public FinishBroadcastReceiver(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = activityRef.get();
            if (activity != null) {
                FileLogger.debug("MGBaseActivity", "finishing " + activity.getClass().getSimpleName());
                activity.finish();
            }
        }
    }

    /**
     * By default, login-exempt activities do not close on the global finish action.
     */
    protected boolean shouldListenFinish() {
        return !isLoginExempt();
    }

    protected boolean shouldListenScopedFinish() {
        return false;
    }

    protected final void releaseIntentForwarder() {
        if (intentForwarder != null) {
            MGApp.unregisterIntentListener(intentForwarder);
            intentForwarder = null;
        }
    }

    @Override
    public Resources getResources() {
        return MGApp.getInstance().adjustResources(super.getResources());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the login check, so the core service is bound even when the activity
        // immediately returns to login.
        MGApp.getInstance().ensureCoreServiceBound();

        // Returning here skips all receiver and forwarder registration; onDestroy handles this
        // because both fields stay null.
        if (!isLoginExempt() && isUserInfoEmpty(this)) {
            backToLogin(this, true);
            finish();
            return;
        }

        // The filter is created only when at least one kind of finish broadcast is wanted, so an
        // activity that opts out of both registers no receiver.
        IntentFilter intentFilter = null;

        if (shouldListenFinish()) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("cn.soldalix.classtree.action.FINISH_ACTIVITIES");
        }

        if (shouldListenScopedFinish()) {
            if (intentFilter == null) {
                intentFilter = new IntentFilter();
            }
            String action = String.format("%s:%s", "cn.soldalix.classtree.action.FINISH_ACTIVITIES", getClass().getName());
            intentFilter.addAction(action);
        }

        if (intentFilter != null) {
            finishReceiver = new FinishBroadcastReceiver(this);
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .registerReceiver(finishReceiver, intentFilter);

        }

        // Every activity that passes the login check listens for KICK_OUT.
        registerIntentAction("cn.soldalix.classtree.action.KICK_OUT");

        Intent intent = getIntent();
        inDualPanel = intent.getBooleanExtra("in_dual_panel", false);

        MGApp app = MGApp.getInstance();
        accountKey = app.updateLanguage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseIntentForwarder();
        if (finishReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        MGApp.getInstance().onActivityStarted(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A language change only sets the flag here; recreate() runs later, in onResume.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (!inDualPanel) {
                MGApp app = MGApp.getInstance();
                if (app.isLanguageDifferent(accountKey)) {
                    needRecreate = true;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        MGApp.getInstance().onActivityPaused(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (needRecreate) {
                // The flag is cleared before recreate(), so a later resume of this instance does
                // not recreate again.
                needRecreate = false;
                recreate();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        MGApp.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        MGApp.getInstance().onActivityStopped(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        MGApp.getInstance().onActivityDestroyed(this);
    }
}
