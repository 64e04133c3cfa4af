/*
 * Password step with a masked password field and a masked confirmation field. Tapping OK checks
 * that the trimmed password is non-empty and passes Utility.checkPasswordValid, then that the
 * confirmation is non-empty and equal. A toast is shown for the empty and mismatch cases, and
 * submitPassword is called only when every check passes. Subclasses supply the step title through
 * getStepTitle and the submission through submitPassword.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ClearableEditView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("InputPwdFragment")
public class InputPwdFragment extends BaseFragment implements View.OnClickListener {

    protected EditText pwdEdit;
    protected EditText confirmEdit;
    /**
     * Makes the password field take focus only on the first onResume, not each time the screen
     * comes back.
     */
    private boolean mFocusRequested;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.input_pwd, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        TextView pageTitleText = (TextView) view.findViewById(R.id.title_text);
        pageTitleText.setText(R.string.register_input_mobile_title);
        //修改标题
        TextView pageTitleText_1 = (TextView) view.findViewById(R.id.title_text_1);
        pageTitleText_1.setText(getStepTitle());

        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        ClearableEditView editView = (ClearableEditView) view.findViewById(R.id.pwd);
        pwdEdit = (EditText) editView.findViewById(R.id.text);
        pwdEdit.setHint(R.string.register_input_pwd_hint_pwd);
        pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        UIAction.setBackgroundKeepPadding(editView, R.drawable.bg_input_line_divider);

        editView = (ClearableEditView) view.findViewById(R.id.confirm_pwd);
        confirmEdit = (EditText) editView.findViewById(R.id.text);
        confirmEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmEdit.setHint(R.string.register_input_pwd_hint_confirm_pwd);
        UIAction.setBackgroundKeepPadding(editView, R.drawable.bg_input_line_divider_none);
    }

    protected String getStepTitle() {
        return getString(R.string.register_input_mobile_title_step_3);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            Activity activity = getActivity();
            activity.onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // Guards against a click arriving before onViewCreated has set both fields.
            if (pwdEdit == null || confirmEdit == null) {
                return;
            }
            // Both values are trimmed before any check, so " abc " and "abc" count as equal.
            String pwd = pwdEdit.getText().toString().trim();
            if (StringUtils.isEmpty(pwd)) {
                showShortToast(R.string.register_input_pwd_hint_pwd);
                return;
            }
            // Stops here when the check fails, without a toast from this method.
            if (!Utility.checkPasswordValid(pwd, this)) {
                return;
            }
            String confirm = confirmEdit.getText().toString().trim();
            if (StringUtils.isEmpty(confirm)) {
                showShortToast(R.string.register_input_pwd_hint_confirm_pwd);
                return;
            } else if (!pwd.equals(confirm)) {
                showShortToast(R.string.register_input_pwd_err_not_equals);
                return;
            }
            submitPassword(pwd);
        }
    }

    // Subclasses submit the password
    protected void submitPassword(String password) {
        throw null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mFocusRequested) {
            mFocusRequested = true;
            pwdEdit.requestFocus();
        }
    }
}
