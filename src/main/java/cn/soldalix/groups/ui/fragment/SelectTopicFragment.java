/*
 * Lets the user pick a topic for a group. Typed text drives paged topic searches, and the caller
 * gets back either a tapped row's topic text or the raw typed text as the "text" extra. Every
 * request goes through loadTopics, which stamps it with an incremented requestSeq. onResponse
 * drops any response whose page number no longer equals requestSeq, so only the latest request
 * updates the list. A keyword-less response with page value 1 is also cached in defaultTopics,
 * which popFragment restores when the search box is cleared; load-more reuses the accepted keyword
 * and nextPage.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TopicManager;
import cn.soldalix.groups.logic.transport.data.TopicResp;
import cn.soldalix.groups.logic.transport.data.TopicResp.Topic;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.TopicSpans;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

@FragmentName("SelectTopicFragment")
public class SelectTopicFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        MGSwipeRefreshListView.RefreshListener,
        AbsListView.OnScrollListener, KeyValueAdapter.LabelProvider<Topic> {

    /**
     * Read from the "group_number" argument in onActivityCreated; while it is null, loadTopics
     * sends nothing.
     */
    private String groupNumber;

    private TopicManager topicService;

    /**
     * Accumulated results of the current search across pages: created on the first non-empty page
     * and cleared whenever a response with page value 1 is accepted.
     */
    private ArrayList<Topic> topics;

    private MGSwipeRefreshListView listView;
    private KeyValueAdapter<Topic> topicAdapter;

    /**
     * Becomes true on the first load with a non-null query; from then on, every load cancels the
     * pending call before sending.
     */
    private boolean searchStarted;
    /**
     * Keyword of the last accepted successful response, reused by onLoadMore so later pages
     * continue the same search.
     */
    private String keyword;
    private EditText searchEdit;
    /**
     * Stays 0 until a non-empty page arrives, then becomes that page value plus one; search and
     * popFragment reset it to 0.
     */
    private int nextPage = 0;
    /**
     * Incremented for every request sent and by popFragment; a response is applied only if its
     * page number still equals this value.
     */
    private int requestSeq;
    /**
     * Most recent call, cancelled before a new search, when the box is cleared and when the view
     * is destroyed.
     */
    private Call<TopicResp> pendingCall;
    /**
     * The list shown when the search box is empty. It is filled only from a keyword-less response
     * whose page value is 1.
     */
    private List<Topic> defaultTopics;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_topic, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.select_topic_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        searchEdit = (EditText) view.findViewById(R.id.text);
        searchEdit.setHint(R.string.select_topic_hint);

        TextView titleView = (TextView) view.findViewById(R.id.section_title);
        titleView.setText(R.string.select_topic_list_title);

        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        // Refresh and load-more both start disabled; load-more is switched on only by onResponse
        // once a page returns results.
        listView.setCanRefresh(false);
        listView.setCanLoadMore(false);
        listView.setOnScrollListener(this);
        listView.setOnRefreshListener(this);

        listView.setOnItemClickListener(this);

        topicAdapter = new KeyValueAdapter<Topic>(getActivity(), R.layout.pref_item);
        topicAdapter.setLabelProvider(this);
        listView.setAdapter(topicAdapter);
    }

    @Override
    public CharSequence getLabel(Topic topic) {
        String text = topic.getTopic();
        // A null topic is shown as an empty string rather than passed to the span builder.
        return MentionUtils.toDisplayText(TopicSpans.buildTopicText(text == null ? "" : text, false));
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView l) {
        // Example: after an accepted page value 2 with results, nextPage is 3, so reaching the end
        // requests page 3 for the same keyword.
        loadTopics(keyword, nextPage);
    }

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);

        // Responses can arrive after the fragment is detached, when views and activity are no
        // longer usable, so they are dropped.
        if (!isAdded()) {
            return;
        }

        Request request = response.getRequestInfo();
        // Only request id 1536 is handled here; other responses get only the base class handling.
        if (request.getRequestId() == 1536) {
            TopicManager.TopicSearchParams params = (TopicManager.TopicSearchParams) request.getData();
            // Default caching runs before the staleness check, so the keyword-less first page is
            // kept even if a search has already superseded it.
            if (params.getKeyword() == null) {
                TopicResp resp = (TopicResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    if (params.getPageSize() == 1) {
                        defaultTopics = resp.getTaggings();
                    }
                }
            }

            // ignore responses to requests that have been superseded
            if (params.getPageNum() != requestSeq) {
                return;
            }

            // Runs for every accepted response, success or failure, so the load-more footer always
            // leaves its loading state.
            listView.resetLoadMore();
            TopicResp resp = (TopicResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                List<Topic> ts = resp.getTaggings();
                // The keyword changes only on an accepted success, so after a failed search,
                // load-more keeps paging the previous keyword.
                keyword = params.getKeyword();
                int pageSize = params.getPageSize();
                // Page value 1 means a fresh search: earlier results are cleared before new ones
                // are appended, while later pages only append.
                if (pageSize == 1) {
                    if (topics != null) {
                        topics.clear();
                    }
                }

                // An empty first page leaves load-more off; an empty later page keeps the footer
                // enabled but marks the list as having no more.
                if (ts == null || ts.isEmpty()) {
                    if (pageSize == 1) {
                        listView.setCanLoadMore(false);
                    } else {
                        listView.setCanLoadMore(true);
                        listView.setNoMore(null);
                    }
                } else {
                    if (topics == null) {
                        topics = new ArrayList<Topic>();
                    }
                    topics.addAll(ts);
                    nextPage = pageSize + 1;
                    listView.setCanLoadMore(true);
                }
                // The adapter gets the same topics list, which is still null if no page has
                // returned results yet.
                topicAdapter.setData(topics);
                topicAdapter.notifyDataSetChanged();
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView l) {

    }

    /**
     * Cancels the outstanding call and restarts at page 1; requestSeq advances inside loadTopics.
     */
    protected void search(String queryString) {
        nextPage = 0;
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        loadTopics(queryString, 1);
    }

    /**
     * Called when the search box turns blank. It cancels the pending call and bumps requestSeq so
     * any in-flight response fails the staleness check, then shows defaultTopics without a new
     * request.
     */
    protected void popFragment() {
        nextPage = 0;
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        ++requestSeq;

        listView.resetLoadMore();
        listView.setCanLoadMore(false);
        topicAdapter.setData(defaultTopics);
        topicAdapter.notifyDataSetChanged();
    }

    private void loadTopics(String queryString, int page) {
        if (groupNumber == null) {
            return;
        }

        // The service is created once, on first use, with the application context.
        if (topicService == null) {
            topicService = new TopicManager(getActivity().getApplicationContext());
        }

        // Before the first keyword search, the initial keyword-less load is never cancelled;
        // afterwards each load, including load-more, cancels the previous call.
        if (!searchStarted) {
            if (queryString != null) {
                searchStarted = true;
            }
        } else {
            if (pendingCall != null) {
                pendingCall.cancel();
            }
        }

        // The pre-increment gives each request a new sequence value; for example, the third
        // request sends 3, and afterwards only a response carrying 3 is applied.
        pendingCall = topicService.searchTopic(queryString, groupNumber, ++requestSeq,
                page, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        Bundle bd = getArguments();
        if (bd != null) {
            groupNumber = bd.getString("group_number");
        }
        // Text whose trimmed length is 0 counts as empty: "  " restores the default list, while "
        // a" is searched untrimmed.
        searchEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String queryString = s.toString();
                if (queryString.trim().length() < 1) {
                    popFragment();
                    return;
                }

                search(queryString);
            }
        });
        // Initial keyword-less load of page 1, whose successful result becomes defaultTopics.
        loadTopics(null, 1);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            KeyboardUtils.hideKeyboard(getActivity(), searchEdit);
            getActivity().onBackPressed();

        } else if (id == R.id.title_right_img_btn) {
            // The typed text is returned untrimmed as the chosen topic; only text that
            // StringUtils.isEmpty rejects stops here, with a toast.
            String key = searchEdit.getText().toString();
            if (StringUtils.isEmpty(key)) {
                showShortToast(R.string.select_topic_err_empty_topic);
                return;
            }
            KeyboardUtils.hideKeyboard(getActivity(), searchEdit);
            Intent data = new Intent();
            data.putExtra("text", key);
            setResultAndFinish(data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here keeps a late response from landing after the view is gone.
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        if (topics != null) {
            topics.clear();
        }
        if (defaultTopics != null) {
            // Any exception from clearing the cached default list is printed and swallowed so
            // teardown continues.
            try {
                defaultTopics.clear();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView lv = (ListView) parent;
            // Taps on header rows give a negative adjusted position and are ignored.
            int checkPosition = position - lv.getHeaderViewsCount();
            if (checkPosition < 0) {
                return;
            }
        }

        Topic t = (Topic) parent.getItemAtPosition(position);
        if (t == null) {
            return;
        }

        Intent data = new Intent();
        data.putExtra("text", t.getTopic());
        setResultAndFinish(data);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Hides the keyboard as soon as scrolling starts so it does not cover the list.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            KeyboardUtils.hideKeyboard(getActivity(),searchEdit);
        }
    }
}
