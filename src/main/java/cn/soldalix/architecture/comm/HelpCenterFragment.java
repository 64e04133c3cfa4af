/*
 * Help center screen listing four tappable rows. The user agreement, privacy policy and FAQ rows
 * each open a web page activity, and the account-unregister row shows an informational dialog with
 * a single OK button. onViewCreated registers this fragment as the click listener of every row,
 * and onClick dispatches on the view id, passing unknown ids to the base class.
 */
package cn.soldalix.architecture.comm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.BaseAlertDialog;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.UIAction;

/**
 * 帮助中心
 *
 */
@FragmentName("HelpCenterFragment")
public class HelpCenterFragment extends TitleBarFragment {
    @Override
    protected int popFragment() {
        return R.layout.help_center_layout;
    }
    public static Intent createIntent(Context context) {
        return NormalActivityIntents.createIntent(context, HelpCenterFragment.class);
    }
    /**
     * Built on first use and kept for the fragment's life, so repeated taps reuse one dialog.
     */
    private BaseAlertDialog unregistDialog;
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this,R.string.help_center);

        UIAction.bindRightAlignedClickItem(view, R.id.user_agreement, R.string.user_agreenment, this);
        UIAction.bindRightAlignedClickItem(view, R.id.user_privacy_policy, R.string.helper_privacy_policy, this);
        UIAction.bindRightAlignedClickItem(view, R.id.fnq, R.string.fnq, this);
        UIAction.bindRightAlignedClickItem(view, R.id.account_unregist, R.string.account_unregist, this);
        // The unregister row gets the background variant without a divider while keeping its
        // padding.
        UIAction.setBackgroundKeepPadding(view.findViewById(R.id.account_unregist), R.drawable.bg_pref_item_none_divider);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.user_agreement) {
            startActivity(ViewWebPage.newIntent(getActivity(), getString(R.string.user_agreenment), "https://www.campus-portal.example/m/agreement.html"));
        } else if (v.getId() == R.id.fnq) {
            startActivity(ViewWebPage.newIntent(getActivity(), getString(R.string.fnq), "https://www.campus-portal.example/m/faq.html"));
        } else if (v.getId() == R.id.user_privacy_policy) {
            // Unlike the two fixed addresses above, the privacy URL is taken from ApiUrls at click
            // time.
            startActivity(ViewWebPage.newIntent(getActivity(), getString(R.string.helper_privacy_policy), ApiUrls.getPrivacyUrl()));
        } else if (v.getId() == R.id.account_unregist) {
            if (unregistDialog == null) {
                unregistDialog = UIAction.createCommonDialog(getActivity());
                unregistDialog.setMaxProgress(R.string.account_unregist_fmt);
                unregistDialog.setMessageResId(Gravity.CENTER);
                unregistDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The positive button only dismisses the dialog; this screen sends no
                        // unregister request.
                        unregistDialog.dismiss();
                    }
                });
            }
            unregistDialog.show();
        } else {
            super.onClick(v);
        }
    }



}
