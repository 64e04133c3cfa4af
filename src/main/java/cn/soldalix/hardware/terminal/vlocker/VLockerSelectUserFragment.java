/*
 * Shows the members of a group, fetched with user type 4, and binds a locker box allotment to the
 * member the user taps. The launching screen passes the group number, group name and the Allot as
 * intent extras, which SimpleAutowire fills into the fields. onActivityCreated starts the member
 * query, and onItemClick fills the Allot with the chosen member and submits it as a one-element
 * VLockerBoxAllotsResp. onResponse fills the list or finishes the screen after a successful bind,
 * and any reply whose code is not 1 shows the server message and keeps the screen open.
 */
package cn.soldalix.hardware.terminal.vlocker;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.VLockerBoxAllotsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

/**
 * 为存包柜箱格选择绑定用户的页面
 */
@FragmentName("VLockerSelectUserFragment")
public class VLockerSelectUserFragment extends KvRecycleViewFragment<GroupRelationInfo> {
    /**
     * 群组名称
     */
    @SimpleAutowire(value = "group_name")
    private String mGroupName;
    /**
     * 群组编号
     */
    @SimpleAutowire(value = "group_number")
    private String mGroupNumber;
    /**
     * Filled from the "data" extra set by launch; onItemClick edits and resends this same object
     * on each tap, so a second tap overwrites the first member's fields.
     */
    @SimpleAutowire("data")
    private VLockerBoxAllotsResp.Allot mAllot;
    /**
     * Both request helpers are created in onActivityCreated, and their replies come back to
     * onResponse through a WeakRefResponseListener.
     */
    private GroupManager mAllotQueryLogic;
    private TerminalRequests mAllotBindLogic;

    /**
     * 使用指定的参数启动此页面
     *
     * @param fragment 启动页面的 fragment
     * @param groupNumber 群组编号
     * @param groupName 群组名称
     * @param allot    存包柜箱格分配信息
     * @param requestCode 请求码
     */
    public static void launch(Fragment fragment, String groupNumber, String groupName, VLockerBoxAllotsResp.Allot allot, int requestCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), VLockerSelectUserFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("data", allot);
        fragment.startActivityForResult(intent, requestCode);
    }

    private void showUsers(GroupResp resp) {
        // setNewData replaces the whole list with the group's relations rather than appending to
        // it.
        adapter.setNewData(resp.getRelations());
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, GroupRelationInfo item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, item.getName());
    }

    @Override
    public void onResponse(Response response) {
        // Replies that arrive after the fragment is detached are ignored, so no dialog or result
        // is touched.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        BaseResp resp = (BaseResp) response.getData();
        // The request id is only examined when the body is present and its code is 1; a null body
        // or any other code, for either request, takes the error branch.
        if (resp != null && resp.getCode() == 1) {
            switch (requestId) {
                case 319:
                    dismissProgress();
                    showUsers((GroupResp) resp);
                    break;
                case 17413:
                    dismissProgress();
                    // The caller receives an empty intent; the updated Allot is not put into it.
                    setResultAndFinish(new Intent());
                    break;
                default:
                    super.onResponse(response);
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
        showLoadingRes(R.string.loading_data);
        mAllotQueryLogic = new GroupManager(getAppContext());
        mAllotBindLogic = new TerminalRequests(getAppContext());
        ensureHandler();
        // Integer.valueOf("4").intValue() evaluates to the int 4, the user type passed to the
        // query.
        mAllotQueryLogic.getUserListByType(mGroupNumber, Integer.valueOf("4").intValue(), getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // position is used directly as an index into the adapter's data list.
        GroupRelationInfo item = this.adapter.getData().get(position);
        showLoadingRes(R.string.loading_data);
        VLockerBoxAllotsResp resp = new VLockerBoxAllotsResp();
        List<VLockerBoxAllotsResp.Allot> allots = new ArrayList<VLockerBoxAllotsResp.Allot>();
        // The member's user id, name and group id and the screen's group name are written into the
        // Allot before it is wrapped and sent.
        mAllot.setUserId(item.getUserIdLong());
        mAllot.setUname(item.getName());
        mAllot.setGname(mGroupName);
        mAllot.setGroupId(item.getGroupId());
        mAllot.setStatus("1");
        allots.add(mAllot);
        resp.setAllots(allots);
        mAllotBindLogic.allotVLockerToUser(resp, new WeakRefResponseListener(this));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On open, a toast shows the box number of the Allot being assigned.
        showShortToast(AppResources.getFormattedString(R.string.smart_terminal_vlock_box_number, new Object[]{mAllot.getBoxnum()}));
        View sectionItem = LayoutInflater.from(getActivity()).inflate(R.layout.list_section_item, recyclerView, false);
        ((TextView) sectionItem.findViewById(R.id.section_title)).setText(R.string.select_bind_obj_title);
        // The section title is added as a header view above the member rows.
        adapter.addHeaderView(sectionItem);
    }
}
