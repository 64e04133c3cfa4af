/*
 * Lists preset report time ranges and opens the report for the one tapped. Items come from a
 * cached TableResp and from the SummaryLogic load with request id 10512, and showSections draws
 * both. Two header rows let the user pick a start entry and an end entry in SelfPeriodFragment.
 * The confirm button joins the start entry's start date with the end entry's end date into a new
 * item. Both paths go through openReport, which starts the report container, sends a local
 * broadcast and finishes this screen.
 */
package cn.soldalix.architecture.reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.soldalix.SimpleAutowire;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表常用选择
 */
@FragmentName("SelectTimesFragment")
public class SelectTimesFragment extends KvRecycleViewFragment<TableResp.TableData.TableItem> {

    /**
     * 消息类型
     */
    @SimpleAutowire("message_type")
    String mMessageType;

    /**
     * 群组号码
     */
    @SimpleAutowire("group_number")
    String mGroupNumber;

    /**
     * JSON text whose "timeType" member selects the ranges to load; when it is empty, no headers
     * are added and no request is sent.
     */
    @SimpleAutowire("text")
    String mText;

    @SimpleAutowire("app_name")
    String mAppName;

    @SimpleAutowire("group_type")
    String mGroupType;

    @SimpleAutowire("group_name")
    String mGroupName;

    @SimpleAutowire("group_id")
    String mGroupId;


    /**
     * Read from the push_set_grade_name argument and only passed on to SelfPeriodFragment.
     */
    @SimpleAutowire("push_set_grade_name")
    String mTimeDesc;

    /**
     * The tag, not the text, holds the chosen TableItem; the confirm button reads the tag and
     * treats null as nothing chosen.
     */
    private TextView startTimeView;
    private TextView endTimeView;
    /**
     * 构造Intent
     *
     * @param context     上下文对象
     * @param messageType 消息类型
     * @param groupNumber 群组号码
     * @param text        文本参数
     * @param appName     应用名称
     * @param groupType   群组类型
     * @param groupName   群组名称
     * @param groupId     群组ID
     * @param timeDesc    时间描述
     * @return Intent
     */
    public static Intent buildIntent(Context context, String messageType, String groupNumber, String text, String appName, String groupType, String groupName, String groupId, String timeDesc) {
        final Intent intent = NormalActivity.newNormalIntent(context, SelectTimesFragment.class);
        ArgumentInjector.injectIntent(intent, SelectTimesFragment.class, messageType, groupNumber, text, appName, groupType, groupId, groupName, timeDesc);
        return intent;
    }

    @Override
    public void onItemClick(BaseQuickAdapter quickAdapter, View view, int position) {
        super.onItemClick(quickAdapter, view, position);
        TableResp.TableData.TableItem item= (TableResp.TableData.TableItem) quickAdapter.getItem(position);
        // A null item, for a position with no adapter data, is ignored.
        if(null==item)return;
        openReport(item);
    }

    private void openReport(TableResp.TableData.TableItem item) {
        // The item's params go as JSON text and its fullName as the time description, so the
        // report opens on that range.
        Intent intent = CommonReportsContainerFragment.newIntent(getActivity(), mMessageType, mGroupNumber, GsonUtil.getGson().toJson(item.getParams()), mAppName, mGroupType, mGroupName, mGroupId, item.fullName);
        startActivity(intent);
        // Broadcasts "action_to_next_comm_table" locally, then finishes, so going back from the
        // report skips this picker.
        Utility.sendLocalBroadcast(getActivity(), "action_to_next_comm_table");
        finishCurrent();
    }

    protected void initViews() {
        // The first header gets R.id.count so onClick can tell it apart; the second keeps the id
        // from its layout and is routed on R.id.item. Both start with an empty value.
        View psv = addHeader(R.layout.pref_item_a);
        psv.setId(R.id.count);
        psv.setOnClickListener(this);
        UIAction.setKeyTextRes(psv,R.string.meeting_start_time);
        startTimeView= UIAction.setValueText(psv, "");
        psv = addHeader(R.layout.pref_item_a);
        UIAction.setKeyTextRes(psv,R.string.meeting_end_time);
        psv.setOnClickListener(this);
        endTimeView= UIAction.setValueText(psv, "");
        addHeader(R.layout.list_section_no_text);
    }

    protected void showSections(TableResp otherReports ) {
        // A null response or table, or an empty item list, leaves the current list unchanged, so
        // this method never clears items already shown.
        if(null==otherReports)return;
        TableResp.TableData table = otherReports.getTable();
        if(null==table)return;
        List<TableResp.TableData.TableItem> otherReportItems = table.getItems();
        if (Utility.isEmpty(otherReportItems)) {
            return;
        }
        adapter.setNewData(otherReportItems);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, TableResp.TableData.TableItem item) {
        super.convertItem(helper, item);
        String title = StringUtils.nullToEmpty(item.fullName);
        helper.setText(R.id.key, title);
    }

