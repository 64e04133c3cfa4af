/*
 * Detail page of one clock-in message: a calendar of clock days, a pie chart of clocked versus
 * not-clocked, and the clock records of the selected day. onCreate reads the message, group and
 * sender arguments, falling back to GroupSessionFacade for group fields. onAddHeaders then builds
 * the list headers, and onActivityCreated fires the app-manager, message and questionnaire
 * requests. handleResponse dispatches on request id: the message response feeds the calendar and
 * picks a day, and showSelectedData then searches that day's records and loads chart data.
 * Clocking in through the create button marks the day locally, reloads it and broadcasts
 * "refrsh_remark". Visibility of the summary and statistics entries depends on user type, sender,
 * group type and manager status.
 */
package cn.soldalix.architecture.clock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.reports.CommonReportsContainerFragment;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ChartRequester;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AppInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PunchDataResp;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.ClockCalendarView;
import cn.soldalix.groups.ui.view.MessageHeaderView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@FragmentName("ClockDetailFragment")
public class ClockDetailFragment extends SearchMessageFragment implements ClockCalendarView.OnItemSelectListener {

    /**
     * Message id from "msg_id"; used as the parent id of searches and as the id for the chart,
     * questionnaire, statistics and report requests.
     */
    private String msgId;
    private Button createButton;
    private View  checkDetailView;
    private PieChart pieChart;
    private TextView alreadyClockTv;
    private TextView notClockTv;

    private ChartRequester dataLoader;
    /**
     * The day currently shown. It stays null until showSelectedData first runs, and the statistics
     * and summary clicks check for that.
     */
    private PunchDataResp.PunchRecord selectedData;
    /**
     * Sender id from "messaeg_from_user_id"; when it equals the current user, the summary button
     * and the teacher headers can be shown.
     */
    private String messageFromUserId;
    private Button summaryButton;
    private ClockCalendarView calendarView;
    /**
     * 是否配置了调查
     */
    private boolean hasQuestion;

    /**
     * Relation JSON passed from ChooseChildFragment. Its userId is sent with the message request,
     * and the JSON is forwarded to the clock-in pages.
     */
    private String json;

    private MessageHeaderView messageHeaderView;

    public static Intent openDetailPage(Context context,String messageId){
        // Only the message id is stored, so onCreate takes every group field from
        // GroupSessionFacade.
        Intent intent = NormalActivity.createIntent(context,ClockDetailFragment.class);
        intent.putExtra("msg_id",messageId);
        return intent;
    }

