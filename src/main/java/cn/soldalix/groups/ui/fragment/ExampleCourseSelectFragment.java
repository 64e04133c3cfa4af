/*
 * Lets the user pick a textbook version from the category list inherited from AddCourseFragment,
 * and either returns the choice to the caller at once or submits it to the server first. When
 * submitEnabled is set, startJoinCourse sends an add request: for group type "20" it goes through
 * CourseManager with grade and subject, and otherwise through ResourceCourseManager with only the
 * version id. handleResponse then finishes with the same result extras once the server answers
 * with code 1. onCategoryChosen and bindCourseName shape the intents for deeper category levels.
 * onActivityResult adds the category selected here to a nested screen's result and, for types "5"
 * and "47", stores the combined selection in UserPrefsCache. The group number, type, grade and
 * subject read in onCreate feed all of these paths.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.ResourceCourseManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CourseResp2;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.AddCourse;
import cn.soldalix.groups.ui.SelectExampleCourse;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 选择教材版本
 */
@FragmentName("SelectExampleCourseFragment")
public class ExampleCourseSelectFragment extends AddCourseFragment {

    /**
     * Version picked in startJoinCourse while a submit is pending; handleResponse builds the
     * result from it and stops without finishing if it is still null.
     */
    private CategoryResp.Category mSelectedCategory3;
    /**
     * The type string passed to startJoinCourse, prefixed to the category name in the "text"
     * result extra.
     */
    private String mCategoryPrefix;
    /**
     * Group number from the arguments, used as part of the key when the selection is saved to
     * UserPrefsCache.
     */
    private String mGroupNumber;
    /**
     * Group type from the arguments; only the exact value "20" switches submission to include
     * grade and subject and makes onCategoryChosen forward them.
     */
    private String mGroupType;
    /**
     * This and the subject id are set only from the arguments in onCreate, and are used only on
     * the group type "20" paths.
     */
    private String mGradeId;        // 年级 ID
    private String mSubjectId;      // 科目 ID

    /**
     * Builds a course-user record with the user, course, grade and subject ids and sends it
     * through CourseManager; the reply comes back to handleResponse. A null course id returns
     * before any loading is shown. Empty or null grade and subject strings are left unset, but
     * non-empty ones and the current user id must be numeric, or Long.parseLong throws.
     */
    private void submitCourseWithGrades(Long courseId, String gradeId, String subjectId) {
        if (courseId == null) {
            return;
        }
        // The loading dialog stays up until handleResponse dismisses it.
        showLoadingWithId(R.string.submitting_data, false);
        CourseResp2.CourseUserInfo contentItem = new CourseResp2.CourseUserInfo();
        contentItem.setUserId(Long.parseLong(getCurrentUserId()));
        contentItem.setCourseId(courseId);
        if (!StringUtils.isEmpty(gradeId)) {
            contentItem.setGradeId(Long.parseLong(gradeId));
        }
        if (!StringUtils.isEmpty(subjectId)) {
            contentItem.setSubjectId(Long.parseLong(subjectId));

        }
        contentItem.setCourseId(courseId);
        CourseResp2 requestParam = new CourseResp2();
        requestParam.setCourseUser(contentItem);
        this.ensureHandler();
        CourseManager courseManager = new CourseManager(getActivity().getApplicationContext());
        courseManager.addMyCourse(getCurrentUserId(), requestParam, new WeakRefResponseListener(this));
    }

    /**
     * Version-only submission, used for every group type except "20": sends just the user and
     * version id through ResourceCourseManager. A null id returns before loading is shown.
     */
    private void submitCourseOnly(Long versionId) {
        if (versionId == null) {
            return;
        }
        showLoadingWithId(R.string.submitting_data, false);
        CourseResp2.CourseUserInfo contentItem = new CourseResp2.CourseUserInfo();
        contentItem.setUserId(Long.parseLong(getCurrentUserId()));
        contentItem.setVersionId(versionId);
        CourseResp2 requestParam = new CourseResp2();
        requestParam.setCourseUser(contentItem);
        this.ensureHandler();
        ResourceCourseManager resCourseManager = new ResourceCourseManager(getActivity().getApplicationContext());
        resCourseManager.addResourceCourse(getCurrentUserId(), requestParam, new WeakRefResponseListener(this));
    }