    @Override
    protected void handleResponse(Response response) {
        // Only request 10512 is handled here; other requests go to the base class.
        if (response.getRequestInfo().getRequestId() != 10512) {
            super.handleResponse(response);
            return;
        }
        TableResp otherReportsResp = (TableResp) response.getData();
        // A missing body or a code other than 1 shows the response message and keeps the list as
        // it was.
        if (otherReportsResp == null ||  otherReportsResp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        showSections(otherReportsResp);
    }

    protected void setupConfirmButton(View view) {
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }

    @Override
    protected void onRightImageClicked(View v, int right) {
        super.onRightImageClicked(v, right);
        // Both pickers must be set; the first one missing shows a hint toast and stops.
        TableResp.TableData.TableItem tableItem= (TableResp.TableData.TableItem) startTimeView.getTag();
        if(tableItem==null){
            showShortToast(getStringWithArg(R.string.hint_input_what,R.string.meeting_start_time));
            return;
        }
        TableResp.TableData.TableItem endItem= (TableResp.TableData.TableItem) endTimeView.getTag();
        if(endItem==null){
            showShortToast(getStringWithArg(R.string.hint_input_what,R.string.meeting_end_time));
            return;
        }
        // The new range starts at the start entry's startDate and ends at the end entry's endDate,
        // and it takes timeType from the end entry. Its title formats both compact dates with
        // user_state_time_fmt.
        String startDate=tableItem.getParams().getStartDate();
        String endDate=endItem.getParams().getEndDate();
        TableResp.TableData.TableItem  target=new TableResp.TableData.TableItem();
        target.fullName=getString(R.string.user_state_time_fmt, TimeFormatUtil.formatDateAuto(getActivity(),TimeFormatUtil.parseCompactDate(startDate)),TimeFormatUtil.formatDateAuto(getActivity(),TimeFormatUtil.parseCompactDate(endDate)));
        TableResp.TableData.TableItem.TableItemParams params=new TableResp.TableData.TableItem.TableItemParams();
        target.params=params;
        params.setStartDate(startDate);
        params.setEndDate(endDate);
        params.timeType = endItem.getParams().timeType;
        openReport(target);
    }

    /**
     * 构建参数集合
     * @param timeType 类型
     * @return 查询参数
     */
    protected Map<String, String> buildParams(String timeType) {
        // The base query carries only timeType; SelfPeriodFragment adds to this map.
        Map<String, String> params = new HashMap<>();
        params.put("timeType", timeType);
        return params;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIAction.setTitleRes(this, R.string.table_time);
        ensureHandler();
        // With no mText, the screen gets its title but no header rows and sends no request.
        if(StringUtils.isEmpty(mText))return;
        initViews();
        // mText must hold a JSON object; its timeType string goes through buildParams, so
        // subclasses can add parameters.
        JsonObject jsonObject = JsonUtil.parseJson(mText).getAsJsonObject();
        JsonElement element = JsonUtil.getElement(jsonObject, "timeType");
        Map<String, String> params = buildParams(element.getAsString());
        SummaryLogic logic=new SummaryLogic(getActivity().getApplicationContext());
        // handleResponse takes the result of this load by request id 10512.
        logic.loadSelectTimes(getCurrentUserId(), mMessageType, mGroupNumber, params,
                new WeakRefResponseListener(this));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds the confirm image button; SelfPeriodFragment overrides this to add none.
        setupConfirmButton(view);
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // The cache is keyed by current user, message type, group number and "10512", the request
        // id checked in handleResponse; a null result stops at the null check in showSections.
        showSections(Utility.readCache(getActivity(), getCurrentUserId(), TableResp.class, mMessageType, mGroupNumber, String.valueOf(10512)));
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.count:
                // Both pickers open the same SelfPeriodFragment list; only the request code, 1 or
                // 2, and the view that is updated differ.
                intent = SelfPeriodFragment.buildIntent2(getActivity(), mMessageType, mGroupNumber, mText, mAppName, mGroupType, mGroupName, mGroupId, mTimeDesc);
                startActivityWithCallback(intent, 1, new BaseFragment.ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        // The result's "text" extra is the chosen item as JSON, written by
                        // SelfPeriodFragment.onItemClick; an empty value clears both text and tag.
                        String text=data.getStringExtra("text");
                        if(StringUtils.isNotEmpty(text)){
                            TableResp.TableData.TableItem item=GsonUtil.getGson().fromJson(text, TableResp.TableData.TableItem.class);
                            startTimeView.setText(item.fullName);
                            startTimeView.setTag(item);
                        }else{
                            startTimeView.setTag(null);
                            startTimeView.setText("");
                        }
                    }
                });
                break;
            case R.id.item:
                intent = SelfPeriodFragment.buildIntent2(getActivity(), mMessageType, mGroupNumber, mText, mAppName, mGroupType, mGroupName, mGroupId, mTimeDesc);
                startActivityWithCallback(intent, 2, new BaseFragment.ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        String text=data.getStringExtra("text");
                        if(StringUtils.isNotEmpty(text)){
                            TableResp.TableData.TableItem item=GsonUtil.getGson().fromJson(text, TableResp.TableData.TableItem.class);
                            endTimeView.setText(item.fullName);
                            endTimeView.setTag(item);
                        }else{
                            endTimeView.setTag(null);
                            endTimeView.setText("");
                        }
                    }
                });
                break;
            default:
                super.onClick(v);
                break;

        }

    }
}
