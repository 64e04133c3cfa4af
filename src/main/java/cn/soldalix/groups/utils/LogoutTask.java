package cn.soldalix.groups.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * What a logout does when it has finished (see LogoutRunnable): whether to go to login, with which
 * intent, whether to finish the open activities, and whom to tell.
 */
public class LogoutTask {

    /** The application context. */
    public final Context context;
    /** The screen the logout was started from. */
    public final Activity activity;
    /** The login intent, or null for the app's default. */
    public final Intent intent;
    public final boolean goToLogin;
    public final boolean finishActivities;
    public final Utility.LogoutCallback callback;

    public LogoutTask(Context context, Activity activity, Intent intent, boolean goToLogin,
                      boolean finishActivities, Utility.LogoutCallback callback) {
        this.context = context;
        this.activity = activity;
        this.intent = intent;
        this.goToLogin = goToLogin;
        this.finishActivities = finishActivities;
        this.callback = callback;
    }
}
