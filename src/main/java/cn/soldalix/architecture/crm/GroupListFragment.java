/*
 * Shows a searchable list of the child groups under a parent group, with a header of setting
 * items, and opens a message search for the tapped group. onViewCreated sets the title.
 * onActivityCreated then copies the launch entity into fields, looks up the parent id from the
 * local group record when it is missing, builds the header adapter and the search bar, and sends
 * two requests. Response 3870 fills the list with every child of every returned group and keeps
 * them for searching; response 10497 fills the header's setting items. Search filters that
 * flattened list by name, and clearing the search restores the full list.
 */
package cn.soldalix.architecture.crm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.comm.adapter.TimeMatrixAdapter;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.data.SectionWrapper;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

@FragmentName("GroupListFragment")
public class GroupListFragment extends SectionListFragment<SectionWrapper> implements SearchBar.OnSearchListener {

    protected String parentId;
    // 群组号码
    protected String groupNumber;
    // 群组类型
    protected String groupType;

    /**
     * Injected through the SimpleAutowire annotation; onActivityCreated and onViewCreated copy the
     * other fields from it.
     */
    @SimpleAutowire("text")
    protected ParameterEntity mEntity;

    /**
     * The header adapter. It is built in initAdapter, so it stays null when onActivityCreated
     * returns early.
     */
    private TimeMatrixAdapter adapter;

    protected String title;

    protected String groupId;

    /**
     * The full list shown when no search is active; set by showSections.
     */
    protected List<SectionWrapper<GroupInfo>> sections;

    /**
     * Groups from the last successful 3870 response; onSearchTextChanged searches these.
     */
    private List<GroupInfo> groups;

    protected String groupName;

    protected SearchBar searchBar;
    protected String messageType;

    public static Intent createIntent(Context context, ParameterEntity entity) {
        Intent intent = TitleBarFragment.newNormalIntent(context, GroupListFragment.class);
        ArgumentInjector.injectIntent(intent, GroupListFragment.class, entity);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }

    protected void initAdapter() {
        adapter = new TimeMatrixAdapter(groupType);
          // When the entity carries no manager flag, the session's manager state is used instead.
          adapter.setParams(getActivity(), groupName, groupNumber,groupId,messageType, getCurrentUserId(), title,
                mEntity.isManager == null ? GroupSessionFacade.isManager() : mEntity.isManager, false);

        // Two headers sit above the list: the adapter's own header and a section title row,
        // inflated without attaching it to the recycler view.
        View headView = adapter.createHeaderView(getActivity());
        sectionAdapter.addHeaderView(headView);
        View sectionView = LayoutInflater.from(getActivity()).inflate(R.layout.list_section_item,recyclerView,false);
        sectionAdapter.addHeaderView(sectionView);
    }

    /**
     * Subclasses can return false to stop loadChildren from requesting the list.
     */
    protected boolean shouldRequest() {
        return true;
    }

    @Override
    protected int popFragment() {
        return R.layout.search_recycler_view;
    }

    @Override
    public void convertSection(BaseRVHolderWrapper wrapper, SectionWrapper o) {
        GroupInfo item = (GroupInfo) o.t;
        wrapper.setText(R.id.key, item.getName());
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        // Restores the full list; the raw cast lets the typed list pass to setNewData.
        sectionAdapter.setNewData((List) sections);
    }

    @Override
    public void onSearchTextChanged(SearchBar searchBar, String text) {
        if (StringUtils.isEmpty(text)) {
            onSearchCleared(searchBar);
            return;
        }
        // Matching is a case-sensitive substring check on each child's name. Example: with
        // children "Alpha" and "Beta", the text "Al" leaves only "Alpha". If no groups have loaded
        // yet, the shown list is left unchanged.
        if (Utility.isNotEmpty(groups)) {
            List<SectionWrapper<GroupInfo>> author = new ArrayList<>();
            for (GroupInfo m : groups) {
                List<GroupInfo> list = m.getGroups();
                if (Utility.isNotEmpty(list)) {
                    for (GroupBaseInfo info : list) {
                        if (info.getName().contains(text)) {
                            author.add(new SectionWrapper(info));
                        }
                    }
                }

            }
            sectionAdapter.setNewData((List) author);
        }
    }

    @Override
    public void onSectionItemClick(BaseRVHolderWrapper holderWrapper, SectionWrapper sectionWrapper) {
        super.onSectionItemClick(holderWrapper, sectionWrapper);
    }

