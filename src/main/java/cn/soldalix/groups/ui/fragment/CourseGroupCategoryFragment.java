/*
 * Shows the course categories of one group as a list, each row giving a category name and its
 * count. Arguments read in onCreate set the mode. onViewCreated adds an optional cover header and
 * sets up the join button. onActivityCreated fills the list from a cached category response and
 * then asks CourseManager for fresh data. Replies arrive in handleResponse: a category reply
 * refills the list, and a successful join or course binding closes the screen with a result. When
 * fromSearch is set, the list uses a second adapter of its own, and tapping a category opens a
 * search screen filtered to that category.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.ui.view.LoadImage;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组课程分类
 */

@FragmentName("CourseGroupCategoryFragment")
public class CourseGroupCategoryFragment extends BaseListFragment<CategoryResp.Category> {

    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;

    private String groupAvatar;
    private boolean showCourseCover;
    protected LoadImage coverImage;

    private Button joinButton;
    private boolean fromSearch;

    private boolean schoolAddCourse;
    private String schoolNumber;
    private String schoolId;
    private boolean schoolHasBindCourse;
    private String messageType;
    private boolean createCourseByApply;

    private KeyValueAdapter<CategoryResp.Category> categoryAdapter;

    /**
     * Built lazily on first use and then reused, so the adapter given to the list in
     * onActivityCreated and the one refilled by updateCategoryList are the same object.
     */
    private KeyValueAdapter<CategoryResp.Category> getCategoryAdapter() {
        if (categoryAdapter == null) {
            categoryAdapter = new KeyValueAdapter<CategoryResp.Category>(getActivity(), R.layout.pref_item_a);
            categoryAdapter.setValueFormatter(new CategoryTextFormatter());
        }
        return categoryAdapter;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.course_group_category_list;
    }

    @Override
    protected CharSequence getItemText(CategoryResp.Category item) {
        return item.getName();
    }

    /**
     * Gives each row the category name as primary text and the count, turned into a string, as
     * secondary text.
     */
    private class CategoryTextFormatter implements KeyValueAdapter.ValueFormatter<CategoryResp.Category> {

        @Override
        public CharSequence getSecondaryText(CategoryResp.Category item) {
            return StringUtils.safeText(String.valueOf(item.getCount()));
        }

        @Override
        public CharSequence getPrimaryText(CategoryResp.Category item) {
            return StringUtils.safeText(item.getName());
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment is detached, and the later steps need
        // getActivity(), so such replies are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // A successful reply returns early in its case. A failed reply to a known request breaks
        // out to the shared message at the end. Any other request id goes to the parent class.
        switch (requestId) {
            case 2828: {
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // When fromSearch is set, onActivityCreated put the category adapter on the
                    // list, so the data must go there. Otherwise it goes into the base list
                    // adapter.
                    if (fromSearch) {
                        updateCategoryList(resp);
                    } else {
                        updateSearchList(resp);
                    }
                    return;
                }
            }
            break;
            case 257: {
                // Hides the progress dialog shown by onClick or submitCourse before the request
                // was sent.
                dismissProgress();
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    Intent data = new Intent();
                    // An empty result intent tells the caller the action succeeded before the
                    // screen closes.
                    setResultAndFinish(data);
                    return;
                }
            }
            break;
            case 2840: {
                dismissProgress();
                CourseSubscribeResp response1 = (CourseSubscribeResp) response.getData();
                if (response1 != null && response1.getCode() == 1) {
                    Intent data = new Intent();
                    setResultAndFinish(data);
                    return;
                }
            }
            break;

            default:
                super.handleResponse(response);
                return;
        }

        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * Sends one course-to-school relation: groupId as the course id, groupNumber as the course
     * group id, schoolId as the concern id and schoolNumber as the group id, with messageType as
     * the app type. The reply type is CourseSubscribeResp, which the request-2840 branch of
     * handleResponse reads.
     */
    private void submitCourse() {
        CourseSubscribeResp courseSubscribeResp = new CourseSubscribeResp();
        List<CourseSubscribeResp.CourseGroupRelation> list = new ArrayList<>();
        CourseSubscribeResp.CourseGroupRelation subscribeBean = new CourseSubscribeResp.CourseGroupRelation();
        subscribeBean.setCourseId(groupId);
        subscribeBean.setCourseGroupId(groupNumber);
        subscribeBean.setConcernId(schoolId);
        subscribeBean.setGroupId(schoolNumber);
        list.add(subscribeBean);
        courseSubscribeResp.setCourseGroupRelations(list);
        courseSubscribeResp.setAppType(messageType);
        ensureHandler();
        // The loading dialog is not cancelable and stays up until handleResponse dismisses it.
        showLoadingWithId(R.string.submitting_data, false);
        new CourseManager(getActivity().getApplicationContext()).schoolBindCourse(getCurrentUserId(), courseSubscribeResp, new WeakRefResponseListener(this));
    }

    /**
     * setItems replaces the adapter's whole contents, and the notify call redraws the list with
     * them.
     */
    private void updateSearchList(CategoryResp resp) {
        KeyValueAdapter<CategoryResp.Category> adapter = getAdapter();
        adapter.setItems(resp.getCategorys());
        adapter.notifyDataSetChanged();
    }

