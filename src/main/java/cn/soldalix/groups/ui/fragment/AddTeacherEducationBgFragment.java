/*
 * Lets the current staff member enter or edit one education record and send it to the server.
 * resetViews binds the school, major, degree and remark rows. The degree comes back from a
 * category list screen through onActivityResult. The start and end dates share one date picker,
 * and the pickingEndDate flag decides where a confirmed date goes. submit() checks the input and
 * wraps a single record in a StaffProfileResp, while the footer button sends a record holding only
 * the id and status "d". Both paths reach TeacherManager.updateResume through the private
 * submit(resp), and handleResponse finishes the screen when the reply code is 1.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.StaffProfileResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 添加教职工教育背景
 */
@FragmentName("AddTeacherEductionBgFragment")
public class AddTeacherEducationBgFragment extends AddTeacherInfoFragment {
    protected TextView schoolLabel;
    protected EditText schoolEdit;
    protected TextView majorLabel;
    protected EditText majorEdit;
    /**
     * Category id of the chosen degree, set by the category picker or by a prefilled record; it is
     * sent only when the degree text is not blank.
     */
    private Long degreeId;
    protected EditText remarkEdit;
    protected Button footerButton2;
    /**
     * Id of the loaded record, set in popFragment; when non-null it is copied into every record
     * sent, otherwise records go out without an id.
     */
    protected Long recordId;
    /**
     * Optional end date; it stays null until the end date is picked or read from a prefilled
     * record, and while null the end time is left out of the record.
     */
    protected Date endDate;
    private TeacherManager submitter;
    protected View degreeItem;
    private TextView degreeView;
    /**
     * True while the shared date picker is choosing the end date, so onConfirm stores the result
     * in endDate instead of passing it to the parent.
     */
    private boolean pickingEndDate;

    @Override
    protected int finishActivity() {
        return R.layout.add_teacher_education_info;
    }

    @Override
    protected int getTitleResId() {
        return R.string.teacher_development_archive_resume_add_bg;
    }

