/*
 * Lists groups tied to the current group so the user can pick one, choose members from it, and
 * send that choice back. onActivityCreated finds the local record for mGroupNumber and, if it has
 * a PId, passes it to GroupManager.queryWelcomeApp. The reply with request id 343 fills the list.
 * Tapping a row opens member selection with request code 4107, and an OK result from that screen
 * is returned unchanged. When the local record or its PId is missing, the screen closes at once.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择另一个班级的成员
 */

@FragmentName("EduSelectOtherFragment")
public class EduSelectOtherFragment extends KvRecycleViewFragment<GroupInfo> {

    @SimpleAutowire("group_name")
    String mGroupName;
    @SimpleAutowire("group_number")
    String mGroupNumber;
    @SimpleAutowire("filter_ids")
    ArrayList<String> mFilterIds;
    /**
     * Puts the group number, group name and filter ids into the intent in that order.
     */
    public static Intent newIntent(Context context, String groupNumber, String groupName, ArrayList<String> filterIds) {
        Intent intent = newNormalIntent(context, EduSelectOtherFragment.class);
        ArgumentInjector.injectIntent(intent, EduSelectOtherFragment.class, groupNumber, groupName, filterIds);
        return intent;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, final GroupInfo item) {
        super.convertItem(holder, item);
        // A null name is shown as an empty string.
        holder.setText(R.id.key, StringUtils.nullToEmpty(item.getName()));
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 343, the group query from onActivityCreated, is handled here.
        if (requestId != 343) {
            super.onResponse(response);
            return;
        }
        GroupResp resp = (GroupResp) response.getData();
        // Code 1 replaces the list through setData2; anything else, including null data, goes to
        // handleError.
        if (resp != null && resp.getCode() == 1) {
            List<GroupInfo> groups = resp.getGroups();
            setData2(groups);
        } else {
            handleError(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looks up the group in the local content store resolved for the current user.
        ContentQueries.GroupInfo2 group = ContentQueries.GroupInfo2.findByNumber(getActivity(), CommCheck.resolveUri(getActivity(), getCurrentUserId()), mGroupNumber, getCurrentUserId());

        // Without a record or with an empty PId nothing is queried and the screen finishes.
        if (group != null && !StringUtils.isEmpty(group.getPId())) {
            GroupManager.newInstance(getActivity()).queryWelcomeApp(group.getPId(), this.getWeakListener());
        } else {
            finishCurrent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 4107:
                    // A member selection confirmed with OK is forwarded as this screen's result,
                    // using the same data intent.
                    setResultAndFinish(data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        GroupInfo groupInfo = (GroupInfo) adapter.getItem(position);
        // Rows without an id are ignored.
        if (groupInfo == null || groupInfo.getId() == null) {
            return;
        }
        // Passes the chosen group's id, group id and name, plus this screen's filter ids and group
        // number and name, so the member screen can use them.
        startActivityForResult(NormalActivity.newSelectMemberIntent(getActivity(), String.valueOf(groupInfo.getId()), groupInfo.getGroupId(), groupInfo.getGroupName(), true, null, mFilterIds, mGroupNumber, mGroupName), 4107);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.add_group_member_from_other_group);
    }
}
