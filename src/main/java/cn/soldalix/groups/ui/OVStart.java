/*
 * A variant of the Main screen that switches much of Main off: the group receiver, group data
 * loading, the floating layer, right-side notifications and NFC foreground disabling are all empty
 * here. The setupNfcFilters hook is reused to request the current user's group list through
 * OpenVersionRequests, and the home and content fragments are replaced with OV versions. After
 * creation it shows any stored kick-out message in a dialog that cannot be cancelled.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.OpenVersionRequests;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.ui.fragment.LeftMenuFragment;
import cn.soldalix.groups.ui.fragment.CardMessageListFragment;
import cn.soldalix.groups.ui.fragment.OVCardMessageListFragment;
import cn.soldalix.groups.ui.fragment.OVHomeFragment;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

public class OVStart extends Main {

    private TextView titleView;
    private MessageDialog noticeDialog;

    @Override
    protected boolean isNotFragmentHost() {
        return true;
    }

    @Override
    protected void registerGroupReceiver() {
       // Nothing.
    }

    @Override
    protected synchronized void loadGroupData() {
        // nothing.
    }

    private OpenVersionRequests startupManager;

    /**
     * Instead of setting up NFC filters, asks for the user's group list; startupManager must
     * already exist when this runs.
     */
    @Override
    protected synchronized void setupNfcFilters() {
        startupManager.requestGroupList(getCurrentUserId(), null);
    }

    @Override
    protected void initFloatingLayer() {
        // nothing
    }

    @Override
    protected boolean supportsFloatingLayer() {
        return false;
    }

    @Override
    public void switchGroup(GroupListLoader.GroupEntry entry, String groupId, String groupName, String groupType, String groupNumber, String diningType, boolean retainGroupList) {
        super.switchGroup(entry, groupId, groupName, groupType, groupNumber, diningType, retainGroupList);
        // When no group is selected the title returns to the app name; the right title image is
        // hidden after every switch.
        if (groupId == null && titleView != null) {
            titleView.setText(R.string.app_name);
        }
        getTitleRightImage().setVisibility(View.GONE);
    }

    @Override
    protected void updateRightNotify(boolean userRequest) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so it is already set if the base class calls
        // setupNfcFilters during creation.
        startupManager = new OpenVersionRequests(getApplicationContext());
        super.onCreate(savedInstanceState);
        titleView = getTitleText();
        // Fills the title with the app name only if the base class left it empty.
        if (null != titleView && titleView.length() < 1) {
            titleView.setText(R.string.app_name);
        }
        // Posted so the kick-out check runs after onCreate returns rather than during it.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                initTitleBarGestures();
            }
        });
    }

    /**
     * 显示保存的提示消息
     */
    private void initTitleBarGestures() {

        // 判断是否已经退出，如果是则返回
        if (isFinishing()) {
            return;
        }

        // 判断是否有需要提示的消息
        String kickOutMessage = AppPrefs.getKickOutMessage(this);
        if (!StringUtil.isEmpty(kickOutMessage)) {
            noticeDialog = UIAction.createCommonDialog(this);
            // The dialog can only be closed with OK, which clears the stored message so it is not
            // shown again once acknowledged.
            UIAction.configureNonCancelable(noticeDialog);
            noticeDialog.setTitle(R.string.tip);
            noticeDialog.setMessage(kickOutMessage);
            noticeDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppPrefs.clearKickOutMessage(OVStart.this);
                }
            });
            noticeDialog.show();
        }
    }

    @Override
    protected void disableNfcForeground() {
        // nothing.
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, OVStart.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing instance in the task instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog does not outlive the activity's window.
        if (noticeDialog != null && noticeDialog.isShowing()) {
            noticeDialog.dismiss();
        }
    }

    @Override
    protected LeftMenuFragment createHomeFragment() {
        return OVHomeFragment.newInstance();
    }

    @Override
    protected CardMessageListFragment createContentFragment() {
        return new OVCardMessageListFragment();
    }
}
