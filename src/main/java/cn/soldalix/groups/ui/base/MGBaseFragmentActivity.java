/*
 * Base fragment-hosting activity that handles login checks, forced finishing and fragment setup,
 * and optionally NFC foreground dispatch. onCreate sends users with empty user info back to login.
 * It then registers a local finish receiver and an app-wide kick-out listener, and puts the
 * fragment named by the UseFragment annotation, or by createDefaultFragment, into content_frame.
 * Forwarded intents and NFC adapter state changes both become Handler messages, handled by
 * dispatchMessage on the handler's looper. NFC foreground dispatch is enabled in onResume and
 * disabled in onPause, tracked by resumed and nfcForegroundEnabled. A language change seen in
 * onRestart makes the next onResume recreate the activity, and onDestroy releases each receiver
 * that was registered.
 */
package cn.soldalix.groups.ui.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import cn.soldalix.groups.IntentListener;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.ui.NfcStart;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.Marker2;
import cn.soldalix.groups.utils.MaskManager;
import cn.soldalix.groups.utils.NewFragmentUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.UseFragment;

@SuppressLint("Registered")
public abstract class MGBaseFragmentActivity extends ToastActivity implements Marker2 {

    /**
     * Set in onRestart when the language differs, and cleared in onResume just before recreating.
     */
    private boolean needsRecreate;
    /**
     * True between onResume and onPause. NFC state messages act only while it is true.
     */
    private boolean resumed;
    private boolean started;
    private NfcAdapter nfcAdapter;
    private IntentForwardReceiver intentForwarder;
    private MGBaseActivity.FinishBroadcastReceiver finishReceiver;
    private ActivityBroadcastReceiver actionReceiver;
    /**
     * nfcPendingIntent, nfcIntentFilters and nfcTechLists are built together by setupNfcFilters; a
     * non-null pending intent marks them as built.
     */
    private PendingIntent nfcPendingIntent;
    private IntentFilter[] nfcIntentFilters;
    private String[][] nfcTechLists;

    /**
     * The fragment is built from the intent's extras, so the launching intent's arguments become
     * the fragment's arguments.
     */
    protected static <T extends Fragment> T getFragmentFromIntent(Class<T> fragmentClass, Intent intent) {
        return NewFragmentUtil.newFragment(fragmentClass, intent.getExtras());
    }

    private NfcStateReceiver nfcStateReceiver;

    /**
     * Read from the intent in onCreate. When true, onRestart skips the language check, so a
     * dual-panel activity is never recreated for a language change.
     */
    private boolean inDualPanel;

    /**
     * Value returned by updateLanguage in onCreate, later compared by isLanguageDifferent in
     * onRestart.
     */
    private String userId;

    /**
     * Hook for actions registered through registerActions; it is not called while the activity is
     * finishing.
     */
    public void onNewIntentReceived(Intent intent) {
    }

    // what 1: forwarded intent, what 2: NFC adapter state change
    void dispatchMessage(Message msg) {
        // A kick-out intent starts the login screen and finishes the activities, but only if this
        // activity is not already finishing, so a duplicate message does nothing. Any other
        // forwarded intent goes to handleIntent.
        switch (msg.what) {
            case 1:
                Intent intent = (Intent) msg.obj;
                if ("cn.soldalix.classtree.action.KICK_OUT".equals(intent.getAction())) {
                    if (!isFinishing()) {
                        startActivity(MGApp.getInstance().getLoginIntent(this, true));
                        MGBaseActivity.finishActivities(this);
                    }
                } else {
                    handleIntent(intent);
                }
                break;
            case 2:
                switch (msg.arg1) {
                    // Only the final OFF and ON states act; other adapter states fall through. ON
                    // enables dispatch only if it is not already enabled, so a repeated ON does
                    // not register a second time.
                    case NfcAdapter.STATE_OFF:
                        if (resumed) {
                            disableNfcForeground();
                        }
                        break;
                    case NfcAdapter.STATE_ON:
                        if (resumed && !nfcForegroundEnabled) {
                            enableNfcForeground();
                        }
                        break;
                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private void disableNfcForeground() {
        // nfcAdapter stays null when NFC was never initialised, which makes this a no-op.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
            nfcForegroundEnabled = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private void enableNfcForeground() {
        // setupNfcFilters runs here too, because initNfc skips it when the adapter is off at
        // startup and the filters are then built on the first enable.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            setupNfcFilters();
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, nfcIntentFilters, nfcTechLists);
            nfcForegroundEnabled = true;
        }
    }

    private class NfcStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra counts as STATE_OFF; if reading the extra throws, the
            // broadcast is ignored.
            if (isFinishing()) {
                return;
            }
            int state;
            try {
                state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
            } catch (Exception e) {
                return;
            }
            // Debounces state changes: any pending state message is dropped and the new one is
            // posted 200 ms later. For example, ON followed by OFF 100 ms apart handles only OFF.
            messageHandler.removeMessages(2);
            messageHandler.sendMessageDelayed(
                    messageHandler.obtainMessage(2, state, 0), 200);
        }
    }

