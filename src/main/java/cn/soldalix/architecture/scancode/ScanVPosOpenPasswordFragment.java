/*
 * Shows a device id and its door password, both passed in the launch intent under "clientId" and
 * "password", which fill the two fields. onViewCreated first sets the normal tip, then fills in
 * the device and the password. With no password, the tip is replaced by the no-permission text.
 * The left title button finishes with an empty result intent.
 */
package cn.soldalix.architecture.scancode;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;

import com.soldalix.SimpleAutowire;

/**
 * V等位：开门密码
 */
@FragmentName("ScanVPosOpenPasswordFragment")
public class ScanVPosOpenPasswordFragment extends TitleBarFragment implements View.OnClickListener {

    @SimpleAutowire("clientId")
    private String clientId;

    @SimpleAutowire("password")
    private String password;

    /**
     * Starts this screen for a result with both values as intent extras.
     */
    public static void  launch(@NonNull Fragment target, String clientId, String password, int requestCode) {
        Intent intent = TitleBarFragment.newNormalIntent(target.getActivity(), ScanVPosOpenPasswordFragment.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("password", password);
        target.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int popFragment() {
        // Uses the same layout as the manager password screen.
        return R.layout.scan_v_screen_manager_password;
    }

    @Override
    protected void onLeftButtonClicked(View v, int title) {
        setResultAndFinish(new Intent());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.scan_v_pos_open_password_title);
        TextView tv = (TextView) view.findViewById(R.id.tip);
        tv.setText(R.string.scan_code_open_password_tips);
        // An empty client id leaves the layout's default text in the device field.
        if (StringUtil.isNotEmpty(clientId)) {
            tv = (TextView) view.findViewById(R.id.device_textView);
            tv.setText(clientId);
        }
        if (StringUtil.isNotEmpty(password)) {
            tv = (TextView) view.findViewById(R.id.password_textView);
            tv.setText(password);
        } else {
            // With no password, the tip set above is overwritten by the no-permission text.
            tv = (TextView) view.findViewById(R.id.tip);
            tv.setText(R.string.scan_code_manager_password_no_permission_tips);
        }


    }
}
