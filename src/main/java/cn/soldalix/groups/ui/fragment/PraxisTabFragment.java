/*
 * Loads the current user's summary tabs through SummaryLogic with code "1272". The response tabs
 * are copied into TempletInfo items on a computation thread. Back on the main thread, one tab and
 * one PraxisSummaryDetailFragment are shown for each item that has params, each page getting its
 * params as a JSON string. addDisposable registers the subscription.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.soldalix.architecture.book.BookListContainerFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.data.TabListData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 专项总结 页面
 */
@FragmentName("PraxisTabFragment")
public class PraxisTabFragment extends BookListContainerFragment {

    public static Intent newIntent(Context context) {
        Intent intent = NormalActivity.newIntent(context, PraxisTabFragment.class);
        // Puts this fragment's injected arguments onto the intent before it is returned.
        ArgumentInjector.injectIntent(intent, PraxisTabFragment.class);
        return intent;
    }

    @Override
    protected void loadBookList() {
        SummaryLogic logic = new SummaryLogic(getActivity().getApplicationContext());
        logic.loadBooksTab(getCurrentUserId(), "1272", getWeakListener());
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 10514 is handled here. Other replies go to the base class.
        if (requestId != 10514) {
            super.onResponse(response);
            return;
        }
        ReportResp resp = (ReportResp) response.getData();
        List<ReportResp.TabItem> tabItemList = resp.getTabs();

        // collect starts with a new list and appends one TempletInfo per tab, copying name and
        // params, then emits the whole list once.
        addDisposable(io.reactivex.Observable.fromIterable(tabItemList).collect(new Callable<List<TabListData.TabItem.TempletInfo>>() {
            @Override
            public List<TabListData.TabItem.TempletInfo> call() {
                return new ArrayList<>();
            }
        }, new io.reactivex.functions.BiConsumer<List<TabListData.TabItem.TempletInfo>, ReportResp.TabItem>() {
            @Override
            public void accept(List<TabListData.TabItem.TempletInfo> stringList, ReportResp.TabItem value) {
                TabListData.TabItem.TempletInfo tabItem = new TabListData.TabItem.TempletInfo();
                tabItem.name = value.getName();
                tabItem.params = value.getParams();
                stringList.add(tabItem);
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new io.reactivex.functions.Consumer<List<TabListData.TabItem.TempletInfo>>() {
            @Override
            public void accept(List<TabListData.TabItem.TempletInfo> templetInfoList) {
                // Items with null params are skipped, so tabs and pages are built from the same
                // filtered list.
                List<TabListData.TabItem.TempletInfo> temps = new ArrayList<>();
                for (TabListData.TabItem.TempletInfo tabItem : templetInfoList) {
                    if (tabItem.params == null) {
                        continue;
                    }
                    TabListData.TabItem.TempletInfo temp = new TabListData.TabItem.TempletInfo();
                    temp.name = tabItem.name;
                    temp.params = tabItem.params;
                    temps.add(temp);
                }
                showTabs(temps);
                // Tabs without params were left out above, so each tab has its own page. For
                // example, 3 tabs with one null params give 2 tabs and 2 pages.
                List fs = CollectionFactory.newList(temps.size());
                for (TabListData.TabItem.TempletInfo tabItem : temps) {
                    if (tabItem.params == null) {
                        continue;
                    }
                    fs.add(PraxisSummaryDetailFragment.newInstance(GsonUtil.getGson().toJson(tabItem.params)));
                }
                // Pages are set after showTabs, in the same order as the tabs.
                setFragments(fs);
            }
        }));
    }

    @Override
    protected void initViews() {
        // The date view in the title is hidden on this screen.
        titleDate.setVisibility(View.GONE);
        UIAction.setTitleRes(this, R.string.summary_title);
    }
}
