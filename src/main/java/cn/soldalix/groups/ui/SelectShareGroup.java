/*
 * Receives content shared into the app and shows a group picker for it. onCreate sets a plain
 * content frame and adds a fragment built from the incoming intent's extras plus its action and
 * MIME type. When the user info is empty, it also shows a dialog that finishes the activity on OK
 * or on dismiss. Back finishes outright when there is no auto-login session; otherwise it is
 * ignored in landscape.
 */
package cn.soldalix.groups.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.base.MGBaseActivity;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectShareGroupFragment;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.UIAction;

/**
 * 选择分享的群
 */
public class SelectShareGroup extends MGBaseFragmentActivity {
    private static SelectShareGroupFragment buildFragment(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        Bundle bundle = intent.getExtras();
        // A share intent may carry no extras, so an empty Bundle is made to hold the action and
        // type keys.
        if (null == bundle) {
            bundle = new Bundle();
        }
        bundle.putString(SelectShareGroupFragment.actionKey, action);
        bundle.putString(SelectShareGroupFragment.typeKey, type);
        return SelectShareGroupFragment.newInstance(bundle);
    }

    /**
     * 是否是非Fragment宿主Activity
     *
     * @return {@code true} 不使用Fragment-Host, {@code false} 使用Fragment-Host
     */
    @Override
    protected boolean isNotFragmentHost() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Without an auto-login session, the activity finishes directly and skips the normal back
        // handling and the landscape check.
        if (!ContentQueries.LoginAccount.hasAutoLoginSession(this)) {
            finish();
        } else if (!UIAction.isLandscape(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added here by hand with a fragment transaction; this class does not
        // override createDefaultFragment.
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, buildFragment(getIntent())).commit();


        // The fragment is already added before this check, so the dialog appears over it. Because
        // both the dismiss listener and the OK button call finish, the activity cannot continue
        // without user info.
        if (MGBaseActivity.isUserInfoEmpty(this)) {
            dialog = UIAction.createCommonDialog(this);
            dialog.setMessageResId(Gravity.CENTER);
            dialog.setMaxProgress(R.string.share_un_login);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            dialog.show();
        }
    }

    private MessageDialog dialog;
}
