/*
 * Hosts a tab pager with one child report for each template that the server lists for a message
 * type. onActivityCreated parses the JSON text argument into queryParams, reads timeType, requests
 * the tab list, and for type "1150" switches mGroupNumber to the "groupId" param. The 10511 reply
 * keeps only the first tab's templates, shows them as tab titles, and builds one child fragment
 * per template according to its reportType. buildArguments copies group values and query values
 * into each child's bundle. A receiver on "action_to_next_comm_table" reloads the tabs while the
 * fragment is attached. The title date opens a time selector when a timeType exists.
 */
package cn.soldalix.architecture.reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MaintenWorkSheetChartFragment;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.TabListData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.WorkChartFragment;
import cn.soldalix.groups.ui.adapter.TabStatePagerAdapter;
import cn.soldalix.groups.ui.base.AbstractMutilTabVpFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import app.evaluation.teacher.EvaluateRadarFragment;
import app.evaluation.teacher.EvaluateStudentMedalFragment;
import cn.soldalix.ui.comm_view.NoScrollViewPager;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@FragmentName("CommonReportsContainerFragment")
public class CommonReportsContainerFragment extends AbstractMutilTabVpFragment {

    @SimpleAutowire("group_number")
    String mGroupNumber;

    @SimpleAutowire("group_type")
    String mGroupType;
    @SimpleAutowire("group_name")
    String mGroupName;
    @SimpleAutowire("group_id")
    String mGroupId;

    @SimpleAutowire("message_type")
    String mMessageType;

    @SimpleAutowire("text")
    String mText;

    // 应用名称
    @SimpleAutowire("app_name")
    String mAppName;

    // 时间描述
    @SimpleAutowire("push_set_grade_name")
    String mTimeDesc;

    // 是否需要选择时间维度
    private String timeType;
    /**
     * Created in onActivityCreated and reused by the receiver callback for reloads.
     */
    private SummaryLogic loader;
    /**
     * Stays null when the text argument is empty. In that case no tab request is sent, so
     * buildArguments, which reads this map, is never reached.
     */
    private Map<String, String> queryParams;

    /**
     * Read from the "show_time" argument in onCreate, with false as the default.
     */
    private boolean showTime; // 为 true 时隐藏时间选择
    private MGReceiver receiver;

    public static Intent newIntent(Context context, String messageType, String groupNumber,
                                   String text, String groupType, String groupId,
                                   String groupName, String appName, String timeDesc) {
        Intent intent = TitleBarFragment.newNormalIntent(context, CommonReportsContainerFragment.class);
        ArgumentInjector.injectIntent(intent, CommonReportsContainerFragment.class, messageType, groupNumber,
                text, groupType, groupId, appName, groupName, timeDesc);
        return intent;
    }

    @Override
    protected void handleResponse(Response response) {
        int id = response.getRequestInfo().getRequestId();
        // A missing body or a failing code shows the server's message. An empty tab list, a null
        // first tab or an empty template list leaves the pager as it was.
        if (id == 10511) {
            TabListData result = (TabListData) response.getData();
            if (result == null || result.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }

            List<TabListData.TabItem> tabs = result.tabs;
            if (Utility.isEmpty(tabs)) {
                return;
            }
            TabListData.TabItem item = tabs.get(0);
            if (item == null) {
                return;
            }

            List<TabListData.TabItem.TempletInfo> templets = item.templets;
            if (Utility.isEmpty(templets)) {
                return;
            }
            // Only the templates of the first tab are used. Any other tabs in the reply are
            // ignored.
            showTabs(templets);
            initTemplets(templets);
        } else {
            super.handleResponse(response);
        }
    }

    private void initTemplets(List<TabListData.TabItem.TempletInfo> templets) {
        buildTabFragments(templets);
    }

