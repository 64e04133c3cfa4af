/*
 * Screen where the user adds a smart terminal to a group, started by start with a group number,
 * terminal type and school id. The title-bar OK button submits through the base class, using the
 * submit method that matches the type. For screen terminals, a scan result looks the screen up by
 * its client id. A successful reply is turned into a TerminalInfo and opened in
 * TerminalDetailsFragment with request 10000. When that screen returns, this one finishes and
 * passes the returned data back to its caller.
 */
package cn.soldalix.hardware.terminal;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ScanInfoData;
import cn.soldalix.groups.logic.transport.data.TerminalResp;
import cn.soldalix.groups.logic.transport.data.VScreenSpacesResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

/**
 * 添加智能终端
 */
@FragmentName("AddTerminalFragment")
public class AddTerminalFragment extends TerminalBaseFragment {

    /**
     * start supplies these in the order group, type, school, which matches the order in which the
     * three fields are declared.
     */
    @SimpleAutowire(value = "group_number")
    private String mGroupNumber;//群组id
    @SimpleAutowire(value = "message_type")
    private String mMessageType;//智能终端类型
    @SimpleAutowire(value = "school_id")
    private String mSchoolId;//学校id

    /**
     * Created on the first scan result and reused for later scans.
     */
    private TerminalRequests presenter;

    /**
     * i is the request code that the calling fragment gets back in its own onActivityResult.
     */
    public static void start(Fragment fragment, String groupNumber, String messageType, String schoolId, int i) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), AddTerminalFragment.class);
        ArgumentInjector.injectIntent(intent, AddTerminalFragment.class, groupNumber, messageType,schoolId);
        fragment.startActivityForResult(intent, i);
    }

    @Override
    protected void onScanResult(ScanInfoData info) {
        super.onScanResult(info);
        if (presenter == null) {
            ensureHandler();
            presenter = new TerminalRequests(getAppContext());
        }
        // For any type other than a screen, the scan gets only the base class handling.
        if(isScreenType()){
            // 添加大屏
            String clientId = info.getClientId();
            presenter.getScreenInfoFormClientId(clientId, new WeakRefResponseListener(AddTerminalFragment.this));
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Replies that arrive after the fragment has left its activity are dropped.
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        BaseResp baseResp = (BaseResp) response.getData();
        // Only code 1 counts as success; a null body or any other code dismisses the progress and
        // shows the server message.
        if (baseResp != null && baseResp.getCode() == 1) {
            switch (request.getRequestId()) {
                // This reply is cast to VScreenSpacesResp; if it holds no screen, nothing happens
                // and the user stays here.
                case 17168: {
                    VScreenSpacesResp screenSpacesResp = (VScreenSpacesResp)baseResp;
                    VScreenSpacesResp.Screen data = screenSpacesResp.screen;
                    if(data!=null){
                        TerminalResp.TerminalInfo info = new TerminalResp.TerminalInfo();
                        info.id = data.getId() ;
                        info.serialNumber = data.getSerialNumber();
                        info.categoryId = data.getCategoryId();
                        info.categoryName = data.getCategoryName();
                        info.name = data.getPlaceName();
                        info.placeId = data.getPlaceId();
                        // Long.valueOf throws NumberFormatException when the school id is null or
                        // not a number.
                        info.schoolId = Long.valueOf(mSchoolId);
                        // Request 10000 is matched in onActivityResult, which closes this screen
                        // when details return.
                        TerminalDetailsFragment.launch(this, mSchoolId, mGroupNumber, info, mMessageType, 10000);
                    }
                }
                break;
                default:
                    super.onRequestResponse(response);
                    break;
            }
        } else {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Finishes for any result code and passes data on, null included, so a cancelled
            // details screen also closes this one.
            case 10000:
                setResultAndFinish(data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.title_right_img_btn) {
            // Screen types use submitScreen, lockers use submitBox, and every other type uses
            // submitTerminal.
            if(isScreenType()){
                // 添加大屏
                submitScreen();
            }else{
                if(isLockerType()){
                    submitBox();
                }else{
                    submitTerminal();
                }

            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The injected values are handed to the base class before the type checks below.
        setGroupId(mGroupNumber);
        setTerminalType(mMessageType);
        setSchoolId(mSchoolId);
        // Only one hint toast is shown; a type matching none of the four shows no hint.
        if(isAttendanceType()){
            showShortToast2(R.string.smart_terminal_add_vbox);
        }else if(isFaceDetectType()){
            showShortToast2(R.string.smart_terminal_add_vpos);
        }else if(isScreenType()){
            showShortToast2(R.string.smart_terminal_add_vscreen);
        }else if(isLockerType()){
            showShortToast2(R.string.smart_terminal_add_vlocker);
        }
        // 标题栏调整
        UIAction.setTitle(view, R.string.smart_terminal_sanner_title, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // Focusing the serial number field lets the user type a number instead of scanning one.
        serialNumEdit.requestFocus();
    }
}
