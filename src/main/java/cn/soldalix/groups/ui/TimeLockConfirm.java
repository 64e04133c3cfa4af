/*
 * Shows a confirmation dialog for the user's active time lock, with the lock's user time and auto
 * time in its tip, and clears the lock by itself when a timer runs out. onCreate loads the lock
 * record from UserPrefsCache, fills the text, wires the single button and posts message 1 to
 * mTimeoutHandler. handleMessage treats that message as the timeout: it stops TimeLockJobServer,
 * stores an empty locker value and closes. Pressing the button opens TimeUnLockConfirm and removes
 * the pending message, so the timer can't clear the lock once the user is on the password screen.
 */
package cn.soldalix.groups.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.services.TimeLockJobServer;
import cn.soldalix.groups.logic.transport.data.TimeRecord;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.utils.KeyboardUtils;

public class TimeLockConfirm extends MGBaseFragmentActivity implements View.OnClickListener, Handler.Callback {

    /**
     * Uses this activity as its Callback. It is created only at the end of onCreate, after the
     * record check and after the button listener is set.
     */
    private Handler mTimeoutHandler;

    @Override
    @SuppressWarnings("unchecked")
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                // Clearing the lock takes three steps: stop the job service, save "" as this
                // user's locker entry, then close. TimeUnLockConfirm clears a lock with the same
                // steps after a correct password.
                stopService(new Intent(this, TimeLockJobServer.class));
                UserPrefsCache.saveUserTimeLocker(getApplicationContext(), getCurrentUserId(), "");
                finish();
                // False lets the Handler fall through to its own handleMessage, which does nothing
                // for a plain Handler, so the result has no further effect.
                return false;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.negative:
                startActivity(new Intent(this, TimeUnLockConfirm.class));
                // Cancels the queued timeout so this closing dialog does not clear the lock later.
                mTimeoutHandler.removeMessages(1);
                finish();
                break;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance finishes at once instead of rebuilding the dialog, so the timeout
        // is armed only by the first creation.
        if (savedInstanceState == null) {
            FrameLayout rootLayout = new FrameLayout(this);

            // Inflating into a new FrameLayout with attach true gives the dialog root FrameLayout
            // params, which are MarginLayoutParams and make the cast below hold.
            LayoutInflater.from(this).inflate(R.layout.time_locker_dialog, rootLayout, true);

            View view = rootLayout.findViewById(R.id.dialog_layout);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Sets a 40dp top and bottom margin, converted to pixels for the screen density.
            marginLayoutParams.topMargin = marginLayoutParams.bottomMargin = KeyboardUtils.dp2px(this, 40.0F);
            setContentView(rootLayout);

            TextView content = (TextView) findViewById(R.id.content);
            TimeRecord timeRecord = UserPrefsCache.loadUserTimeLocker(getApplicationContext(), getCurrentUserId());
            // With no stored lock record there is nothing to confirm, so the dialog closes before
            // the button or the timer are set up.
            if (timeRecord == null) {
                finish();
                return;
            }

            int userTime = timeRecord.getUserTime();
            int autoTime = timeRecord.getAutoTime();

            content.setText(getString(R.string.time_locker_confirm_tip, userTime, autoTime));

            Button positiveButton = (Button) findViewById(R.id.negative);
            positiveButton.setTextColor(getResources().getColorStateList(R.color.mg_alert_dialog_normal_btn_text));
            positiveButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_left);
            positiveButton.setText(getString(R.string.time_locker_confirm_button));
            positiveButton.setOnClickListener(this);

            // unlock automatically 3 seconds before the lock time (in minutes) runs out
            mTimeoutHandler = new Handler(this);
            // Delay in milliseconds, computed in int. For example, autoTime 5 gives 5 * 60 * 1000
            // - 3000 = 297000 ms.
            mTimeoutHandler.sendEmptyMessageDelayed(1, autoTime * 60 * 1000 - 3000);
        } else {
            finish();
        }
    }
}
