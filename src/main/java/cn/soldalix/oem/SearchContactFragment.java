/*
 * Searches users by keyword on the server, one page at a time, and lists each user's name, group
 * name and avatar. searchMembers reads the text, clears the list and asks GroupManager for
 * pageIndex. The reply arrives in onResponse, which appends the page, sets the load-more state
 * from hasNextPage and stores the server's current page in pageIndex. onLoadMoreRequested repeats
 * the request with the stored keyword and pageIndex. A search starts from the right title button,
 * the IME search or done action or the hardware search key, and tapping a user opens a chat with
 * them.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.Chat;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SearchContactFragment")
public class SearchContactFragment extends BaseListFragment<GroupRelationInfo> implements BaseQuickAdapter.RequestLoadMoreListener {

    protected EditText searchEditText;
    private GroupManager memberLoader;
    /**
     * Page sent with each request. It is set to 1 when memberLoader is first created and
     * afterwards taken from the server's currentPage.
     */
    private int pageIndex;
    /**
     * Trimmed text of the latest search. onLoadMoreRequested sends it again for further pages.
     */
    private String keyword;

    /**
     * Reads and trims the text, then asks GroupManager for that page. Results come back
     * asynchronously through onResponse.
     */
    private void searchMembers() {
        this.keyword = searchEditText.getText().toString().trim();
        if (StringUtils.isEmpty(keyword)) {
            showShortToast(R.string.content_must_not_null);
            return;
        }
        // The manager and handler are set up lazily on the first search. pageIndex starts at 1
        // only then, and later searches keep its current value.
        if (memberLoader == null) {
            memberLoader = new GroupManager(getAppContext());
            ensureHandler();
            pageIndex = 1;
        }
        // Raises a 0, left by a response with no currentPage, back to 1.
        if (pageIndex < 1) {
            pageIndex = 1;
        }
        showLoadingRes(R.string.please_wait);
        // Previous results are cleared so the reply to this request replaces them. The list is
        // redrawn when addData adds the new page.
        if (StringUtils.isNotEmpty(keyword)) {
            adapter.getData().clear();
        }
        memberLoader.searchUserByKeyWord(this.keyword, pageIndex, getWeakListener());
    }

    public static Intent newIntent(Context context) {
        return NormalActivityIntents.createIntent(context, SearchContactFragment.class);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.group_member_list_item;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, GroupRelationInfo item) {
        holder.setText(R.id.name, StringUtils.nullToEmpty(item.name));
        holder.setText(R.id.mobile_num, StringUtils.nullToEmpty(item.groupName));
        holder.setGone(R.id.checkbox, false);
        holder.setGone(R.id.head_teacher, false );
        ImageLoader.displayAvatar(getActivity(), item.getAvatar(), (ImageView) holder.getView(R.id.icon));
    }

    @Override
    public void onResponse(Response response) {
        Request ri = response.getRequestInfo();
        switch (ri.getRequestId()) {
            // Responses with this request id carry a GroupResp page. The progress shown by
            // searchMembers or onLoadMoreRequested is dismissed first.
            case 361: {
                dismissProgress();
                GroupResp data = (GroupResp) response.getData();
                Integer hasNextPage = data.getHasNextPage();
                List<GroupRelationInfo> relations = data.getRelations();
                // An empty or missing page adds nothing and leaves both the load-more state and
                // pageIndex unchanged.
                if (Utility.isNotEmpty(relations)) {
                    adapter.addData(relations);
                    // A null or 0 hasNextPage ends paging. Any other value marks this page as
                    // loaded so the adapter can ask for another.
                    if (NullSafe.intOrZero(hasNextPage) == 0) {
                        adapter.loadMoreEnd(true);
                    } else {
                        adapter.loadMoreComplete();
                    }
                    // A null currentPage stores 0. searchMembers raises that to 1, but
                    // onLoadMoreRequested sends it unchanged.
                    pageIndex = NullSafe.intOrZero(data.getCurrentPage());
                }
                break;
            }
            default:
                super.onResponse(response);
                break;
        }
    }



    @Override
    protected void onRightTextClicked(View v, int action) {
        super.onRightTextClicked(v, action);
        searchMembers();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The hardware search key runs the search on key-up. Returning false lets other
                // handlers see the event.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP) {
                    searchMembers();
                }
                return false;
            }
        });
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        GroupRelationInfo member = (GroupRelationInfo) adapter.getItem(position);
        String uid = member.getUserId();
        // Rows without a user id cannot open a chat, so the click does nothing.
        if (StringUtils.isEmpty(uid)){
            return;
        }
        Intent intent = Chat.newIntent(getActivity(), uid, "1", member.getName(), member.getAvatar(),
                member.getGroupId(), null, true);
        Chat.setContactFlag(intent, true);
        startActivity(intent);
    }

    @Override
    public void onLoadMoreRequested() {
        showLoadingRes(R.string.please_wait);
        memberLoader.searchUserByKeyWord(this.keyword, pageIndex, getWeakListener());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightTitleButton(view, R.string.search, this);
        View searchBar = view.findViewById(R.id.search_bar);
        searchBar.setBackgroundResource(R.color.white);
        searchEditText = (EditText) view.findViewById(R.id.text);
        searchEditText.setHint(getStringWithArg(R.string.search_message_hint, R.string.crm_dynamic_contact));
        adapter.setNewData(new ArrayList<GroupRelationInfo>());
        // Load-more is wired to recyclerView here. The adapter calls onLoadMoreRequested when the
        // list end is reached while paging is open.
        adapter.setOnLoadMoreListener(this, recyclerView);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    searchMembers();
                }
                return false;
            }
        });
    }

    @Override
    protected int popFragment() {
        return R.layout.pref_rv_with_search_title;
    }
}
