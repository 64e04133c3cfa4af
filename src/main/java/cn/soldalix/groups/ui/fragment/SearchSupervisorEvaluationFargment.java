/*
 * Extends the message search page with a header that lists supervision-evaluation totals in two
 * levels. onCreate reads the list type, max value, parent id and school id from the arguments.
 * onActivityCreated registers a local refresh broadcast, builds the header RecyclerView and calls
 * loadData, which picks one of two GroupManager requests by listType. handleResponse turns a
 * request 318 reply into top-level rows that carry their children as sub items, then expands all
 * of them in HeaderAdapter. Tapping a child row opens the evaluation detail, taking ids from the
 * row or from the search options depending on listType. A refresh broadcast reloads both the
 * messages and the header.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.GroupStatsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.ExpandableKeyed;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 监评汇总 消息列表
 */
@FragmentName("SearchSupervisorEvaluationFargment")
public class SearchSupervisorEvaluationFargment extends SearchMessageFragment implements Handler.Callback, BaseQuickAdapter.OnItemClickListener {


    private LinearLayout headerLayout;

    private HeaderAdapter headerAdapter;

    /**
     * 数据刷新广播接受者
     */
    private UIAction.CommonReceiver refreshReceiver3;

    /**
     * Selects which data is loaded and shown. 2 is the default when the argument is absent and
     * uses items with children; 1 uses groups with schools. Any other value loads nothing and
     * shows an empty header.
     */
    private int listType;

    /**
     * Passed to the detail page as its max value for type 1. For type 2, each tapped child's own
     * value replaces it.
     */
    private int maxValue;


    private String parentId;

    private String schoolId;

    /**
     * 创建打开本页面的 intent
     *
     * @param context 上下文
     * @param params  查询参数
     *                {@link SearchMessageFragment.SearchOptions}
     * @return 打开本页面的 intent
     */
    public static Intent createIntent(Context context, SearchMessageFragment.SearchOptions params, int type, int maxValue, String parentId, String schoolId) {
        // The extra keys must match those read in onCreate: type, max_value, parent_id and
        // school_id. "options" carries params serialized by toJson59.
        return NormalActivity.newIntent(context, SearchSupervisorEvaluationFargment.class).putExtra("options", params.toJson59()).putExtra("type",type).putExtra("max_value",maxValue).putExtra("parent_id",parentId).putExtra("school_id",schoolId);
    }


    /**
     * Left empty, so a data reset has no effect on this page.
     */
    protected void onDataReset() {
    }

    /**
     * Always hides the given view, whatever objs holds, so this page never shows an empty-state
     * view.
     */
    @Override
    protected void updateEmptyView(ArrayList<MessageDetail> objs, View view) {

        if (view != null) {
            view.setVisibility(View.GONE);
        }

    }

