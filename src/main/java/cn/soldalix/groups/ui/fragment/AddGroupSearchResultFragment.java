/*
 * Shows course-group search results in a list that can load more pages as the user scrolls up.
 * onCreate reads the search criteria from the fragment arguments. onViewCreated builds the list,
 * an optional header summarising grade, course and version, and the shared adapter.
 * onActivityCreated first shows any cached result read from a file, then sends a network search.
 * Responses flow through onResponse into handleGroupResult, which either replaces or extends the
 * groups list and decides whether further pages may load. Tapping a row opens the group detail
 * screen with request code 2, and an OK result with data from it is passed on through
 * setResultAndFinish.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 课程组名 新增、之后班级 搜索结果 列表页面
 */
@FragmentName("AddGroupSearchResultFragment")
public class AddGroupSearchResultFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, Handler.Callback, MGSwipeRefreshListView.RefreshListener {

    /**
     * Its load-more stays disabled until handleGroupResult finds that more results are available.
     */
    private MGSwipeRefreshListView listView;
    private View emptyView;

    private SearchResultAdapter adapter;
    private CourseManager groupService;
    /**
     * The list shown by the adapter; a refresh replaces it and a load-more appends to it in place.
     */
    private List<GroupInfo> groups;

    /**
     * Page cursor sent by onLoadMore; only updated in school mode, where a missing value from the
     * server becomes 0. requestSearch always sends null instead.
     */
    private Integer nextPage;
    /**
     * Holds the server's has-next-page flag rather than a page count; null or DISABLED means no
     * further pages.
     */
    private Integer totalPages;
    private String schoolNumber;
    /**
     * When true, searches send schoolNumber and paging follows the server's flags instead of the
     * result size.
     */
    private boolean isSchoolAddCourse;//学校课程列表添加
    private String schoolId;
    private String messageType;