    /**
     * The reportType mapping is: 1 rank list, 2 table, 3 chart, 6 work chart, 4 medal view (only
     * for templetType "1005_4_1"), 5 radar, and 7 or 8 rank web page. Any other value, or type 4
     * with another templetType, produces no fragment and is skipped.
     */
    private void buildTabFragments(List<TabListData.TabItem.TempletInfo> templets) {
        List<Fragment> fragments = new ArrayList<>();
        for (TabListData.TabItem.TempletInfo item : templets) {
            Fragment fragment = null;
            String reportType = item.reportType;
            // 排行统计
            if ("1".equals(reportType)) {
                fragment = CommRankFragment.newInstance(mMessageType, mGroupNumber,
                        mText, false, item.id, null);
            } else if ("2".equals(reportType)) { // 报表
                // For type "1150", the table gets the "groupId" query value when there is one, and
                // mGroupNumber otherwise. updateGroupNumber has already given mGroupNumber that
                // same value.
                String groupNumber = null;
                if ("1150".equals(mMessageType)) {
                    if (queryParams.containsKey("groupId")) {
                        if (queryParams != null) {
                            groupNumber = queryParams.get("groupId");
                        }
                    }
                }
                Fragment fragment0 = CommonTableFragment.newInstance(mMessageType, groupNumber == null
                        ? mGroupNumber : groupNumber, mText, false, item.id,
                        mGroupType, mGroupId, item.name, mGroupName, mAppName);
                // time_desc and sub_title are added to the bundle that newInstance created, and
                // only when that bundle exists.
                Bundle args0 = fragment0.getArguments();
                if (args0 != null) {
                    args0.putString("time_desc", mTimeDesc);
                    args0.putString("sub_title", mAppName);
                }
                fragment = fragment0;
            } else if ("3".equals(reportType)) {
                Fragment fragment1;
                // Message type "1302" uses the maintenance chart in place of the generic chart.
                // Both get the same arguments.
                if ("1302".equals(mMessageType)) {
                    fragment1 = new MaintenWorkSheetChartFragment();
                } else {
                    fragment1 = new ChartFragment();
                }
                fragment = fragment1;
                Bundle args1 = buildArguments(item.id);
                addQueryType(item, args1);
                fragment1.setArguments(args1);
            } else if ("6".equals(reportType)) { // 图表
                fragment = new WorkChartFragment();
                fragment.setArguments(buildArguments(item.id));
            } else if ("4".equals(reportType)) {
                if ("1005_4_1".equals(item.templetType)) {
                    Fragment fragment2 = new EvaluateStudentMedalFragment();
                    fragment = fragment2;
                    fragment2.setArguments(buildArguments(item.id));
                }
            } else if ("5".equals(reportType)) { // 雷达图
                fragment = new EvaluateRadarFragment();
                fragment.setArguments(buildArguments(item.id));
            } else if ("7".equals(reportType) || "8".equals(reportType)) { // 排行
                Fragment fragment3 = new RankWebFragment();
                fragment = fragment3;
                Bundle args2 = buildArguments(item.id);
                // Rank web tabs always get the queryType. Chart tabs get it only through
                // addQueryType.
                args2.putString("queryType", item.templetType);
                fragment3.setArguments(args2);
            }

            if (fragment != null) {
                fragments.add(fragment);
            }
        }
        // The complete list is handed to the pager in one call, once per tab reply.
        setFragments(fragments);
    }

    private void addQueryType(TabListData.TabItem.TempletInfo item, Bundle args1) {
        // Only these two message types pass the templetType on to the chart as "queryType".
        if ("1150".equals(mMessageType)
                || "1073".equals(mMessageType)) {
            args1.putString("queryType", item.templetType);
        }
    }

    @Override
    protected void initViews() {
        // The add button appears only for type "1005", and only when a visible app exists for this
        // group and user. Tapping it opens the publish screen through onRightImageClicked.
        if ("1005".equals(mMessageType) && ContentQueries.GroupApp.existsVisibleApp(getActivity(), mGroupNumber, mMessageType, getCurrentUserId(), "1")) {
            UIAction.setRightImageButton(getView(), R.drawable.btn_footer_add, this);
        }
        UIAction.setTitleText(this, StringUtils.nullToEmpty(mAppName));
    }

