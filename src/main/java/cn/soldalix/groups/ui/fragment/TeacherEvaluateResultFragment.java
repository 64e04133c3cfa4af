/*
 * Reuses the student evaluation result screen for staff, changing only the title and the detail
 * screen opened for an item.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.EncourageSummary;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 教职工：评测结果
 */
@FragmentName("TeacherEvaluateResultFragment")
public class TeacherEvaluateResultFragment extends StudentEvaluateResultFragment {

    /**
     * The title argument is unused; the detail screen gets the item's user id as a string, its
     * name and the type.
     */
    @Override
    protected void openResultDetail(String title, String type, EncourageSummary.EvaluateTeacherItem item) {
        Intent i = NormalActivity.newEvaluateResultDetailIntent(getActivity(), String.valueOf(item.getUserId()), item.getName(), type);
        startActivity(i);
    }

    @Override
    protected String popFragment() {
        return getString(R.string.teacher_evaluate_result_title);
    }
}
