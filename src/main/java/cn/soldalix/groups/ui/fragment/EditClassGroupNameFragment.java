/*
 * Lets the user type one line of text and either creates a new group under the group in the
 * group_id argument or renames that group, depending on the edit flag argument. onCreate reads the
 * arguments. returnResult receives the typed text and sends the matching GroupManager request with
 * a weak-reference listener back to this fragment. handleResponse then closes the screen on
 * success, or shows the server message and keeps the screen open on failure.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 修改班级群名称
 */
@FragmentName("EditClassGroupNameFragment")
public class EditClassGroupNameFragment extends EditSingleTextFragment {

    /**
     * Set only by the rename branch of returnResult. It is sent back under "text" when a 263
     * response succeeds.
     */
    private String newText;

    private String groupId;
    /**
     * When true, returnResult renames the group. When false (the default), it creates a group
     * whose parent is groupId.
     */
    private boolean editMode;
    public static String editModeKey = "edit";
    public String originalText;

    @Override
    protected void handleResponse(Response response) {
        // The response can arrive after the fragment is detached, when the getActivity() calls
        // below may return null.
        if (!isAdded()) {
            return;
        }

        Request request = response.getRequestInfo();
        int requestType = request.getRequestId();
        // Only request ids 263 and 279 are handled here; every other response falls through to the
        // base class.
        if (requestType != 263 &&
                requestType != 279) {
            super.handleResponse(response);
        } else {
            dismissProgress();
            GroupResp r = (GroupResp) response.getData();
            // A missing body or any code other than 1 counts as failure: the message is shown and
            // the screen stays open, so the user can submit again.
            if (r == null || r.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity().getApplicationContext(), response, 0);
            } else {
                // Only the 263 path returns the new text to the caller in a result intent; a
                // successful 279 simply closes.
                if (263 == request.getRequestId()) {
                    Intent i = new Intent();
                    i.putExtra("text", newText);
                    setResultAndFinish(i);
                } else {
                    finishCurrent();
                }
            }
        }
    }

    @Override
    protected void returnResult(String result) {
        if (!editMode) {
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setType("18");
            groupInfo.setName(result);
            // groupId must hold a decimal long; Long.parseLong throws NumberFormatException on
            // null or non-numeric text.
            groupInfo.setParentId(Long.valueOf(Long.parseLong(groupId)));
            groupInfo.setStatus("1");

            showLoadingWithId(R.string.submitting_data, false);

            ensureHandler();
            GroupManager api = new GroupManager(getActivity().getApplicationContext());
            api.addGroupInfo(279,
                    groupInfo, getCurrentUserId(), new WeakRefResponseListener(this));
        } else {
            // Unchanged text closes the screen without sending a request or setting a result.
            if (StringUtils.isEqual(result, originalText)) {
                finishCurrent();
                return;
            }

            ensureHandler();
            GroupManager api = new GroupManager(getActivity().getApplicationContext());
            api.updateGroupName(Long.parseLong(groupId), result,
                    getCurrentUserId(), new WeakRefResponseListener(this));
            showLoadingWithId(R.string.submitting_data, false);
            newText = result;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments, groupId stays null, so a later parseLong in returnResult throws.
        if (arguments == null) {
            return;
        }

        groupId = arguments.getString("group_id");
        arguments.getString("group_number");

        editMode = arguments.getBoolean(editModeKey, false);
        originalText = arguments.getString("text");
    }
}
