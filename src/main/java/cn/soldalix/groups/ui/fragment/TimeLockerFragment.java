/*
 * Edits the current user's time lock settings: an on/off switch and two durations picked from
 * string arrays, seeded from UserPrefsCache when a saved record exists. Changes stay in memory
 * until a password check passes. The title bar's right button opens a password dialog, whose
 * button sends the password through UserManager.checkPassword. A response with request id
 * REQUEST_UNLOCK_PASSWORD and code 1 writes a TimeRecord as JSON, finishes the screen and restarts
 * TimeLockJobServer.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.services.TimeLockJobServer;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.TimeRecord;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.io.UnsupportedEncodingException;
import java.util.Date;

@FragmentName("TimeLockerFragment")
public class TimeLockerFragment extends TitleBarFragment implements OptionPicker.OnOptionSelectedListener {

    private CheckBox mSwitchBox;
    private TextView userTimeText;
    private TextView autoTimeText;
    private OptionPicker mTimePicker;
    /**
     * These defaults stay in effect when no saved record exists: lock off and both durations 60.
     */
    private boolean lockEnabled = false;
    /**
     * Which duration the open picker edits: true for userTimeMinutes, false for autoTimeMinutes;
     * set when a picker opens and read in onOptionSelected.
     */
    private boolean userTimeMode;
    private int userTimeMinutes = 60;
    private int autoTimeMinutes = 60;
    /**
     * Created once by showUnlockDialog and reused; onDestroyView dismisses it and drops the
     * reference, so a later view builds a fresh one.
     */
    private Dialog mUnlockDialog;
    /**
     * Assigned only when the unlock dialog is built; submitUnlockPassword reads it and is reached
     * only from that dialog's button.
     */
    private EditText mPasswordInput;

    public static Intent newIntent(Context context) {
        return newNormalIntent(context, TimeLockerFragment.class);
    }

    @Override
    protected int popFragment() {
        return R.layout.time_locker_setting;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView sectionTitle = (TextView) view.findViewById(R.id.section_title);
        sectionTitle.setText(R.string.time_locker_tip);
        UIAction.setTitleRes(this, R.string.time_locker);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        View switchItem = view.findViewById(R.id.time_locker_switch_item);
        TextView key = (TextView) switchItem.findViewById(R.id.key);
        key.setText(R.string.time_locker);
        switchItem.setOnClickListener(this);
        // findViewById on a view with that view's own id returns the view itself, so this finds
        // the checkbox inside the switch row.
        mSwitchBox = (CheckBox) switchItem.findViewById(R.id.time_locker_switch_item).findViewById(R.id.chk_is_work_on);
        // The checkbox ignores taps, so a click on the row in onClick is the only toggle and keeps
        // lockEnabled and the box in step.
        mSwitchBox.setClickable(false);
        mSwitchBox.setChecked(lockEnabled);

        UIAction.bindRightAlignedClickItem(view, R.id.time_locker_user_time_item, R.string.time_locker_user_time_tip, this);
        // Both rows show the default-time string until onActivityCreated finds a saved record.
        userTimeText = UIAction.setItemValue(view.findViewById(R.id.time_locker_user_time_item), R.string.time_locker_default_time);

        UIAction.bindRightAlignedClickItem(view, R.id.time_locker_time_item, R.string.time_locker_auto_tip, this);
        autoTimeText = UIAction.setItemValue(view.findViewById(R.id.time_locker_time_item), R.string.time_locker_default_time);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TimeRecord data = UserPrefsCache.loadUserTimeLocker(getActivity(), getCurrentUserId());
        // With no saved record the defaults stay and the rows keep the default-time text.
        if (data == null) {
            return;
        }
        lockEnabled = data.getCheck();
        userTimeMinutes = data.getUserTime();
        autoTimeMinutes = data.getAutoTime();

        mSwitchBox.setChecked(lockEnabled);

        userTimeText.setText(getString(R.string.time_locker_fmt, String.valueOf(userTimeMinutes)));
        autoTimeText.setText(getString(R.string.time_locker_fmt, String.valueOf(autoTimeMinutes)));

    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // R.id.negative is the unlock dialog's confirm button, which registers this fragment as
        // its listener; super.onClick still runs for every id.
        if (viewId == R.id.time_locker_switch_item) {
            lockEnabled = !lockEnabled;
            mSwitchBox.setChecked(lockEnabled);
        } else if (viewId == R.id.time_locker_time_item) {
            showTimePicker(false);
        } else if (viewId == R.id.time_locker_user_time_item) {
            showTimePicker(true);
        } else if (viewId == R.id.negative) {
            submitUnlockPassword();
        }
        super.onClick(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mTimePicker != null) {
            mTimePicker.dismiss();
            mTimePicker = null;
        }
        if (mUnlockDialog != null) {
            mUnlockDialog.dismiss();
            mUnlockDialog = null;
        }
    }

    private void showTimePicker(boolean user) {
        // Records the target before the picker opens, since onOptionSelected receives only the
        // chosen item.
        userTimeMode = user;
        mTimePicker = OptionPicker.create(getActivity());
        mTimePicker.setOnOptionSelectedListener(this);
        String[] timeStrings = getResources().getStringArray(R.array.time_locker);
        // The user-time picker lists R.array.time_locker_auto; the other one lists
        // R.array.time_locker.
        if (user) {
            timeStrings = getResources().getStringArray(R.array.time_locker_auto);
        }

        int index = 0;
        for (String time : timeStrings) {
            // Each option gets its index as id, a label built with time_locker_fmt and the raw
            // array string as value; onOptionSelected parses that value as an int, so an entry
            // "30" becomes 30 and every entry must be an integer string.
            mTimePicker.addOption(index++, getString(R.string.time_locker_fmt, time), time);
        }
        mTimePicker.show();
    }

    private void saveLockSettings() {
        TimeRecord data = new TimeRecord();
        data.setCheck(lockEnabled);
        data.setAutoTime(autoTimeMinutes);
        data.setCurrentTime(TimeFormatUtil.formatDateTimeMinuteDate(getActivity(), new Date()));
        data.setUserTime(userTimeMinutes);
        // Each save stamps the current time and resets the total time to 0.
        data.setTotalTime(0);

        // Stored as JSON under the current user; onActivityCreated reads it back through
        // loadUserTimeLocker.
        UserPrefsCache.saveUserTimeLocker(getActivity(), getCurrentUserId(),
                data.toJsonString());
        finishCurrent();

        // Stopping before starting ends any running instance, so the service starts again after
        // the new record is stored.
        Intent stopIntent = new Intent(getActivity(), TimeLockJobServer.class);
        getActivity().stopService(stopIntent);
        Intent startIntent = new Intent(getActivity(), TimeLockJobServer.class);
        getActivity().startService(startIntent);
    }

    @Override
    public void onOptionSelected(OptionPicker optionPicker, OptionPicker.OptionItem optionItem) {
        // Ignores any picker but the latest one, since showTimePicker replaces mTimePicker each
        // time it opens.
        if (optionPicker == mTimePicker) {
            int time = Integer.parseInt((String) optionItem.getValue());
            if (userTimeMode) {
                userTimeMinutes = time;
                userTimeText.setText(getString(R.string.time_locker_fmt, String.valueOf(time)));
            } else {
                autoTimeMinutes = time;
                autoTimeText.setText(getString(R.string.time_locker_fmt, String.valueOf(time)));
            }
        }
    }

    @Override
    public void onResponse(Response r) {
        // Only the password check response is handled here; every other request goes to the base
        // class.
        if (r.getRequestInfo().getRequestId() != REQUEST_UNLOCK_PASSWORD) {
            super.onResponse(r);
            return;
        }
        dismissProgress();
        Object data = r.getData();
        BaseResp resp = (BaseResp) data;
        // A missing body or any code other than 1 goes to handleError, leaving the dialog open and
        // the settings unsaved.
        if (resp == null || resp.getCode() != 1) {
            handleError(r);
            return;
        }
        if (mUnlockDialog != null && mUnlockDialog.isShowing()) {
            mUnlockDialog.dismiss();
        }

        // Settings are saved only here, after a successful password check.
        saveLockSettings();

    }

    private static final int REQUEST_UNLOCK_PASSWORD = 45;

    private void submitUnlockPassword() {
        String password = mPasswordInput.getText().toString();
        // An empty password shows a hint toast and sends nothing.
        if (StringUtils.isEmpty(password)) {
            showShortToast(R.string.register_input_pwd_hint_pwd);
            return;
        }

        try {
            showLoadingRes(R.string.submitting_data);
            // The progress shown above is dismissed in onResponse when a response with
            // REQUEST_UNLOCK_PASSWORD arrives.
            new UserManager(getAppContext())
                    .checkPassword(getCurrentUserId(), password, getWeakListener());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void showUnlockDialog() {
        // The dialog and its views are built once; later calls only show it again, so any typed
        // text stays.
        if (mUnlockDialog == null) {
            mUnlockDialog = new Dialog(getActivity());
            View root = LayoutInflater.from(getActivity()).inflate(R.layout.time_locker_unlock_dialog, null);
            mUnlockDialog.setContentView(root);

            mPasswordInput = (EditText) root.findViewById(R.id.text);
            mPasswordInput.setHint(R.string.time_locker_login_pwd);
            // The password variation masks the typed characters.
            mPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            Button negative = (Button) root.findViewById(R.id.negative);
            negative.setTextColor(getResources().getColorStateList(R.color.mg_alert_dialog_normal_btn_text));
            negative.setBackgroundResource(R.drawable.btn_mg_alert_dialog_left);
            negative.setText(getString(R.string.ok));
            // Clicks go to onClick, which sends R.id.negative to submitUnlockPassword.
            negative.setOnClickListener(this);
        }
        if (!mUnlockDialog.isShowing()) {
            mUnlockDialog.show();
        }
    }

    @Override
    protected void onRightImageClicked(View v, int titleBarId) {
        super.onRightImageClicked(v, titleBarId);
        // Both right title buttons open the password dialog instead of saving directly.
        showUnlockDialog();
    }

    @Override
    protected void onRightTextClicked(View v, int titleBarId) {
        super.onRightTextClicked(v, titleBarId);
        showUnlockDialog();
    }
}
