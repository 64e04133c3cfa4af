/*
 * Lists group members whose details match a keyword, one page at a time. The keyword and group
 * number arrive as intent arguments injected into fields. onActivityCreated requests the first
 * page. The title-bar search button starts a new search from page 1, and the adapter's load-more
 * callback requests pageIndex. Replies with request id 362 are appended and decide whether more
 * pages remain. Tapping a row opens that user's info screen.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

/**
 * 在所有联系人里面寻找
 */
@FragmentName("SearchUserByKeyWord")
public class SearchUserByKeyWord extends BaseListFragment<GroupRelationInfo> implements BaseQuickAdapter.RequestLoadMoreListener {

    // 搜索关键字
    @SimpleAutowire("search_keyword")
    String keyword;
    /**
     * Filled from the "group_number" argument and sent with every request.
     */
    @SimpleAutowire("group_number")
    String groupNumber;

    private EditText searchEdit;
    /**
     * Created once in onActivityCreated, after ensureHandler, when it is still null.
     */
    private GroupManager searchLogic;
    /**
     * The page number sent with each request. A new search resets it to 1, and each non-empty
     * reply sets it again.
     */
    private int pageIndex;

    public static Intent newIntent(Context context, String groupNumber , String keyword){
        Intent intent = NormalActivityIntents.createIntent(context, SearchUserByKeyWord.class);
        ArgumentInjector.injectIntent(intent, SearchUserByKeyWord.class, groupNumber, keyword);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return cn.soldalix.groups.R.layout.group_member_list_item;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, GroupRelationInfo groupRelationInfo) {
        holder.setText(cn.soldalix.groups.R.id.name, StringUtils.nullToEmpty(groupRelationInfo.name));
        // The second text line shows groupName, not the mobile number.
        holder.setText(cn.soldalix.groups.R.id.mobile_num, StringUtils.nullToEmpty(groupRelationInfo.groupName));
        holder.setGone(cn.soldalix.groups.R.id.checkbox, false);
        holder.setGone(cn.soldalix.groups.R.id.head_teacher, false);
        String headUrl = groupRelationInfo.getAvatar();
        ImageLoader.loadAvatar(getActivity(), headUrl, (ImageView) holder.getView(cn.soldalix.groups.R.id.icon));
    }

    @Override
    protected void handleResponse(Response response) {
        // Only request 362 is handled here. Every other id goes to the superclass.
        if (response.getRequestInfo().getRequestId() != 362) {
            super.handleResponse(response);
            return;
        }
        dismissProgress();
        GroupResp figureResp = (GroupResp) response.getData();
        // A null hasNextPage counts as 0, meaning no more pages.
        Integer hasNextPage = figureResp.getHasNextPage();// 0 表示没有更多
        List<GroupRelationInfo> relations = figureResp.getRelations();
        // When the reply has no rows, the adapter, its load-more state and pageIndex are left
        // unchanged.
        if (Utility.isNotEmpty(relations)){
            adapter.addData(relations);
            // loadMoreEnd(true) marks the end of the list. loadMoreComplete lets the next
            // load-more fire.
            if (NullSafe.intOrZero(hasNextPage) == 0)
                adapter.loadMoreEnd(true);
            else
                adapter.loadMoreComplete();
            // pageIndex becomes the reply's currentPage, and onLoadMoreRequested sends it
            // unchanged. For example, currentPage 2 with hasNextPage 1 makes the next request
            // carry 2. When no page follows, pageIndex returns to 1.
            pageIndex = NullSafe.intOrZero(figureResp.getCurrentPage());
            if (NullSafe.intOrZero(figureResp.getHasNextPage()) == 0)
                pageIndex = 1;
        }
    }

    @Override
    protected int popFragment() {
        return cn.soldalix.groups.R.layout.pref_rv_with_search_title;
    }

    @Override
    protected void onRightTextClicked(View v, int id) {
        super.onRightTextClicked(v, id);
        // Overwriting the keyword field makes later load-more requests use the new text.
        keyword = searchEdit.getText().toString().trim();
        if (StringUtils.isEmpty(keyword))
            showShortToast(cn.soldalix.groups.R.string.content_must_not_null);
        else {
            // A new keyword search starts again at page 1.
            pageIndex = 1;
            showLoadingRes(cn.soldalix.groups.R.string.please_wait);
            if (StringUtils.isNotEmpty(keyword))
                adapter.setNewData(new ArrayList<>());
            // The list was emptied just above, so the first page replaces the old results.
            searchLogic.searchGroupUserByKeyword(groupNumber, keyword, pageIndex, getWeakListener());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pageIndex = 1;
        showLoadingRes(cn.soldalix.groups.R.string.please_wait);
        if (searchLogic == null){
            ensureHandler();
            searchLogic = new GroupManager(getAppContext());
        }
        // The first request uses the keyword injected from the intent.
        searchLogic.searchGroupUserByKeyword(groupNumber, keyword, pageIndex, getWeakListener());
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // Rows are GroupRelationInfo, so the item is cast directly to open that user's info
        // screen.
        GroupRelationInfo relationInfo = (GroupRelationInfo) adapter.getItem(position);
        startActivity(NormalActivity.newUserInfoIntent(getActivity(), relationInfo.getUserId(),
                relationInfo.getGroupId(), relationInfo.getName(), false));
    }

    @Override
    public void onLoadMoreRequested() {
        showLoadingRes(cn.soldalix.groups.R.string.please_wait);
        // Requests the page held in pageIndex, using the current keyword.
        searchLogic.searchGroupUserByKeyword(groupNumber, keyword, pageIndex, getWeakListener());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, cn.soldalix.groups.R.drawable.ic_back, this);
        UIAction.setRightTitleButton(view, cn.soldalix.groups.R.string.search, this);
        View searchBar = view.findViewById(cn.soldalix.groups.R.id.search_bar);
        searchBar.setBackgroundResource(cn.soldalix.groups.R.color.white);
        searchEdit = (EditText) view.findViewById(cn.soldalix.groups.R.id.text);
        searchEdit.setText(keyword);
        // Places the cursor at the end of the text. This requires keyword to be non-null here.
        searchEdit.setSelection(keyword.length());
        searchEdit.setHint(getStringWithArg(cn.soldalix.groups.R.string.search_message_hint, cn.soldalix.groups.R.string.crm_dynamic_contact));
        adapter.setNewData(new ArrayList<>());
        // The list starts empty, and this fragment becomes the adapter's load-more listener for
        // recyclerView.
        adapter.setOnLoadMoreListener(this, recyclerView);
    }
}
