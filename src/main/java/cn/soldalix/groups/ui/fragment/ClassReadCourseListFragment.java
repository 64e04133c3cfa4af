/*
 * Lists the read courses of a class group. It first shows a cached response, then fetches a fresh
 * list and redraws whenever a reload is triggered. onActivityCreated reads the cache file, starts
 * the request and registers a local receiver for ReadCourseService.readSettingSuccessAction. That
 * receiver posts message 2 to a Handler whose callback is this fragment, and handleMessage answers
 * by requesting again. Results from the add screen (request code 2) also trigger a reload. A
 * result from the detail screen (request code 1) is passed up, and this screen finishes.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ReadCourseService;
import cn.soldalix.groups.logic.transport.data.ReadCourseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.CollegeCourseAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("ClassReadCourseListFragment")
public class ClassReadCourseListFragment extends BaseListFragment implements Handler.Callback {

    private String groupNumber;
    private String messageType;

    private CollegeCourseAdapter2 adapter;

    private UIAction.CommonReceiver receiver;

    /**
     * The adapter is created lazily, so onViewCreated and showReadCourses always share one
     * instance whichever runs first.
     */
    private CollegeCourseAdapter2 getCourseAdapter() {
        if (adapter == null) {
            adapter = new CollegeCourseAdapter2(getActivity());
        }
        return adapter;
    }

    private void requestClassCourses() {
        // The handler is set up before the request that returns through WeakRefResponseListener.
        ensureHandler();
        ReadCourseService readCourseService = new ReadCourseService(getActivity().getApplicationContext());
        // The "class_read_course" tag and messageType passed here are the same values used to
        // build the cache key in onActivityCreated.
        readCourseService.loadClassReadCourseList(groupNumber, getCurrentUserId(), messageType, "class_read_course", true, new WeakRefResponseListener(this));
    }

    private void showReadCourses(ReadCourseResp resp) {
        CollegeCourseAdapter2 adapter = getCourseAdapter();
        // Each response replaces the whole item list rather than adding to it.
        adapter.setItems(resp.getCourseList());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse(Response response) {
        // A response can arrive after the fragment is detached, when getActivity would return
        // null, so it is dropped.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 7680 is handled here; every other id goes to the base class.
        if (requestId != 7680) {
            super.handleResponse(response);
        } else {
            ReadCourseResp resp = (ReadCourseResp) response.getData();
            // A null body or any code other than 1 shows the response message, and the current
            // list stays on screen.
            if (resp != null && resp.getCode() == 1) {
                showReadCourses(resp);
            } else {
                UIAction.showResponseMessage(ClassReadCourseListFragment.this, getActivity(), response, 0);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            // Returning false lets the Handler run its own handleMessage as well. A plain
            // Handler's own handleMessage does nothing.
            return false;
        }
        switch (msg.what) {
            // 2 is the message code given to CommonReceiver in onActivityCreated, so a
            // readSettingSuccessAction broadcast ends up here.
            case 2:
                requestClassCourses();
                break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String userId = getCurrentUserId();
        String fileKey = ReadCourseService.buildFileKey(userId, "class_read_course", messageType, groupNumber, null);
        // A cached response with code 1 is drawn at once, and the network request below then
        // replaces it.
        ReadCourseResp resp = Utility.readCacheFile(getActivity(), userId, fileKey, ReadCourseResp.class);
        if (resp != null && resp.getCode() == 1) {
            showReadCourses(resp);
        }

        requestClassCourses();

        // The null check stops a second registration. onDestroyView sets the field back to null,
        // so a new view registers again.
        if (receiver == null) {
            receiver = new UIAction.CommonReceiver(this, new Handler(this), 2, ReadCourseService.readSettingSuccessAction);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ReadCourseService.readSettingSuccessAction);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 1 comes from the course detail screen in onItemClick. Result data
                // is forwarded and this screen closes.
                case 1:
                    if (data != null) {
                        setResultAndFinish(data);
                    }
                    break;
                // Request code 2 comes from the add button in onClick. Any returned data triggers
                // a reload.
                case 2:
                    if (data != null) {
                        requestClassCourses();
                    }
                    break;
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
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            startActivityForResult(NormalActivity.createAddReadCourseIntent(getActivity(), groupNumber, messageType), 2);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        groupNumber = arg.getString("group_number");
        messageType = arg.getString("message_type");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiver != null) {
            // The field is cleared after unregistering so that onActivityCreated can register a
            // new receiver.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Header rows come first in ListView positions. With one header, position 0 gives 0 - 1 <
        // 0 and is ignored.
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            int headerViewNumber = listView.getHeaderViewsCount();
            if (position - headerViewNumber < 0) {
                return;
            }
        }
        // ListView.getItemAtPosition accounts for headers itself, so the raw position is passed
        // here.
        ReadCourseResp.CourseItem2 courseItem = (ReadCourseResp.CourseItem2) parent.getItemAtPosition(position);
        // Rows with no item or no id cannot open a detail screen.
        if (courseItem == null || courseItem.getId() == null) {
            return;
        }

        startActivityForResult(NormalActivity.createReadCourseDetailIntent(getActivity(), String.valueOf(courseItem.getId()), courseItem.getTitle(), groupNumber), 1);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_add, this);
        // onViewCreated runs before onActivityCreated, so the list has its adapter before the
        // cached data arrives.
        listView.setAdapter(getCourseAdapter());
    }

    @Override
    protected int getTitleResId() {
        return R.string.read_course_list_title;
    }
}
