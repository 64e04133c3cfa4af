package cn.soldalix.oem;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.scan.SmartScanTabFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UnreadCountManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.MediaResp2;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageListData;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewOfficalAccountMessage;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.ui.adapter.SimpleAdapterWrapper;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.PreferenceUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.oem.BaseHomeFragment;
import cn.soldalix.oem.view.BannerView;
import cn.soldalix.oem.view.IndexBannerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

@FragmentName("CMCCHomeFragment")
public class HomeFragment extends BaseHomeFragment implements BannerView.ItemClickListener<MediaResp2.MediaItem> {

    private IndexBannerView<MediaResp2.MediaItem> bannerView;
    private UnreadCountManager messageSender;
    private int userType;
    private boolean gridMode;
    private View imgBtnContainer;

    /**
     * In list mode this adds a banner header and binds items from a server fileId or a local
     * drawable. In grid mode it adds the add-item footer instead, at most once per adapter.
     */
    private void loadHiddenGroupIds() {
        if (!gridMode) {//非宫格形式添加广告位
            View view = addHeader(R.layout.banner_view);
            bannerView = (IndexBannerView<MediaResp2.MediaItem>) view.findViewById(R.id.banner);
            bannerView.setItemClickListener(this);
            bannerView.setItemRes(R.layout.simple_banner_item);
            bannerView.setCoverListener(new BannerView.ItemBinder<MediaResp2.MediaItem>() {
                @Override
                public void bind(BannerView<MediaResp2.MediaItem> banner, View view, MediaResp2.MediaItem mediaItem) {
                    ImageView img = (ImageView) view.findViewById(R.id.img);
                    //服务端活的图片地址
                    if (StringUtils.isNotEmpty(mediaItem.fileId)) {
                        ImageLoader.loadImage(getActivity(), img, mediaItem.fileId);
                    } else {//默认的本地图片
                        ImageLoader.loadImage(getActivity(), mediaItem.loacalFileId, img);
                    }
                }
            });
        } else {//宫格形式
            if (adapter.getFooterLayoutCount() == 0) {
                View addView = addFooter(R.layout.blue_add_item);
                addView.setOnClickListener(this);
            }
        }
    }

    /**
     * requestSender is created only in list mode. This runs both here and after a style change, so
     * switching back to list mode gets a sender.
     */
    private void startPolling() {
        if (!gridMode) {
            requestSender = new GroupManager(getActivity().getApplication());
            requestSender.setListener(getWeakListener());
        }
    }

