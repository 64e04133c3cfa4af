/*
 * Lets the user pick members of a group and remove them after a confirmation dialog. The right
 * title button opens the dialog, and its positive button calls initCardHeader, which sends one
 * exit-groups request for all checked ids. onResponse handles the reply tagged with request id 268
 * and passes other request ids to the superclass. On success it sends a DELETE_PERSON broadcast
 * carrying the group number and finishes the screen with an empty result intent.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("RemoveGroupMembersFragment")
public class RemoveGroupMembersFragment extends SelectGroupMembersFragment {

    /**
     * Title text button created in onViewCreated; onItemClickedHook rewrites its label, so it must
     * exist before any item click.
     */
    private Button okButton;
    private MessageDialog dialog2;

    /**
     * Despite its name, sends the removal request: checkedIds is copied into a primitive array
     * because exitGroups takes long[], a loading indicator without cancel is shown, and the reply
     * arrives in onResponse under id 268.
     */
    private void initCardHeader() {
        ensureHandler();

        long[] ids = new long[checkedIds.size()];
        int i = 0;
        for (Long id : checkedIds) {
            ids[i++] = id;
        }
        showLoadingWithId(R.string.submitting_data, false);

        GroupManager service = new GroupManager(getActivity());
        service.exitGroups(ids, groupNumber, 268, new WeakRefResponseListener(this));
    }

    @Override
    protected void onItemClickedHook() {
        super.onItemClickedHook();
        // The label shows the selection count; for example, 3 chosen ids give ok_with_count
        // formatted with 3, while a null or empty selection falls back to plain ok.
        if (selectedIds != null && !selectedIds.isEmpty()) {
            okButton.setText(getString(R.string.ok_with_count, selectedIds.size()));
        } else {
            okButton.setText(R.string.ok);
        }
    }

    @Override
    public void onResponse(Response response) {
        // Replies can arrive after the fragment is detached, when getActivity and getString are no
        // longer usable, so they are dropped.
        if (!isAdded()) {
            return;
        }

        int what = response.getRequestInfo().getRequestId();
        if (what != 268) {
            super.onResponse(response);
            return;
        }

        dismissProgress();
        GroupResp data = (GroupResp) response.getData();
        // Only code 1 counts as success; a null body or any other code shows the response message
        // instead.
        if (data != null && data.getCode() == 1) {
            Intent intent = new Intent("cn.soldalix.classtree.action.DELETE_PERSON");
            intent.putExtra("group_number", groupNumber);
            GroupManager.sendBroadcast2(getActivity(), intent);
            setResultAndFinish(new Intent());
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    protected void updateTitle(String nameToTitle) {
        UIAction.setTitleRes(this, R.string.remove_select_members_title);
        UIAction.setSubTitleText(this, StringUtils.nonNull(nameToTitle));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_btn) {
            // An empty selection stops here with a toast, so the dialog and the request never run
            // with nothing selected.
            if (selectedIds == null || selectedIds.isEmpty()) {
                showShortToast(R.string.group_members_err_delete_empty_select);
                return;
            }

            dialog2 = UIAction.createCommonDialog(
                    (Context)getActivity());
            dialog2.setMaxProgress(R.string.group_members_delete_batch_confirm_msg);
            dialog2.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
            dialog2.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    initCardHeader();
                }
            });
            dialog2.show();

        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the image button in the title bar so only the text OK button shows.
        view.findViewById(R.id.title_right_img_btn).setVisibility(View.GONE);
        okButton = UIAction.setRightTitleButton(view, R.string.ok, this);
    }
}
