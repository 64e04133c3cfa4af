/*
 * Publishes a professional information message whose category must be chosen before sending. The
 * chosen category is saved per user, group and message type through UserPrefsCache. It is restored
 * when the activity is created and replaced when the category picker returns. buildMessage adds
 * the category id and name to the message the base class builds.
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
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 发布专业资讯
 */
@FragmentName("PublishProInformationFragment")
public class PublishProInformationFragment extends BaseContentFragment {

    // 分类
    private TextView categoryView;

    // 选择的分类
    private CategoryResp.Category category;

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.professional_information_empty_toast;
    }

    @Override
    protected int getHintRes() {
        return R.string.professional_information_hint;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_pro_information;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.publish_professional_information);
    }


    @Override
    protected boolean hasContent() {
        // A chosen category alone counts as content, even when the editor is empty.
        return category != null || super.hasContent();
    }

    @Override
    protected Message buildMessage(boolean validate) {
        // The category is required only when validating; without validation a message can be built
        // with no category fields.
        if (validate) {
            if (category == null) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast,
                        R.string.crm_client_info_v1p1_type));
                return null;
            }
        }

        Message message = super.buildMessage(validate);
        if (message == null) {
            return null;
        }

        if (category != null) {
            message.setCategoryId(category.getId());
            message.setCategoryName(category.getName());
        }
        return message;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the category last saved for this user, group and message type; if none was
        // saved, the row keeps its hint.
        CategoryResp.Category category = UserPrefsCache.loadCategory(getActivity(), getCurrentUserId(), groupNumber, getMessageType());
        if (category == null) {
            return;
        }
        this.category = category;
        categoryView.setText(StringUtils.nullToEmpty(this.category.getName()));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // 选择分类
            case 32768:
                // Missing data, empty text or JSON that does not parse returns early and keeps the
                // previous category.
                if (data == null) {
                    return;
                }
                String input = data.getStringExtra("text");
                if (StringUtils.isEmpty(input)) {
                    return;
                }
                CategoryResp.Category item = CategoryResp.Category.fromJson(input);
                if (item == null) {
                    return;
                }
                category = item;
                categoryView.setText(StringUtils.nullToEmpty(category.getName()));
                // 保存到缓存
                UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), groupNumber, getMessageType(), category);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.category_type_view: {  // 选择分类
                // The current id and name go to the picker, or null when nothing is chosen yet;
                // the result returns under request code 32768.
                String id = category != null ? String.valueOf(category.getId()) : null;
                String name = category != null ? category.getName() : null;
                startActivityForResult(NormalActivity.createSelectCategoryIntent(getActivity(), id, name, false, R.string.crm_client_info_v1p1_type, "82"), 32768);
                break;
            }
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View defaultView = view.findViewById(R.id.category_type_view);
        defaultView.setOnClickListener(this);
        UIAction.setKeyTextRes(defaultView, R.string.crm_client_info_v1p1_type);
        // Kept so the chosen category's name can be written into this row's value.
        categoryView = (TextView) defaultView.findViewById(R.id.value);
        UIAction.setValueHintRes(defaultView, R.string.hint_should);
    }
}
