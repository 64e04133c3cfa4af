/*
 * Creates a new group from the name and logo collected by CreateGroupBaseFragment, sends it to the
 * server and, on success, opens the new group's screen in place of this one. A submitting flag
 * blocks repeat submits from the moment a request goes out until a failed reply clears it.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

@FragmentName("CreateGroupFragment")
public class CreateGroupFragment extends CreateGroupBaseFragment {

    /**
     * True while a create request is pending; only a failed reply clears it, because a successful
     * one finishes the screen.
     */
    private boolean submitting;

    /**
     * Hook called with the built group just before the request is sent; it does nothing here.
     */
    protected void onGroupCreated(GroupInfo groupInfo) {}

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.create_group_group_title);
    }

    @Override
    protected CharSequence getNameLabel() {
        return getString(R.string.create_group_hint_group_name);
    }

    @Override
    protected void submitForm(String name, String logo_) {
        if (submitting) {
            return;
        }

        ensureHandler();
        GroupInfo info = new GroupInfo();
        info.setName(name);
        info.setLogo(logo_);
        // Every group created from this screen carries group flag "1".
        info.setGroupFlag("1");
        onGroupCreated(info);
        new GroupManager(getActivity().getApplicationContext()).addGroup(info, getCurrentUserId(), new WeakRefResponseListener(this));
        showLoadingWithId(R.string.submitting_data, false);
        // The flag is set right after the request is sent, so any further submit before the reply
        // returns at once.
        submitting = true;
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request r = response.getRequestInfo();
        int rid = r.getRequestId();
        switch (rid) {
            // Request 256 succeeds only when the reply has code 1 and its first group has an id, a
            // group number and a type; every other case falls through to the error handling below.
            case 256: {
                GroupResp data = (GroupResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    List<GroupInfo> items = data.getGroups();
                    if (items != null && !items.isEmpty()) {
                        GroupInfo info = items.get(0);
                        if (info != null) {
                            Long id = info.getId();
                            String groupNumber = info.getGroupId();
                            String type = info.getType();
                            if (id != null && !StringUtils.isEmpty(groupNumber) &&
                                    !StringUtils.isEmpty(type)) {
                                String name = info.getName();
                                // The current user is passed as the only member id to the new
                                // group's screen.
                                ArrayList<String> ids = new ArrayList<String>();
                                ids.add(getCurrentUserId());
                                Intent intent = NormalActivity.createGroupIntent(getActivity(), String.valueOf(id), groupNumber, name, type, ids);
                                startActivityAndFinish(intent);
                                return;
                            }
                        }
                    }
                }
                // On failure the progress is hidden and submitting is cleared, so the user can
                // send the form again.
                dismissProgress();
                submitting = false;
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
            break;
            default:
                super.handleResponse(response);
                break;
        }
    }
}
