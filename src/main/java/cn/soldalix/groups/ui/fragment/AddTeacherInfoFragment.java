/*
 * Shows a two-row form for adding or editing one teacher job record. The date row opens an
 * in-layout date picker that refuses future dates. The job row opens an option picker filled from
 * a category list, which is requested only when selectType is 1. onCreate reads the arguments,
 * onViewCreated binds the rows and the picker, and onActivityCreated then prefills the form from
 * the JSON "text" argument (edit mode, which also shows a footer button) and starts the category
 * request. Submitting nests the record's JSON inside a user entry, sends it through
 * TeacherManager.modifyTeacher, and finishes with a result when the answer succeeds.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.StaffProfileResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;

// 老师发展档案添加fragment
@FragmentName("AddTeacherInfoFragment")
public class AddTeacherInfoFragment extends BaseFragment implements View.OnClickListener, PickerBase.PickerEventListener, OptionPicker.OnOptionSelectedListener {

    /**
     * Built in onViewCreated; only its name is used here, as the subtitle.
     */
    private TeacherManager.TeacherInfoParams userInfo;
    /**
     * Read from the select_type argument; only the value 1 turns on the category request,
     * prefilling and a nonzero title.
     */
    protected int selectType;
    private TeacherManager submitLogic;
    /**
     * Record parsed from the text argument in edit mode. Its id is reused on submit, and its grant
     * date is used when no new date was picked.
     */
    private StaffProfileResp.StaffMember teacherInfo;
    protected TextView startKey;
    protected TextView startValue;
    protected TextView endKey;
    protected TextView endValue;
    private View textWrapper;
    private Button footerButton;
    /**
     * True only while a footer-triggered submit call runs in onClick; it makes the submitted
     * record carry status d.
     */
    private boolean footerClicked;
    protected String initialText;

    private OptionPicker categoryPicker;
    private CategoryRequestManager infoLogic;
    private ArrayList<CategoryResp.Category> categories;
    protected Date selectedDate;
    protected DatePickerBase datePicker;
    /**
     * Set from the prefilled record or from the chosen category and sent as it is, so it stays
     * null when neither happened.
     */
    private Long categoryId;

    /**
     * Creates the TeacherManager on first use with the application context and reuses it
     * afterwards.
     */
    private TeacherManager getSubmitLogic() {
        if (submitLogic == null) {
            submitLogic = new TeacherManager(getActivity().getApplicationContext());
        }
        return submitLogic;
    }

    /**
     * 请求职务分类列表
     */
    private void requestDetail() {
        ensureHandler();
        // Only selectType 1 asks for the category list; for other types categories stays null, so
        // the job picker holds only the cancel entry.
        if (selectType == 1) {
            infoLogic.getCategoryListDefault(getCurrentUserId(), 0L, "134", new WeakRefResponseListener(this));
        }
    }

    /**
     * 选择职务Picker
     */
    private void showCategoryPicker() {
        // The picker is built once. It is rebuilt when the category list arrives, so categories
        // that arrive after the first show are added.
        if (categoryPicker == null) {
            categoryPicker = new OptionPicker(getActivity());
            categoryPicker.setOnOptionSelectedListener(this);
            // Every category item shares the id R.id.custom_id, which onOptionSelected uses to
            // tell categories apart from the cancel item added with id -1.
            int id = R.id.custom_id;
            if (categories != null && !categories.isEmpty()) {
                for (CategoryResp.Category category : categories) {
                    categoryPicker.addItem(id, category.getName(), category);
                }
            }
            categoryPicker.addItemRes(-1, R.string.cancel);
        }
        categoryPicker.show();
    }


    /**
     * 提交
     */
    private void submitTeacherInfo() {
        // Both rows are required; an empty one stops the submit with a toast naming the missing
        // field, before any request is made.
        if (StringUtils.isEmpty(startValue.getText().toString())) {
            showShortToast(getStringWithArg(R.string.teacher_development_archive_input, R.string.teacher_development_archive_time));
            return;
        }
        String job = endValue.getText().toString();
        if (StringUtils.isEmpty(job)) {
            showShortToast(getStringWithArg(R.string.teacher_development_archive_input, R.string.teacher_development_archive_job));
            return;
        }

        StaffProfileResp info = new StaffProfileResp();
        StaffProfileResp.StaffMember member = new StaffProfileResp.StaffMember();
        ArrayList<StaffProfileResp.StaffMember> listMember = new ArrayList<StaffProfileResp.StaffMember>(1);
        // Only a prefilled record passes its id on; a new record is sent without one.
        if (teacherInfo != null) {
            member.setId(teacherInfo.getId());
        }
        member.setJob(job);
        member.setCategoryId(categoryId);
        // In this class startValue gets text only from onConfirm, which sets selectedDate, or from
        // popFragment, which sets teacherInfo, so the check above guarantees one of them. A newly
        // picked date wins and is formatted as a GMT date-time.
        member.setGrantDate(selectedDate == null ? teacherInfo.getGrantDate() : TimeFormatUtil.formatGmtDateTime(getActivity(), selectedDate));
        // footerButton exists only in edit mode and footerClicked is true only during the footer
        // click, so status d is set on that path alone.
        if (footerButton != null && footerClicked) {
            member.setStatus("d");
        }
        listMember.add(member);
        info.setPositionalTitles(listMember);

        // The payload has two levels: the single record is serialized to JSON, then stored as
        // infoJson of a wrapper entry whose id is the current user id.
        String infoStr = info.toJsonString();

        StaffProfileResp.StaffMember commplte = new StaffProfileResp.StaffMember();
        commplte.setId(Long.valueOf(getCurrentUserId()));
        commplte.setInfoJson(infoStr);

        // The same list is reused, cleared and refilled with the wrapper, so the outer users list
        // holds exactly one entry.
        listMember.clear();
        listMember.add(commplte);

        info = new StaffProfileResp();
        info.setUsers(listMember);

        ensureHandler();
        // The dialog cannot be cancelled and stays up until the modify response handler dismisses
        // it.
        showProgressDialog(R.string.submitting_data, false);
        getSubmitLogic().modifyTeacher(info, new WeakRefResponseListener(this));
    }

    /**
     * 完成设置, 提交
     */
    protected void submit() {
        submitTeacherInfo();
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from finishActivity(), so a subclass can swap it by overriding that
        // method.
        return inflater.inflate(finishActivity(), container, false);
    }

    @Override
    public void onConfirm() {
        // Runs when the date picker is confirmed; the picked date is kept in selectedDate for
        // submit and shown through TimeFormatUtil.formatDate.
        if (datePicker != null) {
            selectedDate = datePicker.getDate();
            // A date later than now is refused with a toast and the picker is left showing;
            // otherwise the picker hides and the row shows the date.
            if (selectedDate.after(new Date())) {
                showShortToast(getStringWithArg(R.string.time_fmt_toast, R.string.publish_vr_class_start_time));
                return;
            }
            datePicker.hide();
            startValue.setText(TimeFormatUtil.formatDate(getActivity(), selectedDate));
        }
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        if (picker == categoryPicker) {
            // Only category items carry R.id.custom_id; the cancel item (id -1) falls through and
            // changes nothing.
            if (item.getId() == R.id.custom_id) {
                CategoryResp.Category category = (CategoryResp.Category) item.getData();
                endValue.setText(StringUtils.nullToEmpty(category.getName()));
                // The row text becomes the category name, and that text is what submitTeacherInfo
                // sends as the job.
                categoryId = category.getId();
                return;
            }
        }
    }

    @Override
    public void onResponse(Response response) {
        // Responses arriving after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // A category list response: on success the list is stored, and any built picker is
            // dismissed and dropped so showCategoryPicker rebuilds it with the new items. A
            // failure falls through to the shared message below.
            case 1280:
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    this.categories = resp.getCategorys();
                    if (categoryPicker != null) {
                        categoryPicker.dismiss();
                        categoryPicker = null;
                    }
                    return;
                }
                break;
            // The modify response: the progress dialog always closes. Success finishes with an
            // empty result Intent; anything else shows the response message.
            case 11012:
                dismissProgress();
                StaffProfileResp manager = (StaffProfileResp) response.getData();
                if (manager != null && (manager).getCode() == 1) {
                    setResultAndFinish(new Intent());
                    return;
                }
                break;
            default:
                super.onResponse(response);
                return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // popFragment writes to the value rows, so it must follow onViewCreated, and it needs
        // selectType and initialText from onCreate.
        popFragment();
        // infoLogic has to exist before requestDetail, which calls it.
        infoLogic = new CategoryRequestManager(getActivity().getApplicationContext());
        requestDetail();
    }

    @Override
    public void onCancel() {
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn:
                submit();
                break;
            case R.id.item_start_time:
                if (datePicker != null) {
                    datePicker.show();
                }
                break;
            case R.id.item_end_time:
                showCategoryPicker();
                break;
            case R.id.footer:
                // The flag is raised only around this synchronous submit call, so other submit
                // paths always see it false.
                footerClicked = true;
                submit();
                footerClicked = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments must not be null here. A missing select_type reads as 0, which turns off
        // category loading and prefilling.
        selectType = bundle.getInt("select_type");
        if (bundle.containsKey("text")) {
            initialText = bundle.getString("text");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (categoryPicker != null) {
            categoryPicker.dismiss();
            categoryPicker = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userInfo = Utility.createUserInfoBean(getActivity());
        UIAction.setTitleText(this, getString(getTitleResId()));
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(userInfo.name));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        View group = view.findViewById(R.id.item_start_time);
        this.startKey = (TextView) group.findViewById(R.id.key);
        this.startValue = (TextView) group.findViewById(R.id.value);
        group.setOnClickListener(this);
        UIAction.setValueHintRes(group, R.string.meeting_start_time);

        group = view.findViewById(R.id.item_end_time);
        this.endKey = (TextView) group.findViewById(R.id.key);
        this.endValue = (TextView) group.findViewById(R.id.value);
        this.textWrapper = view.findViewById(R.id.text_wrapper);
        UIAction.setValueHintRes(group, R.string.meeting_end_time);
        group.setOnClickListener(this);


        // The date picker starts at today and refuses future dates; this fragment receives its
        // confirm and cancel events.
        this.datePicker = (DatePickerBase) view.findViewById(R.id.picker);
        this.datePicker.setPickerEventListener(this);
        this.datePicker.setDate(new Date());
        this.datePicker.setSelectFutureEnabled(false);

        // resetViews uses textWrapper and the key views, so it runs only after they are bound
        // above.
        resetViews();
    }

    protected void popFragment() {
        // Prefill happens only for selectType 1 with a non-empty text argument.
        if (selectType != 1 || StringUtils.isEmpty(initialText)) {
            return;
        }
        // The text argument is the JSON of one StaffMember; its grant date, job and category id
        // seed the form.
        teacherInfo = GsonUtil.getGson().fromJson(initialText, StaffProfileResp.StaffMember.class);
        // The stored grant date must be at least 10 characters long, or substring throws. Only its
        // leading 10 characters (the year-month-day part) are shown.
        startValue.setText(teacherInfo.getGrantDate().substring(0, 10));
        endValue.setText(teacherInfo.getJob());
        categoryId = teacherInfo.getCategoryId();

        // In edit mode the footer is shown and wired to onClick, and the title is set again
        // because getTitleResId now sees the visible footer and picks the modify title.
        if (getView() != null) {
            footerButton = (Button) getView().findViewById(R.id.footer);
            footerButton.setVisibility(View.VISIBLE);
            footerButton.setOnClickListener(this);
            UIAction.setTitleText(this, getString(getTitleResId()));
        }
    }

    /**
     * Gives the modify title when the footer is visible (edit mode), the add title otherwise, and
     * 0 for any selectType other than 1.
     */
    protected int getTitleResId() {
        if (selectType == 1) {
            if (footerButton != null && footerButton.getVisibility() == View.VISIBLE) {
                return R.string.teacher_development_archive_modify_job_title;
            } else {
                return R.string.teacher_development_archive_add_job_title;
            }
        }
        return 0;
    }

    /**
     * Layout resource inflated by createView.
     */
    protected int finishActivity() {
        return R.layout.add_teacher_info;
    }


    protected void resetViews() {
        // Hides textWrapper and labels the two rows as time and job.
        textWrapper.setVisibility(View.GONE);
        this.startKey.setText(R.string.teacher_development_archive_time);
        this.endKey.setText(R.string.teacher_development_archive_job);
    }
}
