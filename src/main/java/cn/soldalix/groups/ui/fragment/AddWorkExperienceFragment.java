/*
 * Turns the inherited education-background form into a work-experience form. resetViews relabels
 * the school and major fields as work unit and job title and hides the degree row.
 * fillEducationInfo writes those two fields into the record, and popFragment fills the form from a
 * record passed as initialText. The parent class supplies the views and the shared recordId,
 * selectedDate and endDate fields.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.StaffProfileResp;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;

@FragmentName("AddWorkExperienceFragment")
public class AddWorkExperienceFragment extends AddTeacherEducationBgFragment {

    @Override
    protected void resetViews() {
        super.resetViews();
        // The degree row is hidden because fillEducationInfo below never reads a degree.
        degreeItem.setVisibility(View.GONE);
        schoolLabel.setText(R.string.teacher_development_archive_resume_work_unit);

        majorLabel.setText(R.string.teacher_development_archive_resume_work_job_title);
        majorEdit.setHint(R.string.hint_should);
    }

    @Override
    protected boolean fillEducationInfo(String schoolName, StaffProfileResp.EducationRecord eRecord) {
        // resetViews relabels the school field as the work unit, so its value, passed in as
        // schoolName, is stored as the work unit.
        eRecord.setWorkUnit(schoolName);

        String major = majorEdit.getText().toString().trim();
        // An empty job title blocks saving: a toast is shown and false is returned before the job
        // or type is set on the record.
        if (StringUtils.isEmpty(major)) {
            showShortToast(R.string.teacher_development_duty_toast);
            return false;
        }
        eRecord.setJob(major);
        // Every record saved through this form is tagged with type "2".
        eRecord.setType("2");
        return true;
    }

    @Override
    protected void popFragment() {
        // The form is filled from initialText only when type is 8, and only if the record parses.
        // Footer button 2 becomes visible in that case.
        if (selectType == 8) {
            if (StringUtils.isEmpty(initialText)) {
                return;
            }
            StaffProfileResp.EducationRecord eRecord = StaffProfileResp.EducationRecord.parse(initialText);
            if (eRecord == null) {
                return;
            }
            footerButton2.setVisibility(View.VISIBLE);

            schoolEdit.setText(StringUtils.safeText(eRecord.getWorkUnit()));
            majorEdit.setText(StringUtils.safeText(eRecord.getJob()));
            // Only the first ten characters of the stored start time are shown; the full string is
            // parsed into selectedDate below.
            startValue.setText(StringUtils.safeText(eRecord.getStartTime().substring(0, 10)));
            // An empty end time is passed through unchanged, because substring(0, 10) cannot run
            // on it; otherwise it is cut to ten characters like the start time.
            endValue.setText(StringUtils.safeText(StringUtils.isEmpty(eRecord.getEndTime()) ? eRecord.getEndTime() : eRecord.getEndTime().substring(0, 10)));
            remarkEdit.setText(StringUtils.safeText(eRecord.getRemark()));

            // The record id is kept in the shared recordId field so the parent form can use it.
            recordId = eRecord.getId();
            selectedDate = TimeFormatUtil.parseGmtTime(getActivity(), eRecord.getStartTime());

            String endTime = eRecord.getEndTime();
            // endDate keeps its previous value when the record has no end time.
            if (!StringUtils.isEmpty(endTime)) {
                endDate = TimeFormatUtil.parseGmtTime(getActivity(), endTime);
            }
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.teacher_development_archive_resume_add_work;
    }
}
