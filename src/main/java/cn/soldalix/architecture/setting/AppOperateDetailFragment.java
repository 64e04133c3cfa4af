/*
 * Shows a settings-style screen for one group and app: a few header rows for group actions sit
 * above a list of summary-history entries. onViewCreated sets up the list and adds the header rows
 * that pass the GroupUtils visibility checks. onActivityCreated then requests history from
 * SummaryLogic. The response fills the adapter, because that setup has already run. A header-row
 * click is routed by the row's view id to a web page or activity, and a list-row click opens a
 * history, homework-summary or report screen. Every one of these intents carries the autowired
 * group fields.
 */
package cn.soldalix.architecture.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.Space;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.homework.HomeworkSummaryPageFragment;
import cn.soldalix.architecture.reports.CommonReportsContainerFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.H5PageUrls;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.SectionListAdapter;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GroupUtils;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 应用设置
 */
@FragmentName("AppOperateDetailFragment")
public class AppOperateDetailFragment extends TitleBarFragment implements AdapterView.OnItemClickListener, MGSwipeRefreshListView.RefreshListener {

    /**
     * The six autowired strings hold the group and app context; loadData reads mAppType and
     * mGroupNumber, and each navigation method forwards some or all of them.
     */
    @SimpleAutowire("title")
    private String mTitle;            // 头标题
    @SimpleAutowire("message_type")
    private String mAppType;         // 应用类型
    @SimpleAutowire("group_type")
    private String mGroupType;       //班级类型
    @SimpleAutowire("group_number")
    private String mGroupNumber;     // 班级号
    @SimpleAutowire("group_name")
    private String mGroupName;     // 班级名称
    @SimpleAutowire("group_id")
    private String mGroupId;            // 班级ID

    /**
     * Set in onViewCreated; header rows, the trailing spacer and the adapter all attach to its
     * inner ListView.
     */
    private MGSwipeRefreshListView listView;
    /**
     * Holds the table items from the history response; its rows come after every header view,
     * which onItemClick accounts for.
     */
    private SectionListAdapter<TableResp.TableData.TableItem> adapter;
    private SummaryLogic groupService;


    /**
     * Filled by initItems before addHeaderViews walks it, so the list order is the on-screen order
     * of the header rows.
     */
    private List<OperateItem> items;

