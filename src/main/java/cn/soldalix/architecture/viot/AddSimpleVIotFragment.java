/*
 * Adds a single device to a place. The caller starts it through start(), whose extras fill the
 * autowired fields, and the user enters a serial number and a device name. The serial can also be
 * filled by the scan screen, which returns under request code 844 and is handled in
 * onActivityResult. Pressing the confirm image validates both fields, builds a VIot from the
 * place's school and id plus the category passed in, and posts it through VIotManager. When the
 * response with request id 17668 arrives, the screen closes via setResultAndFinish.
 */
package cn.soldalix.architecture.viot;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VIotManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.VIotPlacesResp;
import cn.soldalix.groups.logic.transport.data.VIotRequestBody;
import cn.soldalix.groups.logic.transport.data.VIotsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

import java.math.BigInteger;
import java.util.List;

@FragmentName("AddSimpleVIotFragment")
public class AddSimpleVIotFragment extends TitleBarFragment {
    /**
     * These fields are filled from the intent extras written by start(); each key here must match
     * the one put there.
     */
    @SimpleAutowire("data")
    private VIotPlacesResp.VIotPlace mVIotPlace;
    @SimpleAutowire("name")
    private String mName;
    @SimpleAutowire("category_type")
    private String mCategoryType;
    @SimpleAutowire("category_id")
    private Long mCategoryId;
    private TextView serialNumberView, nameView;

    private VIotManager requester;

    /**
     * Opens this fragment inside a normal activity and delivers its result to the given fragment
     * under reqCode.
     */
    public static void start(Fragment fragment, VIotPlacesResp.VIotPlace place, String name, String categoryType, Long categoryId, int reqCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), AddSimpleVIotFragment.class);
        intent.putExtra("data", place);
        intent.putExtra("name", name);
        intent.putExtra("category_type", categoryType);
        intent.putExtra("category_id", categoryId);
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
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        if (Manifest.permission.CAMERA.equals(perms.get(0))) {
            Intent intent = NormalActivity.newScanIntent(getActivity());
            intent.putExtra("scan_result", true);
            intent.putExtra("get_iot_info", true);
            startActivityForResult(intent, 844);
        }
    }

    @Override
    protected void handleResponse(Response response) {

        // Responses can arrive after the fragment has been detached; they are ignored then.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        BaseResp resp = (BaseResp) response.getData();
        switch (requestId) {
            // 17668 is the only request id handled here: it dismisses the loading dialog opened in
            // onClick and finishes with an empty result intent. All other ids fall through to the
            // base class.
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
        showShortToast(StringUtils.nullToEmpty(mName));
        UIAction.setRightTitleButton(view, R.string.smart_terminal_sanner_title, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        serialNumberView = setupTextView(R.id.item_vlot_serial_num, R.string.smart_terminal_info_serial_number, false);
        nameView = setupTextView(R.id.item_vlot_name, R.string.viot_device_name, false);

        // Category type "2" gets a number-only keyboard, which matches the 1 to 255 range checked
        // before submit; every other type accepts any text.
        if ("2".equals(mCategoryType)) {
            serialNumberView.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            serialNumberView.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_btn:
                // The right title button first asks for the camera permission; the outcome arrives
                // in the permission callbacks, such as onPermissionsDenied above.
                PermissionManager manager = PermissionManager.getInstance();
                manager.setFinishOnCancel(false);
                manager.requestPermissionsFragment(this, Manifest.permission.CAMERA);
                break;
            case R.id.title_right_img_btn:
                String sn = serialNumberView.getText().toString();
                String name = nameView.getText().toString();
                // The checks run in order and stop at the first failure: an empty serial, then,
                // for category "2", a serial that must be digits in the range 1 to 255, then an
                // empty name. isDigits runs first, so BigInteger only ever parses digit strings;
                // for example "0" fails the signum test, "256" exceeds 0xFF, and "42" passes.
                if (!StringUtils.isNotEmpty(sn)) {
                    ToastUtils.show(getActivity(), R.string.smart_terminal_info_serial_number_empty);
                } else if ("2".equals(mCategoryType) && (!StringUtils.isDigits(sn) || new BigInteger(sn).signum() <= 0 || new BigInteger(sn).compareTo(BigInteger.valueOf(0xFF)) > 0)) {
                    showShortToast(R.string.ac_num_limit);
                }else if (StringUtils.isEmpty(name)) {
                    showShortToast(AppResources.getString(R.string.smart_terminal_device_name) + AppResources.getString(R.string.hint_should));
                } else {
                    // The loading dialog shown here is dismissed in handleResponse when request
                    // 17668 returns; a new VIotManager is created on each submit.
                    showLoadingRes(R.string.submitting_data);
                    ensureHandler();
                    requester = new VIotManager(getAppContext());

                    VIotsResp.VIot viot = new VIotsResp.VIot();
                    // School and place ids come from the place passed to start(), so that place
                    // must not be null.
                    viot.setSchoolId(mVIotPlace.getSchoolId());
                    viot.setPlaceId(mVIotPlace.getId());

                    viot.setCategoryType(mCategoryType);
                    viot.setCategoryId(mCategoryId);
                    viot.setSerialNumber(sn);
                    viot.setName(name);
                    VIotRequestBody requestBody = new VIotRequestBody();
                    requestBody.viot = viot;
                    requester.addVIotDevice(requestBody, new WeakRefResponseListener(this));
                }

                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 844:
                // Fills the serial with the scanned "id" extra, then moves focus to the name field
                // so the user can continue typing.
                if (data != null) {
                    String id = data.getStringExtra("id");
                    serialNumberView.setText(id);
                    nameView.requestFocus();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

}
