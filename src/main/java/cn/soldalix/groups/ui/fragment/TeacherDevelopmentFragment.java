/*
 * Shows a teacher's development archive as a list of named fields with values, and opens a detail
 * screen for any field that is tapped. onViewCreated fills userInfo and groupId. onActivityCreated
 * then binds any cached StaffProfileResp for the group and requests fresh data. The answer to
 * request 11009 comes back through handleResponse and replaces the adapter contents through
 * bindData. For the "user_self" user type, a local broadcast receiver is registered that triggers
 * a reload through handleMessage, and onDestroyView unregisters it.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.transport.data.StaffProfileResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("TeacherDevelopmentBaseFragment")
public class TeacherDevelopmentFragment extends BaseListFragment2<StaffProfileResp.ProfileField> implements Handler.Callback {

    private TeacherManager requestHelper;
    private String groupId;
    private PrefItemAdapter2<StaffProfileResp.ProfileField> listAdapter;
    private UIAction.CommonReceiver refreshReceiver;
    private TeacherManager.TeacherInfoParams userInfo;

    /**
     * The TeacherManager is created lazily from the application context, so every reload reuses
     * one instance. The handler must exist before the request is sent, and the answer arrives in
     * handleResponse through the weak-reference listener.
     */
    private void loadData() {
        if (requestHelper == null) {
            requestHelper = new TeacherManager((getActivity().getApplicationContext()));
        }

        ensureHandler();
        requestHelper.requestEvaluationItems(groupId, new WeakRefResponseListener(this));
    }

    /**
     * A missing item or a null or empty basicInfo list returns without touching the adapter, so
     * whatever was bound before, such as the cached copy, stays visible.
     */
    private void bindData(StaffProfileResp responseData) {
        StaffProfileResp staffProfileResp = responseData.getItem();
        if (staffProfileResp == null) {
            return;
        }

        List<StaffProfileResp.ProfileField> basicList = staffProfileResp.getBasicInfo();
        if (basicList == null || basicList.isEmpty()) {
            return;
        }

        listAdapter.setData(basicList);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getTitleResId() {
        return R.string.teacher_development_archive_title;
    }

    @Override
    protected String getItemTitle(StaffProfileResp.ProfileField item) {
        return StringUtils.nullToEmpty(item.getName());
    }

    @Override
    protected String getItemValue(StaffProfileResp.ProfileField item) {
        return StringUtils.nullToEmpty(item.getValue());
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses can arrive after the fragment has been detached; they are dropped here before
        // getActivity or the adapter is used.
        if (!isAdded()) {
            return;
        }

        if (response.getRequestInfo().getRequestId() == 11009) {
            StaffProfileResp responseData = (StaffProfileResp) response.getData();
            // A missing body or any code other than 1 counts as failure: the message is shown and
            // the current list is left unchanged.
            if (responseData == null || responseData.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }

            bindData(responseData);
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 123 is the code handed to the CommonReceiver in onActivityCreated together with a
        // Handler on this callback, so that path leads to a fresh load; other messages return
        // false.
        if (msg.what == 123) {
            loadData();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // userInfo is set in onViewCreated, which the lifecycle runs first. The receiver is
        // created only for "user_self"; otherwise refreshReceiver stays null and onDestroyView
        // skips unregistering.
        if (userInfo.userType.equals("user_self")) {
            refreshReceiver = new UIAction.CommonReceiver(this, new Handler(this), 123);
            IntentFilter filter = new IntentFilter();
            filter.addAction("refresh_base_list");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);
        }
        listAdapter = getAdapter();
        ensureHandler();

        // The cache key joins the group id with the request id 11009, so each group has its own
        // cached profile. It is shown at once, and the load that follows replaces it when the
        // answer succeeds.
        String key = TeacherManager.joinKeyParts(groupId, String.valueOf(11009));
        StaffProfileResp responseData = Utility.readCacheFile(getActivity(), getCurrentUserId(), key, StaffProfileResp.class);
        if (responseData != null) {
            bindData(responseData);
        }
        loadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StaffProfileResp.ProfileField item = (StaffProfileResp.ProfileField) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        String type = item.getType();
        FragmentActivity activity = getActivity();
        Intent intent;

        // "3" and "4" open the same record-type screen and differ only in the argument 10 or 11.
        // Any other type, including null or "5", returns without starting an activity.
        if ("1".equals(type)) {
            intent = NormalActivity.newTeacherInfoIntent(activity);
        } else if ("2".equals(type)) {
            intent = NormalActivity.newTeacherRecordIntent(activity);
        } else if ("3".equals(type)) {
            intent = NormalActivity.newRecordTypeIntent(activity, null, null, null, 10, true, null);
        } else if ("4".equals(type)) {
            intent = NormalActivity.newRecordTypeIntent(activity, null, null, null, 11, true, null);
        } else if ("6".equals(type)) {
            intent = NormalActivity.newTeacherSummaryIntent(getActivity());
        } else if ("7".equals(type)) {
            intent = ResearchCountFragment.createIntent(getActivity(), item.getName(), groupId);
        } else {
            return;
        }

        startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userInfo = Utility.createUserInfoBean(getActivity());
        groupId = userInfo.id;
        UIAction.setTitleText(this, StringUtils.nullToEmpty(userInfo.name));
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.pref_sub_list_view;
    }
}
