/*
 * Turns the shared message search list into a list of group evaluation remark messages. The
 * rating_by argument, read in onCreate, picks the message type and decides which search fields are
 * set and whether requests and loaded messages carry the "category" category. When ratingBy is not
 * 3, onActivityCreated fetches a category tree whose child nodes later add a hasChildren flag when
 * a "1107" remark opens the group member picker. Automatic loader refresh is turned off. The list
 * reloads instead when a local broadcast arrives (the receiver is registered in onStart and
 * removed in onDestroy) and after a successful publish started with request code 100.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.message.MessageListLoader;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.CategoryTreeResp;
import cn.soldalix.groups.logic.transport.data.GetMessageListOptions;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

@FragmentName("GroupEvaluateRemarkListFragment")
public class GroupEvaluateRemarkListFragment extends SearchMessageFragment {
    /**
     * Created and registered at most once per fragment instance because of the null check in
     * unregisterReceivers.
     */
    private RefreshReceiver refreshReceiver4;

    /**
     * UI模式
     */
    private int ratingBy;
    private String groupNumber;
    private String groupName;

    /**
     * 本地群分类ID
     */
    private String categoryId;

    /**
     * 本地群分类名称
     */
    private String categoryName;

    private String parentGroupNumber;

    private MessageDetail remarkItem;

    private List<CategoryTreeResp.CategoryNode> remarkList;

    /**
     * Every broadcast that matches the filter reloads the list; the intent's contents are not
     * read.
     */
    class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshMessages();
        }
    }

    /**
     * Builds and registers the refresh receiver on the first onStart only; later onStart calls
     * find the field set and skip it. It uses the application context's LocalBroadcastManager, the
     * same one mapSearchType unregisters from.
     */
    private void unregisterReceivers() {
        if (refreshReceiver4 == null) {
            refreshReceiver4 = new RefreshReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
            final Context context = getActivity().getApplicationContext();
            LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver4, filter);
        }
    }

    /**
     * Unregisters the receiver if it was ever registered. The field is not cleared afterward.
     */
    private void mapSearchType() {
        if (refreshReceiver4 != null) {
            final Context context = getActivity().getApplicationContext();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver4);
        }
    }

    @Override
    protected void initAdapter() {
        super.initAdapter();
        messageAdapter.setRemarkMode(true);
    }

    @Override
    protected SearchOptions parseOptions() {
        SearchOptions searchParams = new SearchOptions();
        searchParams.setSubTitle(getString(R.string.message_type_group_evaluate_remark));
        // Mode 3 searches type "128301"; every other mode, including the default 0, searches
        // "1107".
        searchParams.setMessageType(ratingBy == 3?"128301":"1107");
        searchParams.setCategory(5);
        searchParams.setSubCategory("category");
        // ratingBy 2 sends categoryId as the message id and categoryName as the class id. ratingBy
        // 1 sends groupName as the class id. ratingBy 3 clears the tip text. For 0, only the
        // common fields are set.
        if (ratingBy == 2){
            searchParams.setMessageId(categoryId);
            searchParams.setClassId(categoryName);
        } else if (ratingBy == 1){
            searchParams.setClassId(groupName);
        } else if (ratingBy == 3){
             searchParams.setTipText(null);
        }
        searchParams.setGroupNumber(groupNumber);
        return searchParams;
    }

    @Override
    protected void fillNewerOptions(GetMessageListOptions options) {
        super.fillNewerOptions(options);
        if (ratingBy == 1) {
            options.setCategory("category");
        }
        // The type is cleared in every mode, but the category is set only in mode 1.
        // fillOlderOptions and onMessageReady apply the same rule, so newer pages, older pages and
        // loaded messages stay consistent.
        options.setType((String) null);
    }

    @Override
    protected void fillOlderOptions(GetMessageListOptions options) {
        super.fillOlderOptions(options);
        if (ratingBy == 1){
            options.setCategory("category");
        }
        options.setType((String) null);
    }

    @Override
    protected void onMessageReady(Message message) {
        if (ratingBy == 1){
            message.setCategory("category");
        }
        message.setType((String) null);
    }

    @Override
    protected void handleItemAction(View view, boolean checked) {
        Object tag = view.getTag();
        // The tag is cast directly. A null tag falls through to the base handler, while a tag of
        // any other class would throw ClassCastException.
        remarkItem = (MessageDetail) tag;
        // Only "1107" messages open the member picker of the message's group; the list's own
        // groupNumber, which later publishing uses, stays.
        if (remarkItem != null && "1107".equals(remarkItem.getMsgType())) {
            String messageGroupNumber = remarkItem.getGroupNumber();
            Intent intent = GroupMembers.newMultiSelectIntent(getActivity(), messageGroupNumber, messageGroupNumber, groupName, true);
            intent.putExtra("message_type","1107");
            intent.putExtra("msg_id",remarkItem.getMsgId());
            intent.putExtra("content_text", remarkItem.getContent());
            intent.putExtra("status", remarkItem.getStatus());
            // remarkList stays null until request 1317 succeeds. If it never arrives, or has no
            // children, hasChildren is not put in the intent.
            if (remarkList != null && remarkList.size() > 0) {
                intent.putExtra("hasChildren",true);
            }
            startActivity(intent);
        } else {
            super.handleItemAction(view,checked);
        }
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Only request 1317 is handled here. Null data, a code other than 1 or a missing category
        // leaves any earlier remarkList in place.
        if (requestId != 1317) {
            super.onResponse(response);
            return;
        }
        CategoryTreeResp data = (CategoryTreeResp) response.getData();
        if (data == null || data.getCode() != 1 || data.getCategory() == null) {
            return;
        }
        remarkList = data.getCategory().getChilds();
    }

    @Override
    protected boolean shouldFilter(String s, String groupType) {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showProgress();
        // Mode 3 skips the category request, so remarkList stays null and the picker never
        // receives hasChildren.
        if (ratingBy != 3) {
            final Context context = getActivity().getApplicationContext();
            new CategoryRequestManager(context)
                    .getNewClassEvaluateMedal(getUserId(), "1107", groupNumber, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Any result other than OK goes to the base class, whatever the request code.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // Request code 100 matches the publish screen started in onClick, so a successful
            // publish reloads the list.
            case 100:
                refreshMessages();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_right_img_btn:
                // Publishing always uses the list's own group, type "1107" and categoryId,
                // whatever ratingBy is.
                Intent intent = PublishMessage.createIntentWithMessageType(getActivity(), groupId, groupNumber,groupName, groupType,"1107");
                intent.putExtra("category_id",categoryId);
                startActivityForResult(intent,100);
                return;
            // Taps on the business name, name or avatar are consumed here and do nothing, instead
            // of reaching the base handler.
            case R.id.business_name:
            case R.id.name:
            case R.id.avatar:
                break;

            default:
                super.onClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fields are filled before super.onCreate so that anything the base class runs during
        // onCreate already sees them. Without arguments, ratingBy stays 0 and the strings stay
        // null.
        final Bundle args = getArguments();
        if (args != null) {
            ratingBy = args.getInt("rating_by",0);
            groupNumber = args.getString("group_number");
            groupName = args.getString("group_name");
            categoryId = args.getString("category_id");
            categoryName = args.getString("category_name");
            parentGroupNumber = args.getString("parent_group_number");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        MessageListLoader loader = (MessageListLoader) super.onCreateLoader(id, args);
        // Turning off automatic refresh leaves the broadcast and the publish result as the only
        // triggers for reloading.
        loader.setAutoRefresh(false);
        return loader;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapSearchType();
    }

    @Override
    public void onStart() {
        super.onStart();
        unregisterReceivers();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The text button on the right of the title is hidden; publishing goes through the image
        // button that onClick handles.
        view.findViewById(R.id.title_right_btn).setVisibility(View.GONE);
    }

    @Override
    protected void setupEmptyView(View view) {
        if (view == null) {
            return;
        }
        UIAction.setEmptyIcon(view, R.drawable.ico_share);
        UIAction.setEmptyTextRes(view, R.string.empty_group_evaluate_remark);
    }

    @Override
    protected void updateManagerFlag() {
        // Manager status is checked against parentGroupNumber, not groupNumber, so without a
        // parent group the user is never treated as a manager.
        if (StringUtils.isEmpty(parentGroupNumber)) {
            isManager = false;
            return;
        }
        String userId = getUserId();
        isManager = ContentQueries.GroupMember.isManager(getActivity(), parentGroupNumber, userId, userId);

        // The adapter may not exist yet when this runs; isManager is still stored so it can be
        // applied later.
        if (messageAdapter != null) {
            messageAdapter.setManager(isManager);
        }
    }
}
