/*
 * Builds a form for registering an asset loan and sends it as a message whose JSON body holds one
 * borrow record. onCreate copies the group session values and the category_type argument,
 * onViewCreated binds the four value rows and the inline date picker, and onActivityCreated sets
 * the current user as the default borrower. The borrower and asset-type rows open picker screens
 * whose results update the fields, while the return-date row shows the date picker, whose confirm
 * handler stores the date. buildMessage validates those fields and packs them into an
 * AssetBorrowInfo.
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
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.GroupMembersIntents;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringBuilders;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 登记借用
 */
@FragmentName("PublishAssetsBorrowFragment")
public class PublishAssetsBorrowFragment extends BaseContentFragment implements PickerBase.PickerListener {
    private TextView borrowPersonView;
    private TextView assetsTypeView;
    private EditText borrowNumView;
    private TextView planToReturnView;
    private String memberNames;
    /**
     * Starts as the current user's id and is replaced when a member is picked; it is written to
     * userId while fromUserId stays the current user.
     */
    private String borrowPersonId; //借用人id
    /**
     * The category_type extra, used only to build the title.
     */
    private String categoryType;
    private DatePicker datePicker;
    /**
     * Set only by onConfirm, so it stays null until a date is accepted, and buildMessage then
     * fails validation.
     */
    private Date returnDate; //预计归还时间
    /**
     * Set only by the asset-type picker result; buildMessage reads its id.
     */
    private CategoryResp.Category selectedCategory;