    /**
     * Holds only the handler; each received intent is posted as message 1, so it is handled on the
     * handler's looper.
     */
    private static class IntentForwardReceiver extends IntentListener {
        private Handler handler;

        public IntentForwardReceiver(Handler handler) {
            this.handler = handler;
        }

        @Override
        protected void onIntentReceived(Intent intent) {
            handler.obtainMessage(1, intent).sendToTarget();
        }
    }

    /**
     * Created with no explicit looper, so messages run on the looper of the thread that builds the
     * activity, and each one goes to dispatchMessage.
     */
    private static class ActivityHandler extends Handler {

        private MGBaseFragmentActivity activity;

        public ActivityHandler(MGBaseFragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            activity.dispatchMessage(msg);
        }
    }

    private final ActivityHandler messageHandler = new ActivityHandler(this);

    /**
     * Creates one forwarder and reuses it, so every action registered here shares the same
     * listener and ends up in dispatchMessage.
     */
    protected final void registerAction(String action) {
        if (intentForwarder == null) {
            intentForwarder = new IntentForwardReceiver(messageHandler);
        }
        MGApp.registerIntentListener(intentForwarder, action);
    }

    /**
     * Registers with LocalBroadcastManager, so only broadcasts sent within this app's process
     * reach onNewIntentReceived.
     */
    public void registerActions(String... actions) {
        IntentFilter filter = new IntentFilter();
        actionReceiver = new ActivityBroadcastReceiver();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);
    }

    private class ActivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()) {
                return;
            }
            onNewIntentReceived(intent);
        }
    }

    /**
     * Returning true skips the empty-user login redirect in onCreate and, by default, the finish
     * filter.
     */
    protected boolean isNotFragmentHost() {
        return false;
    }

    protected Fragment createDefaultFragment() {
        return null;
    }

    protected void handleIntent(Intent intent) {
    }

    protected final String getCurrentUserId() {
        return UserInfo.getInstance().getUserId();
    }

    /**
     * Tag intents come back to NfcStart with FLAG_ACTIVITY_SINGLE_TOP, using request code 0 and no
     * PendingIntent flags.
     */
    protected PendingIntent createNfcPendingIntent() {
        return PendingIntent.getActivity(this, 0,
                new Intent(this, NfcStart.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // The power key is not passed on
        if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    public boolean isForeground() {
        return resumed;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * By default, only fragment hosts listen for the shared finish action.
     */
    protected boolean needsFinishFilter() {
        return !isNotFragmentHost();
    }

    @Override
    public Resources getResources() {
        // Every resource lookup in this activity, including the NFC flag in onCreate, goes through
        // adjustResources.
        return MGApp.getInstance().adjustResources(super.getResources());
    }

    protected boolean needsActivityFilter() {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void recreateActivity() {
        recreate();
    }

    /**
     * Clears the forwarder so a later registerAction builds a new one; a second call does nothing.
     */
    protected final void unregisterAction() {
        if (intentForwarder != null) {
            MGApp.unregisterIntentListener(intentForwarder);
            intentForwarder = null;
        }
    }

    protected void beforeCreate() {

    }


    @Override
    public void onBackPressed() {
        try {
            // An IllegalStateException from the default back handling is logged with the class
            // name instead of crashing the activity.
            super.onBackPressed();
        } catch (IllegalStateException e) {
            FileLogger.errorWithThrowable("MGBaseFragmentActivity"
                    , String.format("%s onBackPressed error", getClass().getName())
                    , e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate but before the status bar, login check, receivers and fragment
        // are set up.
        beforeCreate();

        // Only the presence of the extra matters, whatever its value.
        if (!getIntent().hasExtra("status_bar_not_transparent")) {
            UIAction.setStatusBarColor(getWindow(), 0);
        }

        MGApp.getInstance().ensureCoreServiceBound();
        // The return skips all receiver registration, so onDestroy finds the receivers null and
        // does not unregister them.
        if (!isNotFragmentHost() && MGBaseActivity.isUserInfoEmpty(this)) {
            MGBaseActivity.backToLogin(this, true);
            finish();
            return;
        }

        // The filter is built only if at least one action is needed. The per-class action joins
        // the shared action and the class name with a colon, for example
        // "cn.soldalix.classtree.action.FINISH_ACTIVITIES:a.b.Home" for class a.b.Home.
        IntentFilter intentFilter = null;
        if (needsFinishFilter()) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("cn.soldalix.classtree.action.FINISH_ACTIVITIES");
        }
        if (needsActivityFilter()) {
            if (intentFilter == null) {
                intentFilter = new IntentFilter();
            }
            intentFilter.addAction(String.format("%s:%s", "cn.soldalix.classtree.action.FINISH_ACTIVITIES", getClass().getName()));
        }
        if (intentFilter != null) {
            finishReceiver = new MGBaseActivity.FinishBroadcastReceiver(this);
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver, intentFilter);
        }

        registerAction("cn.soldalix.classtree.action.KICK_OUT");

        Fragment fragment = null;
        // The annotation is read from the runtime subclass. If it is absent, or the intent yields
        // no fragment, createDefaultFragment is used. If both give null, no content view is set
        // here and the subclass must set its own.
        UseFragment useFragment = getClass().getAnnotation(UseFragment.class);
        if (useFragment != null) {
            Class<? extends Fragment> fragmentClass = useFragment.value();
            fragment = getFragmentFromIntent(fragmentClass, getIntent());
        }

        if (fragment == null) {
            fragment = createDefaultFragment();
        }
        if (fragment != null) {
            setContentView(R.layout.content_frame);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commit();
        }

        inDualPanel = getIntent().getBooleanExtra("in_dual_panel", false);
        userId = MGApp.getInstance().updateLanguage();

        // NFC is set up only when the resource flag is true and the API level is at least
        // GINGERBREAD_MR1.
        if (getResources().getBoolean(R.bool.nfc_start_enabled)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                initNfc();
            }
        }
    }

    /**
     * Stops a repeated ON state from registering foreground dispatch a second time.
     */
    private boolean nfcForegroundEnabled;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private void initNfc() {
        // If the static lookup returns null, it retries through the NfcManager system service
        // before giving up.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
            if (nfcManager == null) {
                FileLogger.warn("NFC", "nfc service not found");
                return;
            }
            nfcAdapter = nfcManager.getDefaultAdapter();
        }
        if (nfcAdapter == null) {
            FileLogger.warn("NFC", String.format("initNfc failed, NfcManager==null: %s, NfcAdapter==null:%s"
                    , ((NfcManager) getSystemService(Context.NFC_SERVICE)) == null, nfcAdapter == null));
            return;
        }

        // The adapter-state broadcast exists only from JELLY_BEAN_MR2, and only senders holding
        // the NFC permission can reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            nfcStateReceiver = new NfcStateReceiver();
            registerReceiver(nfcStateReceiver,
                    new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED),
                    Manifest.permission.NFC, null);
        }

        // While the adapter is off, the filters are left unbuilt and the state is logged;
        // enableNfcForeground builds them once the adapter is on.
        if (nfcAdapter.isEnabled()) {
            setupNfcFilters();
        } else {
            FileLogger.warn("NFC", String.format("initNfc failed, NfcManager==null: %s, NfcAdapter==null:%s"
                    , ((NfcManager) getSystemService(Context.NFC_SERVICE)) == null, nfcAdapter == null));
        }
    }

    /**
     * The filter matches TECH_DISCOVERED for any MIME type, and the tech list limits dispatch to
     * NfcA tags.
     */
    private void setupNfcFilters() {
        if (nfcPendingIntent != null) {
            return;
        }
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // will not happen
        }
        nfcIntentFilters = new IntentFilter[]{filter};
        nfcPendingIntent = createNfcPendingIntent();
        nfcTechLists =
                new String[][]{
                        new String[]{NfcA.class.getName()},};
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each receiver is unregistered only if it was registered, then nulled, so an early finish
        // in onCreate leaves nothing to release.
        unregisterAction();
        if (finishReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }

        if (nfcStateReceiver != null) {
            unregisterReceiver(nfcStateReceiver);
            nfcStateReceiver = null;
        }

        if (actionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared before disabling dispatch, so a state message arriving after pause cannot
        // re-enable it.
        resumed = false;
        MGApp.getInstance().onActivityStarted(this);
        try {
            disableNfcForeground();
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MGBaseFragmentActivity", "disableForegroundDispatch error", e);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Recreating is deferred to onResume by setting the flag; it is skipped below HONEYCOMB
        // and in dual-panel mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !inDualPanel) {
            if (MGApp.getInstance().isLanguageDifferent(userId)) {
                needsRecreate = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
        MGApp.getInstance().onActivityPaused(this);
        // The mask is shown again on every resume for the current user id.
        MaskManager.getInstance().showMask(this, getCurrentUserId());
        // When recreating, NFC is not enabled here; the recreated instance enables it in its own
        // onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && needsRecreate) {
            needsRecreate = false;
            recreateActivity();
        } else {
            enableNfcForeground();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // True between onStart and onStop, and reported by isStarted.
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