    // tag参数
    /**搜索关键字*/
    private String keyword;
    /**年级，小学，一年级*/
    private String gradeName;
    /**课程*/
    private String courseName;
    /**人教版*/
    private String versionName;
    /**服务器内部年级id号*/
    private String gradeId;
    /**服务器内部课程id号*/
    private String courseId;
    /**服务器内部版本id号*/
    private String versionId;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_pull_list_view, container, false);
    }

    /**
     * Requests the next page by sending the id of the last loaded group. It does nothing when no
     * groups are loaded or the last entry or its id is null or 0, so an empty or malformed list
     * never triggers a request.
     */
    @Override
    public void onLoadMore(MGSwipeRefreshListView refreshView) {
        // 请求更多
        // 在ListView的上拉加载过程中调用。
        final List<GroupInfo> groups = this.groups;
        if (groups == null || groups.isEmpty()) {
            return;
        }
        final GroupInfo last = groups.get(groups.size() - 1);
        if (last == null) {
            return;
        }
        Long id = last.getId();
        if (id == null || id == 0) {
            // 错误的传后一个分组id
            return;
        }
        // Made ready before the request, as in requestSearch; handleMessage also reacts to message
        // 1 by searching again.
        ensureHandler();
        getGroupService().searchCourses(getCurrentUserId(), String.valueOf(id), keyword, messageType, gradeId,
                courseId, versionId, isSchoolAddCourse ? schoolNumber : "", "course_search", true, isSchoolAddCourse, nextPage,
                new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // A response can arrive after the fragment is detached; touching views or the activity
        // then would fail, so it is ignored.
        if (!isAdded()) {
            return;
        }

        final Request requestInfo = response.getRequestInfo();

        final int requestId = requestInfo.getRequestId();
        // Only responses with this request id are handled here; every other id goes to the base
        // class.
        if (requestId == 2834) {// 搜索记录接口
            GroupResp gr = (GroupResp) response.getData();
            // A null body or a code other than 1 shows the server message and leaves the current
            // list unchanged.
            if (gr == null || gr.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            handleGroupResult(requestInfo, gr);
        } else {
            super.onResponse(response);
        }
    }

    /**
     * Left empty because onViewCreated turns pull-to-refresh off.
     */
    @Override
    public void onRefresh(MGSwipeRefreshListView refreshView) {

    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            return false;
        }
        final int what = msg.what;
        if (what == 1) {
            requestSearch();
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String userId = getCurrentUserId();

        // 读取搜索记录缓存
        final String key = CourseManager.buildCourseFileName(userId, "course_search", null, null);
        // The cache is keyed by user id and the "course_search" name, the same name passed to
        // searchCourses.
        GroupResp gr = Utility.readCacheFile(getActivity(), userId, key, GroupResp.class);
        if (gr != null && gr.getCode() == 1) {
            // Passing a null request makes handleGroupResult treat the cached data as a full
            // refresh; the network search below then replaces it.
            handleGroupResult(null, gr);
        }
        //请求搜索
        requestSearch();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Non-OK results go to the base class even when the request code is 2.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (data == null) {
            return;
        }

        switch (requestCode) {
            // Matches the request code used in onItemClick; the detail screen's result is handed
            // straight back to this fragment's caller.
            case 2:
                setResultAndFinish(data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments every criterion stays null and the search is sent with null filters.
        if (args == null) {
            return;
        }
        keyword = args.getString("search_keyword");

        gradeName = args.getString("search_tag_gradename");
        courseName = args.getString("search_tag_coursename");
        versionName = args.getString("search_tag_versionname");

        gradeId = args.getString("search_tag_grade_id");
        courseId = args.getString("search_tag_course_id");
        versionId = args.getString("search_tag_versionname_id");

        // The containsKey checks keep the field defaults when a key is absent.
        if (args.containsKey("is_school_add_course")) {
            this.isSchoolAddCourse = args.getBoolean("is_school_add_course", false);
        }
        if (args.containsKey("school_number")) {
            this.schoolNumber = args.getString("school_number");
        }
        if (args.containsKey("school_id")) {
            this.schoolId = args.getString("school_id");
        }
        this.messageType = args.getString("message_type");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition accounts for the header rows, which were added with null data, so a
        // header position yields null and is ignored here.
        GroupInfo t = (GroupInfo) parent.getItemAtPosition(position);
        if (t == null || t.getId() == null) {
            // 班级都没有，跳转什么
            return;
        }

        Intent intent = NormalActivity.createGroupDetailIntent(
                getActivity(), String.valueOf(t.getId()), t.getGroupId(), t.getName(), t.getLogo());
        intent.putExtra("is_from_search", true);
        String type = t.getType();
        // An empty group type falls back to the fixed value "23".
        intent.putExtra("group_type", StringUtils.isEmpty(type) ? "23" : type);

        // True only when isInvite is non-null and equals ENABLED.
        intent.putExtra("school_has_bind_course", (t.getIsInvite() != null && Constants.ToggleFlag.ENABLED.equals(t.getIsInvite())));

        NormalActivity.putSchoolCourseExtras(intent, isSchoolAddCourse, schoolId, schoolNumber, messageType);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.search_result);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        // Refresh and load-more start disabled; handleGroupResult enables load-more once a result
        // shows more data may exist.
        listView.setCanRefresh(false);
        listView.setCanLoadMore(false);
        listView.setCallPullUpWhileScrollTo(10);

        // Headers are added before setAdapter, which older ListView versions require for
        // addHeaderView to work.
        addSearchHeader();

        listView.setAdapter(getSearchAdapter());


        emptyView = view.findViewById(R.id.empty_view);
    }
    /**
     * 处理搜索的 响应结果
     *
     * @param gr 班级返回结果
     */
    private void handleGroupResult(Request request, GroupResp gr) {
        // Cached results arrive with a null request, so data is null and the result counts as a
        // refresh.
        CourseManager.CourseRequestParams data = request != null ? (CourseManager.CourseRequestParams) request.getData() : null;
        // 解析特征参数
        final boolean isRefresh = data == null || StringUtils.isEmpty(data.getCourseId());

        // 列表数据解析
        List<GroupInfo> result = gr.getGroups();


        // 第一次请求数据
        if (isRefresh) {
            groups = result;
            // Before the view exists, the new list is stored but the method returns before
            // touching the list view or the adapter.
            if (emptyView == null) {
                return;
            }
            if (groups == null || groups.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            // 上拉加载更多
            if (result != null && !result.isEmpty()) {
                // Extra pages are appended only when a list is already present, so a page that
                // arrives after a null first result is dropped.
                if (groups != null) {
                    groups.addAll(result);
                }
            }
        }

        // Ends the current load-more state before deciding whether another page can follow.
        listView.resetLoadMore();

        if (isSchoolAddCourse) {
            nextPage = gr.getNextPage() == null ? 0 : gr.getNextPage();
            totalPages = gr.getHasNextPage();

            // Example: hasNextPage of null or DISABLED turns load-more off and shows the no-more
            // footer; any other value turns it on.
            if ((totalPages != null && totalPages.equals(Constants.ToggleFlag.DISABLED)) || totalPages == null) {
                listView.setCanLoadMore(false);
                listView.setNoMore(null);
            } else {
                listView.setCanLoadMore(true);
            }
        } else {
            // Outside school mode, paging is inferred from the size: 12 results turns load-more
            // off, while 20 or more keeps it on.
            if (result == null || result.size() < 20) {
                listView.setCanLoadMore(false);
                listView.setNoMore(null);
            } else {
                listView.setCanLoadMore(true);
            }
        }

        final SearchResultAdapter a = getSearchAdapter();
        // The adapter gets the same list object that later pages are appended to, so
        // notifyDataSetChanged shows the appended rows.
        a.setData(groups);
        a.notifyDataSetChanged();
    }

    /**
     * 搜索list的header
     */
    private void addSearchHeader() {
        final ListView listView = this.listView.getRefreshableView();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View itemView = inflater.inflate(R.layout.pref_item_a, listView, false);
        itemView.findViewById(R.id.item).setOnClickListener(this);

        TextView key = (TextView) itemView.findViewById(R.id.key);

        itemView.findViewById(R.id.arrow).setVisibility(View.GONE);
        // With no grade name the method returns before any header is added, so neither the summary
        // row nor the spacer appears.
        if (StringUtils.isEmpty(gradeName)) {
            return;
        }
        // Example: grade "G", course "C" and an empty version give the text "G C".
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isEmpty(gradeName)) {
            sb.append(gradeName);
        }
        if (!StringUtils.isEmpty(courseName)) {
            sb.append(" ");
            sb.append(courseName);
        }
        if (!StringUtils.isEmpty(versionName)) {
            sb.append(" ");
            sb.append(versionName);
        }
        key.setText(sb.toString());

        // The header has null data and is not selectable, which is why onItemClick sees null for
        // its position.
        listView.addHeaderView(itemView, null, false);
        UIAction.setBackgroundKeepPadding(itemView, R.drawable.bg_pref_item_divider_none);

        // 添加空白头部分割
        View split = inflater.inflate(R.layout.list_section_item, listView, false);
        // A non-selectable spacer row placed under the summary row.
        listView.addHeaderView(split, null, false);
    }

    /**
     * 返回列表adapter
     *
     * @return listView的adapter
     */
    private SearchResultAdapter getSearchAdapter() {
        // Created lazily so that onViewCreated and handleGroupResult share the same instance.
        if (adapter == null) {
            adapter = new SearchResultAdapter(getActivity());
        }
        return adapter;
    }

    public class SearchResultAdapter extends BaseListAdapter2<GroupInfo> {

        public SearchResultAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if (view == null) {

                holder = new ViewHolder();

                view = getInflater().inflate(R.layout.college_course_item, parent, false);
                holder.icon = (ImageView) view.findViewById(R.id.icon_wrapper);
                holder.courseName = (TextView) view.findViewById(R.id.course_name);
                holder.courseManager = (TextView) view.findViewById(R.id.course_manager);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            GroupInfo t = getItem(position);
            String url = t.getLogo();
            ImageLoaderUtils.displayCourseCover(holder.icon, url);

            holder.courseName.setText(StringUtils.emptyIfNull(t.getName()));
            // The second text line shows the group's description; a null name or description is
            // shown as empty text.
            holder.courseManager.setText(StringUtils.emptyIfNull(t.getDescription()));
            return view;
        }

        class ViewHolder {
            ImageView icon;
            TextView courseName;
            TextView courseManager;
        }
    }

    private CourseManager getGroupService() {
        if (groupService == null) {
            // Built on the application context, so the manager does not hold a reference to the
            // activity.
            groupService = new CourseManager(getActivity().getApplicationContext());
        }
        return groupService;
    }

    /**
     * 请求查询关键字
     */
    private void requestSearch() {

        ensureHandler();

        // 请求搜索记录
        getGroupService().searchCourses(getCurrentUserId(), "", keyword, messageType, gradeId, courseId, versionId,
                isSchoolAddCourse ? schoolNumber : "", "course_search", true, isSchoolAddCourse,
                null, new WeakRefResponseListener(this));
    }
}
