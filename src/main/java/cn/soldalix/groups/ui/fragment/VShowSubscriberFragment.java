/*
 * Lists the current user's subscriptions with a checkbox per row. onActivityCreated first shows a
 * cached response read from a file keyed by the user and list type, then always requests a fresh
 * list (request id 9217) that rebinds the same adapter. Tapping a row or its checkbox sends a
 * subscription update for that entry (id 9219), and a successful update reloads the whole list.
 * Entries whose isChild equals ENABLED are ignored on tap. The adapter is created lazily so
 * onViewCreated and bindSubscribers work on one instance.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.VShowLogic;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.LeaderboardResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.CheckableListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * 我的关注（订阅）
 */
@FragmentName("VShowSubscriberFragment")
public class VShowSubscriberFragment extends BaseListFragment<LeaderboardResp.SubscribeGroup> implements CheckableListAdapter.ItemProvider<LeaderboardResp.SubscribeGroup> {

    private CheckableListAdapter<LeaderboardResp.SubscribeGroup> subscriberAdapter;

    /**
     * Set in onActivityCreated before it is used for both the cache file key and the request, so
     * loadSubscribers depends on that order.
     */
    private String listType;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listType = "subscriber_list";
        String fileName = VShowLogic.buildVShowFileKey(null, null, getCurrentUserId(), null, null, null, listType);
        // The cached copy is shown only when its code is 1. The network request below is sent
        // either way and replaces it.
        LeaderboardResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, LeaderboardResp.class);
        if (resp != null && resp.getCode() == 1) {
            bindSubscribers(resp);
        }
        loadSubscribers();
    }

    private void loadSubscribers() {
        ensureHandler();
        new VShowLogic(getActivity().getApplicationContext()).getSubscriberList(getCurrentUserId(), listType, true, new WeakRefResponseListener(this));
    }

    private void bindSubscribers(LeaderboardResp resp) {
        CheckableListAdapter<LeaderboardResp.SubscribeGroup> adapter = getOrCreateAdapter();
        // Replaces the adapter's items with the response's subscribe list rather than appending to
        // them.
        adapter.setItems(resp.getSubscribe());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaches the lazily created adapter, so data bound later, from cache or network, lands
        // in the list already on screen.
        listView.setAdapter(getOrCreateAdapter());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String groupId = args.getString("group_id");
        String groupNumber = args.getString("group_number");
        String groupType = args.getString("group_type");
        String groupName = args.getString("group_name");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkbox: {
                // The checkbox carries its entry as its tag. A tag with no entry is ignored.
                LeaderboardResp.SubscribeGroup entry = (LeaderboardResp.SubscribeGroup) v.getTag();
                if (entry == null) {
                    return;
                }
                // A null isChild counts as not a child, so the update is sent. For example, an
                // entry with isChild null and id 42 sends an update for "42". An entry with no id
                // is skipped before the loading dialog appears.
                if (entry.getIsChild() == null || !Constants.ToggleFlag.ENABLED.equals(entry.getIsChild())) {
                    if (entry.getId() == null) {
                        return;
                    }
                    showLoadingWithId(R.string.submitting_data, false);
                    ensureHandler();
                    new VShowLogic(getActivity().getApplicationContext()).updateSubscriber(String.valueOf(entry.getId()), getCurrentUserId(), new WeakRefResponseListener(this));
                    return;
                }
            }
            // Reached when the tapped entry is a child, so the parent's click handling does not
            // run for checkboxes.
            break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            // Taps on header rows give a negative adjusted position and are ignored. With one
            // header, position 0 gives -1 and is skipped, while position 1 is the first entry.
            if (position - listView.getHeaderViewsCount() < 0) {
                return;
            }
        }

        LeaderboardResp.SubscribeGroup entry = (LeaderboardResp.SubscribeGroup) parent.getItemAtPosition(position);
        if (entry == null) {
            return;
        }
        // Same rule as the checkbox path, so tapping a row and tapping its checkbox send the same
        // update.
        if (entry.getIsChild() == null || !Constants.ToggleFlag.ENABLED.equals(entry.getIsChild())) {
            if (entry.getId() == null) {
                return;
            }
            showLoadingWithId(R.string.submitting_data, false);
            ensureHandler();
            new VShowLogic(getActivity().getApplicationContext()).updateSubscriber(String.valueOf(entry.getId()), getCurrentUserId(), new WeakRefResponseListener(this));
            return;
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.v_show_subscriber;
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses after the fragment is detached are dropped, because every branch uses
        // getActivity() or the adapter.
        if (!isAdded()) {
            return;
        }

        switch (response.getRequestInfo().getRequestId()) {
            case 9217:
                Object data = response.getData();
                LeaderboardResp t = (LeaderboardResp) data;
                // A failed refresh only shows the message, so the cached items already bound stay
                // visible.
                if (t == null || t.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                bindSubscribers(t);
                break;

            case 9219:
                // The progress dialog from the tap is dismissed before the result check, so it
                // closes on failure too.
                dismissProgress();
                BaseResp resp = (BaseResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                // After a successful update the list is fetched again rather than changed locally,
                // so checkbox states come from the server.
                loadSubscribers();
                break;

            default:
                super.handleResponse(response);
        }
    }

    private CheckableListAdapter<LeaderboardResp.SubscribeGroup> getOrCreateAdapter() {
        if (subscriberAdapter == null) {
            // Created once with checkboxes shown, and this fragment supplies each row's text and
            // checked state.
            subscriberAdapter = new CheckableListAdapter<LeaderboardResp.SubscribeGroup>(getActivity(), R.layout.select_list_item, false);
            subscriberAdapter.setShowCheckbox(true);
            subscriberAdapter.setItemProvider(this);
        }
        return subscriberAdapter;
    }

    @Override
    public CharSequence getItemText(LeaderboardResp.SubscribeGroup data) {
        // A null name shows as empty text.
        return StringUtils.nullToEmpty(data.getName());
    }

    @Override
    public boolean isItemChecked(LeaderboardResp.SubscribeGroup data) {
        // Compares the status with the text form of ENABLED, so a null or any other status shows
        // unchecked.
        String status = data.getStatus();
        return String.valueOf(Constants.ToggleFlag.ENABLED).equals(status);
    }
}
