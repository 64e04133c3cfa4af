/*
 * Picks group members to praise on a message identified by the msg_id, content_text and status
 * arguments. With "hasChildren" set, the selection and all of these values are forwarded to
 * another evaluate-members screen. Otherwise it is sent at once as a message update holding one
 * praise entry per member. When reply 1027 succeeds, a message-list refresh is broadcast and the
 * screen closes. A local receiver registered in onStart and unregistered in onDestroy closes the
 * screen when the close-select-members broadcast arrives.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SlectGroupEvalucateMembers")
public class GroupEvaluateMembersFragment extends SelectGroupMembersFragment {

    /**
     * Read from the arguments in onCreate; submitPraise parses it as a long, so it must be a
     * decimal number.
     */
    private String msgId;
    private String contentText;
    private String status;
    /**
     * Decides in finishWithSelection whether to open the next screen or submit now.
     */
    private boolean hasChildren;
    /**
     * Created once; the null check in initCardHeader keeps later onStart calls from registering it
     * again.
     */
    private CloseReceiver closeReceiver;

    private void initCardHeader() {
        // Registers with the application context's LocalBroadcastManager, so only in-process
        // broadcasts reach the receiver.
        if(closeReceiver == null){
            closeReceiver = new CloseReceiver();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cn.soldalix.classtree.action.CLOSE_SELECT_MEMBERS_FRAGMENT");
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .registerReceiver(closeReceiver, intentFilter);

        }
    }

    private void refreshCardHeader() {
        // Unregisters from the same application-context manager used for registration; called from
        // onDestroy.
        if(closeReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .unregisterReceiver(closeReceiver);
        }
    }

    @Override
    protected void finishWithSelection(ArrayList<GroupRelationInfo> list,boolean b) {
        // An empty or null selection shows a tip and keeps the screen open; the boolean parameter
        // is not read here.
        if (list == null || list.isEmpty()) {
            showShortToast(R.string.please_select_encourage_person_tip);
            return;
        }
        if (hasChildren) {
            // Passes the group fields from the parent together with this screen's message values,
            // so the next screen gets the same inputs.
            Intent intent = NormalActivity.createEvaluateMembersIntent(getActivity(), groupType, groupNumber, groupId, messageType, list, msgId, contentText, status);
            startActivity(intent);
        } else {
            submitPraise(list);
        }
    }

    @Override
    public void onResponse(Response response) {
        // Only request 1027 is handled here, and code 1 means success; any other id goes to the
        // parent.
        if(response.getRequestInfo().getRequestId() == 1027) {
            dismissProgress();
            MessageResp resp = (MessageResp)response.getData();
            if(resp != null && resp.getCode() == 1) {
                Intent intent = new Intent();
                intent.setAction("cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
                // Broadcast before finishing, so screens that listen for the refresh action reload
                // their message list.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                finishCurrent();
            } else {
                UIAction.showResponseMessage(this,getActivity(),response, 0);
            }
        } else {
            super.onResponse(response);
        }
    }

    protected void submitPraise(List<GroupRelationInfo> list) {
        // Starts from the current user's sender info and copies the group, type, content, id and
        // status onto the message.
        Message msg = new Message();
        Utility.fillSenderInfo(msg);
        msg.setMessageType(messageType);
        msg.setGroupId(groupId);
        msg.setContent(contentText);
        msg.setId(Long.valueOf(msgId));
        msg.setStatus(status);

        List<PraiseInfo> praises = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            // Each member becomes a praise of type "1"; the user type is copied only when
            // non-empty, and ids keep the same order as praises.
            for (GroupRelationInfo g : list) {
                PraiseInfo praiseInfo = new PraiseInfo();
                praiseInfo.setUserId(g.getUserId());
                praiseInfo.setUserName(g.getName());
                praiseInfo.setType("1");
                if (!StringUtils.isEmpty(g.getUserType())) {
                    praiseInfo.setUserType(g.getUserType());
                }
                praises.add(praiseInfo);
                ids.add(g.getUserId());
            }
        }

        msg.setPraises(praises);
        msg.setMemberIds(ids);
        msg.setLocalId(MessageManager.randomId());

        // Non-cancelable progress stays up until onResponse dismisses it for request 1027.
        showProgress(getString(R.string.submitting_data), false);
        // The reply comes back through a weak-reference listener to onResponse.
        MessageManager.getInstance(getActivity().getApplicationContext()).
                updateGroupMessage4(msg, getCurrentUserId(),
                        3, new WeakRefResponseListener(this),
                        ClassTreeContract.McUris.mcSUri);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            msgId = bundle.getString("msg_id");
            contentText = bundle.getString("content_text");
            status = bundle.getString("status");
            hasChildren = bundle.getBoolean("hasChildren");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        refreshCardHeader();
    }

    @Override
    public void onStart() {
        super.onStart();
        initCardHeader();
    }

    class CloseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts once the fragment is detached, since finishCurrent needs an
            // attached fragment.
            if(!isAdded()) {
                return;
            }
            String action = intent.getAction();
            if("cn.soldalix.classtree.action.CLOSE_SELECT_MEMBERS_FRAGMENT".equals(action)) {
                finishCurrent();
            }
        }
    }
}
