/*
 * Shows the signed-in user's courses, which a local loader reads from the group database, and
 * routes the user onward from the course they pick. onCreate copies the optional launch arguments
 * into fields. onActivityCreated then starts loader 1 and, if a course was saved earlier for this
 * user and the screen was not opened from the course category, opens that course's target screen
 * at once. A tap on a row saves the course to per-user preferences. It then either returns the
 * course to the caller or opens a screen picked by messageType, and results from that screen are
 * passed back through setResultAndFinish.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ResourceLibMessage;
import cn.soldalix.groups.ui.ResourceMainTab;
import cn.soldalix.groups.ui.adapter.CollegeCourseAdapter;
import cn.soldalix.groups.ui.adapter.CollegeCourseAdapter3;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的课程列表
 */
@FragmentName("MyCourseListNewFragment")
public class MyCourseListNewFragment extends BaseFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks {

    /**
     * The empty view and the join button are shown together whenever the loaded list is empty
     * after filtering.
     */
    private View emptyView;
    private ListView listView;
    private CollegeCourseAdapter3 courseAdapter;
    private CollegeCourseAdapter selectCourseAdapter;
    /**
     * showCourses clears and refills this list on each load, and the same list object is handed to
     * the course adapter.
     */
    private List<GroupListLoader.GroupEntry> courses;
    private Button joinButton;
    /**
     * When true, the local loader is not created, the list uses the select adapter, and the title
     * bar gets an add button.
     */
    private boolean isFromPush; // 是否从push口启动
    /**
     * 消息类型
     */
    private String messageType;
    /**
     * 资源模型
     */
    private String resourceModel;
    private String groupNumber;
    private String groupId;
    private String groupName;
    private String groupType;

    /**
     * This is only forwarded in the selected branch of openCourseTarget when messageType is
     * "1047"; every other branch ignores it.
     */
    private ArrayList<String> selectedIds;

    private boolean isSelectPpt;//是否选择ppt
    /**
     * When true, openCourseTarget takes the selection branch whatever the message type is.
     */
    protected boolean selected = false;
    private String vcType;
    private boolean isEditClass;
    private String msgId;
    /**
     * Boxed so that null means the argument was absent; it is only put on the outgoing intent when
     * set.
     */
    private Integer position;
    /**
     * 是否从课程分类界面进入
     */
    private boolean fromCourseCategory;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.pref_sub_list_view, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every key is optional, and a missing key leaves its field at the default (null or
        // false); the Bundle itself is dereferenced without a null check.
        Bundle bundle = getArguments();
        if (bundle.containsKey("message_type")) {
            messageType = bundle.getString("message_type");
        }
        if (bundle.containsKey("resource_model")) {
            resourceModel = bundle.getString("resource_model");
        }
        if (bundle.containsKey("group_number")) {
            groupNumber = bundle.getString("group_number");
        }
        if (bundle.containsKey("group_id")) {
            groupId = bundle.getString("group_id");
        }
        if (bundle.containsKey("group_name")) {
            groupName = bundle.getString("group_name");
        }
        if (bundle.containsKey("group_type")) {
            groupType = bundle.getString("group_type");
        }
        if (bundle.containsKey("selected_ids_in")) {
            selectedIds = bundle.getStringArrayList("selected_ids_in");
        }
        if (bundle.containsKey("isFromPush")) {
            isFromPush = bundle.getBoolean("isFromPush", false);
        }
        if (bundle.containsKey("is_selcet_ppt")) {//是否选择ppt
            isSelectPpt = bundle.getBoolean("is_selcet_ppt", false);
        }
        if (bundle.containsKey("is_selected")) {
            selected = bundle.getBoolean("is_selected", false);
        }
        if (bundle.containsKey("vc_type")) {
            vcType = bundle.getString("vc_type");
        }

        if (bundle.containsKey("is_edit_class")) {// 是否编辑课堂
            isEditClass = bundle.getBoolean("is_edit_class", false);
        }
        if (bundle.containsKey("msg_id")) {// 消息id
            msgId = bundle.getString("msg_id");
        }
        if (bundle.containsKey("position")) {
            position = bundle.getInt("position");
        }
        if (bundle.containsKey("from_course_category")) {//是否从课程分类界面进入
            fromCourseCategory = bundle.getBoolean("from_course_category");
        }
    }

