/*
 * Lists a group's topics page by page with pull-to-refresh and load-more, and opens a message
 * search for the topic the user taps. onActivityCreated reads the group arguments and starts the
 * first refresh. loadTopics cancels any earlier call and stamps each new request with a higher
 * requestPage. onResponse drops replies from older requests, adds each page to topics and rebinds
 * the adapter. onDestroyView cancels the call and drops the list state.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TopicManager;
import cn.soldalix.groups.logic.transport.data.TopicResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.TopicSpans;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * 话题
 *
 */
@FragmentName("TopicListFragment")
public class TopicListFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        MGSwipeRefreshListView.RefreshListener,
        KeyValueAdapter.LabelProvider<TopicResp.Topic> {

    private TopicManager topicService;
    private MGSwipeRefreshListView listView;
    private KeyValueAdapter<TopicResp.Topic> adapter;

    private View emptyView;
    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;

    /**
     * nextPage is the page that onLoadMore asks for. requestPage counts requests so stale replies
     * can be told apart. call is the request in flight.
     */
    private int nextPage;
    private int requestPage;
    private Call<TopicResp> call;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            groupId = arguments.getString("group_id");
            groupNumber = arguments.getString("group_number");
            groupName = arguments.getString("group_name");
            groupType = arguments.getString("group_type");
            String subTitle = StringUtils.emptyIfNull(groupName);
            UIAction.setSubTitleText(this, subTitle);
        }

        // Load-more stays off until a page with data arrives.
        listView.setCanLoadMore(false);
        // Without a group number, pull-to-refresh is disabled and nothing loads.
        if (groupNumber != null) {
            listView.setCanRefresh(true);
            ensureHandler();
            listView.setRefreshing();
            // The spinner is shown, then the refresh callback runs directly to fetch page 1.
            onRefresh(listView);
        } else {
            listView.setCanRefresh(false);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.main_right_menu_filter_topic);

        // onViewCreated runs before onActivityCreated, so listView is set by the time the first
        // refresh starts.
        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_pull_list_view, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TopicResp.Topic item = (TopicResp.Topic) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        String topicName = item.getTopic();
        if (StringUtils.isEmpty(topicName)) {
            return;
        }
        SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(
                groupId, groupNumber, groupType, groupName);
        // Category 1 with the topic as keyword opens a search for messages with that topic in this
        // group.
        options.setCategory(1);
        options.setKeyword(topicName);
        Intent intent = SearchMessage.createIntentWithOptions(getActivity(), options);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After the call is cancelled and the adapter and empty view are dropped, a recreated view
        // builds new ones on the next reply.
        if (call != null) {
            call.cancel();;
        }

        if (topics != null) {
            topics.clear();
        }
        adapter = null;
        emptyView = null;
    }

    private ArrayList<TopicResp.Topic> topics;

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
        if (!isAdded()) {
            return;
        }

        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            case 1536: {
                TopicManager.TopicSearchParams params = (TopicManager.TopicSearchParams) request.getData();
                // Only the reply to the latest request is used. For example, a refresh sets
                // requestPage to 1 and a load-more sets it to 2, so a late reply stamped 1 is
                // ignored.
                if (params.getPageNum() != requestPage) {
                    return;
                }
                listView.resetLoadMore();
                TopicResp resp = (TopicResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                List<TopicResp.Topic> datas = resp.getTaggings();
                int pageSize = params.getPageSize();
                // getPageSize() acts as the page index here. Page 1 clears the collected topics so
                // a refresh replaces the list rather than appending to it.
                if (pageSize == 1) {
                    if (topics != null) {
                        topics.clear();
                    }
                }
                if (datas == null || datas.isEmpty()) {
                    // 第一页就没数据
                    if (pageSize == 1) {
                        if (emptyView == null) {
                            emptyView = UIAction.attachPullEmptyView(listView, getView());
                            TextView tv = (TextView) emptyView.findViewById(R.id.empty_text);
                            tv.setText(R.string.topic_list_empty_text);
                        }
                        listView.setCanLoadMore(false);
                    } else {
                        listView.setCanLoadMore(true);
                        listView.setNoMore(null);
                    }
                } else {
                    if (topics == null) {
                        topics = new ArrayList<>();
                    }
                    topics.addAll(datas);
                    // Example: a page-2 reply with data sets nextPage to 3. Empty pages leave
                    // nextPage unchanged.
                    nextPage = pageSize + 1;
                    listView.setCanLoadMore(true);
                }
                // The adapter is created on the first reply and refilled afterwards.
                if (adapter == null) {
                    adapter = new KeyValueAdapter<>(getActivity(), R.layout.pref_item_a);
                    adapter.setLabelProvider(this);
                    adapter.setData(topics);
                    listView.setAdapter(adapter);
                } else {
                    adapter.setData(topics);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public CharSequence getLabel(TopicResp.Topic topic) {
        String top = topic.getTopic();
        // A null topic is shown as empty text.
        if (top == null) {
            top = "";
        } else {
            top = top.toString();
        }
        return TopicSpans.buildTopicText(top, false);
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView listView) {
        // Refresh always asks for page 1 and passes null as the topic.
        loadTopics(null, 1);
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView listView) {
        loadTopics(null, nextPage);
    }

    private void loadTopics(String topic, int page) {
        if (topicService == null) {
            topicService = new TopicManager(getActivity().getApplicationContext());
        }
        if (call != null) {
            call.cancel();
        }
        // requestPage is incremented before the call, so each request gets a new value for
        // onResponse to match.
        call = topicService.searchTopic(topic, groupNumber, ++requestPage, page, new WeakRefResponseListener(this));
    }
}
