/*
 * Lists the weekly review periods from queryWeeklyRattingTimes, each labelled with its start and
 * end month and day. Tapping one hands the whole period back as JSON through setResultText.
 * PublishWeeklyReviewFragment parses that JSON and compares its startTime with the current one.
 */
package cn.soldalix.architecture.weekly_review;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

/**
 *
 * 选在评价时间
 */
@FragmentName("SelectReviewTimeFragment")
public class SelectReviewTimeFragment extends KvRecycleViewFragment<CategoryResp.Category> {

    /**
     * Intent used by PublishWeeklyReviewFragment to open this picker for a result.
     */
    public static Intent createIntent(Context context) {
        return NormalActivityIntents.createIntent(context, SelectReviewTimeFragment.class);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, CategoryResp.Category item) {
        super.convertItem(helper, item);

        helper.setText(R.id.key, getString(R.string.scap_asse_type,
                TimeFormatUtil.formatChineseMonthDay(TimeFormatUtil.parseCompactDate(item.startDate)),
                TimeFormatUtil.formatChineseMonthDay(TimeFormatUtil.parseCompactDate(item.endDate))));
    }

    @Override
    protected void handleResponse(Response response) {
        int what = response.getRequestInfo().getRequestId();
        switch (what) {
            case 1338:
                dismissProgress();

                CategoryResp.Category info = ((CategoryResp.Category) response.getData());
                List<CategoryResp.Category> categories = info.getDatas();
                // An empty period list leaves the adapter as it was.
                if (Utility.isEmpty(categories)) {
                    return;
                }

                adapter.setNewData(categories);
                break;

            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CategoryRequestManager manager = new CategoryRequestManager(getActivity());
        manager.queryWeeklyRattingTimes(getWeakListener());
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);

        CategoryResp.Category item = (CategoryResp.Category) adapter.getItem(position);
        // The full category is serialised, so the caller receives startTime, endTime, startDate
        // and endDate, which setCategory uses.
        setResultText(GsonUtil.getGson().toJson(item));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.smart_terminal_vscreen_periods);
    }
}
