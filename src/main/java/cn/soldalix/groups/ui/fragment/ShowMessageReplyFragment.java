/*
 * Shows the reply list of a message with input disabled, building on
 * ViewOfficalAccountMessageFragment's loading and reply handling. A like tap on a reply sends a
 * toggle through the parent's toggleLike. The praise response for request id 1028 then updates the
 * matching reply's praise flag and count in the current category and rebinds the reply adapter.
 * After the parent merges replies, a non-empty local list is replaced with the remote list.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.PraiseResp;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.ReplyListAdapter;
import cn.soldalix.groups.ui.view.ScrollChecker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 消息评论
 */
@FragmentName("ShowMessageReplyFragment")
public class ShowMessageReplyFragment extends ViewOfficalAccountMessageFragment
        implements ScrollChecker.ScrollableViewProvider {

    @Override
    protected boolean isInputEnabled() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.show_reply_list;
    }

    @Override
    public View getScrollableView() {
        // ScrollChecker receives the inner list view of the refreshable wrapper, not the wrapper
        // itself.
        return listView.getRefreshableView();
    }

    protected void updateReply(PraiseInfo info) {
        if (info == null || info.getMsgId() == null) {
            return;
        }

        // Replies of the current category; when there are none, there is nothing to update.
        ArrayList<Reply> replies = getCategory(currentCategory).replies;
        if (replies == null || replies.isEmpty()) {
            return;
        }
        for (Reply reply : replies) {
            // Only the first reply whose id matches the praise's message id is updated.
            if (reply.getId().equals(info.getMsgId())) {
                reply.setIsPraise(info.getIsPraise());
                reply.setPraiseCount(info.getCount());
                break;
            }
        }

        ReplyListAdapter adapter = getReplyAdapter();
        // Without an adapter, the reply data is still updated but not redrawn.
        if (adapter == null) {
            return;
        }

        adapter.setData(replies);
        adapter.notifyDataSetChanged();

    }

    @Override
    protected void mergeReplies(List<Reply> replies, List<Reply> remoteReplies) {
        super.mergeReplies(replies, remoteReplies);

        // replace the local replies with the remote list
        if (Utility.isEmpty((Collection<?>) replies)) {
            return;
        }
        replies.clear();
        replies.addAll(remoteReplies);
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 1028 is handled here; other ids go to the parent.
        if (requestId != 1028) {
            super.onResponse(response);
            return;
        }

        PraiseResp resp = (PraiseResp) response.getData();
        // A failed praise response is ignored without any message, and of a successful one only
        // the first praise entry is applied.
        if (resp == null || resp.getCode() != 1) {
            return;
        }

        List<PraiseInfo> praises = resp.getPraises();
        if (praises == null || praises.isEmpty()) {
            return;
        }

        PraiseInfo praiseInfo = praises.get(0);
        updateReply(praiseInfo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_like:
                // The reply is read from the tapped view's tag; a view without one is ignored.
                Reply reply = (Reply) v.getTag();
                if (reply == null) {
                    return;
                }
                super.toggleLike(String.valueOf(reply.getId()), v, true);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The soft keyboard is kept hidden when the screen opens, since input is disabled here.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty view is attached to the inner list, showing the empty-reply tip when there are
        // no replies.
        UIAction.setEmptyViewWithText(listView.getRefreshableView(), getActivity(), R.string.empty_reply_tip, null);
    }

}