    /**
     * Builds a vertical block holding a nested RecyclerView for the stats and, below it, a spacer
     * strip whose height is the card_message_item_margin_top dimension. The block is added as a
     * header of the message list. headerAdapter is only non-null after this runs, and
     * handleResponse writes into it.
     */
    private void buildHeaderView() {
        headerLayout = new LinearLayout(getActivity());
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerLayout.setLayoutParams(params);
        RecyclerView listView = new RecyclerView(getActivity());
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with no data; rows arrive through setNewData in handleResponse.
        headerAdapter = new HeaderAdapter(null);
        headerAdapter.openLoadAnimation();
        headerAdapter.setOnItemClickListener(this);
        listView.setAdapter(headerAdapter);
        headerLayout.addView(listView);
        View view = new View(getActivity());
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.card_message_item_margin_top));

        view.setBackgroundResource(R.drawable.bg_content);
        view.setLayoutParams(params1);
        headerLayout.addView(view);
        getListView().addHeaderView(headerLayout, getListView(), true);

    }

    private void registerReceivers() {
        // The receiver is created once and kept. Later calls register the same instance again
        // instead of building a second one. The 1 passed here matches case 1 of handleMessage.
        if (refreshReceiver3 == null) {
            refreshReceiver3 = new UIAction.CommonReceiver(this, new Handler(this),
                    1, "cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
        }

        // 注册广播接收者
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
        // Local broadcasts stay inside the app process. The receiver is unregistered in
        // onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver3, filter);
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped, including those the base
        // class would handle.
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 318: {
                GroupStatsResp resp = (GroupStatsResp) response.getData();
                // Only a code 1 reply with a body updates the header. Any other 318 reply is
                // ignored silently and does not reach the base class.
                if (resp != null && resp.getCode() == 1) {
                    GroupStatsResp.GroupResult result = resp.result;

                    if (result == null) {
                        return;
                    }
                    // A raw list, because it holds GroupItem or EduGroup rows depending on
                    // listType. For any other listType it stays empty, and setNewData then clears
                    // the header.
                    List datas = new ArrayList<>();
                    if (listType == 2) {
                        List<GroupStatsResp.GroupItem> datas1 = result.items;
                        datas.addAll(datas1);
                        for (GroupStatsResp.GroupItem item : datas1) {
                            // Children become sub items so that expandAll can show them under each
                            // parent row.
                            item.setSubItems(item.childs);
                        }
                    } else if (listType == 1){
                        List<GroupStatsResp.EduGroup> datas1 = result.sgroups;
                        datas.addAll(datas1);
                        for (GroupStatsResp.EduGroup item : datas1) {
                            item.setSubItems(item.schools);
                        }
                    }
                    headerAdapter.setNewData(datas);
                    // Every parent is expanded at once, so every child row is visible without a
                    // tap.
                    headerAdapter.expandAll();

                }
            }
            break;
            default:
                super.handleResponse(response);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A detached fragment returns false and leaves the message unhandled.
        if (!isAdded()) {
            return false;
        }
        switch (msg.what) {
            case 1: {
                // A refresh broadcast reloads both the message list and the header stats.
                refreshMessages();
                loadData();
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerReceivers();
        CourseResourceLibMessageFragment.setFlag(true);
        ensureHandler();
        // Must run before loadData, because the stats reply writes into headerAdapter.
        buildHeaderView();
        loadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // When the extras are missing, type defaults to 2 and max value to 0; the ids may then be
        // null.
        listType = arguments.getInt("type",2);
        maxValue = arguments.getInt("max_value",0);
        parentId = arguments.getString("parent_id");
        schoolId = arguments.getString("school_id");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshReceiver3 != null) {
            // Paired with registerReceivers in onActivityCreated.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver3);
        }
    }

    /**
     * Type 2 asks by parent id and school id; type 1 asks by parent id and the message id from the
     * search options. Any other listType sends no request.
     */
    private void loadData() {
        GroupManager mGroupManager = new GroupManager(getActivity().getApplicationContext());
        if (listType == 2) {
            mGroupManager.getSupervisorDetailByProject(parentId, schoolId, new WeakRefResponseListener(this));
        }else if (listType == 1){
            mGroupManager.getSupervisorDetail(parentId, options.getMessageId(), new WeakRefResponseListener(this));
        }

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        Object clicked = adapter.getItem(position);
        // Only child rows of item type 1 open details. Section rows of type 0, and items that are
        // not MultiItemEntity, are ignored.
        if (!(clicked instanceof MultiItemEntity) || ((MultiItemEntity) clicked).getItemType() != 1) {
            return;
        }
        // For type 2 this is replaced by the child's value parsed as an int; for example, value
        // "5" gives max 5. The value must be a decimal integer string, or parseInt throws
        // NumberFormatException.
        int max = maxValue;
        String gid;
        String orgName;
        String orgId;
        if (listType == 1){
            // Type 1 takes the group id and display name from the school row, and the org id from
            // the search options' message id.
            GroupStatsResp.EduGroup.EduSchool item_id = (GroupStatsResp.EduGroup.EduSchool) adapter.getItem(position);
            gid = item_id.groupId;
            orgName = item_id.schoolName;
            orgId = options.getMessageId();
        }else {
            // Any listType other than 1 is handled as type 2 here: the group id comes from the
            // options' org id, and the name and org id come from the child.
            GroupStatsResp.GroupItem.GroupChild item_id = (GroupStatsResp.GroupItem.GroupChild) adapter.getItem(position);
            max = Integer.parseInt(item_id.value);
            gid = options.getOrgId();
            orgName = item_id.name;
            orgId = String.valueOf(item_id.id);
        }
        String class_id = parentId;
        String infoId = options.getMessageType();
        // groupName is not declared in this class, so it is inherited from SearchMessageFragment.
        startActivity(NormalActivity.newSupervisorEvaluationIntent(getActivity(), listType, orgName, options.getSummary(), gid, class_id, orgId, groupName, infoId, null,max));
    }

    /**
     * Two row types: 0 shows the key as a section title, 1 shows a key/value row. Every item must
     * implement ExpandableKeyed, because convert casts to it before it checks the type.
     */
    public static class HeaderAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

        public HeaderAdapter(List<MultiItemEntity> data) {
            super(data);
            addItemType(0, R.layout.list_section_item);
            addItemType(1, R.layout.pref_item_a);

        }


        @Override
        protected void convert(BaseViewHolder helper, MultiItemEntity item) {
            ExpandableKeyed expandable = (ExpandableKeyed) item;
            switch (item.getItemType()) {
                case 0: {
                    helper.setText(R.id.section_title, expandable.getKey());

                }
                break;
                case 1: {
                    helper.setText(R.id.key, expandable.getKey());
                    helper.setText(R.id.value, expandable.getValue());
                }
                break;
                default:
                    break;
            }
        }
    }

}
