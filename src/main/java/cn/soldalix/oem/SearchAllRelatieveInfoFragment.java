/*
 * Shows keyword search results as a header of matched contacts and apps above the inherited
 * message-result list. Every edit of the keyword box runs submitSearch. When the keyword changes,
 * submitSearch cancels the previous search and clears stored results, then starts a new search
 * tagged with requestSerial. The reply, request id 1085, reaches handleResponse. It rebuilds the
 * header through showRelations and then unregisterReceivers, appends a records title, adds or
 * removes a "more messages" footer, and passes the reply to the superclass. appList is loaded once
 * in onActivityCreated and filtered again for each keyword. Header taps go to onItemClick and
 * footer taps go to onClick.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AppInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.SubscriberResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToolsMenuNavigator;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.ImageLoader;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment serves as both the header adapter's item-click listener and the footer's click
 * listener, so header rows route to onItemClick and the footer routes to onClick.
 */
@FragmentName("SearchAllRelatieveInfoFragment")
public class SearchAllRelatieveInfoFragment extends SearchMessageFragment implements BaseQuickAdapter.OnItemClickListener {

    /**
     * Created once in initListHeaders and wrapped as a header of the inherited list view, so it
     * scrolls with the message results.
     */
    private RecyclerView recyclerView;
    /**
     * Holds the header rows in display order: the contacts section, then the apps section, then
     * the message-records title. Each non-paging 1085 reply rebuilds it.
     */
    private AppAndContactAdaper appAdapter;
    /**
     * Visible tool items fetched in onActivityCreated and never refreshed afterwards.
     * unregisterReceivers filters them by lastKeyword, and when the list is null or empty the apps
     * section is left out.
     */
    private List<ContentQueries.GroupApp> appList;
    /**
     * True while a next page is fetched through onLoadMore. While it is set, showRelations and
     * unregisterReceivers return early, so the header keeps the first page's contacts and apps.
     */
    private boolean isLoadingMore;
    /**
     * Null whenever no footer is attached. Every path that removes the footer also sets this back
     * to null, so a non-null value means the footer is currently attached.
     */
    private View footerView;

    /**
     * @param context   上下文
     * @param options   选项
     * @return  Intent
     */
    public static Intent newIntent(Context context, SearchOptions options) {
        // The search options travel as JSON under the "options" extra of an intent that targets
        // this fragment.
        Intent intent = NormalActivityIntents.createIntent(context, SearchAllRelatieveInfoFragment.class);
        intent.putExtra("options", options.toJson59());
        return intent;
    }
    
    /**
     * A single adapter for two entity classes. The view type follows each entity's itemType: 1 is
     * a section title, 0 a contact row, 2 the "more contacts" entry and 3 an app row.
     */
    public class AppAndContactAdaper extends BaseMultiItemQuickAdapter<MultiItemEntity,BaseViewHolder>{

        public AppAndContactAdaper(List<MultiItemEntity> infos) {
            super(infos);
            addItemType(1, cn.soldalix.groups.R.layout.list_section_item);
            addItemType(0, cn.soldalix.groups.R.layout.group_member_list_item);
            addItemType(3, cn.soldalix.groups.R.layout.pref_item_group_chat);
            addItemType(2, cn.soldalix.groups.R.layout.pref_item_img_key_a);
        }

        @Override
        protected void convert(BaseViewHolder helper, MultiItemEntity item) {
            // Type 1 can come from either entity class, so it checks instanceof. Types 0 and 2
            // must be GroupRelationInfo and type 3 must be GroupApp, otherwise the cast fails.
            switch (helper.getItemViewType()) {
                case 1:
                    helper.setText(cn.soldalix.groups.R.id.section_title, item instanceof GroupRelationInfo ?
                            ((GroupRelationInfo) item).groupName :
                            ((ContentQueries.GroupApp) item).getInfo());
                    break;
                case 2:
                    // The text is the string resource that showRelations stored in groupName.
                    helper.setText(cn.soldalix.groups.R.id.key, ((GroupRelationInfo) item).groupName);
                    helper.setImageResource(cn.soldalix.groups.R.id.icon, cn.soldalix.groups.R.drawable.ico_search_normal);
                    break;
                case 3: {
                    ContentQueries.GroupApp groupApp = (ContentQueries.GroupApp) item;
                    helper.setText(cn.soldalix.groups.R.id.key, groupApp.getName());
                    String iconUrl = groupApp.getMsgIconNormal();
                    ImageView imageView = helper.getView(cn.soldalix.groups.R.id.icon);
                    // The app icon is loaded from the URL returned by getMsgIconNormal.
                    ImageLoader.loadImage(getActivity(), iconUrl, imageView);
                    break;
                }
                // Any other type, in practice 0, is drawn as a contact with name, mobile and
                // avatar, and the selection checkbox is hidden.
                default:{
                    GroupRelationInfo rg = (GroupRelationInfo) item;
                    helper.setText(cn.soldalix.groups.R.id.name, rg.name);
                    helper.setText(cn.soldalix.groups.R.id.mobile_num, rg.mobile);
                    helper.setGone(cn.soldalix.groups.R.id.checkbox, false);
                    String headUrl = rg.getAvatar();
                    ImageLoader.loadAvatar(getActivity(), headUrl, (ImageView) helper.getView(cn.soldalix.groups.R.id.icon));
                    break;
                }
            }

        }
    }

