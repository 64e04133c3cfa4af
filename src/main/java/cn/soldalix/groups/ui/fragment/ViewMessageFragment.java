package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 * 查看消息: one message of a group, read from the messages stored on the device. The arguments
 * come from {@link cn.soldalix.groups.ui.ViewMessage#newIntent}: group_id, group_number,
 * group_type, group_name, msg_id and, optionally, content_uri.
 */
@FragmentName("ViewMessageFragment")
public class ViewMessageFragment extends BaseFragment {

    protected String groupId;
    protected String groupNumber;
    protected String groupType;
    protected String groupName;
    protected String messageId;
    /** The message's type, known once it is bound. */
    protected String messageType;
    protected Uri contentUri;

    private TextView contentView;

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
        View content = view.findViewById(R.id.content);
        if (content instanceof TextView) {
            contentView = (TextView) content;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new DetailTask(getActivity().getApplicationContext()).execute();
    }

    /**
     * Shows the message once it is read.
     */
    protected void onMessageBound(MessageDetail d) {
        messageType = d.getType();
        if (contentView != null) {
            contentView.setText(d.getSynthetizedContent());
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
            if (detail != null && isAdded()) {
                onMessageBound(detail);
            }
        }
    }
}
