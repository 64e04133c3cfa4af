/*
 * Shows a summary list for one group and message type, loaded from the server, with two fixed
 * header rows that open app management and group switching. onCreate copies the group fields from
 * the arguments. onViewCreated builds the title bar, list, adapter and header. onActivityCreated
 * then starts the load, so the adapter exists before any reply is handled. handleResponse fills
 * the adapter; tapping a list row opens a sub-tab screen or a summary detail search built from
 * that row's parameters, and the right title button opens a message search scoped to the same
 * group.
 */
package cn.soldalix.groups.ui.demandwork.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.demandwork.adapter.SectionListAdapter;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.google.gson.JsonObject;

import java.util.List;

@FragmentName("WorkTotalDataFragment")
public class WorkSummaryFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected ProgressBar progressBar;
    protected LinearLayout emptyView;
    private ListView listView;
    private SectionListAdapter adapter;
    /**
     * Created lazily by getDataService with the application context rather than the activity.
     */
    private SummaryLogic dataService;

    /**
     * Group context copied from the arguments in onCreate; each field is null when its key is
     * absent, and all are passed unchanged into every intent and search option built here.
     */
    private String title;

    private String gradeName;

    private String groupType;

    private String messageType;

    private String groupNumber;

    private String groupId;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * Sets the row's key text from titleId and sends its clicks to onClick, where the row's id
     * picks the screen to open; the returned value TextView is ignored by both callers here.
     */
    private TextView bindSettingItem(View root, int id, int titleId) {
        View view = root.findViewById(id);
        UIAction.setKeyTextRes(view, titleId);
        view.setOnClickListener(this);
        return (TextView) view.findViewById(R.id.value);
    }

    private void initView(View view) {

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        View titleBar = view.findViewById(R.id.title_bar);

        // Inside a view pager the bar is hidden, so the title, subtitle and right search button
        // are never set up.
        if (isFromViewPager()) {
            titleBar.setVisibility(View.GONE);
        } else {
            UIAction.setTitleText(this, StringUtils.nullToEmpty(title));
            UIAction.setSubTitleText(this, StringUtils.nullToEmpty(gradeName));
            UIAction.setRightTitleButton(view, R.string.evaluate_record_title, this);
        }

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);

        listView = (ListView) view.findViewById(R.id.listViewId);
        listView.setOnItemClickListener(this);
        adapter = new SectionListAdapter(getActivity());
        listView.setAdapter(adapter);

        // The header is inflated with listView as parent for its layout parameters, so it must
        // come after listView is found.
        initHeaderView();

    }

    private void loadData(String messageType, String groupNumber) {
        // Sends the history request for the given message type and group number; the reply is
        // handled in handleResponse.
        ensureHandler();
        getDataService().loadSummaryHistory(messageType, groupNumber, new WeakRefResponseListener(this));
    }

    private void initHeaderView() {
        View headView = LayoutInflater.from(getActivity()).inflate(R.layout.work_summary_head_view, listView, false);
        // Passing false makes the header row not selectable, so its two rows react only through
        // the click listeners set in bindSettingItem.
        listView.addHeaderView(headView, null, false);

        bindSettingItem(headView, R.id.app_manager_item, R.string.app_manager);
        bindSettingItem(headView, R.id.app_setting_item, R.string.group_switch_title);

    }

    private int getLayoutId() {
        return R.layout.work_summary_fragment;
    }

    private SummaryLogic getDataService() {
        if (dataService == null) {
            dataService = new SummaryLogic(getActivity().getApplicationContext());
        }
        return dataService;
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment is detached; returning early avoids touching its
        // views.
        if (!isAdded()) {
            return;
        }
        // The progress bar is hidden for every reply, including those handed on to the base class.
        ViewUtil.setGone(progressBar);
        int requestId = response.getRequestInfo().getRequestId();
        // Only the reply with this request id is handled here; every other reply goes to the base
        // class.
        if (requestId != 10497) {
            super.handleResponse(response);
        } else {
            TableResp resp = (TableResp) response.getData();
            // A null reply or any code other than 1 leaves both the list and the empty view as
            // they were.
            if (resp != null && resp.getCode() == 1) {
                TableResp.TableData table = resp.getTable();
                if (table != null) {
                    List<TableResp.TableData.TableItem> items = table.getItems();
                    ViewUtil.setVisible(listView);
                    ViewUtil.setGone(emptyView);
                    // A null or empty item list still shows the list and keeps whatever the
                    // adapter held before, instead of showing the empty view.
                    if (null != items && !items.isEmpty()) {
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Only a missing table switches to the empty view.
                    ViewUtil.setVisible(emptyView);
                    ViewUtil.setGone(listView);

                }
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onViewCreated has created the adapter that handleResponse
        // fills.
        loadData(messageType, groupNumber);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Only results other than RESULT_OK reach the base class; an OK result is consumed here
        // with no further action.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {
            Intent searchIntent;
            // The search reuses the group fields; online-course message types use filter 12 and
            // carry the title as show name, all other types use filter 2.
            SearchMessageFragment.SearchOptions searchOptions = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, gradeName);
            if (Utility.isOnlineCourseCode(messageType)) {
                searchOptions.setFilterType(12);
                searchOptions.setShowName(title);
            } else {
                searchOptions.setFilterType(2);
            }
            searchOptions.setMessageType(messageType);
            searchIntent = SearchMessage.createIntentWithOptions(getActivity(), searchOptions);
            startActivity(searchIntent);
        } else {
            // A clicked id matching neither header row leaves intent null, so nothing opens.
            Intent intent = null;
            if (id == R.id.app_manager_item) {
                intent = NormalActivity.createAppManagerIntent(getActivity(), groupId, groupNumber, gradeName, groupType, title, messageType);
            } else if (id == R.id.app_setting_item) {
                intent = NormalActivity.createGroupSwitchIntent(getActivity(), groupId, groupNumber, gradeName, "1");
            }
            if (null != intent) {
                startActivity(intent);
            }
        }
    }

    /**
     * Mutates the passed params by stamping the message type and role type, then turns them into a
     * Gson JsonObject carried in search options with filter 16, so the detail screen gets the
     * row's parameters plus this fragment's group context.
     */
    private void openSummaryDetail(TableResp.TableData.TableItem.TableItemParams tableItemParams, String showName, String roleType) {
        tableItemParams.setMessageType(messageType);
        tableItemParams.setRoleType(roleType);
        JsonObject obj = GsonUtil.getGson().toJsonTree(tableItemParams).getAsJsonObject();
        SearchMessageFragment.SearchOptions searchOptions = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, gradeName);
        searchOptions.setFilterType(16);
        searchOptions.setShowName(showName);
        searchOptions.setMessageType(messageType);
        searchOptions.setParams(obj);
        searchOptions.setRoleType(roleType);
        startActivity(NormalActivity.createSummaryDetailIntent(getActivity(), searchOptions));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments must be non-null here; a missing key leaves its field null.
        title = bundle.getString("title");
        gradeName = bundle.getString("grade_name");
        groupType = bundle.getString("group_type");
        messageType = bundle.getString("message_type");
        groupNumber = bundle.getString("group_number");
        groupId = bundle.getString("group_id");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TableResp.TableData.TableItem item = (TableResp.TableData.TableItem) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        TableResp.TableData.TableItem.TableItemParams params = item.getParams();
        String roleType = item.getType();
        params = item.getParams();
        if (params == null) {
            return;
        }
        // The item's type picks the action: subTab opens a sub-tab screen, creator opens the
        // detail with a null role type, executor opens it with role type "4", and any other type
        // does nothing.
        if (StringUtils.isEqual(roleType, "subTab")) {
            startActivity(NormalActivity.createSubTabIntent(getActivity(), item.getName(), gradeName, messageType,
                    params.getSubTabId(), params.getSubTabType(), params.getSubTabValue(), true));
        } else if (StringUtils.isEqual(roleType, "creator")) {
            openSummaryDetail(params, item.getName(), null);
        } else if (StringUtils.isEqual(roleType, "executor")) {
            openSummaryDetail(params, item.getName(), "4");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are built here, before onActivityCreated starts the load.
        initView(view);
    }

}
