/*
 * Shows the screen for adding members to a group: a DiectAddpersonGroup form for entering a person
 * directly, a DatePicker that fills in that person's birthday, and a list of entry rows that open
 * other ways of adding members. onCreate reads the group identity from the arguments.
 * onViewCreated binds the form, picker and row container. onActivityCreated then wires them
 * together and builds the rows, so it depends on both earlier steps having run. Tapping a row
 * opens a selection screen with request code 4107; an OK result from that screen closes this one
 * and passes its data on, while results 4101 and 4102 go to the form.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.DirectAddPerson;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AddPersonView;
import cn.soldalix.groups.ui.view.DiectAddpersonGroup;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.oem.GroupInvitationFragment;

import java.util.ArrayList;

@FragmentName("AddMembersFragment")
public class AddMembersFragment extends BaseFragment implements View.OnClickListener, DiectAddpersonGroup.GroupActionListener,PickerBase.PickerListener {
    /**
     * Stays null unless the arguments carry "filter_ids"; it is passed unchanged to both
     * other-group selection screens.
     */
    private ArrayList<String> filterIds; // 过滤的id

    private DiectAddpersonGroup addPersonGroup;

    private DatePicker datePicker;
    private String groupId;

    private String groupNumber;

    private String groupName;

    private LinearLayout contentLayout;

    private String groupType;

    @Override
    public void onSubmitted() {
        // Called by the form through GroupActionListener after submit(); this screen closes with
        // an empty Intent as its result.
        setResultAndFinish(new Intent());
    }

    protected View addEntryView(LayoutInflater inflater, int layoutResource, int iconResource, int textResource, String tag, boolean isTopMargin) {
        // Inflating against contentLayout without attaching gives the view
        // LinearLayout.LayoutParams, which is what makes the topMargin cast below valid.
        View view = inflater.inflate(layoutResource, contentLayout, false);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(iconResource);
        ((TextView) view.findViewById(R.id.text)).setText(textResource);
        // onClick reads this tag to tell the rows apart, and handles a row only if the inflated
        // root's id is add_members_entry_item.
        view.setTag(R.id.tag_obj, tag);
        contentLayout.addView(view);
        view.setOnClickListener(this);
        // Only the manager-only "members_apply" row passes true, which sets it apart from the rows
        // above it.
        if (isTopMargin) {
            ((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin = getResources().getDimensionPixelOffset(R.dimen.pref_item_margin_v);
        }

        return view;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_members_entry, container, false);
    }

    @Override
    public void onConfirm() {
        // The picker is hidden before the date is copied into the form. This is the second half of
        // the flow that onPersonSelected starts.
        datePicker.hide();
        addPersonGroup.setBirthDay(datePicker.getDate());
    }

    @Override
    public void onPersonSelected(AddPersonView person, int ty) {
        // Choosing a person always opens the date picker; the date comes back through
        // onConfirm.
        datePicker.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The keyboard stays hidden when the screen opens, and the window resizes rather than pans
        // when the keyboard appears.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The form gets the picker and this fragment, so addPersonGroup and datePicker must
        // already be bound in onViewCreated.
        addPersonGroup.setData(groupNumber, groupType, groupName, false, datePicker, this);
        addPersonGroup.setGroupActionListener(this);
        addPersonGroup.addContacts(null, true);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // 其他群组
        addEntryView(inflater, R.layout.add_members_entry_item, R.drawable.ic_add_members_from_other_groups,
                R.string.add_group_member_from_other_group, "other_groups", false);

        // 通讯录
        addEntryView(inflater, R.layout.add_members_entry_item, R.drawable.ic_main_right_menu_members_pressed,
                R.string.add_group_member_from_contacts, "contacts", false);

        // 微信
        View view = addEntryView(inflater, R.layout.add_members_entry_item, R.drawable.ico_share_social,
                R.string.add_members_entry_from_snx, "weixin", false);
        // The last row that every user sees is drawn without a bottom divider.
        UIAction.setBackgroundKeepPadding(view, R.drawable.bg_pref_item_divider_none);


        ContentQueries.GroupInfo2.findByGId(getActivity(),
                ClassTreeContract.GUris.gUri, groupId, getCurrentUserId());
        // 班级管理员可见
        if (ContentQueries.GroupMember.isManager(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId())) {
            // 成员申请
            view = addEntryView(inflater, R.layout.add_members_entry_item,
                    R.drawable.ico_direct_add, R.string.join_group_apply_title,
                    "members_apply", true);
            // The managers' row also drops the divider, because it becomes the last row when it is
            // shown.
            UIAction.setBackgroundKeepPadding(view, R.drawable.bg_pref_item_divider_none);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result can arrive after the fragment has been detached, when getActivity() and the
        // form can no longer be used.
        if (!isAdded()) {
            return;
        }

        // Only RESULT_OK results reach the switch; cancelled or failed results go straight to the
        // base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // These request codes belong to the form, so the form's own onActivityResult handles
            // them.
            case 4101:
            case 4102:
                if (addPersonGroup != null) {
                    addPersonGroup.onActivityResult(requestCode, resultCode, data);
                }
                break;
            // 4107 is the code onClick uses for every selection screen. Their result data becomes
            // this screen's result, and the screen closes.
            case 4107:
                setResultAndFinish(data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCancel() {
        datePicker.hide();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;

            case R.id.title_right_img_btn:
                // A successful submit comes back through onSubmitted, which closes the screen.
                addPersonGroup.submit();
                break;
            case R.id.add_members_entry_item: {
                Intent intent = null;
                // The tag was set by addEntryView; a tag that matches no branch leaves intent
                // null.
                String tag = (String) v.getTag(R.id.tag_obj);
                if ("direct_add".equals(tag)) {
                    // 直接添加
                    String groupNumber = this.groupNumber;
                    // Without a group number there is nothing to add to, so the tap does nothing.
                    if (groupNumber == null) {
                        return;
                    }

                    intent = DirectAddPerson.newIntent(getActivity(), groupNumber, groupName,groupType);
                } else if ("other_groups".equals(tag)) {
                    // 从其他群组选择
                    String groupNumber = this.groupNumber;
                    if (groupNumber == null) {
                        return;
                    }
                    // Education managers get EduSelectOtherFragment and everyone else gets
                    // SelectOtherGroupFragment; both receive the same filter ids.
                    if(UserPrefsCache.isEduManager(getActivity(), getCurrentUserId())){
                        intent = EduSelectOtherFragment.newIntent(getActivity(), groupNumber, groupName, filterIds);
                    }else {
                        intent = SelectOtherGroupFragment.newIntent(getActivity(), groupNumber, groupName, filterIds);
                    }
                } else if ("contacts".equals(tag)) {
                    // 从通讯录选择
                    String groupNumber = this.groupNumber;
                    if (groupNumber == null) {
                        return;
                    }
                    intent = NormalActivity.newContactsIntent(getActivity(), groupNumber, groupName, groupType);
                } else if ("weixin".equals(tag)) {
                    // The invitation screen is started without a request code, so it never closes
                    // this screen.
                    startActivity(GroupInvitationFragment.createIntent(getActivity(), groupNumber));
                    return;
                } else if ("members_apply".equals(tag)) {
                    // Member applications are also opened with startActivity, so returning from
                    // them leaves this screen open.
                    intent = NormalActivity.newMemberApplyIntent(getActivity(), groupId, groupNumber, groupName, groupType);
                    startActivity(intent);
                    return;
                }
                if (intent == null) {
                    return;
                }
                // The request code must stay 4107 to match the case in onActivityResult.
                startActivityForResult(intent, 4107);
            }
            break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required; if getArguments() returned null, the next line would throw a
        // NullPointerException.
        Bundle argument = getArguments();
        groupId = argument.getString("group_id");
        groupNumber = argument.getString("group_number");
        groupName = argument.getString("group_name");
        groupType = argument.getString("group_type");
        if (argument.containsKey("filter_ids")) {
            filterIds = argument.getStringArrayList("filter_ids");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.add_members_entry_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        // An absent group name shows an empty subtitle instead of null.
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        // The form, picker and container bound here are first used in onActivityCreated.
        addPersonGroup = (DiectAddpersonGroup) view.findViewById(R.id.add_person_group);

        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        contentLayout = (LinearLayout) view.findViewById(R.id.content);
    }
}
