/*
 * Lists the children of a clock-in message with each child's clock status, and opens the clock
 * detail page for a tapped child. onActivityCreated binds GroupManager and queries the children
 * for today's compact date, the message id and the sender id. handleResponse takes only request id
 * 372 and puts the returned relations into the adapter. The list reloads whenever the
 * "refrsh_remark" broadcast arrives or the detail page returns. The receiver registered in
 * onActivityCreated is unregistered in onDestroy.
 */
package cn.soldalix.architecture.clock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.Date;
import java.util.List;

@FragmentName("ChooseChildFragment")
public class ChooseChildFragment extends KvRecycleViewFragment<GroupRelationInfo> {

    /**
     * Message id bound under "message_id"; used by every children query and passed on to the
     * detail page.
     */
    @SimpleAutowire("message_id")
    String msgId;

    /**
     * Sender id bound under this exact key spelling; onItemClick forwards it under the same key
     * and ClockDetailFragment reads that key, so all three must stay identical.
     */
    @SimpleAutowire("messaeg_from_user_id")
    String fromUid;
    private GroupManager groupManager;
    private MGReceiver receiver;

    public static Intent newIntent(Context context,String messageId,String fromUid,String json){
        // Arguments are passed in the order json, messageId, fromUid.
        return NormalActivityIntents.createIntentWithArgs(context,ChooseChildFragment.class,json,messageId,fromUid);
    }
    @Override
    public void convertItem(BaseRVHolderWrapper helper, GroupRelationInfo item) {
        super.convertItem(helper, item);
        helper.setText(R.id.key, item.getName());
        String remark = item.getRemark();// 打卡状态，1 为已打卡
        // Calling equals on the literal keeps a null remark safe: remark null or "0" shows
        // not_clock, and only "1" shows already_clock.
        helper.setText(R.id.value, String.valueOf("1").equals(remark)? R.string.already_clock : R.string.not_clock);
    }

    @Override
    protected void handleResponse(Response response) {
        // Only request id 372 is the children query; every other response goes to the superclass.
        if (response.getRequestInfo().getRequestId()!= 372) {
            super.handleResponse(response);
            return;
        }

        GroupResp groupResp = (GroupResp) response.getData();
        // Missing data shows the server's message, and the current list stays as it was.
        if (null == groupResp) {
            UIAction.showResponseMessage(this, getActivity(),response, 0);
            return;
        }
        List<GroupRelationInfo> list = groupResp.getRelations();
        // An empty result returns before setNewData, so a previously shown list is not cleared.
        if (Utility.isEmpty(list)) {
            return;
        }
        adapter.setNewData(list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showShortToast2(R.string.select_child);
        groupManager = new GroupManager(getAppContext());
        loadChildren();

        // ClockDetailFragment sends this broadcast after a successful clock-in, so the statuses
        // reload without leaving the page.
        receiver = new MGReceiver(this, new MGReceiver.ReceiveCallback() {
            @Override
            public void onIntentReceived(Intent intent, int localVersion) {
                loadChildren();
            }
        },"refrsh_remark");
    }
    private void loadChildren(){
        // The date is computed on each call, so a reload after midnight asks for the new day.
        String curDate = TimeFormatUtil.formatCompactDate(new Date());
        groupManager.queryPunchcardChildren(msgId,curDate,fromUid,getWeakListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is still null if the fragment is destroyed before onActivityCreated ran.
        if (receiver!=null){
            receiver.unregister();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
        super.onItemClick(baseQuickAdapter, view, i);
        // The guard covers a null item at the tapped position.
        GroupRelationInfo groupRelationInfo = adapter.getItem(i);
        if (groupRelationInfo==null){
            return;
        }
        // Group context comes from GroupSessionFacade rather than from this page's arguments.
        Intent intent = ClockDetailFragment.newIntentWithExtras(getActivity(), msgId, GroupSessionFacade.getGroupId(),
                GroupSessionFacade.getGroupNumber(), GroupSessionFacade.getGroupType(), GroupSessionFacade.getGroupName());
        intent.putExtra("messaeg_from_user_id",fromUid);
        // The child's relation JSON goes under "json"; the detail page reads its userId and sends
        // it as a query parameter.
        intent.putExtra("json",groupRelationInfo.toJson());
        // The callback reloads on every result, whatever the response code.
        startActivityWithCallback(intent, 4108, new BaseFragment.ResultCallback() {
            @Override
            public void onResult(int requestCode, int responseCode, Intent data) {
                loadChildren();
            }
        });
    }
}
