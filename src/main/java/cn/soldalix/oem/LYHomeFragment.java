/*
 * Builds a home screen from three inflated pieces: a cover banner, a flipping notice bar and a
 * horizontal row of app shortcuts, on top of the group list kept by BaseHomeFragment. Banner,
 * notice and app data are requested over the network, and every reply comes back through
 * handleResponse, which switches on the request id and falls back to the base class for ids it
 * does not handle. The views and the adapter are created in onViewCreated, and refreshBanner in
 * onActivityCreated creates requestSender if needed; handleResponse, app clicks and
 * handleAppAction rely on both having run. A user whose UserInfo is still pending is sent to Login
 * from the search box and the add button, and the app row is never loaded for that user.
 */
package cn.soldalix.oem;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.attendance.PublishAttendanceFragment;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AttendanceLogic;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.H5PageUrls;
import cn.soldalix.groups.logic.UnreadCountManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SocialShare;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.AppInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.LatestMessageResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.MediaResp2;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageListData;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.UserResp2;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.Login;
import cn.soldalix.groups.ui.ViewOfficalAccountMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.oem.BaseHomeFragment;
import cn.soldalix.oem.view.BannerView;
import cn.soldalix.oem.view.IndexBannerView;
import cn.soldalix.oem.view.NoticeView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

