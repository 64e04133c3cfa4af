/*
 * Lets the user pick one approval outcome from a checkable list and submit it, with an optional
 * reason, for the message named by msg_id. onActivityCreated fills the list through
 * addDefaultOptions (agree with status "4", disagree with "5") and preselects the first entry. Row
 * taps move the single selection through selectCategoryAt. The right-hand OK button builds a
 * Message from the selected status, the parsed message id, the reason and the group number, marks
 * the local wait status, then sends the update. Request 1027 closes the screen when its reply
 * arrives, and subclasses can override addDefaultOptions to offer other options.
 */
package cn.soldalix.architecture.approval;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Checkable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckableLinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.List;

@FragmentName("BaseApprovalFragment")
public class BaseApprovalFragment extends BaseListFragment<CategoryResp.Category> {

    /**
     * Filled from the arguments named by the annotation; mMsgId must parse as a long or submission
     * stops silently.
     */
    @SimpleAutowire("group_number")
    String mGroupNumer;
    @SimpleAutowire("msg_id")
    String mMsgId;

    private CategoryResp.Category selectedCategory;
    private FaceEditText reasonEditText;

    public static Intent newIntent(Context context, String userId, String groupId,String groupType, String groupName, String msgId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, BaseApprovalFragment.class);
        ArgumentInjector.injectIntent(intent, BaseApprovalFragment.class,userId, groupId, groupType, groupName, msgId);
        return intent;
    }
    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_with_check;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, CategoryResp.Category item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, item.getCategoryName());
        CheckableLinearLayout group = holder.getView(R.id.group);
        Checkable ck = holder.getView(R.id.checkbox);
        group.setCheckableChild(ck);
        // An isSelect of 1 marks the checked row; any other value shows unchecked.
        group.setChecked(item.getIsSelect() == 1);
    }

    /**
     * New options start unselected; the status is the value later copied into the submitted
     * message.
     */
    public  CategoryResp.Category createCategory(int resId,String status) {
        CategoryResp.Category category = new CategoryResp.Category();
        category.setIsSelect(0);
        category.setCategoryName(getString(resId));
        category.setStatus(status);
        return category;
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Only request 1027 is handled: it hides the loader and closes the screen without checking
        // the reply. Other responses are not passed to super.
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 1027) {
            dismissProgress();
            finishCurrent();
        }
    }

    protected void addDefaultOptions(List<CategoryResp.Category> list) {
        list.add(createCategory(R.string.approval_agree, "4"));
        list.add(createCategory(R.string.approval_disagree, "5"));
    }

    /**
     * Clears every flag, then sets one, so exactly one row is checked; position must be valid for
     * the list, so tapping row 1 of the two defaults leaves only disagree checked.
     */
    public  void selectCategoryAt(int position,List<CategoryResp.Category> categorys) {
        if (Utility.isEmpty(categorys)) {
            return;
        }

        // 清空
        for (CategoryResp.Category category : categorys) {
            category.setIsSelect(0);
        }
        categorys.get(position).setIsSelect(1);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onRightImageClicked(View v, int position) {
        super.onRightImageClicked(v, position);
         // When validateInput returns true, submission stops before anything is sent.
         if (validateInput(selectedCategory,1, R.string.approval_type_title)) {
            return;
        }
        Message message = new Message();
        message.setStatus(selectedCategory.getStatus());
        try {
            // A non-numeric msg_id ends here silently, with no message shown and nothing sent.
            message.setId(Long.parseLong(mMsgId));
        } catch (NumberFormatException e) {
            return;
        }
        String reasonText = reasonEditText.getText().toString();
        // An empty reason leaves the content unset instead of sending an empty string.
        if (StringUtils.isNotEmpty(reasonText)) {
            message.setContent(reasonText);
        }
        ensureHandler();
        showLoadingRes(R.string.please_wait);
        message.setGroupId(mGroupNumer);
        // The local wait status is updated before the network call, so it changes even if the
        // update later fails.
        ContentQueries.WaitMessageStatusUpdater.updateWaitStatus(getActivity(), MessageManager.getGroupUri(mGroupNumer), mGroupNumer,mMsgId, getCurrentUserId());
        MessageManager.getInstance(getActivity()).updateGroupMessage4(message, getCurrentUserId(), 1, getWeakListener(), MessageManager.buildMessageUri(mGroupNumer));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<CategoryResp.Category> categorys = CollectionFactory.newList();
        addDefaultOptions(categorys);
        // Preselects the first option so a category is set even if the user taps nothing;
        // addDefaultOptions must add at least one item or get(0) throws.
        selectedCategory = categorys.get(0);
        selectedCategory.setIsSelect(1);
        adapter.setNewData(categorys);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        CategoryResp.Category category = (CategoryResp.Category) adapter.getItem(position);
        if (category == null) {
            return;
        }
        selectedCategory = category;
        // Resets the flags on the adapter's own data list, then redraws so the check marks follow
        // the tap.
        selectCategoryAt(position,this.adapter.getData());
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pan mode keeps the reason box in the footer visible above the keyboard, and the keyboard
        // starts hidden.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        UIAction.setTitleRes(this,R.string.approval_start_agree);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.addBottomSpace(getActivity(), adapter);
        // Inflated with the list as its parent but not attached; addFooterView attaches it. The
        // reason field is capped at 200 characters.
        final View footer = LayoutInflater.from(getAppContext()).inflate(R.layout.publish_message_text, recyclerView, false);
        adapter.addFooterView(footer);
        reasonEditText = (FaceEditText) footer.findViewById(R.id.text);
        reasonEditText.setHint(R.string.leave_reason_hint);
        reasonEditText.setMaxLength(200);
        reasonEditText.setBackgroundColor(getResources().getColor(R.color.white));
    }
}
