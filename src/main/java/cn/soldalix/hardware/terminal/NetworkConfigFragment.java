/*
 * Lets the user edit a terminal's network settings, choosing automatic (DHCP) or static
 * addressing, and sends the result to the device through the shared Bluetooth client. It edits the
 * IP configuration object held in TerminalBaseFragment directly, fills the form from it when the
 * view is created, and updates the object's assignment mode as the checkbox changes. On confirm it
 * validates the static fields, registers itself as a listener and sends the configuration. The
 * device's status reply, delivered through onConfigStatus, either closes the screen with a result
 * or shows an error view, and the listener is removed when the view is destroyed.
 */
package cn.soldalix.hardware.terminal;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.IpConfigurationInfo;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.StringUtil;

/**
 * 网络配置
 */
@FragmentName("TerminalNetworkConfigFragment")
public class NetworkConfigFragment extends TitleBarFragment implements CompoundButton.OnCheckedChangeListener, BleClient.BleListener {
    private View ipItemView;
    private CheckBox autoIpCheckBox;
    private EditText ipAddressEdit;
    private EditText subnetMaskEdit;
    private EditText gatewayEdit;
    private EditText alternateDnsEdit;
    private EditText preferredDnsEdit;
    private View unableView;
    private TextView unableTextView;
    /**
     * Refers to the same object as TerminalBaseFragment.ipConfigInfo when that field was set at
     * construction, so edits here show through the shared field; otherwise onViewCreated makes a
     * new one that is not published back.
     */
    private IpConfigurationInfo ipConfig;

    public NetworkConfigFragment() {
        ipConfig = TerminalBaseFragment.ipConfigInfo;
    }

