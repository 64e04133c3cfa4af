/*
 * Shows and edits one teacher's basic profile: duty, job title, sex, nation, ID card, birthday,
 * political status and fertility status. onViewCreated finds each row's key and value views and
 * uses userInfo.userType to decide whether the rows can be edited. It then fills the rows from a
 * cached profile. onActivityCreated requests fresh data and registers a "refresh_list" receiver
 * that requests it again. Sex and birthday are edited in place with the option and date pickers;
 * each pick sends a one-member StaffProfileResp through modifyTeacher. Server replies come back to
 * handleResponse, which redraws the views.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.StaffProfileResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 基本信息
 */
@FragmentName("TeacherBaseInfoFragment")
public class TeacherBaseInfoFragment extends BaseFragment implements View.OnClickListener,
        OptionPicker.OnOptionSelectedListener, PickerBase.PickerEventListener, Handler.Callback, Selectable {

    /**
     * Created on first use by finishActivity, which onActivityCreated calls, so it is already set
     * by the time a picker submits through it.
     */
    private TeacherManager infoRequester;
    private UIAction.CommonReceiver refreshReceiver;
    /**
     * Request objects for one modification. popFragment replaces all three before each submission,
     * so each request carries exactly one member.
     */
    private StaffProfileResp.StaffMember submitItem;
    private ArrayList<StaffProfileResp.StaffMember> submitItems;
    private StaffProfileResp submitData;
    private TextView dutyView;
    private TextView jobTitleView;
    private TextView sexView;
    private DatePickerBase datePicker;
    private TextView nationView;
    private TextView identityCardView;
    private TextView birthdayView;
    private OptionPicker sexPicker;
    private ArrayList<CategoryResp.Category> sexCategories;
    private TextView fertilityView;
    private TextView politicsView;
    /**
     * Preselected ids for the two dictionary screens. They are read from the profile's extra field
     * in setLinkedId and stay null until an extra with entries arrives.
     */
    private Long politicsId;
    private Long fertilityId;
    private String userId;
    /**
     * Read in onViewCreated. Its userType of "user_self" enables editing, hints and the back
     * broadcast.
     */
    private TeacherManager.TeacherInfoParams userInfo;

    /**
     * Own-profile viewers broadcast "refresh_base_list" locally on back so other screens can
     * reload. The method returns false in every case.
     */
    @Override
    public boolean onBackPressed() {
        if (userInfo != null) {
            if (userInfo.userType.equals("user_self")) {
                Intent intent = new Intent();
                intent.setAction("refresh_base_list");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        }
        return false;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.teacher_base_info, container, false);
    }

    /**
     * Date picker confirm. Dates later than now are rejected with a toast, and the picker stays
     * open so another date can be chosen.
     */
    @Override
    public void onConfirm() {
        if (datePicker != null) {
            Date date = datePicker.getDate();
            if (date.after(new Date())) {
                showShortToast(R.string.meeting_start_before_now_toast);
                return;
            }
            datePicker.hide();
            ensureHandler();
            // popFragment must run before the fields below are set, because it creates submitItem,
            // submitItems and submitData; without it they would be null on the first submit.
            popFragment();

            submitItem.setUserId(getCurrentUserId());
            // The chosen date is formatted to text and sent as the only changed field, next to the
            // current user id.
            submitItem.setBirthday(TimeFormatUtil.formatDate(getActivity(), date));
            submitItems.add(submitItem);
            submitData.setUsers(submitItems);
            ensureHandler();
            // Here the loading indicator gets false, while the sex submission passes true.
            showLoadingWithId(R.string.submitting_data, false);
            infoRequester.modifyTeacher(submitData, new WeakRefResponseListener(this));
        }
    }

    /**
     * The picked option's data is the Category built in showSexPicker, so its type is "1" for man
     * or "2" for woman, and that string is what gets submitted.
     */
    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        if (picker == sexPicker) {
            CategoryResp.Category category = (CategoryResp.Category) item.getData();
            ensureHandler();
            popFragment();

            submitItem.setSex(category.getType());
            submitItem.setUserId(getCurrentUserId());
            submitItems.add(submitItem);
            submitData.setUsers(submitItems);
            ensureHandler();
            showLoadingWithId(R.string.submitting_data, true);
            infoRequester.modifyTeacher(submitData, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onCancel() {
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    /**
     * Rows get this listener only when setClickListeners registered them. For other viewers only
     * duty and job title are registered, so the editing cases cannot be reached.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.title_left_img_btn:// 回退
                getActivity().onBackPressed();
                break;
            case R.id.item_job_title:
                intent = NormalActivity.createArchiveIntent(getActivity(), 1);
                startActivity(intent);
                break;
            case R.id.item_duty:
                intent = NormalActivity.createArchiveIntent(getActivity(), 2);
                startActivity(intent);
                break;
            case R.id.item_sex:
                showSexPicker();
                break;
            case R.id.item_nation:
                // Nation uses the category screen with "89" as its category argument and starts
                // without a request code.
                intent = NormalActivity.createCategoryIntent(getActivity(), null, null, "89", null, null, 2);
                startActivity(intent);
                break;
            case R.id.item_identity_card:
                // The ID card editor opens with the trimmed current value as its initial text and
                // 18 as the last argument.
                intent = NormalActivity.createEditTextIntent(getActivity(), true);
                EditSingleText.putTextExtras(intent,
                        getString(R.string.student_id_card),
                        identityCardView.getText().toString().trim(),
                        getString(R.string.please_input_student_id_card),
                        R.string.please_input_student_id_card,
                        getString(R.string.please_input_student_id_card),
                        1, false, 18);
                startActivity(intent);
                break;
            case R.id.item_birthday:
                datePicker.show();
                break;
            case R.id.item_politics_status:// 政治面貌
                // The current politicsId and fertilityId are passed as the preselection. They come
                // from the extra field parsed in showBaseInfo and may be null, which passes 0 (none).
                intent = NormalActivity.createDictIntent(getActivity(), "135", R.string.teacher_development_archive_politics, politicsId == null ? 0 : politicsId);
                // Request codes 5 and 6 tell the politics and fertility screens apart when results
                // return to onActivityResult.
                startActivityForResult(intent, 5);
                break;
            case R.id.item_fertility: // 生育状况
                intent = NormalActivity.createDictIntent(getActivity(), "133", R.string.teacher_development_archive_fertility, fertilityId == null ? 0 : fertilityId);
                startActivityForResult(intent, 6);
                break;
        }
    }

    /**
     * Own-profile viewers see the hint_should prompt; other viewers see the
     * teacher_development_uncomplie text. dutyView is not in the list onViewCreated passes, so it
     * gets no hint.
     */
    public void setHints(View... views) {
        for (View v : views) {
            ((TextView) v).setHint(userInfo.userType.equals("user_self") ? R.string.hint_should : R.string.teacher_development_uncomplie);
        }
    }

    /**
     * Hides the child at index 2 of each row so the row no longer looks editable. Views that are
     * not ViewGroups are skipped, and each row needs at least three children or getChildAt returns
     * null.
     */
    public void hideChildren(View... views) {
        for (View v : views) {
            if (v instanceof ViewGroup) {
                ((ViewGroup) v).getChildAt(2).setVisibility(View.GONE);
            }
        }
    }

    public void setClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    /**
     * 874 is the code handed to the CommonReceiver in onActivityCreated, so a "refresh_list"
     * broadcast ends here and requests the profile again. Returning true marks the message as
     * handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 874) {
            ensureHandler();
            finishActivity();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the first network load. The cached copy was already shown in onViewCreated, which
        // runs before this callback.
        ensureHandler();
        finishActivity();
        IntentFilter filter;
        // The receiver posts message 874 to a Handler that calls back into handleMessage.
        // onDestroyView unregisters it.
        refreshReceiver = new UIAction.CommonReceiver(this, new Handler(this), 874);
        filter = new IntentFilter();
        filter.addAction("refresh_list");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Successful results that carry data stop here without reaching super; any other result is
        // passed on.
        if (resultCode == Activity.RESULT_OK && data != null) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // A profile load fills every row, then falls through so the shared 11012 code
            // dismisses the progress dialog and redraws birthday and sex from the same data. A
            // failure shows the server message and returns before the fall-through.
            case 11010:
                StaffProfileResp data = (StaffProfileResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    showBaseInfo(data);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                // fall through
            case 11012:
                dismissProgress();
                data = (StaffProfileResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    List<StaffProfileResp.StaffMember> users = data.getUsers();
                    // Only the first user is used. A null first entry ends handling with no
                    // further view changes.
                    if (users != null && !users.isEmpty()) {
                        StaffProfileResp.StaffMember user = users.get(0);
                        if (user == null) {
                            return;
                        }
                        if (!StringUtils.isEmpty(user.getBirthday())) {
                            // The first 10 characters of the birthday are kept, so a value like
                            // "1980-05-12 08:00:00" shows as "1980-05-12". The value must be at
                            // least 10 characters long, or substring throws.
                            birthdayView.setText(StringUtils.nullToEmpty(user.getBirthday().substring(0, 10)));
                        }
                        String sex = user.getSex();
                        if (!StringUtils.isEmpty(sex)) {
                            // "1" shows man; any other non-empty code, such as "2", shows woman.
                            sexView.setText("1".equals(sex) ? R.string.sex_man : R.string.sex_woman);
                        }
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }

                break;

            default:
                super.handleResponse(response);
                return;
        }
    }

    /**
     * Does nothing while the picker is open. Otherwise the picker and its two categories are built
     * once: index 0 is man with type "1", and index 1 is woman with type "2".
     */
    private void showSexPicker() {
        if (!(sexPicker != null && sexPicker.isShowing())) {
            if (sexPicker == null) {
                sexPicker = new OptionPicker(getActivity());
                sexPicker.setOnOptionSelectedListener(this);
                sexCategories = new ArrayList<CategoryResp.Category>(2);
                for (int i = 0; i < 2; i++) {
                    CategoryResp.Category category = new CategoryResp.Category();
                    category.setName(getString(i == 0 ? R.string.sex_man : R.string.sex_woman));
                    category.setType(i == 0 ? "1" : "2");
                    sexCategories.add(category);
                }
            }
            // Clearing before re-adding keeps the picker at exactly two items, however many times
            // it is shown.
            sexPicker.clear();
            for (int i = 0; i < 2; i++) {
                CategoryResp.Category category = sexCategories.get(i);
                sexPicker.addItem(0, category.getName(), category);
            }
            sexPicker.show();
        }
    }

    /**
     * 设置标签
     */
    private void setLabels(View... views) {
        String[] labels = getResources().getStringArray(R.array.teacher_base_info);
        List<String> list = Arrays.asList(labels);
        int i = 0;
        for (View view : views) {
            ((TextView) view).setText(list.get(i));
            i++;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // userId and userInfo must be set here, before onActivityCreated calls finishActivity with
        // userId.
        userInfo = Utility.createUserInfoBean(getActivity());
        userId = userInfo.id;
        UIAction.setTitleRes(this, R.string.teacher_development_archive_base_info);
        UIAction.setSubTitleText(this, userInfo.name);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        View dutyItem = view.findViewById(R.id.item_duty);
        TextView duty = (TextView) dutyItem.findViewById(R.id.key);
        dutyView = (TextView) dutyItem.findViewById(R.id.value);

        View jobTitleItem = view.findViewById(R.id.item_job_title);
        TextView jobTitle = (TextView) jobTitleItem.findViewById(R.id.key);
        jobTitleView = (TextView) jobTitleItem.findViewById(R.id.value);

        View sexItem = view.findViewById(R.id.item_sex);
        TextView sex = (TextView) sexItem.findViewById(R.id.key);
        sexView = (TextView) sexItem.findViewById(R.id.value);

        View nationItem = view.findViewById(R.id.item_nation);
        TextView nation = (TextView) nationItem.findViewById(R.id.key);
        nationView = (TextView) nationItem.findViewById(R.id.value);

        View identityCardItem = view.findViewById(R.id.item_identity_card);
        TextView identityCard = (TextView) identityCardItem.findViewById(R.id.key);
        identityCardView = (TextView) identityCardItem.findViewById(R.id.value);

        View birthdayItem = view.findViewById(R.id.item_birthday);
        TextView birthday = (TextView) birthdayItem.findViewById(R.id.key);
        birthdayView = (TextView) birthdayItem.findViewById(R.id.value);

        View politicsStatusItem = view.findViewById(R.id.item_politics_status); // 政治面貌

        TextView politicsStatus = (TextView) politicsStatusItem.findViewById(R.id.key);
        politicsView = (TextView) politicsStatusItem.findViewById(R.id.value);

        View fertilityItem = view.findViewById(R.id.item_fertility);  // 生育状况
        TextView fertility = (TextView) fertilityItem.findViewById(R.id.key);
        fertilityView = (TextView) fertilityItem.findViewById(R.id.value);

        // Only the user's own profile makes every row clickable. Other viewers can open duty and
        // job title, and the remaining rows have their child at index 2 hidden.
        if ("user_self".equals(userInfo.userType)) {
            setClickListeners(politicsStatusItem, dutyItem, jobTitleItem, sexItem, nationItem,
                    identityCardItem, birthdayItem, fertilityItem);
        } else {
            setClickListeners(dutyItem, jobTitleItem);
            hideChildren(politicsStatusItem, sexItem, nationItem, identityCardItem, birthdayItem, fertilityItem);
        }

        setLabels(duty, jobTitle, sex, nation, identityCard, birthday, politicsStatus, fertility);

        setHints(jobTitleView, sexView, nationView, identityCardView, birthdayView, politicsView, fertilityView);

        datePicker = (DatePickerBase) view.findViewById(R.id.picker);
        datePicker.setPickerEventListener(this);
        // The picker starts at today, which is also the latest date onConfirm accepts.
        datePicker.setDate(new Date());

        // 数据缓存
        String key = TeacherManager.joinKeyParts(userId, String.valueOf(11010));
        StaffProfileResp cacheData = Utility.readCacheFile(getActivity(), getCurrentUserId(),
                key, StaffProfileResp.class);
        if (cacheData != null) {
            showBaseInfo(cacheData);
        }
    }

    /**
     * Fills all eight value views from the first user in the list. When the user has a non-empty
     * extra string, it is parsed as another StaffProfileResp to pick up the fertility and politics
     * ids.
     */
    private void showBaseInfo(StaffProfileResp data) {
        List<StaffProfileResp.StaffMember> users = data.getUsers();
        if (users != null && !users.isEmpty()) {
            StaffProfileResp.StaffMember user = users.get(0);
            if (user == null) {
                return;
            }
            if (!StringUtils.isEmpty(user.getBirthday())) {
                birthdayView.setText(StringUtils.nullToEmpty(user.getBirthday().substring(0, 10)));
            }
            String sex = user.getSex();
            if (!StringUtils.isEmpty(sex)) {
                sexView.setText("1".equals(sex) ? R.string.sex_man : R.string.sex_woman);
            }
            nationView.setText(StringUtils.nullToEmpty(user.getNation()));
            jobTitleView.setText(StringUtils.nullToEmpty(user.getPositionalTitles()));
            fertilityView.setText(StringUtils.nullToEmpty(user.getMaritalFertility()));
            politicsView.setText(StringUtils.nullToEmpty(user.getPoliticalOutlook()));
            identityCardView.setText(StringUtils.nullToEmpty(user.getIdCard()));
            dutyView.setText(StringUtils.nullToEmpty(user.getJob()));

            String extra = user.getExtra();
            if (!StringUtils.isEmpty(extra)) {
                StaffProfileResp profileResp = StaffProfileResp.parse(extra);
                setLinkedId(profileResp, true);
                setLinkedId(profileResp, false);
            }
        }
    }

    /**
     * A true flag reads the first fertility entry into fertilityId, and false reads the first
     * politics entry into politicsId. An empty list or a null first entry leaves the earlier id in
     * place.
     */
    private void setLinkedId(StaffProfileResp profileResp, boolean flag) {
        List<StaffProfileResp.StaffMember> linkedData;
        if (flag) {
            linkedData = profileResp.getMaritalFertilitys();
        } else {
            linkedData = profileResp.getPoliticalOutlooks();
        }
        if (linkedData != null && !linkedData.isEmpty()) {
            StaffProfileResp.StaffMember item = linkedData.get(0);
            if (item == null) {
                return;
            }
            Long linkedId = item.getId();
            if (flag) {
                fertilityId = linkedId;
            } else {
                politicsId = linkedId;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The picker is cleared to null so the next showSexPicker builds it again for the new
        // view.
        if (sexPicker != null) {
            sexPicker.dismiss();
            sexPicker = null;
        }
        if (refreshReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        }
    }

    /**
     * Despite its name, this only sends the profile request for userId. The TeacherManager is
     * built on the application context and reused for later calls.
     */
    private void finishActivity() {
        if (infoRequester == null) {
            infoRequester = new TeacherManager(getActivity().getApplicationContext());
        }
        infoRequester.requestTeacherBaseInfo(userId, new WeakRefResponseListener(this));
    }

    /**
     * Despite its name, this only creates fresh request objects; nothing is popped.
     */
    public void popFragment() {
        submitItem = new StaffProfileResp.StaffMember();
        submitItems = new ArrayList<StaffProfileResp.StaffMember>(1);
        submitData = new StaffProfileResp();
    }
}
