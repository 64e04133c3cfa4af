/*
 * Lists a group's practice summary and opens a message search for a tapped practice. onCreate
 * reads the group fields from the arguments, and onViewCreated sets the title and attaches the
 * adapter. onActivityCreated first shows a cached PracticeResp, if its code is 1, and then asks
 * PracticeApi for fresh data. The reply arrives in onResponse, which fills the same adapter. Only
 * responses with request id 8712 are handled here; all others go to the base class.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.logic.PracticeApi;
import cn.soldalix.groups.logic.transport.data.PracticeResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.PracticeListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("PracticeSummaryFragment")
public class PracticeSummaryFragment extends BaseListFragment {

    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    private String messageType;
    private String title;

    private PracticeListAdapter mAdapter;

    /**
     * Created on first use so that onViewCreated and every showSummary call share one adapter.
     */
    private PracticeListAdapter getPracticeAdapter() {
        if (mAdapter == null) {
            mAdapter = new PracticeListAdapter(getActivity());
            mAdapter.setSubscriberMode(false);
        }
        return mAdapter;
    }

    private void showSummary(PracticeResp practiceResp) {
        final PracticeListAdapter adapter = getPracticeAdapter();
        adapter.setItems(practiceResp.getPractices());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(Response response) {
        // A response can arrive after the fragment is detached, when getActivity would no longer
        // be usable.
        if (!isAdded()) {
            return;
        }
        if (response.getRequestInfo().getRequestId() != 8712) {
            super.onResponse(response);
        } else {
            Object data = response.getData();
            // A missing body or any code other than 1 shows the response message and keeps the
            // rows already displayed, such as cached ones.
            if ((data == null) || (((PracticeResp) data).getCode() != 1)) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            PracticeResp practiceResp = (PracticeResp) data;
            showSummary(practiceResp);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final String userId = getCurrentUserId();
        // The cache file name is built from the same user, "practice_summary" key and group number
        // that the request below uses.
        String fileName = PracticeApi.buildPracticeFileName(userId, "practice_summary", groupNumber, null,
                null, null, null);
        PracticeResp practiceResp = Utility.readCacheFile(getActivity(), userId, fileName, PracticeResp.class);
        if (practiceResp != null && practiceResp.getCode() == 1) {
            showSummary(practiceResp);
        }

        ensureHandler();
        PracticeApi api = new PracticeApi(getActivity().getApplicationContext());
        // The listener is passed through WeakRefResponseListener, so the pending request does not
        // keep this fragment reachable.
        api.loadPracticeSummary(userId, groupNumber, "practice_summary", true,
                new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        groupType = args.getString("group_type");
        messageType = args.getString("message_type");
        title = args.getString("title");
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            // A negative index after subtracting the headers means a header row was tapped.
            if (position - listView.getHeaderViewsCount() < 0) {
                return;
            }
        }

        PracticeResp.PracticeItem practiceItem = (PracticeResp.PracticeItem) parent
                .getItemAtPosition(position);
        // Rows without an id are ignored because the id becomes the search key below.
        if (practiceItem == null || practiceItem.getId() == null) {
            return;
        }
        SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(groupId, groupNumber,
                groupType, groupName, practiceItem.getName(), String.valueOf(practiceItem.getId()));
        // Category 5 and the group's message type narrow the search to this practice item.
        params.setCategory(5);
        params.setMessageType(messageType);
        Intent intent = SearchMessage.createIntentWithOptions(getActivity(), params);
        startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.normalize(title));
        listView.setAdapter(getPracticeAdapter());
    }
}
