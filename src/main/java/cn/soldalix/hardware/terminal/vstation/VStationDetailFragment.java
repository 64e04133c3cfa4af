/*
 * Shows a bound station read-only by reusing the parent form. It fills in the given place name and
 * serial, hides the place arrow, disables the serial field and leaves the action bar without
 * buttons. The unbind button sends an unbind request that carries only the serial number, and the
 * inherited handleResponse handles its reply.
 */
package cn.soldalix.hardware.terminal.vstation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.TerminalResp;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.ViewUtil;

import com.soldalix.SimpleAutowire;

@FragmentName("VStationDetailFragment")
public class VStationDetailFragment extends AddVStationFragment {

    /**
     * Shown as the place label text.
     */
    @SimpleAutowire("category_name")
    String name;

    /**
     * The serial shown in the form and sent when unbinding.
     */
    @SimpleAutowire("card_id")
    String serialNumber;

    public static Intent newIntent(Context context, String name, String serialNumber) {
        Intent intent = NormalActivityIntents.createIntent(context, VStationDetailFragment.class);
        ArgumentInjector.injectIntent(intent, VStationDetailFragment.class, name, serialNumber);
        return intent;
    }

    /**
     * Empty, so the detail view has neither the scan button nor the confirm button.
     */
    @Override
    protected void initActionBar(View view) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.vstation_detail_title);
        View unbindBtn = view.findViewById(R.id.unbind_btn);
        unbindBtn.setOnClickListener(this);
        ViewUtil.setVisible(unbindBtn);

        // The arrow view is read from the place text view's tag under R.id.arrow and hidden.
        View viewById = (View) placeTextView.getTag(R.id.arrow);
        viewById.setVisibility(View.GONE);
        placeTextView.setText(name);
        serialNumberEdit.setText(serialNumber);
        serialNumberEdit.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.unbind_btn) {
            final TerminalResp data = new TerminalResp();
            TerminalResp.TerminalInfo terminal = new TerminalResp.TerminalInfo();
            data.terminal = terminal;
            // Only the serial number is set; no school or place goes with the unbind request.
            terminal.serialNumber = serialNumber;
            showLoadingRes(R.string.please_wait);
            TerminalRequests logic = new TerminalRequests(getAppContext());
            logic.unbindHardwareDevices(data, "vstation", getWeakListener());
        } else {
            // Every other click goes to the parent's onClick.
            super.onClick(v);
        }
    }
}
