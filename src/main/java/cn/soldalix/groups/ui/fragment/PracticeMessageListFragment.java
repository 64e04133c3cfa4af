/*
 * Shows the messages attached to one practice in a chapter. When opened with group details, it
 * also lets the user push that practice to the group as a message. On activity creation a cached
 * reply is shown first, then the list is requested through PracticeApi, and successful replies
 * with request id 8708 refill the adapter. The right title button publishes a message through
 * MessageManager; a successful reply with id 1026 or 1027 finishes the screen and returns the
 * first message's content as "text". Tapping a row's action area opens that message's URL.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.PracticeApi;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("PracticeMessageListFragment")
public class PracticeMessageListFragment extends BaseListFragment {

    /**
     * Both ids are kept as strings from the arguments and are parsed to long only when a message
     * is built.
     */
    private String chapterId;
    private String practiceId;

    private String groupNumber;

    /**
     * Set only when the arguments carry "group_id". While it is empty, no push button is shown and
     * sendMessage does nothing.
     */
    private String messageType;

    private PracticeMessageAdapter adapter;

    /**
     * The last list shown. The push button does nothing while this is null or empty.
     */
    private List<Message> messages;

    /**
     * Creates the adapter lazily with this fragment as its click listener, so onViewCreated and
     * showMessages work on the same instance.
     */
    private PracticeMessageAdapter getPracticeAdapter() {
        if (adapter == null) {
            adapter = new PracticeMessageAdapter(getActivity(), this);
        }
        return adapter;
    }

    private void sendMessage() {
        if (StringUtils.isEmpty(messageType)) {
            return;
        }

        Message msg = new Message();
        Utility.fillSenderInfo(msg);
        Utility.fillUserInfo(getActivity(), msg, groupNumber, getCurrentUserId());
        msg.setGroupNumber(groupNumber);
        msg.setRefId(MessageManager.randomId());
        // Long.parseLong throws NumberFormatException if chapterId or practiceId is null or not
        // numeric.
        msg.setChapterId(Long.parseLong(chapterId));
        // The practice id travels in the message's extra data, as the JSON form of an
        // ActivityData.
        ActivityData appLink = new ActivityData();
        appLink.setPracticeId(Long.parseLong(practiceId));
        msg.setExtData(appLink.toJson());
        msg.setMessageType(messageType);
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        MessageManager.getInstance(getActivity().getApplicationContext()).publishGroupMessage2(msg, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    private void showMessages(MessageResp r) {
        List<Message> list = r.getMessages();
        // Storing the list here is what enables the push button in onClick.
        messages = list;
        PracticeMessageAdapter adapter = getPracticeAdapter();
        adapter.setItems(messages);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1026:
            case 1027: {
                dismissProgress();
                MessageResp r = (MessageResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    List<Message> messages = r.getMessages();
                    Intent data = new Intent();
                    // The result carries "text" only when the reply includes at least one message;
                    // otherwise an empty Intent is returned.
                    if (messages != null && !messages.isEmpty()) {
                        data.putExtra("text", messages.get(0).getContent());
                    }
                    setResultAndFinish(data);
                    return;
                }
            }
            // Reached when the reply is null or its code is not 1.
            break;

            case 8708: {
                MessageResp r = (MessageResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    showMessages(r);
                    return;
                }
            }
            break;

            default:
                super.handleResponse(response);
                return;
        }

        // Shows the response's message for failed 1026, 1027 and 8708 replies; every other id has
        // already returned through the parent.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String currentUserId = getCurrentUserId();
        // The cache name is built from the same user, type, chapter and practice ids as the
        // request below, with the unused parts left null.
        String fileName = PracticeApi.buildPracticeFileName(currentUserId, "practice_message",
                null, null, null, chapterId, practiceId);

        // The cached reply fills the list before the network call; a cached reply whose code is
        // not 1 is ignored.
        MessageResp r = Utility.readCacheFile(getActivity(), currentUserId, fileName, MessageResp.class);
        if (r != null && r.getCode() == 1) {
            showMessages(r);
        }

        ensureHandler();
        PracticeApi api = new PracticeApi(getActivity().getApplicationContext());
        api.loadPracticeMessages(currentUserId, chapterId, practiceId, "practice_message",
                true, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_btn) {
            // There is nothing to push until a list has loaded.
            if (messages == null || messages.isEmpty()) {
                return;
            }
            sendMessage();
        } else if (id == R.id.action_item) {
            // The tag is the Message that the adapter's bindView attached to this row.
            Message obj = (Message) v.getTag();
            if (obj == null) {
                return;
            }
            String url = obj.getUrl();
            if (StringUtils.isEmpty(url)) {
                return;
            }
            Intent intent = NormalActivity.createUrlIntent(getActivity(), url);
            intent.putExtra("title", getString(R.string.practice_detail_title));
            startActivity(intent);

        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        chapterId = arg.getString("chapter_id");
        arg.getString("chapter_name");
        practiceId = arg.getString("practice_id");
        // Group fields are read only when a group id is present; without one, messageType stays
        // null and pushing is off.
        if (arg.containsKey("group_id")) {
            arg.getString("group_id");
            groupNumber = arg.getString("group_number");
            arg.getString("group_name");
            arg.getString("group_type");
            messageType = arg.getString("message_type");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the list means the push button does nothing until showMessages runs again.
        if (messages != null) {
            messages.clear();
            messages = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = this.listView;
        Resources resources = getResources();
        listView.setDividerHeight(resources.getDimensionPixelOffset(R.dimen.card_message_list_divider_height));
        // The push button appears only when a message type was supplied.
        if (!StringUtils.isEmpty(messageType)) {
            UIAction.setRightTitleButton(view, R.string.practice_push_title, this);
        }
        listView.setAdapter(getPracticeAdapter());
    }

    @Override
    protected int getTitleResId() {
        return R.string.practice_detail_title;
    }

    /**
     * Binds each Message's title and content to a row. The row's action view gets the fragment as
     * its click listener and the Message as its tag, which is how onClick finds the tapped
     * message.
     */
    public class PracticeMessageAdapter extends BaseListAdapter2<Message> {

        private View.OnClickListener clickListener;

        /**
         * 构造
         *
         * @param context 上下文对象
         */
        public PracticeMessageAdapter(Context context, View.OnClickListener clickListener) {
            super(context);
            this.clickListener = clickListener;
        }

        /**
         * 取得指定的数组项的 View
         */
        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated and wired only when no recycled view is offered. For a recycled
            // row the holder is read back from its tag, and its listener is already set.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = getInflater();
                convertView = inflater.inflate(R.layout.practice_message_list_item, parent, false);

                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.contentView = (TextView) convertView.findViewById(R.id.content);
                holder.actionView = convertView.findViewById(R.id.action_item);
                holder.actionView.setOnClickListener(clickListener);

                TextView view = (TextView) convertView.findViewById(R.id.key);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            bindView(holder, getItem(position));

            return convertView;
        }

        /** ViewHolder */
        class ViewHolder {
            TextView titleView;

            TextView contentView;

            View actionView;
        }

        /**
         * 绑定控件
         *
         * @param holder
         * @param message
         */
        private void bindView(ViewHolder holder, Message message) {
            holder.titleView.setText(StringUtils.emptyIfNull(message.getTitle()));
            holder.contentView.setText(StringUtils.emptyIfNull(message.getContent()));

            // Re-tagging on every bind keeps a recycled row pointing at the message it now shows.
            holder.actionView.setTag(message);
        }
    }
}
