/*
 * Shows the categories under the user's saved course and returns the one the user taps.
 * onActivityCreated reads the course saved for this user and group; if there is none, it opens the
 * course chooser instead of loading. loadCategories first fills the list from a cache file and
 * then asks the server, whose reply reaches onResponse and replaces the list. Picking a different
 * course in the chooser resets courseType, courseId and typeId and reloads. Tapping a category
 * saves it for the user, group and message type, then finishes with the category's JSON under
 * "text".
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CourseResp2;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.MyCourseList;
import cn.soldalix.groups.ui.adapter.CategoryListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("SelectRecordCourseFragment")
public class SelectRecordCourseFragment extends BaseListFragment {

    private String groupNumber;
    private String groupId;
    private String messageType;
    private String courseType;
    private String courseId;
    private String typeId;

    private CategoryListAdapter categoryAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CourseResp2.CourseItem courseItem = UserPrefsCache.loadCourseInfo(
                getActivity(), getCurrentUserId(), groupNumber);
        if (courseItem == null) {
            // Nothing is loaded here; categories only load once the chooser returns a course
            // through onActivityResult.
            startMyCourseList();
            return;
        }
        // 保存类型
        courseType = courseItem.getType();
        // Type "28" keeps the item id in typeId and other types keep it in courseId;
        // loadCategories uses courseType to pick which id and which request to use. A null id
        // becomes "".
        if ("28".equals(courseType)) {
            typeId = (courseItem.getId() != null) ? String.valueOf(courseItem.getId()) : "";
        } else {
            courseId = (courseItem.getId() != null) ? String.valueOf(courseItem.getId()) : "";
        }

        UIAction.setTitleText(this, StringUtils.emptyIfNull(courseItem.getName()));

        // 加载数据
        loadCategories();
    }

    private void loadCategories() {
        final String userId = getCurrentUserId();
        // Type "28" loads by parent id 0 with typeId, while other types load the version category
        // list for courseId; each first shows its cache file, then queries the server.
        if ("28".equals(courseType)) {
            String tId = typeId;
            // 读取缓存
            String fileName = CategoryRequestManager.buildFileName(userId, null, tId, courseType, null, null, null, null);
            CategoryResp resp = Utility.readCacheFile(getActivity().getApplicationContext(), userId, fileName, CategoryResp.class);
            // In this branch a cache file whose list is null or empty leaves the adapter as it is.
            // Only a missing file clears it. The response code is not checked here.
            if (resp != null) {
                List<CategoryResp.Category> categoryList = resp.getCategorys();
                if (categoryList != null && !categoryList.isEmpty()) {
                    showCategories(categoryList);
                }
            } else {
                showCategories(null);
            }
            // 再去服务端请求
            ensureHandler();
            CategoryRequestManager requestManager = new CategoryRequestManager(getActivity());
            // The reply reaches onResponse, which accepts request ids 1281 and 1286 as category
            // lists.
            requestManager.getCategoryListByParentId(userId, 0L, courseType, tId, null, false, true,
                    new WeakRefResponseListener(this));
        } else {
            // 先从缓存加载
            String fileName = CategoryRequestManager.buildFileName(userId, null, null, null, null, courseId, null, null);
            CategoryResp categoryResp = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, CategoryResp.class);
            // Unlike the type "28" branch, the cache counts only when its code is 1. Otherwise the
            // list is cleared.
            if (categoryResp != null && categoryResp.getCode() == 1) {
                showCategories(categoryResp.getCategorys());
            } else {
                showCategories(null);
            }

            // 再去服务端请求
            ensureHandler();
            CategoryRequestManager categoryRequestManager = new CategoryRequestManager(getActivity());
            categoryRequestManager.getVersionCategoryList(getCurrentUserId(), courseId, 0L, false, null, true,
                    new WeakRefResponseListener(this));
        }
    }

    /**
     * Callers pass null to clear the list when no usable cache exists.
     */
    private void showCategories(List<CategoryResp.Category> categories) {
        CategoryListAdapter adapter = getCategoryAdapter();
        adapter.setItems(categories);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The right title button reopens the course chooser through onClick.
        UIAction.setRightImageButton(view, R.drawable.bg_change_course, this);

        listView = (ListView) view.findViewById(R.id.list);
        // The adapter is created lazily by getCategoryAdapter, so showCategories may fill it
        // before or after the list is attached.
        listView.setAdapter(getCategoryAdapter());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            groupNumber = args.getString("group_number");
            messageType = args.getString("message_type");
            String groupType = args.getString("group_type");
        }
    }

    /**
     * Request code for the course chooser, matched in onActivityResult.
     */
    final private static int REQUEST_MY_COURSE_CHOICE = 0x6000;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // If the chooser is cancelled while no course is set yet, this is the first launch with
        // nothing saved, so the fragment closes. With a course already set, the current list
        // stays.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == REQUEST_MY_COURSE_CHOICE) {
                if (StringUtils.isEmpty(courseId) && StringUtils.isEmpty(typeId)) {
                    finishCurrent();
                    return;
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case REQUEST_MY_COURSE_CHOICE: {
                if (!data.hasExtra("text")) {
                    return;
                }
                String text = data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) {
                    return;
                }

                // The chooser returns the chosen course as JSON under "text".
                CourseResp2.CourseItem courseItem = CourseResp2.CourseItem.parseJson(text);
                if (courseItem == null) {
                    return;
                }

                // 保存类型
                String type = courseItem.getType();
                String id = (courseItem.getId() == null) ? "" : String.valueOf(courseItem.getId());
                // Choosing the course already shown does nothing. For example, with courseId "12",
                // picking an item whose id is 12 returns here without reloading.
                if (StringUtils.isEqual(id, courseId) || StringUtils.isEqual(id, typeId)) {
                    return;
                }
                // The id that does not apply is set to "", so loadCategories and the cancel check
                // in this method only see the new course.
                courseType = type;
                if ("28".equals(type)) {
                    courseId = "";
                    typeId = (courseItem.getId() != null) ? String.valueOf(courseItem.getId()) : "";
                } else {
                    courseId = (courseItem.getId() == null) ? "" : String.valueOf(courseItem.getId());
                    typeId = "";
                }
                // 加载数据
                loadCategories();

                UIAction.setTitleText(this, StringUtils.emptyIfNull(courseItem.getName()));
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void startMyCourseList() {
        Intent intent = MyCourseList.createIntent(getActivity(),
                groupNumber, groupId, getCurrentUserId(), "2", "");
        startActivityForResult(intent, REQUEST_MY_COURSE_CHOICE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_img_btn: {
                startMyCourseList();
                break;
            }
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            if (position - listView.getHeaderViewsCount() < 0) {
                return;
            }
        }

        // Header rows are skipped above, because a position smaller than the header count is not a
        // category.
        CategoryResp.Category item = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (item == null || item.getId() == null) {
            return;
        }
        // The category is saved before returning, keyed by user, group number and message type.
        UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(),
                groupNumber, messageType, item);

        Intent data = new Intent();
        data.putExtra("text", item.toJson());
        setResultAndFinish(data);
    }

    private CategoryListAdapter getCategoryAdapter() {
        // The adapter is built once with counts hidden and arrows shown; onViewCreated and
        // showCategories share this instance.
        if (categoryAdapter == null) {
            categoryAdapter = new CategoryListAdapter(getActivity());
            categoryAdapter.setShowCount(false);
            categoryAdapter.setShowArrow(true);
        }
        return categoryAdapter;
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            case 1281:
            case 1286: {
                CategoryResp resp = (CategoryResp) response.getData();
                // On failure the message is shown and the list keeps whatever the cache put there.
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                showCategories(resp.getCategorys());
                break;
            }
            default:
                super.onResponse(response);
                break;
        }
    }
}
