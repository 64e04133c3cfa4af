/*
 * Shows a password dialog that ends the user's active time lock. onCreate builds the dialog, sets
 * the text field to masked password input, closes if no lock record is stored, and wires the
 * button. onClick sends the typed password to UserManager.checkPassword, and the answer comes back
 * through onResponse. A response with request id 45 and code 1 clears the lock the way
 * TimeLockConfirm does on its timeout. Any other result for that request shows a toast and leaves
 * the dialog open for another try.
 */
package cn.soldalix.groups.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.services.TimeLockJobServer;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.TimeRecord;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtil;

import java.io.UnsupportedEncodingException;

public class TimeUnLockConfirm extends MGBaseFragmentActivity implements View.OnClickListener, Response.ResponseListener {

    /**
     * Bound in onCreate. onClick reads it, and the click listener is only attached after it is
     * bound.
     */
    private EditText mPasswordInput;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.negative:
                String password = mPasswordInput.getText().toString();
                // Empty input shows a hint toast and sends no request.
                if (StringUtil.isEmpty(password)) {
                    showShortToast(R.string.register_input_pwd_hint_pwd);
                    return;
                }
                try {
                    // The check runs asynchronously and its result arrives in onResponse. If the
                    // encoding exception is thrown, it is only printed, no request is made and the
                    // user sees nothing.
                    new UserManager(getApplicationContext())
                            .checkPassword(getCurrentUserId(), password, new WeakRefResponseListener(this));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            FrameLayout rootLayout = new FrameLayout(this);

            LayoutInflater.from(this).inflate(R.layout.time_locker_unlock_dialog, rootLayout, true);

            View view = rootLayout.findViewById(R.id.dialog_layout);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLayoutParams.topMargin = marginLayoutParams.bottomMargin = KeyboardUtils.dp2px(this, 40.0F);

            setContentView(rootLayout);
            mPasswordInput = (EditText) findViewById(R.id.text);
            // Combining the text class with the password variation masks the typed characters.
            mPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mPasswordInput.setHint(R.string.time_locker_login_pwd);

            TimeRecord timeRecord = UserPrefsCache.loadUserTimeLocker(getApplicationContext(), getCurrentUserId());
            // The record only decides whether the dialog is shown; its values are not used here.
            if (timeRecord == null) {
                finish();
                return;
            }

            Button positiveButton = (Button) findViewById(R.id.negative);
            positiveButton.setTextColor(getResources().getColorStateList(R.color.mg_alert_dialog_normal_btn_text));
            positiveButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_left);
            positiveButton.setText(getString(R.string.time_locker_confirm_un_button));
            positiveButton.setOnClickListener(this);
        } else {
            finish();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Responses to other request ids are ignored.
        if (requestId == 45) {
            BaseResp resp = (BaseResp) response.getData();
            // Code 1 is the only success. If the response data is null, the code falls through to
            // the failure toast.
            if (resp != null && resp.getCode() == 1) {
                stopService(new Intent(this, TimeLockJobServer.class));
                UserPrefsCache.saveUserTimeLocker(getApplicationContext(), getCurrentUserId(), "");
                finish();
                return;
            }

            // The generic failure text is used when there is no response body or its message is
            // empty; otherwise the server's message is shown.
            String message = getString(R.string.action_failed);
            if (resp != null && !StringUtil.isEmpty(resp.getMsg())) {
                message = resp.getMsg();
            }
            showShortToast(message);
        }
    }
}
