/*
 * Edits one exam grade (a name plus an upper and a lower score) or picks a score segment size, and
 * returns the choice to the caller as an activity result. onCreate reads the arguments that pick
 * the mode, and onActivityCreated then builds either the segment list or the grade form into
 * rootLayout. The form's EditText views are kept in fields so that the confirm button can read
 * them later. Each confirming path puts "text" and "position" into an Intent for
 * setResultAndFinish, and grade saves and deletes also carry the child position. Grade names are
 * limited by display width through the inner LengthLimitFilter.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GradeSettingsResp;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

/*
* 创建成绩等级
* */
@SuppressWarnings("unused")
@FragmentName("ExamGradeEditFragment")
public class ExamGradeEditFragment extends BaseFragment implements View.OnClickListener {


    // 成绩分级 成绩分段参数 设置
    private String gradeText;
    // 判断是创建新的成绩等级还是更改已有的成绩等级
    private boolean addNewGrade;
    // 是否为成绩分段界面
    private boolean isSegmentMode;
    /**
     * Both positions are only passed through: read from the arguments and echoed in result Intents
     * so the caller can find the entry. -1 remains only when there is no arguments bundle at all,
     * since getInt on a bundle without the key gives 0.
     */
    private int position = -1;
    private int childPosition=-1;
    /**
     * Set only in segment mode, which is why the confirm handler checks it for null.
     */
    private EditText segmentEdit;
    private LinearLayout rootLayout;
    /**
     * Built on the first delete tap, reused after that, and dropped in onDestroyView.
     */
    private MessageDialog deleteDialog;

