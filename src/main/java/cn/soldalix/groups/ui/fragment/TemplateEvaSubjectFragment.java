/*
 * Shows a list of subjects in one of two modes, chosen by the "message_type" argument. In mode
 * "1123", a grade-setting JSON in "text" is parsed into gradeInfo. A full-score header is added
 * and subjects can be toggled; confirming or deleting sends the updated JSON and the list position
 * back as the result. In any other mode, "text" is a JSON list of categories, each shown as
 * checked with no click handling. onCreate must read the arguments before onViewCreated and
 * onActivityCreated use messageType and text. gradeInfo and scoreEdit are shared by the header,
 * the submit path and the delete path.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.GradeSettingsResp;
import cn.soldalix.groups.logic.transport.data.GroupCategory;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.ui.comm_view.CheckBoxView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板评量>选择科目
 */
@FragmentName("TemplateEvaSubjectFragment")
public class TemplateEvaSubjectFragment extends PrefListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {


    /**
     * Result extra key; it is set to true only when the result comes from the delete action.
     */
    public static final String IS_DELETED = "IS_DELETED";
    /**
     * Argument key. When it is true and the grade setting has no score ranges, submitting creates
     * four default ranges.
     */
    public static final String EXAM_ADD_NEW_GRADE = "exam_add_new_grade";
    private String text;
    private boolean addNewGrade;
    /**
     * Stays -1 when no "position" argument is given; it is returned unchanged in every result so
     * the caller can tell which item was edited.
     */
    private int position = -1;

    private String messageType;

    private SubjectAdapter subjectAdapter;

    private GradeSettingsResp.GradeSetting gradeInfo;
    private EditText scoreEdit;
    private View deleteView;


    /**
     * Marks every subject as DISABLED, then returns the whole grade setting with IS_DELETED set.
     * If gradeInfo is null or serializes to an empty string, nothing is returned and the screen
     * stays open.
     */
    private void deleteSelectedSubjects() {
        if (null == gradeInfo) {
            return;
        }
        List<GradeSettingsResp.GradeSetting.SubjectOption> subjects = gradeInfo.getSubjects();
        if (subjects != null && !subjects.isEmpty()) {
            for (GradeSettingsResp.GradeSetting.SubjectOption option : subjects) {
                if (option != null) {
                    option.setIsSelect(Constants.ToggleFlag.DISABLED);
                }
            }
        }
        String json = gradeInfo.toJsonString();
        if (!StringUtils.isEmpty(json)) {
            Intent intent = new Intent();
            intent.putExtra("text", json);
            intent.putExtra(IS_DELETED, true);
            intent.putExtra("position", position);
            setResultAndFinish(intent);
        }

    }

    /**
     * Supplies the layout resource used by the base list fragment.
     */
    @Override
    protected int finishActivity() {
        return R.layout.subject_select_view;
    }

    @Override
    protected boolean isItemClickEnabled() {
        // Only in mode "1123" can list rows be clicked; in the other mode the rows are
        // display-only.
        return "1123".equals(messageType);
    }