    /**
     * 显示联系人部分:分组标题、联系人,以及有更多联系人时的"更多联系人"入口
     * @param message   联系人数据
     */
    private void showRelations(MessageResp message) {
        if (isLoadingMore){
            return;
        }
        // The reply's own list is changed in place: a title goes in at index 0 and an optional
        // "more" entry at the end, and then the whole list is added to the adapter.
        List<GroupRelationInfo> relations = message.relations;
        // Clearing first makes each reply replace the header rather than append to it. When
        // relations is null or empty, the contacts section stays empty.
        appAdapter.getData().clear();
        if (Utility.isNotEmpty(relations)) {
            GroupRelationInfo info = new GroupRelationInfo();
            info.itemType = 1;
            info.groupName = getString(cn.soldalix.groups.R.string.main_right_menu_act_add_members);
            relations.add(0, info);
            // Example: three relations with hasMoreUser 1 give five rows (title, three contacts,
            // "more contacts"). With hasMoreUser 0 or null they give four rows.
            if (NullSafe.intOrZero(message.hasMoreUser) > 0) {
                GroupRelationInfo mInfo = new GroupRelationInfo();
                mInfo.itemType = 2;
                mInfo.groupName = getString(cn.soldalix.groups.R.string.more_contact_fmt);
                relations.add(mInfo);
            }
            appAdapter.addData(relations);
        }
    }

    /**
     * 显示名称包含关键字的应用(最多4个),并加上应用分组标题
     */
    private void unregisterReceivers() {
        if (isLoadingMore)
            return;

        // Runs after showRelations, so the apps section lands below the contacts.
        if (Utility.isNotEmpty(appList)) {
            List<ContentQueries.GroupApp> list = new ArrayList<>();
            for (ContentQueries.GroupApp groupApp : appList) {
                // Skips apps with an empty name or a name without lastKeyword. String.contains is
                // case-sensitive here.
                if (!StringUtils.isNotEmpty(groupApp.getName()) || !groupApp.getName().contains(lastKeyword))
                    continue;
                list.add(groupApp);
                // This sets itemType on the shared appList objects themselves.
                groupApp.itemType = 3;
                // The loop stops once the list holds more than three entries, so at most four apps
                // are shown. For example, six matches keep only the first four.
                if (list.size() > 3)
                    break;
            }
            // The apps title is added only when at least one app matched.
            if (Utility.isNotEmpty(list)) {
                ContentQueries.GroupApp groupApp = new ContentQueries.GroupApp();
                groupApp.itemType = 1;
                groupApp.setInfo(getString(cn.soldalix.groups.R.string.apps));
                list.add(0, groupApp);
                appAdapter.addData(list);
            }
        }
    }


    @Override
    protected void initListHeaders() {
        // Builds the header once: a vertical LinearLayout wraps a wrap_content RecyclerView, and
        // that layout is added as a header of the inherited list view.
        LinearLayout headerLayout = new LinearLayout(getActivity());
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        appAdapter = new AppAndContactAdaper(new ArrayList<>());
        appAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(appAdapter);
        headerLayout.addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        getListView().addHeaderView(headerLayout);
    }

    /**
     * Left empty. Paging runs through onLoadMore instead.
     */
    @Override
    protected void loadMoreMessages() {

    }

