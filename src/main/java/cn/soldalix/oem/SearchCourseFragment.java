/*
 * Searches courses by keyword on the server and shows them in a two-column grid with paging.
 * Changing the search bar text or pressing the right title button sends page 0 through loadPage,
 * unless the text equals lastKeyword. onResponse then replaces or extends courses, copies the
 * server's current page into pageNumber, and attaches or detaches the load-more listener according
 * to hasNextPage. onLoadMoreRequested asks for pageNumber with the current text. Tapping a course
 * opens its group in OEMMainActivity when the group is found locally, and otherwise opens it
 * through NormalActivity as an online group.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.GridSpacingItemDecoration;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("SearchCourseByKeyWord")
public class SearchCourseFragment extends BaseListFragment<CourseSubscribeResp.CourseInfo> implements SearchBar.SearchListener, BaseQuickAdapter.RequestLoadMoreListener {
    private EditText searchEditText;
    /**
     * Page to request next. 0 starts a new search, and the value later holds the server's
     * currentPage. onLoadMoreRequested only sends a request when it is above 0.
     */
    private int pageNumber;
    /**
     * Keyword of the last request sent; a search with the same text is skipped. It is cleared on
     * empty input and on a failed response so the same text can be searched again.
     */
    private String lastKeyword;
    private CourseManager courseLoader;
    /**
     * Results gathered across pages. The same list is handed to the adapter on every response.
     */
    private List<CourseSubscribeResp.CourseInfo> courses;

    public static Intent newIntent(Context context) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SearchCourseFragment.class);
        return intent;
    }

    /**
     * Built on first use with the application context, then reused.
     */
    private CourseManager getCourseLoader() {
        if (courseLoader == null) {
            courseLoader = new CourseManager(getActivity().getApplicationContext());
        }
        return courseLoader;
    }

    /**
     * Sends the keyword and page in the params map, and the page also as a separate argument. The
     * keyword is recorded as lastKeyword only after the request is sent.
     */
    private void loadPage(String keyword, int pageNo) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("keyword", keyword);
        params.put("currentPage", String.valueOf(pageNo));
        getCourseLoader().findCourse(params, pageNo, getWeakListener());
        lastKeyword = keyword;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.find_course_item;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Two columns. onActivityCreated passes the same span count to the spacing decoration, so
        // change both together.
        return new GridLayoutManager(getActivity(), 2);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, CourseSubscribeResp.CourseInfo item) {
        super.convertItem(holder, item);
        ImageView icon = (ImageView) holder.getView(R.id.icon);
        TextView title = (TextView) holder.getView(R.id.name);
        TextView grade = (TextView) holder.getView(R.id.value);
        TextView browse = (TextView) holder.getView(R.id.count);
        ImageLoaderUtils.displayClassCover(icon, item.getLogo());
        // Grade and name are joined with no separator, and each null becomes empty: "Grade 3" and
        // "Math" show as "Grade 3Math".
        title.setText(StringUtils.nullToEmpty(StringUtils.nullToEmpty(item.getGradeName()) + StringUtils.nullToEmpty(item.getName())));
        grade.setText(StringUtils.nullToEmpty(item.getCategoryName()));
        // A missing count shows as 0.
        browse.setText(String.valueOf(item.getCount() == null ? 0 : item.getCount()));
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        lastKeyword = null;
        // setNewData(null) leaves the adapter with an empty list. courses is not touched here; it
        // is emptied by the next response whose request data is 0.
        getAdapter().setNewData(null);
    }

    @Override
    public void onSearchTextChanged(SearchBar searchBar, String text) {
        if (StringUtils.isEmpty(text)) {
            lastKeyword = null;
            getAdapter().setNewData(null);
            return;
        }
        // Only new text starts a request, and always from page 0, so the results are replaced
        // rather than appended.
        if (!StringUtils.isEqual(text, lastKeyword)) {
            pageNumber = 0;
            loadPage(text, pageNumber);
        }
    }

    @Override
    public void onResponse(Response response) {
        // Responses that arrive after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }
        Request ri = response.getRequestInfo();
        switch (ri.getRequestId()) {
            case 1342:
                CourseSubscribeResp respose = (CourseSubscribeResp) response.getData();
                // A missing body or a code other than 1 counts as a failure. lastKeyword is reset
                // so retrying the same text sends a new request.
                if (respose == null || respose.getCode() != 1) {
                    lastKeyword = null;
                    handleError(response);
                    return;
                }
                // Null page fields are read as 0.
                Integer currentPage = respose.getCurrentPage() == null ? 0 : respose.getCurrentPage();
                Integer hasNextPage = respose.getHasNextPage() == null ? 0 : respose.getHasNextPage();
                // A request data value of 0 marks a first page: courses is created if needed and
                // emptied so old results go. Other values append to it.
                if ((Integer) ri.getData() == 0) {
                    if (courses == null) {
                        courses = new ArrayList<>();
                    }
                    courses.clear();
                }
                List<CourseSubscribeResp.CourseInfo> list = respose.getCourses();
                if (list != null && !list.isEmpty()) {
                    courses.addAll(list);
                }
                getAdapter().setNewData(courses);
                // The server's currentPage becomes the page onLoadMoreRequested sends next.
                // Example: currentPage 2 with hasNextPage 1 makes the next scroll to the end call
                // loadPage(text, 2).
                pageNumber = currentPage;
                // 是否有下一页
                if (hasNextPage == 1) {
                    // With more pages the listener stays attached. In the else branch it is
                    // removed, so scrolling to the end sends nothing more.
                    getAdapter().loadMoreComplete();
                    getAdapter().setOnLoadMoreListener(this, getRecyclerView());
                } else {
                    getAdapter().loadMoreComplete();
                    getAdapter().setOnLoadMoreListener(null, getRecyclerView());
                }
                getAdapter().notifyDataSetChanged();
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        CourseSubscribeResp.CourseInfo courseInfo = (CourseSubscribeResp.CourseInfo) adapter.getItem(position);
        // A null item is ignored.
        if (courseInfo == null) {
            return;
        }
        String groupNumber = courseInfo.getGroupId();
        // Looks the course's group up by number in the local group content for the current user. A
        // match opens it in OEMMainActivity; otherwise the course is opened as an online group.
        ContentQueries.GroupInfo2 group = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        if (group != null) {
            // Only these six fields are copied into the entry that is serialized to JSON.
            GroupListLoader.GroupEntry groupEntry = new GroupListLoader.GroupEntry();
            groupEntry.setGroupId(group.getGroupId());
            groupEntry.setNumber(group.getNumber());
            groupEntry.setName(group.getName());
            groupEntry.setLogo(group.getLogo());
            groupEntry.setType(group.getType());
            groupEntry.setVType(group.getVType());
            Intent intent = OEMMainActivity.newIntent(getActivity(), true);
            intent.putExtra("json", GsonUtil.getGson().toJson(groupEntry));
            startActivity(intent);
        } else {
            Intent intent = NormalActivity.newGroupIntent(getActivity(), String.valueOf(courseInfo.getId()), courseInfo.getGroupId(),
                    courseInfo.getName(), courseInfo.getGroupType());
            intent.putExtra("group_online",true);
            startActivity(intent);
        }
    }

    @Override
    protected void onRightTextClicked(View v, int action) {
        super.onRightTextClicked(v, action);
        // Uses the raw, untrimmed text, with the same empty and duplicate rules as
        // onSearchTextChanged.
        String key = searchEditText.getText().toString();
        if (StringUtils.isEmpty(key)) {
            lastKeyword = null;
            getAdapter().setNewData(null);
            return;
        }
        if (!StringUtils.isEqual(searchEditText.getText().toString(), lastKeyword)) {
            pageNumber = 0;
            loadPage(key, pageNumber);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateEmptyView();


        // The empty view is hidden right after setup, so it does not show before the first search.
        hideEmptyView();
        int spanCount = 2;       // 列数
        // The 15 dp spacing is converted to pixels for the screen's density.
        int spacing = KeyboardUtils.dpToPx(getActivity(), 15);      // item间距
        boolean includeEdge = true;     //item边缘出现间距
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));

    }

    @Override
    public void onLoadMoreRequested() {
        // Nothing is loaded while pageNumber is 0, that is, before a response has set a server
        // page. The current EditText text is sent, not lastKeyword.
        if (pageNumber > 0) {
            loadPage(searchEditText.getText().toString(), pageNumber);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightTitleButton(view, R.string.search, this);
        SearchBar searchBar = (SearchBar) view.findViewById(R.id.search_bar);
        // Text changes and clearing in the search bar arrive through the SearchListener methods.
        searchBar.setOnSearchListener(this);
        searchEditText = (EditText) view.findViewById(R.id.text);
        searchEditText.setHint(R.string.input_key_word);
    }

    @Override
    protected int popFragment() {
        return R.layout.pref_rv_with_search_title;
    }
}
