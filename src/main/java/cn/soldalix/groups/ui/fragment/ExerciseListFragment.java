/*
 * Lists the practices the current user subscribes to within one group. onActivityCreated first
 * shows any cached copy, then requests fresh data; the reply, request 8705, replaces the adapter
 * items. A CommonReceiver built with this fragment's handler and message code 1 listens for the
 * local SUBSCRIBER_PRACTICE action, and handleMessage reloads the list when it gets code 1.
 * Tapping a row opens the practice detail screen.
 */
package cn.soldalix.groups.ui.fragment;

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
import cn.soldalix.groups.logic.PracticeApi;
import cn.soldalix.groups.logic.transport.data.PracticeResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PracticeListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("ExerciseListFragment")
public class ExerciseListFragment extends BaseListFragment implements Handler.Callback {

    private String groupNumber;
    /**
     * Fixed to "1" in onActivityCreated before both the cache name and loadPractices use it.
     */
    private String practiceType;


    private PracticeListAdapter adapter;

    /**
     * Receives code 1 from the receiver and hands it to handleMessage on this thread.
     */
    private Handler handler = new Handler(this);

    /**
     * Registered once in onActivityCreated and unregistered and cleared in onDestroyView, so a
     * recreated view registers a new one.
     */
    private UIAction.CommonReceiver receiver;

    /**
     * One adapter is created lazily in subscriber mode and shared: onViewCreated attaches it to
     * the list, and showPractices fills it.
     */
    private PracticeListAdapter getPracticeAdapter() {
        if (adapter == null) {
            adapter = new PracticeListAdapter(getActivity());
            adapter.setSubscriberMode(true);
        }
        return adapter;
    }


    private void loadPractices() {
        // Uses groupNumber, the current user and practiceType; the reply comes back to
        // handleResponse as request 8705.
        new PracticeApi(getActivity().getApplicationContext()).loadMySubscriberPractices(groupNumber, getCurrentUserId(),
                practiceType, true, new WeakRefResponseListener(this));
    }


    private void showPractices(PracticeResp resp) {
        PracticeListAdapter adapter = getPracticeAdapter();
        // The whole item list is replaced by the reply's practices, then the list is refreshed.
        adapter.setItems(resp.getPractices());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse(Response response) {
        // A reply after the fragment has detached is dropped.
        if (!isAdded()) {
            return;
        }

        switch (response.getRequestInfo().getRequestId()) {
            case 8705: {
                PracticeResp resp = (PracticeResp) response.getData();
                // On failure the server message is shown and any cached items stay visible.
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }

                showPractices(resp);
            } break;
            default:
                super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        practiceType = "1";
        // The cache name uses the same user, type and group as the request, so a cached list
        // appears before the network reply. It is shown only when its code is 1.
        String name = PracticeApi.buildPracticeFileName(userId, practiceType, groupNumber, null, null, null, null);
        PracticeResp resp = Utility.readCacheFile(getActivity(), userId,
                name, PracticeResp.class);
        if (resp != null && resp.getCode() == 1) {
            showPractices(resp);
        }

        ensureHandler();
        loadPractices();

        // The null check keeps a second onActivityCreated from registering a duplicate receiver.
        if (receiver == null) {
            receiver = new UIAction.CommonReceiver(this, handler, 1, "cn.soldalix.classtree.action.SUBSCRIBER_PRACTICE");
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.SUBSCRIBER_PRACTICE");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Taps on header rows give a negative position after subtracting the header count and
            // are ignored.
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }

        PracticeResp.PracticeItem item = (PracticeResp.PracticeItem) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        Long versionId = item.getVersionId();
        Long id1 = item.getId();
        // The detail screen needs both the version id and the item id, so an item missing either
        // does nothing.
        if (versionId == null || id1 == null) {
            return;
        }

        // The item's JSON is passed along with its ids, name and group number.
        startActivity(NormalActivity.newPracticeDetailIntent(getActivity(), String.valueOf(versionId),
                item.getName(), groupNumber, String.valueOf(id1), item.toJson()));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setAdapter(getPracticeAdapter());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        data.getString("group_id");
        // Only the group number is kept from the arguments; it keys both the cache and the
        // request.
        groupNumber = data.getString("group_number");
        data.getString("group_name");
        data.getString("group_type");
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
    protected int getTitleResId() {
        return R.string.add_subscriber_exercise;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            return false;
        }

        int i =  msg.what;
        // Code 1, from the SUBSCRIBER_PRACTICE receiver, reloads the list from the server.
        // Returning false leaves the message unconsumed under the Handler.Callback contract.
        if (i == 1) {
            loadPractices();
        }
        return false;
    }
}