    @Override
    protected void handleResponse(Response response) {
        // Request ids 309, 1085 and 10506 are handled here. Every other id goes to the superclass.
        int i = response.getRequestInfo().getRequestId();
        switch (i) {
            // On code 1, the pending ToolsMenuNavigator item is resumed, with a flag telling
            // whether any app managers came back. An AndroidRuntimeException from that call is
            // printed and ignored. Any other code shows the response message.
            case 309 : {
                dismissProgress();
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<AppInfo> appManagers = resp.getAppManagers();
                    try {
                        ToolsMenuNavigator.getInstance(getActivity().getApplicationContext()).resumePendingItem(groupName, groupId, groupNumber, groupType, appManagers != null && !appManagers.isEmpty());
                    }catch (AndroidRuntimeException e){
                        e.printStackTrace();
                    }
                } else
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                break;
            }
            // The keyword search reply. Only a non-null reply with code 1 changes the header.
            case 1085: {
                MessageResp message = (MessageResp) response.getData();
                if (message != null && message.getCode() == 1) {
                    showRelations(message);
                    unregisterReceivers();
                    // When paging, showRelations and unregisterReceivers have already returned
                    // early. The reply then goes straight to the superclass, which leaves the
                    // header and footer as they were.
                    if (isLoadingMore) {
                        super.handleResponse(response);
                        refreshListView.setLoadMoreVisible(false);
                        refreshListView.setCanLoadMore(false);
                        return;
                    } else {
                        // The records title is appended after contacts and apps, so it sits
                        // directly above the message results.
                        GroupRelationInfo info = new GroupRelationInfo();
                        info.itemType = 1;
                        info.groupName = getString(cn.soldalix.groups.R.string.msg_record_fmt);
                        appAdapter.getData().add(info);
                        appAdapter.notifyDataSetChanged();
                        // The footer is inflated only when there are more messages and none is
                        // attached yet. When there are no more messages, an attached footer is
                        // removed and the field is cleared.
                        if (NullSafe.intOrZero(message.hasMoreMsg) > 0 && ViewUtil.isNull(footerView)) {// 只有消息的时候.显示
                            // The footer is inflated against the list view without being attached,
                            // then added as a footer. Its custom_id is what onClick checks for.
                            footerView = LayoutInflater.from(getActivity().getApplication()).inflate(cn.soldalix.groups.R.layout.pref_item_add_with_img, getListView(), false);
                            footerView.setId(cn.soldalix.groups.R.id.custom_id);
                            UIAction.setKeyTextRes(footerView, cn.soldalix.groups.R.string.more_msg_recored_fmt);
                            ImageView iv = footerView.findViewById(cn.soldalix.groups.R.id.add);
                            iv.setImageResource(cn.soldalix.groups.R.drawable.ico_search_normal);
                            footerView.setOnClickListener(this);
                            getListView().addFooterView(footerView);
                        } else if (NullSafe.intOrZero(message.hasMoreMsg) <= 0 && ViewUtil.isNotNull(footerView)) {
                            getListView().removeFooterView(footerView);
                            footerView = null;
                        }
                    }
                }
                // The superclass receives the reply even when it is null or its code is not 1.
                super.handleResponse(response);
                // Load-more stays off after every result. Paging happens only through
                // onLoadMore.
                refreshListView.setLoadMoreVisible(false);
                refreshListView.setCanLoadMore(false);
                break;
            }
            // On code 1 with at least one relation, the first relation's message history is opened
            // (category 2, sub-category "history"), titled with that relation's name. A null first
            // element returns without doing anything.
            case 10506:{
                dismissProgress();
                SubscriberResp resp = (SubscriberResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<GroupRelationInfo> relations = resp.getRelations();
                    if (relations != null && !relations.isEmpty()) {
                        GroupRelationInfo relation = relations.get(0);
                        if (relation == null)
                            return;
                        SearchOptions searchOptions = new SearchOptions(groupId, groupNumber, groupType, groupName);
                        searchOptions.setCategory(2);
                        searchOptions.setSubCategory("history");
                        searchOptions.setMessageType("1005");
                        searchOptions.setParentId(relation.getUserId() );
                        searchOptions.setSubtitleText(relation.getName());
                        startActivity(NormalActivity.newMessageListIntent(getActivity(), searchOptions));
                    }
                } else
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                break;
            }
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView view) {
        // isLoadingMore is set before the request goes out, so the reply skips the header rebuild.
        super.onLoadMore(view);
        ensureHandler();
        isLoadingMore = true;
        // The page request uses the trimmed current box text, not lastKeyword.
        String key = keywordEdit.getText().toString().trim();
        // Pre-increment: the request carries the next serial, which its reply must match.
        searchCall = messageSearcher.searchComplexMessageByKeyWords2(key, groupNumber, getUserId(), ++requestSerial, getListType(), getContentUri(), getWeakListener());
    }