    @Override
    protected List<Fragment> createFragments(NoScrollViewPager pager, TabStatePagerAdapter tabStatePagerAdapter) {
        // Only delegates to the base class. The report fragments are supplied later through
        // setFragments, once the tab reply arrives.
        return super.createFragments(pager, tabStatePagerAdapter);
    }

    @Override
    protected void onTitleViewCreated(TextView titleDate) {
        super.onTitleViewCreated(titleDate);
        showTimeDesc(mTimeDesc);
    }

    @Override
    protected void onRightImageClicked(View v, int resId) {
        super.onRightImageClicked(v, resId);
        Intent intent = NormalActivity.createPublishIntent(getActivity(), mGroupId, mGroupName, mGroupNumber, mMessageType);
        startActivity(intent);
    }

    /**
     * Keys that are missing from queryParams, such as "userName", are stored as null values.
     * timeType is passed under the "time" key.
     */
    public Bundle buildArguments(String id) {
        Bundle args = new Bundle();
        args.putString("group_number", mGroupNumber);
        args.putString("group_type", mGroupType);
        args.putString("group_name", mGroupName);
        args.putString("start_time", queryParams.get("startDate"));
        args.putString("end_time", queryParams.get("endDate"));
        args.putString("messaeg_from_user_id", queryParams.get("userId"));
        args.putString("messaeg_from_user_name", queryParams.get("userName"));
        args.putString("time", timeType);
        args.putString("message_type", mMessageType);
        args.putString("template_id", id);
        return args;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ensureHandler();
        loader = new SummaryLogic(getActivity().getApplicationContext());
        if (!StringUtils.isEmpty(mText)) {
            queryParams = Utility.jsonToMap(mText);
            timeType = queryParams.get("timeType");
            // The tab request uses mGroupNumber as it was before updateGroupNumber runs. So for
            // type "1150" the request carries the original group number, while the children built
            // later use the "groupId" value.
            loader.loadAllTabs(getCurrentUserId(), mMessageType, mGroupNumber, queryParams, new WeakRefResponseListener(this));
            updateGroupNumber(queryParams);
        }
        // This has to run after timeType is read, because updateTabVisibility tests it.
        updateTabVisibility();
        // Each broadcast reloads the tabs with the same queryParams. The isAdded check skips
        // broadcasts that arrive after the fragment has been detached.
        receiver = new MGReceiver(this, new MGReceiver.ReceiveCallback() {
            @Override
            public void onIntentReceived(Intent intent, int type) {
                if (!isAdded()) {
                    return;
                }
                loader.loadAllTabs(getCurrentUserId(), mMessageType, mGroupNumber, queryParams, new WeakRefResponseListener(CommonReportsContainerFragment.this));
            }
        }, "action_to_next_comm_table");
    }

    private void updateGroupNumber(Map<String, String> queryParams) {
        if ("1150".equals(mMessageType)) {
            if (queryParams.containsKey("groupId")) {
                mGroupNumber = queryParams.get("groupId");
            }
        }
    }

    private void updateTabVisibility() {
        // The date row is hidden when there is no timeType, except for type "1288". When show_time
        // is true, it is hidden whatever timeType is.
        if (StringUtils.isEmpty(timeType) && !"1288".equals(mMessageType)) {
            titleDate.setVisibility(View.GONE);
        }
        if (showTime) {
            titleDate.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_date) {
            // The date click is consumed even when there is no timeType, so it never reaches the
            // base class.
            if (StringUtils.isNotEmpty(timeType)) {
                Intent intent = SelectTimesFragment.buildIntent(getActivity(), mMessageType,
                        mGroupNumber, mText, mAppName, mGroupType, mGroupName, mGroupId, mTimeDesc);
                startActivity(intent);
            }
            return;
        }
        super.onClick(v);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Read in onCreate, before onActivityCreated calls updateTabVisibility, which depends on
        // it.
        showTime = bundle.getBoolean("show_time", false);
    }

    private void showTimeDesc(String timeDesc) {
        if (!StringUtils.isEmpty(timeDesc)) {
            titleDate.setText(timeDesc);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver is created in onActivityCreated, so it is unregistered here each time the
        // view is torn down.
        if (receiver != null) {
            receiver.unregister();
        }
    }
}
