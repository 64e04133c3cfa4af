/*
 * Shows the detail messages of one practice item in a list and opens the matching screen when a
 * row's action is tapped. On activity creation it binds any cached response found under a key
 * built by PracticeApi.buildPracticeFileName, then requests fresh data in every case; the reply
 * with request id 8709 rebinds the adapter. A local broadcast for a successful praxis submission
 * leads to message 1 on a Handler, and handleMessage reloads. The cacheKey value, read from the
 * member table, is shared by onClick and the adapter: "2" picks the detail path, otherwise each
 * message's answer flags choose between detail and answering.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.PracticeApi;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * 练习
 */
@FragmentName("SearchPracticeMessageListFragment")
public class SearchPracticeMessageListFragment extends PrefListFragment
        implements Handler.Callback {

    /**
     * Created lazily by getAdapter so the list and bindData share one instance.
     */
    private MessageAdapter adapter;
    private String groupNumber;
    /**
     * Message id from the arguments; it feeds the request, the cache file key and the pass screen.
     */
    private String msgId;
    /**
     * Registered in onActivityCreated and cleared in onDestroyView; the null check there keeps it
     * to one registration per view.
     */
    private UIAction.CommonReceiver receiver;
    /**
     * Holds the value returned by getLatestUserType rather than a file key; "2" switches rows and
     * clicks to the detail-only mode.
     */
    private String cacheKey;
    private String messageType;

    @Override
    protected int getTitleResId() {
        return R.string.practice_detail_title;
    }

    /**
     * Must first be called after cacheKey is set, because the adapter captures it once at
     * construction; onActivityCreated sets cacheKey before the first call.
     */
    private MessageAdapter getAdapter() {
        if (adapter == null) {
            adapter = new MessageAdapter(getActivity(), this, cacheKey);
        }
        return adapter;
    }

    /**
     * Passes the application context rather than the activity; the reply is matched in
     * handleResponse by request id 8709.
     */
    private void loadMessages() {
        ensureHandler();
        PracticeApi api = new PracticeApi(getActivity().getApplicationContext());
        api.loadNewPracticeDetail(groupNumber, getCurrentUserId(), msgId,
                messageType, true, new WeakRefResponseListener(this));
    }

    /**
     * Replaces the whole adapter list with the response's messages and redraws; it is used for
     * both the cached copy and the network reply, so whichever comes later is what stays on
     * screen.
     */
    private void bindData(MessageResp data) {
        MessageAdapter adapter = getAdapter();
        adapter.setData(data.getMessages());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        // Only id 8709 belongs to loadMessages; every other id goes to the superclass.
        int what = response.getRequestInfo().getRequestId();
        if (what != 8709) {
            super.handleResponse(response);
            return;
        }

        MessageResp data = (MessageResp) response.getData();
        // Code 1 means success; a null body or any other code shows the response message and keeps
        // whatever list is already shown.
        if (data != null && data.getCode() == 1) {
            bindData(data);
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            return false;
        }

        switch (msg.what) {
            case 1:
                loadMessages();
                break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String userId = getCurrentUserId();
        // The current user id fills both user arguments; the returned value is compared with "2"
        // in onClick and in the adapter.
        cacheKey = ContentQueries.GroupMember.getLatestUserType(getActivity(), groupNumber, userId, userId);
        messageType = "practice_message_detail";
        // Key of the cached response for this practice detail, built from the user id, the fixed
        // message type and msgId.
        String key = PracticeApi.buildPracticeFileName(userId, messageType, null, null, null, null, msgId);
        listView.setAdapter(getAdapter());
        // Cached data is shown at once when it has code 1, and loadMessages then fetches fresh
        // data regardless, so the list can fill before the network replies.
        MessageResp data = Utility.readCacheFile(getActivity(), userId, key, MessageResp.class);
        if (data != null && data.getCode() == 1) {
            bindData(data);
        }
        loadMessages();

        // Guards against registering a second receiver if onActivityCreated runs again before
        // onDestroyView clears the field.
        if (receiver == null){
            // The receiver gets a Handler whose callback is this fragment, plus the code 1 that
            // handleMessage maps to loadMessages.
            receiver = new UIAction.CommonReceiver(this, new Handler(this),
                    1,
                    "cn.soldalix.classtree.action.PRAXIS_SUBMIT_SUCCESS");

            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.PRAXIS_SUBMIT_SUCCESS");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;
        if (id == R.id.action_item) {//详情
            // The row's Message was put on the action view's tag by the adapter.
            cn.soldalix.groups.logic.transport.data.Message message =
                    (cn.soldalix.groups.logic.transport.data.Message) v.getTag();
            // In mode "2" every row opens the result screen with message type 1106, whatever the
            // answer flags are.
            if ("2".equals(cacheKey)) {
                intent = NormalActivity.practiceResultIntent(getActivity(), String.valueOf(message.getId()), groupNumber);
                intent.putExtra("message_type", "1106");
            } else {
                // A missing flag counts as DISABLED, so the row goes to answering; this matches
                // the adapter's rule for the same flag.
                Integer isAnswer = message.getIsAnswer();
                if (isAnswer == null){
                    isAnswer = Constants.ToggleFlag.DISABLED;
                }
                if (Constants.ToggleFlag.ENABLED.intValue() == isAnswer) { //显示答题详情
                    intent = NormalActivity.practiceDetailIntent(getActivity(), String.valueOf(message.getId()), groupNumber);
                    intent.putExtra("message_type", "1108");
                } else { //去解答
                    // The answering screen gets the message's extra text, with null turned to
                    // empty, and its content as the text extra.
                    intent = NormalActivity.practiceAnswerIntent(getActivity(), groupNumber, String.valueOf(message.getId()), StringUtils.nonNull(message.getExtraText()));
                    intent.putExtra("text", message.getContent());
                    intent.putExtra("message_type", "1108");
                }
            }
        } else if (id == R.id.title_right_btn){//过关/通过
            // The title button opens the pass screen for the whole practice item, identified by
            // msgId.
            intent = NormalActivity.practicePassIntent(getActivity(), msgId);
        } else {
            super.onClick(v);
            return;
        }
        // Only the two handled ids reach this line, since other clicks return after the superclass
        // call, so intent is always set here.
        startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present; of the values read, only group_number and msg_id are kept.
        Bundle bundle = getArguments();
        bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        bundle.getString("group_name");
        bundle.getString("group_type");
        msgId = bundle.getString("msg_id");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters from the same LocalBroadcastManager and nulls the field so the next
        // onActivityCreated registers afresh.
        if (receiver != null){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightTitleButton(view,R.string.practice_pass_title,this);
        // The divider height comes from a dimension resource converted to whole pixels.
        listView.setDividerHeight(getResources()
                .getDimensionPixelOffset(R.dimen.card_message_list_divider_height));
    }

    /**
     * Binds Message rows and decides for each row what the action label says, its colour, and
     * whether tapping it reaches the fragment's onClick.
     */
    public class MessageAdapter extends BaseListAdapter2<cn.soldalix.groups.logic.transport.data.Message> {

        private View.OnClickListener clickListener;
        /**
         * Copy of the fragment's cacheKey taken at construction; later changes to cacheKey do not
         * reach it.
         */
        private String type;

        /**
         * 构造{@link MessageAdapter}
         *
         * @param context Context
         * @param l       点击监听器 {@link View.OnClickListener}
         */
        public MessageAdapter(Context context, View.OnClickListener l, String type) {
            super(context);
            clickListener = l;
            this.type = type;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // Holder reuse: a new row caches its four views in a ViewHolder on its tag, and a
            // recycled row reads them back.
            if (convertView == null) {
                holder = new ViewHolder();
                view = getInflater().inflate(R.layout.practice_message_list_item, parent, false);
                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.contentView = (TextView) view.findViewById(R.id.content);
                holder.actionView = view.findViewById(R.id.action_item);
                holder.keyView = (TextView) view.findViewById(R.id.key);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            cn.soldalix.groups.logic.transport.data.Message message =
                    getItem(position);
            String title = message.getTitle();
            // An empty title hides the title view; the else branch makes it visible again for
            // recycled rows that hid it.
            if (StringUtils.isEmpty(title)) {
                holder.titleView.setVisibility(View.GONE);
            } else {
                holder.titleView.setText(StringUtils.nonNull(title));
                holder.titleView.setVisibility(View.VISIBLE);
            }

            holder.contentView.setText(StringUtils.nonNull(message.getContent()));

            // Tagging the action view is what lets onClick recover the message.
            holder.actionView.setTag(message);
            // The link colour defaults to the link_text resource and is replaced by the user's
            // colour when a UserInfo instance exists.
            int linkColor = getResources().getColor(R.color.link_text);
            UserInfo userInfo = UserInfo.getInstance();
            if (userInfo != null) {
                linkColor = userInfo.resolveLinkColor(getContext());
            }
            // Each branch below sets the listener explicitly, either to the fragment or to null,
            // because recycled rows keep the listener from the row they showed before.
            if ("2".equals(type)) {
                holder.keyView.setText(R.string.action_message_detail);
                holder.keyView.setTextColor(linkColor);
                holder.contentView.setTextColor(getResources().getColor(R.color.first_text_color));
                holder.actionView.setOnClickListener(clickListener);
            } else {
                Integer isAnswer = message.getIsAnswer();
                if (isAnswer == null){
                    isAnswer = Constants.ToggleFlag.DISABLED;
                }
                if (Constants.ToggleFlag.ENABLED.intValue() == isAnswer.intValue()) { // 显示答题详情
                    holder.keyView.setText(R.string.action_message_detail);
                    holder.keyView.setTextColor(linkColor);
                    holder.contentView.setTextColor(getResources().getColor(R.color.first_text_color));
                    holder.actionView.setOnClickListener(clickListener);
                } else {//去解答的判断
                    // Rule for unanswered rows: extData is parsed as ActivityData. The row shows
                    // that title in the secondary colour with no click listener only when the data
                    // parses, its answer flag is not ENABLED (missing counts as DISABLED), and the
                    // title is non-empty. Every other case shows the start-question link and stays
                    // clickable. For example, a missing isAbleAnswer with a title gives that
                    // title, not tappable; the same data with an empty title gives the
                    // start-question link.
                    String messageContent = message.getExtData();
                    if (!StringUtils.isEmpty(messageContent)){
                        ActivityData activityData = ActivityData.parse(messageContent);
                        if (activityData != null){
                            Integer isAbleAnswer = activityData.getIsAbleAnswer();
                            if (isAbleAnswer == null){
                                isAbleAnswer = Constants.ToggleFlag.DISABLED;
                            }
                            if (Constants.ToggleFlag.ENABLED.intValue() != isAbleAnswer.intValue() ){
                                String activityName = activityData.getTitle();
                                if (!StringUtils.isEmpty(activityName)){
                                    holder.keyView.setText(StringUtils.nonNull(activityData.getTitle()));
                                    holder.keyView.setTextColor(getResources().getColor(R.color.second_text_color));
                                    holder.actionView.setOnClickListener(null);
                                }else {
                                    holder.keyView.setText(getString(R.string.praxis_start_question));
                                    holder.keyView.setTextColor(linkColor);
                                    holder.actionView.setOnClickListener(clickListener);
                                }
                            } else {
                                holder.keyView.setText(getString(R.string.praxis_start_question));
                                holder.keyView.setTextColor(linkColor);
                                holder.actionView.setOnClickListener(clickListener);
                            }
                        }else {
                            holder.keyView.setText(getString(R.string.praxis_start_question));
                            holder.keyView.setTextColor(linkColor);
                            holder.actionView.setOnClickListener(clickListener);
                        }
                    }else {
                        holder.keyView.setText(getString(R.string.praxis_start_question));
                        holder.keyView.setTextColor(linkColor);
                        holder.actionView.setOnClickListener(clickListener);
                    }
                }
            }
            return view;
        }

        /**
         * Caches a row's views so getItemView avoids repeated findViewById calls on recycled rows.
         */
        class ViewHolder {
            TextView titleView;
            TextView contentView;
            View actionView;
            TextView keyView;
        }
    }
}