    /**
     * Returns false, after clearing the message list, the footer, the header and showing a toast,
     * when the keyword is empty. Otherwise it starts a search and returns true.
     */
    @Override
    protected boolean submitSearch() {
        // 根据关键字段从本地数据库和网络中请求得到需要的数据
        String keyword = keywordEdit.getText().toString().trim();
        // Input made only of whitespace trims to length 0 and counts as empty.
        if (keyword.length() < 1) {
            if (messageAdapter != null) {
                messageAdapter.setData(null);
                messageAdapter.notifyDataSetChanged();
                // The footer is removed here only when messageAdapter exists.
                if (footerView != null) {
                    getListView().removeFooterView(footerView);
                    footerView = null;
                }
            }
            if (null != appAdapter) {
                appAdapter.setNewData(null);
                appAdapter.notifyDataSetChanged();
            }
            showShortToast(cn.soldalix.groups.R.string.input_key_word);
            return false;
        }
        // The comparison ignores case. Changing "Tom" to "tom" cancels nothing and clears nothing,
        // but the search below is re-sent with the same serial, and lastKeyword becomes "tom".
        if (!keyword.equalsIgnoreCase(lastKeyword)) {
            // 如果当前关键字不等于上次查询的关键字，取消上次的查询
            requestSerial++;
            if (searchCall != null)
                searchCall.cancel();
            if (messageAdapter != null) {
                messageAdapter.setData(null);
                messageAdapter.notifyDataSetChanged();
            }
            resetList();
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            // 清除上次的结果
            getActivity().getContentResolver().delete(getContentUri(), null, null);
        }
        lastKeyword = keyword;
        // An unchanged keyword still re-sends the search with the current serial.
        searchCall = messageSearcher.searchComplexMessageByKeyWords2(lastKeyword, groupNumber, getUserId(), requestSerial, getListType(), getContentUri(), getWeakListener());
        onSearchStarted();
        // Reset only after the request is issued, so its reply rebuilds the header even if a page
        // load was in progress before.
        isLoadingMore = false;
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // appList is read only after ensureHandler and clearCache, and only here, so apps added
        // later appear only when the screen is recreated.
        clearCache();
        appList = ToolsMenuNavigator.getInstance(getActivity().getApplication()).getVisibleItems(getActivity(), groupNumber, getUserId(), groupType, isManager);
    }

    @Override
    public void onClick(View v) {
        // Only the footer carries custom_id. Every other click goes to the superclass.
        if(v.getId() != cn.soldalix.groups.R.id.custom_id){
            super.onClick(v);
        } else {
            SearchOptions searchOptions = new SearchOptions(groupId, groupNumber, groupType, groupName);
            searchOptions.setCategory(0);
            // Opens the full keyword message search with category 0 and the last submitted
            // keyword.
            searchOptions.setKeyword(lastKeyword);
            startActivity(SearchMessageByKeywordFragment.createIntent(getActivity(), searchOptions));
        }
    }

    /**
     * @param adapter   适配器
     * @param view      点击的view
     * @param position  位置
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        int type = adapter.getItemViewType(position);
        Object data = adapter.getItem(position);
        Intent intent;
        switch (type){
            // The "more contacts" entry opens the paged member search with this group number and
            // lastKeyword.
            case 2:{
                intent = SearchUserByKeyWord.newIntent(getActivity(), groupNumber, lastKeyword);
                break;
            }
            case 3:{
                ContentQueries.GroupApp app = (ContentQueries.GroupApp) data;
                // App rows are handed to ToolsMenuNavigator, and the method returns because no
                // intent was built.
                ToolsMenuNavigator.getInstance(getAppContext()).handleItemClick(getActivity(), app, groupNumber, groupType, groupId, groupName, getUserId(), false, GroupSessionFacade.getParentId(), GroupSessionFacade.getOrgType(), this);
                return;
            }
            default:{
                // Section titles and items that are not GroupRelationInfo do nothing on click.
                if (!(data instanceof GroupRelationInfo) || type == 1)
                    return;
                GroupRelationInfo info = (GroupRelationInfo) data;
                intent = NormalActivity.newUserInfoIntent(getActivity(), info.getUserId(), info.getGroupId(), info.getName(), false);
                break;
            }
        }
        this.startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup is skipped when the fragment is already finished.
        if(this.finished)
            return;
        View search_layout = view.findViewById(cn.soldalix.groups.R.id.search_layout);
        search_layout.setVisibility(View.VISIBLE);
        keywordEdit.setHint(cn.soldalix.groups.R.string.publish_model_essay_key_word_hint);//搜索员工
        keywordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit runs submitSearch, so each keystroke can start a new search.
                submitSearch();
            }
        });
        // Both refresh and load-more start off. handleResponse turns load-more off again after
        // each 1085 reply.
        refreshListView.setCanLoadMore(false);
        refreshListView.setCanRefresh(false);
    }
}
