/*
 * Shows a device id and its manager password, both passed in the launch intent under "clientId"
 * and "password". launch starts the screen for a result. onViewCreated fills the device and
 * password fields, and shows the no-permission tip instead when no password is given. The left
 * title button finishes with an empty result intent.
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
 * 扫码大屏：显示管理密码
 */
@FragmentName("ScanVScreenManagerPasswordFragment")
public class ScanVScreenManagerPasswordFragment extends TitleBarFragment implements View.OnClickListener {

    /**
     * Both fields are filled from the extras of the same names that launch puts into the intent.
     */
    @SimpleAutowire("clientId")
    private String clientId;

    @SimpleAutowire("password")
    private String password;

    @Override
    protected int popFragment() {
        return R.layout.scan_v_screen_manager_password;
    }

    public static void  launch(@NonNull Fragment target, String clientId, String password, int requestCode) {
        Intent intent = TitleBarFragment.newNormalIntent(target.getActivity(), ScanVScreenManagerPasswordFragment.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("password", password);
        target.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onLeftButtonClicked(View v, int title) {
        setResultAndFinish(new Intent());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.scan_v_screen_manager_password_title);
        // An empty client id leaves the layout's default text in the device field.
        if (StringUtil.isNotEmpty(clientId)) {
            TextView tv = (TextView) view.findViewById(R.id.device_textView);
            tv.setText(clientId);
        }
        // When a password is present the tip is left untouched, so the layout's own tip text stays
        // on screen.
        if (StringUtil.isNotEmpty(password)) {
            TextView tv = (TextView) view.findViewById(R.id.password_textView);
            tv.setText(password);
        } else {
            TextView tv = (TextView) view.findViewById(R.id.tip);
            tv.setText(R.string.scan_code_manager_password_no_permission_tips);
        }
    }
}