    public static Intent newIntentWithExtras(Context context,String messageId,String groupId,String groupNumber,
                                             String groupType,String groupName){
        Intent intent = NormalActivity.createIntent(context,ClockDetailFragment.class);
        intent.putExtra("msg_id",messageId);
        // Besides the group extras, a SearchOptions with message type "1255" is stored under
        // "options".
        NormalActivity.putGroupExtras(intent,groupId,groupNumber,groupName,groupType);
        SearchOptions so = new SearchOptions(groupId, groupNumber, groupType, groupName);
        so.setMessageType("1255");
        intent.putExtra("options", so.toJson());
        return intent;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        // Each group field falls back to the session value when its argument is missing or empty.
        groupId = arg.getString("group_id");
        if (StringUtils.isEmpty(groupId)) {
            groupId = GroupSessionFacade.getGroupId();
        }

        groupNumber = arg.getString("group_number");
        if (StringUtils.isEmpty(groupNumber)) {
            groupNumber = GroupSessionFacade.getGroupNumber();
        }

         groupType = arg.getString("group_type");
        if (StringUtils.isEmpty(groupType)) {
            groupType = GroupSessionFacade.getGroupType();
        }

        groupName = arg.getString("group_name");
        if (StringUtils.isEmpty(groupName)) {
            groupName = GroupSessionFacade.getGroupName();
        }

        // This message type is used by every day search and as the cache key passed to the report
        // page.
        messageType = "125501";
        // userType drives the teacher checks in onViewCreated and onAddHeaders, so it must be set
        // here before the views are built.
        userType = ContentQueries.GroupMember.getLatestUserType(getActivity(),
                groupNumber, getCurrentUserId(), getCurrentUserId());
        msgId = arg.getString("msg_id");
        messageFromUserId = arg.getString("messaeg_from_user_id");
        json = arg.getString("json");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        createButton = view.findViewById(R.id.create_btn);
        createButton.setOnClickListener(this);
        createButton.setText(R.string.immediately_clock);
        // Pull-to-refresh is disabled, so the list reloads only through showSelectedData.
        refreshListView.onRefreshComplete();
        refreshListView.setCanRefresh(false);

        titleText.setText(R.string.view_message_title);
        summaryButton = view.findViewById(R.id.title_right_btn);
        summaryButton.setOnClickListener(this);
        // The summary button is shown here for a type-two user, for the sender, or for a manager
        // in a type-5 group. Otherwise the app-manager response can still show it, and the
        // questionnaire response can hide it.
        if (CommCheck.isTypeTwo2(userType)
                || getCurrentUserId().equals(messageFromUserId)
                || (CommCheck.isType5(groupType)&& GroupSessionFacade.isManager())){
            summaryButton.setText(R.string.summary_str);
            summaryButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onAddHeaders() {
        setupListView();

        View header = LayoutInflater.from(getActivity()).inflate(
                R.layout.message_header_view,
                getListView(), false);

        messageHeaderView = (MessageHeaderView)header.findViewById(R.id.message_header_view);
        messageHeaderView.setHeaderShown(true);
        header.findViewById(R.id.message_header_view_section).setVisibility(View.GONE);

        if (audioPlayController == null) {
            audioPlayController =
                    new AudioBubbleView.AudioPlayController(getActivity(), this);
        }
        // This check differs from the summary rule: the sender counts as teacher only when
        // userType is not type 4. For example, a type-4 sender gets the summary button but no
        // message header.
        boolean isTeacher =
                CommCheck.isTypeTwo2(userType)
                || (getCurrentUserId().equals(messageFromUserId)&& !CommCheck.isType4(userType))
                || (CommCheck.isType5(groupType) && GroupSessionFacade.isManager());
        if (isTeacher) {
            // Headers appear in the order added: message header for teachers only, then calendar,
            // then chart, then section.
            getListView().addHeaderView(header, getListView(), false);
        }

        LinearLayout calendarLayout = new LinearLayout(getActivity());
        calendarLayout.setOrientation(LinearLayout.VERTICAL);
        calendarLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        float dimension = getActivity().getResources().getDimension(R.dimen.dp_6);
        int i = KeyboardUtils.dpToPixels(getActivity(), dimension);
        calendarView = new ClockCalendarView(getActivity());
        calendarView.setOnItemClickListener(this);
        // The calendar is told whether the viewer is a teacher.
        calendarView.setIsTeacher(isTeacher);
        calendarLayout.addView(calendarView);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)calendarView.getLayoutParams();
        // The cast works only because addView has just given calendarView LinearLayout params, so
        // this must stay after addView.
        params.leftMargin = params.rightMargin = i;
        calendarLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        getListView().addHeaderView(calendarLayout,getListView(),false);


        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View contentView = layoutInflater.inflate(R.layout.view_clock_chart,
                getListView(),false);
        // 查看打卡结果
        checkDetailView = contentView.findViewById(R.id.check_detail);
        // The statistics entry follows isTeacher but is always hidden in type-5 groups, until the
        // app-manager response shows it.
        ViewUtil.setVisibilityIfNotNull(checkDetailView, isTeacher);
        if (CommCheck.isType5(groupType)) {
            checkDetailView.setVisibility(View.GONE);
        }
        checkDetailView.setOnClickListener(this);

        alreadyClockTv = (TextView)contentView.findViewById(R.id.alread_clock_tv);
        notClockTv = (TextView)contentView.findViewById(R.id.not_clock_tv);
        pieChart = (PieChart) contentView.findViewById(R.id.pie_chart);
        pieChart.setCenterText(getString(R.string.clock_situation));
        com.github.mikephil.charting.components.Description description = new com.github.mikephil.charting.components.Description();
        // An empty description and an empty no-data text keep the chart from drawing its default
        // labels.
        description.setText("");
        pieChart.setNoDataText("");
        pieChart.setDescription(description);
        pieChart.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        pieChart.getLegend().setEnabled(false);
        getListView().addHeaderView(contentView, getListView(), false);

        View sectionView = layoutInflater.inflate(R.layout.list_section_item,
                getListView(),false);
        getListView().addHeaderView(sectionView, getListView(), false);

    }

    @Override
    protected void adjustNotchMargin() {

    }

    @Override
    public void onSelect(PunchDataResp.PunchRecord data) {
        showSelectedData(data);
    }

    /**
     * Sets the selected day, rebuilds the search for that single day, clears the old records,
     * starts the record search and the chart request. It is called on a calendar tap, after the
     * message response, and after a successful clock-in.
     */
    public void showSelectedData(final  PunchDataResp.PunchRecord data){
        showLoadingRes(R.string.loading_data);
        this.selectedData = data;
        calendarView.setCurrentSelectData(selectedData);
        updateCreateButton(selectedData);

        // The options are rebuilt on each call, with the day's start time used as both the remark
        // and the end time.
        options = new SearchOptions(groupId, groupNumber, groupType, groupName);
        options.setMessageType(messageType);
        options.setCategory(7);
        options.setParentId(msgId);
        options.setSourceId(getCurrentUserId());
        String date = data.getStime();
        options.setRemark(date);
        options.setEndTime(date);
        options.setTitle(getString(R.string.view_message_title));
        options.setSummary(groupName);

        // The search request covers one day (start equals end) with extension type "down".
        // Long.parseLong requires the current user id to be numeric.
        final cn.soldalix.groups.logic.transport.data.Message m = new cn.soldalix.groups.logic.transport.data.Message();
        m.setGroupId(options.getGroupNumber());
        m.setExtensionType("down");
        m.setStartDate(options.getRemark());
        m.setEndDate(options.getRemark());
        m.setUserIdAlias(Long.parseLong(options.getSourceId()));
        fillParent(m);
        request = m;

        ensureHandler();
        if(progressBar!= null){
            progressBar.setVisibility(View.VISIBLE);
        }

        // Dropping the old items and notifying first stops the previous day's records from showing
        // while the new search runs.
        if (this.items != null) {
            this.items.clear();
            this.items = null;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        clearCache();
        onMessageReady(m);
        // The search is posted to the list view's queue, so it runs after this method returns.
        refreshListView.post(new Runnable() {
            @Override
            public void run() {
                ClockDetailFragment.this.searchCall = ClockDetailFragment.this.messageSearcher.queryMessagesByDefault(m, getCurrentUserId(), 0,
                        getListType(), getContentUri(),
                        new WeakRefResponseListener(ClockDetailFragment.this));
            }
        });

        // 查询饼图统计数据
        dataLoader = new ChartRequester(getAppContext());
        // A new requester is created for each selected day.
        dataLoader.loadChartData(msgId,data.getStime(),this);
    }

    public void updateCreateButton(PunchDataResp.PunchRecord data){
        // For example, isShow "2" with havePunch "0" shows the button. After a clock-in sets
        // havePunch to "1", the button is hidden.
        boolean isShowCreateButton = "2".equals(data.getIsShow()) && "0".equals(data.getHavePunch());
        createButton.setVisibility(isShowCreateButton ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void handleResponse(Response response) {
        Request request = response.getRequestInfo();
        // Progress is dismissed for every response before dispatch, including ids handled by the
        // superclass.
        dismissProgress();
        switch (request.getRequestId()){
            case 1034:
                MessageResp dr = (MessageResp) response.getData();
                // The message response is accepted only with code 1.
                if (dr == null || dr.getCode() != 1){
                    UIAction.showResponseMessage(this,getActivity(),response,0);
                    return;
                }
                // The header binding goes through messageHandler, so it runs on the handler's
                // looper after this case finishes.
                messageHandler.sendEmptyMessage(0);

                cn.soldalix.groups.logic.transport.data.Message msg = dr.getMessage();
                if (msg!=null){
                    String extension = msg.getExtensionType();
                    if (StringUtils.isNotEmpty(extension)){
                        // The message's extension string carries the punch statistics, and its
                        // records fill the calendar.
                        PunchDataResp.PunchStatistics statistics = PunchDataResp.PunchStatistics.fromString(extension);
                        List<PunchDataResp.PunchRecord> records = statistics.records;
                        calendarView.setData(records);

                        //展示选中的数据
                        boolean isSelected = false;
                        // The first record with isShow "2" is selected, otherwise the first
                        // record. For example, records with isShow "1", "2", "2" select the second
                        // one.
                        if (Utility.isNotEmpty(records)){
                            for ( PunchDataResp.PunchRecord  record: records){
                                String isShow = record.getIsShow();//当天是否显示，2 为显示
                                if ("2".equals(isShow)){
                                    showSelectedData(record);
                                    isSelected =true;
                                    break;
                                }
                            }
                            if (!isSelected){
                                //选中第一个
                                showSelectedData(records.get(0));
                            }
                        }
                    }
                }
                break;
            case 32769:
                PunchDataResp punchDataResp = (PunchDataResp)response.getData();
                if (punchDataResp == null || punchDataResp.getCode() != 1){
                    UIAction.showResponseMessage(this,getActivity(),response,0);
                    return;
                }
                // Each value becomes one slice. The first entry fills the clocked text and the
                // chart centre ("data" over the clocked text); each later entry overwrites the
                // not-clocked text, so the last one wins. For example, values 60 and 40 give
                // clocked 60 and not-clocked 40.
                List<PunchDataResp.KeyValue> pieChartValues = punchDataResp.datas;
                if (Utility.isNotEmpty(pieChartValues) && pieChart!= null){
                    final PieData pieData = new PieData();
                    pieData.setDrawValues(true);
                    com.github.mikephil.charting.formatter.PercentFormatter formatter = new com.github.mikephil.charting.formatter.PercentFormatter();
                    pieData.setValueFormatter(formatter);

                    List<PieEntry> dataList = new ArrayList<>();
                    int index=0;
                    for (PunchDataResp.KeyValue kv: pieChartValues){
                        // Float.valueOf throws NumberFormatException when a value is not numeric.
                        PieEntry itemData = new PieEntry( Float.valueOf(kv.value).floatValue() ,"");
                        dataList.add(itemData);

                        if (index==0){
                            String alreadyClockText = getString(R.string.already_clock_fmt,kv.value);
                            String data = kv.data;
                            alreadyClockTv.setText(alreadyClockText);
                            pieChart.setCenterText(data+"\n"+alreadyClockText);
                        }else {
                            String notClockText = getString(R.string.not_clock_fmt,kv.value);
                            notClockTv.setText(notClockText);
                        }
                        index++;
                    }
                    PieDataSet dataSet = new PieDataSet(dataList,"");
                    // Colours are applied in entry order, so the first slice gets the clocked
                    // colour and the second the not-clocked colour.
                    ArrayList<Integer> colors = new ArrayList<Integer>();
                    colors.add(getResources().getColor(R.color.link_text));//打卡
                    colors.add(Color.parseColor("#A688FB"));//未打卡
                    // Slice labels are drawn in a transparent colour, so the numbers show only in
                    // the two TextViews.
                    dataSet.setValueTextColor(getResources().getColor(R.color.transparent));
                    dataSet.setColors(colors);
                    pieData.setDataSet(dataSet);
                    // Setting the data is posted to the chart's queue.
                    pieChart.post(new Runnable() {
                        @Override
                        public void run() {
                            pieChart.setData(pieData);
                            pieChart.invalidate();
                        }
                    });
                }
                break;
            case 1077:
                QuestionInfo newQuestions = (QuestionInfo) response.getData();
                if (null == newQuestions) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                // hasQuestion is reset first, so each early return below leaves it false.
                hasQuestion = false;
                QuestionInfo.Questionnaire q = newQuestions.getQuestionnaire();
                if (q == null){
                    ViewUtil.hideIfVisible(summaryButton);
                    return ;
                }

                List<QuestionInfo.QuestionItem> items = q.getQuestions();
                if (Utility.isNotEmpty(items)){
                    // The iterator's remove avoids ConcurrentModificationException while dropping
                    // items whose status is "h".
                    for (Iterator<QuestionInfo.QuestionItem> it = items.iterator(); it.hasNext(); ){
                        QuestionInfo.QuestionItem item = it.next();
                        if("h".equals(item.status)){
                            it.remove();
                        }
                    }
                }
                // With no visible question left, the summary button is hidden and the create
                // button opens the no-question page.
                if (Utility.isEmpty(q.getQuestions())){
                    ViewUtil.hideIfVisible(summaryButton);
                    return ;
                }
                hasQuestion = true;

                break;
            case 309:
                dismissProgress();
                GroupResp groupResp = (GroupResp) response.getData();
                if (null == groupResp || groupResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                List<AppInfo> admins = groupResp.getAppManagers();
                if (Utility.isEmpty(admins)) {
                    return;
                }
                // An app manager gets the statistics entry and the summary button, even in a
                // type-5 group where onAddHeaders hid the statistics entry.
                for (AppInfo item : admins) {
                    if (item.getUserId().equals(getCurrentUserId())) {
                        ViewUtil.setVisible(checkDetailView);
                        //设置统计按钮显示
                        summaryButton.setText(R.string.summary_str);
                        summaryButton.setVisibility(View.VISIBLE);
                        break;
                    }
                }

                break;
            default:
                super.handleResponse(response);
                break;
        }
    }
    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * fragment. Its only job is to bind the message header from local data.
     */
    public Handler messageHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                messageHeaderView.bindFromLocal(ClockDetailFragment.this, getCurrentUserId(), msgId,
                        groupId,groupNumber,groupName, groupType);
            }
        };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This loading indicator is dismissed by the first response to arrive.
        showLoadingRes(R.string.loading_data);

        Map<String,String> attachParams = new HashMap<String,String>();
        if(StringUtils.isNotEmpty(json)){
            // The chosen child's userId is sent as "userId" with the message request.
            GroupRelationInfo relation = GroupRelationInfo.fromJson(json);
            if (relation!=null){
                attachParams.put("userId",relation.getUserId());
            }
        }
        // Uses this page's groupId and groupNumber fields.
        new GroupManager(getAppContext()).
                getIsAppManager(getCurrentUserId(),groupId,
                        groupNumber,
                        "1255",getCurrentUserId(), getWeakListener());

        MessageManager.getInstance(MGApp.getInstance().getApplicationContext())
                .getMessageByIdWithParam2(msgId,groupNumber,getCurrentUserId(),attachParams,getWeakListener());

        // 消息详情
        MessageManager.getInstance(getActivity()).getQuestionnaireDetail2(
                        getCurrentUserId(), msgId, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode){
                // 20000 is the request code onClick uses for clock-in.
                case  20000:
                    // The day is marked clocked locally before refresh and reload. The broadcast
                    // makes ChooseChildFragment reload its statuses.
                    selectedData.setHavePunch("1");
                    calendarView.refresh();
                    showSelectedData(selectedData);
                    MGReceiver.sendIntBroadcast("refrsh_remark", 0);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }

        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.create_btn:
                //立即打卡
                startActivityForResult(hasQuestion ?
                        PublishClockRecordFragment.createIntent(getActivity(),msgId,json)
                        : PublicClockRecordNoQuestionFragment.newIntent(getActivity(),msgId,json),
                        20000);
                break;
            case R.id.check_detail://查看统计
                // Statistics need a selected day; without one a toast asks the user to pick a
                // date.
                if (selectedData==null){
                    showShortToast(R.string.please_select_date);
                    return;
                }
                Intent intent = ClockInfoFragment.newIntent(getActivity(),msgId,selectedData.getStime(),
                        groupNumber);
                startActivity(intent);
                break;

            case R.id.title_right_btn:
                // Without a selected day, the tap does nothing.
                if (selectedData==null){
                    return;
                }
                // The report covers the single selected day, with timeType "1" and that day as
                // sdate.
                TableResp.TableData.TableItem.TableItemParams itemParams = new TableResp.TableData.TableItem.TableItemParams();
                itemParams.setGroupId(groupNumber);
                String  sdate = selectedData.getStime();
                itemParams.setStartDate(sdate);
                itemParams.setEndDate(sdate);
                itemParams.timeType = "1";
                itemParams.sdate = sdate;
                itemParams.setMsgId(msgId);
                String itemParamsStr = itemParams.toJsonString();

                Intent signInRecordIntent = CommonReportsContainerFragment.newIntent(getActivity(),
                        "1255", groupNumber, itemParamsStr,
                        Utility.getUserCacheValue(messageType), groupType, groupName,
                        groupId, null);
                signInRecordIntent.putExtra("show_time", true);
                startActivity(signInRecordIntent);
                break;
            default:
                super.onClick(v);
                break;
        }

    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The message cache is cleared on view destroy as well as before each day search.
        clearCache();
    }
}
