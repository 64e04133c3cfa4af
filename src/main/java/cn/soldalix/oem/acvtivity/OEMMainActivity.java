/*
 * Shows one group as a standalone page on top of the shared main-screen base class. It overrides
 * the base class's home fragment, left menu, drawer, refresh, notify-count and NFC hooks to do
 * nothing or return false. The group arrives as JSON in the "json" extra, is parsed into a
 * GroupEntry whose logo becomes the title text, and is switched to shortly after creation. A
 * receiver for group add, join and exit broadcasts closes the page while it is alive. It is
 * registered in onCreate and unregistered in onDestroy.
 */
package cn.soldalix.oem.acvtivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.ui.Main;
import cn.soldalix.groups.ui.fragment.MainContentFragment;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtil;

/**
 * 单一应用主页面
 *
 */
public class OEMMainActivity extends Main {

    /**
     * Parsed from the "json" extra in onCreate and read by the delayed runnable there; null when
     * the extra is absent or parses to nothing.
     */
    private GroupListLoader.GroupEntry launchParams;

    private class GroupChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // group type "16" changes do not close this page
            if (intent.hasExtra("group_type")
                    && "16".equals(intent.getStringExtra("group_type"))) {
                return;
            }
            // Every other broadcast matching the filter closes the page, including one with no
            // group_type extra or with a type such as "3".
            OEMMainActivity.this.finish();
        }
    }

    private BroadcastReceiver notifyReceiver;
    /**
     * The null check means repeated calls register only the first receiver instance.
     */
    private void registerNotifyReceiver() {
        if (notifyReceiver == null) {
            notifyReceiver = new GroupChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.ADD_GROUP");
            filter.addAction("cn.soldalix.classtree.action.JOIN_GROUP");
            filter.addAction("cn.soldalix.classtree.action.EXIT_GROUP");
            GroupManager.registerReceiver2(this, notifyReceiver, filter);
        }
    }

    @Override
    protected void registerGroupReceiver() {
    }

    @Override
    protected void initHomeFragment() {
    }

    @Override
    protected void attachLeftMenu(FragmentTransaction ft) {

    }

    /**
     * Skips unregistering when no receiver was ever registered.
     */
    private void unregisterNotifyReceiver() {
        if (notifyReceiver != null) {
            GroupManager.unregisterReceiver2(this, notifyReceiver);
        }
    }

    /**
     * CLEAR_TOP is always set; with force false, SINGLE_TOP is added so an existing instance on
     * top is reused rather than recreated, while force true lets it be recreated.
     */
    public static Intent newIntent(Context context, boolean force) {
        Intent intent = new Intent(context, OEMMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!force) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.oem_main_layout;
    }

    @Override
    protected boolean isDrawerOpened() {
        return false;
    }

    @Override
    protected void refreshIfStale() {

    }

    @Override
    protected void bindGroupInfo(GroupListLoader.GroupEntry entry) {
        super.bindGroupInfo(entry);
        // The notify offset comes from the launch intent's "count" extra, defaulting to 0 when it
        // is missing.
        getContentFragment().setNotifyOffset(getIntent().getIntExtra("count", 0));
    }

    @Override
    protected void initViews() {
        notifyButton = (ImageButton) findViewById(R.id.title_notify);
        if (notifyButton != null) {
            notifyButton.setOnClickListener(this);
            notifyButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void adjustStatusBarPadding() {
        // Padding is applied only when immersive mode is configured, translucent status is
        // supported and the measured height is positive; otherwise the layout's own padding stays.
        if (AppConfig2.immersiveStatusBar && Utility.supportsTranslucentStatus()) {
            int height = KeyboardUtils.getStatusBarHeight(this);
            if (height > 0) {
                UIAction.applyTranslucentStatus(this, true);
                findViewById(R.id.title_bar_padding_top).getLayoutParams().height = height;
            }
        }
    }

    @Override
    public void updateTitleStyle(float offset) {

        super.updateTitleStyle(offset);
        // The icon switches at the halfway point, e.g. an offset of 0.3 keeps the white back icon
        // and 0.7 shows ic_back.
        titleLeftImage.setImageResource(offset > 0.5 ? R.drawable.ic_back : R.drawable.ic_back_normal_white);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerNotifyReceiver();
        titleLeftImage.setVisibility(View.VISIBLE);
        titleLeftImage.setImageResource(R.drawable.ic_back_normal_white);
        titleLeftImage.setOnClickListener(this);

        titleRightImage.setVisibility(View.VISIBLE);
        titleRightImage.setImageResource(R.drawable.ic_about_white);
        // This overrides the VISIBLE set just above, so a pending user never sees the about
        // button.
        titleRightImage.setVisibility(UserInfo.getInstance().pending ? View.GONE : View.VISIBLE);

        String json = getIntent().getStringExtra("json");
        // Gson returns null for a null string, so a missing extra leaves launchParams null.
        launchParams = GsonUtil.getGson().fromJson(json, GroupListLoader.GroupEntry.class);
        MainContentFragment fragment = getContentFragment();

        String logo ;
        if (launchParams!= null) {
            logo = launchParams.getLogo();
        } else {
            logo = null;
        }

        if (fragment != null) {
            fragment.setTitleText(logo);
        }

        // The switch is delayed 200 ms and scheduled only for non-empty JSON. If parsing produced
        // null, the runnable closes the page instead.
        if (StringUtil.isNotEmpty(json)) {
            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (launchParams == null) {
                        finish();
                    } else {
                        switchGroup(launchParams, launchParams.getGroupId(), launchParams.getNumber(),
                                launchParams.getName(), launchParams.getType(), launchParams.getVType(), false);
                    }
                }
            }, 200);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterNotifyReceiver();
    }

    @Override
    public void clearNotifyCount() {

    }

    @Override
    public void enableNfcForeground() {
        // Enabling NFC foreground dispatch is replaced by closing this page.
        finish();
    }

    @Override
    protected void initNfc() {

    }

    @Override
    protected void setupNfcFilters() {

    }

    @Override
    public void onBackPressed() {
        // Back always closes this page directly instead of running the base class's back handling.
        finish();
    }
}