    @Override
    protected void resetViews() {
        // Returns early if the fragment has no view yet, since every row below is looked up inside
        // it.
        View v = getView();
        if (v == null) {
            return;
        }
        View item = v.findViewById(R.id.item_school);
        UIAction.setKeyTextRes(item, R.string.teacher_development_archive_resume_school);
        schoolLabel = (TextView) item.findViewById(R.id.key);
        schoolEdit = (EditText) item.findViewById(R.id.value);
        UIAction.setValueHintRes(item, R.string.hint_should);
        // The school and major rows are typed into directly, so their arrows are hidden; the
        // degree row keeps its arrow and gets a click listener because it opens a picker.
        View arrow = item.findViewById(R.id.arrow);
        arrow.setVisibility(View.GONE);

        item = v.findViewById(R.id.item_major);
        majorLabel = (TextView) item.findViewById(R.id.key);
        UIAction.setKeyTextRes(item, R.string.teacher_development_archive_resume_major);
        majorEdit = (EditText) item.findViewById(R.id.value);
        UIAction.setValueHintRes(item, R.string.hint_optional);
        arrow = item.findViewById(R.id.arrow);
        arrow.setVisibility(View.GONE);

        degreeItem = v.findViewById(R.id.item_degree);
        degreeItem.setOnClickListener(this);
        UIAction.setKeyTextRes(degreeItem, R.string.teacher_development_archive_resume_degree);
        degreeView = (TextView) degreeItem.findViewById(R.id.value);
        UIAction.setValueHintRes(degreeItem, R.string.hint_should);

        // startValue and endValue come from the parent; submit() requires a start date but lets
        // the end date stay empty.
        startValue.setHint(R.string.hint_should);
        endValue.setHint(R.string.hint_optional);

        remarkEdit = (EditText) v.findViewById(R.id.text);
        remarkEdit.setHint(R.string.teacher_development_archive_resume_remark_hint);
        // Remark input is capped at 100 characters.
        InputFilter[] filters = {new InputFilter.LengthFilter(100)};
        remarkEdit.setFilters(filters);

        footerButton2 = (Button) v.findViewById(R.id.footer);
        footerButton2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_end_time:
                if (datePicker != null) {
                    datePicker.show();
                }
                // The flag is set even when no picker exists; the default branch clears it again
                // whenever another view is clicked.
                pickingEndDate = true;
                break;

            case R.id.item_degree:
                // Opens the category list for code "136"; the chosen item returns with request
                // code 9, which onActivityResult reads.
                startActivityForResult(NormalActivity.buildCategoryListIntent(getActivity(), null, null, null, false,
                        R.string.teacher_development_archive_resume_degree, "136"), 9);
                break;

            case R.id.footer:
                // Builds a record carrying only the current recordId, if any, and status "d", with
                // no dates or names, and sends it the same way as a normal save.
                StaffProfileResp.EducationRecord record = new StaffProfileResp.EducationRecord();
                if (recordId != null) {
                    record.setId(recordId);
                }
                record.setStatus("d");
                StaffProfileResp resp = new StaffProfileResp();
                List<StaffProfileResp.EducationRecord> list = new ArrayList<>(1);
                list.add(record);
                resp.setCurriculumVitaes(list);

                submit(resp);
                break;

            default:
                pickingEndDate = false;
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void submit() {
        // Checks run in order and stop at the first failure with a toast: start date present, end
        // date not before start, school not blank. For example, an end date one day before the
        // start date shows the end-before-start toast and sends nothing.
        if (selectedDate == null) {
            showShortToast(R.string.publish_vr_class_err_empty_start_time);
            return;
        }
        if (endDate != null && endDate.before(selectedDate)) {
            showShortToast(R.string.meeting_end_before_start_toast);
            return;
        }
        String school = schoolEdit.getText().toString().trim();
        if (StringUtils.isEmpty(school)) {
            showShortToast(R.string.teacher_development_archive_resume_school_hint);
            return;
        }
        StaffProfileResp.EducationRecord record = new StaffProfileResp.EducationRecord();
        if (recordId != null) {
            record.setId(recordId);
        }
        // getCurrentUserId() must hold a numeric string, because Long.parseLong turns it into the
        // record's user id.
        record.setUserId(Long.parseLong(getCurrentUserId()));
        // Dates are sent as formatted GMT strings; popFragment parses them back with parseGmtTime.
        record.setStartTime(TimeFormatUtil.formatGmtDateTime(getActivity(), selectedDate));
        if (endDate != null) {
            record.setEndTime(TimeFormatUtil.formatGmtDateTime(getActivity(), endDate));
        }
        // fillEducationInfo can stop the save by returning false; this class always returns true,
        // but subclasses may override it.
        if (!fillEducationInfo(school, record)) {
            return;
        }
        String remark = remarkEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(remark)) {
            record.setRemark(remark);
        }
        StaffProfileResp resp = new StaffProfileResp();
        List<StaffProfileResp.EducationRecord> list = new ArrayList<>(1);
        list.add(record);
        resp.setCurriculumVitaes(list);
        submit(resp);
    }

