/*
 * Lists the people recorded on one message's appraisal and opens a per-person screen when one is
 * tapped. onCreate rebuilds the message from the "json_string" argument and closes the screen when
 * that yields nothing. initViews sets up the list with a ChildAdapter. loadMessageData refreshes
 * the message remark from stored content records, parses it as a Message.Appraise and hands its
 * users to the adapter. It runs directly on the first resume and, on later resumes, through
 * handler2 after a 600 ms delay.
 */
package app.homework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

/**
 * 作用: 选择参与班级作业人的子女
 */
@FragmentName("HomeWorkSelectChildFragment")
public class HomeWorkSelectChildFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener {

    protected ListView listView;
    protected ChildAdapter adapter;

    protected String title;
    /** 群id*/
    protected String groupId;
    /**组号*/
    protected String groupNumber;
    /**组名*/
    protected String groupName;
    /**组分类*/
    protected String groupType;
    /**
     * Passed unchanged to the homework-user screen opened from onItemClick.
     */
    protected int count;
    /**消息类型*/
    protected String messageType;
    /**用户类型*/
    protected String userType;

    /**
     * Parsed from the arguments in onCreate. loadMessageData overwrites its remark with the stored
     * one, and onItemClick reads the sender, id, type, recommend value and remark from it.
     */
    protected Message message;

    /**
     * Lets onResume load directly once and defer every later reload.
     */
    protected boolean firstResume = true;

