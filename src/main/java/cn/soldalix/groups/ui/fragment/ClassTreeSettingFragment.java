/*
 * Reuses SettingsFragment with its own layout, hides some inherited rows, and adds an about entry,
 * a review entry and a nested settings entry. The boolean argument display_type decides whether
 * the footer or the header block is shown, and the setting item reopens this same screen with that
 * flag set to true. The review entry shows one dialog, built on first use; its buttons open either
 * the app's store page or a chat with a staff contact. fetchSettings runs on every resume.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.ui.Chat;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

/**
 * 设置
 */
@FragmentName("ClassTreeSettingFragment")
public class ClassTreeSettingFragment extends SettingsFragment {

    private View headerView;
    /**
     * Filled from display_type. True shows the footer and hides the header; false shows the
     * header, hides the footer and also hides the left title button.
     */
    @SimpleAutowire("display_type")
    boolean isShowFooter;
    /**
     * Built on the first review click and reused afterwards, so its button listeners are attached
     * only once.
     */
    private MessageDialog dialog;
    private View footerView;

    /**
     * The flag is injected into the intent and read back into isShowFooter.
     */
    public static Intent newIntent(Context context,boolean isSwListView) {
        Intent i = TitleBarFragment.newNormalIntent(context, ClassTreeSettingFragment.class);
        ArgumentInjector.injectIntent(i, ClassTreeSettingFragment.class,isSwListView);
        return i;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.class_tree_settings;
    }

    @Override
    protected void updateUserBaseInfo(UserBaseInfoResp.UserBaseData userBaseData) {
        super.updateUserBaseInfo(userBaseData);
        // Runs after the base update, so the user-state row stays hidden even if the base class
        // shows it.
        userStateLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        Intent intent;

        if (viewId == R.id.about_class_tree) {  // 关于班级圈
            intent = ViewWebPage.newIntent(getActivity(), getString(R.string.about_class_tree),
                     "http://about.example/");
        } else if (viewId == R.id.review_class_tree) {
            clearAllData();
            return;
        } else if (viewId == R.id.setting_item) {
            // Opens another instance of this screen with isShowFooter set to true.
            intent = newIntent(getActivity(),true);
        } else {
            // Other ids go to the base handler and return early, so startActivity runs only when
            // this method has built an intent.
            super.onClick(view);
            return;
        }
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, not once at view creation, so settings are fetched again after
        // returning from another screen.
        fetchSettings();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.group_manger_layout).setVisibility(View.GONE);
        // These two rows get a background without a divider, and their padding is kept.
        UIAction.setBackgroundKeepPadding(view.findViewById(R.id.time_locker_item), R.drawable.bg_pref_item_none_divider);
        UIAction.setBackgroundKeepPadding(view.findViewById(R.id.qq_account_layout), R.drawable.bg_pref_item_none_divider);

        UIAction.bindRightAlignedClickItem(view, R.id.about_class_tree, R.string.about_class_tree, this);
        UIAction.bindRightAlignedClickItem(view, R.id.review_class_tree, R.string.review_class_tree, this);

        headerView = view.findViewById(R.id.header);
        footerView = view.findViewById(R.id.footer);
        view.findViewById(R.id.setting_item).setOnClickListener(this);

        if (isShowFooter) {
            footerView.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.title_left_img_btn).setVisibility(View.GONE);
            headerView.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.GONE);
        }
    }


    /**
     * Shows the review dialog. It is built only when the field is still null, and a click while it
     * is already showing is ignored.
     */
    private void clearAllData() {
        if (dialog == null) {
            dialog = UIAction.createCommonDialog(getActivity());
            dialog.setMaxProgress(R.string.review_class_tree);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.application_evaluation_good),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // Market URI for this app's package. If no app can handle it,
                                // startActivity throws and the catch shows the not-installed toast
                                // instead of letting the exception escape.
                                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(marketIntent);
                            } catch (Exception e) {
                                showShortToast(R.string.un_install_application);
                                e.printStackTrace();
                            }

                        }
                    });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.application_evaluation_tweet),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Looks up member "0" for the current user. Without a record, chat
                            // opens with "0", the contact_stuff name and a fixed avatar value.
                            // With a record, its OId is used, and an empty name or avatar falls
                            // back to those same defaults.
                            ContentQueries.MemberRecord service = ContentQueries.MemberRecord
                                    .findMember(getActivity(), getCurrentUserId(), "0");
                            Intent intent = null;
                            if (service == null) {
                                intent = Chat.newIntent(getActivity(), "0", "1",
                                        getString(R.string.contact_stuff), "f0dbvdof0rnrbhjffb23qif6", null, null, true);
                            } else {
                                intent = Chat.newIntent(getActivity(), service.getOId(), "1",
                                        StringUtils.isEmpty(service.getName())
                                                ? getString(R.string.contact_stuff) : service.getName(),
                                        StringUtils.isEmpty(service.getAvatar())
                                                ? "f0dbvdof0rnrbhjffb23qif6" : service.getAvatar(), null, null, true);
                            }
                            Chat.putFlag(intent, true);
                            startActivity(intent);
                        }
                    });
        }
        if (dialog.isShowing()) {
            return;
        }
        dialog.show();
    }
}
