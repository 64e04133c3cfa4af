/*
 * Shows messages of type "128501" for a dorm rating target by reusing the message search screen,
 * set up through parseOptions and the option hooks. ratingBy picks the target: 2 filters by
 * category id and name, 1 by group name. It is read with the other arguments before the base
 * onCreate runs. Tapping a message of that type opens a multi-select member picker for the
 * message's own group. The title image button opens the publisher, and a RESULT_OK from it
 * refreshes the list. A local broadcast receiver, registered in onStart, refreshes the list on
 * each REFRESH_MESSAGE_LIST broadcast. A category tree reply (request 1317) stores the category's
 * children, which decide the picker's hasChildren extra.
 */
package app.oblano;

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
import cn.soldalix.groups.logic.loader.message.MessageListLoader;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.CategoryTreeResp;
import cn.soldalix.groups.logic.transport.data.GetMessageListOptions;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

@FragmentName("DormRatingRemrakListFragment")
public class RemarkListFragment extends SearchMessageFragment {

    /**
     * 2 or 1 picks the filter in parseOptions, and 1 also forces subCategory "category" on each
     * query and message; it is 0 when the argument is absent.
     */
    private int ratingBy;
    private String groupNumber;
    private String groupName;
    private String categoryId;
    private String categoryName;
    /**
     * Group checked for manager rights in updateManagerFlag; empty means no manager rights.
     */
    private String parentGroupNumber;
    private MessageDetail selectedMessage;
    /**
     * Created on the first onStart; the null check in registerRefreshReceiver keeps it registered
     * only once.
     */
    private RefreshReceiver refreshReceiver2;
    /**
     * Children from the last successful category tree reply; a non-empty list adds hasChildren to
     * the picker intent.
     */
    private List<CategoryTreeResp.CategoryNode> remarkChildren;

    /**
     * Every value goes under a key onCreate reads back, except "from_where".
     */
    public static Intent newIntent(Context context, String groupNumber, String groupName,
                                   String categoryId, String categoryName,
                                   String parentGroupNumber, int ratingBy) {
        Intent intent = NormalActivity.newIntent(context, RemarkListFragment.class);
        intent.putExtra("rating_by", ratingBy);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("parent_group_number", parentGroupNumber);
        intent.putExtra("from_where", "1");
        return intent;
    }

