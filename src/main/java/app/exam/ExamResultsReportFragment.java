package app.exam;

import cn.soldalix.groups.ui.fragment.EvaluationViewPageFragment;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 考试成绩报告 (message type 1123): the exam results of a period, in the tab pages of a report.
 */
@FragmentName("ExamResultsReportFragment")
public class ExamResultsReportFragment extends EvaluationViewPageFragment {
}
