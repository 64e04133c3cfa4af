/*
 * Hosts three timetable tabs for one group, grouped by class, by teacher and by place. Each tab is
 * a CommCourseTableFragment sharing the same parent id and date range. After activity creation the
 * container fetches the period list, and the first period's name fills the title date unless a
 * name was passed in. Tapping the date opens the period picker with request code 1. A picked
 * period starts a fresh container for that period's dates, and then this one finishes.
 */
package cn.soldalix.architecture.course;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TimeTableManager;
import cn.soldalix.groups.logic.transport.data.CourseTablePeriodResp;
import cn.soldalix.groups.logic.transport.data.TabListData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.TabStatePagerAdapter;
import cn.soldalix.groups.ui.base.AbstractMutilTabVpFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.NoScrollViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

@FragmentName("CourseTableContainerFragment")
public class CourseTableContainerFragment extends AbstractMutilTabVpFragment {
    @SimpleAutowire("group_number")
    String mGroupNumer;
    @SimpleAutowire("book_name")
    String mName;
    @SimpleAutowire("start_time")
    String mStartTime;
    @SimpleAutowire("end_time")
    String mEndTime;
    /**
     * The period list offered by the picker, filled by the period response.
     */
    private ArrayList<CourseTablePeriodResp.Data> periods;
    protected TimeTableManager courseService;

    /**
     * The class to host is passed in. The arguments go to ArgumentInjector by position for this
     * class as group number, start, end and name.
     */
    public static Intent newIntent(Context context, String groupNumber, String startTime, String endTime, String name,Class clazz) {
        Intent intent = TitleBarFragment.newNormalIntent(context, clazz);
        ArgumentInjector.injectIntent(intent, CourseTableContainerFragment.class, groupNumber, startTime, endTime, name);
        return intent;
    }



    @Override
    protected void initViews() {
        UIAction.setTitleRes(this, R.string.main_right_menu_class_schedule);

    }
    /**
     * Called from onActivityCreated after ensureHandler; the response lands in handleResponse
     * under the period request id.
     */
    protected void initService() {
        Context context = getActivity().getApplicationContext();
        courseService = new TimeTableManager(context);
        courseService.getMediationCoursePeriods(new WeakRefResponseListener<>(this));
    }

    @Override
    protected List<Fragment> createFragments(NoScrollViewPager vp, TabStatePagerAdapter adapter) {
        List<Fragment> list = new ArrayList<>();
        // All three tabs use the id that getMediaTitle returns for the current user and group.
        String parendId = Utility.getMediaTitle(getActivity(), getCurrentUserId(), mGroupNumer);
        Fragment f;
        // The tab order here, types 1, 2 and 3, mirrors the label order built in onAdapterReady.
        f = CommCourseTableFragment.newInstance(parendId, 1/*按班级*/, mStartTime, mEndTime,false);
        list.add(f);

        f = CommCourseTableFragment.newInstance(parendId, 2/*按教师*/,mStartTime, mEndTime,false);
        list.add(f);

        f = CommCourseTableFragment.newInstance(parendId, 3/*按场所*/, mStartTime, mEndTime,false);
        list.add(f);
        return list;
    }

    @Override
    protected void onTitleViewCreated(TextView mTitleView) {
        super.onTitleViewCreated(mTitleView);
        // A name passed in the intent fills the title date right away and is not replaced by the
        // period response.
        if (mName!=null){
            titleDate.setText(mName);
        }
    }

    protected void openPeriod(CourseTablePeriodResp.Data data) {

        // Opens a new container with the picked period's dates and name, and that name becomes its
        // title.
        startActivity(CourseTableContainerFragment.newIntent(getActivity(), mGroupNumer,
                data.startTime, data.endTime, data.name,CourseTableContainerFragment.class));
    }

    @Override
    protected void onAdapterReady(BaseQuickAdapter mAdapter) {
        super.onAdapterReady(mAdapter);
        // Three labels in the same order as createFragments; only the first is marked selected.
        List<TabListData.TabItem.TempletInfo> tabInfo = new ArrayList<>();
        TabListData.TabItem.TempletInfo tab = new TabListData.TabItem.TempletInfo();
        tab.name = getString(R.string.classess_table);
        tab.isSelect = true;
        tabInfo.add(tab);

        tab = new TabListData.TabItem.TempletInfo();
        tab.name = getString(R.string.teach_table);
        tabInfo.add(tab);

        tab = new TabListData.TabItem.TempletInfo();
        tab.name = getString(R.string.place_table);
        tabInfo.add(tab);

        mAdapter.setNewData(tabInfo);
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 15875: {
                CourseTablePeriodResp resp = (CourseTablePeriodResp) response.getData();
                periods = resp.datas;
                // An empty list, or a null first entry, returns without touching the title.
                if (Utility.isEmpty(periods)) {
                    return;
                }
                CourseTablePeriodResp.Data data = periods.get(0);
                if (data == null) {
                    return;
                }
                String title = data.name;
                if (StringUtil.isNotEmpty(title)) {
                    // The first period's name is used only when no name came with the intent.
                    if (StringUtil.isEmpty(mName)){
                        titleDate.setText(title);
                    }

                }
                break;
            }
            default: {
                super.handleResponse(response);
            }
            break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        initService();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, and results without data, go to the base class.
        if(resultCode !=Activity.RESULT_OK||null==data){
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 1: {
                CourseTablePeriodResp.Data selectedPeriod = (CourseTablePeriodResp.Data) data.getSerializableExtra("select_course_period");
                if (selectedPeriod == null) {
                    return;
                }
                // The new container replaces this one: it is started first, and then the current
                // screen finishes.
                openPeriod(selectedPeriod);
                finishCurrent();
            }
            break;
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.title_date) {
            // Only the date view is handled here, and only once periods are loaded; all other
            // clicks go to the base class.
            if (Utility.isNotEmpty(periods)) {
                SelectCoursePeriodsFragment.launchPeriodPicker(this, 1, periods);
            }
        }else {
            super.onClick(v);
        }
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }
}
