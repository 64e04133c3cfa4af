/*
 * Shows a praxis summary detail by way of BookDetailFragment. It supplies "1272" as the lazy-load
 * value and decides how a tapped row opens its own detail. newIntent builds a title-bar intent and
 * injects groupId, isStudent and id as arguments. newInstance instead stores only "queryType" in a
 * Bundle. openBookDetail opens this same fragment again for the tapped row.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.architecture.book.BookDetailFragment;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;

import com.google.gson.JsonObject;

@FragmentName("PraxisSummaryDetailFragment")
public class PraxisSummaryDetailFragment extends BookDetailFragment {

    public static Intent newIntent(Context context, String groupId, boolean isStudent, String id) {
        Intent intent = TitleBarFragment.newNormalIntent(context, PraxisSummaryDetailFragment.class);
        // The arguments are injected against BookDetailFragment.class rather than this subclass,
        // in the order groupId, isStudent, id.
        ArgumentInjector.injectIntent(intent, BookDetailFragment.class, groupId, isStudent, id);
        return intent;
    }


    public static PraxisSummaryDetailFragment newInstance(String queryType) {
        PraxisSummaryDetailFragment fragment = new PraxisSummaryDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("queryType", queryType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected String checkLazyLoad() {
        return "1272";
    }

    @Override
    protected void openBookDetail(Context context, JsonObject v, boolean isStudent, ReportResp.TableData.TableRow2 data) {
        // The row id is the first column, and a null or empty column list leaves it empty. For
        // example, columns ["42","x"] give the id "42".
        String id = "";
        if (data.getColumnList()!=null && !data.getColumnList().isEmpty()) {
            id = data.getColumnList().get(0);
        }
        // The JSON object v is serialized with toString() and passed in the groupId position of
        // newIntent.
        startActivity(PraxisSummaryDetailFragment.newIntent(context, v.toString(), isStudent, id));
    }
}
