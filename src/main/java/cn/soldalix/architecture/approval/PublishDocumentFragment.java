/*
 * Publishes a document message that needs approval, using a form for title, document number,
 * category, approvers and viewers on top of the base content editor. When the activity is created,
 * it requests the document categories, and the 9734 reply fills the list that the category picker
 * is built from. Choosing a category may preset the approvers. The approver and viewer items each
 * open a picker and store the JSON list it returns. buildMessage checks the required fields in
 * order, then adds the document fields, the viewers as JSON and one "to" entry per approver to the
 * message the base class builds.
 */
package cn.soldalix.architecture.approval;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ApprovalLogic;
import cn.soldalix.groups.logic.transport.data.ApprovalListResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GroupMembersIntents;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("PublishDocumentFragment")
public class PublishDocumentFragment extends BaseContentFragment {

    private EditText titleInput;
    private EditText numberInput;
    private TextView typeView;
    private TextView personView;
    /**
     * Null until the 9734 reply arrives; until then a tap on the category item does nothing.
     */
    private List<ApprovalListResp.ApprovalItem> categories;
    /**
     * Set only from the category picker, together with categoryId. The approver item will not open
     * until it is set.
     */
    private ApprovalListResp.ApprovalItem selectedCategory;
    private Long categoryId;
    private ParameterEntity parameterEntity;
    /**
     * Built on first open from the categories known at that time, then reused.
     */
    private OptionPicker typePicker;
    /**
     * Holds either the chosen category's preset users or the approver picker's result. At least
     * one is needed to publish.
     */
    private List<GroupRelationInfo> approvers;
    private TextView viewPermissionView;
    /**
     * Optional. When not empty, it is sent as JSON in msgJson.
     */
    private List<GroupRelationInfo> viewers;

    @Override
    protected int getLayoutRes() {
        return R.layout.document_layout;
    }

    @Override
    protected int getTitleRes() {
        return R.string.document_title;
    }

