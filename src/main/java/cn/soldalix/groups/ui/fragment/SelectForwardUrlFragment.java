/*
 * Forwards a URL with a title and a message type to the groups the user selects; the superclass
 * supplies the selection and calls forwardMessage. The arguments extra_url, title and message_type
 * are read in onCreate and copied into one ForwardMessage whose content type is "url".
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.ForwardMessage;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;

@FragmentName("SelectForwardUrlFragment")
public class SelectForwardUrlFragment extends SelectGroupsToForwardFragment {

    private String extraUrl;
    private String title;
    private String messageType;

    @Override
    protected int getTitleRes() {
        return R.string.forward;
    }

    @Override
    protected void forwardMessage(ArrayList<String> selectedIds) {
        // A null or empty selection sends nothing and shows no loading indicator.
        if (selectedIds != null && !selectedIds.isEmpty()) {
            ForwardMessage message = new ForwardMessage();
            message.setGroupIds(selectedIds.toArray(new String[selectedIds.size()]));
            // Each forward gets a fresh random local id from MessageManager.
            message.setLocalId(MessageManager.randomId());
            message.setTitle(title);
            message.setUrl(extraUrl);
            message.setMessageType(messageType);
            message.setContentType("url");
            Utility.fillSenderInfo(message);
            ensureHandler();
            // The loading dialog cannot be cancelled; the reply goes to the listener wrapping this
            // fragment.
            showLoadingWithId(R.string.select_groups_to_forward_forwarding, false);
            MessageManager.getInstance(getActivity().getApplicationContext()).
                    forward2(getCurrentUserId(), message, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        extraUrl = bundle.getString("extra_url");
        title = bundle.getString("title");
        messageType = bundle.getString("message_type");
    }
}