    /**
     * Carries the submit flag into the next screen, so a nested selection also submits when this
     * screen does.
     */
    @Override
    protected Intent createAddCourseIntent(Context context, String type) {
        Intent intent = SelectExampleCourse.createIntent(context, type);
        if (submitEnabled) {
            SelectExampleCourse.setSubmitEnable(intent, true);
        }
        return intent;
    }

    /**
     * With submitEnabled, remembers the category and prefix for handleResponse and submits;
     * without it, returns the version directly. For example, type "ab" and name "cd" give the text
     * extra "abcd".
     */
    @Override
    protected void startJoinCourse(Intent intent, String type,
            CategoryResp.Category category) {
        if (submitEnabled) {
            mSelectedCategory3 = category;
            mCategoryPrefix = type;
            if (!StringUtils.isEmpty(mGroupType) && "20".equals(mGroupType)) {
                submitCourseWithGrades(category.getId(), mGradeId, mSubjectId);
            } else {
                submitCourseOnly(category.getId());
            }
        } else {
            // These are the same three extras that handleResponse returns after a successful
            // submit, so callers see one result shape on both paths.
            Intent data = new Intent();
            data.putExtra("version_id", String.valueOf(category.getId()));
            data.putExtra("version_name", category.getName());
            data.putExtra("text", type + category.getName());
            setResultAndFinish(data);
        }
    }

    /**
     * Only for group type "20", adds the group type to the next screen's intent. For type "7" the
     * chosen id is sent as the grade. For type "8" it is sent as the subject, together with the
     * grade from the arguments when there is one. Other types add nothing.
     */
    @Override
    protected void onCategoryChosen(Intent intent, String type, String id) {
        if (!StringUtils.isEmpty(mGroupType) && "20".equals(mGroupType)) {
            intent.putExtra("group_type", mGroupType);
            if ("7".equals(type)) {
                intent.putExtra("grade_id", id);
            } else if ("8".equals(type)) {
                intent.putExtra("subject_id", id);
                if (!StringUtils.isEmpty(mGradeId)) {
                    intent.putExtra("grade_id", mGradeId);
                }
            }
        }
    }

    /**
     * For type "7" the superclass names the course. Every other type joins the two texts with no
     * separator, so "A" and "B" give "AB".
     */
    @Override
    protected void bindCourseName(Intent intent, String type, String text1, String text2) {
        if ("7".equals(type)) {
            super.bindCourseName(intent, type, text1, text2);
        } else {
            AddCourse.putCourseName(text1 + text2, intent);
        }
    }

