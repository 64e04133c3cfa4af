/*
 * Extends message search for notice board posts. Tapping an item of type "1185" sends a sign-up
 * request instead of running the default item action. The reply to that request, id 1071, either
 * hides the tapped row's key view or reloads the list. A receiver registered in
 * `onActivityCreated` also reloads the list on "refresh_list" broadcasts and is unregistered in
 * `onDestroyView`.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

@FragmentName("SearchNoticeBoardFragment")
public class SearchNoticeBoardFragment extends SearchMessageFragment {
    private TextView keyView;
    private MGReceiver receiver;

    @Override
    protected void handleItemAction(View v, boolean checked) {
        // The tapped row's key view is kept so `onResponse` can hide it; only the most recent tap
        // is remembered.
        final MessageDetail detail = (MessageDetail)v.getTag();
        String type = detail.getType();
        keyView = (TextView) v.findViewById(R.id.key);
        if ("1185".equals(type)) {
            String msgId = detail.getMsgId();

            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            MessageManager.getInstance(getActivity().getApplicationContext()).noticeboardSignUp2(msgId, new WeakRefResponseListener(this));

        } else {
            super.handleItemAction(v, checked);
        }
    }


    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 1071) {
            super.onResponse(response);
            return;
        }

        dismissProgress();
        MessageResp resp = (MessageResp) response.getData();
        if (resp != null && resp.getCode() == 1) {

            final List<Message> messages = resp.getMessages();
            if (messages == null || messages.isEmpty()) {
                return ;
            }
            Message xx = messages.get(0);
            Integer readed = xx.getReaded();
            if (readed !=null && readed == 2) {
                keyView.setVisibility(View.GONE);
            } else {
                refreshMessages();
            }
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reloads the list whenever a "refresh_list" broadcast arrives while the view exists.
        receiver = new MGReceiver(this,451, new MGReceiver.ReceiveCallback() {
            @Override
            public void onIntentReceived(Intent intent, int resultCode) {
                refreshMessages();
            }
        }, "refresh_list");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters in step with the view's lifetime, matching the registration in
        // `onActivityCreated`.
        receiver.unregister();
    }
}