    protected void showSections(List<GroupInfo> list) {
        // Only the children are listed, not the parents themselves; a parent with no children adds
        // nothing.
        sections = new ArrayList<>();
        for (GroupInfo info : list) {
            List<GroupInfo> groupInfos = info.getGroups();
            if (Utility.isNotEmpty(groupInfos)) {
                for (GroupInfo groupInfo : groupInfos) {
                    SectionWrapper<GroupInfo> wrapper = new SectionWrapper(groupInfo);
                    sections.add(wrapper);
                }
            }

        }
        // addData appends, so a second response adds its children after the rows already shown.
        sectionAdapter.addData(sections);
    }

    public void requestData(String grouptype, String groupNumber) {
        SummaryLogic summaryLogic = new SummaryLogic(getActivity().getApplicationContext());
        summaryLogic.loadNewSummaryHistoryByType(grouptype, groupNumber, new WeakRefResponseListener(this));
    }

    protected void loadChildren(String id) {
        // No list is requested for message types 1232, 1233 and 10000, or when shouldRequest
        // returns false.
        if (!"1232".equals(messageType) && !"1233".equals(messageType) && !"10000".equals(messageType) && shouldRequest()) {
            //请求客户信息
            CrmManager crmManager = new CrmManager(getActivity().getApplicationContext());

            crmManager.getCRMGroupList(id, messageType, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 10497) {
            TableResp mResp = (TableResp) response.getData();
            // Only code 1 counts as success; any other answer is ignored and no message is shown.
            if (mResp != null && mResp.getCode() == 1) {
                TableResp.TableData data = mResp.getTable();
                if (data == null) {
                    return;
                }
                List<TableResp.TableData.TableItem> items = data.getItems();
                // Both branches hand the items to the header adapter, so an empty list reaches it
                // too.
                if (Utility.isEmpty(items)) {
                    adapter.addSettingItems(items);
                    return;
                }
                adapter.addSettingItems(items);
            }
        } else if (requestId == 3870) {
            GroupResp data = (GroupResp) response.getData();
            // A null answer or a code other than 1 shows the server's message instead.
            if (data == null || data.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            groups = data.getGroups();
            // An empty result leaves the shown list as it is, but groups has already been
            // replaced, so a search then finds nothing.
            if (Utility.isEmpty(groups)) {
                return;
            }
            showSections(groups);
        } else {
            super.onResponse(response);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        groupNumber = mEntity.groupNumber;
        messageType = mEntity.messageType;
        groupType = mEntity.groupType;
        groupName = mEntity.groupName;
        groupId = mEntity.groupId;
        parentId = mEntity.mParentId;
        // Type 1152 is treated as 1230 for every request and click that follows.
        if ("1152".equals(messageType)) {
            messageType = "1230";
        }
        // Keeps the keyboard hidden on entry and lets the window resize when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // When the entity has no parent id, it is looked up from the locally stored record for
        // this group number. If no record is found, the method stops before building the adapter
        // or the search bar and sends no request.
        if (StringUtils.isEmpty(parentId)) {
            ContentQueries.GroupInfo2 data = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                    CommCheck.resolveUri(getActivity(), getCurrentUserId()), groupNumber, getCurrentUserId());
            if (data == null) {
                return;
            }
            parentId = data.getPId();
        }
        initAdapter();
        searchBar = (SearchBar) findViewInRoot(R.id.search_bar);
        searchBar.setOnSearchListener(this);
        ensureHandler();
        // The child list is requested by parent id, and the setting items by message type and
        // group number.
        loadChildren(parentId);
        requestData(messageType, groupNumber);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // the shown list may be a search result, so read the clicked item from the adapter
        SectionWrapper<GroupInfo> sectionWrapper = (SectionWrapper<GroupInfo>) adapter.getData().get(position);
        GroupInfo info = sectionWrapper.t;
        if (info == null) {
            return;
        }
        SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(String.valueOf(info.getId()), info.getGroupId(), info.getType(), info.getName());
        // Category 2 and the message type scope the search; form message types also get the
        // "crm_summary_v2" sub-category.
        searchParams.setCategory(2);
        searchParams.setMessageType(messageType);
        if (Utility.isFormMessageType(messageType)) {
            searchParams.setSubCategory("crm_summary_v2");
        }
        searchParams.setDefaultTitle(title);
        Utility.setTypeCode(searchParams, messageType);
        Intent intent = SearchMessage.createIntentWithOptions(getActivity(), searchParams);
        // The runtime class name is sent, so a subclass reports its own name.
        intent.putExtra("from_where", getClass().getSimpleName());
        startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs before onActivityCreated, so the title is already set when
        // initAdapter passes it to the header adapter.
        title = mEntity.mTitle;
        UIAction.setTitleText(this, StringUtils.nullToEmpty(title));
    }
}