    public static Intent newIntent(Context context, String categoryType) {
        // The category name passed here ends up in the title through the add_option_fmt format
        // string.
        return NormalActivityIntents.createIntent(context, PublishAssetsBorrowFragment.class).putExtra("category_type", categoryType);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.assets_borrow_layout;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    public void onConfirm() {
        Date date = datePicker.getDate();
        // The picked date is compared with the current moment, so anything earlier than now is
        // rejected with a toast and the picker stays open for another choice.
        if (date.before(new Date())) {
            showShortToast(R.string.time_before_now_toast);
            return;
        }
        returnDate = date;
        planToReturnView.setText(TimeFormatUtil.formatDate(getActivity(), returnDate));
        datePicker.hide();
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        // Closes the date picker when the keyboard appears; the null check covers keyboard events
        // that come before onViewCreated has bound the picker.
        super.onKeyboardShown(keyboardHeight);
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Nullable
    @Override
    protected Message buildMessage(boolean saveToLast) {
        String borrowPerson = borrowPersonView.getText().toString();
        String assetsType = assetsTypeView.getText().toString();
        String borrowNum = borrowNumView.getText().toString();

        // validateInput returning true means that field failed. Because || short-circuits, the
        // checks run in the order borrower, type, amount, return date, and the first failure stops
        // the rest and yields no message.
        if ((validateInput(borrowPerson, 1, R.string.borrow_person)) ||
                (validateInput(assetsType, 1, R.string.assets_type)) ||
                (validateInput(borrowNum, 0, R.string.crm_contract_num)) ||
                (validateInput(returnDate, 1, R.string.plan_to_return))) {
            return null;
        } else {
            Message message = super.buildMessage(saveToLast);
            message.setMsgType("4");
            AssetBorrowInfo assetBorrowInfo = new AssetBorrowInfo();
            // The outer AssetBorrowInfo serves only as a wrapper; its applys list holds the single
            // record built below, and only the wrapper is serialized.
            List<AssetBorrowInfo> applys = assetBorrowInfo.applys = new ArrayList<>();
            AssetBorrowInfo info = new AssetBorrowInfo();
            info.categoryId = selectedCategory.getId();
            try {
                // Text the keyboard allows but that does not fit an int, such as "99999999999",
                // throws NumberFormatException and falls back to an amount of 1.
                info.applyAmount = Integer.parseInt(borrowNum);
            } catch (NumberFormatException e) {
                info.applyAmount = 1;
            }
            info.fromUserId = getCurrentUserId();
            info.asseType = "1";
            info.groupId = groupNumber;
            // Stored as a GMT date-time string produced by TimeFormatUtil from the confirmed date.
            info.predictGiveBackTime = TimeFormatUtil.formatGmtDateTime(getActivity(), returnDate);
            info.userId = borrowPersonId;
            info.type = "4";
            applys.add(info);
            // The whole wrapper, including the applys list, becomes the message's JSON body.
            message.setMsgJson(GsonUtil.getGson().toJson(assetBorrowInfo));
            return message;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Computed once here and passed as the title argument to the member picker opened from the
        // borrower row.
        memberNames = Utility.getMediaTitle(getActivity(), getCurrentUserId(), groupNumber);

        // The form opens with the current user as borrower; picking a member replaces both the
        // shown name and borrowPersonId.
        borrowPersonView.setText(UserInfo.getInstance().getUserName());
        borrowPersonId = getCurrentUserId();
    }

    @Override
    public void onCancel() {
        datePicker.hide();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = null;
        // The two picker branches set intent, request code and callback for the single start call
        // at the end; the date and fallback branches return before it.
        int requestCode = -1;
        BaseFragment.ResultCallback callback = null;
        if (R.id.borrow_person_item == id) {
            intent = GroupMembersIntents.newGroupMembersIntent(getActivity(), groupId, memberNames, groupName, false, false, 22,
                    null, null);
            requestCode = 4108;
            callback = new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    String text = data.getStringExtra("text");
                    // An empty result leaves the current borrower unchanged.
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }
                    // The returned text is a GroupRelationInfo in JSON, from which only the name
                    // and user id are taken.
                    GroupRelationInfo relation = GroupRelationInfo.fromJson(text);
                    borrowPersonView.setText(relation.getName());
                    borrowPersonId = relation.getUserId();
                }
            };
        } else if (R.id.assets_type_layout == id) {
            intent = SelectAssetsTypeFragment.createIntent(getActivity(), "1");
            requestCode = 36866;
            callback = new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    String text = data.getStringExtra("text");
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }
                    // The picker returns the chosen category as JSON; it is kept whole so
                    // buildMessage can use its id.
                    selectedCategory = GsonUtil.getGson().fromJson(text, CategoryResp.Category.class);
                    // Displayed as parent name, "-" and name; a parent Furniture with category
                    // Chair shows Furniture-Chair.
                    assetsTypeView.setText(StringBuilders.newBuilder()
                            .appendAll(new String[]{selectedCategory.getParentName(), "-", selectedCategory.getName()}).build());
                }
            };
        } else if (R.id.plan_to_return_item == id) {
            // Tapping the row only ever opens the picker; it is closed through confirm, cancel or
            // the keyboard.
            if (!datePicker.isPickerShown()) {
                datePicker.show();
            }
            return;
        } else {
            super.onClick(v);
            return;
        }
        startActivityWithCallback(intent, requestCode, callback);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Group fields come from the current session rather than from arguments; groupNumber goes
        // into the borrow record and groupId and groupName go to the member picker.
        groupId = GroupSessionFacade.getGroupId();
        groupType = GroupSessionFacade.getGroupType();
        groupName = GroupSessionFacade.getGroupName();
        groupNumber = GroupSessionFacade.getGroupNumber();
        messageType = "130501";
        categoryType = args.getString("category_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, String.format(getString(R.string.add_option_fmt), categoryType));

        borrowPersonView = UIAction.bindRequiredValueItem(view, R.id.borrow_person_item, R.string.borrow_person, this, false);
        assetsTypeView = UIAction.bindRequiredValueItem(view, R.id.assets_type_layout, R.string.assets_type, this, false);
        borrowNumView = (EditText) UIAction.bindRequiredValueItem(view, R.id.borrow_num_item, R.string.crm_contract_num, this, false);
        // Restricts the keyboard to digits; the length is not limited, which is why buildMessage
        // keeps a fallback amount.
        borrowNumView.setInputType(InputType.TYPE_CLASS_NUMBER);
        planToReturnView = UIAction.bindRequiredValueItem(view, R.id.plan_to_return_item, R.string.plan_to_return, this, false);

        // The picker starts at the current time and hidden, so a fresh form has no return date
        // until the user confirms one.
        datePicker = (DatePicker) view.findViewById(R.id.picker);
        datePicker.setPickerEventListener(this);
        datePicker.setDate(new Date());
        datePicker.hide();
        textEditor.setHint(R.string.input_content_please);
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }
}