    private void showClearMessageDialog() {
        final int space = getResources().getDimensionPixelOffset(R.dimen.dp_15);
        //加入项目分割样式
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    // Even positions get left spacing, and only positions 0 and 1 get top spacing.
                    // Example with space 15px: position 0 has left 15 and top 15, position 1 top
                    // 15, position 2 left 15 and top 0.
                    outRect.set(position % 2 == 0 ? space : 0, position == 0
                            || position == 1 ? space : 0, position % 1 == 0 ? space : 0, 0);
                } else {
                    outRect.set(0, 0, 0, 0);
                }
            }
        });
    }

    /**
     * 按当前样式重建列表
     */
    private void sortItems() {
        // createAdapter must run first: it sets userType and gridMode, which createLayoutManager,
        // loadHiddenGroupIds, startPolling and the button visibility below all read.
        adapter = createAdapter();
        if (adapter instanceof SimpleAdapterWrapper) {
            ((SimpleAdapter) adapter).setSimpleAdapterListener(this);
        }
        adapter.setOnItemClickListener(this);
        adapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(createLayoutManager());
        // The layout manager is set before the data so the first bind already uses the new grid or
        // list layout.
        adapter.setNewData(items);
        loadHiddenGroupIds();
        startPolling();
        imgBtnContainer.setVisibility(userType == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A positive to-do count wins and is shown alone. Otherwise the unread count decides between
     * the "new message" and "no new message" texts. A null group number or a null unread map shows
     * "no new message".
     */
    private void updateBadge(BaseRVHolderWrapper wrapper, String groupNo) {
        String remindTxt;
        if (Utility.isMapNotEmpty(todoCounts)) {
            Integer tmp = NullSafe.intOrZero(todoCounts.get(groupNo));
            if (tmp > 0) {
                remindTxt = getString(R.string.wait_to_do_fmt, tmp);
                wrapper.setText(R.id.hint, remindTxt);
                return;
            }
        }
        if (groupNo != null && unreadCounts != null) {
            Integer unreadCount = NullSafe.intOrZero(unreadCounts.get(groupNo));
            remindTxt = unreadCount > 0 ? getString(R.string.has_newest_mess) : getString(R.string.do_not_has_newest_mess);
        } else {
            remindTxt = getString(R.string.do_not_has_newest_mess);
        }
        wrapper.setText(R.id.hint, remindTxt);
    }

    /**
     * Saves the broadcast text as the latest notice for the selected group. Nothing happens with
     * no selection, empty text, or text equal to the cached latest content, which keeps repeated
     * broadcasts from being saved twice.
     */
    private void handleNewMessage(Intent intent) {
        if (selectedItem == null) {
            return;
        }
        String msgContent = intent.getStringExtra("text");
        UnreadCountManager.UnreadDetail detail = latestMessages.get(selectedItem.getNumber());
        if (detail == null) {
            detail = new UnreadCountManager.UnreadDetail();
        }
        if (StringUtils.isNotEmpty(msgContent) && !msgContent.equals(detail.content)) {
            // A missing extra gives 0, which is formatted as the creation time.
            long createMms = intent.getLongExtra("create_course_by_apply ", 0L);
            MessageListData.MessageItem item = new MessageListData.MessageItem();
            ArrayList<MessageListData.MessageItem> list = new ArrayList<>();
            list.add(item);
            item.content = msgContent;
            item.groupId = selectedItem.getNumber();
            item.createTime = TimeFormatUtil.formatGmtMillis(getActivity(), createMms);
            // The manager is created once and reused for later broadcasts.
            if (messageSender == null) {
                messageSender = new UnreadCountManager(getActivity());
            }
            messageSender.saveQueriedNotifies(list, getCurrentUserId(), 1);
        }
    }

    public static HomeFragment newInstance() {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.home_page_item;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // getAdapter() must already return the adapter for the current style, so this runs after
        // createAdapter.
        if (gridMode) {
            GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
            getAdapter().setFooterViewAsFlow(true);
            return manager;
        }
        getAdapter().setFooterViewAsFlow(false);
        return super.createLayoutManager();
    }

    @Override
    public BaseQuickAdapter createAdapter() {
        // Style 0 keeps the base list adapter with a banner. Style 1 gives the rounded simple grid
        // and style 2 the rounded image grid. Any other value also gets the image adapter but
        // stays in list mode, since gridMode is true only for 1 and 2.
        userType = UserPrefsCache.loadStyle();
        gridMode = userType == 2
                || userType == 1;
        if (userType == 0) {
            return super.createAdapter();
        }
        if (userType == 1) {
            return new RoundRectSimpleAdapter();
        }
        return new RoundRectImageAdapter();
    }

    @Override
    protected void onInitData() {
        super.onInitData();
        registerLocalReceiver(new String[]{"action_lastest_message", "style_change"});
    }

    @Override
    public void onItemClick8(MediaResp2.MediaItem item) {
        // The placeholder banner built for an empty media list sets only loacalFileId. Items
        // without a fileId therefore open nothing.
        if (StringUtils.isEmpty(item.fileId)) {
            return;
        }
        showLoadingRes(R.string.please_wait);
        MessageManager.getInstance(getAppContext())
                .getReexamDetail2(String.valueOf(item.msgId), getWeakListener());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        String school = UserInfo.getInstance().getSchool();
        if (PreferenceUtils.ObjectHelper.safeEquals(school, "1") || PreferenceUtils.ObjectHelper.safeEquals(school, "2")) {
            SmartScanTabFragment.start(getActivity(), selectedItem != null ? selectedItem.getParentId() : null);
        } else {
            Intent i = NormalActivity.newScanIntent(getActivity());
            i.putExtra("scan_result", true);
            startActivity(i);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // dismissProgress runs before any early return, so the loading dialog closes even when
            // the group is not found locally.
            case 1086:
                dismissProgress();
                MessageResp msgResp = (MessageResp) response.getData();
                Message message = msgResp.getMessageItem();
                if (message != null) {
                    String groupId = message.getGroupId();
                    ContentQueries.GroupInfo2 groupInfo2 = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupId, getCurrentUserId());
                    // A message whose group number has no local group record is dropped without
                    // opening anything.
                    if (groupInfo2 == null) {
                        return;
                    }
                    startActivity(ViewOfficalAccountMessage.newIntent(getActivity(), groupInfo2.getGroupId(), groupInfo2.getNumber(),
                            groupInfo2.getTitle(), groupInfo2.getName(),
                            String.valueOf(message.getId()),
                            MessageManager.buildMessageUri(groupInfo2.getNumber()),
                            false));
                }
                break;
            // bannerView exists only in list mode, so in grid mode neither the real medias nor the
            // placeholder are shown.
            case 360:
                dismissProgress();
                MediaResp2 mediaResp = (MediaResp2) response.getData();
                if (Utility.isNotEmpty(mediaResp.medias) && ViewUtil.isNotNull(bannerView)) {
                    bannerView.setNewData(mediaResp.medias);
                } else {//图片消息为空放入默认图片
                    if (ViewUtil.isNotNull(bannerView)) {
                        // An empty or null media list shows a single local default banner instead
                        // of an empty carousel.
                        List<MediaResp2.MediaItem> mediaItems = new ArrayList<>();
                        MediaResp2.MediaItem item = new MediaResp2.MediaItem();
                        item.loacalFileId = R.drawable.bg_ly_default_banner;
                        mediaItems.add(item);
                        bannerView.setNewData(mediaItems);
                    }
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected void onRightImageClicked(View v, int id) {
        super.onRightImageClicked(v, id);
        startActivity(AddGroupEntryFragment.createIntent(getActivity()));
    }

    @Override
    public void onBroadcastReceived(Intent intent) {
        super.onBroadcastReceived(intent);
        String action = intent.getAction();
        switch (action) {
            case "action_lastest_message":
                handleNewMessage(intent);
                break;
            case "style_change":
                sortItems();
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startPolling();
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        switch (vid) {
            case R.id.container:
                startActivity(SearchAllGroupsFragment.newIntent(getActivity()));
                break;
            case R.id.create_class_item:
                onRightImageClicked(v, v.getId());
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        imgBtnContainer = view.findViewById(R.id.img_btn_container);
        // The button container is visible only for style 0; sortItems repeats this check after a
        // style change.
        imgBtnContainer.setVisibility(userType == 0 ? View.VISIBLE : View.GONE);
        UIAction.setRightImageButton(view, R.drawable.ic_home_page_add, this);
        loadHiddenGroupIds();
        TextView hintTextView = (TextView) view.findViewById(R.id.hint);
        hintTextView.setText(getString(R.string.search_message_hint, getString(R.string.home_page)));
        view.findViewById(R.id.container).setOnClickListener(this);
        showClearMessageDialog();
    }

    @Override
    protected int popFragment() {
        return R.layout.home_search_layout;
    }


    private class RoundRectSimpleAdapter extends SimpleAdapter<GroupListLoader.GroupEntry> {

        public RoundRectSimpleAdapter() {
            super(R.layout.round_rect_simple_item);
        }

        @Override
        protected void convert(BaseRVHolderWrapper helper, GroupListLoader.GroupEntry item) {
            String groupNo = item.getNumber();
            helper.setText(R.id.name, StringUtils.nullToEmpty(item.getName()));
            updateBadge(helper, groupNo);
            String type = item.getType();
            ImageView avata = (ImageView) helper.getView(R.id.avatar);
            int avatarRes;
            // Schools, classes, function groups and course groups each get a fixed drawable. Other
            // types return before the avatar is set.
            if (CommCheck.isType5(type)) {//学校
                avatarRes = R.drawable.oem_ic_school;
            } else if (CommCheck.isTypeTwo(type)) {//班级
                avatarRes = R.drawable.oem_ic_class;
            } else if (CommCheck.isType1(type)) {//功能群
                avatarRes = R.drawable.oem_ic_group;
            } else if (CommCheck.isType23(type)) {//课程开课
                avatarRes = R.drawable.oem_ic_course;
            } else {
                return;
            }
            avata.setImageResource(avatarRes);
        }

    }

    private class RoundRectImageAdapter extends SimpleAdapter<GroupListLoader.GroupEntry> {

        public RoundRectImageAdapter() {
            super(R.layout.round_rect_image_item);
        }

        @Override
        protected void convert(BaseRVHolderWrapper helper, GroupListLoader.GroupEntry item) {
            String groupNo = item.getNumber();
            ImageView avatar = (ImageView) helper.getView(R.id.avatar);
            // Falls back to a per-type default cover when the logo is missing or fails to load.
            ImageLoader.loadImageWithDefault(getActivity(), item.getLogo(), avatar, UIAction.getDefaultCoverRes(item.getType()));
            helper.setText(R.id.name, StringUtils.nullToEmpty(item.getName()));
            updateBadge(helper, groupNo);
        }
    }


}
