/*
 * Shows the per-category scores of a RecordingInfo, with a total-score header above the list. The
 * caller passes a detail id through setDetailId before the fragment is created; onCreate parses
 * it, onViewCreated adds the header, and onActivityCreated sums the scores into the header and
 * hands the entries to the adapter. Each row shows the category name and score, plus a five-star
 * rating scaled from that category's full marks.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.RecordingInfo;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

@FragmentName("OnlineScoreDetailFragment")
public class OnlineScoreDetailFragment extends KvRecycleViewFragment {
    private String detailId;
    private RecordingInfo detail;
    private TextView totalScoreView;

    /**
     * Header row built from the section layout. Its value view is kept in totalScoreView so that
     * onActivityCreated can fill it.
     */
    private void addTotalScoreHeader() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.auto_record_section_item, recyclerView, false);
        ((TextView) v.findViewById(R.id.section_title)).setText(R.string.auto_record_total_score);
        totalScoreView = (TextView) v.findViewById(R.id.value);
        getAdapter().addHeaderView(v);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.auto_record_item_score;
    }

    /**
     * Each item is cast to CategoryResp.Category, so the adapter must hold only those. A null
     * score is written as "0" in the row's key text.
     */
    @Override
    public void convertItem(BaseRVHolderWrapper holder, Object o) {
        super.convertItem(holder, o);
        CategoryResp.Category scoreEntry = (CategoryResp.Category) o;
        holder.setText(R.id.key, getString(R.string.auto_record_score_fmt, scoreEntry.getName(),
                scoreEntry.getScore() == null ? "0" : String.valueOf(scoreEntry.getScore())));

        String strUpperValue = scoreEntry.getValue();
        RatingBar ratingBar = (RatingBar) holder.getView(R.id.rating_bar);

        // The bar only displays the rating; the user cannot change it.
        ratingBar.setIsIndicator(true);
        // The category value holds the full marks; without it no stars are shown.
        if (StringUtils.isEmpty(strUpperValue)) {
            ratingBar.setRating(0);
            return;
        }

        // 按满分折算为5星
        Integer score = scoreEntry.getScore();
        if (score == null) {
            ratingBar.setRating(0);
            return;
        }

        // Full marks are converted to whole stars out of 5 using integer division. Full marks 100
        // and a score of 73 give 3 stars. A non-numeric value throws
        // NumberFormatException.
        int upperValue = Integer.valueOf(strUpperValue);
        // When full marks are not positive, zero stars are shown.
        if (upperValue <= 0) {
            ratingBar.setRating(0);
            return;
        }

        ratingBar.setRating(score * 5 / upperValue);
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    /**
     * Runs after onViewCreated, so totalScoreView already exists. With no parsed detail the list
     * stays empty. Null scores are skipped in the total: scores 40, null and 35 give 75. A null
     * entry list leaves the header text unset.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (detail == null) {
            return;
        }

        List<CategoryResp.Category> scoreEntries = detail.getDatas();
        if (scoreEntries != null) {
            int totalScore = 0;
            for (CategoryResp.Category s : scoreEntries) {
                if (s.getScore() != null) {
                    totalScore += s.getScore();
                }
            }
            totalScoreView.setText(String.valueOf(totalScore));
        }

        adapter.setNewData(scoreEntries);
    }

    /**
     * Parsing happens only if setDetailId was called beforehand; otherwise detail stays null and
     * nothing is shown.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (StringUtils.isEmpty(detailId)) {
            return;
        }

        detail = RecordingInfo.parse(detailId);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addTotalScoreHeader();
        recyclerView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
    }

    /**
     * Supplies the recycler_view_no_title layout for this fragment.
     */
    @Override
    protected int popFragment() {
        return R.layout.recycler_view_no_title;
    }
}
