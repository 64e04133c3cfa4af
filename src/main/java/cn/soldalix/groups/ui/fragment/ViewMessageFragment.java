package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.ReplyListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.ReplyListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ApprovalView;
import cn.soldalix.groups.ui.view.MessageHeaderView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 * 查看消息: one message of a group, read from the messages stored on the device; a message not stored
 * there (or with force_reload) is fetched by its id and read again from the group's table. Its card
 * (sender, text, media) is bound by the layout's {@link MessageHeaderView}, its replies listed below. The arguments
 * come from {@link cn.soldalix.groups.ui.ViewMessage#newIntent}: group_id, group_number,
 * group_type, group_name, msg_id and, optionally, content_uri and force_reload.
 */
@FragmentName("ViewMessageFragment")
public class ViewMessageFragment extends BaseFragment implements ApprovalView.CustomActionListener {

    protected String groupId;
    protected String groupNumber;
    protected String groupType;
    protected String groupName;
    protected String messageId;
    /** The message's type, known once it is bound. */
    protected String messageType;
    protected Uri contentUri;
    /** Whether the message is fetched from the server even when it is stored. */
    protected boolean forceReload;
    private boolean fetched;

    private MessageHeaderView headerView;
    private ReplyListAdapter replyAdapter;
    private boolean repliesAsked;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("group_id");
            groupNumber = args.getString("group_number");
            groupType = args.getString("group_type");
            groupName = args.getString("group_name");
            messageId = args.getString("msg_id");
            contentUri = args.getParcelable("content_uri");
            forceReload = args.getBoolean("force_reload", false);
        }
        if (groupNumber == null && groupId != null && groupId.equals(GroupSessionFacade.getGroupId())) {
            // the notice/receipt factories hand the group's id only: the open group's number
            groupNumber = GroupSessionFacade.getGroupNumber();
        }
    }

    protected int getLayoutId() {
        return R.layout.view_message;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, groupName == null ? "" : groupName);
        View header = view.findViewById(R.id.message_header_view);
        if (header instanceof MessageHeaderView) {
            headerView = (MessageHeaderView) header;
            headerView.setHeaderShown(true);
            headerView.setApprovalListener(this);
        }
        View list = view.findViewById(R.id.list);
        if (list instanceof ListView) {
            replyAdapter = new ReplyListAdapter(getActivity(), false);
            ((ListView) list).setAdapter(replyAdapter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new DetailTask(getActivity().getApplicationContext()).execute();
    }

    /** Fetches the message by its id; the reply is stored in the group's message table. */
    protected void fetchMessage() {
        fetched = true;
        MessageManager.getInstance(getActivity().getApplicationContext())
                .getMessageById2(messageId, groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        if (response.getRequestInfo().getRequestId() == 1034) {
            contentUri = null;
            new DetailTask(getActivity().getApplicationContext()).execute();
            return;
        }
        if (response.getRequestInfo().getRequestId() == 1046) {
            ReplyListResp resp = (ReplyListResp) response.getData();
            if (resp != null && resp.getReplys() != null && replyAdapter != null) {
                replyAdapter.setData(resp.getReplys());
            }
            return;
        }
        super.handleResponse(response);
    }

    /** The approval row's agree: the message is approved with action "4", as on the message's detail. */
    @Override
    public void onSubmit(MessageDetail approvalInfo) {
        MessageManager.getInstance(getActivity().getApplicationContext()).sendExecutorMessage(approvalInfo.getGroupNumber(),
                approvalInfo.getMsgId(), getCurrentUserId(), "4", approvalInfo.getType(), 0, new WeakRefResponseListener(this), contentUri);
    }

    /** The custom-action row (the types ApprovalView gives it) is the approver's agree too. */
    @Override
    public void onCustomClick(ApprovalView v, MessageDetail approvalInfo) {
        onSubmit(approvalInfo);
    }

    /**
     * Shows the message once it is read, then asks for its replies.
     */
    protected void onMessageBound(MessageDetail d) {
        messageType = d.getType();
        if (headerView != null) {
            headerView.setContentUri(contentUri);
            headerView.bindFromLocal(this, getCurrentUserId(), messageId, groupId, groupNumber, groupName, groupType);
        }
        if (replyAdapter != null && !repliesAsked) {
            repliesAsked = true;
            MessageManager.getInstance(getActivity().getApplicationContext())
                    .loadRepliesAfter(messageId, getCurrentUserId(), 1, null, new WeakRefResponseListener(this));
        }
    }

    private class DetailTask extends AsyncTask<Void, Void, MessageDetail> {
        private final Context context;
        private final String userId = getCurrentUserId();

        DetailTask(Context context) {
            this.context = context;
        }

        @Override
        protected MessageDetail doInBackground(Void... params) {
            return MessageQueries.queryMessageDetail(context, contentUri, messageId, groupNumber, userId);
        }

        @Override
        protected void onPostExecute(MessageDetail detail) {
            if (!isAdded()) {
                return;
            }
            if (detail != null) {
                onMessageBound(detail);
            }
            if (!fetched && (detail == null || forceReload)) {
                fetchMessage();
            }
        }
    }
}
