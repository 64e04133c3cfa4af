/*
 * Shows a teacher-side evaluation screen for one group, with a chart tab and a table tab. When the
 * view is created it reads the group, contact, date range and user id from the fragment arguments,
 * fills the header, and asks SummaryLogic for a chart page URL. The tabs do nothing until the
 * response with request id 10502 arrives. Then a web page fragment for that URL and a table
 * fragment built from the activity intent are created, the web page is added as the visible child,
 * and the RadioGroup listener is attached so that checking a tab swaps children through
 * Utility.switchFragment.
 */
package app.evaluation.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.WebPageFragment;
import cn.soldalix.groups.ui.fragment.EvaluationMultiTabFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.NewFragmentUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.HashMap;

@FragmentName("EvaluationTeacherTabFragment")
public class EvaluationTeacherTabFragment extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Filled from the fragment arguments by popFragment, which runs before initViews reads
     * contactName and dateText.
     */
    private String groupNumber, contactName, dateText,startTime, endTime, timeType, userId;
    private RadioGroup tabGroup;
    private Fragment currentFragment = null;
    private FragmentManager childFragmentManager;
    /**
     * Maps tab index 0 to the web page fragment and 1 to the table fragment; it is filled only in
     * initFragments and cleared in onDestroyView.
     */
    private SparseArrayCompat<Fragment> fragments;
    private EvaluationMultiTabFragment tableFragment;
    private WebPageFragment webFragment;
    private int selectedTab;
    private TextView nameView;
    private TextView dateView;
    private TextView messageNameView;
    private ProgressBar progressBar;
    /**
     * Becomes true only after the chart response is handled; until then the map is empty, so tab
     * checks are ignored.
     */
    private boolean loaded;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evaluation_teacer_tab_layout,container,false);
    }

    /**
     * getArguments must not be null here. The "title" argument is parsed as a compact date and
     * reformatted as a Chinese date for the header, and the group number is returned as the group
     * id for the request.
     */
    private String popFragment() {
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        String date = bundle.getString("title");
        contactName = bundle.getString("contact_name");
        dateText = TimeFormatUtil.formatChineseDate(TimeFormatUtil.parseCompactDate(date));
        startTime = bundle.getString("start_time");
        endTime = bundle.getString("end_time");
        timeType = bundle.getString("timeType");
        userId = bundle.getString("userId");
        return groupNumber;
    }

    public void addFragment(Fragment fragment) {
        childFragmentManager.beginTransaction().add(R.id.content_frame, fragment).commit();
    }

    @Override
    public void onResponse(Response response) {
        // A response can arrive after the fragment is detached, when getActivity and the child
        // manager can no longer be used.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();

        // Only the chart-URL request is handled here; any other id goes to the base class.
        if (requestId != 10502) {
            super.onResponse(response);
            return;
        }

        ReportResp.UserNode resp = (ReportResp.UserNode) response.getData();
        // With no data the tab group stays unclickable and the progress bar keeps showing.
        if (resp == null) {
            return;
        }
        Intent it = new Intent();
        it.putExtra("page_title", resp.remark);
        it.putExtra("page_url", UrlHelper.ApiUrls.buildUrl(resp.url));
        // The activity's own intent is passed in, so initFragments changes that intent's extras in
        // place.
        initFragments(it,getActivity().getIntent());
        addFragment(webFragment);
        webFragment.needHeader = false;
        tableFragment.showTabs = false;
        progressBar.setVisibility(View.GONE);
        loaded = true;
        // The tab group is enabled and the listener is attached only now, once both child
        // fragments exist.
        tabGroup.setClickable(true);
        tabGroup.setOnCheckedChangeListener(this);

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
        if (!loaded) {
            return;
        }
        switch (id) {
            case R.id.chart:
                selectedTab = 0;
                break;
            case R.id.table:
                selectedTab = 1;
                break;
        }

        // A transaction runs only when the chosen tab differs from the one already shown. An
        // unknown id keeps the previous selectedTab.
        Fragment f = fragments.get(selectedTab);
        if (f != currentFragment) {
            Utility.switchFragment(currentFragment, f, childFragmentManager);
            currentFragment = f;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map is cleared when the view is destroyed; onViewCreated builds a new one anyway.
        if (fragments != null && fragments.size() != 0) {
            fragments.clear();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String groupId = popFragment();
        childFragmentManager = getChildFragmentManager();
        HashMap<String,String> paramMap = new HashMap<>();
        // Only the time parameters that were supplied are sent, so a missing one is left out
        // rather than sent as null.
        if (startTime!=null){
            paramMap.put("startTime",startTime);
        }
        if (endTime!=null){
            paramMap.put("endTime",endTime);
        }
        if (timeType!=null){
            paramMap.put("timeType",timeType);
        }
        ensureHandler();
        SummaryLogic logic = new SummaryLogic(getActivity().getApplicationContext());
        String s;
        // When no user id was passed, the report is loaded for the current user.
        if (StringUtils.isEmpty(userId)){
            s = getCurrentUserId();
        }else {
            s = userId;
        }
        // The listener wraps this fragment, whose onResponse handles request 10502.
        logic.loadEvaluationChartUrl(groupId, s, paramMap, new WeakRefResponseListener(this));
        fragments = new SparseArrayCompat<>();
        this.initViews(view);
    }

    private void initViews(View v) {
        ImageButton leftBtn = (ImageButton) v.findViewById(R.id.title_left_img_btn);
        leftBtn.setImageResource(R.drawable.ic_back);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(this);
        tabGroup = (RadioGroup) v.findViewById(R.id.group);
        // This stays false until the chart response enables the tabs.
        tabGroup.setClickable(false);
        TextView titleTv = (TextView) v.findViewById(R.id.title_text);
        titleTv.setText(R.string.summary_title);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        nameView = (TextView) v.findViewById(R.id.name);
        dateView = (TextView) v.findViewById(R.id.date);
        messageNameView = (TextView) v.findViewById(R.id.message_name);
        dateView.setText(dateText);
        nameView.setText(StringUtils.nullToEmpty(contactName));
        messageNameView.setText(R.string.evaluation_student);

    }

    private void initFragments(Intent intent, Intent it) {
        // The web page is the first tab and the child that is added first, so it starts as the
        // current fragment.
        currentFragment = webFragment = NewFragmentUtil.newFragment(WebPageFragment.class, intent.getExtras());
        it.removeExtra("title");
        // A non-empty group_type tells the table fragment to use the no-template report by setting
        // "1".
        if (!StringUtils.isEmpty(it.getStringExtra("group_type"))) {
            it.putExtra("noTempletReport","1");
        }
        tableFragment = NewFragmentUtil.newFragment(EvaluationMultiTabFragment.class, it.getExtras());
        tableFragment.showTabs = false;
        tableFragment.keepFocus = false;
        fragments.put(0, webFragment);
        fragments.put(1, tableFragment);
    }

}
