/*
 * Task publishing form built on TemplateFragment. It adds a visibility category picked on a
 * separate screen (request code 102) and remembered per user, group and category type in
 * UserPrefsCache, plus an SMS-sync checkbox that is shown only when an app entry "1327" exists for
 * the user. initViews finds the views in onViewCreated, and loadCategory then fills them in
 * onActivityCreated, so that order must hold. buildMessage adds the category value, an Appraise
 * extension and sender details to the base message.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.Utils;
import cn.soldalix.groups.utils.ViewUtil;

/**
 * 发布任务
 */
@FragmentName("PublishTaskFragment")
public class PublishTaskFragment extends TemplateFragment {

    /**
     * Null means no saved or picked category; the row then shows the "all" label.
     */
    private CategoryResp.Category category;

    private View visualView;
    private TextView visualValueView;
    private View syncSmsItem;
    private CheckBox syncSmsCheckBox;

    /**
     * These view references must be set before loadCategory runs, since it writes to
     * visualValueView and syncSmsItem.
     */
    private void initViews(View view) {
        visualView = view.findViewById(R.id.visual_view);
        visualView.setOnClickListener(this);
        visualValueView = (TextView) view.findViewById(R.id.visual_value);

        TextView tip = (TextView) view.findViewById(R.id.visual_tip);
        tip.setText(R.string.task_view_home_work_permission);

        syncSmsItem = view.findViewById(R.id.sync_sms_item);
        // The checkbox starts unchecked on every open; its state is not restored.
        syncSmsCheckBox = UIAction.setCheckBoxItem(view, R.id.sync_sms_item, R.string.sync_sms_mes, false);
    }

    private String getCategoryType() {
        // Fixed category type used both as the cache key part and as the picker's type, so saved
        // and picked categories match.
        return "104";
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_action_task;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_task_title;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.publish_task_content_toast;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_task_content_hint;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are used without a null check, so the fragment must be created with a
        // Bundle.
        Bundle arg = getArguments();

        if (arg.containsKey("message_type")) {
            arg.getString("message_type");
        }

        if (arg.containsKey("message_type")) {
            arg.getString("group_name");
        }

        if (arg.containsKey("group_type")) {
            arg.getString("group_type");
        }

        if (arg.containsKey("group_number")) {
            arg.getString("group_number");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadCategory();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Cancelled results or results without data are handed to the base class.
        if (Activity.RESULT_OK != resultCode || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Activity activity = getActivity();
        String text;
        switch (requestCode) {
            case 102: {
                text = data.getStringExtra("text");
                // Empty or unparseable picker results return early and keep the current category.
                if (Utils.isEmpty(text)) {
                    return;
                }

                CategoryResp.Category category = CategoryResp.Category.fromJson(text);
                if (category == null) {
                    return;
                }

                visualValueView.setText(Utils.nullToEmpty(category.getName()));

                this.category = category;
                // Saving here lets loadCategory restore the same choice the next time the form
                // opens for this group.
                UserPrefsCache.saveCategory(activity, getCurrentUserId(), getGroupNumber(),
                        getCategoryType(), category);
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.visual_view) {
            // The current choice, if any, is passed so the picker can show it; both stay null when
            // nothing is chosen.
            String categoryId = null;
            String categoryName = null;
            if (category != null) {
                categoryId = String.valueOf(category.getId());
                categoryName = category.getName();
            }
            Intent intent = NormalActivity.createCategorySelectIntent(getActivity(), categoryId, getGroupNumber(), categoryName,
                    getCategoryType(), getMessageType());
            intent.putExtra("title", getString(R.string.task_view_home_work_permission));
            startActivityForResult(intent, 102);
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected Message buildMessage(boolean validate) {
        Message message = super.buildMessage(validate);
        if (message == null) {
            return null;
        }

        // A category whose value is empty is ignored, so the message keeps whatever the base set.
        if (category != null && !Utils.isEmpty(category.getValue())) {
            message.setCategory(category.getValue());
        }

        // An Appraise is always built; syncSms is only set to "1" when the row is visible and
        // checked, so a hidden checkbox never turns on SMS sync.
        Message.Appraise appraise = new Message.Appraise();
        if (ViewUtil.isVisible(syncSmsItem) && syncSmsCheckBox.isChecked()) {
            appraise.syncSms = "1";
        }
        String appraiseString = appraise.toJsonString();
        // The extension is only set when the JSON text is non-empty.
        if (!Utils.isEmpty(appraiseString)) {
            message.setExtension(appraiseString);
        }

        // An empty parentId is skipped rather than overwriting the base message's value.
        if (!Utils.isEmpty(parentId)) {
            message.setParentId(parentId);
        }
        Utility.fillSenderInfo(message);
        fillMessageInfo(message);
        return message;
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    @Override
    protected void submitMessage(@NonNull Message message) {
    }

    private void loadCategory() {
        // Restores the category last saved for this user, group and type; without one, the "all"
        // label is shown.
        category = UserPrefsCache.loadCategory(getActivity(), getCurrentUserId(),
                getGroupNumber(), getCategoryType());
        if (category != null) {
            String name = category.getName();
            visualValueView.setText(Utils.nullToEmpty(name));
        } else {
            visualValueView.setText(R.string.view_task_all);
        }

        // The SMS-sync row is shown only when an app entry "1327" exists for the user, and hidden
        // otherwise.
        ContentQueries.AppEntry appEntry = ContentQueries.AppEntry.query(getActivity(), getCurrentUserId(), "1327");
        if (appEntry != null) {
            ViewUtil.setVisibleIfHidden(syncSmsItem);
        } else {
            ViewUtil.hideIfVisible(syncSmsItem);
        }
    }
}
