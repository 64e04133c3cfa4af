package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.utils.FragmentName;

/**
 * The rank page of an evaluation report, in the report's tab pages.
 */
@FragmentName("EvaluationRankFragment")
public class EvaluationRankFragment extends SummaryLeaderboardFragment {

    /** Whether the ranks may still be approved; off for a single grade. */
    public boolean needApprove = true;
    /** Whether dividers are drawn between the rows. */
    public boolean showDividers = true;
}
