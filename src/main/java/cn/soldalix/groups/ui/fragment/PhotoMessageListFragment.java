/*
 * Shows the messages of the type given in the arguments as a swipeable pager, one thumbnail per
 * page, with a "current / total" indicator. The sender of a photo, or a group manager, can delete
 * it. onActivityCreated works out the manager flag, installs the adapter, seeds the list from a
 * cached MessageResp file and then calls loadOlder. onPageSelected calls loadNewer when the user
 * comes within five pages of the end and more data exists. Both loaders cancel any pending call
 * and tag the new query with an incremented requestCount, so handleResponse drops replies from
 * superseded queries. Deletion goes through an option menu, a confirm dialog and deleteMessage,
 * and the matching reply removes the message locally.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UrlHelper.ApiUrls;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.GetMessageListOptions;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

/**
 * 照片列表
 */
@FragmentName("PhotoMessageListFragment")
public class PhotoMessageListFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, OptionPicker.OnOptionSelectedListener {

    private ViewPager viewPager;
    // 是否还有更多数据
    private boolean hasMore = true;
    private TextView numberView;
    private TextView totalView;
    // 数据总数
    private Integer totalCount = 0;
    /**
     * Index of the page shown. onPageSelected keeps it in step, and it is pulled back by one when
     * the last page is deleted.
     */
    private int currentPosition = 0;

    /**
     * The same list object is handed to the adapter by setMessages, so clearing or adding here
     * changes what the adapter shows once it is notified.
     */
    private List<Message> messages;

    private String groupNumber;
    private String groupName;
    private String messageType;
    private String contactId;

    private OptionPicker actionMenu;
    private Message selectedMessage;
    protected MessageDialog confirmDialog;

    protected MessageManager messageTransport;
    /**
     * The list query in flight. While it is non-null, onPageSelected starts no further load;
     * handleResponse clears it when a current reply arrives.
     */
    protected Call<MessageResp> pendingCall;
    /**
     * Page cursor from the last successful reply, passed unchanged to both loaders.
     */
    private Integer nextCursor;
    /**
     * Computed in onActivityCreated. When true, the delete menu is offered on every photo, not
     * only the user's own.
     */
    private boolean canManage = false;

    /**
     * Bumped for each list query; a reply whose bundle count differs from it is ignored.
     */
    protected int requestCount;

    private PhotoPagerAdapter pagerAdapter;

    /**
     * The adapter is created lazily, and setShowAll is applied only at creation. canManage must
     * therefore be set before the first call, which onActivityCreated does before setAdapter.
     */
    private PhotoPagerAdapter getPagerAdapter() {
        if (pagerAdapter == null) {
            pagerAdapter = new PhotoPagerAdapter(getActivity(), getCurrentUserId(), this);
            pagerAdapter.setShowAll(canManage);
        }
        return pagerAdapter;
    }

    private void updatePageIndicator() {
        // The indicator is one-based, so position 0 shows "1".
        numberView.setText(String.valueOf(currentPosition + 1));
        totalView.setText(getString(R.string.photo_total_size_fmt, totalCount));
    }

    private void loadOlder() {
        // Query in the "down" direction, filtered on the type field. loadNewer builds the same
        // query with "up" and adds a createTime anchor.
        Message message = new GetMessageListOptions();
        message.setDirection("down");
        message.setType(messageType);
        message.setGroupNumber(groupNumber);
        message.setQueryField("type");
        Utility.fillSenderInfo(message);

        // contactId is optional; when set it must parse as a long.
        if (!StringUtils.isEmpty(contactId)) {
            message.setContactId(Long.parseLong(contactId));
        }

        ensureHandler();
        // Cancelling the earlier query keeps at most one list call in flight. requestCount also
        // guards against its late reply.
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        // Because the increment is a prefix, the query carries the new count that handleResponse
        // compares against requestCount.
        pendingCall = finishActivity().queryMessages(message, getCurrentUserId(), ++requestCount,
                popFragment(), getContentUri(), nextCursor, new WeakRefResponseListener(this));
    }

