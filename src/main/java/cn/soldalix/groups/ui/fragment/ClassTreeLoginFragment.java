/*
 * A login screen that switches between SMS-code login and password login and links to an online
 * support page. Once the activity exists, it simulates a click on the code tab, which sets up code
 * mode as the starting state, and then marks the agreement as checked. The forget_pwd TextView
 * serves both modes: in code mode it holds the agreement and privacy text with clickable spans but
 * is hidden, and in password mode it shows the forgot-password link. The views are found in
 * onViewCreated, which runs before onActivityCreated uses them. Choosing the option with id 1 from
 * the server picker dials the support number.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.LinkMovementMethod;
import cn.soldalix.groups.utils.SystemIntents;

@FragmentName("ClassTreeLoginFragment")
public class ClassTreeLoginFragment extends LoginFragment implements OptionPicker.OnOptionSelectedListener {

    private TextView loginWithPwdView;
    private TextView loginWithCodeView;
    private TextView forgetPwdView;

    /**
     * Dismissed in onDestroy if it is still showing, so the dialog window is not left attached to
     * a finished activity.
     */
    private OptionPicker serverDialog;

    public static ClassTreeLoginFragment newInstance() {
        return new ClassTreeLoginFragment();
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem selected) {
        if (picker == serverDialog) {
            // Option id 1 dials the support number from resources; any other choice is ignored.
            if (selected.getId() == 1) {
                SystemIntents.dial(getActivity(), getString(R.string.online_server_phone));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // performClick sends the click through onClick's code branch, so code mode is the starting
        // state and is set up in one place.
        loginWithCodeView.performClick();
        agreementChecked = true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_with_code) {
            setLoginMode(true);
            loginWithCodeView.setSelected(true);
            loginWithPwdView.setSelected(false);
            // LinkMovementMethod is what lets the ClickableSpans below receive touches.
            forgetPwdView.setMovementMethod(LinkMovementMethod.getInstance());
            String fmt = getString(R.string.class_tree_agreement_fmt);
            SpannableString spannable = new SpannableString(fmt);
            ClickableSpan networkCs = new ClickableSpan() {

                @Override
                public void onClick(@NonNull View widget) {
                    startActivity(ViewWebPage.newIntent(getActivity(),
                            getString(R.string.user_agreenment),
                            "https://www.school-app.example/m/agreement.html"));
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.link_text));
                    ds.setUnderlineText(false);
                }
            };
            // The spans use fixed character offsets: 7 up to 13 is the agreement link and 13 to
            // the end is the privacy link. For a 20-character string, the links cover characters
            // 7–12 and 13–19. A resource string shorter than 13 characters makes setSpan throw.
            spannable.setSpan(networkCs, 7, 13, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ClickableSpan privCs = new ClickableSpan() {

                @Override
                public void onClick(@NonNull View widget) {
                    startActivity(ViewWebPage.newIntent(getActivity(),
                            getString(R.string.helper_privacy_policy),
                            ApiUrls.getPrivacyUrl()));
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.link_text));
                    ds.setUnderlineText(false);
                }
            };

            spannable.setSpan(privCs, 13, fmt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            forgetPwdView.setText(spannable);
            // Clearing the listener stops taps from reaching the forget_pwd branch. INVISIBLE
            // hides the text but keeps its space in the layout.
            forgetPwdView.setOnClickListener(null);
            forgetPwdView.setVisibility(View.INVISIBLE);
            // The button reads OK in code mode and the login label in password mode.
            loginButton.setText(R.string.ok);

        } else if (id == R.id.login_with_pwd) {
            setLoginMode(false);
            loginWithCodeView.setSelected(false);
            loginWithPwdView.setSelected(true);
            // In password mode taps go back to onClick, where the forget_pwd branch hands them to
            // the base class.
            forgetPwdView.setOnClickListener(this);
            forgetPwdView.setText(R.string.login_act_forget_pwd);
            forgetPwdView.setVisibility(View.VISIBLE);
            loginButton.setText(R.string.login_act_login);

        } else if (id == R.id.online_server) {
            String url;
            // The flags are checked in order, so the group feature wins over the special account,
            // which wins over chat. With no flag set, the plain visitor path is used.
            if (CommCheck.isGroupFeatureOn()) {
                url = "/weixin/cmcc.html#/visitorIM";
            } else if (CommCheck.isSpecialAccount()) {
                url = "/weixin/classTrees.html#/visitorIM";
            } else if (CommCheck.isChatFeatureOn()) {
                url = "/weixin/lydz.html#/visitorIM";
            } else {
                url = "/#/visitorIM";
            }
            // The relative path is expanded into a full URL by ApiUrls.buildUrl before the web
            // page opens.
            url = ApiUrls.buildUrl(url);
            startActivity(ViewWebPage.newIntent(getActivity(),
                    getString(R.string.class_tree_online_server), url));
        } else if (id == R.id.forget_pwd) {
            // In code mode, forgot-password taps are ignored.
            if (smsLoginMode) {
                return;
            }
            super.onClick(v);

        } else {
            super.onClick(v);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OptionPicker d = serverDialog;
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.tree_login;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loginWithCodeView = (TextView) view.findViewById(R.id.login_with_code);
        loginWithPwdView = (TextView) view.findViewById(R.id.login_with_pwd);
        loginWithPwdView.setOnClickListener(this);

        View title = view.findViewById(R.id.title);
        // Clicks on the title view fall through to the base class's onClick.
        title.setOnClickListener(this);
        View server = view.findViewById(R.id.online_server);
        server.setOnClickListener(this);

        forgetPwdView = (TextView) view.findViewById(R.id.forget_pwd);
    }
}
