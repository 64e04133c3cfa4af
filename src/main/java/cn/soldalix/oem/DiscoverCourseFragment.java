package cn.soldalix.oem;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupCard;
import cn.soldalix.groups.logic.transport.data.MapResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.fragment.DiscoverDetailFragment;
import cn.soldalix.groups.ui.view.NotifyNumberView;
import cn.soldalix.groups.utils.DimensionUtils;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GridSpaceDecoration;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.oem.view.BannerView;
import cn.soldalix.oem.view.IndexBannerView;
import cn.soldalix.groups.utils.DisplayUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * @description 课程专区、发现
 *
 */
@FragmentName("DiscoverCourseFragment")
public class DiscoverCourseFragment extends BaseListFragment<Message> implements TabLayout.OnTabSelectedListener {

    private MessageManager courseLogic;
    private boolean needRefresh;
    protected ArrayList<CategoryResp.Category> categories;
    private String categoryValue;
    private Long categoryId;
    private MessageResp listResp;
    private boolean firstPage = true;
    private SwipeRefreshLayout refreshLayout;
    private IndexBannerView<GroupCard> bannerView;
    private GridSpaceDecoration spacingNoEdges;
    private GridSpaceDecoration spacingWithEdges;
    protected TabLayout tabLayout;

    private MessageManager getCourseLogic() {
        if (courseLogic == null) {
            courseLogic = MessageManager.getInstance(getAppContext());
        }
        return courseLogic;
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.discover_course_item;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Items are laid out in two columns.
        return new GridLayoutManager(getActivity(), 2);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, Message item) {
        super.convertItem(holder, item);
        ImageView imageView = (ImageView) holder.getView(R.id.icon);
        TextView nameTv = (TextView) holder.getView(R.id.name);
        TextView countTv = (TextView) holder.getView(R.id.count);
        List<Media> medias = item.getMedias();
        // Only the first media item drives the cover and title. Without media, the name and cover
        // are left as they were bound before.
        if (Utility.isNotEmpty((Collection) medias)) {
            Media media = medias.get(0);
            String type = media.getType();
            String path = media.getFileId();
            // The cover path defaults to the file id. For video, and for url media pointing at
            // video or audio, the remark is used instead.
            if ("url".equals(type)) {
                if ("video".equals(media.getExtension())
                        || "audio".equals(media.getExtension())) {
                    path = media.getRemark();
                }
            } else if ("video".equals(type)) {
                path = media.getRemark();
            }
            ImageLoader.displayImageWithPlaceholder(getAppContext(), path, imageView, R.drawable.bg_default_class_cover_image);
            String name;
            // Audio and video items are titled by file name. Other items use the message content
            // and fall back to the file name when the content is empty.
            if ("video".equals(type) || "audio".equals(type)) {
                name = media.getFileName();
            } else {
                name = item.getContent();
                if (StringUtils.isEmpty(item.getContent())) {
                    name = media.getFileName();
                }
            }
            nameTv.setText(StringUtils.nullToEmpty(name));
        }

        // The read count is set even when a message has no media.
        countTv.setText(String.valueOf(item.getReadCount()));
    }

