/*
 * Shows the current user's personal course tables as tabbed pages, one tab and one page per
 * schedule returned by the server. initService adds a request for the user's table, optionally
 * bounded by the inherited start and end dates; handleResponse turns the schedules from request
 * 2564 into tab names on an IO thread and into PersonCourseFragment pages on the calling thread.
 * Picking a period opens another instance of this screen for that period's dates.
 */
package cn.soldalix.architecture.course;

import android.support.v4.app.Fragment;

import cn.soldalix.groups.logic.transport.data.CourseTablePeriodResp;
import cn.soldalix.groups.logic.transport.data.CourseTableResp;
import cn.soldalix.groups.logic.transport.data.TabListData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.TabStatePagerAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.NoScrollViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 个人课表
 *
 */
@FragmentName("PersonCourseContainerFragment")
public class PersonCourseContainerFragment extends CourseTableContainerFragment {

    @Override
    protected void initService() {
        super.initService();
        // Room for the three query parameters; each date is only sent when it is set.
        Map<String, String> queryParams = new HashMap<>(3);
        queryParams.put("userId", getCurrentUserId());
        if (mStartTime != null)
            queryParams.put("startDate", mStartTime);
        if (mEndTime != null)
            queryParams.put("endDate", mEndTime);

        courseService.getPersonCourseTable(getCurrentUserId(), queryParams, new WeakRefResponseListener(this));

    }

    @Override
    protected List<Fragment> createFragments(NoScrollViewPager viewPager, TabStatePagerAdapter mAdapter) {
        return null;
    }

    @Override
    protected void openPeriod(CourseTablePeriodResp.Data period) {
        // Passing this class makes the opened screen another personal course container, given the
        // period's start time, end time and name.
        startActivity(CourseTableContainerFragment.newIntent(getActivity(),mGroupNumer, period.startTime,period.endTime,period.name,PersonCourseContainerFragment.class));
    }

    @Override
    protected void onAdapterReady(BaseQuickAdapter adapter) {

    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 2564: {
                CourseTableResp courseTableResp = (CourseTableResp) response.getData();
                List<CourseTableResp.CourseSchedule> tables = courseTableResp.tables;
                // With no tables, neither tabs nor pages are set up and the superclass is not
                // called.
                if (Utility.isEmpty(tables)) {
                    return;
                }

                // collect the table titles into tab items off the main thread
                addDisposable(Observable.fromIterable(tables).collect(new Callable<List<TabListData.TabItem.TempletInfo>>() {
                            @Override
                            public List<TabListData.TabItem.TempletInfo> call() {
                                // Fresh list used as the collect seed, so each response builds its
                                // own tab list.
                                return new ArrayList<>();
                            }
                        }, new io.reactivex.functions.BiConsumer<List<TabListData.TabItem.TempletInfo>, CourseTableResp.CourseSchedule>() {
                            @Override
                            public void accept(List<TabListData.TabItem.TempletInfo> templetInfos, CourseTableResp.CourseSchedule course) {
                                // One tab item per schedule, named by its title, in the same order
                                // as the tables list.
                                TabListData.TabItem.TempletInfo templetInfo = new TabListData.TabItem.TempletInfo();
                                templetInfo.name = course.title;
                                templetInfos.add(templetInfo);
                            }
                        })
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<List<TabListData.TabItem.TempletInfo>>() {
                    @Override
                    public void accept(List<TabListData.TabItem.TempletInfo> temps) {
                        // Delivered on the main thread; tab i and page i both come from
                        // tables.get(i), so tabs and pages line up by index.
                        showTabs(temps);
                    }
                }));

                List<Fragment> fragments = new ArrayList<>();
                for (int i = 0; i < tables.size(); i++) {
                    CourseTableResp.CourseSchedule course = tables.get(i);
                    // Each page receives its schedule as a Gson JSON string rather than as the
                    // object.
                    PersonCourseFragment courseFragment = PersonCourseFragment.newInstance(GsonUtil.getGson().toJson(course),false);
                    fragments.add(courseFragment);
                }
                setFragments(fragments);
                break;
            }
            default:
                // Every other request id goes to the superclass.
                super.handleResponse(response);
        }
    }

}
