/*
 * Settings screen for message type 1162 of one group: it attaches a ShareManager reminder receiver
 * to the layout and shows an auto-send checkbox whose state comes from the local message extension
 * "m_auto_sendmsg_vscreen". Toggling the checkbox submits one MetaData record through
 * GroupManager.addGroupMetaData, reusing the stored extension id when one exists. The loading
 * indicator shown on submit is dismissed when request 285 answers. The receiver is unregistered in
 * onDestroyView.
 */
package cn.soldalix.architecture.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import cn.soldalix.architecture.comm.ShareManager;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

/**
 * 学生风采设置
 */
@FragmentName("StudentStyleSettingFragment")
public class StudentStyleSettingFragment extends TitleBarFragment {

    /**
     * Reminder receiver created in onViewCreated and unregistered in onDestroyView.
     */
    private ShareManager.RemindDataReceiver autoSendSwitch;

    private GroupManager requestSender;

    /**
     * Id of the existing extension row, or null when none was found; then the submitted record
     * carries no id.
     */
    private String metaDataId;

    @SimpleAutowire("group_number")
    String groupNum;

    public static Intent createIntent(Context context, String groupNumber){
        Intent i = TitleBarFragment.newNormalIntent(context, StudentStyleSettingFragment.class);
        ArgumentInjector.injectIntent(i, StudentStyleSettingFragment.class, groupNumber);
        return i;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.settings_title);
        // Built with the group PId looked up by group number, message type "1162" and the current
        // user.
        autoSendSwitch = new ShareManager.RemindDataReceiver(this, getActivity()
                , ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNum), "1162", getCurrentUserId());
        // Expects the root view to be a ViewGroup whose first child holds the receiver's rows.
        View content = ((ViewGroup)view).getChildAt(0);
        autoSendSwitch.attachGroup((ViewGroup) content, 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final String autoSend = ContentQueries.MessageExt.getValueByTypeAndEx(getActivity(), getCurrentUserId(), "m_auto_sendmsg_vscreen", groupNum);
        ArrayList<ContentQueries.MessageExt> exts = ContentQueries.MessageExt.queryByArgs(getActivity(), groupNum, new String[]{"m_auto_sendmsg_vscreen"}, getCurrentUserId());
        if (Utility.isNotEmpty(exts)) {
            metaDataId = String.valueOf(exts.get(0).getMId());
        }

        // The box starts checked only when the stored value equals "1"; a missing value leaves it
        // unchecked.
        UIAction.setCheckBoxItemWithListener(getView(), R.id.auto_send_item, R.string.auto_send, StringUtil.isNotEmpty(autoSend) && "1".equals(autoSend), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GroupResp groupResp = new GroupResp();
                MetaData metaData = new MetaData();
                // The id is set only when an existing row was found, so a toggle targets that row;
                // otherwise the record goes out without an id.
                if (!StringUtil.isEmpty(metaDataId)) {
                    metaData.setId(Long.valueOf(metaDataId));
                }
                metaData.setStatus("1");
                metaData.setExtension(groupNum);
                // The checked state becomes the string form of the ENABLED or DISABLED flag.
                metaData.setObj(String.valueOf(isChecked ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED));
                metaData.setMetaType("m_auto_sendmsg_vscreen");
                List<MetaData> list = new ArrayList<>();
                list.add(metaData);
                groupResp.setMetaDatas(list);
                ensureHandler();
                // The loading indicator is shown before the request and dismissed in onResponse
                // for request 285.
                showLoadingWithId(R.string.submitting_data, false);
                getRequestSender().addGroupMetaData(groupResp, getCurrentUserId(), new WeakRefResponseListener(StudentStyleSettingFragment.this));
            }
        });

    }

    @NonNull
    private GroupManager getRequestSender() {
        if (requestSender != null) {
            return requestSender;
        }

        requestSender = new GroupManager(getActivity().getApplicationContext());
        return requestSender;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (autoSendSwitch!= null) {
            autoSendSwitch.unregister();
        }
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected int popFragment() {
        return R.layout.studen_style_setting;
    }

    @Override
    public void onResponse(Response response) {
        int id = response.getRequestInfo().getRequestId();
        // Only request id 285 is handled here, by dismissing the loading indicator; other
        // responses go to the base class.
        if (id != 285) {
            super.onResponse(response);
            return;
        }
        dismissProgress();
    }
}
