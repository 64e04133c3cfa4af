/*
 * Shows the messages of one category inside a group as a pageable list. onCreate copies the group
 * and category arguments into fields before the base class's onCreate runs. onActivityCreated then
 * calls loadLocalMessages, deletes the rows at the content URI, and sends the first server
 * request. Later pages come from loadMoreMessages, which passes the id of the last loaded message
 * as a position. Both request paths advance the shared pageNo counter.
 */
package cn.soldalix.architecture.crm.contract;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

@FragmentName("ContractMessageListFragment")
public class ContractMessageListFragment extends SearchMessageFragment {

    /**
     * Sent with every request to restrict results to this category; categoryName only supplies the
     * screen title.
     */
    private String categoryId;
    private String categoryName;
    @Override
    protected void loadMoreMessages() {
        ArrayList<MessageDetail> messages = this.messageItems;
        // Stays null when the list is null or empty, so the request is then sent without a
        // position.
        String doPosition = null;
        if (messages != null && !messages.isEmpty()) {
            MessageDetail lastDetail = messages.get(messages.size() - 1);
            doPosition = lastDetail.getMsgId();
        }

        ensureHandler();
        Context appContext = getActivity().getApplicationContext();
        MessageManager messageManager = MessageManager.getInstance(appContext);
        // pageNo is pre-incremented on every call, including calls where doPosition is null.
        messageManager.getConvertMessagesByProductId2(groupNumber, getCurrentUserId(), ++pageNo, getListType(),
                getContentUri(), categoryId, new WeakRefResponseListener(this), doPosition);
    }

    /**
     * Left empty, so the base class's notch margin adjustment does not run for this screen.
     */
    @Override
    protected void adjustNotchMargin() {
    }

    protected void requestMessages() {
        ensureHandler();
        Context appContext = getActivity().getApplicationContext();
        MessageManager messageManager = MessageManager.getInstance(appContext);
        // A null position asks for messages without an anchor; pageNo is still incremented here.
        messageManager.getConvertMessagesByProductId2(groupNumber, getCurrentUserId(), ++pageNo, getListType(),
                getContentUri(), categoryId, new WeakRefResponseListener(this), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadLocalMessages();
        // This runs after loadLocalMessages, so the local rows are read before being cleared, and
        // the clear happens before the server request is sent.
        getActivity().getContentResolver().delete(getContentUri(),null,null);
        requestMessages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fields are assigned before super.onCreate, so they are already set while the base
        // onCreate runs; getArguments must not be null or this line throws.
        Bundle arguments = getArguments();
        groupId = arguments.getString("group_id");
        groupNumber = arguments.getString("group_number");
        groupType = arguments.getString("group_type");
        groupName = arguments.getString("group_name");
        categoryId = arguments.getString("category_id");
        categoryName = arguments.getString("category_name");
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, categoryName);
    }
}