    /**
     * Opens this fragment in its own activity for a result; a zero status reply is what calls
     * setResultAndFinish.
     */
    public static void launch(Fragment fragment, int requestCode) {
        FragmentActivity activity = fragment.getActivity();
        Intent intent = TitleBarFragment.newNormalIntent(activity, NetworkConfigFragment.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int popFragment() {
        return R.layout.fragment_terminal_network_config;
    }

    @Override
    public void onVersion(int version) {

    }

    @Override
    public void onConfigStatus(int status) {
        // The Bluetooth client posts replies later, so the fragment may already be detached; in
        // that case the reply is dropped.
        if (!isAdded()) {
            return;
        }
        dismissProgress();
        // 0 is the only success value; any other status keeps the screen open and shows the unable
        // view.
        if (status == 0) {
            ViewUtil.hideIfVisible(unableView);
            setResultAndFinish(new Intent());
            ToastUtil.show(getActivity(), R.string.smart_terminal_ip_setting_success);
        } else {
            ViewUtil.setVisibleIfHidden(unableView);
        }
    }

    @Override
    public void onIpConfig(IpConfigurationInfo info) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked means DHCP and hides the static fields; the mode is stored as the enum's
        // ordinal, the same integer form BleClient parses from the device.
        if (buttonView.getId() == R.id.auto_get_ip_check_box) {
            ViewUtil.updateVisibility(ipItemView, !isChecked);
            if (ipConfig != null) {
                ipConfig.ipAssignment = (isChecked ? IpConfigurationInfo.IpAssignment.DHCP : IpConfigurationInfo.IpAssignment.STATIC).ordinal();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.ok_btn) {
            // Static fields are validated only in static mode, in form order; the first failure
            // shows its toast and cancels the send.
            if (!autoIpCheckBox.isChecked()) {
                final String ip = ipAddressEdit.getText().toString().trim();
                if (ViewUtil.isEmptyText(ipAddressEdit) || !StringUtil.isValidIp(ip)) {
                    ToastUtil.show(getActivity(), R.string.smart_terminal_info_network_config_ip_error);
                    return;
                }
                final String subnetMask = subnetMaskEdit.getText().toString().trim();
                int prefix;
                try {
                    prefix = Integer.parseInt(subnetMask);
                } catch (NumberFormatException e) {
                    prefix = 0;
                }
                if (ViewUtil.isEmptyText(subnetMaskEdit) || prefix <= 0 || prefix > 32) {
                    ToastUtil.show(getActivity(), R.string.smart_terminal_info_network_config_subnet_mask_error);
                    return;
                }
                final String gateway = gatewayEdit.getText().toString().trim();
                if (ViewUtil.isEmptyText(gatewayEdit) || !StringUtil.isValidIp(gateway)) {
                    ToastUtil.show(getActivity(), R.string.smart_terminal_info_network_config_default_gateway_error);
                    return;
                }
                final String prefer = preferredDnsEdit.getText().toString().trim();
                if (ViewUtil.isEmptyText(preferredDnsEdit) || !StringUtil.isValidIp(prefer)) {
                    ToastUtil.show(getActivity(), R.string.smart_terminal_info_network_config_preferred_dns_server_error);
                    return;
                }
                final String alternate = alternateDnsEdit.getText().toString().trim();
                if (ViewUtil.isEmptyText(alternateDnsEdit) || !StringUtil.isValidIp(alternate)) {
                    ToastUtil.show(getActivity(), R.string.smart_terminal_info_network_config_alternate_dns_server_error);
                    return;
                }

                // Fields are written only after all five checks pass, so a rejected entry leaves
                // the addresses in the config unchanged.
                if (ipConfig != null) {
                    ipConfig.ip = ip;
                    ipConfig.gateway = gateway;
                    // The prefix is stored as the trimmed text, the same string form BleClient
                    // produces.
                    ipConfig.networkPrefix = subnetMask;
                    ipConfig.dns1 = prefer;
                    ipConfig.dns2 = alternate;
                }
            }
            // In DHCP mode the config is sent with whatever addresses it already holds. The
            // listener is added before sending so the status reply can reach onConfigStatus.
            if (ipConfig != null && TerminalBaseFragment.bleConnector != null) {
                TerminalBaseFragment.bleConnector.addListener(this);
                showLoadingWithId(R.string.submitting_data,true);
                TerminalBaseFragment.bleConnector.sendIpConfig(ipConfig);
            }
        }
    }

    @Override
    public void onVersionText(String bleTag) {

    }

    @Override
    public void onReboot() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops status replies from reaching a fragment that no longer has a view.
        if (TerminalBaseFragment.bleConnector != null) {
            TerminalBaseFragment.bleConnector.removeListener(this);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViewInRoot(R.id.ok_btn).setOnClickListener(this);
        autoIpCheckBox = (CheckBox) findViewInRoot(R.id.auto_get_ip_check_box);
        ipItemView = findViewInRoot(R.id.ip_item);
        ipAddressEdit = (EditText) findViewInRoot(R.id.ip_addr_edit_text);
        subnetMaskEdit = (EditText) findViewInRoot(R.id.subnet_mask_edit_text);
        gatewayEdit = (EditText) findViewInRoot(R.id.default_gateway_edit_text);
        alternateDnsEdit = (EditText) findViewInRoot(R.id.alternate_dns_server_edit_text);
        preferredDnsEdit = (EditText) findViewInRoot(R.id.preferred_dns_server_edit_text);
        unableView = findViewInRoot(R.id.network_un_enable_view);
        unableTextView = (TextView) findViewInRoot(R.id.ip_unable_text_view);
        unableTextView.setText(R.string.smart_terminal_ip_unable);

        if (ipConfig != null) {
            if (ipConfig.ipAssignment == IpConfigurationInfo.IpAssignment.DHCP.ordinal()) {
                ViewUtil.updateVisibility(ipItemView, false);
                autoIpCheckBox.setChecked(true);

            } else if (ipConfig.ipAssignment == IpConfigurationInfo.IpAssignment.STATIC.ordinal()) {
                ViewUtil.updateVisibility(ipItemView, true);
                autoIpCheckBox.setChecked(false);
            } else {
                // Any assignment value other than DHCP or STATIC returns here, leaving the fields
                // blank, the checkbox without its change listener and the toast unshown.
                return;
            }
            ipAddressEdit.setText(ipConfig.ip);
            subnetMaskEdit.setText(ipConfig.networkPrefix);
            gatewayEdit.setText(ipConfig.gateway);
            preferredDnsEdit.setText(ipConfig.dns1);
            alternateDnsEdit.setText(ipConfig.dns2);
        } else {
            // With no shared config, a new one defaults to DHCP to match the checked box.
            ipConfig = new IpConfigurationInfo();
            ipConfig.ipAssignment = IpConfigurationInfo.IpAssignment.DHCP.ordinal();
            ViewUtil.updateVisibility(ipItemView, false);
            autoIpCheckBox.setChecked(true);
        }
        // Attached after the initial setChecked calls so that filling the form does not fire
        // onCheckedChanged.
        autoIpCheckBox.setOnCheckedChangeListener(this);
        showShortToast2(R.string.smart_terminal_info_network_config);
    }
}
