/*
 * Loads a group's protocol accounts into a list for editing, then submits the whole edited list.
 * onActivityCreated creates the service and requests the accounts for groupNumber, which onCreate
 * read from the arguments. The response fills the adapter, and each row shows one account in a
 * ProtocolView. The right button sends all adapter data in one request, and that request's
 * response closes the screen.
 */
package app.evrovex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;

import cn.soldalix.architecture.evrovex.view.ProtocolView;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VisionService;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * 摄像头协议详细配置
 */
@FragmentName("EvroVexProtocolSettingFragment")
public class EvroVexProtocolSettingFragment
        extends BaseListFragment<EvroVexResp.ProtocolAccount> {

    /**
     * Created in onActivityCreated. onRightImageClicked uses it, so it must come after that call.
     */
    private VisionService api;
    public String groupNumber;

    public static final Intent newIntent(Context context,  String groupNumber) {
        Intent intent = TitleBarFragment.newNormalIntent(context, EvroVexProtocolSettingFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.evrovex_protocol_item;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, EvroVexResp.ProtocolAccount item) {
        super.convertItem(helper, item);
        ProtocolView protocolView = (ProtocolView) helper.getView(R.id.protocol_view);
        protocolView.setData(item);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void handleResponse(Response r) {
        switch (r.getRequestInfo().getRequestId()) {
            // Protocol accounts loaded. An empty or null list leaves the adapter as it was.
            case 65554:
                dismissProgress();
                EvroVexResp rst = (EvroVexResp) r.getData();
                if (Utility.isNotEmpty(rst.visionCameraProtocolAccounts)) {
                    adapter.setNewData(rst.visionCameraProtocolAccounts);
                }

                break;
            // Save finished, so the screen closes.
            case 65555:
                finishCurrent();
                break;
            default:
                super.handleResponse(r);
                break;
        }

    }

    /**
     * The adapter's own item list is sent, so whatever state the account objects hold at the tap
     * is what gets submitted.
     */
    @Override
    protected void onRightImageClicked(View v, int position) {
        showLoadingRes(R.string.submitting_data);
        EvroVexResp evroVexDeviceResp = new EvroVexResp();
        evroVexDeviceResp.visionCameraProtocolAccounts = adapter.getData();
        api.addProtocolAccount(evroVexDeviceResp,new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        showLoadingRes(R.string.loading_data);
       api = new VisionService(getAppContext());
       api.loadProtocolAccount(groupNumber,new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupNumber = getArguments().getString("group_number");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        // Pan mode shifts the window instead of resizing it when the keyboard opens over an edited
        // row.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        showShortToast2(R.string.protocol_setting);
    }
}