    /**
     * Adds one header row per visible item, in list order, and remembers the last one added. If no
     * item is visible, nothing further happens, so no spacer is added.
     */
    private void addHeaderViews() {
        View lastItemView = null;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            OperateItem item = items.get(i);
            boolean visible = isItemVisible(item);
            if (visible) {
                View itemView = addItemView(item);
                lastItemView = itemView;
            }
        }
        if (lastItemView != null) {

            // Only the final visible header row gets the no-divider background, so the divider
            // does not appear below the last action row.
            UIAction.setBackgroundKeepPadding(lastItemView, R.drawable.bg_pref_item_divider_none);

            View pad = new Space(getActivity());
            pad.setLayoutParams(new AbsListView.LayoutParams(0, getResources()
                    .getDimensionPixelOffset(R.dimen.pref_item_margin_v)));
            // A non-selectable Space of pref_item_margin_v height separates the header rows from
            // the data rows; passing false keeps it from receiving item clicks.
            listView.getRefreshableView().addHeaderView(pad, null, false);
        }
    }

    /**
     * The switch item is always listed, and the summary-setting item is added only when mGroupType
     * is "5", so the list holds at most two entries. isItemVisible still filters each one, so a
     * listed item may not be shown.
     */
    private void initItems() {

        items = new ArrayList<OperateItem>(2);

        // item ids double as header view ids: 3841 group info, 3842 summary setting, 3843 switch, 3844 group detail
        OperateItem operateItem = new OperateItem(3843, R.string.group_switch_title);
        items.add(operateItem);
        if ("5".equals(mGroupType)) {

            OperateItem summaryItem = new OperateItem(3842, R.string.summary_setting);
            items.add(summaryItem);
        }
    }

    private void openGroupInfo() {

        startActivity(NormalActivity.newGroupInfoIntent(getActivity(), mGroupId, mGroupNumber, mGroupName, mGroupType, mGroupName, mAppType));
    }

    private void openSwitchPage() {
        // The web page URL comes from appSetupUrlFormat filled with the group number and app type,
        // and putGroupInfo attaches the group context to the intent.
        String url = H5PageUrls.getInstance().buildClientUrl(getActivity(), H5PageUrls.getInstance().appSetupUrlFormat, mGroupNumber, mAppType);
        Intent intent = ViewWebPage.newIntent(getActivity(), getString(R.string.group_switch_title), url);
        ViewWebPage.putGroupInfo(intent, mGroupId, mGroupNumber, mGroupName, mGroupType, mAppType);
        getActivity().startActivity(intent);
    }

    private void openGroupDetail() {
        // getDetailIntent can return null, in which case the click does nothing.
        Intent detail = GroupUtils.getDetailIntent(getActivity(), mGroupNumber, mGroupType, mGroupName, mGroupId, mAppType, mTitle);
        if (detail != null) {
            startActivity(detail);
        }
    }

    private void openSummaryPage() {
        // Same flow as openSwitchPage, but it uses reportSetupUrlFormat and the summary-setting
        // title.
        String url = H5PageUrls.getInstance().buildClientUrl(getActivity(), H5PageUrls.getInstance().reportSetupUrlFormat, mGroupNumber, mAppType);
        Intent intent = ViewWebPage.newIntent(getActivity(), getString(R.string.summary_setting), url);
        ViewWebPage.putGroupInfo(intent, mGroupId, mGroupNumber, mGroupName, mGroupType, mAppType);
        getActivity().startActivity(intent);
    }


    /**
     * Inflates pref_item_a with no parent and sets the view id to the item id, which is how
     * onClick later identifies the row. The row is added as a non-selectable header, so its clicks
     * come only through this fragment's OnClickListener, never through onItemClick.
     */
    private View addItemView(OperateItem item) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item_a, null);
        TextView key = (TextView) view.findViewById(R.id.key);
        key.setText(item.getTitleRes());

        view.setId(item.getId());
        view.setOnClickListener(this);
        listView.getRefreshableView().addHeaderView(view, null, false);
        return view;
    }


    private boolean isItemVisible(OperateItem item) {
        // Each known id is checked by its own GroupUtils predicate over the same five group
        // values; any other id is hidden.
        switch (item.getId()) {
            case 3841:
                return GroupUtils.canShowGroupInfo(mGroupNumber, mGroupType, mGroupName, mGroupId, mAppType);
            case 3842:
                return GroupUtils.canShowSummarySetting(mGroupNumber, mGroupType, mGroupName, mGroupId, mAppType);
            case 3843:
                return GroupUtils.canShowSwitch(mGroupNumber, mGroupType, mGroupName, mGroupId, mAppType);
            case 3844:
                return GroupUtils.canShowGroupDetail(mGroupNumber, mGroupType, mGroupName, mGroupId, mAppType);
            default:
                return false;
        }
    }


    /**
     * Left empty; onViewCreated turns off load more.
     */
    @Override
    public void onLoadMore(MGSwipeRefreshListView refreshView) {

    }

    @Override
    protected void handleResponse(Response response) {
        // The reply arrives through a WeakRefResponseListener and may come after the fragment is
        // detached, when the views must not be touched.
        if (!isAdded()) {
            return;
        }
        // For request id 10497, load more is turned off and hidden before the data is handed to
        // handleBizError; every other request goes to the superclass.
        if (response.getRequestInfo().getRequestId() == 10497) {
            listView.setCanLoadMore(false);
            listView.setLoadMoreVisible(false);
            handleBizError(response);
        } else {
            super.handleResponse(response);
        }
    }

    /**
     * Left empty; onViewCreated turns off pull-to-refresh.
     */
    @Override
    public void onRefresh(MGSwipeRefreshListView refreshView) {

    }

    /**
     * Replaces the adapter items only when the data is a TableResp with code 1, a non-null table
     * and a non-empty item list. In any other case the list keeps what it showed before.
     */
    protected void handleBizError(Response response) {
        TableResp resp = (TableResp) response.getData();
        if (resp == null || resp.getCode() != 1) {
            return;
        }
        TableResp.TableData table = resp.getTable();
        if (table == null) {
            return;
        }

        List<TableResp.TableData.TableItem> tableItemList = table.getItems();
        if (Utility.isEmpty((Collection<?>) tableItemList)) {
            return;
        }
        adapter.setItems(tableItemList);
    }


    public void loadData(String appType, String groupNumber) {
        // The listener wraps this fragment, so the reply reaches handleResponse.
        getGroupService().loadNewSummaryHistoryByType(appType, groupNumber, new WeakRefResponseListener(this));
    }


    @Override
    public boolean isFromViewPager() {
        return true;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // Runs after onViewCreated, so listView and adapter exist by the time handleResponse uses
        // them.
        loadData(mAppType, mGroupNumber);
    }

    @Override
    public void onClick(View v) {
        // Header rows carry their OperateItem id as the view id; any other id is passed to the
        // superclass.
        int id = v.getId();
        if (3841 == id) {
            openGroupInfo();
        } else if (3842 == id) {
            openSummaryPage();
        } else if (3843 == id) {
            openSwitchPage();
        } else if (3844 == id) {
            openGroupDetail();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent instanceof ListView) {
            // Positions count header views first. For example, with two action rows plus the
            // spacer, headerCount is 3, position 2 gives -1 and returns, and position 3 is the
            // first table item.
            int headerCount = ((ListView) parent).getHeaderViewsCount();
            if (position - headerCount < 0) {
                return;
            }
        }
        TableResp.TableData.TableItem item = (TableResp.TableData.TableItem) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        TableResp.TableData.TableItem.TableItemParams params = item.getParams();
        if (params == null) {
            return;
        }
        Intent intent = null;
        // For app types "1003" and "1123", a forward of "history" opens the history page with the
        // item name and raw dates. Any other forward opens HomeworkSummaryPageFragment, with null
        // dates replaced by empty strings.
        if ("1003".equals(mAppType) || "1123".equals(mAppType)) {
            String forward = item.getForward();
            // A null forward becomes empty, so it takes the homework-summary branch rather than
            // throwing.
            forward = StringUtils.nullToEmpty(forward);
            FragmentActivity activity = getActivity();
            if ("history".equals(forward)) {
                String name = item.getName();
                name = StringUtils.nullToEmpty(name);
                intent = NormalActivity.newHistoryIntent(activity, name, mGroupType, mGroupName, mAppType, mGroupNumber, params.getStartDate(), params.getEndDate());
            } else {
                String startDate = params.getStartDate();
                startDate = StringUtils.nullToEmpty(startDate);
                String endDate = params.getEndDate();
                endDate = StringUtils.nullToEmpty(endDate);
                intent = NormalActivity.newFragmentIntent(activity, mGroupNumber, startDate, endDate, mAppType, "", "", HomeworkSummaryPageFragment.class);
            }
            // Both intents from the branch above get the same extras, including has_history set to
            // true.
            intent.putExtra("msg_id", params.getMsgId());
            intent.putExtra("id", params.getId());
            intent.putExtra("group_type", mGroupType);
            intent.putExtra("grade_name", mGroupName);
            intent.putExtra("has_history", true);
            intent.putExtra("title", mTitle);
        } else {
            // Every other app type opens the common reports container, with the item params
            // serialized to JSON by Gson.
            intent = CommonReportsContainerFragment.newIntent(getActivity(),
                    mAppType, mGroupNumber, GsonUtil.getGson().toJson(params), mTitle, mGroupType, mGroupName, mGroupId, item.getName());
        }
        startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (MGSwipeRefreshListView) findViewInRoot(R.id.pull_list);
        // Data rows reuse pref_item_a, the same layout as the header rows.
        adapter = new SectionListAdapter<TableResp.TableData.TableItem>(getActivity(), R.layout.pref_item_a);

        // Refresh and load more are both disabled, so onRefresh and onLoadMore stay empty.
        listView.setCanRefresh(false);

        listView.setCanLoadMore(false);
        listView.setCallPullUpWhileScrollTo(10);
        listView.setOnItemClickListener(this);

        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);

        // initItems must run before addHeaderViews, which reads items and needs listView already
        // set.
        initItems();

        addHeaderViews();
    }

    @Override
    protected int popFragment() {
        // This layout supplies the pull_list view that onViewCreated looks up.
        return R.layout.pref_not_title_pull_list_view;
    }


    /**
     * Created on first use from the application context, then reused for later requests.
     */
    protected SummaryLogic getGroupService() {
        if (groupService == null) {
            groupService = new SummaryLogic(getActivity().getApplicationContext());
        }
        return groupService;
    }


    /**
     * Pairs a header-row id, which also becomes the row's view id, with the string resource for
     * the row title.
     */
    public static class OperateItem {

        int id;
        int titleRes;

        public OperateItem(int id, int titleRes) {
            this.id = id;
            this.titleRes = titleRes;
        }

        public int getId() {
            return id;
        }

        public int getTitleRes() {
            return titleRes;
        }
    }

}
