/*
 * Edits one text field of a CRM client group, choosing the request from editType in the arguments.
 * Types 0 and 1 send a GroupInfo with the new description or name through
 * CrmManager.sendGroupInfo, and type 2 sends one MetaData entry through updateMetaDatas. On
 * success handleResponse returns the text as the "text" extra, first broadcasting a name change
 * for type 1 and asking the parent group to refresh when one is known. For type 2 the editor
 * accepts digits only and hides its character counter.
 */
package cn.soldalix.architecture.crm;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 编辑客户附加信息
 */
@FragmentName("CRMEditClientInfoFieldFragment")
public class EditClientInfoFieldFragment extends EditSingleTextFragment {

    // 0: 描述, 1: 名称, 2: 附加信息
    private int editType = 0;

    /**
     * Group id string, parsed to a long for the GroupInfo sent by edit types 0 and 1.
     */
    private String groupId;

    private String groupNumber;

    /**
     * When present, the parent group is sent a refresh broadcast after a successful save.
     */
    private String parentGroupNumber;

    /**
     * Kept from returnResult so the 3843 response can return the value that was sent.
     */
    private MetaData metaData;

    /**
     * Chooses the meta type for edit type 2: 1 gives "m_class_num", any other value "m_scale".
     */
    private int groupAvatar;

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        switch (response.getRequestInfo().getRequestId()) {
            // Request id 3841: on failure the progress dialog is closed and the message shown; on
            // success the current input text becomes the result.
            case 3841:
                GroupResp groupResp = (GroupResp) response.getData();
                if (groupResp == null || groupResp.getCode() != 1) {
                    dismissProgress();
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                Intent extra = new Intent();
                extra.putExtra("text", getInputText());
                // A name edit also broadcasts the group number and the new name through
                // GroupManager.sendBroadcast2.
                if (editType == 1) {
                    //编辑群名称,发送广播通知名称变更
                    Intent intent = new Intent("cn.soldalix.classtree.action.EDIT_GROUP_NAME");
                    intent.putExtra("group_number", groupNumber);
                    intent.putExtra("group_name", getInputText());

                    GroupManager.sendBroadcast2(getActivity(), intent);
                }
                if (parentGroupNumber != null) {
                    MessageManager.sendRefreshBroadcast(getActivity(), parentGroupNumber);
                }
                setResultAndFinish(extra);
                return;
            case 3843:
                // Request id 3843 returns metaData.getObj(), the text saved in returnResult,
                // rather than rereading the editor.
                ClientResp clientResp = (ClientResp) response.getData();
                if (clientResp == null || clientResp.getCode() != 1) {
                    dismissProgress();
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                if (parentGroupNumber != null) {
                    MessageManager.sendRefreshBroadcast(getActivity(), parentGroupNumber);
                }
                Intent result = new Intent();
                result.putExtra("text", metaData.getObj());
                setResultAndFinish(result);
                return;
        }
        super.handleResponse(response);
    }

    @Override
    protected void returnResult(String text) {
        // If groupId is not a number, the parse error is logged and the GroupInfo is sent without
        // an id; the same holds for edit type 0 below.
        if (editType == 1) {
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setName(text);
            try {
                long id = Long.parseLong(groupId);
                groupInfo.setId(id);
            } catch (Exception e) {
                FileLogger.errorWithThrowable("CRMEditClientInfoFieldFragment", "parseLong error",e);
            }

            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            new CrmManager(getActivity().getApplicationContext())
                    .sendGroupInfo(groupInfo, getCurrentUserId(), new WeakRefResponseListener(this));
        } else if (editType == 2) {
            // One MetaData holds the value, tied to this group by setExtension, and is sent as a
            // one-element list.
            metaData = new MetaData();
            metaData.setMetaType(groupAvatar == 1 ? "m_class_num" : "m_scale");
            metaData.setExtension(groupNumber);
            metaData.setObj(text);
            ArrayList<MetaData> data = new ArrayList<>(1);
            data.add(metaData);
            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            new CrmManager(getActivity().getApplicationContext())
                    .updateMetaDatas(data, groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
        } else if (editType == 0) {
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setDescription(text);
            try {
                long id = Long.parseLong(groupId);
                groupInfo.setId(id);
            } catch (Exception e) {
                FileLogger.errorWithThrowable("CRMEditClientInfoFieldFragment", "parseLong error",e);
            }

            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            new CrmManager(getActivity().getApplicationContext())
                    .sendGroupInfo(groupInfo, getCurrentUserId(), new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        // Without arguments every field keeps its default, so editType stays 0 and the screen
        // edits the description.
        if (arg != null) {
            groupId = arg.getString("group_id");
            groupNumber = arg.getString("group_number");
            editType = arg.getInt("edit_type", 0);
            parentGroupNumber = arg.getString("parent_group_number");
            groupAvatar = arg.getInt("group_avatar", 0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Edit type 2 takes digits only and hides the counter.
        if (editType == 2) {
            getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            getCountEditTextView().getCountTextView().setVisibility(View.GONE);
        }
        // Outside the dual-panel layout the window pans for the keyboard and shows it at once.
        if (!isInDualPanel()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }
}
