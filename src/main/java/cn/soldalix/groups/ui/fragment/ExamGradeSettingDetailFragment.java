/*
 * Shows and edits the grade settings of one grade system for one group, then sends the edited list
 * back as a single request. Arguments are read in onCreate, the views and working lists are set up
 * in onViewCreated, and the detail query starts in onActivityCreated. Its reply reaches
 * onResponse, which hands the settings to renderGrades. renderGrades rebuilds every row and stores
 * the action, position and data object on each row as tags. onClick reads those tags to open an
 * editor with request codes 101 to 104, and onActivityResult merges the editor's result into the
 * shared grades list and renders again. submitGrades checks that list and sends it.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GradeSettingsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The grades list is the only model: rows, editors and the submit request all read and change the
 * same GradeSetting objects, so any index stored on a row is only valid until the next
 * renderGrades call.
 */
@FragmentName("ExamGradeSettingDetailFragment")
public class ExamGradeSettingDetailFragment extends BaseFragment implements View.OnClickListener {
    /**
     * 作用组织号
     */
    private String groupNumber;
    /**
     * 成绩体系ID
     */
    private String gradeId;

    /**
     * Read from the "message_type" argument and passed on unchanged to both subject editor
     * intents.
     */
    private String messageType;
    /**
     * 成绩体系名称
     */
    private String gradeName;

    /**
     * 成绩设置 数据源
     */
    private List<GradeSettingsResp.GradeSetting> grades;

    /**
     * 该成绩体系下 所有的考试科目
     */
    private List<GradeSettingsResp.GradeSetting.SubjectOption> allSubjects;

    /**
     * 该成绩体系 成绩段下 所有 已经选定的考试科目
     */
    private List<GradeSettingsResp.GradeSetting.SubjectOption> selectedSubjects;
    /**
     * 当前已选择之外   所有当前成绩体系下  未选择的考试科目
     */
    private List<GradeSettingsResp.GradeSetting.SubjectOption> missingSubjects;

    /**
     * 当前  成绩段    所有的考试科目
     */
    private List<GradeSettingsResp.GradeSetting.SubjectOption> gradeSubjects;

    /**
     * Cleared and refilled on every renderGrades call; emptyView is made visible only when the
     * detail query fails.
     */
    private LinearLayout rootView;
    private View emptyView;

