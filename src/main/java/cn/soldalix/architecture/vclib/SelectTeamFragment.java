/*
 * Reuses the in-class online user grid so that one member can be picked and given a team, and then
 * submits the choice. Each tap clears the team type of the previously tapped user and marks the
 * new one with SINGLE, so taps here mark only one user at a time. The title's right image button
 * sends the inherited selectedUsers to VcMemberManager.setTeamInfo as a map from user id to team
 * type. A response with request id 7435 and code 1 finishes the screen with an empty result
 * intent; any other code shows the server message.
 */
package cn.soldalix.architecture.vclib;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.VcMemberManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ClassroomResp;
import cn.soldalix.groups.logic.transport.data.User;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.fragment.InClassOnlineUsersFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;
import java.util.Map;

@FragmentName("VcSelectTeamFragment")
public class SelectTeamFragment extends InClassOnlineUsersFragment {

    /**
     * The user marked by the last tap; its team type is reset to null before the next tap is
     * handled.
     */
    private User selectedUser;

    @Override
    protected boolean popFragment() {
        return true;
    }

    @Override
    protected boolean showTeamIcon() {
        return true;
    }

    private void exitSelectMode() {
        // With nothing selected the button does nothing: no progress dialog and no request.
        if (Utility.isEmpty(selectedUsers)) {
            return;
        }

        showProgressDialog(R.string.submitting_data);

        VcMemberManager m = new VcMemberManager(getAppContext());
        ClassroomResp data = new ClassroomResp();
        ClassroomResp.ClassroomInfo classroomInfo = new ClassroomResp.ClassroomInfo();
        data.classroom = classroomInfo;
        Map<String, Integer> map = new HashMap<>(selectedUsers.size());
        classroomInfo.msgId = msgId;
        classroomInfo.teamMap = map;

        for (User user : selectedUsers) {
            String userId = user.getUserId();
            Integer teamType = user.getTeamType();
            // Any team type other than SINGLE, including null, is sent as MULTIPLE.
            map.put(userId, Constants.SelectionMode.SINGLE.equals(teamType)
                    ? Constants.SelectionMode.SINGLE : Constants.SelectionMode.MULTIPLE);
        }

        // The reply arrives in handleResponse through a weak-reference listener tied to this
        // fragment.
        m.setTeamInfo(data, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        // The progress dialog is dismissed for every response, including those passed on to the
        // parent.
        dismissProgress();
        if (response.getRequestInfo().getRequestId() == 7435) {
            BaseResp data = (BaseResp) response.getData();
            if (data == null || data.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }

            setResultAndFinish(new Intent());

        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_right_img_btn) {
            exitSelectMode();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the same user again clears it here and re-marks it below, so it stays selected:
        // tap A gives A SINGLE, a second tap on A sets null, then SINGLE again.
        if (selectedUser != null) {
            selectedUser.setTeamType(null);
            selectedUser = null;
        }
        User u = (User) classGrid.getMembers().getItem(position);

        // A user that already carries a team type it did not get from a tap here is left as it is
        // and is not tracked.
        if (u.getTeamType() == null) {
            u.setTeamType(Constants.SelectionMode.SINGLE);
            selectedUser = u;
        }
        classGrid.notifyDataChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The text button on the right is hidden and replaced by an image OK button whose clicks
        // reach onClick.
        view.findViewById(R.id.title_right_btn).setVisibility(View.GONE);
        UIAction.setRightImageButton(view, R.drawable.bg_button_ok, this);
        UIAction.setTitleRes(this, R.string.vc_select_team_title);

        // The group grid is hidden, so only the class member grid can be picked from.
        groupGrid.setVisibility(View.GONE);
        sectionView.setText(R.string.select_vc_team);
    }
}