    private void loadNewer() {
        Message message = new GetMessageListOptions();
        message.setDirection("up");
        message.setType(messageType);
        message.setGroupNumber(groupNumber);
        Utility.fillSenderInfo(message);
        message.setQueryField("type");

        if (!StringUtils.isEmpty(contactId)) {
            message.setContactId(Long.parseLong(contactId));
        }

        if (pendingCall != null) {
            pendingCall.cancel();
        }

        // Anchor time: scan from the end for the last message with a non-empty createTime. For
        // example, if the last two have empty times and the third from last has one, that third
        // message's time is used. If none has a time, the anchor is set to null.
        if (messages != null && !messages.isEmpty()) {
            int size = messages.size();
            String time = null;
            for (int i = size - 1; i >= 0; i--) {
                Message m = messages.get(i);

                if (m != null) {
                    if (!StringUtils.isEmpty(m.getCreateTime())) {
                        time = m.getCreateTime();
                        break;
                    }
                }
            }
            message.setCreateTime(time);
        }

        ensureHandler();
        pendingCall = finishActivity().queryMessages(message, getCurrentUserId(), ++requestCount,
                popFragment(), getContentUri(), nextCursor, new WeakRefResponseListener(this));
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_message_list, container, false);
    }

    private void showActionMenu(Message message) {
        // A menu already showing is not reopened. The picker is built once and reused, with item 1
        // for delete and item 2 for cancel.
        if (actionMenu != null && actionMenu.isShowing()) {
            return;
        }

        // Remembered for deleteMessage and for matching the reply in handleResponse.
        selectedMessage = message;
        if (actionMenu == null) {
            actionMenu = new OptionPicker(getActivity());
            actionMenu.setListener(this);

            actionMenu.addItem(1, R.string.delete);
            actionMenu.addItem(2, R.string.cancel);
        }
        actionMenu.show();
    }

    /**
     * Appends to the shared list, refreshes the adapter, keeps the pager on currentPosition and
     * refreshes the indicator. Null or empty input returns early, so the indicator is not touched.
     */
    private void appendMessages(List<Message> newMessages) {
        if (newMessages == null || newMessages.isEmpty()) {
            return;
        }

        if (messages == null) {
            messages = new ArrayList<>();
        }

        messages.addAll(newMessages);
        PhotoPagerAdapter adapter = getPagerAdapter();
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPosition);

        // totalCount is raised to at least the loaded size. For example, a server count of 3 with
        // 5 loaded shows 5.
        if (totalCount < messages.size()) {
            totalCount = messages.size();
        }

        updatePageIndicator();
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        if (picker == actionMenu) {
            // Only item 1 acts. Item 2 (cancel) falls to default and does nothing here.
            switch (item.getId()) {
                case 1: {
                    confirmDialog = UIAction.createCommonDialog((Context) getActivity());
                    confirmDialog.setMaxProgress(R.string.card_message_list_delete_confirm_msg);
                    confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
                    // Only the positive button runs deleteMessage; the negative button has no
                    // listener.
                    confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteMessage();
                        }
                    });
                    confirmDialog.show();
                    break;
                }

                default:
                    break;
            }
        }
    }

    private void deleteMessage() {
        // Needs a selected message with an id and a known group number; otherwise nothing is sent
        // and no dialog is shown.
        if (selectedMessage == null || selectedMessage.getId() == null) {
            return;
        }

        String groupNumber = this.groupNumber;
        if (groupNumber == null) {
            return;
        }

        String userId = getCurrentUserId();
        Message request = new Message();
        request.setId(selectedMessage.getId());
        request.setGroupNumber(groupNumber);
        request.setRefId(MessageManager.randomId());
        Utility.fillSenderInfo(request);
        // Deletion is expressed as an update of the message id with status "d" and a fresh random
        // ref id.
        request.setStatus("d");
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        // The reply returns through the weak-reference listener to handleResponse.
        messageTransport.updateGroupMessage4(request, userId, 1, new WeakRefResponseListener(this), MessageManager.getGroupMessageUri(this.groupNumber));
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request r = response.getRequestInfo();
        int requestId = r.getRequestId();
        switch (requestId) {
            case 1024: {
                MessageManager.MessageBundle bundle = (MessageManager.MessageBundle) r.getData();
                // Guard against stale replies. If query 3 is sent and then query 4, the reply to 3
                // carries count 3, which does not equal 4, so it is dropped.
                if (requestCount != bundle.getCount()) {
                    return;
                }

                // Clearing the pending call lets onPageSelected start the next load.
                if (pendingCall != null) {
                    pendingCall.cancel();
                    pendingCall = null;
                }

                MessageResp messageResp = (MessageResp) response.getData();
                if (messageResp != null && messageResp.getCode() == 1) {
                    // A reply to a "down" query replaces the list: existing messages are cleared
                    // before the new ones are appended.
                    if ("down".equals(bundle.getMessage().getDirection())) {
                        if (messages != null) {
                            messages.clear();
                            getPagerAdapter().notifyDataSetChanged();
                        }
                    }
                    // The server count is taken first, with null as 0. appendMessages may then
                    // raise it to the loaded size.
                    totalCount = messageResp.getCount() == null ? 0 : messageResp.getCount();
                    appendMessages(messageResp.getMessages());

                    List<Message> newMessages = messageResp.getMessages();
                    nextCursor = messageResp.getPageCursor();
                    // More pages exist only when hasNextPage equals ENABLED. A null value stops
                    // onPageSelected from loading further.
                    hasMore = messageResp.getHasNextPage() != null && messageResp.getHasNextPage().equals(Constants.ToggleFlag.ENABLED);
                    if (newMessages != null && newMessages.isEmpty()) {
                    }
                }
                break;
            }

            case 1027: {
                dismissProgress();
                MessageResp messageResp = (MessageResp) response.getData();
                if (messageResp != null && messageResp.getCode() == 1) {
                    List<Message> newMessages = messageResp.getMessages();
                    if (newMessages != null && !newMessages.isEmpty()) {
                        Message newMessage = newMessages.get(0);
                        if (newMessage != null && selectedMessage != null) {
                            // The reply's first message must be the selected one; otherwise the
                            // reply is ignored, with the progress already dismissed.
                            if (!newMessage.getId().equals(selectedMessage.getId())) {
                                return;
                            }
                            if (this.messages != null && !this.messages.isEmpty()) {
                                this.messages.remove(selectedMessage);
                                // Example: with 10 photos and the last one (position 9) deleted,
                                // the total becomes 9, which equals the position, so the position
                                // moves to 8, the new last page.
                                totalCount = totalCount - 1;
                                if (currentPosition == totalCount) {
                                    currentPosition = currentPosition - 1;
                                }
                                PhotoPagerAdapter adapter = getPagerAdapter();
                                adapter.setMessages(this.messages);
                                adapter.notifyDataSetChanged();
                                viewPager.setCurrentItem(currentPosition);

                                if (totalCount < this.messages.size()) {
                                    totalCount = this.messages.size();
                                }
                                updatePageIndicator();
                            }
                        }
                    }
                } else {
                    // On failure the server's message is shown and the list is left as it was.
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }

            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;

            case R.id.image: {
                // The tag is set to the page's Message in the adapter's instantiateItem.
                Message m = (Message) v.getTag();
                if (m == null) {
                    return;
                }
                List<Media> mediaList = m.getMedias();
                if (mediaList == null || mediaList.isEmpty()) {
                    return;
                }
                ArrayList<ViewImage> images = new ArrayList<>();

                // Every media of the message is passed to the image viewer, which opens at index
                // 0, although the page shows only the first thumbnail.
                for (Media media : mediaList) {
                    ViewImage image = new ViewImage();
                    images.add(image);
                    image.setPath(media.getPath());
                    image.setLocalUri(media.getLocalPath());
                    image.setRemoteUri(ApiUrls.getFullUrl(media.getPath()));
                }
                startActivity(ViewImages.newIntentForImages(getActivity(), images, 0));
                break;
            }

            case R.id.more: {
                Message m = (Message) v.getTag();
                if (m == null) {
                    return;
                }
                // Same rule the adapter uses to show the menu button. The user id is compared as a
                // string, so a null id becomes "null" and does not match.
                if (canManage || StringUtils.isEqual(String.valueOf(m.getUserId()), getCurrentUserId())) {
                    showActionMenu(m);
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();

        arguments.getString("group_id");
        this.groupNumber = arguments.getString("group_number");
        this.groupName = arguments.getString("group_name");
        this.messageType = arguments.getString("message_type");

        // When contact_id is absent, contactId stays null and queries are not filtered by contact.
        if (arguments.containsKey("contact_id")) {
            this.contactId = arguments.getString("contact_id");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, getString(R.string.photo_message_list_title_fmt, StringUtils.nullToEmpty(groupName)));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        viewPager = (ViewPager) view.findViewById(R.id.gallery);
        viewPager.addOnPageChangeListener(this);
        viewPager.setOffscreenPageLimit(1);
        // 指示区
        numberView = (TextView) view.findViewById(R.id.number);
        totalView = (TextView) view.findViewById(R.id.total);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        String listFileName = MessageManager.messageListFileName(getActivity(), userId, messageType);
        // Must run before getPagerAdapter, which reads canManage only once.
        canManage = ContentQueries.GroupMember.isManager(getActivity(), groupNumber, userId, userId);

        viewPager.setAdapter(getPagerAdapter());

        // Cached data is shown at once. If the cached count is missing or zero, totalCount falls
        // back to the cached list size.
        MessageResp response = Utility.readCacheFile(getActivity(),
                getCurrentUserId(),
                listFileName,
                MessageResp.class);

        if (response != null) {
            if (response.getCode() == 1) {
                totalCount = response.getCount() == null ? 0 : response.getCount();
                if (totalCount == 0) {
                    List<Message> messages = response.getMessages();
                    if (messages != null && !messages.isEmpty()) {
                        totalCount = messages.size();
                    }
                }

                appendMessages(response.getMessages());
            }
        }

        ensureHandler();
        // A fresh "down" query always follows; its successful reply replaces the cached list.
        loadOlder();
    }

    protected int popFragment() {
        return 7;
    }

    protected MessageManager finishActivity() {
        if (messageTransport == null) {
            messageTransport = MessageManager.getInstance(getActivity().getApplicationContext());
        }
        return messageTransport;
    }

    protected Uri getContentUri() {
        return MessageManager.getGroupMessageUri(groupNumber);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
        if (messages != null && !messages.isEmpty()) {
            if (totalCount == 0) {
                totalCount = messages.size();
            }

            if (totalCount != 0) {
                updatePageIndicator();
            }

            if (hasMore) {
                // Prefetch. With 20 messages loaded, selecting page 15 or any later page calls
                // loadNewer, unless a call is still pending.
                if (position >= messages.size() - 5) {
                    if (pendingCall != null) {
                        return;
                    }
                    loadNewer();
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Popups are dismissed and dropped with the view so they do not outlive it; both are
        // rebuilt on next use.
        if (actionMenu != null) {
            actionMenu.dismiss();
            actionMenu = null;
        }
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }
    }

    /**
     * Adapter over the shared message list. Page views come from a pool of at most five inflated
     * views, reused by position modulo 5.
     */
    private static class PhotoPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private List<Message> messages;
        private String currentUserId;
        private Context context;
        private View.OnClickListener clickListener;
        private ArrayList<View> pageViews;
        private boolean showAll;

        public PhotoPagerAdapter(Context context, String currentUserId, View.OnClickListener clickListener) {
            super();
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.clickListener = clickListener;
            this.currentUserId = currentUserId;
        }

        public void setShowAll(boolean showAll) {
            this.showAll = showAll;
        }

        public void setMessages(List<Message> messages) {
            this.messages = messages;
        }

        // 页面视图按位置循环复用
        private View getPageView(ViewGroup container, int position) {
            // Example: positions 2 and 7 share pool slot 2. Missing slots up to the index are
            // inflated on demand.
            final int index = position % 5;
            if (pageViews == null) {
                pageViews = new ArrayList<>();
            }
            if (pageViews.size() <= index) {
                for (int i = pageViews.size(); i <= index; i++) {
                    View view = inflater.inflate(R.layout.photo_message_list_item, container, false);
                    pageViews.add(view);
                }
            }

            return pageViews.get(index);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager rebuild its pages on notifyDataSetChanged, which
            // the clear and delete paths rely on.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getCount() {
            return messages == null ? 0 : messages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = getPageView(container, position);
            // destroyItem removes nothing, so a pooled view may still be attached. It is added
            // only when it has no parent.
            if (itemView.getParent() == null) {
                container.addView(itemView);
            }

            TextView nameView = (TextView) itemView.findViewById(R.id.name);
            TextView timeView = (TextView) itemView.findViewById(R.id.time);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
            ImageButton menuView = (ImageButton) itemView.findViewById(R.id.more);
            if (clickListener != null) {
                menuView.setOnClickListener(clickListener);
                imageView.setOnClickListener(clickListener);
            }
            Message m = messages.get(position);
            if (m == null) {
                return itemView;
            }
            // The menu button is hidden unless showAll is set or the current user sent the
            // message, matching the check in onClick.
            if (!showAll && !StringUtils.isEqual(String.valueOf(m.getUserId()), currentUserId)) {
                menuView.setVisibility(View.GONE);
            } else {
                menuView.setVisibility(View.VISIBLE);
            }
            imageView.setTag(m);
            menuView.setTag(m);
            // 设置名字
            nameView.setText(StringUtils.nullToEmpty(m.getUserName()));
            // 设置时间
            Date date = TimeFormatUtil.parseDate(context, m.getCreateTime());
            // A missing or unparseable time shows an empty string.
            timeView.setText(date != null ? TimeFormatUtil.formatRelativeDateTime(context, date.getTime()) : "");
            // 设置照片
            String url = null;
            List<Media> mediaList = m.getMedias();
            if (mediaList != null && !mediaList.isEmpty()) {
                Media media = mediaList.get(0);
                if (media != null) {
                    // Only the first media's thumbnail is shown. A null url is passed when there
                    // is no usable media.
                    url = ApiUrls.getThumbUrl(media.getPath());
                }
            }
            ImageLoaderUtils.displayImage(imageView, url);
            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
