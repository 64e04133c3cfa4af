/*
 * Lets the user pick one entry from a list loaded for a group and returns it to the caller as
 * JSON. createIntent stores the group number and name as arguments, and onCreate reads them back.
 * onActivityCreated starts the load, handleResponse fills the adapter, and a tap on a row ends the
 * screen with that row as the result.
 */
package cn.soldalix.groups.ui.userselect.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.SubscriberResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.userselect.UserListAdapter;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

@FragmentName("ChildrenSelectFragment")
public class ChildrenSelectFragment extends BaseListFragment<GroupRelationInfo> {
    public String groupNumber;
    public String groupName;

    /**
     * The keys "group_number" and "group_name" must match the ones read in onCreate.
     */
    public static Intent createIntent(Context context, String number, String name) {
        Intent intent = TitleBarFragment.newNormalIntent(context, ChildrenSelectFragment.class);
        intent.putExtra("group_number", number);
        intent.putExtra("group_name", name);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return 0;
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        // The adapter starts with no data, and rows appear only once handleResponse calls
        // setNewData. The option comes from an empty Builder, so it keeps the defaults: no roles,
        // single select, and friends, groups and members all shown.
        UserListAdapter adapter = new UserListAdapter(null);
        adapter.setSelectOption(UserSelectOption.Builder.create().build());
        return adapter;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The base handling runs first. The tapped row is then read from this fragment's own
        // adapter field, not from the adapter argument.
        super.onItemClick(adapter, view, position);
        GroupRelationInfo info = this.adapter.getItem(position);
        returnSelectedInfo(info);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.select_child);
    }

    /**
     * The entry's JSON goes under "json" and the screen finishes with it as the result. info must
     * not be null, since toJson is called on it directly.
     */
    public void returnSelectedInfo(GroupRelationInfo info) {
        Intent intent = new Intent();
        intent.putExtra("json", info.toJson());
        setResultAndFinish(intent);
    }

    @Override
    protected void handleResponse(Response response) {
        // Only the response with request id 10506 is handled here, and every other id is passed to
        // the base class.
        if (response.getRequestInfo().getRequestId() != 10506) {
            super.handleResponse(response);
        } else {
            SubscriberResp resp = (SubscriberResp) response.getData();
            // A null body, or any code other than 1, shows the response's message and leaves the
            // list unchanged.
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            } else {
                List<GroupRelationInfo> data = resp.getRelations();
                // A null or empty list leaves the adapter as it was, so rows already shown are not
                // cleared.
                if (data != null && !data.isEmpty()) {
                    adapter.setNewData(data);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        SummaryLogic logic = new SummaryLogic(getActivity());
        // Uses the groupNumber set in onCreate, which runs before this callback, together with the
        // current user's id.
        logic.loadChidList(groupNumber, this.getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is used without a null check, so the fragment must be started with the
        // bundle that createIntent supplies.
        final Bundle args = getArguments();
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
    }
}