    /**
     * Base query: ratingBy 2 uses categoryId as the message id and categoryName as the class id, 1
     * uses groupName as the class id, and other values set neither, leaving only type, category 5,
     * subcategory and group number.
     */
    @Override
    protected SearchOptions parseOptions() {
        SearchOptions options = new SearchOptions();
        options.setSubTitle(getString(R.string.message_type_group_evaluate_remark));
        options.setMessageType("128501");
        options.setCategory(5);
        options.setSubCategory("category");
        String name;
        if (ratingBy == 2) {
            options.setMessageId(categoryId);
            name = categoryName;
            options.setClassId(name);
        } else if (ratingBy == 1) {
            name = groupName;
            options.setClassId(name);
        }
        options.setGroupNumber(groupNumber);
        return options;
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
        // With no parent group the flag is simply false. Otherwise the current user's manager
        // status in that group is looked up and pushed to the adapter if it already exists.
        if (StringUtils.isEmpty(parentGroupNumber)) {
            isManager = false;
        } else {
            String userId = getCurrentUserId();
            isManager = ContentQueries.GroupMember.isManager(getActivity(), parentGroupNumber, userId, userId);

            if (messageAdapter != null) {
                messageAdapter.setManager(isManager);
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Needs the base loader to be a MessageListLoader, or the cast throws; group mode is
        // turned off on it.
        MessageListLoader loader = (MessageListLoader) super.onCreateLoader(id, args);
        loader.setGroupMode(false);
        return loader;
    }

    @Override
    protected void fillNewerOptions(GetMessageListOptions options) {
        super.fillNewerOptions(options);
        if (ratingBy == 1) {
            options.setSubCategory("category");
        }
        // In both paging directions the category id is cleared after the base fill, whatever the
        // mode, while ratingBy 1 also sets the subcategory.
        options.setCategoryId((String) null);
    }

    @Override
    protected void fillOlderOptions(GetMessageListOptions options) {
        super.fillOlderOptions(options);
        if (ratingBy == 1) {
            options.setSubCategory("category");
        }
        options.setCategoryId((String) null);
    }

    @Override
    protected void onMessageReady(Message message) {
        if (ratingBy == 1) {
            message.setSubCategory("category");
        }
        // Each message gets the same adjustments as the newer and older queries.
        message.setCategoryId((String) null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
    }

    @Override
    protected void handleItemAction(View view, boolean isSelect) {
        // The row's tag holds its MessageDetail; a null tag or another message type falls through
        // to the base action.
        selectedMessage = (MessageDetail) view.getTag();
        // Remark messages open a multi-select member picker of the message's group instead of the
        // default action. The list's own groupNumber, which onClick passes to PublishMessage, stays.
        if (selectedMessage != null && "128501".equals(selectedMessage.getType())) {
            String messageGroupNumber = selectedMessage.getGroupNumber();
            Intent intent = GroupMembers.newMultiSelectIntent(getActivity(), messageGroupNumber,
                    messageGroupNumber, groupName, true);
            intent.putExtra("message_type", "128501");
            intent.putExtra("msg_id", selectedMessage.getMsgId());
            intent.putExtra("content_text", selectedMessage.getContent());
            intent.putExtra("status", selectedMessage.getStatus());
            // hasChildren is only added when a tree reply with children has arrived; otherwise the
            // extra is absent.
            if (remarkChildren != null && remarkChildren.size() > 0) {
                intent.putExtra("hasChildren", true);
            }
            startActivity(intent);
            return;
        }
        super.handleItemAction(view, isSelect);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Only request 100, the publisher started in onClick, is handled here, and only with
        // RESULT_OK; everything else goes to the base class.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100:
                    refreshMessages();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResumeRefresh() {
        super.onResumeRefresh();
        // Labels are turned on after every base resume refresh; messageAdapter must exist by then,
        // or this throws.
        messageAdapter.setShowLabel(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the text right button; the image button next to it is handled in onClick.
        view.findViewById(R.id.title_right_btn).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            // groupId and groupType come from the base class; the category id is added so the new
            // message is filed under this category.
            Intent intent = PublishMessage.createIntentWithMessageType(getActivity(),
                    groupId, groupNumber, groupName, groupType, "128501");
            intent.putExtra("category_id", categoryId);
            startActivityForResult(intent, 100);
        } else if (id == R.id.business_name || id == R.id.name || id == R.id.avatar) {
            // 点击名称或头像时不做处理
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected boolean shouldFilter(String type, String messageType) {
        // No message is filtered out by type.
        return false;
    }

    @Override
    protected void handleResponse(Response response) {
        final int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // 类别树请求
            case 1317:
                CategoryTreeResp resp = (CategoryTreeResp) response.getData();
                // Only a successful reply with a category replaces the children; a failed one
                // keeps the earlier value. This reply is not passed to the base class.
                if (resp != null && resp.getCode() == 1 && resp.getCategory() != null) {
                    remarkChildren = resp.getCategory().getChilds();
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate so these fields are already set while the base
        // class's create logic runs.
        Bundle bundle = getArguments();
        if (bundle != null) {
            ratingBy = bundle.getInt("rating_by", 0);
            groupNumber = bundle.getString("group_number");
            groupName = bundle.getString("group_name");
            categoryId = bundle.getString("category_id");
            categoryName = bundle.getString("category_name");
            parentGroupNumber = bundle.getString("parent_group_number");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        registerRefreshReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterRefreshReceiver();
    }

    private void registerRefreshReceiver() {
        // The null check stops repeated onStart calls from registering a second receiver.
        if (refreshReceiver2 == null) {
            refreshReceiver2 = new RefreshReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
            // Uses the application context's manager, the same one unregisterRefreshReceiver uses.
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
            lbm.registerReceiver(refreshReceiver2, filter);
        }
    }

    private void unregisterRefreshReceiver() {
        if (refreshReceiver2 != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
            lbm.unregisterReceiver(refreshReceiver2);
        }
    }

    class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every matching broadcast reloads the message list.
            RemarkListFragment.this.refreshMessages();
        }
    }
}
