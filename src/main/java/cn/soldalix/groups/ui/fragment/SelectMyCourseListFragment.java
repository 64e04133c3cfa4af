/*
 * Shows a list of courses for one group and lets the user pick one. The fragment arguments read in
 * onCreate drive everything else. When isFromPush is set, onActivityCreated first shows a cached
 * course list and then asks the server for a fresh one. Both results pass through showGroupList
 * into the push adapter. Tapping a course while the message type is "1181" sends a bind request,
 * and a successful reply ends the screen with a result, as does an OK result carrying data from a
 * screen started here.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.CollegeCourseAdapter;
import cn.soldalix.groups.ui.adapter.CollegeCourseAdapter3;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程选择列表
 */
@FragmentName("SelectMyCourseListFragment")
public class SelectMyCourseListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Adapter for the push path. It is created lazily by getPushCourseAdapter, and showGroupList
     * always fills this one.
     */
    private CollegeCourseAdapter pushCourseAdapter;
    /**
     * Adapter set on the list when fromPush is false. It is created lazily by getCourseAdapter.
     */
    private CollegeCourseAdapter3 courseAdapter;

    /**
     * These are copied from the fragment arguments in onCreate, and a missing key leaves the field
     * null. messageType also shapes the cache key and decides whether a tap binds a course.
     */
    private String messageType;
    private String groupNumber;
    private String groupId;
    private String groupName;
    /**
     * Built in onActivityCreated on the push path only. For example, message type "1181" gives
     * "add_course_list1181", and an empty type gives just "add_course_list".
     */
    private String courseListKey;

    /**
     * Backing list handed to the push adapter. showGroupList empties and refills this same list
     * instead of replacing it.
     */
    private List<GroupInfo> groupInfos;
    private ListView listView;
    private View emptyView;
    private Button joinButton;
    /**
     * Read from "isFromPush" and false when that argument is absent. It chooses the adapter,
     * whether the add button appears, and whether any data is loaded.
     */
    private boolean fromPush;

    /**
     * Needs emptyView, so it may only run after onViewCreated. A null or empty list just shows the
     * empty view and leaves whatever the adapter already holds. Otherwise the items are copied
     * into groupInfos, the empty view is hidden and the adapter redraws.
     */
    private void showGroupList(List<GroupInfo> groups) {
        if (groups == null || groups.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        if (groupInfos == null) {
            groupInfos = new ArrayList<GroupInfo>();
        }
        groupInfos.clear();
        groupInfos.addAll(groups);
        emptyView.setVisibility(View.GONE);
        CollegeCourseAdapter adapter = getPushCourseAdapter();
        adapter.setItems(groupInfos);
        adapter.notifyDataSetChanged();
    }

    /**
     * Queries the course list for the current user, group number, message type and the given cache
     * key. The reply reaches handleResponse through the listener wrapping this fragment.
     */
    private void requestCourseList(String key) {
        ensureHandler();
        CourseManager manager = new CourseManager(getActivity().getApplicationContext());
        manager.getMyCourseList(getCurrentUserId(), groupNumber, messageType, key, true, 0L, new WeakRefResponseListener(this));
    }

    /**
     * Created on first use and reused after that.
     */
    private CollegeCourseAdapter3 getCourseAdapter() {
        if (courseAdapter == null) {
            courseAdapter = new CollegeCourseAdapter3(getActivity());
        }
        return courseAdapter;
    }

    /**
     * Same lazy creation; showGroupList relies on this returning the instance already set on the
     * list.
     */
    private CollegeCourseAdapter getPushCourseAdapter() {
        if (pushCourseAdapter == null) {
            pushCourseAdapter = new CollegeCourseAdapter(getActivity());
        }
        return pushCourseAdapter;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_list_view, container, false);
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment is detached, when getActivity() would return null,
        // so they are dropped here.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // A GroupResp with code 1 feeds the list. A null reply or any other code shows the
            // server's message and leaves the list unchanged.
            case 2838: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    break;
                }
                List<GroupInfo> list = resp.getGroups();
                showGroupList(list);
                break;
            }
            case 2840: {
                // The progress is closed before the result is checked, so it also disappears on
                // failure. In this class dismissProgress is called only here.
                dismissProgress();
                CourseSubscribeResp resp = (CourseSubscribeResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    break;
                }
                // Success ends the screen with an empty result Intent.
                setResultAndFinish(new Intent());
                break;
            }
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Only the push path loads data. Any cached reply with code 1 is shown at once, then the
        // server is always queried, so the fresh list replaces the cached one when it arrives.
        if (fromPush) {
            StringBuilder sb = new StringBuilder();
            sb.append("add_course_list");
            if (!StringUtils.isEmpty(messageType)) {
                sb.append(messageType);
            }
            courseListKey = sb.toString();
            final String key = CourseManager.buildCourseFileName(getCurrentUserId(), this.courseListKey, null, null);
            CourseSubscribeResp resp = Utility.readCacheFile(
                    getActivity(), getCurrentUserId(), key, CourseSubscribeResp.class);
            if (resp != null) {
                if (resp.getCode() == 1) {
                    List<GroupInfo> list = resp.getGroups();
                    showGroupList(list);
                }
            }
            requestCourseList(this.courseListKey);
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Only an OK result with data for request code 2 or 3 is passed on as this screen's own
        // result. An OK result with null data is dropped, and every other case goes to the
        // superclass.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            switch (requestCode) {
                case 2: {
                    setResultAndFinish(data);
                    break;
                }
                case 3: {
                    setResultAndFinish(data);
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            // Opens the join screen, then leaves this screen through the activity's back handling.
            case R.id.join:
                startActivity(NormalActivity.newJoinIntent(getActivity()));
                getActivity().onBackPressed();
                break;
            // Opens the add-course screen with this group's id, number and message type. Its OK
            // result comes back as request code 3 in onActivityResult.
            case R.id.title_right_img_btn: {
                Intent intent = NormalActivity.newAddCourseIntent(getActivity());
                NormalActivity.putCourseExtras(intent,true,groupId,groupNumber,messageType);
                startActivityForResult(intent,3);
            }
            break;
            default:
                break;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here. Each value is copied only when its key is present.
        Bundle bundle = getArguments();

        if (bundle.containsKey("message_type")) {
            messageType = bundle.getString("message_type");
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
        if(bundle.containsKey("isFromPush")){
            fromPush = bundle.getBoolean("isFromPush",false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on header rows are ignored. For example, with one header, position 0 gives 0 - 1 =
        // -1.
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }

        GroupInfo newInfo = (GroupInfo) parent.getItemAtPosition(position);
        // Only items with an id count, and only message type "1181" acts on them. Any other type
        // ignores the tap.
        if (newInfo != null && newInfo.getId() != null) {
            Long discussId = newInfo.getId();
            String discussName = newInfo.getGroupName();
            if ("1181".equals(messageType)) {
                // Builds a one-entry request that links the tapped course's id and name to this
                // screen's group id and number.
                CourseSubscribeResp resp = new CourseSubscribeResp();
                List<CourseSubscribeResp.CourseGroupRelation> courseGroupRelation = new ArrayList<CourseSubscribeResp.CourseGroupRelation>();
                CourseSubscribeResp.CourseGroupRelation groupRelation = new CourseSubscribeResp.CourseGroupRelation();
                groupRelation.setCourseId(String.valueOf(discussId));
                groupRelation.setCourseName(discussName);
                groupRelation.setGroupId(groupId);
                groupRelation.setGroupNumber(groupNumber);
                courseGroupRelation.add(groupRelation);
                resp.setCourseGroupRelations(courseGroupRelation);
                resp.setAppType(messageType);
                ensureHandler();
                // The progress shown here is dismissed by the 2840 branch of handleResponse.
                showLoadingWithId(R.string.submitting_data,false);
                CourseManager manager = new CourseManager(getActivity().getApplicationContext());
                manager.schoolBindCourse(getCurrentUserId(), resp, new WeakRefResponseListener(this));
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.chose_me_add_course);
        // The add button appears only on the push path.
        if (fromPush){
            UIAction.setRightImageButton(view, R.drawable.ic_add, this);
        }
        UIAction.setSubTitleText(this, groupName);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // The push path uses the adapter that showGroupList fills, and the other path uses
        // CollegeCourseAdapter3.
        if (fromPush) {
            listView.setAdapter(getPushCourseAdapter());
        } else {
            listView.setAdapter(getCourseAdapter());
        }
        // Looked up here so that showGroupList, first called from onActivityCreated, finds it
        // already set.
        emptyView = view.findViewById(R.id.empty_view);

        joinButton = (Button) view.findViewById(R.id.join);
        joinButton.setOnClickListener(this);
    }
}
