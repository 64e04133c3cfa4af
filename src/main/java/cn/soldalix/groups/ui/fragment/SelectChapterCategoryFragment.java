/*
 * Lets the user pick a chapter category from the inherited category list and acts on the pick in
 * one of three modes taken from the fragment arguments. In card-move mode a tap remembers the
 * category and opens a two-option menu, and the chosen option is sent as "move" or "copy" with the
 * message id in an update request. In forward mode a tap forwards the message and its content uri
 * to the current group under that category. Otherwise the category is handed back to the caller as
 * JSON. Server replies come back through onResponse, which closes the screen on success or shows
 * the server's message.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择课程章节分类
 */
@FragmentName("SelectChapterCategoryFragment")
public class SelectChapterCategoryFragment extends CourseCategoryFragment implements OptionPicker.OnOptionSelectedListener{

    /**
     * Read from "extra_course_card_move"; when true, a tap opens the move/copy menu and forward
     * mode is never reached.
     */
    private boolean isCardMove;

    /**
     * Created on first use and dropped in onDestroyView, so a new picker is built for each new
     * view.
     */
    private OptionPicker actionMenu;

    // 要转发的内容uri
    private Uri contentUri;

    /**
     * Only checked when isCardMove is false; decides between forwarding and returning the
     * category.
     */
    private boolean isForward;

    private String parentGroupNumber;

    /**
     * Read from "msg_id"; submitAction parses it with Long.valueOf, so it must hold a decimal
     * number when card-move mode is used.
     */
    private String msgId3;
    /**
     * Set by onItemClick before the menu opens; submitAction reads it later because the picker
     * callback only carries the chosen option.
     */
    private CategoryResp.Category selectedCategory;

    /**
     * A menu that is already showing is left as it is. Option ids 0 and 1 are the ones
     * onOptionSelected maps to "move" and "copy", and both labels include the category's serial
     * number.
     */
    private void showActionMenu(CategoryResp.Category selectedCategory) {

        if (actionMenu != null && actionMenu.isShowing()) {
            return;
        }

        if (actionMenu == null) {
            actionMenu = new OptionPicker(getActivity());
            actionMenu.setOnOptionSelectedListener(this);
        }

        actionMenu.clear();
        actionMenu.addOption(0, getString(R.string.course_card_delete_after_move, selectedCategory.getSerialNumber()));
        actionMenu.addOption(1, getString(R.string.course_card_not_delete_after_move, selectedCategory.getSerialNumber()));
        actionMenu.show();

    }

    @Override
    public void onOptionSelected(OptionPicker listPopupWindow, OptionPicker.OptionItem optionItem) {
        // Ignores callbacks from any other picker; an unknown option id returns without sending
        // anything.
        if (listPopupWindow == actionMenu) {
            String type;
            switch (optionItem.getId()) {
                case 0:
                    // 移动后删除原卡片
                    type = "move";
                    break;

                case 1:
                    type = "copy";
                    break;

                default:
                    return;
            }

            submitAction(type);
        }
    }