    private SubjectAdapter getAdapter() {
        // Created lazily so onViewCreated and the refresh methods share one adapter instance.
        if (subjectAdapter == null) {
            subjectAdapter = new SubjectAdapter(getActivity());
        }
        return subjectAdapter;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Mode "1123" adds a confirm button to the title bar and a visible delete view; both are
        // routed through onClick.
        if ("1123".equals(messageType)) {
            UIAction.setTitleRes(this, R.string.score_grade_subject);
            UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
            deleteView = view.findViewById(R.id.delete);
            View mask = view.findViewById(R.id.window);
            mask.setBackgroundResource(R.color.white);
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(this);
        } else {
            // 应用评价
            UIAction.setTitleRes(this, R.string.evaluation_subjects);
        }
        // The adapter is set here while still empty; onActivityCreated fills it after parsing
        // text.
        listView.setAdapter(getAdapter());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Each value is read only if present, so missing arguments leave the defaults: null
        // messageType and text, position -1, addNewGrade false.
        if (data.containsKey("message_type")) {
            messageType = data.getString("message_type");
        }
        if (data.containsKey("position")) {
            position = data.getInt("position");
        }
        if (data.containsKey("text")) {
            text = data.getString("text");
        }
        if (data.containsKey(EXAM_ADD_NEW_GRADE)) {
            addNewGrade = data.getBoolean(EXAM_ADD_NEW_GRADE, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no input text there is nothing to show, so the screen closes at once.
        if (StringUtils.isEmpty(text)) {
            finishCurrent();
            return;
        }
        if ("1123".equals(messageType)) {
            // 组成科目设置
            gradeInfo = GradeSettingsResp.GradeSetting.parse(text);
            // If parsing fails, gradeInfo stays null; submitScore and deleteSelectedSubjects then
            // return without doing anything.
            if (gradeInfo == null) {
                return;
            }
            List<GradeSettingsResp.GradeSetting.SubjectOption> subjects = gradeInfo.getSubjects();
            // The score header is added only when there are subjects. With no subjects, scoreEdit
            // stays null and submitScore does nothing.
            if (subjects != null && !subjects.isEmpty()) {
                addScoreInputHeader(gradeInfo);
                refreshSubjectList(subjects);
            }
        } else {
            // 应用评价
            Gson gson = new Gson();
            // An anonymous TypeToken subclass keeps the generic List<GroupCategory> type so Gson
            // can build the list elements.
            List<GroupCategory> subjectList = gson.fromJson(text, new TypeToken<List<GroupCategory>>() {
            }.getType());
            if (subjectList != null && !subjectList.isEmpty()) {
                refreshGradeList(subjectList);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (!"1123".equals(messageType)) {
            return;
        }
        if (adapterView instanceof ListView) {
            ListView lv = (ListView) adapterView;
            // addScoreInputHeader adds two headers, the score row and a section row, so positions
            // 0 and 1 fall below the header count and are ignored.
            if (position - lv.getHeaderViewsCount() < 0) {
                return;
            }
        }
        GradeSettingsResp.GradeSetting.SubjectOption item = (GradeSettingsResp.GradeSetting.SubjectOption) adapterView.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        // The item is changed in place, so the adapter only needs to redraw to show the new check
        // state.
        onSingleSelected(item);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The title-bar image button submits; the delete view clears selections; any other id goes
        // to the base class.
        if (id == R.id.title_right_img_btn) {
            submitScore();
        } else if (id == R.id.delete) {
            deleteSelectedSubjects();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Validates and returns the grade setting. An empty score shows a prompt, no selected subject
     * shows another prompt, and otherwise the total and possibly the score ranges are updated
     * before the JSON is returned.
     */
    private void submitScore() {
        if (gradeInfo == null || scoreEdit == null) {
            return;
        }
        int tip;
        if (StringUtils.isEmpty(scoreEdit.getText().toString())) {
            tip = R.string.exam_score_input_tip;
        } else {
            boolean hasSelected = false;
            List<GradeSettingsResp.GradeSetting.SubjectOption> subjects = gradeInfo.getSubjects();
            if (subjects != null && !subjects.isEmpty()) {
                for (GradeSettingsResp.GradeSetting.SubjectOption option : subjects) {
                    // The loop does not stop at the first match; one ENABLED subject is enough to
                    // allow submitting.
                    if (Constants.ToggleFlag.ENABLED.equals(option.getIsSelect())) {
                        hasSelected = true;
                    }
                }
            }
            if (hasSelected) {
                Long fullScore = Long.valueOf(scoreEdit.getText().toString());
                // Ranges and total are touched only when the entered score differs from the stored
                // total. A null stored total never equals the entry, so it is always replaced.
                if (!fullScore.equals(gradeInfo.getTotal())) {
                    List<GradeSettingsResp.GradeSetting.ScoreRange> scoreRanges = gradeInfo.getChilds();
                    if (scoreRanges != null && !scoreRanges.isEmpty()) {
                        // Only full scores of 100, 120 and 150 have preset ranges. Any other score
                        // keeps the existing ranges and only updates the total. For example,
                        // entering 120 over four ranges gives 100–120, 85–100, 70–85 and 0–70.
                        if (fullScore == 100) {
                            applyScoreLevels(scoreRanges, 100);
                        } else if (fullScore == 120) {
                            applyScoreLevels(scoreRanges, 120);
                        } else if (fullScore == 150) {
                            applyScoreLevels(scoreRanges, 150);
                        }
                    } else if (addNewGrade) {
                        createDefaultLevels(fullScore);
                    }

                    gradeInfo.setTotal(Long.valueOf(scoreEdit.getText().toString()));
                }
                String json = gradeInfo.toJsonString();
                if (!StringUtils.isEmpty(json)) {
                    Intent intent = new Intent();
                    intent.putExtra("text", json);
                    intent.putExtra("position", position);
                    setResultAndFinish(intent);
                }
                return;
            } else {
                tip = R.string.exam_select_subject_please;
            }
        }
        showShortToast(tip);
    }

    private void onSingleSelected(GradeSettingsResp.GradeSetting.SubjectOption select) {
        // Toggles the flag: null becomes ENABLED, ENABLED becomes DISABLED, and any other value
        // becomes ENABLED.
        select.setIsSelect(null == select.getIsSelect() ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.ENABLED.equals(select.getIsSelect()) ? Constants.ToggleFlag.DISABLED : Constants.ToggleFlag.ENABLED);
    }

    /**
     * Draws each row as a check box with a name. In mode "1123" the box follows the subject's
     * flag; in the other mode it is always checked.
     */
    private class SubjectAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        public SubjectAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            setDividersEnabled(false);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
            // getItemViewType always returns 1, so this branch handles every row.
            if (viewType == 1) {
                GridItemViews.CategoryViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.select_list_item, parent, false);
                    holder = new GridItemViews.CategoryViewHolder();
                    holder.groupView = convertView.findViewById(R.id.group);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                    holder.textView = (TextView) convertView.findViewById(R.id.text);
                    // The row's group view is cast to CheckableChild and linked to its check box.
                    // This cast requires the layout's group view to implement that interface.
                    CheckBoxView.CheckableChild child = (CheckBoxView.CheckableChild) holder.groupView;
                    child.setCheckableChild(holder.checkBox);
                    convertView.setTag(holder);
                } else {
                    holder = (GridItemViews.CategoryViewHolder) convertView.getTag();
                }

                boolean equals = "1123".equals(messageType);
                Object info = getItem(position);

                if (equals) {
                    GradeSettingsResp.GradeSetting.SubjectOption select = (GradeSettingsResp.GradeSetting.SubjectOption) info;
                    if (select == null) {
                        return convertView;
                    }
                    if (Constants.ToggleFlag.ENABLED.equals(select.getIsSelect())) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                    holder.textView.setText(StringUtils.safeText(select.getName()));
                } else {
                    GroupCategory subject = (GroupCategory) info;
                    if (subject == null) {
                        return convertView;
                    }
                    holder.checkBox.setChecked(true);
                    holder.textView.setText(StringUtils.safeText(subject.getName()));

                }
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }
    }

    /**
     * Adds two non-selectable headers: an editable full-score row and a section row. The header
     * count that onItemClick subtracts depends on both.
     */
    private void addScoreInputHeader(GradeSettingsResp.GradeSetting gradeInfo) {
        View headView = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item_edit, listView, false);
        headView.findViewById(R.id.arrow).setVisibility(View.GONE);
        UIAction.setKeyTextRes(headView, R.string.exam_full_score);
        scoreEdit = (EditText) headView.findViewById(R.id.edit);
        scoreEdit.setTextColor(getResources().getColor(R.color.pref_item_value_normal));
        scoreEdit.setVisibility(View.VISIBLE);
        scoreEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The number input type and the three-character limit keep the entry to at most three
        // digits, so Long.valueOf in submitScore reads a value from 0 to 999.
        scoreEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        scoreEdit.setHint(R.string.exam_score);
        // A grade setting with no total shows 100 by default.
        scoreEdit.setText(gradeInfo.getTotal() == null ? String.valueOf(100) : StringUtils.safeText(String.valueOf(gradeInfo.getTotal())));

        // Passing false as the selectable flag stops the header from being selected as a list row.
        listView.addHeaderView(headView, null, false);

        View sectionView = LayoutInflater.from(getActivity()).inflate(R.layout.list_section_item, listView, false);
        listView.addHeaderView(sectionView, null, false);
    }

    /**
     * Rewrites the ceiling and floor of the first four ranges in order, from best to worst, for a
     * full score of 100, 120 or 150. Ranges after the fourth and range names are left unchanged.
     * For 100 the bands are 85–100, 70–85, 60–70 and 0–60.
     */
    private void applyScoreLevels(List<GradeSettingsResp.GradeSetting.ScoreRange> scoreRanges, int value) {
        for (int i = 0; i < scoreRanges.size(); i++) {
            switch (i) {
                case 0:
                    if (value == 100) {
                        scoreRanges.get(i).setCeiling(100);
                        scoreRanges.get(i).setFloor(85);
                    } else if (value == 120) {
                        scoreRanges.get(i).setCeiling(120);
                        scoreRanges.get(i).setFloor(100);
                    } else if (value == 150) {
                        scoreRanges.get(i).setCeiling(150);
                        scoreRanges.get(i).setFloor(130);
                    }
                    break;
                case 1:
                    if (value == 100) {
                        scoreRanges.get(i).setCeiling(85);
                        scoreRanges.get(i).setFloor(70);
                    } else if (value == 120) {
                        scoreRanges.get(i).setCeiling(100);
                        scoreRanges.get(i).setFloor(85);
                    } else if (value == 150) {
                        scoreRanges.get(i).setCeiling(130);
                        scoreRanges.get(i).setFloor(100);
                    }
                    break;
                case 2:
                    if (value == 100) {
                        scoreRanges.get(i).setCeiling(70);
                        scoreRanges.get(i).setFloor(60);
                    } else if (value == 120) {
                        scoreRanges.get(i).setCeiling(85);
                        scoreRanges.get(i).setFloor(70);
                    } else if (value == 150) {
                        scoreRanges.get(i).setCeiling(100);
                        scoreRanges.get(i).setFloor(80);
                    }
                    break;
                case 3:
                    if (value == 100) {
                        scoreRanges.get(i).setCeiling(60);
                        scoreRanges.get(i).setFloor(0);
                    } else if (value == 120) {
                        scoreRanges.get(i).setCeiling(70);
                        scoreRanges.get(i).setFloor(0);
                    } else if (value == 150) {
                        scoreRanges.get(i).setCeiling(80);
                        scoreRanges.get(i).setFloor(0);
                    }
                    break;
            }
        }
    }
    private void refreshGradeList(List<GroupCategory> roleList) {
        SubjectAdapter adapter = getAdapter();
        adapter.setItems(roleList);
        adapter.notifyDataSetChanged();
    }
    private void refreshSubjectList(List<GradeSettingsResp.GradeSetting.SubjectOption> subjects) {
        SubjectAdapter adapter = getAdapter();
        adapter.setItems(subjects);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds four new ranges named best, good, pass and fail, using the same bands as
     * applyScoreLevels, and replaces gradeInfo's ranges with them. For a full score other than
     * 100, 120 or 150, the ranges get names but no ceiling or floor.
     */
    private void createDefaultLevels(Long fullScore) {
        List<GradeSettingsResp.GradeSetting.ScoreRange> scoreRanges = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            GradeSettingsResp.GradeSetting.ScoreRange scoreRange = new GradeSettingsResp.GradeSetting.ScoreRange();
            switch (i) {
                case 0:
                    scoreRange.setValue(getString(R.string.exam_best_score));
                    if (fullScore == 100) {
                        scoreRange.setCeiling(100);
                        scoreRange.setFloor(85);
                    } else if (fullScore == 120) {
                        scoreRange.setCeiling(120);
                        scoreRange.setFloor(100);
                    } else if (fullScore == 150) {
                        scoreRange.setCeiling(150);
                        scoreRange.setFloor(130);
                    }
                    break;
                case 1:
                    scoreRange.setValue(getString(R.string.exam_good_score));
                    if (fullScore == 100) {
                        scoreRange.setCeiling(85);
                        scoreRange.setFloor(70);
                    } else if (fullScore == 120) {
                        scoreRange.setCeiling(100);
                        scoreRange.setFloor(85);
                    } else if (fullScore == 150) {
                        scoreRange.setCeiling(130);
                        scoreRange.setFloor(100);
                    }
                    break;
                case 2:
                    scoreRange.setValue(getString(R.string.exam_pass_score));
                    if (fullScore == 100) {
                        scoreRange.setCeiling(70);
                        scoreRange.setFloor(60);
                    } else if (fullScore == 120) {
                        scoreRange.setCeiling(85);
                        scoreRange.setFloor(70);
                    } else if (fullScore == 150) {
                        scoreRange.setCeiling(100);
                        scoreRange.setFloor(80);
                    }
                    break;
                case 3:
                    scoreRange.setValue(getString(R.string.exam_no_pass_score));
                    if (fullScore == 100) {
                        scoreRange.setCeiling(60);
                        scoreRange.setFloor(0);
                    } else if (fullScore == 120) {
                        scoreRange.setCeiling(70);
                        scoreRange.setFloor(0);
                    } else if (fullScore == 150) {
                        scoreRange.setCeiling(80);
                        scoreRange.setFloor(0);
                    }
                    break;
            }
            // Each range is added after its switch case, so the list always holds exactly four
            // ranges in best-to-fail order.
            scoreRanges.add(scoreRange);
        }
        gradeInfo.setChilds(scoreRanges);
    }
}
