/*
 * Edits or unbinds one existing device passed in through start(). The serial and name fields are
 * prefilled from that device. The confirm image validates them as the add screen does, then posts
 * a new VIot carrying the device's id, school, place and category plus the edited values. The
 * unbind button instead posts a VIot with the same identifiers and status "d". Both requests go
 * through VIotManager.addVIotDevice, and the response with request id 17668 closes the screen in
 * either case.
 */
package cn.soldalix.architecture.viot;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import java.math.BigInteger;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VIotManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.VIotRequestBody;
import cn.soldalix.groups.logic.transport.data.VIotsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import com.soldalix.SimpleAutowire;

@FragmentName("EditSimpleVIotFragment")
public class EditSimpleVIotFragment extends TitleBarFragment {
    /**
     * Filled from the "data" extra written by start(); onClick reads it without a check.
     */
    @SimpleAutowire("data")
    private VIotsResp.VIot mVIot;
    private TextView serialNumberView, nameView;

    private VIotManager requester;

    /**
     * The result comes back to the given fragment under reqCode.
     */
    public static void start(Fragment fragment, VIotsResp.VIot data, int reqCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), EditSimpleVIotFragment.class);
        intent.putExtra("data", data);
        fragment.startActivityForResult(intent, reqCode);
    }

    @Override
    protected int popFragment() {
        return R.layout.fragment_add_vlot;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void handleResponse(Response response) {

        // Responses that arrive after the fragment has been detached are ignored.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        BaseResp resp = (BaseResp) response.getData();
        switch (requestId) {
            // This id answers both the unbind request and the save request; in either case the
            // loading dialog is dismissed and the screen finishes with an empty result intent.
            case 17668:
                dismissProgress();
                setResultAndFinish(new Intent());
                break;
            default:
                super.handleResponse(response);
                break;
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String nameStr = StringUtils.nullToEmpty(mVIot.getName());

        showShortToast(nameStr);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // The unbind button comes from the layout this screen shares with the add screen; here it
        // is wired to onClick and made visible.
        View unbindBtn = view.findViewById(R.id.unbind_btn);
        unbindBtn.setOnClickListener(this);
        ViewUtil.setVisibilityIfNotNull(unbindBtn, true);

        serialNumberView = setupTextView(R.id.item_vlot_serial_num, R.string.smart_terminal_info_serial_number, false);
        nameView = setupTextView(R.id.item_vlot_name, R.string.viot_device_name, false);

        serialNumberView.setText(mVIot.getSerialNumber());
        nameView.setText(nameStr);

        if (mVIot != null) {

            // Category type "2" gets a number-only keyboard to match the 1 to 255 serial range
            // checked on save.
            if ("2".equals(mVIot.getCategoryType())) {
                serialNumberView.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                serialNumberView.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.unbind_btn:
                // Sends only the identifiers and status "d", with no serial or name, through the
                // same addVIotDevice call that saving uses.
                showLoadingRes(R.string.submitting_data);
                ensureHandler();
                requester = new VIotManager(getAppContext());

                VIotsResp.VIot viot = new VIotsResp.VIot();
                viot.setId(mVIot.getId());
                viot.setSchoolId(mVIot.getSchoolId());
                viot.setPlaceId(mVIot.getPlaceId());
                viot.setCategoryType(mVIot.getCategoryType());
                viot.setCategoryId(mVIot.getCategoryId());
                viot.setStatus("d");

                VIotRequestBody requestBody = new VIotRequestBody();
                requestBody.viot = viot;
                requester.addVIotDevice(requestBody, new WeakRefResponseListener(this));
                break;
            case R.id.title_right_img_btn:
                String sn = serialNumberView.getText().toString();
                String name = nameView.getText().toString();
                // Same order as on the add screen, stopping at the first failure: an empty serial,
                // then, for category "2", digits in the range 1 to 255 (for example "255" passes
                // and "256" fails), then an empty name.
                if (!StringUtils.isNotEmpty(sn)) {
                    ToastUtils.show(getActivity(), R.string.smart_terminal_info_serial_number_empty);
                } else if ("2".equals(mVIot.getCategoryType()) && (!StringUtils.isDigits(sn) || new BigInteger(sn).signum() <= 0 || new BigInteger(sn).compareTo(BigInteger.valueOf(0xFF)) > 0)) {
                    showShortToast(R.string.ac_num_limit);
                } else if (StringUtils.isEmpty(name)) {
                    showShortToast(AppResources.getString(R.string.smart_terminal_device_name) + AppResources.getString(R.string.hint_should));
                } else {
                    showLoadingRes(R.string.submitting_data);
                    ensureHandler();
                    requester = new VIotManager(getAppContext());

                    // mVIot itself is left unchanged; the edited serial and name go only into this
                    // new object.
                    viot = new VIotsResp.VIot();
                    viot.setId(mVIot.getId());
                    viot.setSchoolId(mVIot.getSchoolId());
                    viot.setPlaceId(mVIot.getPlaceId());

                    viot.setCategoryType(mVIot.getCategoryType());
                    viot.setCategoryId(mVIot.getCategoryId());
                    viot.setSerialNumber(sn);
                    viot.setName(name);
                    VIotRequestBody requestBody2 = new VIotRequestBody();
                    requestBody2.viot = viot;
                    requester.addVIotDevice(requestBody2, new WeakRefResponseListener(this));
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }


}
