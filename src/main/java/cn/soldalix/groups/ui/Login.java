/*
 * Login screen that first checks for root. On a rooted device a warning dialog either exits the
 * process or continues; otherwise setup continues at once in disableNfcForeground. That method
 * opens the main screen when an auto-login session exists and no user is pending, and otherwise
 * adds a login fragment and clears notifications. onStop warns with a toast when an app from
 * another package that is not a system app has come to the front.
 */
package cn.soldalix.groups.ui;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationManagerCompat;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.NotificationHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ClassTreeLoginFragment;
import cn.soldalix.groups.ui.fragment.LoginFragment;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.RootDetector;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 登录
 */
public class Login extends MGBaseFragmentActivity {

    public static Intent createNewTaskIntent(Context context) {
        // Adds new-task and clear-top on top of the extra set by createIntent; new-task lets a
        // non-activity context start it.
        return createIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, Login.class).putExtra("status_bar_not_transparent", true);
    }

    public static Intent createClearTopIntent(Context context) {
        // setFlags replaces any existing flags rather than adding to them, leaving clear-top as
        // the only flag. The extra from createIntent is kept.
        return createIntent(context).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    protected boolean isNotFragmentHost() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (RootDetector.isRooted()) {
            MessageDialog dialog = UIAction.createCommonDialog(this);
            dialog.setMaxProgress(R.string.root_hint);
            dialog.setTitle(R.string.warn_hint);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    disableNfcForeground();
                }
            });
            dialog.show();
            // Returning here postpones all setup until the dialog's positive button calls
            // disableNfcForeground. The negative button ends the process with System.exit.
            return;
        }

        disableNfcForeground();
    }

    private void disableNfcForeground() {
        // With a stored auto-login session and no pending user, the main screen is opened
        // directly and the login form is not set up.
        if (!UserInfo.getInstance().pending && ContentQueries.LoginAccount.hasAutoLoginSession(this)) {
            Intent intent = MGApp.getInstance().getMainIntent(this, true);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.content_frame);

        FragmentTransaction ft;

        LoginFragment f;
        // ClassTreeLoginFragment is used for special accounts; both branches add the chosen
        // fragment into content_frame.
        if (CommCheck.isSpecialAccount()) {
            ft = getSupportFragmentManager().beginTransaction();
            f = ClassTreeLoginFragment.newInstance();
        } else {
            ft = getSupportFragmentManager().beginTransaction();
            f = LoginFragment.newInstance();
        }
        ft.add(R.id.content_frame, f).commit();
        NotificationHelper.clearNotifications(this);
        // Beyond the helper's clearing, the notification with id 4101 is cancelled explicitly.
        NotificationManagerCompat.from(this).cancel(4101);
    }

    @Override
    protected boolean needsActivityFilter() {
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Only the front task's top activity is inspected; an empty result shows no toast.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
        if (Utility.isEmpty(runningTaskInfo)) {
            return;
        }

        ComponentName cn = runningTaskInfo.get(0).topActivity;
        String topName = cn.getPackageName();
        String name = getPackageName();
        // 自己置顶
        if (StringUtil.isSame(name, topName)) {
           return;
        }
        // 系统程序置顶
        if (!StringUtil.isSame(name, topName) && Utility.isSystemApp(this, topName)) {
            return;
        }
        // 其他情况需提示
        String alarmMessage = getString(R.string.alam_fmt, getString(R.string.app_name));
        showLongToast(alarmMessage);
    }
}