    /**
     * Copies school, major and degree into the record and sets type "1"; major and degree are left
     * unset when their text is blank, and the degree id is written together with the degree name.
     */
    protected boolean fillEducationInfo(String schoolName, StaffProfileResp.EducationRecord record) {

        record.setSchoolName(schoolName);
        String major = majorEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(major)) {
            record.setMajor(major);
        }
        String degree = degreeView.getText().toString().trim();
        if (!StringUtils.isEmpty(degree)) {
            record.setDegreeCategoryName(degree);
            record.setDegreeCategoryId(degreeId);
        }
        record.setType("1");
        return true;
    }

    @Override
    public void onConfirm() {
        // A null date from the picker ends the confirmation with no change, and the picker stays
        // open.
        Date date = datePicker.getDate();
        if (date == null) {
            return;
        }
        if (pickingEndDate) {
            Date current = new Date();
            // An end date later than now is refused with a toast and the picker stays open; any
            // other date is stored and shown, and the flag is cleared.
            if (date.after(current)) {
                showShortToast(getStringWithArg(R.string.time_fmt_toast, R.string.publish_site_end_date));
                return;
            }
            datePicker.hide();
            endDate = date;
            endValue.setText(TimeFormatUtil.formatDate(getActivity(), endDate));
            pickingEndDate = false;
        } else {
            super.onConfirm();
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment was detached are dropped, since showing a toast
        // or finishing needs an attached fragment.
        if (!isAdded()) {
            return;
        }
        int sid = response.getRequestInfo().getRequestId();
        // Only replies with request id 11017 are handled here. A reply code of 1 finishes with an
        // empty result Intent, and anything else shows the reply's message and keeps the screen
        // open.
        if (sid == 11017) {
            dismissProgress();
            StaffProfileResp resp = (StaffProfileResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                setResultAndFinish(new Intent());
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    protected void popFragment() {
        // Prefills the form only when selectType is 7 and initialText parses into an education
        // record; otherwise the form stays blank and recordId is not set.
        if (selectType == 7) {
            if (StringUtils.isEmpty(initialText)) {
                return;
            }
            StaffProfileResp.EducationRecord record = StaffProfileResp.EducationRecord.parse(initialText);
            if (record == null) {
                return;
            }
            // The footer button is made visible once a record is loaded.
            footerButton2.setVisibility(View.VISIBLE);
            degreeId = record.getDegreeCategoryId();
            schoolEdit.setText(StringUtils.nullToEmpty(record.getSchoolName()));
            majorEdit.setText(StringUtils.nullToEmpty(record.getMajor()));
            degreeView.setText(StringUtils.nullToEmpty(record.getDegreeCategoryName()));
            // Only the first ten characters of the start and end time strings are shown, while the
            // full strings are parsed below into selectedDate and endDate.
            startValue.setText(StringUtils.nullToEmpty(record.getStartTime().substring(0, 10)));
            // the end time is optional and may be missing
            if (!StringUtils.isEmpty(record.getEndTime())) {
                endValue.setText(StringUtils.nullToEmpty(record.getEndTime().substring(0, 10)));
            }
            remarkEdit.setText(StringUtils.nullToEmpty(record.getRemark()));
            // Keeping the id makes every later send from this screen carry this record's id.
            recordId = record.getId();
            selectedDate = TimeFormatUtil.parseGmtTime(getActivity(), record.getStartTime());
            String endTime = record.getEndTime();
            if (!StringUtils.isEmpty(endTime)) {
                endDate = TimeFormatUtil.parseGmtTime(getActivity(), endTime);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Any successful result with data is consumed here and never reaches the parent, even for
        // request codes other than 9; cancelled results, or results with no data, go to the
        // parent.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 9: {
                    // The picker returns the chosen category as JSON in the "text" extra; a blank
                    // or unparsable value leaves the degree unchanged.
                    final String text = data.getStringExtra("text");
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }

                    final CategoryResp.Category category = CategoryResp.Category.fromJson(text);
                    if (category == null) {
                        return;
                    }
                    degreeView.setText(StringUtils.nullToEmpty(category.getName()));
                    degreeId = category.getId();
                    break;
                }
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void submit(StaffProfileResp resp) {
        // The manager is created on the first send with the application context and reused for
        // later sends.
        if (submitter == null) {
            submitter = new TeacherManager(getActivity().getApplicationContext());
        }
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        // The listener wraps this fragment in a WeakRefResponseListener; handleResponse dismisses
        // the loading message when the reply with request id 11017 arrives.
        submitter.updateResume(resp, new WeakRefResponseListener(this));
    }
}