    /**
     * Message 1 triggers a reload, and the isAdded check drops one that fires after the fragment
     * is detached. onResume posts and clears it; onDestroyView only clears it.
     */
    private Handler handler2 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message message) {
            if (!isAdded()) {
                return false;
            }
            switch (message.what) {
                case 1:
                    loadMessageData();
                    break;
            }
            return false;
        }
    });

    /**
     * A title from the arguments wins. Only when it is empty does getDefaultTitleRes supply one.
     */
    private void initViews(View view) {
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        if (StringUtils.isEmpty(title)) {
            title = getString(getDefaultTitleRes());
        }
        UIAction.setTitleText(this, title);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        adapter = new ChildAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    /**
     * Overridable hooks for the default title and the list layout.
     */
    protected int getDefaultTitleRes(){
        return R.string.home_work_tittle;
    }
    protected int getLayoutResId() {
        return R.layout.pref_list_view;
    }

    /***
     * 加载数据
     */
    private void loadMessageData() {
        // Stops silently when there is no message or the message has no id, because the id is the
        // key for the content lookup.
        if (message == null) {
            return;
        }
        String sourceId = null;
        {
            Long id = message.getId();
            if (id != null) {
                sourceId = String.valueOf(message.getId());
            }
        }
        if (sourceId == null) {
            return;
        }
        try {
            // Looks for the record first in this group's message store, then in the McUris.mcSUri
            // store. If both miss or the query throws, the remark already on the message is used
            // as it is.
            ContentQueries.ContentRecord item = ContentQueries.ContentRecord.query(getActivity(), MessageManager.getMessageUri(groupNumber),
                    sourceId, getCurrentUserId());
            if (item == null) {
                item = ContentQueries.ContentRecord.query(getActivity(), ClassTreeContract.McUris.mcSUri, sourceId, getCurrentUserId());
            }
            if (item != null) {
                String remark = item.getRemark();
                message.setRemark(remark);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: a remark that is empty, or that does not parse into an Appraise with at least
        // one user, returns here without calling setItems, so any rows already shown stay.
        String remark = message.getRemark();
        if (StringUtils.isEmpty(remark)) {
            return;
        }
        Message.Appraise appraise = Message.Appraise.fromJsonString(remark);
        if (appraise == null) {
            return;
        }
        List<PraiseInfo> users = appraise.getUsers();
        if (users == null || users.isEmpty()) {
            return;
        }
        adapter.setItems(users);
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    /**
     * finishCurrent is called only when arguments exist but yield no message. With no arguments at
     * all, message stays null and the screen stays open with an empty list.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            title = arguments.getString("title");
            groupId = arguments.getString("group_id");
            groupNumber = arguments.getString("group_number");
            groupName = arguments.getString("group_name");
            groupType = arguments.getString("group_type");
            messageType = arguments.getString("message_type");
            userType = arguments.getString("user_type");
            count = arguments.getInt("count");
            String jsonString = arguments.getString("json_string");
            if(!StringUtils.isEmpty(jsonString)) {
                message = Message.fromJsonString(jsonString);
            }
            if (message == null) {
                finishCurrent();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Drops a pending delayed reload so none runs after the list view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handler2 != null) {
            if (handler2.hasMessages(1)) {
                handler2.removeMessages(1);
            }
        }
    }

    /**
     * sourceId here is the tapped person's id, not the message id. extension is that person's
     * submission state, and fromUserId is the message sender.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PraiseInfo praiseInfo = adapter.getItem(position);
        String sourceId = null;
        {
            Long id2 = praiseInfo.getId();
            if(id2 != null){
                sourceId = String.valueOf(praiseInfo.getId());
            }
        }

        String extension = praiseInfo.getExtension();
        String remark = message.getRemark();
        String fromUserId = null;
        {
            Long id2 = message.getFromUserId();
            if (id2 != null) {
                fromUserId = String.valueOf(message.getFromUserId());
            }
        }
        String msgType = message.getMsgType();
        String recommend = message.getRecommend();

        // The first branch covers viewers whose user type is not "2", who did not send the
        // message, and who tap a person whose extension is not "1". Example: the sender taps a
        // person with extension "0" on a 1346 message; the sender check fails that test, so the
        // 1346 branch further down opens that person's answer.
        Intent intent;
        //extension: 0作业未交 1作业已交
        if (!"2".equals(userType) && !StringUtils.isEqual(getCurrentUserId(), fromUserId)
                && !StringUtils.isEqual(extension, "1")) {
            String msgId = null;
            {
                Long id2 = message.getId();
                if(id2 != null){
                    msgId = String.valueOf(message.getId());
                }
            }
            // Type or recommend 1002 or 1067 opens a reply screen for the message, carrying the
            // message type, the tapped person's id under the key as spelled, and the remark when
            // present.
            if ("1002".equals(msgType) || "1067".equals(msgType) || "1002".equals(recommend) || "1067".equals(recommend)) {
                intent = NormalActivity.createMessageReplyIntent(getActivity(), groupId, groupNumber, groupType, groupName, msgId);
                intent.putExtra("message_type", messageType);
                intent.putExtra("messaeg_from_user_id", sourceId);
                if(!StringUtils.isEmpty(remark)) {
                    intent.putExtra("remark", remark);
                }
            } else if ("1346".equals(msgType) || "1346".equals(recommend)) {
                intent = NormalActivity.createHomeWorkUserIntent(getActivity(), groupNumber, msgId, message.getMsgType(), sourceId, count, remark);
            } else {
                // Any other type gives no screen in this case, and nothing is started.
                return;
            }
        } else if ("1346".equals(msgType) || "1346".equals(recommend)) {
            intent = NormalActivity.createUserAnswerIntent(getActivity(), String.valueOf(message.getId()), sourceId, praiseInfo.getName());
        } else {
            // Search is scoped with category 7 and the message id as parent. The sender id passed
            // here is the message's sender, not the tapped person.
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName, fromUserId);
            options.setCategory(7);
            if (message.getId() != null) {
                options.setParentId(String.valueOf(message.getId()));
            }
            options.setMessageType(messageType);
            if (!StringUtils.isEmpty(remark)) {
                options.setTipText(remark);
            }
            intent = NormalActivity.createSearchMessageIntent(getActivity(), options);
        }
        startActivity(intent);
    }

    /**
     * The first resume loads at once. Later ones cancel any pending reload and post a new one 600
     * ms out, so resumes in quick succession cause one reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            loadMessageData();
        }else {
            if (handler2.hasMessages(1)) {
                handler2.removeMessages(1);
            }
            handler2.sendEmptyMessageDelayed(1, 600);
        }
    }

    /**
     * Rows are inflated once and reused through the ItemViewHolder2 kept in the view's tag.
     */
    public class ChildAdapter extends BaseListAdapter2<PraiseInfo> {

        public ChildAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View view, ViewGroup parent) {
            GridItemViews.ItemViewHolder2 holder;
            View convertView;
            if (view == null) {
                holder = new GridItemViews.ItemViewHolder2();
                convertView = getInflater().inflate(R.layout.pref_item_a, parent, false);
                holder.itemView = convertView.findViewById(R.id.item);
                holder.keyView = (TextView) convertView.findViewById(R.id.key);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            } else {
                holder = (GridItemViews.ItemViewHolder2) view.getTag();
                convertView = view;
            }
            PraiseInfo item = getItem(position);
            holder.keyView.setText(StringUtils.emptyIfNull(item.getName()));
            String extension = item.getExtension();
            // The value text shows the answered string for extension "1" and the unanswered string
            // for any other value.
            if(isShowAnswerState()) {
                holder.valueView.setText(StringUtils.isEqual(extension, "1") ? getString(R.string.answer_home_work) : getString(R.string.un_answer_home_work));
            }
            UIAction.setBackgroundKeepPadding(holder.itemView, getDividerResId(position));
            return convertView;
        }

        /**
         * The last row gets the divider-free background; every other row gets the list-item
         * background.
         */
        @Override
        protected int getDividerResId(int position) {
            return position == getCount() - 1 ? R.drawable.bg_pref_item_divider_none : R.drawable.bg_notify_list_item;
        }
    }
    /**
     * Hook that turns the answered/unanswered text on; it returns true here.
     */
    public boolean isShowAnswerState(){
        return true;
    }
}
