/*
 * Publishes a resource message and, for group type "23", ties it to a category. onCreate reads the
 * category, group and mode arguments. onViewCreated hides the base controls; in new-publish mode
 * for type "23" it shows a catalog row that opens a category picker under request code 402. Either
 * the picker result or a preset chapter_info_text JSON then fills categoryId and categoryName.
 * buildMessage enforces the category, adds it to the message and stamps a random ref id. The reply
 * to request 1055 is handled here: code 1 broadcasts a resource-list refresh and finishes with
 * that intent.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * 新上传的（新样式）编辑内容
 */
@FragmentName("PublishResourceMessageNewFragment")
public class PublishResourceMessageNewFragment extends BaseContentFragment {

    /**
     * Decimal string of the category id, taken from the arguments, the preset JSON or the picker
     * result; buildMessage parses it to a long for type "23".
     */
    private String categoryId;
    private String categoryName;
    /**
     * Assigned only in new-publish mode, so in the other mode it stays null and buildMessage does
     * not require a category.
     */
    private TextView catalogValueView;
    private String messageType;
    private String groupName;
    private String groupType;
    private boolean newPublishResource;
    /**
     * JSON of a preset category, applied in onActivityCreated.
     */
    private String chapterInfoText;

    @Override
    protected boolean hasContent() {
        // A chosen category alone counts as unsaved input, even when nothing has been typed.
        return !StringUtils.isEmpty(categoryId) || super.hasContent();
    }

    @Override
    protected boolean hasChapterInfo() {
        return false;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.publish_resource_content_toast;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_resource_content_hint;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_course_message;
    }

    @Override
    protected int getTitleRes() {
        return R.string.new_resource_title;
    }

    @Override
    protected void sendLocalMessage(MessageManager manager, Message message, String msgId) {
        // When the message type is not a form type, the sender name and avatar are cleared before
        // the local copy is saved.
        if (!Utility.isFormMessageType(getMessageType())) {
            message.setFromUserName(null);
            message.setFromUserAvatar(null);
        }
        manager.saveMessage(message, msgId, null);
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Replies that arrive after the fragment has been detached are dropped.
        if (!isAdded()) {
            return;
        }

        // Only request id 1055 is handled here; every other reply goes to the base class
        // unchanged.
        if (response.getRequestInfo().getRequestId() != 1055) {
            super.onRequestResponse(response);
            return;
        }
        dismissProgress();
        BaseResp baseResp = (BaseResp) response.getData();
        // The same intent is broadcast locally and then returned as the activity result, so both
        // the list screen and the caller see the refresh action.
        if (baseResp != null && baseResp.getCode() == 1) {
            Intent intent = new Intent("cn.soldalix.classtree.action.REFRESH_RESOURCE_LIST");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            setResultAndFinish(intent);
        } else {
            // On a null reply or any code other than 1, the screen stays open and only
            // lastSendTime is set to the current time.
            lastSendTime = System.currentTimeMillis();
        }
    }

    @Override
    protected Message buildMessage(boolean checkLocal) {
        // A category is required only for group type "23" and only when the catalog row's value
        // view exists.
        if ("23".equals(groupType) && catalogValueView != null) {
            if (StringUtils.isEmpty(categoryId)) {
                showShortToast(R.string.resource_type_catalog);
                return null;
            }
        }
        Message message = super.buildMessage(checkLocal);
        if (message == null) {
            return null;
        }

        if ("23".equals(groupType)) {
            // categoryId must hold the decimal string produced by String.valueOf on the category
            // id.
            message.setCategoryId(Long.parseLong(categoryId));
            message.setCategoryName(categoryName);
        }

        // Each call gets a fresh id from MessageManager.randomId, so building the message twice
        // yields two different ref ids.
        String refId = MessageManager.randomId();
        message.setRefId(refId);
        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onViewCreated, so catalogValueView has already been looked
        // up by the time this preset category is shown.
        if (!StringUtils.isEmpty(chapterInfoText) && "23".equals(groupType)) {
            final CategoryResp.Category category = CategoryResp.Category.fromJson(chapterInfoText);
            if (category != null) {
                if (!StringUtils.isEmpty(String.valueOf(category.getId()))) {
                    categoryId = String.valueOf(category.getId());
                    categoryName = category.getName();
                }
                catalogValueView.setText(StringUtils.nullToEmpty(category.getName()));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Results that are not RESULT_OK go to the base class unchanged, including those for
        // request code 402.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
            // Matches the startActivityForResult call in onClick; the picker returns the category
            // as JSON in the "text" extra.
            case 402: { // 选择专栏
                if (data == null) {
                    return;
                }
                String information = data.getStringExtra("text");
                if (StringUtils.isEmpty(information)) {
                    return;
                }
                final CategoryResp.Category category = CategoryResp.Category.fromJson(information);
                if (category != null) {
                    if (!StringUtils.isEmpty(String.valueOf(category.getId()))) {
                        categoryId = String.valueOf(category.getId());
                        categoryName = category.getName();
                    }
                    // Shows the category name, or an empty label when the name is null.
                    catalogValueView.setText(StringUtils.nullToEmpty(category.getName()));
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.catalog_item) {
            // The picker receives the group number and name and the message type, with the group
            // type added as an extra.
            Intent intent = NormalActivity.getCategorySelectIntent(getActivity(), groupNumber, groupName,
                    "", messageType, "", "");
            intent.putExtra("group_type", groupType);
            startActivityForResult(intent, 402);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present. The category id and name are read even when absent, in
        // which case they are null.
        Bundle b = getArguments();
        categoryId = b.getString("category_id");
        categoryName = b.getString("category_name");

        if (b.containsKey("message_type")) {
            messageType = b.getString("message_type");
        }
        if (b.containsKey("group_number")) {
            groupNumber = b.getString("group_number");
        }
        if (b.containsKey("group_id")) {
            b.getString("group_id");
        }
        if (b.containsKey("group_name")) {
            groupName = b.getString("group_name");
        }
        if (b.containsKey("group_type")) {
            groupType = b.getString("group_type");
        }
        if (b.containsKey("new_publish_resource_message")) {
            newPublishResource = b.getBoolean("new_publish_resource_message", false);
        }
        if (b.containsKey("chapter_info_text")) {
            chapterInfoText = b.getString("chapter_info_text");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The chapter row is always hidden; the catalog row starts hidden and is shown only in
        // new-publish mode for type "23".
        view.findViewById(R.id.chapter_item).setVisibility(View.GONE);

        View catalogItem = view.findViewById(R.id.catalog_item);
        catalogItem.setVisibility(View.GONE);

        View v = view.findViewById(R.id.at);
        v.setVisibility(View.GONE);
        v = view.findViewById(R.id.face);
        v.setVisibility(View.GONE);
        v = view.findViewById(R.id.tag);
        v.setVisibility(View.GONE);

        // The title shows the group name in new-publish mode and the category name otherwise.
        if (newPublishResource) {
            UIAction.setTitleText(this, StringUtils.nullToEmpty(groupName));
            catalogValueView = (TextView) catalogItem.findViewById(R.id.value);
            if ("23".equals(groupType)) {
                catalogItem.setVisibility(View.VISIBLE);
                catalogItem.setOnClickListener(this);
                UIAction.setKeyTextRes(catalogItem, R.string.course_group_add_column);
                catalogValueView.setText(R.string.course_group_add_column_hit);
            }
        } else {
            UIAction.setTitleText(this, StringUtils.nullToEmpty(categoryName));
        }
    }
}