    public void loadCategory(CategoryResp.Category category) {
        categoryValue = category.getValue();
        categoryId = category.getId();
        // A null page requests the first page.
        getCourseLogic().queryTagMessageList(categoryId, categoryValue, null, getWeakListener());
        // The listener is replaced on every category load. It reads categoryId and categoryValue
        // from fields, so it always refreshes the current tab. The spinner is stopped at once
        // rather than when the response arrives.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                firstPage = true;
                getCourseLogic().queryTagMessageList(categoryId, categoryValue, null, getWeakListener());
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onResponse(Response response) {
        // Responses that arrive after the fragment is detached are ignored.
        if(!isAdded()) {
            return;
        }
        dismissProgress();
        Request request = response.getRequestInfo();
        dismissProgress();
        switch (request.getRequestId()) {
            case 1101:
                listResp = (MessageResp) response.getData();
                final List<Message> list = listResp.getMessages();
                // An empty page returns before the adapter, banner and load-more state are
                // touched, so the list already shown stays as it is.
                if (Utility.isEmpty((Collection) list)) return;
                List<Message> data = new ArrayList<>();
                for (Message message : list) {
                    // Messages with status "d" are never shown.
                    if (!"d".equals(message.getStatus())) {
                        data.add(message);
                    }
                }

                // A null or zero hasNextPage means this is the last page. firstPage decides
                // whether it replaces the list (new tab or pull-to-refresh) or is appended after a
                // load-more. Load-more is then switched off by clearing the listener.
                if (listResp.getHasNextPage() == null || listResp.getHasNextPage() == 0) {
                    //更新数据
                    if (firstPage) {
                        refreshCourseList(data);
                    } else {
                        appendCourseList(data);
                    }
                    getAdapter().setOnLoadMoreListener(null, recyclerView);
                } else {
                    // When more pages follow, a response whose currentPage is above 2 is appended.
                    // Any other response, including one with a null currentPage, replaces the list
                    // and rebuilds the banner header.
                    if (listResp.getCurrentPage() != null && listResp.getCurrentPage() > 2) {
                        appendCourseList(data);
                    } else {
                        refreshCourseList(data);
                    }
                    getAdapter().setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
                        @Override
                        public void onLoadMoreRequested() {
                            // Cleared so that when the last page arrives, the branch at
                            // hasNextPage == 0 appends it instead of replacing the list.
                            firstPage = false;
                            // The page number comes from the most recent response, because
                            // listResp is overwritten on every 1101 reply. The request must not
                            // run before a response has set it.
                            getCourseLogic().queryTagMessageList(categoryId, categoryValue,
                                    listResp.getCurrentPage(), getWeakListener());
                        }
                    }, recyclerView);
                    getAdapter().setEnableLoadMore(true);
                }
                getAdapter().notifyDataSetChanged();
                break;
            case 1100:
                MapResp mapResp = (MapResp) response.getData();
                if(mapResp != null && mapResp.getCode() == 1) {
                    Map<String, String> map = JsonUtil.toStringMap(mapResp.map);
                    if(!Utility.isMapEmpty(map) && !Utility.isEmpty((Collection) categories)) {
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            String key = entry.getKey();
                            String modifyTimeServer = entry.getValue();

                            TabLayout tabs = tabLayout;
                            for (int i = 0, size = tabs.getTabCount(); i < size; i ++) {
                                TabLayout.Tab tab = tabs.getTabAt(i);
                                if (key.equals(((CategoryResp.Category) tab.getTag()).getValue())) {
                                    String modifyTimeClient = UserPrefsCache.loadString(String.format("tags_%s", key));
                                    // A dot is due when this tag has no stored time yet, or when
                                    // the server time is later than the one stored by
                                    // refreshCourseList under "tags_" plus the tag value.
                                    if(StringUtils.isEmpty(modifyTimeClient) || TimeFormatUtil.parseDate(getActivity(), modifyTimeServer).after(TimeFormatUtil.parseDate(getActivity(), modifyTimeClient))) {
                                        updateTabRedDot(modifyTimeServer, key, tab);
                                        // Only the first matching tab is updated for each key.
                                        break;
                                    }

                                }
                            }

                        }
                    }



                }
                break;
            case 2847:
                CategoryResp data1 = (CategoryResp) response.getData();
                onCategoriesLoaded(data1);
                // Modify times are requested only after the tabs are built, because the 1100
                // handler matches each key against the tag of an existing tab.
                MessageManager.getInstance(getAppContext()).findTagModifyTime2(getWeakListener());
                break;
        }
    }

    /** The list is laid out in the grid of createLayoutManager. */
    private void initListView() {
        recyclerView.setLayoutManager(createLayoutManager());
    }

    /** The list shows the adapter, which holds the banner header. */
    private void initListAdapter() {
        recyclerView.setAdapter(getAdapter());
    }

    private void initBanner() {
        View bView = findViewInRoot(R.layout.banner_view);
        bannerView = (IndexBannerView<GroupCard>) bView.findViewById(R.id.banner);
        bannerView.setItemClickListener(new BannerView.ItemClickListener<GroupCard>() {
            @Override
            public void onItemClick8(GroupCard data) {
                Intent intent = NormalActivity.createLinkIntent(getActivity(), data.getLink(), data.getLogo());
                startActivity(intent);
            }
        });
        bannerView.setItemRes(R.layout.banner_item);
        bannerView.setCoverListener(new BannerView.ItemBinder<GroupCard>() {
            @Override
            public void bind(BannerView<GroupCard> adapter, View view, GroupCard item) {
                TextView name = (TextView) view.findViewById(R.id.title);
                name.setText(item.getTitle());
                ImageView imgView = (ImageView) view.findViewById(R.id.img);
                ImageLoader.displayImage(getActivity(), imgView, item.getLogo());
            }
        });
    }

    private void onCategoriesLoaded(CategoryResp resp) {
        if (resp == null) {
            return;
        }
        setupTabs(resp.tags);
    }

    private void refreshCourseList(List<Message> data) {
        getAdapter().removeAllHeaderView();
        // Both decorations are removed before one is re-added, so repeated refreshes never stack
        // spacing.
        recyclerView.removeItemDecoration(spacingNoEdges);
        recyclerView.removeItemDecoration(spacingWithEdges);
        if (Utility.isNotEmpty((Collection) listResp.getBanners())) {
            // A view can have only one parent. The banner is detached from its previous parent
            // before it is added as a header again, otherwise addHeaderView would fail on a second
            // refresh.
            ViewGroup parent = (ViewGroup) bannerView.getParent();
            if (null != bannerView && parent != null) {
                parent.removeView(bannerView);
            }
            getAdapter().addHeaderView(bannerView);
            bannerView.setNewData(listResp.getBanners());
            recyclerView.addItemDecoration(spacingNoEdges);
        } else {
            getAdapter().removeAllHeaderView();
            recyclerView.addItemDecoration(spacingWithEdges);
        }
        getAdapter().setNewData(data);
        if (data.isEmpty()) {
            return;
        }
        //缓存数据情况，防止红点重复出现
        Date date = TimeFormatUtil.parseDate(getAppContext(), data.get(0).getModifyTime());
        UserPrefsCache.saveString(String.format("tags_%s", categoryValue), TimeFormatUtil.formatDate(getActivity(), date));
    }

    private void appendCourseList(List<Message> data) {
        getAdapter().addData(data);
        getAdapter().loadMoreComplete();
        // Load-more stays off after each append. The branch for non-last pages turns it back on
        // after calling this.
        getAdapter().setEnableLoadMore(false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = (TabLayout) view.findViewById(R.id.group_tab_layout);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.link_text);

        if (tabLayout != null) {
            tabLayout.addOnTabSelectedListener(this);
            view.findViewById(R.id.tab_layout_root).setPadding(0, 0, DisplayUtil.dp2px(getActivity(), 5.0F), 0);
            view.findViewById(R.id.search_icon).setOnClickListener(this);
        }
        // spacingNoEdges is used when the banner header is shown, and spacingWithEdges when it is
        // not. Both use 15dp.
        spacingNoEdges = new GridSpaceDecoration(DimensionUtils.dpToPx(getAppContext(), 15), true);
        spacingWithEdges = new GridSpaceDecoration(DimensionUtils.dpToPx(getAppContext(), 15), false);
        initBanner();
    }

    @Override
    protected int popFragment() {
        return R.layout.discover_course_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (tabLayout != null) {
            showLoadingRes(R.string.loading_data);
            // Cached tags are shown first, then the network list replaces them in the 2847 reply.
            // setupTabs therefore runs up to twice and rebuilds the tabs each time.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    CategoryResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(),
                            CourseManager.buildCourseFileName(getCurrentUserId(), "course_tag_list", "", ""), CategoryResp.class);
                    onCategoriesLoaded(resp);
                    new CourseManager(getAppContext()).getDiscoverTags(getWeakListener());
                }
            });
        }

        initListView();
        initListAdapter();

    }


    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.search_icon:
                intent = SearchDiscoverMessageFragment.createIntent(getActivity());
                startActivity(intent);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * 设置tab标签
     */
    private void setupTabs(ArrayList<CategoryResp.Category> categories) {
        this.categories = categories;
        final TabLayout tabLayout = this.tabLayout;
        // Tabs are cleared before the early return, so an empty or null category list leaves no
        // stale tabs.
        tabLayout.removeAllTabs();
        if(Utility.isEmpty((Collection) this.categories)) {
            return;
        }

        for (int i = 0; i < this.categories.size(); i++) {
            CategoryResp.Category category = this.categories.get(i);
            TabLayout.Tab tab = tabLayout.newTab().setCustomView(R.layout.tag_item_view);
            View customView = tab.getCustomView();
            tab.setTag(category);
            TextView textView = (TextView)customView.findViewById(R.id.text);
            textView.setText(StringUtils.nullToEmpty(category.getName()));

            // The notify view is cached on the custom view's tag so that onTabSelected and
            // updateTabRedDot can reach it without a lookup.
            customView.setTag(R.id.notify_num, customView.findViewById(R.id.notify_num));
            // Tabs are added unselected. Selection happens once, in the delayed runnable below,
            // which triggers onTabSelected and the first load.
            tabLayout.addTab(tab, false);
        }

        tabLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Tab 0 always exists here, because an empty category list returns before this is
                // posted.
                tabLayout.getTabAt(0).select();
                tabLayout.setVisibility(View.VISIBLE);
            }
        }, 200L);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        Message message = (Message) adapter.getItem(position);
        if (message == null) return;

        List<Media> medias = message.getMedias();
        if (medias != null && medias.size() > 0) {
            Media media = medias.get(0);
            String type = media.getType();
            // Every media type opens the same detail screen.
            switch (type) {
                case "audio":
                case "video":
                case "url":
                default:
                    Intent intent;
                    intent = DiscoverDetailFragment.newIntent(getAppContext(), message);
                    startActivity(intent);
                    break;
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        firstPage = true;
        CategoryResp.Category category = (CategoryResp.Category) tab.getTag();
        if (category != null) {
            loadCategory(category);
        }

        //消除小红点
        NotifyNumberView notifyView = (NotifyNumberView) tab.getCustomView().getTag(R.id.notify_num);
        notifyView.setNumber(0);
        MGReceiver.sendStringBroadcast("dis_tab_red_dot", (String)notifyView.getTag(R.id.value));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (needRefresh) {
            // 检测标签小红点
            MessageManager.getInstance(getAppContext()).findTagModifyTime2(getWeakListener());
            needRefresh = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityManager mActivityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
        if (Utility.isEmpty((Collection) rti)) {
            return;
        }
        String topPackageName = rti.get(0).topActivity.getPackageName();
        String packageName = getActivity().getPackageName();
        if (StringUtils.isEqual(packageName, topPackageName)) {
            return;
        }
        // Leaving for the launcher flags a red-dot recheck in onResume. Switching to another
        // screen of this app does not.
        if (!StringUtils.isEqual(packageName, topPackageName) && Utility.isSystemApp(getActivity(), topPackageName)) {
            needRefresh = true;
        }
    }

    private void updateTabRedDot(String modifyTime, String tagValue, TabLayout.Tab tab) {
        // 显示小红点代表有更新
        if (tab.isSelected()) {
           //已经选中tab则不显示小红点
            MGReceiver.sendStringBroadcast("dis_tab_red_dot", tagValue);
            return;
        }
        NotifyNumberView notifyView = (NotifyNumberView) tab.getCustomView().getTag(R.id.notify_num);
        // -1 is the number that marks the tab. onTabSelected resets it to 0.
        notifyView.setNumber(-1);
        notifyView.setTag(R.id.value, tagValue);
    }

}