    /**
     * Null until addGradeFields runs. finishActivity treats a null gradeNameEdit as a sign that no
     * form exists.
     */
    private EditText gradeNameEdit;
    private EditText scoreLimitEdit;
    private EditText lowerLimitEdit;
    /**
     * Parsed from gradeText when editing, or created empty in finishActivity when adding, then
     * filled from the form and serialised.
     */
    private GradeSettingsResp.GradeSetting.ScoreRange gradeItem;
    private View deleteView;
    private View emptyView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every flag stays false, so onActivityCreated takes the edit branch
        // with a null gradeText and builds nothing.
        final Bundle bundle = getArguments();
        if (null != bundle) {
            this.gradeText = bundle.getString("text");
            this.addNewGrade = bundle.getBoolean("exam_add_new_grade", false);
            this.position = bundle.getInt("position");
            this.childPosition=bundle.getInt("grade_child_position");
            this.isSegmentMode = bundle.getBoolean("exam_set_segment ", false);
        }

    }

    @Override
    protected
    @Nullable
    View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_new_home_work_manage, container, false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, isSegmentMode ? R.string.exam_segment_title : R.string.exam_grade_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        rootLayout = (LinearLayout) view.findViewById(R.id.root_view);
        deleteView = view.findViewById(R.id.delete);
        emptyView = view.findViewById(R.id.empty_view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Segment mode wins over the add flag. Editing needs a non-empty gradeText to show
        // anything.
        if (isSegmentMode) {
            List<String> segments = new ArrayList<>();
            segments.add(getString(R.string.exam_score_five_section));
            segments.add(getString(R.string.exam_score_ten_section));
            segments.add(getString(R.string.exam_score_fifteen_section));
            segments.add(getString(R.string.exam_score_twenty_section));
            addSegmentItems(segments);
        } else if (addNewGrade) {
            // The values passed here do not matter, because addGradeFields skips prefilling
            // whenever addNewGrade is set.
            addGradeFields("", null, null);

        } else {
            if (!StringUtils.isEmpty(gradeText)) {
                // If parsing yields null, bindGradeItem shows the empty view instead of a form.
                gradeItem = GradeSettingsResp.GradeSetting.ScoreRange.parse(gradeText);
                bindGradeItem(gradeItem);
            } else {
                // No form and no delete button are built here. Confirming then does nothing,
                // because gradeNameEdit stays null.
                return;
            }
        }

    }

    private void bindGradeItem(final GradeSettingsResp.GradeSetting.ScoreRange item) {
        if (item != null) {
            rootLayout.removeAllViews();
            addGradeFields(item.getValue(), item.getCeiling(), item.getFloor());
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // The delete button is shown even when parsing failed, so an entry that cannot be read can
        // still be removed.
        deleteView.setVisibility(View.VISIBLE);
        deleteView.setOnClickListener(this);
    }

    // 新建 创建成绩等级
    private void addGradeFields(String name, Integer limit, Integer under) {
        // Clearing first keeps a repeated call from stacking a second set of rows.
        rootLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        //等级命名
        View nameItem = inflater.inflate(R.layout.input_value_item, rootLayout, false);
        ((TextView)
                nameItem.findViewById(R.id.tip)).setText(R.string.exam_grade_name);
        gradeNameEdit = (EditText) nameItem.findViewById(R.id.input_score);
        // Width 10 allows 10 ASCII characters or 5 wider ones.
        gradeNameEdit.setFilters(new InputFilter[]{new LengthLimitFilter(10, true)});
        gradeNameEdit.setHint(R.string.exam_grade_name_input_limit);
        if (!addNewGrade)
            gradeNameEdit.setText(StringUtils.nullToEmpty(name));
        rootLayout.addView(nameItem);
        //成绩 上限
        View limitItem = inflater.inflate(R.layout.input_value_item, rootLayout, false);
        ((TextView) limitItem.findViewById(R.id.tip)).setText(R.string.exam_score_limit);
        scoreLimitEdit = (EditText) limitItem.findViewById(R.id.input_score);
        // The number input type applies only to the two score fields. The name field keeps free
        // text.
        scoreLimitEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        scoreLimitEdit.setHint(R.string.exam_score);
        if (!addNewGrade) {
            if (limit != null)
                scoreLimitEdit.setText(String.valueOf(limit));
        }
        rootLayout.addView(limitItem);
        //成绩 下限
        View underItem = inflater.inflate(R.layout.input_value_item, rootLayout, false);
        ((TextView)
                underItem.findViewById(R.id.tip)).setText(R.string.exam_score_lower_limit);
        lowerLimitEdit = (EditText) underItem.findViewById(R.id.input_score);
        lowerLimitEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        lowerLimitEdit.setHint(R.string.exam_score);
        if (!addNewGrade) {
            if (under != null)
                lowerLimitEdit.setText(String.valueOf(under));
        }
        // The last row gets a background with no bottom divider.
        UIAction.setBackgroundKeepPadding(underItem, R.drawable.bg_pref_item_divider_none);
        rootLayout.addView(underItem);
    }

    // 成绩分段
    private void addSegmentItems(List<String> segments) {
        // Without a created view there is nowhere to add rows.
        if (rootLayout == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View item = inflater.inflate(R.layout.list_section_item, rootLayout, false);
        ((TextView) item.findViewById(R.id.section_title)).setText(R.string.exam_segment_tip);
        rootLayout.addView(item);

        item = inflater.inflate(R.layout.pref_item_edit_unit, rootLayout, false);
        ((TextView) item.findViewById(R.id.key)).setText(R.string.user_state_custom);
        ((TextView) item.findViewById(R.id.unit)).setText(R.string.teacher_appraisal_unit);
        segmentEdit = (EditText) item.findViewById(R.id.value);
        segmentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A width of 2 with numeric input allows at most two digits, and excess input is dropped
        // with no toast.
        segmentEdit.setFilters(new InputFilter[]{new LengthLimitFilter(2, false)});
        segmentEdit.setHint(R.string.exam_score);
        // The custom field is prefilled with the current segment and the cursor is placed at its
        // end.
        segmentEdit.setText(StringUtils.nullToEmpty(gradeText));
        segmentEdit.setSelection(StringUtils.nullToEmpty(segmentEdit.getText().toString()).length());
        rootLayout.addView(item);
        if (segments != null) {
            for (String segment : segments) {
                if (!StringUtils.isEmpty(segment)) {
                    item = inflater.inflate(R.layout.pref_item, rootLayout, false);
                    item.setOnClickListener(this);
                    // The tag holds the raw segment string, which the R.id.item case of onClick
                    // returns as "text".
                    item.setTag(segment);
                    TextView keyView = (TextView)
                            item.findViewById(R.id.key);
                    keyView.setText(getString(R.string.exam_score_section_format, segment));
                    // The current choice is highlighted by comparing it to the incoming gradeText.
                    if (StringUtils.isEqual(segment, gradeText)) {
                        keyView.setTextColor(getResources().getColor(R.color.link_text));
                    }
                    rootLayout.addView(item);
                }
            }
        }
    }

    private void popFragment() {
        // With an empty gradeText the dialog closes but no result is sent and the screen stays
        // open.
        if (!StringUtils.isEmpty(gradeText)) {
            Intent intent = new Intent();
            intent.putExtra("text", gradeText);
            // IS_DELETED tells the result reader that the entry at position and child position was
            // removed rather than edited.
            intent.putExtra("IS_DELETED", true);
            intent.putExtra("position", position);
            intent.putExtra("grade_child_position",childPosition);
            setResultAndFinish(intent);
        }
    }

    private void finishActivity() {

        if (gradeItem == null) {
            gradeItem = new GradeSettingsResp.GradeSetting.ScoreRange();
        }

        // No form was built, so there is nothing to save.
        if (gradeNameEdit == null) {
            return;
        }
        // The checks run in order: name, upper score, lower score. The first empty one shows its
        // toast and stops the save.
        if (StringUtils.isEmpty(gradeNameEdit.getText().toString())) {
            showShortToast(R.string.exam_grade_name_input_tip);
            return;
        }
        if (StringUtils.isEmpty(scoreLimitEdit.getText().toString())) {
            showShortToast(R.string.exam_score_limit_input_tip);
            return;
        }
        if (StringUtils.isEmpty(lowerLimitEdit.getText().toString())) {
            showShortToast(R.string.exam_score_lower_limit_input_tip);
            return;
        }
        gradeItem.setValue(gradeNameEdit.getText().toString());
        // Integer.valueOf fails on text that is not an int or is out of range, for example
        // "99999999999". A failure on either score shows the upper-limit tip. The name is already
        // stored in gradeItem by then.
        try {
            gradeItem.setCeiling(Integer.valueOf(scoreLimitEdit.getText().toString()));
            gradeItem.setFloor(Integer.valueOf(lowerLimitEdit.getText().toString()));
        } catch (NumberFormatException e) {
            showShortToast(R.string.exam_score_limit_input_tip);
            return;
        }
        String text = gradeItem.toJsonString();
        final Intent intent = new Intent();
        intent.putExtra("text", text);
        // The add flag is echoed so the result says whether the grade is new or edited.
        intent.putExtra("exam_add_new_grade", addNewGrade);
        intent.putExtra("position", position);
        intent.putExtra("grade_child_position",childPosition);
        setResultAndFinish(intent);

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn: {
                getActivity().onBackPressed();
            }
            break;

            case R.id.title_right_img_btn: {
                if (isSegmentMode && segmentEdit != null) {
                    Intent intent = new Intent();
                    // The custom segment text is returned as typed, and may be empty. No child
                    // position is added here.
                    intent.putExtra("text", StringUtils.nullToEmpty(segmentEdit.getText().toString()));
                    intent.putExtra("position", position);
                    setResultAndFinish(intent);
                } else {
                    finishActivity();
                }
            }
            break;
            case R.id.delete:
                // A second tap while the dialog is open is ignored, so the dialog is not stacked.
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    return;
                }
                if (deleteDialog == null) {
                    deleteDialog = UIAction.createCommonDialog(getActivity());
                    // The confirmation message is set through setMaxProgress, as this dialog class
                    // is used here.
                    deleteDialog.setMaxProgress(R.string.view_group_image_avatar_delete_confirm_msg);
                    deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button acts. The negative button has no listener.
                            popFragment();
                        }
                    });
                    deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
                }
                deleteDialog.show();
                break;
            case R.id.item: {
                String text = (String) v.getTag();
                Intent intent = new Intent();
                intent.putExtra("text", StringUtils.nullToEmpty(text));
                intent.putExtra("position", position);
                setResultAndFinish(intent);
            }
            break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed so it does not outlive the view. It is nulled so the next view
        // builds a fresh one.
        if (deleteDialog != null) {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
            deleteDialog = null;
        }
    }

    // 按字符宽度限制输入长度：ASCII 计 1，其他字符计 2
    private class LengthLimitFilter implements InputFilter {
        /**
         * maxLength is counted in width units, not characters. showLimitTip decides whether typing
         * past it shows a toast.
         */
        private int maxLength;
        private boolean showLimitTip;

        /**
         * Characters below 128 (ASCII) count 1 unit, and all others count 2.
         */
        private int wideCharThreshold = 128;

        public LengthLimitFilter(int len, boolean tip) {
            this.maxLength = len;
            this.showLimitTip = tip;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // First pass: measure the existing text, stopping as soon as the width passes the
            // limit.
            int destLen = 0;
            int i = 0;
            while (destLen <= maxLength && i < dest.length()) {
                if (dest.charAt(i++) < wideCharThreshold) {
                    destLen++;
                } else {
                    destLen += 2;
                }
            }

            if (destLen > maxLength) {
                // If the existing text is already too wide, the prefix up to the character that
                // crossed the limit is returned. For example, an 11-wide ASCII text with max 10
                // gives its first 10 characters.
                return dest.subSequence(0, i - 1);
            }

            int keep = 0;
            i = 0;

            // Second pass: add source characters until the limit is passed. With max 10 and an
            // 8-wide text, typing two wide characters gives 10 (keep 1) and then 12 (keep 2).
            while (destLen <= maxLength && i < source.length()) {
                if (source.charAt(i++) < wideCharThreshold) {
                    destLen++;
                } else {
                    destLen += 2;
                }
                keep++;
            }

            if (destLen > maxLength) {
                // The character that crossed the limit is dropped, so the example above keeps 1.
                // The toast reports maxLength / 2, which is 5 for the name field.
                keep = keep - 1;
                if (showLimitTip) {
                    Toast.makeText(getActivity(), getString(R.string.input_limit_tip, maxLength / 2), Toast.LENGTH_SHORT).show();
                }
            }


            // Returning a shorter prefix of source makes EditText insert only that part. An empty
            // result rejects the typed input.
            return source.subSequence(0, keep);
        }
    }


}
