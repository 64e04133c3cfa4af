/*
 * Shows the read courses of one category. The header row shows a title and value, and a tap on it
 * opens the settings screen. When the view is created, a cached ReadCourseResp is painted first if
 * its code is 1, and a network request is then always sent. The reply replaces the adapter items
 * through showData. A local broadcast of readSettingSuccessAction reaches handleMessage as what
 * code 2 and reloads the list. Opening a course uses request code 1, and an OK result with data
 * ends this screen with that same data.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ReadCourseService;
import cn.soldalix.groups.logic.transport.data.ReadCourseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * 阅读内容 列表
 *
 */
@FragmentName("ReadInfoListFragment")
public class ReadInfoListFragment extends BaseListFragment<ReadCourseResp.ReadCourseItem> implements Handler.Callback {

    private String categoryId;
    private String categoryName;
    private String groupNumber;

    private TextView keyView;
    private TextView valueView;
    /**
     * Registered in onViewCreated and unregistered in onDestroyView. Setting it to null there lets
     * a recreated view register it again.
     */
    private UIAction.CommonReceiver receiver;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(categoryName));
        // The headers must exist before onActivityCreated calls showData, because showData writes
        // into keyView and valueView.
        addHeaderViews();
        // The receiver is created with what code 2, the same code that handleMessage checks. It
        // listens only for readSettingSuccessAction.
        if (receiver == null) {
            receiver = new UIAction.CommonReceiver(this, new Handler(this), 2,
                    ReadCourseService.readSettingSuccessAction);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ReadCourseService.readSettingSuccessAction);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        String cacheKey = ReadCourseService.buildFileKey(userId,
                "read_course_list",
                null, groupNumber, categoryId);
        // The cache is used only when its code is 1. The request below runs either way, so the
        // cached rows are soon replaced.
        ReadCourseResp response = Utility.readCacheFile(getActivity(), userId, cacheKey, ReadCourseResp.class);
        if (response != null && response.getCode() == 1) {
            showData(response);
        }
        requestList(userId);
    }

    private void requestList(String userId) {
        ensureHandler();
        new ReadCourseService(getActivity().getApplicationContext()).loadReadCourseList(userId, groupNumber,
                categoryId,
                "read_course_list",
                true,
                new WeakRefResponseListener(this));
    }

    private void showData(ReadCourseResp response) {
        keyView.setText(StringUtils.nullToEmpty(response.getTitle()));
        valueView.setText(StringUtils.nullToEmpty(response.getValue()));
        // The adapter rows are replaced from getDatas(), and the header title and value are
        // refreshed as well.
        KeyValueAdapter<ReadCourseResp.ReadCourseItem> adapter = getAdapter();
        adapter.setItems(response.getDatas());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        categoryId = bundle.getString("category_id");
        categoryName = bundle.getString("category_name");
        groupNumber = bundle.getString("group_number");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected int getItemLayoutResId() {
        return R.layout.pref_item_a;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Two headers come before the data rows. With those 2 headers, position 1 gives 1 - 2
            // = -1, which returns here. Without this check, the header's data object, the
            // ListView, would be cast to ReadCourseItem.
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }

        ReadCourseResp.ReadCourseItem item = (ReadCourseResp.ReadCourseItem) parent.getItemAtPosition(position);
        // A course with no id cannot be opened, because its id is turned into a String for the
        // detail screen.
        if (item == null || item.getId() == null) {
            return;
        }
        Intent intent = NormalActivity.readCourseDetail(getActivity(), String.valueOf(item.getId()), groupNumber, item.getName());
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onRequestResponse(Response response) {
        // A reply that arrives after the fragment is detached is ignored, so showData never
        // touches views that are gone.
        if (!isAdded()) {
            return;
        }
        if (response.getRequestInfo().getRequestId() == 7685) {
            ReadCourseResp data = (ReadCourseResp) response.getData();
            if (data == null || data.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            } else {
                showData(data);
            }
        } else {
            super.onRequestResponse(response);
        }
    }

    @Override
    protected CharSequence getItemText(ReadCourseResp.ReadCourseItem object) {
        return object.getName();
    }

    protected void addHeaderViews() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View item1 = inflater.inflate(R.layout.pref_item_a, listView, false);
        item1.findViewById(R.id.item).setOnClickListener(this);
        keyView = (TextView) item1.findViewById(R.id.key);
        valueView = (TextView) item1.findViewById(R.id.value);

        UIAction.setBackgroundKeepPadding(item1, R.drawable.bg_pref_item_divider_none);

        // The header is added as not selectable, and the ListView itself is passed as its data
        // object.
        listView.addHeaderView(item1, listView, false);
        // The section divider is the second header, which brings the header count to 2.
        View item2 = inflater.inflate(R.layout.list_section_item, listView, false);
        listView.addHeaderView(item2, listView, false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item) {
            startActivity(NormalActivity.readCourseSetting(getActivity(), categoryId, categoryName, groupNumber));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            return false;
        }
        // Only what code 2 from the receiver triggers a reload. The method returns false in every
        // case.
        if (msg.what == 2) {
            requestList(getCurrentUserId());
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // A result with no data goes to the base class, even if it is OK.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1: {
                    // An OK result from a course detail, request code 1, passes its data back and
                    // ends this screen.
                    setResultAndFinish(data);
                    break;
                }
                case 0: {
                    requestList(getCurrentUserId());
                    break;
                }
                default: {
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
