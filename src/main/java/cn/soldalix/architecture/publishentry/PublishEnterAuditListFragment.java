/*
 * Shows a paged list of participants for one message in one audit state, and opens the tapped
 * row's URL in a web page with a token attached. The first page is requested in onActivityCreated
 * and later pages on load-more; handleResponse either replaces or extends the list and decides
 * whether more pages can be loaded. A receiver for audit state changes drops a row from the
 * adapter once its state no longer matches this screen's type, and it is unregistered in
 * onDestroy.
 */
package cn.soldalix.architecture.publishentry;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.architecture.publishentry.adapter.PrefItemAdapter;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.PagedItemResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

import java.util.List;

/**
 *上墙 审核状态 对应的成员列表
 */
@FragmentName("PublishEnterAuditListFragment")
public class PublishEnterAuditListFragment extends TitleBarFragment implements
        AdapterView.OnItemClickListener,
        MGSwipeRefreshListView.RefreshListener {
    //审核状态类型
    @SimpleAutowire("type")
    private String mAuditStateType;
    //审核状态名称
    @SimpleAutowire("title")
    private String mAuditStateName;
    @SimpleAutowire("msg_id")
    private String mMsgId;
    private MGSwipeRefreshListView pullListView;
    private MGReceiver auditReceiver;
    private PrefItemAdapter adapter;
    private CategoryRequestManager requestManager;
    //分页
    private int pageIndex = 1;
    /**
     * Holds the has-next-page flag from the last response, compared against
     * Constants.ToggleFlag.DISABLED; despite its name it is not a page count.
     */
    private int totalPages;
    private List<PagedItemResp.ItemEntry> auditItems;

    /**
     * The keys title, type and msg_id match the autowired fields, which is how the caller's values
     * reach this fragment.
     */
    public static final Intent newIntent(Context context, String msgId, String type, String title) {
        Intent intent = TitleBarFragment.newNormalIntent(context, PublishEnterAuditListFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView mgSwipeRefreshListView) {
        loadAuditList(false);
    }


    @Override
    protected void handleResponse(Response response) {
        // Responses that arrive after the fragment is detached are ignored, so no view or adapter
        // is touched.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 329) {
            PagedItemResp listData = (PagedItemResp) response.getData();
            if (listData != null && listData.getCode() == 1) {
                List<PagedItemResp.ItemEntry> list = listData.getDatas();
                if (Utility.isNotEmpty(list)) {
                    // Whether a page replaces or extends the list depends on pageIndex as it stood
                    // before this response; it is still 1 only for the first load, because
                    // pull-to-refresh is disabled in onViewCreated.
                    if (pageIndex == 1) {
                        auditItems = list;
                        adapter.setData(auditItems);
                    } else {
                        auditItems.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                }

                // Runs even when the page came back empty, so the load-more indicator is cleared
                // whether or not rows arrived.
                pullListView.resetLoadMore();
                // The next request asks for the page after the one the server reports, e.g.
                // currentPage 2 sets pageIndex to 3.
                pageIndex = listData.getCurrentPage() + 1;
                totalPages = listData.getHasNextPage();
                // Load-more is turned off when the server reports no next page or the page came
                // back empty; only in that case is the no-more marker shown.
                if (Constants.ToggleFlag.DISABLED.intValue() == totalPages
                        || Utility.isEmpty(list)) {
                    pullListView.setCanLoadMore(false);
                    pullListView.setNoMore(null);
                }else{
                    pullListView.setCanLoadMore(true);
                }
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView mgSwipeRefreshListView) {
        loadAuditList(true);
    }

    /**
     * A refresh always asks for page 1; otherwise pageIndex is used, which is the page after the
     * last one received.
     */
    public void loadAuditList(boolean isRefresh) {
        int page = 0;
        if (isRefresh) {
            page = 1;
        } else {
            page = pageIndex;
        }
        requestManager.getParticipantPage(mMsgId, mAuditStateType, page, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        requestManager = new CategoryRequestManager(getActivity());
        loadAuditList(true);
        //审核状态变化时移除不再属于当前状态的项
        auditReceiver = new MGReceiver(this, new MGReceiver.ReceiveCallback() {
            @Override
            public void onIntentReceived(Intent intent, int dBId) {
                if (!isAdded()) {
                    return;
                }
                // The extension_json extra is compared with each row's value, and a row is removed
                // only when it matches and the new status differs from this list's type, so a
                // status equal to mAuditStateType keeps the row.
                String status = intent.getStringExtra("status");
                String msgId = intent.getStringExtra("extension_json");
                List<PagedItemResp.ItemEntry> items = adapter.getItems();
                if (Utility.isNotEmpty(items)) {
                    for (PagedItemResp.ItemEntry item : items) {
                        if (item.getValue().equals(msgId) && !mAuditStateType.equals(status)) {
                            items.remove(item);
                            adapter.notifyDataSetChanged();
                            // Breaking right after the removal stops the for-each loop from
                            // continuing over the changed list, so at most one row is removed per
                            // broadcast.
                            break;
                        }
                    }
                }
            }
        }, "action_audit_state_change");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (auditReceiver != null) {
            auditReceiver.unregister();
            auditReceiver = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int headerCount = ((ListView) parent).getHeaderViewsCount();
        if (parent instanceof ListView) {
            // Positions inside the list's header views have no adapter item and are ignored; other
            // positions are shifted by the header count, e.g. with one header, position 3 maps to
            // adapter item 2.
            if (position - headerCount < 0) {
                return;
            }
        }
        String url = adapter.getItem(position - headerCount).getUrl();
        Intent intent = ViewWebPage.newIntent(getActivity(), null, url);
        ViewWebPage.putTakeToken(intent);
        startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(mAuditStateName);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        pullListView = (MGSwipeRefreshListView) findViewInRoot(R.id.pull_list);

        findViewInRoot(R.id.empty_view);
        adapter = new PrefItemAdapter(getActivity());
        pullListView.setAdapter(adapter);
        // Pull-to-refresh and load-more both start off; handleResponse switches load-more on once
        // a response reports another page.
        pullListView.setCanRefresh(false);
        pullListView.setCanLoadMore(false);
        pullListView.setCallPullUpWhileScrollTo(10);
        pullListView.setOnItemClickListener(this);
        pullListView.setOnRefreshListener(this);
        UIAction.setEmptyViewDefault(pullListView.getRefreshableView(), getActivity(), null);


    }


    @Override
    protected int popFragment() {
        return R.layout.pref_pull_list_view;
    }
}
