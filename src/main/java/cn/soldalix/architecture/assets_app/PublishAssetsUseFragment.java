/*
 * Builds and sends an asset use form: the user picks a person who will use the asset, a cost-type
 * category from SelectAssetsTypeFragment and a numeric amount. The use person defaults to the
 * current user and can be replaced through the group member picker, while the category is held as
 * the parsed selectedCategory. buildMessage checks the three fields, lets the base class build the
 * message and adds one apply entry describing the use as the extension JSON.
 */
package cn.soldalix.architecture.assets_app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.AssetBorrowInfo;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GroupMembersIntents;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringBuilders;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 发表资产使用单
 */
@FragmentName("PublishAssetsUseFragment")
public class PublishAssetsUseFragment extends BaseContentFragment {
    private String categoryType;

    private TextView usePersonView;

    private TextView assetsTypeView;

    private EditText useNumView;

    /**
     * Set only by the category picker callback; buildMessage reads its id for the apply entry.
     */
    private CategoryResp.Category selectedCategory;

    /**
     * Starts as the current user in onActivityCreated and is replaced by the member picker result.
     */
    private String useUserId;

    /**
     * Computed from the current user and group and passed to the member picker intent.
     */
    private String groupName5;

    public static Intent newIntent(Context context, String type) {
        return NormalActivityIntents.createIntent(context, PublishAssetsUseFragment.class)
                .putExtra("category_type", type);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.assets_user_layout;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    @Override
    protected Message buildMessage(boolean sendNow) {
        String userName = usePersonView.getText().toString();
        String assetsType = assetsTypeView.getText().toString();
        String numStr = useNumView.getText().toString();
        // validateInput returning true means a field failed; the first failing field stops the
        // build and null is returned.
        if (validateInput(userName, 1, R.string.use_person)
                || validateInput(assetsType, 1, R.string.assets_type)
                || validateInput(numStr, 0, R.string.crm_contract_num)
                ) {
            return null;
        }

        Message message = super.buildMessage(sendNow);
        // Kind 3 marks use (the borrow form's kind 4 and the router's storage kind 1 are msgType too).
        message.setMsgType(String.valueOf(3));

        AssetBorrowInfo params = new AssetBorrowInfo();
        // Assigns the new list to params.applys and keeps a local reference to fill it.
        List<AssetBorrowInfo> applys = params.applys = new ArrayList<>();
        AssetBorrowInfo apply = new AssetBorrowInfo();
        apply.categoryId = selectedCategory.getId();
        // The amount field accepts only digits because onViewCreated sets a numeric input type.
        apply.applyAmount = Integer.parseInt(numStr);
        // The sender is always the current user, while userId below is the chosen use person.
        apply.fromUserId = getCurrentUserId();
        // Asset type "2" matches the cost option id used by the storage form and the "2" passed to
        // SelectAssetsTypeFragment.
        apply.asseType = "2";
        apply.groupId = groupNumber;
        apply.userId = useUserId;
        apply.type = "3";
        applys.add(apply);

        message.setExtension(GsonUtil.getGson().toJson(params));
        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        groupName5 = Utility.getMediaUrl(getActivity(), getCurrentUserId(), groupNumber);
        // Pre-fills the current user so the use person is valid without opening the picker.
        usePersonView.setText(UserInfo.getInstance().getUserName());
        useUserId = getCurrentUserId();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.use_person_item == id) {
            startActivityWithCallback(GroupMembersIntents.newGroupMembersIntent(getActivity(),
                    groupId, groupName5, groupName, false,
                    false, 22, null, null), 4108, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    String text = data.getStringExtra("text");
                    // A result with no text keeps the current use person.
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }

                    GroupRelationInfo info = GroupRelationInfo.fromJson(text);
                    usePersonView.setText(info.getName());
                    useUserId = info.getUserId();
                }
            });
        } else if (R.id.assets_type_layout == id) {
            // The picker is opened with the same type value "2" that buildMessage writes as
            // asseType.
            Intent intent = SelectAssetsTypeFragment.createIntent(getActivity(), "2");
            startActivityWithCallback(intent, 36866, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    String text = data.getStringExtra("text");
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }
                    selectedCategory = GsonUtil.getGson().fromJson(text, CategoryResp.Category.class);
                    StringBuilders.ChainStringBuilder builder = StringBuilders.newBuilder();
                    // The type field shows the category as parent name, a dash, then its own name.
                    builder.appendAll(new String[]{selectedCategory.getParentName(), "-", selectedCategory.getName()});
                    assetsTypeView.setText(builder.build());
                }
            });
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupId = GroupSessionFacade.getGroupId();
        groupType = GroupSessionFacade.getGroupType();
        groupName = GroupSessionFacade.getGroupName();
        groupNumber = GroupSessionFacade.getGroupNumber();
        messageType = "130501";
        // Read from the key that newIntent puts on the intent and used in the title.
        categoryType = bundle.getString("category_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, String.format(getString(R.string.add_option_fmt), categoryType));
        //使用人
        usePersonView = UIAction.bindRequiredValueItem(view, R.id.use_person_item, R.string.use_person, this, false);
        //类型
        assetsTypeView = UIAction.bindRequiredValueItem(view, R.id.assets_type_layout, R.string.assets_type, this, false);
        //数量
        useNumView = (EditText) UIAction.bindRequiredValueItem(view, R.id.use_num_item,
                R.string.crm_contract_num, this, false);
        useNumView.setInputType(InputType.TYPE_CLASS_NUMBER);
        textEditor.setHint(R.string.input_content_please);
    }
}