    @Override
    public void onResponse(Response response) {
        // Responses can arrive after the fragment is detached, when getActivity() and the UI calls
        // below would have no host.
        if (!isAdded()) {
            return;
        }

        // Only request 2840 is handled here; all other requests get the base class's handling.
        if (response.getRequestInfo().getRequestId() != 2840) {
            super.onResponse(response);
            return;
        }

        dismissProgress();

        BaseResp data = (CourseSubscribeResp) response.getData();

        // A null body or any code other than 1 is reported to the user, and the screen stays open.
        if (data != null && data.getCode() == 1) {
            setResultAndFinish(new Intent());
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 1 is the only id that onCreateLoader and onLoadFinished handle, and
        // onDestroyView destroys it.
        getLoaderManager().initLoader(1, null, this);
        //读取本地保存的课程信息
        String courseType = UserPrefsCache.loadStringByKey(getActivity(), getCurrentUserId(), "course_type", "");
        String courseNumber = UserPrefsCache.loadStringByKey(getActivity(), getCurrentUserId(), "course_number", "");
        String courseName = UserPrefsCache.loadStringByKey(getActivity(), getCurrentUserId(), "course_name", "");
        // Example: if "course_number" and "course_name" hold saved values and fromCourseCategory
        // is false, the target opens straight away, even when the saved type is empty. When
        // entered from the category screen, the list is always shown so a course can be picked.
        if (!StringUtils.isEmpty(courseNumber) && !StringUtils.isEmpty(courseName) && !fromCourseCategory) {//本地已保存课程信息时直接跳转
            openCourseTarget(courseType, courseNumber, courseName);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // With RESULT_OK and non-null data, request 4 (the add-course screen) and request 2 (the
        // target opened by openCourseTarget) pass the data back and finish. Cancelled or unknown
        // results fall through to the base class.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            switch (requestCode) {
                case 4:
                    setResultAndFinish(data);
                    return;
                case 2:
                    if (data == null) {
                        return;
                    }
                    setResultAndFinish(data);
                    return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn: {
                Intent intent = NormalActivity.getAddCourseIntent(getActivity());
                // Carries the current group and message type so the add-course screen works within
                // the same group.
                NormalActivity.putCourseArgs(intent, true, groupId, groupNumber, messageType);
                startActivityForResult(intent, 4);
                break;
            }
            case R.id.join:
                // 加入课程
                Intent intent = NormalActivity.getJoinCourseIntent(getActivity());
                startActivity(intent);
                // Leaves this screen once the join screen has started, so returning from it does
                // not land here.
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.chose_me_add_course);
        // The add button only appears when launched from a push; its result comes back as request
        // 4.
        if (isFromPush) {
            UIAction.setRightImageButton(view, R.drawable.ic_add, this);
        }
        UIAction.setSubTitleText(this, groupName);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // A push launch gets the select adapter, which nothing in this class fills, because no
        // loader runs in that mode.
        listView.setAdapter(isFromPush ? getSelectCourseAdapter() : getCourseAdapter());
        emptyView = view.findViewById(R.id.empty_view);
        joinButton = (Button) view.findViewById(R.id.join);
        joinButton.setOnClickListener(this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Returning null for other ids is only safe because id 1 is the only one ever started.
        if (id != 1) {
            return null;
        }
        // 不是从push过来的则查本地数据库
        if (!isFromPush) {
            if (courseLoader == null) {
                courseLoader = new CourseLoader(getActivity(), getCurrentUserId());
            } else {
                // Reusing the cached loader and marking its content changed forces a fresh query
                // instead of building a second loader.
                courseLoader.onContentChanged();
            }
        }
        return courseLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Rows with status "3" or "5" are hidden; an empty or null result shows the empty view and
        // join button instead.
        if (loader.getId() == 1) {
            // 从push过来不读取本地数据库
            if (isFromPush) {
                return;
            }
            ArrayList<GroupListLoader.GroupEntry> result = (ArrayList<GroupListLoader.GroupEntry>) data;
            if (result == null || result.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                joinButton.setVisibility(View.VISIBLE);
                return;
            }
            ArrayList<GroupListLoader.GroupEntry> removeEntries = null;
            // Matches are gathered first and removed after the loop, because removing from an
            // ArrayList inside a for-each would throw ConcurrentModificationException.
            for (GroupListLoader.GroupEntry entry : result) {
                // 过滤状态为3或5的条目
                if (!StringUtils.isEmpty(entry.getStatus())) {
                    if ("3".equals(entry.getStatus()) || "5".equals(entry.getStatus())) {
                        if (removeEntries == null) {
                            removeEntries = new ArrayList<>();
                        }
                        removeEntries.add(entry);
                    }
                }
            }
            if (removeEntries != null) {
                // Example: 5 entries where two have status "3" leave 3 entries for showCourses.
                result.removeAll(removeEntries);
            }
            showCourses(result);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroying loader 1 here means a re-created view runs initLoader against a fresh query.
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            int headerViewsCount = listView.getHeaderViewsCount();
            // Positions that fall inside the list header rows map to no course, so the tap is
            // ignored.
            if (position - headerViewsCount < 0) {
                return;
            }
        }
        GroupListLoader.GroupEntry e = (GroupListLoader.GroupEntry) parent.getItemAtPosition(position);
        // Rows without a group id do nothing, and nothing is saved for them.
        if (e != null && e.getGroupId() != null) {
            String courseType = e.getType();
            String courseNumber = e.getNumber();
            String courseName = e.getName();
            // Saving comes before either branch, so the next time the screen opens outside
            // category mode it auto-opens this course.
            saveCourseInfo(courseType, courseNumber, courseName);
            // In category mode the course number, name and type go back to the caller instead of
            // opening a screen.
            if (fromCourseCategory) {//从课程分类进入时返回所选课程信息
                Intent intent = new Intent();
                intent.putExtra("group_number", e.getNumber());
                intent.putExtra("group_name", e.getName());
                intent.putExtra("group_type", e.getType());
                setResultAndFinish(intent);
            } else {
                openCourseTarget(courseType, courseNumber, courseName);
            }
        }
    }

    /***
     * 转入下一界面
     * @param courseType 课程类型
     */
    private void openCourseTarget(String courseType, String courseNumber, String courseName) {
        Intent intent = null;
        // Selection mode: message type "1047" goes to the course resource screen with the chosen
        // ids, and any other type goes to the resource tab.
        if (selected) {
            if ("1047".equals(messageType)) {
                intent = NormalActivity.getCourseResourceIntent(getActivity(),  groupId,
                        groupNumber, groupName, groupType, courseType, courseNumber, courseName,
                        messageType, resourceModel, selectedIds);
            } else {
                intent = ResourceMainTab.createCourseIntent(getActivity(), resourceModel, messageType, groupType, courseType, courseNumber, courseName);
            }
            // Edit-class extras are only added when editing, and position and msg_id are only
            // added when present.
            if (isEditClass) {
                intent.putExtra("is_edit_class", isEditClass);
                if (position != null) {
                    intent.putExtra("position", position);
                }
                if (!StringUtils.isEmpty(msgId)) {
                    intent.putExtra("msg_id", msgId);
                }
            }
            intent.putExtra("from_vc", true);
            ResourceLibMessage.setSelected(intent, selected);
            ResourceMainTab.setGroupInfo(intent, groupId, groupNumber, groupName, groupType, messageType);
            if (!StringUtils.isEmpty(vcType)) {
                ResourceLibMessage.setVcType(intent, vcType);
            }
        } else if ("1072".equals(messageType) || "1074".equals(messageType)
                || "1073".equals(messageType) || "1156".equals(messageType)
                || "1043".equals(messageType) || "1151".equals(messageType)
                || "1002".equals(messageType) || "1181".equals(messageType)
                || "1186".equals(messageType) || "1208".equals(messageType)) {
            intent = ResourceMainTab.createCourseIntent(getActivity(), resourceModel, messageType, groupType, courseType, courseNumber, courseName);
            if (isSelectPpt) {//选择ppt
                ResourceMainTab.setSelected(intent, true);
                ResourceMainTab.setSelectPpt(intent, isSelectPpt);
                ResourceMainTab.setMediaType(intent, "ppt");
                CourseResourceLibMessageFragment.setFlag(true);
            }
            ResourceMainTab.setGroupInfo(intent, groupId, groupNumber, groupName, groupType, messageType);
        } else if ("1047".equals(messageType)) {
            intent = NormalActivity.getCourseResourceIntent(getActivity(),  groupId, groupNumber, groupName, groupType, courseType, courseNumber, courseName, messageType, resourceModel, null);
        } else if ("1069".equals(messageType)) {
            intent = NormalActivity.getCourseIntent(getActivity(), groupId, groupNumber, groupName, groupType, courseType, "", courseNumber, courseName, messageType);
        }
        // Any message type not listed above leaves intent null, so the tap only saves the course
        // and nothing opens.
        if (intent != null) {
            // Request 2 is what onActivityResult waits for to pass the chosen data back and
            // finish.
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Fills the course adapter with the filtered entries, or shows the empty view and join button
     * when there are none.
     */
    private void showCourses(List<GroupListLoader.GroupEntry> result) {
        if (result == null || result.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            joinButton.setVisibility(View.VISIBLE);
            return;
        }

        // Items replace whatever earlier calls left in the list.
        if (courses == null) {
            courses = new ArrayList<>();
        }
        courses.clear();
        courses.addAll(result);
        if (courses != null && !courses.isEmpty()) {
            CollegeCourseAdapter3 courseAdapter = getCourseAdapter();
            courseAdapter.setItems(courses);
            courseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Keys are stored per user and read back in onActivityCreated to decide whether to open a
     * course at once.
     */
    private void saveCourseInfo(String courseType, String courseNumber, String courseName) {
        // 保存当前选择的课程班级
        UserPrefsCache.saveRawString(getActivity(), getCurrentUserId(), "course_type", courseType);
        UserPrefsCache.saveRawString(getActivity(), getCurrentUserId(), "course_number", courseNumber);
        UserPrefsCache.saveRawString(getActivity(), getCurrentUserId(), "course_name", courseName);
    }

    /**
     * Kept across onCreateLoader calls so a later call reloads this loader instead of building a
     * new one.
     */
    private CourseLoader courseLoader;

    /**
     * Built lazily so that onViewCreated and showCourses share one adapter.
     */
    private CollegeCourseAdapter3 getCourseAdapter() {
        if (courseAdapter == null) {
            courseAdapter = new CollegeCourseAdapter3(getActivity());
        }
        return courseAdapter;
    }

    /**
     * Built lazily; it is only attached to the list when isFromPush is true.
     */
    private CollegeCourseAdapter getSelectCourseAdapter() {
        if (selectCourseAdapter == null) {
            selectCourseAdapter = new CollegeCourseAdapter(getActivity());
        }
        return selectCourseAdapter;
    }

    /**
     * A group loader limited to this user's groups of type "23" whose status is not 'd'.
     */
    static class CourseLoader extends GroupListLoader {

        /**
         * 构造函数<p/>
         *
         * @param context 上下文
         * @param userId  用户ID
         */
        public CourseLoader(Context context, String userId) {
            // The type array passed to the parent holds the same "23" value that buildSelection
            // binds.
            super(context, userId, new String[]{"23"}, null);
        }

        @Override
        protected void buildSelection() {
            // The two ? placeholders are bound in order by selectionArgs: first the user id, then
            // the type "23".
            selection = "MGroup.userId=? AND MGroup.status NOT IN ('d') AND MGroup.type=?";
            selectionArgs = new String[]{userId, "23"};
        }
    }
}