    @Override
    protected int getHintRes() {
        return R.string.document_hint;
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    @Override
    protected boolean shouldShowVisualRange() {
        // The visual range is turned off here, and onViewCreated also hides it in the message bar.
        return false;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    public void onResponse(Response response) {
        Object data = response.getData();
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // A 9734 reply carries the document categories in items.
            case 9734:
                ApprovalListResp resp = (ApprovalListResp) data;
                categories = resp.items;
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    protected boolean hasContent() {
        // Reports content when the base editor has any, or when any form field has text, including
        // the names shown for approvers, viewers and category.
        return super.hasContent() || !StringUtils.isEmpty(titleInput.getText().toString()) || !StringUtils.isEmpty(UIAction.getTrimmedText(numberInput))
                || !StringUtils.isEmpty(personView.getText().toString()) || !StringUtils.isEmpty(viewPermissionView.getText().toString()) || !StringUtils.isEmpty(typeView.getText().toString());
    }

    @Override
    protected Message buildMessage(boolean checkContent) {
        // The checks run in this order: title, category, number, approvers. The first missing
        // field shows its toast and the method returns null.
        String title = UIAction.getTrimmedText(titleInput);
        if (StringUtils.isEmpty(title)) {
            showShortToast(R.string.input_title_hint);
            return null;
        }
        // The category is judged by the text shown, and only the picker sets that text, together
        // with categoryId.
        String category = UIAction.getTrimmedText(typeView);
        if (StringUtils.isEmpty(category)) {
            showShortToast(R.string.please_select_categoy);
            return null;
        }
        String number = UIAction.getTrimmedText(numberInput);
        if (StringUtils.isEmpty(number)) {
            showShortToast(getStringWithArg(R.string.please_input_fmt,R.string.document_number));
            return null;
        }
        if (Utility.isEmpty(approvers)) {
            showShortToast(R.string.crm_exchange_hint_selcet_audit);
            return null;
        }
        // The base class builds the message only after the document fields pass, and a null from
        // it is passed on.
        Message message = super.buildMessage(checkContent);
        if (message == null) {
            return null;
        }
        // The document number is stored as the extension type, and the message type is fixed to 1.
        message.setExtensionType(number);
        message.setTitle(title);
        message.setMsgType("1");
        message.setCategoryId(categoryId);
        if (Utility.isNotEmpty(viewers)) {
            message.setMsgJson(GsonUtil.getGson().toJson(viewers));
        }
        // Each approver becomes a "to" entry with status 1, with sort set to its stage. User ids
        // must be numeric, because Long.parseLong throws NumberFormatException otherwise.
        List<PraiseInfo> toUsers = new ArrayList<>();
        for (GroupRelationInfo relationInfo : approvers) {
            PraiseInfo info = new PraiseInfo();
            info.setName(relationInfo.getName());
            info.setType("to");
            info.setAvatar(relationInfo.getAvatar());
            info.setStatus("1");
            info.setUserId(Long.parseLong(relationInfo.getUserId()));
            info.setUserType(relationInfo.getUserType());
            info.sort = relationInfo.approveOrder;
            toUsers.add(info);
        }
        message.setToUsers(toUsers);
        return message;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The category request sends the user id, a title from Utility.getMediaTitle for this user
        // and group, and the group number.
        ApprovalLogic logic = new ApprovalLogic(getActivity().getApplicationContext());
        String name = Utility.getMediaTitle(getActivity(), getCurrentUserId(), groupNumber);
        ensureHandler();
        logic.getDocumentType(getCurrentUserId(), name, groupNumber, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.approval_type_view:
                // Before the category reply arrives, or when there are no categories, the tap is
                // ignored.
                if (Utility.isEmpty(categories)) {
                    return;
                }
                clearGridDeleteMode();
                break;
            case R.id.approval_person_view://--------指定审批人
                if (selectedCategory == null) {
                    showShortToast(getString(R.string.please_select_categoy));
                    return;
                }
                if (parameterEntity == null) {
                    parameterEntity = ParameterEntity.builder().groupId(groupId).groupName(groupName).groupNumber(groupNumber).build();
                }
                Intent intent = AbsSelectApprovalPerFragment.newIntent(getActivity(),
                        parameterEntity, approvers != null ? GsonUtil.getGson().toJson(approvers) : null, SelectDocumentApprovalPerFragment.class);
                startActivityWithCallback(intent, 1, new BaseFragment.ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        String json = data.getStringExtra("text");
                        // An empty result clears the approvers. A result that parses to nothing
                        // leaves an empty list and a blank item.
                        if (StringUtils.isEmpty(json)) {
                            approvers = null;
                            personView.setText("");
                        } else {
                            approvers = Utility.parseArrayList(json, GroupRelationInfo.class);
                            if (Utility.isEmpty(approvers)) {
                                personView.setText("");
                            } else {
                                Utility.setGroupNames(getActivity(), personView,
                                        approvers, R.string.group_info_count_fmt);
                            }
                        }
                    }
                });
                break;
            case R.id.approval_able_view_item://-------------可查看人---------------------
                ArrayList<String> ids = null;
                if (Utility.isNotEmpty(viewers)) {
                    ids = GroupRelationInfo.getUserIds(viewers);
                }
                // The current viewers are passed by id so the picker shows them as already
                // selected.
                intent = GroupMembersIntents.newGroupMembersIntent(getActivity(),
                        groupId, groupNumber, groupName, true, false,
                        6, ids, null);
                // allowEmpty lets the picker return with no one selected, which clears the viewers
                // in the callback.
                intent.putExtra("allowEmpty", true);
                startActivityWithCallback(intent, 2,
                        new BaseFragment.ResultCallback() {
                            @Override
                            public void onResult(int requestCode, int resultCode, Intent data) {
                                String json = data.getStringExtra("text");
                                if (StringUtils.isEmpty(json)) {
                                    viewers = null;
                                    viewPermissionView.setText("");
                                } else {
                                    viewers = Utility.parseArrayList(json, GroupRelationInfo.class);
                                    if (Utility.isEmpty(viewers)) {
                                        viewPermissionView.setText("");
                                    } else {
                                        Utility.setGroupNames(getActivity(), viewPermissionView,
                                                viewers, R.string.group_info_count_fmt);
                                    }
                                }

                            }
                        });
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * On the first call, builds the category picker with options indexed 0, 1, ... in category
     * order, each carrying its category as data. On every call, it shows the picker.
     */
    private void clearGridDeleteMode() {
        if (typePicker == null){
            typePicker = new OptionPicker(getActivity());
            int i = 0;
            for (ApprovalListResp.ApprovalItem item : categories) {
                typePicker.addOption(i++, item.name, item);
            }
            typePicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem selectedOption) {
                    typeView.setText(selectedOption.getText());
                    selectedCategory = (ApprovalListResp.ApprovalItem) selectedOption.getData();
                    categoryId = selectedCategory.id;
                    List<GroupRelationInfo> relationInfos = selectedCategory.users;
                    if (Utility.isNotEmpty(relationInfos)) {
                        approvers = relationInfos;
                        Utility.setGroupNames(getActivity(), personView,
                                approvers, R.string.group_info_count_fmt);
                    }
                }
            });
        }
        typePicker.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // If the picker was built, it is dismissed, so it is not left showing once the view is
        // gone.
        if (typePicker != null)
            typePicker.dismiss();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the visual range control, in line with shouldShowVisualRange returning false.
        messageBar.setVisualRangeVisibility(View.GONE);
        // Binds the five form items, and the three value items send their taps to onClick.
        titleInput = (EditText) UIAction.bindRequiredItem(view, R.id.document_titie, R.string.questionnaire_title, false);
        numberInput = (EditText) UIAction.bindRequiredItem(view, R.id.document_number, R.string.document_number, false);
        typeView = UIAction.bindRequiredValueItem(view, R.id.approval_type_view, R.string.create_course_sort, this, false);
        personView = UIAction.bindRequiredValueItem(view, R.id.approval_person_view, R.string.crm_audit, this, false);
        viewPermissionView = UIAction.bindRequiredValueItem(view, R.id.approval_able_view_item, R.string.able_to_view, this, true);
    }
}