    /**
     * Replies to the submissions: both cases dismiss progress and, on code 1, finish with the
     * remembered version. A reply that arrives after the fragment is detached is dropped.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 7170:
                dismissProgress();
                final Object data = response.getData();
                if (data instanceof CourseResp2) {
                    CourseResp2 r = (CourseResp2) data;
                    if (r.getCode() != 1) {
                        break;
                    }
                    // With no remembered version, this returns without a message and without
                    // finishing.
                    if (mSelectedCategory3 == null) {
                        return;
                    }
                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("version_id", String.valueOf(mSelectedCategory3.getId()));
                    dataIntent.putExtra("version_name", mSelectedCategory3.getName());
                    dataIntent.putExtra("text", mCategoryPrefix + mSelectedCategory3.getName());
                    setResultAndFinish(dataIntent);
                    return;
                }
                break;

            // Same handling as the course reply, except that the superclass also sees the response
            // after the result is set.
            case 2827:
                dismissProgress();
                final Object data2 = response.getData();
                if (data2 instanceof GroupResp) {
                    GroupResp r = (GroupResp) data2;
                    if (r.getCode() != 1) {
                        break;
                    }
                    if (mSelectedCategory3 == null) {
                        return;
                    }
                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("version_id", String.valueOf(mSelectedCategory3.getId()));
                    dataIntent.putExtra("version_name", mSelectedCategory3.getName());
                    dataIntent.putExtra("text", mCategoryPrefix + mSelectedCategory3.getName());
                    setResultAndFinish(dataIntent);
                    super.handleResponse(response);
                    return;
                }
                break;
            // Other requests are left wholly to the superclass and skip the message below.
            default:
                super.handleResponse(response);
                return;
        }
        // Reached only through a break: a code other than 1, or a payload of an unexpected type.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * For request 24576 with a non-null result, merges the category selected on this screen into
     * the returned data and finishes. If nothing is selected, the data passes back unchanged.
     * Canceled or empty results go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 24576:
                    if (selectedCategory == null) {
                        setResultAndFinish(data);
                        break;
                    }

                    // Type "7": the selected category is the subject, added beside what the nested
                    // screen returned.
                    if ("7".equals(getType())) {
                        data.putExtra("subject_id", String.valueOf(selectedCategory.getId()));
                        data.putExtra("subject_name", selectedCategory.getName());
                    } else if ("5".equals(getType())) {
                        data.putExtra("grade_id", String.valueOf(selectedCategory.getId()));
                        data.putExtra("grade_name", selectedCategory.getName());
                        // The values just added are read back along with the nested screen's
                        // values, so all six pass through the same emptiness checks. Non-empty ids
                        // must be numeric, or parseLong throws.
                        String gradeId = data.getStringExtra("grade_id");
                        String gradeName = data.getStringExtra("grade_name");
                        String subjectId = data.getStringExtra("subject_id");
                        String subjectName = data.getStringExtra("subject_name");
                        String repertoireId = data.getStringExtra("version_id");
                        String repertoireName = data.getStringExtra("version_name");
                        PushContent selectedInfo = new PushContent();
                        if (!StringUtils.isEmpty(gradeId)) {
                            selectedInfo.setGradeId(Long.valueOf(Long.parseLong(gradeId)));
                        }
                        if (!StringUtils.isEmpty(gradeName)) {
                            selectedInfo.setGradeName(gradeName);
                        }
                        if (!StringUtils.isEmpty(subjectId)) {
                            selectedInfo.setSubjectId(Long.valueOf(Long.parseLong(subjectId)));
                        }
                        if (!StringUtils.isEmpty(subjectName)) {
                            selectedInfo.setSubjectName(subjectName);
                        }
                        if (!StringUtils.isEmpty(repertoireId)) {
                            selectedInfo.setVersionId(Long.valueOf(Long.parseLong(repertoireId)));
                        }
                        if (!StringUtils.isEmpty(repertoireName)) {
                            selectedInfo.setVersionName(repertoireName);
                        }
                        UserPrefsCache.savePraxisInfo(getActivity(), getCurrentUserId(), mGroupNumber, selectedInfo);
                    } else if ("47".equals(getType())) {
                        data.putExtra("grade_id", String.valueOf(selectedCategory.getId()));
                        data.putExtra("grade_name", selectedCategory.getName());
                        String gradeId = data.getStringExtra("grade_id");
                        String gradeName = data.getStringExtra("grade_name");
                        String repertoireId = data.getStringExtra("version_id");
                        String repertoireName = data.getStringExtra("version_name");
                        data.putExtra("subject_id", repertoireId);
                        data.putExtra("subject_name", repertoireName);
                        data.removeExtra("version_id");
                        data.removeExtra("version_name");
                        PushContent selectedInfo = new PushContent();
                        if (!StringUtils.isEmpty(gradeId)) {
                            selectedInfo.setGradeId(Long.valueOf(Long.parseLong(gradeId)));
                        }
                        if (!StringUtils.isEmpty(gradeName)) {
                            selectedInfo.setGradeName(gradeName);
                        }
                        if (!StringUtils.isEmpty(repertoireId)) {
                            selectedInfo.setSubjectId(Long.valueOf(Long.parseLong(repertoireId)));
                        }
                        if (!StringUtils.isEmpty(repertoireName)) {
                            selectedInfo.setSubjectName(repertoireName);
                        }
                        // Saved through savePraxisInfoById with the fixed id "1" instead of
                        // through savePraxisInfo.
                        UserPrefsCache.savePraxisInfoById(getActivity(), getCurrentUserId(), mGroupNumber, "1", selectedInfo);
                    }
                    // For any other type, the data is returned exactly as the nested screen gave
                    // it.
                    setResultAndFinish(data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * getArguments must not be null here. Only the group number, type, grade and subject are kept
     * in fields, and each stays null when its key is absent.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args.containsKey("group_number")) {
            this.mGroupNumber = args.getString("group_number");
        }
        if (args.containsKey("group_id")) {
            args.getString("group_id");
        }
        if (args.containsKey("group_name")) {
            args.getString("group_name");
        }
        if (args.containsKey("group_type")) {
            this.mGroupType = args.getString("group_type");
        }
        if (args.containsKey("message_type")) {
            args.getString("message_type");
        }
        if (args.containsKey("grade_id")) {
            this.mGradeId = args.getString("grade_id");
        }
        if (args.containsKey("subject_id")) {
            this.mSubjectId = args.getString("subject_id");
        }
    }
}
