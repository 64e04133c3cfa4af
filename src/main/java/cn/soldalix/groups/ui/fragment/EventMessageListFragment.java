/*
 * Shows a group's event messages in a pull-to-refresh list, split into month sections.
 * onActivityCreated first shows a cached list and then calls refreshMessages. Refresh and
 * load-more both cancel any call in flight and send queryMessages with a newly incremented
 * pageIndex. handleResponse drops any list response whose bundle count no longer matches
 * pageIndex, and clears everything on a "down" (refresh) result. addMessages then folds each page
 * into a month map and rebuilds a flat list in which header Messages without an id mark each
 * month. Tapping a message either opens it at once, when a local content record exists, or fetches
 * it first and opens it from handleResponse.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GetMessageListOptions;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.ViewOfficalAccountMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;

/**
 * 事件消息列表，按月分组显示
 */
@FragmentName("EventMessageListFragment")
public class EventMessageListFragment extends BaseFragment implements MGSwipeRefreshListView.RefreshListener,
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Incremented before every query, on refresh as well as load-more. A list response is applied
     * only when its bundle's getCount() equals the current value, so only the newest query's
     * answer is used.
     */
    protected int pageIndex;

    private String groupId;

    private String groupNumber;

    private String groupName;

    private String groupType;

    private String messageType;

    /**
     * Null until the first successful list response. After that it holds the response's
     * getCurrentPage(), or -1 when that is absent, and is passed into every later query.
     */
    private Integer totalCount;

    protected MessageManager messageApi;
    protected Call<MessageResp> messageCall;

    private MGSwipeRefreshListView listView;
    private MessageAdapter adapter;

    private String appTitle;
    /**
     * Keys are the formatted GMT start of each month. The LinkedHashMap keeps months in the order
     * they were first seen, and that order is the section order on screen.
     */
    private LinkedHashMap<String, List<Message>> messagesByDate;
    private List<Message> messages;

    /**
     * 获取最新的消息列表
     */
    private void refreshMessages() {
        // The "down" extension type marks a refresh; handleResponse checks it to clear the old
        // rows before adding the new page.
        Message message = new GetMessageListOptions();

        message.setExtensionType("down");
        message.setType(messageType);
        message.setGroupId(groupNumber);
        message.setExtension("type");

        Utility.fillSenderInfo(message);

        ensureHandler();

        // messageCall also holds the getMessageById2 call from onItemClick, so this cancels a
        // pending message fetch too.
        if (this.messageCall != null) {
            this.messageCall.cancel();
        }

        messageCall = getMessageApi().queryMessages(message, getCurrentUserId(), ++pageIndex,
                getPageSize(), getMessageUri(), totalCount, new WeakRefResponseListener(this));
    }

    /**
     * 获取下一页的消息列表
     */
    private void loadMoreMessages() {
        Message message = new GetMessageListOptions();

        // "up" marks load-more: the page is appended to what is already shown.
        message.setExtensionType("up");
        message.setType(messageType);
        message.setGroupId(groupNumber);

        Utility.fillSenderInfo(message);
        message.setExtension("type");

        if (messageCall != null) {
            messageCall.cancel();
        }

        ensureHandler();
        messageCall = getMessageApi().queryMessages(message, getCurrentUserId(), ++pageIndex,
                getPageSize(), getMessageUri(), totalCount, new WeakRefResponseListener(this));
    }

    /**
     * 添加消息到列表中
     * @param newMessages 新消息列表
     */
    private void addMessages(List<Message> newMessages) {
        // Null or empty input leaves the map, the list and the adapter unchanged.
        if (newMessages == null || newMessages.isEmpty()) {
            return;
        }

        if (this.messages == null) {
            this.messages = new ArrayList<Message>();
        }
        this.messages.addAll(newMessages);

        // 按日期归类
        if (messagesByDate == null) {
            messagesByDate = new LinkedHashMap<String, List<Message>>();
        }
        // A message whose extensionType is empty or fails to parse as GMT time is kept in messages
        // but gets no month key, so it never reaches the adapter.
        for (Message m : newMessages) {
            String extensionType = m.getExtensionType();
            if (StringUtils.isEmpty(extensionType)) {
                continue;
            }
            Date date = TimeFormatUtil.parseGmtTime(getActivity(), extensionType);

            if (date == null) {
                continue;
            }
            // Messages from the same month map to the same key, so they share one section however
            // many pages they came in.
            Date start = TimeFormatUtil.getStartOfMonth(date);
            String startDate = TimeFormatUtil.formatGmtDateTime(getActivity(), start);
            if (!messagesByDate.containsKey(startDate)) {
                messagesByDate.put(startDate, new ArrayList<Message>());
            }
            messagesByDate.get(startDate).add(m);
        }

        // The list is rebuilt from the whole map on each call, so the adapter shows every month
        // gathered so far. For example, month A with 2 messages and month B with 1 gives [A
        // header, a1, a2, B header, b1], which is 5 rows.
        List<Message> temp = new ArrayList<Message>();
        if (messagesByDate != null && !messagesByDate.isEmpty()) {
            //遍历按日期归类好的信息，用messages列表重新存入，添加提示类型message用于区别
            Set<Map.Entry<String,List<Message>>> groupIt = messagesByDate.entrySet();
            for (Map.Entry<String,List<Message>> eny : groupIt) {
                String key = eny.getKey();
                List<Message> ms = eny.getValue();
                if (StringUtils.isEmpty(key) || ms == null || ms.isEmpty()) {
                    continue;
                }
                // A header row is a Message with no id whose content is the month key; the adapter
                // treats a null or 0 id as a header.
                Message mm= new Message();
                mm.setContent(key);
                temp.add(mm);
                temp.addAll(ms);
            }
        }

        //设置好数据，通知界面刷新
        MessageAdapter adapter = getAdapter();
        adapter.setItems(temp);
        adapter.notifyDataSetChanged();
    }

    private MessageAdapter getAdapter() {
        if (adapter == null) {
            adapter = new MessageAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    protected View createView(LayoutInflater inflater,
                              ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_pull_list_view, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadMore(MGSwipeRefreshListView refreshView) {
        loadMoreMessages();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        Request request = response.getRequestInfo();
        int reqId = request.getRequestId();
        // For request 1024, the request data is a MessageBundle that carries the query Message and
        // the count checked against pageIndex.
        if (reqId == 1024) {
            MessageManager.MessageBundle b = (MessageManager.MessageBundle) request.getData();
            if (pageIndex != b.getCount()) {
                return;
            }
            // The refresh indicator stops even when the body reports failure, as long as the
            // response is not stale.
            listView.onRefreshComplete();

            MessageResp r = (MessageResp) response.getData();
            if (r != null && r.getCode() == 1) {
                totalCount = r.getCurrentPage() == null ? -1 : r.getCurrentPage();

                // On refresh, the map, the list and the adapter are emptied before the new page is
                // added, so a refresh replaces everything shown.
                if ("down".equals(b.getMessage().getExtensionType())) {
                    if (messagesByDate != null) {
                        messagesByDate.clear();
                    }
                    if (messages != null) {
                        messages.clear();
                    }
                    getAdapter().setItems(null);
                    getAdapter().notifyDataSetChanged();
                }
                addMessages(r.getMessages());

                List<Message> messages = r.getMessages();
                // An empty page ends paging. Otherwise, more pages can load only when hasNextPage
                // equals ENABLED.
                if (messages == null || messages.isEmpty()) {
                    listView.setCanLoadMore(false);
                    listView.setNoMore(null);
                } else {
                    if (r.getHasNextPage() != null && r.getHasNextPage().equals(Constants.ToggleFlag.ENABLED)) {
                        listView.setCanLoadMore(true);
                    } else {
                        listView.setCanLoadMore(false);
                        listView.setNoMore(null);
                    }
                }
            }
        } else if (reqId == 1034) {
            // Request 1034 carries a single message item, which is opened if it is still usable.
            MessageResp r = (MessageResp) response.getData();
            if (r != null && r.getCode() == 1) {
                Message m = r.getMessageItem();
                if (m != null) {
                    // 先检查是否被删除
                    String status = m.getStatus();
                    Long id = m.getId();
                    // Status "d" or a missing id shows the deleted-message toast instead of
                    // opening the message.
                    if ("d".equals(status) || id == null) {
                        showLongToast(R.string.notify_list_parent_msg_deleted);
                        return;
                    }
                    startActivity(ViewOfficalAccountMessage.newIntent(getActivity(), groupId, groupNumber,
                            groupType, groupName, String.valueOf(m.getId()), getMessageUri(), false));
                    return;
                }
                // A successful response with no item also shows the deleted toast; a failed
                // response shows nothing.
                showLongToast(R.string.notify_list_parent_msg_deleted);
            }
        } else {
            super.handleResponse(response);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRefresh(MGSwipeRefreshListView refreshView) {
        refreshMessages();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 从缓存中获取消息列表
        String messageListFileName = MessageManager.messageListFileName(getActivity(), getCurrentUserId(), messageType);
        MessageResp r = Utility.readCacheFile(getActivity(), getCurrentUserId(), messageListFileName, MessageResp.class);
        if (r != null && r.getCode() == 1) {
            addMessages(r.getMessages());
        }
        // 获取最新的消息列表
        refreshMessages();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Arguments are required here; a null bundle throws NullPointerException.
        groupId = arguments.getString("group_id");
        groupNumber = arguments.getString("group_number");
        groupName = arguments.getString("group_name");
        groupType = arguments.getString("group_type");
        messageType = arguments.getString("message_type");
        appTitle = arguments.getString("app_title");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Message message = (Message) parent.getItemAtPosition(position);
        // Header rows have no id, so taps on them are ignored.
        if (message == null || message.getId() == null) {
            return;
        }

        String messageId = String.valueOf(message.getId());
        if (StringUtils.isEmpty(messageId)) {
            return;
        }

        // If a local content record exists for this id under the group's message URI, the message
        // opens directly. Otherwise, it is fetched and handleResponse opens it.
        if (ContentQueries.ContentRecord.findRecord(getActivity(), getMessageUri(), messageId, getCurrentUserId()) != null) {
            startActivity(ViewOfficalAccountMessage.newIntent(getActivity(), groupId, groupNumber,
                    groupType, groupName, String.valueOf(message.getId()), getMessageUri(), false));
        } else {
            ensureHandler();
            // Stored in messageCall, so a later refresh or load-more cancels this fetch.
            this.messageCall = getMessageApi().getMessageById2(messageId, groupNumber, getCurrentUserId(),
                    new WeakRefResponseListener(this));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.event_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        // Load-more starts disabled and is turned on only after a response reports a next page.
        listView.setCanLoadMore(false);
        listView.setOnRefreshListener(this);
        listView.setCallPullUpWhileScrollTo(10);
        listView.setOnItemClickListener(this);
        UIAction.setEmptyViewDefault(listView.getRefreshableView(), getActivity(), null);
        listView.setAdapter(getAdapter());
        // A non-empty app_title argument hides the title bar.
        if (!StringUtils.isEmpty(appTitle)) {
            Utility.hideTitleBar(view, getActivity());
        }
    }

    protected int getPageSize() {
        // Sent as the page size of every list query.
        return 7;
    }

    protected MessageManager getMessageApi() {
        if (messageApi == null) {
            messageApi = MessageManager.getInstance(getActivity().getApplicationContext());
        }
        return messageApi;
    }

    /**
     * 获取URI
     */
    protected Uri getMessageUri() {
        // The same URI is used for the list query, the local ContentRecord lookup and the message
        // screen.
        return MessageManager.buildMessageUri(groupNumber);
    }

    /**
     * Renders one flat list that holds two kinds of row: month headers (id null or 0) and real
     * messages.
     */
    private class MessageAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Message> items;

        public MessageAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * 设置内容行上的数据
         *
         * @param holder 内容行的ViewHolder
         * @param m      消息的数据
         */
        private void bindContentItem(MessageViewHolder holder, Message m) {
            // Falls back to the business name when the title is empty.
            String title = m.getTitle();
            if (StringUtils.isEmpty(title)) {
                title = m.getBusinessName();
            }

            holder.title.setText(StringUtils.toSafeString(title));
            holder.content.setText(StringUtils.toSafeString(m.getContent()));

            List<Media> media = m.getMedias();
            Media mm = null;
            String url = null;
            if (media != null && !media.isEmpty()) {
                // Only the first medium of type "photo" supplies the icon. With none, url stays
                // null and the loader is still called, with null.
                for(Media tmp:media) {
                    if ("photo".equals(tmp.getType())) {
                        mm = tmp;
                        break;
                    }
                }
            }

            if (mm != null) {
                url = mm.getFileId();
            }

            // A non-empty file id is turned into a thumbnail URL before loading.
            if (!StringUtils.isEmpty(url)) {
                url = UrlHelper.ApiUrls.getThumbUrl(url);
            }
            ImageLoaderUtils.displayImageWithoutOptions(holder.icon, url);
        }

        public void setItems(List<Message> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {

            Message message = (Message) getItem(position);
            // A null item is treated as a message row, type 1.
            if (message == null) {
                return 1;
            }
            //根据消息的ID，区分正常消息和只用于显示的提示消息，后者id为空或为0
            return message.getId() != null && message.getId() != 0L ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            Message message = (Message) getItem(position);
            switch (type) {
                case 0: {//提示消息的 type
                    SectionViewHolder sectionViewHolder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.event_tip_list, parent, false);
                        sectionViewHolder = new SectionViewHolder(convertView);
                        convertView.setTag(sectionViewHolder);
                    } else {
                        sectionViewHolder = (SectionViewHolder) convertView.getTag();
                    }
                    // The header content is the GMT month key built in addMessages. It is parsed
                    // back and shown with the year only when that year differs from the current
                    // one, otherwise as a month only.
                    String contentStr = message.getContent();
                    if (!StringUtils.isEmpty(contentStr)) {
                        Date date = TimeFormatUtil.parseGmtTime(getActivity(), contentStr);
                        if (date != null){
                            Calendar selectedDateCalendar = Calendar.getInstance();
                            selectedDateCalendar.setTime(date);
                            Calendar currentDateCalendar = Calendar.getInstance();
                            currentDateCalendar.setTime(new Date());
                            int year = selectedDateCalendar.get(Calendar.YEAR);
                            int nowyear = currentDateCalendar.get(Calendar.YEAR);
                            if (nowyear != year) {
                                sectionViewHolder.sectionTitle.setText(TimeFormatUtil.formatChineseYearMonth(getActivity(), selectedDateCalendar.getTime()));
                            } else {
                                sectionViewHolder.sectionTitle.setText(TimeFormatUtil.formatChineseMonth(getActivity(), selectedDateCalendar.getTime()));
                            }
                            break;
                        }
                    }
                    // Reached only when the key is empty or unparsable, since the successful
                    // branch breaks out earlier; the title is then cleared so a recycled header
                    // shows no stale text.
                    sectionViewHolder.sectionTitle.setText("");
                    break;
                }
                case 1: {//消息的 type
                    MessageViewHolder messageViewHolder;
                    // The ListView recycles a view only into a row of the same type (two types
                    // declared below), so the tag always holds this holder class.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.event_content_list, parent, false);
                        messageViewHolder = new MessageViewHolder(convertView);
                        convertView.setTag(messageViewHolder);
                    } else {
                        messageViewHolder = (MessageViewHolder) convertView.getTag();
                    }
                    bindContentItem(messageViewHolder, message);
                    break;
                }
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two values returned by getItemViewType, 0 for headers and 1 for
            // messages.
            return 2;
        }

        public class MessageViewHolder {

            public ImageView icon;
            public TextView title;
            public TextView content;

            public MessageViewHolder(View view) {
                view.findViewById(R.id.item);
                icon = (ImageView) view.findViewById(R.id.icon);
                title = (TextView) view.findViewById(R.id.title);
                content = (TextView) view.findViewById(R.id.content);
            }
        }

        private class SectionViewHolder{
            private TextView sectionTitle;
            public SectionViewHolder(View view) {
                sectionTitle = (TextView) view.findViewById(R.id.section_title);
            }
        }
    }
}