@FragmentName("LYHomeFragment")
public class LYHomeFragment extends BaseHomeFragment implements BannerView.ItemClickListener<MediaResp2.MediaItem>,
        BaseQuickAdapter.OnItemLongClickListener {

    private TextView searchHintView;
    private NoticeView noticeView;
    /**
     * Filled by the reply to request 360, which also restarts its auto scroll.
     */
    private IndexBannerView<MediaResp2.MediaItem> bannerView;
    private RecyclerView appRecyclerView;
    private View appContainerView;
    private IndexAppAdapter appAdapter;
    /**
     * Stays null until the first reply to request 371; updateTabBadge then replaces it with a new
     * picker on every such reply.
     */
    private OptionPicker groupPicker;

    private UserManager userManager;
    /**
     * Created on first use in onBroadcastReceived and kept for later broadcasts.
     */
    private UnreadCountManager unreadCountManager;

    /**
     * Uses an empty arguments bundle, so nothing is read from the arguments later.
     */
    public static LYHomeFragment newInstance() {
        Bundle args = new Bundle();

        LYHomeFragment fragment = new LYHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.home_page_item;
    }

    @Override
    protected void onInitData() {
        // The base class runs its own setup first; the receiver below then listens only for the
        // two actions that onBroadcastReceived handles here.
        super.onInitData();

        registerLocalReceiver(new String[]{
                "action_lastest_message",
                "refrsh_banner"
        });
    }

    @Override
    public void onItemClick8(MediaResp2.MediaItem item) {
        // The loading state stays up until a reply branch in handleResponse calls dismissProgress.
        showLoadingRes(R.string.please_wait);
        MessageManager.getInstance(getAppContext()).getAccumulateSetting(String.valueOf(item.msgId), getWeakListener());
    }

    @Override
    protected void onListChanged(ArrayList<GroupListLoader.GroupEntry> data) {
        super.onListChanged(data);

        // Pending users get no app row, so a list change only reloads the apps for a signed-in
        // user.
        if (!UserInfo.getInstance().pending)
            sortItems();
    }

    @Override
    protected void handleResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            case 368:
                // Same id that sortItems uses as the cache key, so a fresh reply and the cached
                // copy are shown the same way.
                showApps((GroupResp) response.getData());
                break;
            case 371: {
                // Progress is dismissed before the checks, so an empty reply still clears the
                // loading state started by the 1325 app.
                dismissProgress();
                GroupResp groupsResp = (GroupResp) response.getData();
                if (groupsResp == null)
                    return;
                List<GroupInfo> groups = groupsResp.data;
                if (Utility.isEmpty(groups))
                    return;
                // Each reply builds and shows a new picker listing these groups.
                updateTabBadge(groups);
            }
            break;
            case 46: {
                UserResp2 resp2 = (UserResp2) response.getData();
                if (resp2 == null)
                    return;
                UserResp2.UserArchiveData archiveData = resp2.data;
                // Uses the user name and path from the archive data to launch the mini program.
                SocialShare.create(getAppContext()).launchMiniProgram(getAppContext(), archiveData.userName, archiveData.path);
            }
            break;
            case 1086: {
                dismissProgress();
                MessageResp messageResp = (MessageResp) response.getData();
                if (messageResp == null)
                    return;
                Message message = messageResp.getMessageItem();
                if (message == null)
                    return;
                List<Media> medias = message.getMedias();
                if (Utility.isNotEmpty(medias)) {
                    // Counts the medias whose type is "url" and extension is "link", keeping the
                    // file id of the last one as the page address.
                    int count = 0;
                    String url = null;
                    for (Media media : medias) {
                        if ("url".equals(media.getType()) && "link".equals(media.getExtension())) {
                            count++;
                            url = media.getFileId();
                        }
                    }
                    // a single link message opens the page directly
                    if (StringUtils.isNotEmpty(url) && count == 1) {
                        startActivity(ViewWebPage.newIntent(getActivity(), null, url));
                        return;
                    }
                }
                // Any other message opens as an official account message. The group is looked up
                // locally by its number, and the message is silently dropped if this user has no
                // such group.
                String number = message.getGroupNumber();
                ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, number, getCurrentUserId());
                if (groupInfo == null)
                    return;
                startActivity(ViewOfficalAccountMessage.newIntent(getActivity(),
                        groupInfo.getGroupId(), groupInfo.getNumber(), groupInfo.getDesc(), groupInfo.getName(), String.valueOf(message.getId()), MessageManager.buildMessageUri(groupInfo.getNumber()), false));
            }
            break;
            case 369:
                GroupResp groupResp = (GroupResp) response.getData();
                // Only a reply with code 1 and a non-empty app URL opens a page; anything else
                // does nothing.
                if (groupResp == null || groupResp.getCode() != 1) {
                    return;
                }

                String url = groupResp.getAppUrl();
                if (StringUtils.isEmpty(url)) {
                    return;
                }

                // Adds isAuto=1 to the query before the page opens, and the intent is flagged as
                // coming from a third-party app.
                String appendIsAuto = H5PageUrls.appendQueryParam(url, "isAuto", "1");
                Intent intent = ViewWebPage.newIntent(getActivity(), "", appendIsAuto);
                ViewWebPage.putFromThirdApp(intent, true);
                startActivity(intent);
                break;
            case 8465:
                GroupResp classMsgResp = (GroupResp) response.getData();
                if (classMsgResp == null) {
                    return;
                }
                List<GroupInfo> classes = classMsgResp.data;
                if (Utility.isEmpty(classes)) {
                    return;
                }
                // Only the first returned group is used; the attendance screen opens for it with
                // type "1237".
                GroupInfo group = classes.get(0);
                Intent intent1 = StaffAttendanceFragment.newIntent(getActivity(), null, group.getGroupId(), group.getGroupName(),
                        group.getType(), "1237");
                startActivity(intent1);
                break;
            case 1067: {
                MessageResp data = (MessageResp) response.getData();
                if (data == null)
                    return;
                final List<Message> messages = data.getMessages();

                int size = messages.size();
                // the notice flipper shows messages in pairs
                if (size % 2 != 0) {
                    // A blank message pads an odd count, so 3 messages become 4 and the last pair
                    // shows one empty line.
                    Message m = new Message();
                    m.setContent("");
                    messages.add(m);
                }

                noticeView.setNotices(this, messages.size(), 5000, new NoticeView.NoticeDataProvider() {
                    @Override
                    public String getNoticeText(View v, int position) {
                        // The message is stored as the view's tag so a click handler can recover
                        // it from the view.
                        Message item = messages.get(position);
                        v.setTag(item);
                        return item.getTitle();
                    }

                    @Override
                    public boolean isUnread(int position) {
                        Message item = messages.get(position);
                        String createTime = item.getCreateTime();
                        // Marks a notice by comparing its parsed creation time with the current
                        // date through isMoreThanWeek.
                        return TimeFormatUtil.isMoreThanWeek(TimeFormatUtil.parseGmtTime(getActivity(), createTime), new Date());
                    }
                });
            }
            break;
            case 360:
                dismissProgress();
                MediaResp2 mediaResp2 = (MediaResp2) response.getData();
                if (mediaResp2 != null && Utility.isNotEmpty(mediaResp2.medias)) {
                    bannerView.setNewData(mediaResp2.medias);
                    // Auto scroll is stopped as the new data goes in and restarted after 5000 ms.
                    bannerView.stopAutoScroll();
                    bannerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delayed task can run after the fragment has been detached, so it
                            // restarts scrolling only while the fragment is still added.
                            if (isAdded() && bannerView != null) {
                                bannerView.startAutoScroll();
                            }
                        }
                    }, 5000);
                }
                break;
            case 1088: {
                LatestMessageResp latestResp = (LatestMessageResp) response.getData();
                if (latestResp != null && latestResp.getCode() == 1) {
                    // A fresh UnreadCountManager is created for this save; the field one is left
                    // alone.
                    new UnreadCountManager(getAppContext()).saveLatestMessages(latestResp.messages, getCurrentUserId(), 1);
                }
            }
            break;
            default:
                super.handleResponse(response);
        }
    }

    @Override
    protected void onRightImageClicked(View view, int which) {
        super.onRightImageClicked(view, which);
        // Pending users are sent to Login instead of the add-group screen.
        Intent intent = UserInfo.getInstance().pending ? Login.createIntent(getActivity()) : AddGroupEntryFragment.createIntent(getActivity());
        startActivity(intent);
    }

    @Override
    public void onBroadcastReceived(Intent intent) {
        super.onBroadcastReceived(intent);

        String action = intent.getAction();
        // Banner refresh does not depend on a selected item, so it is handled before the
        // selectedItem check below.
        if ("refrsh_banner".equals(action)) {
            refreshBanner();
            return;
        }

        if (selectedItem == null)
            return;

        if ("action_lastest_message".equals(action)) {
            String content = intent.getStringExtra("text");
            // The latest messages are keyed by the selected item's number; an empty UnreadDetail
            // stands in when nothing is stored yet, so the compare below still works.
            UnreadCountManager.UnreadDetail unread = latestMessages.get(selectedItem.getNumber());
            if (unread == null) {
                unread = new UnreadCountManager.UnreadDetail();
            }
            // Drops empty text and text equal to what is already stored, so a repeated broadcast
            // writes nothing.
            if (!StringUtils.isNotEmpty(content) || content.equals(unread.text)) {
                return;
            }

            // A missing extra gives 0, which is still formatted as the message time.
            long atTime = intent.getLongExtra("create_course_by_apply ", 0L);

            // Wraps the broadcast text in a one-item list tied to the selected item's number, then
            // saves it as a queried notify for the current user.
            MessageListData.MessageItem message = new MessageListData.MessageItem();
            ArrayList<MessageListData.MessageItem> list = new ArrayList<>();
            list.add(message);
            message.content = content;
            message.groupId = selectedItem.getNumber();
            message.createTime = TimeFormatUtil.formatGmtMillis(getActivity(), atTime);

            if (unreadCountManager == null) {
                unreadCountManager = new UnreadCountManager(getActivity());
            }
            unreadCountManager.saveQueriedNotifies(list, getCurrentUserId(), 1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshBanner();
        if (UserInfo.getInstance().pending) {
            // This query passes the fragment itself as the listener, while the later calls pass
            // getWeakListener().
            new UserManager(getAppContext()).queryMiniInfo(getCurrentUserId(), this);
        }

        MessageManager.getInstance(getAppContext()).queryNews2(getWeakListener());
        if (!UserInfo.getInstance().pending) {
            // Same guard as in onListChanged: the app row loads only for users who are not
            // pending.
            sortItems();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container:
                if (UserInfo.getInstance().pending){
                    startActivity(Login.createIntent(getActivity()));
                }else {
                    startActivity(SearchAllGroupsFragment.newIntent(getActivity()));
                }
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order below matters. loadHiddenGroupIds creates appAdapter and startPolling creates
        // noticeView, so both must run before the long-click listener is set and before replies
        // 368 or 1067 arrive.
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        UIAction.setRightImageButton(view, R.drawable.ic_home_page_add, this);
        view.findViewById(R.id.img_btn_container).setVisibility(View.VISIBLE);
        View banner = inflateLayout(R.layout.banner_view);

        loadHiddenGroupIds();
        startPolling();

        searchHintView = (TextView) view.findViewById(R.id.hint);
        // The search hint names the home page when the group feature is on, and the app name
        // otherwise.
        searchHintView.setText(CommCheck.isGroupFeatureOn() ? getString(R.string.search_message_hint, getString(R.string.home_page)) : getString(R.string.search_message_hint, getString(R.string.app_name)));
        view.findViewById(R.id.container).setOnClickListener(this);

        // The banner is inflated from its own layout, and each cover shows the item's remark as
        // the title with its fileId loaded as the image.
        bannerView = (IndexBannerView) banner.findViewById(R.id.banner);
        bannerView.setItemClickListener(this);
        bannerView.setItemRes(R.layout.banner_item);
        bannerView.setCoverListener(new BannerView.ItemBinder<MediaResp2.MediaItem>() {
            @Override
            public void bind(BannerView imageAdapter, View convertView, MediaResp2.MediaItem value) {
                TextView titleView = (TextView) convertView.findViewById(R.id.title);
                titleView.setText(value.remark);

                ImageView coverImageView = (ImageView) convertView.findViewById(R.id.img);
                ImageLoader.loadCover(getActivity(), coverImageView, value.fileId);
            }
        });
        appAdapter.setOnItemLongClickListener(this);
    }

    /** A long press on an app opens nothing. */
    @Override
    public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    protected int popFragment() {
        return R.layout.home_search_layout;
    }

    private void setAppsVisibility(int visibility) {
        // The list and its container are always shown or hidden together.
        appRecyclerView.setVisibility(visibility);
        appContainerView.setVisibility(visibility);
    }

    private void loadHiddenGroupIds() {
        // Builds the horizontal app row and leaves it hidden until showApps gets a non-empty list
        // with code 1.
        appContainerView = inflateLayout(R.layout.ly_index_app_view);
        appRecyclerView = (RecyclerView) appContainerView.findViewById(R.id.recycle_view);

        appRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        appAdapter = new IndexAppAdapter();
        appRecyclerView.setAdapter(appAdapter);

        // Gap placed before every app except the first, sized by showClearMessageDialog.
        final int rightMargin = showClearMessageDialog();
        final int leftMargin = getResources().getDimensionPixelOffset(R.dimen.global_margin_left);
        appRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                final int position = parent.getChildAdapterPosition(view);
                // The first item gets leftMargin on its left, later items get rightMargin on their
                // left, and the last item also gets leftMargin on its right. With three items:
                // (left,0,0), (right,0,0), (right,0,left). A single item gets leftMargin on both
                // sides.
                outRect.set((position == 0) ? leftMargin : rightMargin, 0, position == appAdapter.getItemCount() - 1 ? leftMargin : 0, 0);
            }
        });

        appAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                final AppInfo info = (AppInfo) adapter.getItem(position);
                String type = info.getType();
                // Each tap records an analytics event named by the app type before the action
                // runs.
                MobclickAgent.onEvent(getActivity(), type);
                switch (type) {
                    case "1237":
                        new AttendanceLogic(getAppContext()).queryPublicGroup(getWeakListener());
                        break;
                    case "1302":
                        if (userManager == null) {
                            userManager = new UserManager(getAppContext());
                        }
                        userManager.queryMiniInfo(getCurrentUserId(), getWeakListener());
                        break;
                    case "1325":
                        // The existing picker is reused only while it is built and hidden.
                        // Otherwise the groups are queried again, and reply 371 builds a fresh
                        // picker.
                        if (groupPicker != null && !groupPicker.isShowing()) {
                            groupPicker.show();
                        } else {
                            showLoadingRes(R.string.please_wait);
                            new GroupManager(getAppContext()).queryLyAttandanceGroups(getWeakListener());
                        }
                        break;
                    default:
                        // Any other type asks the server for that app's URL, and reply 369 opens
                        // it.
                        handleAppAction(info.getType());
                        break;
                }
            }
        });

        setAppsVisibility(View.GONE);
    }

    private void startPolling() {
        // Inflates the notice bar and keeps its flipper for reply 1067; the icon opens a fixed web
        // page.
        View notice = inflateLayout(R.layout.notify_view);
        noticeView = (NoticeView) notice.findViewById(R.id.flipper);
        View closeView = notice.findViewById(R.id.icon);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ViewWebPage.newIntent(getActivity(), "示例学校", "https://www.school.example"));
            }
        });
    }

    private int showClearMessageDialog() {
        // Measures one app item with no size limits to find its natural width.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.index_app_item, recyclerView, false);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // room for four and a half items on screen
        int width = (int) (view.getMeasuredWidth() * 4.5F);
        // Sizes the gap so four and a half items plus the left margin fill the screen. With a 1080
        // px screen, 200 px items and a 30 px margin: 900 px of items, then (1080 - 900 - 30) /
        // 4.5 = 33 px.
        return (int) ((KeyboardUtils.getScreenWidth(getActivity()) - width - getResources().getDimensionPixelOffset(R.dimen.global_margin_left)) / 4.5F);
    }

    private void sortItems() {
        // Shows the cached reply first, if obtainHelper returns one, then asks for fresh data,
        // which arrives as request 368.
        showApps(obtainHelper(GroupResp.class, new String[]{getCurrentUserId(), String.valueOf(368)}));
        GroupManager.newInstance(getActivity()).queryWelcomeApp(getCurrentUserId(), new WeakRefResponseListener(this));
    }

    private void refreshBanner() {
        if (requestSender == null) {
            // Creates requestSender only when the base class has not set one; handleAppAction
            // relies on this having happened.
            requestSender = new GroupManager(getActivity().getApplication());
        }
        requestSender.getAllSchoolConver(getWeakListener());
    }

    private void showApps(GroupResp groupResp) {
        // Only a reply with code 1 and at least one app shows the row; a null reply, another code
        // or an empty list hides it.
        if (groupResp != null && groupResp.getCode() == 1) {
            final List<AppInfo> appInfos = groupResp.getApps();
            if (Utility.isEmpty((Collection) appInfos)) {
                setAppsVisibility(View.GONE);
            } else {
                List<AppInfo> infoTemp = new ArrayList<>();
                for (int i = 0; i < 10; i++) {
                    infoTemp.addAll(appInfos);
                }

                setAppsVisibility(View.VISIBLE);
                appAdapter.setNewData(appInfos);
            }
        } else {
            setAppsVisibility(View.GONE);
        }
    }

    private void handleAppAction(String type) {
        // Uses requestSender, which refreshBanner sets in onActivityCreated.
        requestSender.getAppUrl(getCurrentUserId(), type, getWeakListener());
    }

    private void updateTabBadge(List<GroupInfo> unRead) {
        groupPicker = OptionPicker.create(getActivity());
        // Each option carries its GroupInfo as the value, and picking one opens attendance
        // publishing for that group.
        groupPicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(OptionPicker optionPicker, OptionPicker.OptionItem optionItem) {
                GroupInfo info = (GroupInfo) optionItem.getValue();
                if (info == null) return;
                startActivity(PublishAttendanceFragment.newIntent(getActivity(), info.getGroupId(), info.getName()));
            }
        });
        // Options are added in the order the server returned the groups.
        for (GroupInfo entry : unRead) {
            groupPicker.addOption(Menu.NONE, entry.getName(), entry);
        }
        groupPicker.show();
    }

    public class IndexAppAdapter extends BaseQuickAdapter<AppInfo, BaseViewHolder> {

        public IndexAppAdapter() {
            super(R.layout.index_app_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, AppInfo item) {
            // A null app name is shown as empty text, and the card logo is loaded into the icon.
            helper.setText(R.id.text, StringUtils.nullToEmpty(item.getName()));
            ImageView icon = ((ImageView) helper.getView(R.id.icon));
            ImageLoaderUtils.displayImage(icon, item.getCardShowLogo());
        }
    }

}