    private void updateCategoryList(CategoryResp resp) {
        KeyValueAdapter<CategoryResp.Category> adapter = getCategoryAdapter();
        adapter.setItems(resp.getCategorys());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (fromSearch) {
            // By the time onActivityCreated runs, the base class has set this.listView. The
            // category adapter is put on it before any data arrives, so both the cached and the
            // network results land in the adapter being shown.
            ListView listView = this.listView;
            listView.setAdapter(getCategoryAdapter());
        }
        if (listView != null) {
            String userId = getCurrentUserId();
            // The cache name is built from the user, the "course_category" tag and the group
            // number, so each user and group gets a separate cached catalog.
            String fileName = CourseManager.buildCourseFileName(userId, "course_category", groupNumber, (String) null);
            CategoryResp category = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, CategoryResp.class);
            // Cached data counts only when its code is 1, the same success test used for network
            // replies. This lets the list show data right away while the fresh request is in
            // flight.
            if (category != null && category.getCode() == 1) {
                if (fromSearch) {
                    updateCategoryList(category);
                } else {
                    updateSearchList(category);
                }
            }
            ensureHandler();
            // Requests the catalog every time, even after a cache hit. The reply is handled in the
            // request-2828 branch of handleResponse.
            new CourseManager(getActivity().getApplicationContext()).getCourseGroupCatalog("1", userId,
                    groupNumber, "course_category", true, showCourseCover, true, new WeakRefResponseListener(this));
        }
        // coverImage was set by addCoverHeader during onViewCreated, which runs before this method
        // in the fragment lifecycle.
        if (showCourseCover) {
            coverImage.loadCover(groupAvatar, groupType);
        }
    }

    protected void addCoverHeader() {
        // Inflated against listView so it gets list layout params, but not attached. Only the
        // LoadImage found inside it is added as the header.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.group_header, listView, false);
        coverImage = (LoadImage) root.findViewById(R.id.load_image);
        if (coverImage == null) {
            return;
        }
        // The header cannot be selected, and it shifts every row position by one, which
        // onItemClick has to account for.
        listView.addHeaderView(coverImage, null, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        groupType = bundle.getString("group_type");
        groupAvatar = bundle.getString("group_avatar");
        // Defaults: the cover is shown unless disabled, and fromSearch is false.
        showCourseCover = bundle.getBoolean("show_course_cover", true);
        fromSearch = bundle.getBoolean("is_from_search", false);
        // The school fields are set only when their keys are present, so otherwise they keep false
        // and null.
        if (bundle.containsKey("is_school_add_course")) {
            schoolAddCourse = bundle.getBoolean("is_school_add_course", false);
        }
        if (bundle.containsKey("school_number")) {
            schoolNumber = bundle.getString("school_number");
        }
        if (bundle.containsKey("school_id")) {
            schoolId = bundle.getString("school_id");
        }
        schoolHasBindCourse = bundle.getBoolean("school_has_bind_course", false);
        messageType = bundle.getString("message_type");
        createCourseByApply = bundle.getBoolean("create_course_by_apply ", false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (showCourseCover) {
            addCoverHeader();
        }
        UIAction.setTitleText(this, StringUtils.safeText(groupName));
        joinButton = (Button) view.findViewById(R.id.join);
        // For group type "23" in school mode, an already-bound course hides the button. The return
        // also skips the member and apply checks below. If the course is not bound, the button is
        // relabelled to select the course for the school.
        if (!StringUtils.isEmpty(groupType) && "23".equals(groupType) && schoolAddCourse) {
            if (schoolHasBindCourse) {
                joinButton.setVisibility(View.GONE);
                return;
            } else {
                joinButton.setOnClickListener(this);
                joinButton.setText(R.string.school_select_course);
            }
        }
        // In normal mode the button joins the group, but it is hidden when a local member record
        // exists for the current user.
        if (!schoolAddCourse) {
            joinButton.setOnClickListener(this);
            //判断是否为群成员
            if (ContentQueries.GroupMember.findLatestMember(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId()) != null) {
                joinButton.setVisibility(View.GONE);
            }
        }
        // Hides the button whatever the earlier checks decided, unless the early return above
        // already ran.
        if (createCourseByApply) {
            joinButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.join) {
            // School mode binds the course to the school. Normal mode adds the current user to
            // groupNumber, and the reply is handled as request 257.
            if (schoolAddCourse) {
                submitCourse();
            } else {
                ensureHandler();
                showLoadingWithId(R.string.submitting_data, false);
                new GroupManager(getActivity().getApplicationContext()).addGroupMember(getCurrentUserId(), groupNumber, new WeakRefResponseListener(this));
            }


        } else {
            super.onClick(v);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header views count in the position. With one cover header, position 0 gives 0 - 1 = -1,
        // which is the header, and position 1 gives 0, the first category.
        boolean isHeader = parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0;
        if (isHeader) {
            return;
        }
        // Rows do something only in search mode. In any other mode a tap does nothing.
        if (fromSearch) {
            CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
            if (category == null) {
                return;
            }
            // A category without an id cannot be used as a search filter, so the tap is ignored.
            Long categoryId = category.getId();
            if (categoryId == null) {
                return;
            }
            SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName, category.getName(), String.valueOf(categoryId));
            searchParams.setCategory(5);
            Intent intent = SearchMessage.createIntentWithOptions(getActivity(), searchParams);
            // The category is sent along as JSON together with the fromSearch flag, in addition to
            // the options packed into the intent.
            intent.putExtra("chapter_info_text", category.toJson());
            intent.putExtra("is_from_search", fromSearch);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // coverImage belongs to the view being destroyed, so it is released here. It stays null
        // when no cover header was added.
        if (coverImage != null) {
            coverImage.release();
        }
    }
}
