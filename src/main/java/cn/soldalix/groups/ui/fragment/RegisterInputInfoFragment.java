/*
 * Handles the first registration step. It collects a nickname, mobile and password, checks them
 * locally, and asks the server whether the mobile is free. If it is, it pushes
 * RegisterVerifyMobileFragment with the three values as arguments. submitInfo throttles taps and
 * stamps each account check with an incrementing counter. onResponse drops replies whose counter
 * is not the latest, so only the most recent check can move the flow on.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.LinkMovementMethod;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * 注册——填写个人信息
 */
@FragmentName("RegisterInputInfoFragment")
public class RegisterInputInfoFragment extends BaseFragment implements View.OnClickListener {

    private EditText nameEditText;
    private EditText mobileEditText;
    private EditText pwdEditText;
    /**
     * Id of the most recent account check. onResponse compares replies against it to drop stale
     * ones.
     */
    private int requestCounter;
    /**
     * Uptime of the last accepted submit tap, used for the 500 ms throttle.
     */
    private long lastSubmitTime;

    private void showVerifyMobileFragment() {
        Bundle data = new Bundle();
        // Values are trimmed the same way submitInfo trimmed them when it checked them.
        data.putString("name", nameEditText.getText().toString().trim());
        data.putString("mobile", mobileEditText.getText().toString().trim());
        data.putString("pwd", pwdEditText.getText().toString().trim());

        Fragment fragment = new RegisterVerifyMobileFragment();
        fragment.setArguments(data);
        // Adding rather than replacing, with a back-stack entry, leaves this form beneath so Back
        // returns to it.
        getFragmentManager().beginTransaction()
                .add(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    private synchronized void submitInfo() {
        long now = SystemClock.uptimeMillis();
        // Taps within 500 ms are dropped. For example, a tap at 1000 then one at 1300 ignores the
        // second. The stamp is set before validation, so even a tap that fails the checks starts a
        // new window.
        if (now - lastSubmitTime < 500) {
            return;
        }

        lastSubmitTime = now;

        String nickName = nameEditText.getText().toString().trim();
        // Input is trimmed first, so a whitespace-only value counts as empty.
        if (nickName.length() < 1) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.register_input_info_name));
            return;
        }

        String mobile = mobileEditText.getText().toString().trim();
        if (mobile.length() < 1) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.register_input_info_mobile));
            return;
        }

        String pwd = pwdEditText.getText().toString().trim();
        if (pwd.length() < 1) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.register_input_info_pwd));
            return;
        }

        // A false result stops here and no request is sent.
        if (!Utility.checkPasswordValid(pwd, this)) {
            return;
        }

        ensureHandler();
        showLoadingWithId(R.string.please_wait, false);
        // Pre-incrementing gives each check a new id. The reply for id 3 is ignored once id 4 has
        // been sent.
        int id = ++requestCounter;
        new UserManager(getActivity().getApplicationContext()).sendAccountCheck(mobile, id, new WeakRefResponseListener(this));

        KeyboardUtils.hideSoftInput(getActivity(), getView());
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.register_input_info, container, false);
    }

    @Override
    public void onResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped before any UI work.
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        switch (request.getRequestId()) {
            // Request id 9 is the account check. Any other id goes to the base class.
            case 9: {
                UserManager.GetVerifyCodeData requestData = (UserManager.GetVerifyCodeData) request.getData();
                // A stale reply is skipped without dismissing progress, because a newer check is
                // still pending.
                if (requestData.getCounter() != requestCounter) {
                    break;
                }
                BaseResp r = (BaseResp) response.getData();

                if (r != null) {
                    int code = r.getCode();
                    // Code 1 lets registration proceed. Code 21 shows a toast naming the mobile
                    // number that was checked.
                    if (code == 1) {
                        dismissProgress();
                        showVerifyMobileFragment();
                        return;
                    } else if (code == 21) {
                        dismissProgress();
                        showLongToast(getString(R.string.register_input_info_err_registered, requestData.getMobileNum()));
                        return;
                    }
                }
                // A null body or any other code falls through to the generic response message.
                dismissProgress();
                UIAction.showResponseMessage(null, getActivity(), response, 0);
                break;
            }
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_btn:
                submitInfo();
                break;
            case R.id.window:
                KeyboardUtils.hideSoftInput(getActivity(), getView());
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.register_input_mobile_title);
        UIAction.setRightTitleButton(view, R.string.register_input_mobile_act_next, this);

        View nameContainer = view.findViewById(R.id.name);
        TextView title = (TextView) nameContainer.findViewById(R.id.key);
        title.setText(R.string.register_input_info_name);
        nameEditText = (EditText) nameContainer.findViewById(R.id.value);
        nameEditText.setHint(R.string.register_input_info_hint_name);

        View mobileContainer = view.findViewById(R.id.mobile);
        title = (TextView) mobileContainer.findViewById(R.id.key);
        title.setText(R.string.register_input_info_mobile);
        mobileEditText = (EditText) mobileContainer.findViewById(R.id.value);
        mobileEditText.setHint(R.string.hint_should);
        mobileEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        Utility.setPhoneInputFilter(mobileEditText);

        View pwdContainer = view.findViewById(R.id.pwd);
        title = (TextView) pwdContainer.findViewById(R.id.key);
        title.setText(R.string.register_input_info_pwd);
        pwdEditText = (EditText) pwdContainer.findViewById(R.id.value);
        pwdEditText.setHint(R.string.hint_should);
        pwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        UIAction.setBackgroundKeepPadding(pwdContainer, R.drawable.bg_pref_item_divider_none_normal);

        TextView agreement = (TextView) view.findViewById(R.id.agreement);
        String agreementName = getString(R.string.register_input_info_agreement_name);
        String fullText = getString(R.string.register_input_info_agreement_fmt, agreementName);
        SpannableStringBuilder s = new SpannableStringBuilder(fullText);
        // The clickable span covers the first occurrence of the agreement name inside the
        // formatted sentence.
        int start = fullText.indexOf(agreementName);
        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = ViewWebPage.newIntent(getActivity(), getString(R.string.register_input_info_agreement_name), UrlHelper.ApiUrls.agreementUrl);
                ViewWebPage.putDisableLongClick(intent);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link styling but removes the underline.
                ds.setUnderlineText(false);
            }
        }, start, start + agreementName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        agreement.setText(s);
        agreement.setMovementMethod(LinkMovementMethod.getInstance());

        // Tapping the background hides the soft keyboard through onClick.
        view.findViewById(R.id.window).setOnClickListener(this);
    }
}
