/*
 * Adds a parent account linked to one student of a class group. onCreate takes the group number
 * and contact id from the arguments. onActivityCreated then reads the group and the student member
 * through local content queries, closing the screen if either is absent. It also asks the server
 * for identity categories and shows the student's name, sex and birthday. Tapping the identity row
 * opens an option picker built from the cached categories, and the confirm button sends one
 * UserInfo2 through ClassGroupLogic.addPersons. handleResponse caches categories from the 1280
 * reply and, on a successful 2057 reply, broadcasts a change and finishes with a result.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.Date;

@FragmentName("AddParentFragment")
public class AddParentFragment extends BaseFragment implements View.OnClickListener {

    private String groupNumber;
    private String title;

    private TextView studentNameView;
    private TextView sexView;
    private TextView birthdayView;
    private LinearLayout identityLayout;
    private TextView identityView;
    private EditText mobileNumView;

    private String contactId;

    /**
     * Identity options from the last non-empty category reply; null until one arrives, and
     * finishActivity requests them again while this is null or empty.
     */
    private ArrayList<CategoryResp.Category> categories;

    /**
     * Built once on first use from categories and then reused; dismissed in onDestroyView.
     */
    private OptionPicker categoryPicker;

    private ContentQueries.GroupMember contactRecord;
    private ContentQueries.GroupInfo2 parentRecord;

    /**
     * The extra keys are the same ones onCreate reads from its arguments, so both must be changed
     * together.
     */
    public static Intent newIntent(Context context, String classGroupNumber, String contactId) {
        Intent intent = NormalActivity.createIntent(context, AddParentFragment.class);
        intent.putExtra("group_number", classGroupNumber);
        intent.putExtra("contact_id", contactId);
        return intent;
    }

    /**
     * Needs loadRecord to have set title and contactRecord first.
     */
    private void fillInfo() {
        UIAction.setTitleText(this, title);

        studentNameView.setText(contactRecord.getName());
        // Any sex value other than the one equal to Constants.OrderState.FIRST shows the woman
        // label.
        sexView.setText(getActivity().getString(contactRecord.getSex() == Constants.OrderState.FIRST.intValue() ? R.string.sex_man : R.string.sex_woman));

        String time = contactRecord.getBirthday();
        // If the stored birthday cannot be parsed, the view keeps its layout text rather than
        // being cleared.
        Date date = TimeFormatUtil.parseDate(getActivity(), time);
        if (null != date) {
            String id = TimeFormatUtil.formatDate(getActivity(), date);
            birthdayView.setText(StringUtils.nullToEmpty(id));
        }
    }

    /**
     * Both lookups use the current user id. A missing group returns before the member query, which
     * leaves contactRecord null so onActivityCreated stops.
     */
    private void loadRecord() {
        String id = getCurrentUserId();
        parentRecord = ContentQueries.GroupInfo2.queryGroup(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, id);
        if (parentRecord == null) {
            finishCurrent();
            return;
        }
        title = parentRecord.getName();
        contactRecord = ContentQueries.GroupMember.queryMember(getActivity(), groupNumber, contactId, id);
        if (contactRecord == null) {
            finishCurrent();
        }
    }

    private void loadData() {
        ensureHandler();
        requestCategories();
    }

    /**
     * The identity is required and the mobile number is optional. The parent's name is the
     * student's name with the identity appended, e.g. student "Li Ming" and identity "Mother" give
     * "Li MingMother". The new user has type "3" and carries one relation copying the student's
     * birthday, person id, name, sex and student number.
     */
    private void submitParent() {
        String identity = UIAction.getTrimmedText(identityView);
        String mobileNum = UIAction.getTrimmedText(mobileNumView);

        if (StringUtils.isEmpty(identity)) {
            showShortToast(R.string.please_select_identity_title);
            return;
        }

        UserInfo2 parentInfo = new UserInfo2();
        parentInfo.setIdentity(identity);
        parentInfo.setName(contactRecord.getName()+identity);
        if (StringUtils.isNotEmpty(mobileNum)) {
            parentInfo.setMobile(mobileNum);
        }
        parentInfo.setGroupNumber(groupNumber);
        parentInfo.setUserType("3");

        ArrayList<UserInfo2.UserRelation> userRelations = new ArrayList<UserInfo2.UserRelation>();
        UserInfo2.UserRelation userRelation = new UserInfo2.UserRelation();
        userRelation.setBirthDay(contactRecord.getBirthday());
        userRelation.setUserId(contactRecord.getPersonId());
        userRelation.setName(contactRecord.getName());
        userRelation.setSex(contactRecord.getSex());
        userRelation.setStudentNumber(contactRecord.getStudentNumber());
        userRelations.add(userRelation);
        parentInfo.setUserRelations(userRelations);

        KeyboardUtils.hideSoftInput(getActivity(), getView());

        ArrayList<UserInfo2> infos = new ArrayList<UserInfo2>();
        infos.add(parentInfo);
        ClassGroupLogic logic = new ClassGroupLogic(getActivity().getApplicationContext());
        logic.addPersons(infos, getCurrentUserId(),
                new WeakRefResponseListener(this));

        // The loading indicator stays until handleResponse either finishes the screen or dismisses
        // it on failure.
        showLoadingWithId(R.string.submitting_data, true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        UIAction.setTitleRes(this, R.string.add_parent_title);

        studentNameView = (TextView)view.findViewById(R.id.student_name_value);
        // The identity text view itself is not editable; it is filled only when an option is
        // chosen in the category picker.
        identityLayout = (LinearLayout) view.findViewById(R.id.identity_layout);
        identityLayout.setOnClickListener(this);
        identityView = (TextView) view.findViewById(R.id.identity_value);
        mobileNumView = (EditText)view.findViewById(R.id.mobile_num);
        sexView = (TextView) view.findViewById(R.id.sex_value);
        birthdayView = (TextView) view.findViewById(R.id.birthday_value);
    }

    @Override
    protected
    @Nullable
    View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_parent, container, false);
    }

    @Override
    protected void handleResponse(Response response) {
        // Base handling runs first for every reply; ids not listed below get nothing more.
        super.handleResponse(response);
        switch (response.getRequestInfo().getRequestId()) {
            case 2057: {
                GroupResp resp = (GroupResp) response.getData();
                // Success is code 1. The broadcast is sent before the screen finishes with an
                // empty result intent.
                if (resp != null && resp.getCode() == 1) {
                    Intent intent = new Intent("action_modify_student_number");
                    GroupManager.sendBroadcast2(getActivity(), intent);
                    setResultAndFinish(new Intent());
                } else {
                    // Progress is dismissed on failure so the user can change the input and submit
                    // again.
                    dismissProgress();
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            case 1280: {
                CategoryResp resp = (CategoryResp)response.getData();
                if (resp != null && resp.getCode() == 1) {
                    ArrayList<CategoryResp.Category> categories = resp.getCategorys();
                    // A failed or empty reply keeps any earlier list rather than clearing it.
                    if (categories != null && !categories.isEmpty()) {
                        this.categories = categories;
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadRecord may already have called finishCurrent; the null check keeps the later steps
        // from touching missing records.
        loadRecord();
        if (contactRecord == null) {
            return;
        }
        loadData();
        fillInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn:
                submitParent();
                break;
            // The identity row calls finishActivity, which shows the category picker.
            case R.id.identity_layout:
                finishActivity();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments the screen is closed before either id is read.
        if (arguments == null) {
            finishCurrent();
            return;
        }
        groupNumber = arguments.getString("group_number");
        contactId = arguments.getString("contact_id");
    }

    @Override
    public void onDestroyView() {

        // Dismissing the picker here keeps its window from staying open after the fragment's view
        // is gone.
        OptionPicker picker = categoryPicker;
        if (picker != null) {
            picker.dismiss();
        }

        super.onDestroyView();
    }

    public void requestCategories() {
        // Requests the category list of type "172" for the current user, passing this fragment as
        // the listener so the reply comes back to its response handling.
        new CategoryRequestManager(getActivity()).getCategoryNewListByType(getCurrentUserId(), 0L, false, "172", null, this);
    }

    /**
     * With categories loaded, the picker lists them with ids 0, 1, 2 and so on, matching their
     * list positions. The selected id therefore indexes straight back into categories to set the
     * identity text. Without categories, the method shows a loading toast and requests them again,
     * so the user has to tap once more after the reply.
     */
    public void finishActivity() {
        if (categories != null && !categories.isEmpty()) {
            if (categoryPicker == null) {
                categoryPicker = new OptionPicker(getActivity());
                categoryPicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(OptionPicker optionPicker, OptionPicker.OptionItem selectedOption) {
                        int index = selectedOption.getId();
                        CategoryResp.Category category = categories.get(index);
                        identityView.setText(category.getName());
                    }
                });
                int index = 0;
                for (CategoryResp.Category category : categories) {
                    categoryPicker.addOption(index, category.getName());
                    ++index;
                }
            }
            categoryPicker.show();
        } else {
            showShortToast(R.string.loading_data);
            requestCategories();
        }
    }
}