    /**
     * Returns quietly when there is no message id or no selected category id. Otherwise it builds
     * a message that reuses the existing id, gets a fresh random ref id, sender and user info, and
     * the group, target category and msgType ("move" or "copy"), then shows a loading indicator
     * until the reply arrives.
     */
    private void submitAction(String msgType) {
        if (StringUtils.isEmpty(msgId3) || selectedCategory == null || selectedCategory.getId() == null) {
            return;
        }

        CategoryResp.Category selectedCategory = this.selectedCategory;
        if (selectedCategory == null) {
            return;
        }

        Message msg = new Message();
        msg.setId(Long.valueOf(msgId3));
        Utility.fillSenderInfo(msg);
        msg.setRefId(MessageManager.randomId());
        Utility.fillUserInfo(getActivity(), msg, groupNumber, getCurrentUserId());
        msg.setType(messageType);
        msg.setGroupId(groupNumber);

        msg.setCategoryId(selectedCategory.getId());
        msg.setMsgType(msgType);
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, true);
        MessageManager.getInstance(getActivity().getApplicationContext()).updateGroupMessage3(getCurrentUserId(), groupNumber, msg,
                new WeakRefResponseListener(this));
    }
    @Override
    public void onResponse(Response response) {
        // Replies can arrive after the fragment is detached, and the code below needs the
        // activity.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // A missing reply or a code other than 1 shows the server message and keeps the screen
            // open; on success an empty result intent is returned.
            case 2845: {
                dismissProgress();
                Object data = response.getData();
                MessageResp resp = (MessageResp) data;
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                Intent i = new Intent();
                setResultAndFinish(i);
                break;
            }

            // On success a toast is shown and the screen closes without setting a result.
            case 1036: {
                dismissProgress();
                Object data = response.getData();
                MessageResp resp = (MessageResp) data;
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }

                showShortToast(R.string.select_groups_to_forward_successful);
                finishCurrent();
                break;
            }
            default:
                super.onResponse(response);
                break;
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments were supplied. Each flag keeps false when its key is absent.
        Bundle bundle = getArguments();
        if (bundle.containsKey("extra_course_card_move")) {
            isCardMove = bundle.getBoolean("extra_course_card_move", false);
        }
        if(bundle.containsKey("course_forward")){
            isForward = bundle.getBoolean("course_forward", false);
        }
        if(bundle.containsKey("parent_group_number")){
            parentGroupNumber = bundle.getString("parent_group_number");
        }
        msgId3 = bundle.getString("msg_id");
        contentUri = bundle.getParcelable("content_uri");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (actionMenu != null) {
            if (actionMenu.isShowing()) {
                actionMenu.dismiss();
            }

            actionMenu = null;
        }
    }

    /**
     * 监听课程资料分类的点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows give a negative adjusted position and are ignored. The unadjusted position
        // is still what goes to getItemAtPosition, because the ListView's own adapter counts the
        // headers.
        if (parent instanceof ListView) {
            ListView l = (ListView) parent;
            int p = position - l.getHeaderViewsCount();
            if (p < 0) {
                return;
            }
        }
        CategoryResp.Category item = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (item == null || item.getId() == null) {
            return;
        }

        if (isCardMove) {
            // The move menu labels need a serial number, so categories without one cannot be
            // picked.
            if (StringUtils.isEmpty(item.getSerialNumber())) {
                return;
            }
            if (actionMenu != null && actionMenu.isShowing()) {
                return;
            }
            selectedCategory = item;
            showActionMenu(item);
            return;
        }
        // Forwards to the single current group. A false return from forwardMessage shows an error
        // toast and no loading indicator.
        if(isForward) {
            if (StringUtils.isEmpty(groupNumber)) {
                return;
            }
            List<String> groups = new ArrayList<>();
            groups.add(groupNumber);

            ensureHandler();

            if (!MessageManager.getInstance(getActivity().getApplicationContext()).forwardMessage(msgId3, parentGroupNumber,
                    getCurrentUserId(), groups.toArray(new String[groups.size()]), contentUri, item.getId(), item.getName(), new WeakRefResponseListener(this))) {
                showLongToast(R.string.select_groups_to_forward_err_deleted);
            } else {
                showLoadingWithId(R.string.select_groups_to_forward_forwarding, false);
            }
        } else {
            // Plain selection mode returns the category as JSON under "text".
            Intent it = new Intent();
            it.putExtra("text", item.toJson());
            setResultAndFinish(it);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falls back to the fixed chapter title when no group name is known.
        if (StringUtils.isEmpty(groupName)) {
            UIAction.setTitleRes(this, R.string.select_chapter_title);
        } else {
            UIAction.setTitleText(this, groupName);
        }
        if (getCategoryAdapter() != null)
            getCategoryAdapter().setShowArrow(false);
    }

    @Override
    protected boolean isSelectable() {
        return false;
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.pref_list_view;
    }
}
