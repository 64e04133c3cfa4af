/*
 * Shows course categories as tabs and, for the selected tab, a two-column grid of courses loaded
 * page by page. On start it renders cached category tags and then asks for fresh ones; each
 * CategoryResp reply rebuilds the tabs and selects the first, and onTabSelected then starts a
 * page-0 course load. Course replies replace or extend courseItems and turn load-more on or off,
 * while loadCourses keeps one course request in flight and queues only the latest other one. A map
 * of category times puts red dots on tabs whose time is newer than the time saved when the tab was
 * last seen.
 */
package cn.soldalix.oem;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.MapResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.view.GridSpacingItemDecoration;
import cn.soldalix.groups.ui.view.NotifyNumberView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.DisplayUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("FindCourseListFragment")
public class CourseCategoryListFragment extends BaseListFragment<CourseSubscribeResp.CourseInfo> implements TabLayout.OnTabSelectedListener, BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Created lazily by getService and reused for every course request.
     */
    private CourseManager service;



    private CourseManager getService() {
        if (service == null) {
            // Built on the application context rather than the activity; getActivity must be
            // non-null, so call this while attached.
            service = new CourseManager(getActivity().getApplicationContext());
        }
        return service;
    }

    protected TabLayout tabLayout;

    /**
     * Categories of the tabs last rendered; when empty, the red-dot step in onResponse does
     * nothing.
     */
    protected ArrayList<CategoryResp.Category> categories;

    /**
     * Category of the selected tab; its value is the subject for load-more requests, and load-more
     * does nothing while it is null.
     */
    private CategoryResp.Category selectedCategory;

    /**
     * Set by onStop when a system app of another package is on top; onResume then asks for tag
     * modify times once and clears it.
     */
    private boolean needsRefresh;
    /**
     * Page sent on load-more: reset to 0 on category selection and set from the reply's
     * currentPage. Load-more runs only while it is above 0.
     */
    private int nextPage ;
    /**
     * List handed to the adapter: created and emptied when the request data is 0, extended for any
     * other value.
     */
    private List<CourseSubscribeResp.CourseInfo> courseItems;
    /**
     * One course request is in flight at a time. A load asked for meanwhile is kept here and sent
     * when the current reply arrives, and that reply is then dropped.
     */
    private boolean courseLoading;
    /**
     * Latest load asked for while a course request was in flight; null when nothing is queued. A
     * newer request overwrites an older one, so only the last is sent.
     */
    private String queuedSubject;
    private int queuedPage;

    /**
     * 显示课程类别 tag
     */
    private void showCategoryTags(CategoryResp response) {
        // A missing cache file or empty reply leaves the current tabs as they are.
        if (response == null)
            return;
        ArrayList<CategoryResp.Category> categories = response.tags;
        renderTabs(categories);
    }




    /**
     * 更新红点通知
     */
    private void updateTabRedDot(final String ts, String category, TabLayout.Tab tab) {
        // A selected tab gets no dot: ts is saved as its seen time, and a broadcast carries its
        // category. An unselected tab shows a dot (-1) and stores its category and ts in the badge
        // tags, which onTabSelected reads back.
        if (tab.isSelected()) {
            // Saved under "tags_" plus the category value; onResponse compares later times against
            // this stored one.
            UserPrefsCache.saveString(String.format("tags_%s", category), ts);
            MGReceiver.sendStringBroadcast("dis_tab_red_dot", category);
        } else {
            View tv = tab.getCustomView();
            // renderTabs keeps the badge view in the custom view's tag under R.id.notify_num.
            NotifyNumberView v = (NotifyNumberView) tv.getTag(R.id.notify_num);
            v.setNumber(-1);
            v.setTag(R.id.value, category);
            v.setTag(R.id.time, ts);
        }
    }

    private void renderTabs(ArrayList<CategoryResp.Category> categories) {
        this.categories = categories;
        // Clearing first makes the fresh tag reply replace the tabs built from the cache instead
        // of adding to them.
        tabLayout.removeAllTabs();
        // 如果类别为空的话，则不显示tab
        if (Utility.isNotEmpty(this.categories)) {
            CategoryResp.Category cat;
            for (int i = 0; i < this.categories.size(); i++) {
                cat = this.categories.get(i);
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setCustomView(R.layout.tag_item_view);
                View tabV = tab.getCustomView();
                tab.setTag(cat);
                TextView tv = (TextView) tabV.findViewById(R.id.text);
                tv.setText(StringUtils.nullToEmpty(cat.getName()));

                tabV.setTag(R.id.notify_num, tabV.findViewById(R.id.notify_num));
                // Added unselected so that one selection happens below, after every tab exists.
                tabLayout.addTab(tab, false);
            }

            // Selecting tab 0 fires onTabSelected, which loads page 0 of the first category.
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            tab.select();
        }
    }

    /**
     * 加载指定类别的课程数据
     */
    private void loadCourses(String subject, int page) {
        // Example: while a load for subject A page 0 is in flight, requests for B page 0 and then
        // C page 2 leave only C page 2 queued; it is sent when A's reply comes back.
        if (courseLoading) {
            queuedSubject = subject;
            queuedPage = page;
            return;
        }
        courseLoading = true;
        Map<String,String> params=new HashMap<>();
        params.put("subject",subject);
        // The page goes to the server as a decimal string and is also passed to findCourse on its
        // own; onResponse reads the request data as an int and treats 0 as a first page.
        params.put("currentPage",page+"");
        getService().findCourse(params, page,getWeakListener());
    }


    /**
     * 置指定的类别为选择
     *
     * @param category 指定的类别
     */
    public void selectCategory(CategoryResp.Category category) {
        selectedCategory = category;
        String v = selectedCategory.getValue();
        // Choosing a category always restarts at page 0, so its reply replaces the current list.
        nextPage=0;
        loadCourses(v,nextPage);
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    protected int popFragment() {
        return R.layout.find_course_list;
    }
    @Override
    protected int getItemLayout() {
        return R.layout.find_course_item;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Two columns, matching the span count of the spacing decoration added in
        // onActivityCreated.
        return new GridLayoutManager(getActivity(), 2);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holderWrapper, CourseSubscribeResp.CourseInfo item) {
        super.convertItem(holderWrapper, item);
        ImageView icon= (ImageView) holderWrapper.getView(R.id.icon);
        TextView name= (TextView) holderWrapper.getView(R.id.name);
        TextView value= (TextView) holderWrapper.getView(R.id.value);
        TextView count= (TextView) holderWrapper.getView(R.id.count);
        ImageView icon_free= (ImageView) holderWrapper.getView(R.id.icon_free);
        TextView price= (TextView) holderWrapper.getView(R.id.price);

        // 显示图片
        ImageLoaderUtils.displayClassCover(icon, item.getLogo());
        // Grade and subject names are joined with no separator; either may be null and then adds
        // nothing.
        name.setText(StringUtils.nullToEmpty(StringUtils.nullToEmpty(item.getGradeName())+ StringUtils.nullToEmpty(item.getSubjectName())));
        value.setText(StringUtils.nullToEmpty(item.getCategoryName()));
        // 显示成员数
        count.setText(String.valueOf(item.getCount() == null ? 0 : item.getCount()));
        /**
         * 价格大于 0 显示价格，否则显示免费
         */
        Float v= item.getPrice()==null?0:item.getPrice();
        // A null price counts as 0 and shows the free icon; a positive price such as 12.5 is shown
        // as its Float string, "12.5", and hides the icon.
        if(v>0){
            price.setText(String.valueOf(v));
            icon_free.setVisibility(View.GONE);
            price.setVisibility(View.VISIBLE);
        }else{
            price.setVisibility(View.GONE);
            price.setText("");
            icon_free.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onResponse(Response response) {
        // Runs before the isAdded check, so the in-flight flag is cleared even after the fragment
        // is detached. With a load queued, that load is sent and this reply is dropped without
        // touching the list.
        if (response.getRequestInfo().getRequestId() == 1342) {
            courseLoading = false;
            if (queuedSubject != null) {
                String subject = queuedSubject;
                queuedSubject = null;
                loadCourses(subject, queuedPage);
                return;
            }
        }
        if (!isAdded())
            return;

        Request r = response.getRequestInfo();
        int rid = r.getRequestId();
        switch (rid) {

            case 2847: {
                // 最新的类别
                CategoryResp resp = (CategoryResp) response.getData();
                showCategoryTags(resp);
                break;
            }
            case 1342:{
                CourseSubscribeResp resp = (CourseSubscribeResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    handleError(response);
                    return;
                }
                // Null paging fields count as 0, so a missing hasNextPage turns load-more off.
                Integer currentPage=resp.getCurrentPage()==null?0:resp.getCurrentPage();
                Integer hasNextPage=resp.getHasNextPage()==null?0:resp.getHasNextPage();
                int req =(int)r.getData();
                // Request data 0 empties the list before adding; any other value appends to it.
                if(req==0) {
                    if(courseItems==null)
                        courseItems=new ArrayList<>();
                    courseItems.clear();
                }
                List<CourseSubscribeResp.CourseInfo> items=resp.getCourses();
                if ((items != null && !items.isEmpty())) {
                    courseItems.addAll(items);
                }
                // The same courseItems is handed over on every reply, so the adapter shows the
                // whole accumulated list.
                getAdapter().setNewData(courseItems);
                nextPage=currentPage;
                // The load-more listener stays attached only while the reply reports another page
                // (1); otherwise it is removed and scrolling stops asking.
                if(hasNextPage==1){
                    getAdapter().loadMoreComplete();
                    getAdapter().setOnLoadMoreListener(this,getRecyclerView());
                }else{
                    getAdapter().loadMoreComplete();
                    getAdapter().setOnLoadMoreListener(null,getRecyclerView());
                }

                getAdapter().notifyDataSetChanged();
                break;
            }
            case 1100: {

                MapResp mr = (MapResp) response.getData();
                if (mr == null || mr.getCode() != 1)
                    break;

                final Map<String, String> map = JsonUtil.toStringMap(mr.map);
                // 展示红点提示
                if (Utility.isMapEmpty(map) || Utility.isEmpty(categories)) {
                    break;
                }

                for (Map.Entry<String, String> me : map.entrySet()) {
                    String key = me.getKey();
                    final String v = me.getValue();

                    // Each map key is matched against the tabs' Category values; the inner loop
                    // stops once a tab is marked.
                    int tc = tabLayout.getTabCount();
                    for (int i = 0; i < tc; i++) {
                        TabLayout.Tab tab = tabLayout.getTabAt(i);
                        String category = ((CategoryResp.Category) tab.getTag()).getValue();
                        if (!key.equals(category))
                            continue;

                        String ts = UserPrefsCache.loadString(String.format("tags_%s", key));
                        // A category with no saved time gets a dot for any time it reports.
                        if (StringUtils.isEmpty(ts)) {
                            updateTabRedDot(v, key, tab);
                            break;
                        } else {
                            // Both times are parsed as GMT; a dot is shown only when the new time
                            // is strictly later, so an equal time shows none.
                            Date newTs = TimeFormatUtil.parseGmtTime(getActivity(), v);
                            Date sts = TimeFormatUtil.parseGmtTime(getActivity(), ts);

                            if (newTs.after(sts)) {
                                updateTabRedDot(v, key, tab);
                                break;
                            }
                        }
                    }
                }

                break;
            }
        }
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = (TabLayout) view.findViewById(R.id.group_tab_layout);
        if (tabLayout != null) {
            tabLayout.addOnTabSelectedListener(this);
            View tab_outer_layout = view.findViewById(R.id.tab_layout_root);
            DisplayUtil.dp2px(getActivity(), 0);
            // 5 dp of right padding, converted to pixels for this screen.
            tab_outer_layout.setPadding(0, 0, DisplayUtil.dp2px(getActivity(), 5), 0);
            // 搜索按钮
            view.findViewById(R.id.search_icon).setOnClickListener(this);

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (tabLayout != null) {
            showLoadingRes(R.string.loading_data);
            // Deferred through the tab layout's queue: cached tags are rendered first, then a
            // fresh tag request is sent and its CategoryResp reply rebuilds the tabs in
            // onResponse.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    CategoryResp resp1= Utility.readCacheFile(getActivity(),getCurrentUserId(),CourseManager.buildCourseFileName(getCurrentUserId(),"course_tag_list","",""),CategoryResp.class);
                    showCategoryTags(resp1);

                    ensureHandler();
                    new CourseManager(getAppContext()).getDiscoverTags(new WeakRefResponseListener(CourseCategoryListFragment.this));
                    // The progress shown above is dismissed right after sending, without waiting
                    // for the reply.
                    dismissProgress();

                }
            });
        }
        updateEmptyView();
        hideEmptyView();
        int spWidth1= KeyboardUtils.dip2px(getActivity(), 15);
        // 15 dp spacing for a grid of 2 spans, matching the layout manager.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spWidth1, true));
    }


    @Override
    public void onLoadMoreRequested() {
        // nextPage stays 0 until a reply sets a positive currentPage, so load-more before that
        // sends nothing.
        if(selectedCategory!=null&&nextPage>0){
            loadCourses(selectedCategory.getValue(),nextPage);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reads the top task to see which package took the foreground.
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (Utility.isEmpty(list))
            return;

        // 获取栈顶的包名
        String ptn = list.get(0).topActivity.getPackageName();
        // 本App包名
        String pn = getActivity().getPackageName();
        // Moving to another screen of this app asks for no refresh.
        if (StringUtils.equals(pn, ptn)) {
            return;
        }

        // Only a system app in front marks a refresh; any other app leaves needsRefresh as it was.
        if (!StringUtils.equals(pn, ptn) && Utility.isSystemApp(getActivity(), ptn)) {
            // 标记在 onResume 时刷新
            needsRefresh = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            // Cleared after sending, so one return from a system app triggers one request.
            MessageManager.getInstance(getAppContext()).findTagModifyTime2(getWeakListener());
            needsRefresh = false;
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tag is the Category set in renderTabs. A dot's time stored by updateTabRedDot is saved
        // as seen; the broadcast carries its category, or null if this tab never showed a dot.
        selectCategory((CategoryResp.Category) tab.getTag());
        // Clears the dot on the tab just chosen.
        NotifyNumberView v = (NotifyNumberView) tab.getCustomView().getTag(R.id.notify_num);
        v.setNumber(0);
        if (v.getTag(R.id.time) != null)
            UserPrefsCache.saveString(String.format("tags_%s", v.getTag(R.id.value)), (String) v.getTag(R.id.time));
        MGReceiver.sendStringBroadcast("dis_tab_red_dot", (String) v.getTag(R.id.value));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onClick (View v){
        switch (v.getId()) {
            case R.id.search_icon: // 搜索
                startActivity(SearchCourseFragment.newIntent(getActivity()));
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        CourseSubscribeResp.CourseInfo item= (CourseSubscribeResp.CourseInfo) adapter.getItem(position);
        // A click that resolves to no item is ignored.
        if (item == null)
            return;

        String groupNumber = item.getGroupId();
        // Opens the course screen with the course's group id and logo.
        startActivity(NormalActivity.newCourseIntent(getActivity(), groupNumber, item.getLogo()));
    }
}
