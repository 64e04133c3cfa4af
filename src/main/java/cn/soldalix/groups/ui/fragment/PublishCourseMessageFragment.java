/*
 * Course message composer built on BaseContentFragment that ties each message to a chapter or
 * column category. onCreate reads optional arguments, and onViewCreated shows the category row
 * only for group type "23" or for message types matching "1029" or "1012". onActivityCreated fills
 * the category from the arguments, the chapter JSON or the value UserPrefsCache stored for this
 * user, group and message type, and opens the picker for chapter types when nothing is cached.
 * Picker results come back under request code 402, are cached and update the row; an aborted pick
 * with no earlier category closes the screen. doSend attaches the category and saves the message
 * locally, then sends it at once or hands it to SendMessageProcess when it has media.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SendMessageProcess;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("PublishCourseMessageFragment")
public class PublishCourseMessageFragment extends BaseContentFragment {

    /**
     * Group type string from the arguments; "23" switches on the column picker and makes a
     * category mandatory when sending.
     */
    private String groupType;
    /**
     * Message type code from the arguments; throughout, it is matched with String.contains against
     * fixed codes.
     */
    private String messageType;
    /**
     * Category JSON passed in for message types outside "1029" and "1012"; onActivityCreated
     * parses it.
     */
    private String chapterInfoText;
    private TextView categoryView;
    /**
     * Id of the chosen category as a string, empty when that category has no id; for group type
     * "23", doSend parses it as a long.
     */
    private String categoryId;
    private String categoryName;
    /**
     * Category last accepted; while it is null, an aborted or empty picker result closes the
     * screen.
     */
    private CategoryResp.Category selectedCategory;

    /**
     * Plan entry queried by message type in onCreate; when it has a name, that name goes into the
     * title.
     */
    private ContentQueries.AppEntry planInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Each key is optional, and a missing key leaves its field null.
        if (args.containsKey("category_id")) {
            categoryId = args.getString("category_id");
        }
        if (args.containsKey("category_name")) {
            categoryName = args.getString("category_name");
        }
        if (args.containsKey("group_type")) {
            groupType = args.getString("group_type");
        }
        if (args.containsKey("message_type")) {
            messageType = args.getString("message_type");
        }
        if (args.containsKey("chapter_info_text")) {
            chapterInfoText = args.getString("chapter_info_text");
        }
        planInfo = ContentQueries.AppEntry.queryByType(getActivity(), getCurrentUserId(), getMessageType());
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_course_message;
    }

    @Override
    protected String getTitle() {
        if (planInfo == null || StringUtils.isEmpty(planInfo.getName())) {
            return super.getTitle();
        } else {
            return getString(R.string.publish_week_plan_title_fmt, planInfo.getName());
        }
    }

    @Override
    protected boolean hasContent() {
        // A chosen category counts as content even when the base class finds none.
        return !StringUtils.isEmpty(categoryId) || super.hasContent();
    }

    @Override
    protected int getHintRes() {
        if (!StringUtils.isEmpty(messageType)) {
            // These are substring tests, not equality: a type that equals a code or is contained
            // in it matches, so "115" matches "1156" and picks the video hint.
            if ("1156".contains(messageType) || "1012".contains(messageType)) {
                return R.string.publish_resource_video_hint;
            }
            if ("1043".contains(messageType)) {
                return R.string.publish_resource_course_teach_design_hint;
            }
            if ("1151".contains(messageType) || "1029".contains(messageType)) {
                return R.string.publish_resource_course_ware_hint;
            }
        }
        return R.string.publish_message_text_hint;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        // Uses the same type-to-resource mapping as getHintRes, giving the toast shown for empty
        // content.
        if (!StringUtils.isEmpty(messageType)) {
            if ("1156".contains(messageType) || "1012".contains(messageType)) {
                return R.string.publish_resource_video_toast;
            }
            if ("1043".contains(messageType)) {
                return R.string.publish_resource_course_teach_design_toast;
            }
            if ("1151".contains(messageType) || "1029".contains(messageType)) {
                return R.string.publish_resource_course_ware_toast;
            }
        }
        return R.string.publish_message_err_empty_content;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View catalog = view.findViewById(R.id.catalog_item);
        // The catalog row is hidden; the chapter row below carries the category instead.
        catalog.setVisibility(View.GONE);
        UIAction.setKeyTextRes(catalog, R.string.course_group_add_column);

        View chapterItem = view.findViewById(R.id.chapter_item);
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.face).setVisibility(View.GONE);
        view.findViewById(R.id.tag).setVisibility(View.GONE);
        // Only this branch assigns categoryView, so it stays null whenever the chapter row is
        // hidden.
        if ("23".equals(groupType) || "1029".contains(messageType) || "1012".contains(messageType)) {
            chapterItem.setOnClickListener(this);
            categoryView = (TextView) chapterItem.findViewById(R.id.value);
            UIAction.setKeyTextRes(chapterItem, R.string.course_group_add_column);
			UIAction.setValueHintRes(chapterItem, R.string.course_group_add_column_hit);
            if (!StringUtils.isEmpty(categoryName)) {
                // A category name passed in the arguments is shown right away.
                categoryView.setText(categoryName);
            }
        } else {
            chapterItem.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.chapter_item) {
            // The chapter row opens the category picker; any other click goes to the base class.
            clearGridDeleteMode();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Chapter types with no category in the arguments fall back to the cached pick; when none
        // is cached the picker opens at once, and cancelling it then closes the screen through
        // onActivityResult.
        if ("1029".contains(messageType) || "1012".contains(messageType)) {
            if (StringUtils.isEmpty(categoryId) && StringUtils.isEmpty(categoryName)) {
                CategoryResp.Category category = UserPrefsCache.loadCategory(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType());

                if (category != null) {
                    selectedCategory = category;
                    categoryId = category.getId() != null ? String.valueOf(selectedCategory.getId()) : "";
                    categoryName = category.getName();
                    categoryView.setText(StringUtils.nullToEmpty(categoryName));
                } else {
                    clearGridDeleteMode();
                }
            }

        } else if (!StringUtils.isEmpty(chapterInfoText)) {
            // Other types with chapter JSON in the arguments take the category from it;
            // categoryView is checked because the row may be hidden.
            CategoryResp.Category category = CategoryResp.Category.fromJson(chapterInfoText);
            if (category != null) {
                if (!StringUtils.isEmpty(String.valueOf(category.getId()))) {
                    selectedCategory = category;
                    categoryId = selectedCategory.getId() != null ? String.valueOf(selectedCategory.getId()) : "";
                }
                categoryName = selectedCategory.getName();
                if (categoryView != null) {
                    categoryView.setText(StringUtils.nullToEmpty(categoryName));
                }
            }

        } else {
            // Otherwise only group type "23" uses the cached category; without one, the fields
            // stay empty and doSend refuses to send.
            CategoryResp.Category category = UserPrefsCache.loadCategory(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType());

            if (!StringUtils.isEmpty(groupType) && "23".equals(groupType)) {
                if (category == null) {
                    return;
                }
                selectedCategory = category;
                categoryId = category.getId() != null ? String.valueOf(selectedCategory.getId()) : "";
                categoryName = category.getName();
                categoryView.setText(StringUtils.nullToEmpty(categoryName));
            }
        }
    }


    // Opens the chapter or column picker depending on the message and group type
    private void clearGridDeleteMode() {
        // Chapter types get the chapter picker with the group details, and group type "23" gets
        // the column picker with the group type passed along. Both use request code 402, and any
        // other combination opens nothing.
        if ("1029".contains(messageType) || "1012".contains(messageType)) {
            Intent intent = NormalActivity.getSelectChapterIntent(getActivity(), getTitle(),getGroupId(), getGroupNumber(),
                    getGroupName(), getGroupType(), getMessageType());
            startActivityForResult(intent, 402);
        } else if (!StringUtils.isEmpty(groupType) && "23".equals(groupType)) {
            Intent intent = NormalActivity.getSelectColumnIntent(getActivity(), groupNumber, groupName, "", messageType, "", "");
            intent.putExtra("group_type", groupType);
            startActivityForResult(intent, 402);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode != 402) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                // An OK result without usable data keeps any earlier category but closes the
                // screen when none was ever chosen; empty or unparsable text below is handled the
                // same way.
                if (data == null) {
                    if (selectedCategory == null) {
                        finishCurrent();
                    }
                    return;
                }
                String category = data.getStringExtra("text");
                if (StringUtils.isEmpty(category)) {
                    if (selectedCategory == null) {
                        finishCurrent();
                    }
                    return;
                }
                CategoryResp.Category categorySet = CategoryResp.Category.fromJson(category);
                if (categorySet == null) {
                    if (selectedCategory == null) {
                        finishCurrent();
                    }
                    return;
                }
                // Caching by user, group number and message type lets onActivityCreated preselect
                // this category next time.
                UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), categorySet);

                selectedCategory = categorySet;
                // A category without an id yields an empty categoryId, which doSend treats as not
                // chosen for group type "23".
                categoryId = selectedCategory.getId() == null ? "" : String.valueOf(selectedCategory.getId());
                categoryName = selectedCategory.getName();
                categoryView.setText(StringUtils.nullToEmpty(categoryName));
            }
        } else {
            // A cancelled pick also goes to the base class, and it closes the screen when no
            // category exists yet.
            if (requestCode == 402) {
                super.onActivityResult(requestCode, resultCode, data);
                if (selectedCategory == null) {
                    finishCurrent();
                }
            }
        }
    }

    @Override
    protected void doSend() {
        // Guards against double submission; the flag is set only after the message is saved
        // locally.
        if (isSubmitted()) {
            return;
        }
        // Group type "23" needs a category before anything is built.
        if ("23".equals(groupType) && StringUtils.isEmpty(categoryId)) {
            showShortToast(R.string.course_group_add_column_hit);
            return;
        }
        // When buildMessage returns null, sending stops here.
        Message msg = buildMessage(true);
        if (msg == null) {
            return;
        }
        hideKeyboard();
        // Other groups carry the category name as the message title; group "23" sends the id and
        // name as category fields instead, with the id parsed as a long from the non-empty string
        // checked above.
        if (!"23".equals(groupType)) {
            msg.setTitle(categoryName);
        }
        if ("23".equals(groupType)) {
            msg.setCategoryId(Long.parseLong(categoryId));
            msg.setCategoryName(categoryName);
        }
        msg.setGroupId(getGroupNumber());
        Utility.fillSenderInfo(msg);
        fillMessageInfo(msg);
        MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
        String userId = getCurrentUserId();
        // The message is saved for this user first; if saving yields no record, the screen stays
        // unsubmitted and open.
        ContentQueries.ContentRecord record = manager.saveMessage(msg, userId);
        if (record != null) {
            setSubmitted(true);
            // Text-only messages go through sendLocalMessage; messages with media are sent
            // asynchronously by their saved message id and group alias.
            if (msg.getMedias() == null || msg.getMedias().isEmpty()) {
                sendLocalMessage(manager, msg, userId);
            } else {
                SendMessageProcess.getInstance(
                        getActivity()).sendMessageAsync(
                        record.getMsgId(), msg.getGroupIdAlias(), userId);
            }
            finishSend();
        }
    }
}