    /**
     * Created lazily by getGradeService, so it stays null until the first request.
     */
    private CategoryRequestManager gradeService;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.exam_grade_set_detial_view, container, false);
    }

    @Override
    public void onResponse(Response response) {
        // A reply can arrive after the fragment is detached, when getActivity() would be null, so
        // it is dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1308: {
                // Only the result code is checked here, so the base type is enough.
                BaseResp resp = (GradeSettingsResp) response.getData();
                dismissProgress();
                // On failure the message is shown and the screen stays open with the user's edits.
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                // On success the screen closes with an empty OK result; no data is passed back.
                setResultAndFinish(new Intent());
            }
            break;
            case 1307: {
                GradeSettingsResp resp = (GradeSettingsResp) response.getData();
                // A failed load leaves rootView empty and shows emptyView; nothing else is
                // rendered.
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }

                // renderGrades stores this list in grades, so later edits change the response's
                // own list.
                renderGrades(resp.getSettings());
            }
            break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();

        // The query runs each time the activity is created, and its reply comes back through
        // onResponse on this fragment.
        getGradeService().queryExamGradeSettingDetail(getCurrentUserId(), false, groupNumber, gradeId, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Cancelled or failed results are passed to the base class and never touch the model.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (data == null) {
            return;
        }
        switch (requestCode) {

            // Result of the subject editor opened from a "set_subject_category" row; "position" is
            // the index in grades that onClick stored.
            case 101: {  //已选科目 点击
                int index = data.getIntExtra("position", -1);
                if (index == -1) {
                    return;
                }

                // Deleting removes the whole setting and renders at once, returning early so the
                // shared render at the end does not run twice.
                if (data.hasExtra("IS_DELETED") && data.getBooleanExtra("IS_DELETED", false)) {
                    grades.remove(index);
                    renderGrades(grades);
                    return;
                }
                String jsonData = data.getStringExtra("text");
                if (StringUtils.isEmpty(jsonData)) {
                    return;
                }

                // Total is always copied and score ranges are always replaced by the returned
                // ones, but the subject list is kept when the returned one is null.
                GradeSettingsResp.GradeSetting gradeSetting = GradeSettingsResp.GradeSetting.parse(jsonData);
                if (gradeSetting == null) {
                    return;
                }
                GradeSettingsResp.GradeSetting setting = grades.get(index);
                setting.setTotal(gradeSetting.getTotal());

                List<GradeSettingsResp.GradeSetting.SubjectOption> subjectList = gradeSetting.getSubjects();
                if (subjectList != null) {
                    setting.setSubjects(subjectList);
                }

                setting.setChilds(gradeSetting.getChilds());
                break;
            }

            // Result of the score range editor, used for both editing an existing range and adding
            // a new one.
            case 102: {
                int position = data.getIntExtra("position", -1); //成绩设置  对应序号
                int indexChild = data.getIntExtra("grade_child_position", -1);  // 对应分数段 序号
                boolean addNewGrade = data.getBooleanExtra("exam_add_new_grade", false);  //添加新分数段
                if (position == -1) {
                    return;
                }
                // An edit or delete needs the range index from the row's keep_flag tag; an add has
                // none.
                if (!addNewGrade && indexChild == -1) {
                    return;
                }

                // Even a delete needs a non-empty, parsable "text" payload, or nothing changes.
                String jsonData = data.getStringExtra("text");
                if (StringUtils.isEmpty(jsonData)) {
                    return;
                }

                GradeSettingsResp.GradeSetting.ScoreRange scoreRange = GradeSettingsResp.GradeSetting.ScoreRange.parse(jsonData);
                if (scoreRange == null) {
                    return;
                }
                List<GradeSettingsResp.GradeSetting.ScoreRange> scoreRanges = grades.get(position).getChilds();
                // There are three outcomes: delete at indexChild, append the parsed range, or
                // replace the range at indexChild in place.
                if (data.getBooleanExtra("IS_DELETED", false)) {  //点击分数段     做删除
                    scoreRanges.remove(indexChild);
                } else if (data.getBooleanExtra("exam_add_new_grade", false)) { //添加  分数段
                    scoreRanges.add(scoreRange);
                } else {
                    scoreRanges.remove(indexChild);
                    scoreRanges.add(indexChild, scoreRange);
                }
                // Keeps ranges ordered from highest ceiling down, for example ceilings 60, 100, 80
                // become 100, 80, 60, so new ranges never stay at the end.
                Collections.sort(scoreRanges, new ScoreComparator());
                break;
            }
            // Result of the "add_new_subject" flow; the parsed setting is appended as the last
            // entry of grades.
            case 103: {
                String jsonData = data.getStringExtra("text");
                if (StringUtils.isEmpty(jsonData)) {
                    return;
                }
                GradeSettingsResp.GradeSetting gradeSetting = GradeSettingsResp.GradeSetting.parse(jsonData);
                if (gradeSetting == null) {
                    return;
                }
                // 添加一个新 科目
                grades.add(gradeSetting);
                break;
            }


            // Result of the segment statistics editor; "position" picks the setting to update.
            case 104: {
                String text = data.getStringExtra("text");
                int position = data.getIntExtra("position", -1);
                if (StringUtils.isEmpty(text) || position == -1 || grades == null) {
                    return;
                }
                if (grades.get(position) == null) {
                    return;
                }

                // The text is parsed as a decimal integer, for example "60" sets a section score
                // of 60.
                grades.get(position).setSectionScore(Integer.valueOf(text));
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }


        // Each handled case reaches this line, so the rows and their stored indexes always match
        // the changed list.
        renderGrades(grades);
    }

    // 分数上限大的 排在前面
    class ScoreComparator implements Comparator<GradeSettingsResp.GradeSetting.ScoreRange> {
        @Override
        public int compare(GradeSettingsResp.GradeSetting.ScoreRange lhs, GradeSettingsResp.GradeSetting.ScoreRange rhs) {
            // The comparison is swapped so a larger ceiling sorts first; a range without a ceiling
            // compares equal to any other.
            if (lhs.getCeiling() != null && rhs.getCeiling() != null) {
                return rhs.getCeiling().compareTo(lhs.getCeiling());
            }
            return 0;
        }
    }

    /**
     * Rows are built per setting in this order: a subject row (only when total is set), one row
     * per score range, an "add range" row and a segment row (these three only when ranges exist),
     * then a divider. A single add-subject row ends the list.
     */
    private void renderGrades(List<GradeSettingsResp.GradeSetting> gradeSettings) {
        grades = gradeSettings;
        rootView.removeAllViews();
        if (gradeSettings == null || gradeSettings.isEmpty()) {
            // selectedSubjects is rebuilt from scratch on every render, so it reflects only the
            // current grades.
            selectedSubjects.clear();
        } else {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            int i = 0;
            selectedSubjects.clear();
            for (GradeSettingsResp.GradeSetting gradeSetting : gradeSettings) {
                // Null entries add no rows but still advance i, so each row's position tag stays
                // equal to its index in grades.
                if (gradeSetting == null) {
                    i++;
                    continue;
                }
                // gradeSubjects is reused for each setting and holds only that setting's selected
                // subjects.
                gradeSubjects.clear();
                Long total = gradeSetting.getTotal();
                // A setting without a total gets no subject row, so its subjects cannot be edited
                // from this screen.
                if (total != null) {  // 科目列表
                    View item = inflater.inflate(R.layout.pref_item_a, rootView, false);
                    TextView keyView = (TextView) item.findViewById(R.id.key);
                    TextView valueView = (TextView) item.findViewById(R.id.value);
                    keyView.setText(getString(R.string.exam_score_grade_subject, String.valueOf(total)));
                    List<GradeSettingsResp.GradeSetting.SubjectOption> subjects = gradeSetting.getSubjects();
                    if (subjects != null && !subjects.isEmpty()) {
                        // allSubjects is filled only once, from the first setting with a non-empty
                        // subject list, and is never added to after that.
                        if (allSubjects.isEmpty()) {
                            allSubjects.addAll(subjects);
                        }

                        StringBuilder subjectSb = new StringBuilder();
                        for (int k = 0; k < subjects.size(); k++) {
                            GradeSettingsResp.GradeSetting.SubjectOption subjectOption = subjects.get(k);
                            // Only options whose isSelect equals ENABLED count as chosen; their
                            // names are joined with the comma format string.
                            if (subjectOption != null && subjectOption.getIsSelect() != null && Constants.ToggleFlag.ENABLED.equals(subjectOption.getIsSelect())) {
                                if (!StringUtils.isEmpty(subjectOption.getName())) {
                                    subjectSb.append(subjectOption.getName());
                                    subjectSb.append(getString(R.string.comma_format_string));
                                }

                                selectedSubjects.add(subjectOption);
                                gradeSubjects.add(subjectOption);
                            }
                        }

                        // Removes the last appended character, so with a one-character separator
                        // "Math,English," becomes "Math,English".
                        if (!StringUtils.isEmpty(subjectSb.toString())) {
                            if (subjectSb.length() > 0) {
                                subjectSb.deleteCharAt(subjectSb.length() - 1);
                                valueView.setText(StringUtils.nullToEmpty(subjectSb.toString()));
                            }
                        }
                    }
                    // The row carries the action, the setting's index and the setting itself,
                    // which onClick reads back.
                    item.setOnClickListener(this);
                    item.setTag(R.id.action, "set_subject_category");
                    item.setTag(R.id.position, i);
                    // Cuts the setting's own subject list down to the selected options, so
                    // unselected ones are no longer in the model; onClick adds the missing ones
                    // back before opening the editor.
                    subjects.clear();
                    subjects.addAll(gradeSubjects);
                    item.setTag(R.id.category, gradeSetting);
                    rootView.addView(item);
                }

                //分数段
                List<GradeSettingsResp.GradeSetting.ScoreRange> scoreRanges = gradeSetting.getChilds();
                if (scoreRanges != null && !scoreRanges.isEmpty()) {
                    int j = 0;

                    for (GradeSettingsResp.GradeSetting.ScoreRange scoreRange : scoreRanges) {
                        View groupItem = inflater.inflate(R.layout.pref_item_a, rootView, false);
                        ((TextView) groupItem.findViewById(R.id.key)).setText(StringUtils.nullToEmpty(scoreRange.getValue()));
                        TextView valueView = (TextView) groupItem.findViewById(R.id.value);  //分数范围

                        // Shown as ceiling-floor, for example 100 and 90 give "100-90"; if either
                        // bound is missing, a hint is shown instead.
                        if (scoreRange.getCeiling() != null && scoreRange.getFloor() != null) {
                            valueView.setText(StringUtils.nullToEmpty(String.valueOf(scoreRange.getCeiling())) + "-" + StringUtils.nullToEmpty(String.valueOf(scoreRange.getFloor())));
                        } else {
                            valueView.setHint(R.string.exam_score);
                        }
                        groupItem.setOnClickListener(this);
                        groupItem.setTag(R.id.action, "set_grade_score");
                        groupItem.setTag(R.id.position, i);
                        groupItem.setTag(R.id.category, scoreRange);
                        // keep_flag holds the range's index within the setting and returns as
                        // "grade_child_position".
                        groupItem.setTag(R.id.keep_flag, j);

                        rootView.addView(groupItem);
                        j++;
                    }

                    View item = inflater.inflate(R.layout.pref_item_a, rootView, false);
                    ((TextView) item.findViewById(R.id.key)).setText(R.string.add_new_exam_score_grade);
                    item.setOnClickListener(this);
                    item.setTag(R.id.action, "add_new_grade");
                    item.setTag(R.id.position, i);
                    rootView.addView(item);


                    // This row opens the segment statistics editor for this setting.
                    View segment = inflater.inflate(R.layout.pref_item_a, rootView, false);
                    ((TextView) segment.findViewById(R.id.key)).setText(R.string.exam_segment_statistics);
                    TextView segmentView = (TextView) segment.findViewById(R.id.value);
                    if (gradeSetting.getSectionScore() != null) {
                        segmentView.setText(getString(R.string.publish_group_evaluate_remark_score_fmt, String.valueOf(gradeSetting.getSectionScore())));

                        // The current score is stored as a string only when one is set; onClick
                        // passes it to the editor as the starting text.
                        segment.setTag(R.id.category, String.valueOf(gradeSetting.getSectionScore()));

                    }
                    UIAction.setBackgroundKeepPadding(segment, R.drawable.bg_pref_item_divider_none);
                    segment.setOnClickListener(this);
                    segment.setTag(R.id.action, "add_exam_segment");
                    segment.setTag(R.id.position, i);
                    rootView.addView(segment);
                }
                // A divider follows each non-null setting, including one that produced no rows.
                View divider = inflater.inflate(R.layout.list_section_item, rootView, false);
                rootView.addView(divider);
                i++;
            }
        }

        // add new subject
        View item = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item_a, rootView, false);
        ((TextView) item.findViewById(R.id.key)).setText(R.string.add_category_course_title);
        // This row is added even when grades is null or empty, so a first setting can still be
        // created.
        item.setOnClickListener(this);
        item.setTag(R.id.action, "add_new_subject");
        rootView.addView(item);

        // Must run after selectedSubjects has been rebuilt above, because it compares against it.
        buildMissingSubjects();
    }

    /**
     * 构建未选定的课程列表
     */
    private void buildMissingSubjects() {
        // Finds subjects in allSubjects whose names appear nowhere in selectedSubjects across all
        // settings. For example, all = Math, English, Physics and selected = Math gives English
        // and Physics as new unselected options.
        missingSubjects.clear();

        // With nothing selected and no known subjects, missingSubjects stays empty and
        // "add_new_subject" shows a toast.
        if (selectedSubjects.isEmpty() && (allSubjects == null || allSubjects.isEmpty())) {
            return;
        }
        //need to find a missing list
        if (allSubjects == null) {
            return;
        }
        if (!allSubjects.isEmpty()) {
            List<String> allList = new ArrayList<>();
            List<String> selectList = new ArrayList<>();
            for (GradeSettingsResp.GradeSetting.SubjectOption option : allSubjects) {
                if (option == null || StringUtils.isEmpty(option.getName())) {
                    continue;
                }
                allList.add(option.getName());
            }
            // Names are compared as strings, so an option matches by name even when it is a
            // different object.
            for (GradeSettingsResp.GradeSetting.SubjectOption option : selectedSubjects) {
                if (option == null || StringUtils.isEmpty(option.getName())) {
                    continue;
                }
                selectList.add(option.getName());
            }

            // A name that appears twice in allSubjects produces two missing entries.
            for (String item : allList) {
                if (!selectList.contains(item)) {
                    // missing one;
                    GradeSettingsResp.GradeSetting.SubjectOption subjectOption = new GradeSettingsResp.GradeSetting.SubjectOption();
                    subjectOption.setIsSelect(Constants.ToggleFlag.DISABLED);
                    subjectOption.setName(item);
                    missingSubjects.add(subjectOption);
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        // The title bar buttons are matched by id; every row from renderGrades is handled under
        // R.id.item and told apart by its action tag.
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn:
                submitGrades();
                break;
            case R.id.item: {
                final String action = (String) v.getTag(R.id.action);
                if ("set_subject_category".equals(action)) {
                    GradeSettingsResp.GradeSetting gradeSetting = (GradeSettingsResp.GradeSetting) v.getTag(R.id.category);
                    final int index = (Integer) v.getTag(R.id.position);
                    if (gradeSetting == null) {
                        return;
                    }
                    // The subject list is changed in place: it is reduced to the selected options
                    // by renderGrades, and missing options are put in front. removeAll first stops
                    // the same missing objects from being added twice when the row is tapped again
                    // without a render in between.
                    if (gradeSetting.getSubjects() != null) {
                        gradeSetting.getSubjects().removeAll(missingSubjects);
                        gradeSetting.getSubjects().addAll(0, missingSubjects);
                    }
                    String jsonData = gradeSetting.toJsonString();
                    if (StringUtils.isEmpty(jsonData)) {
                        return;
                    }
                    Intent intent = NormalActivity.createExamSubjectIntent(getActivity(), jsonData);
                    intent.putExtra("position", index);
                    intent.putExtra("message_type", messageType);
                    // The index comes back as "position" and is used by request code 101 in
                    // onActivityResult.
                    startActivityForResult(intent, 101);

                } else if ("set_grade_score".equals(action)) {
                    // parentIndex picks the setting in grades and childIndex picks the range
                    // within it.
                    GradeSettingsResp.GradeSetting.ScoreRange gradeChild = (GradeSettingsResp.GradeSetting.ScoreRange) v.getTag(R.id.category);
                    final int parentIndex = (Integer) v.getTag(R.id.position);
                    final int childIndex = (Integer) v.getTag(R.id.keep_flag);
                    if (gradeChild == null) {
                        return;
                    }
                    String jsonData = gradeChild.toJsonString();
                    if (StringUtils.isEmpty(jsonData)) {
                        return;
                    }
                    // The false flag opens the editor on an existing range with its JSON; the add
                    // path passes an empty string and true.
                    Intent intent = NormalActivity.createExamGradeIntent(getActivity(), jsonData, false);
                    intent.putExtra("position", parentIndex);
                    intent.putExtra("grade_child_position", childIndex);
                    startActivityForResult(intent, 102);

                } else if ("add_new_grade".equals(action)) {
                    final int index = (Integer) v.getTag(R.id.position);
                    // No range index is sent, which is why onActivityResult accepts a missing
                    // child index only when the add flag is set.
                    Intent intent = NormalActivity.createExamGradeIntent(getActivity(), "", true);
                    intent.putExtra("position", index);
                    startActivityForResult(intent, 102);
                } else if ("add_exam_segment".equals(action)) {
                    final int index = (Integer) v.getTag(R.id.position);
                    String segment = (String) v.getTag(R.id.category);
                    // The segment score is edited in the grade editor and returns through request
                    // code 104 with "text" and "position".
                    Intent intent = NormalActivity.createExamGradeIntent(getActivity(), "", true);
                    intent.putExtra("exam_set_segment ", true);
                    intent.putExtra("position", index);
                    if (!StringUtils.isEmpty(segment)) {
                        intent.putExtra("text", segment);
                    }
                    startActivityForResult(intent, 104);
                } else if ("add_new_subject".equals(action)) {
                    // When every known subject is already selected, no new setting can be made.
                    if (missingSubjects.isEmpty()) {
                        showShortToast(R.string.exam_no_subject_create);
                        return;
                    }

                    GradeSettingsResp.GradeSetting gradeSetting = new GradeSettingsResp.GradeSetting();
                    // The new setting starts with every missing subject, each marked DISABLED by
                    // buildMissingSubjects.
                    gradeSetting.setSubjects(missingSubjects);
                    String jsonData = gradeSetting.toJsonString();
                    Intent intent = NormalActivity.createExamSubjectIntent(getActivity(), jsonData);
                    intent.putExtra("message_type", messageType);
                    intent.putExtra("exam_add_new_grade", true);
                    startActivityForResult(intent, 103);
                }
            }
            break;
            default:
                break;
        }
    }

    private CategoryRequestManager getGradeService() {
        // Uses the application context, so the manager does not hold on to the activity.
        if (gradeService == null) {
            gradeService = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return gradeService;
    }


    private void submitGrades() {
        // Missing group number, grade id or settings make the submit button do nothing, with no
        // message.
        if (StringUtils.isEmpty(groupNumber) || StringUtils.isEmpty(gradeId)) {
            return;
        }
        if (grades == null || grades.isEmpty()) {
            return;
        }
        // Levels start at 1 and follow list order; a null entry is skipped but still uses a
        // number, so A, null, B get levels "1" and "3".
        int i = 1;

        for (GradeSettingsResp.GradeSetting grade : grades) {
            if (grade == null) {
                i++;
                continue;
            }
            // The level is set before this entry is checked, so a failed submit still leaves
            // earlier entries renumbered.
            grade.setLevel(String.valueOf(i));
            // Each setting needs a total, at least one subject, and at least one range with value,
            // ceiling and floor. The first gap found shows a toast and stops the submit.
            if (grade.getTotal() == null) {
                showShortToast(R.string.exam_score_input_tip);
                return;
            }


            List<GradeSettingsResp.GradeSetting.SubjectOption> subjectOptions = grade.getSubjects();

            if (subjectOptions == null || subjectOptions.isEmpty()) {
                showShortToast(R.string.exam_make_subject_please);
                return;
            }
            List<GradeSettingsResp.GradeSetting.ScoreRange> scoreRanges = grade.getChilds();
            if (scoreRanges == null || scoreRanges.isEmpty()) {
                showShortToast(R.string.exam_make_grade_please);
                return;
            }

            for (GradeSettingsResp.GradeSetting.ScoreRange scoreRange : scoreRanges) {
                if (scoreRange == null) {
                    showShortToast(R.string.exam_make_grade_please);
                    return;
                }
                if (StringUtils.isEmpty(scoreRange.getValue()) || scoreRange.getCeiling() == null || scoreRange.getFloor() == null) {
                    showShortToast(R.string.exam_make_grade_please);
                    return;
                }
            }
            i++;
        }

        // The request wraps the live grades list together with the grade id and group number from
        // the arguments.
        GradeSettingsResp resp = new GradeSettingsResp();
        resp.setGrade(gradeId);
        resp.setGroupId(groupNumber);
        resp.setSettings(grades);
        ensureHandler();

        // A loading indicator stays up while the request runs.
        showLoadingWithId(R.string.submitting_data, true);
        getGradeService().addExamGradeSetting(getCurrentUserId(), resp, new WeakRefResponseListener(this));

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any missing argument stays null; submitGrades then refuses to send when the group number
        // or grade id is empty.
        Bundle data = getArguments();
        if (data != null) {
            groupNumber = data.getString("group_number");

            messageType = data.getString("message_type");


            gradeId = data.getString("grade_id");
            gradeName = data.getString("grade_name");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title falls back to empty text; the left button goes back and the right button
        // submits, both through onClick.
        UIAction.setTitleText(this, StringUtils.nullToEmpty(gradeName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        rootView = (LinearLayout) view.findViewById(R.id.root_view);
        emptyView = view.findViewById(R.id.empty_view);
        // The lists are created here, before the first render or editor result can use them, and a
        // new view starts with empty lists.
        allSubjects = new ArrayList<>();
        missingSubjects = new ArrayList<>();
        selectedSubjects = new ArrayList<>();
        gradeSubjects = new ArrayList<>();
    }
}
