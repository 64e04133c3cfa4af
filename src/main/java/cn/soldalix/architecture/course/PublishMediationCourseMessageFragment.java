/*
 * Lets the user pick a course-table period, view that period's table, choose a cell and submit
 * either an exchange (course type "1") or a substitution (type "2"), then publish the result as a
 * message to chosen approvers. onCreate reads the intent extras and onViewCreated binds the views.
 * onActivityCreated resolves the course-table id and group settings, then asks for the period
 * list. Server replies come back through onResponse, keyed by request id. Picker screens report
 * back through onActivityResult. The flags canSubmit and published, with selectedCell and the
 * stored start and end times, decide what cell clicks, back presses and the confirm button do.
 */
package cn.soldalix.architecture.course;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.TimeTableManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CourseTablePeriodResp;
import cn.soldalix.groups.logic.transport.data.GroupApplyRequest;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.SubstitutionCourseUserResp;
import cn.soldalix.groups.logic.transport.data.TableResp2;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.AlertDialog;
import cn.soldalix.groups.ui.view.table.MediationCourseTableViewInfo;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

@FragmentName("PublishMediationCourseMessageFragment")
public class PublishMediationCourseMessageFragment extends TitleBarFragment implements
        MediationCourseTableViewInfo.CellClickListener, Selectable, DialogInterface.OnClickListener {
    /**
     * Taken from the group's PId in onActivityCreated; an empty value closes the screen before any
     * request is made.
     */
    protected String courseTableId;
    protected String groupNumber;
    protected String groupId;

    protected String groupName;
    /**
     * 1:调课；2:代课
     */
    protected String courseType;

    protected View emptyView;
    protected TextView titleView;
    protected MediationCourseTableViewInfo timeTableView;

    protected TimeTableManager courseService;

    /**
     * Starts as the first entry of the period list and is replaced by the period picker's result;
     * it is reloaded after a successful submission.
     */
    protected CourseTablePeriodResp.Data selectedPeriod;

    /**
     * 选中的课程 若课程type是1 则表示原课程， 否则是待上课程
     */
    protected TableResp2.TableContent.TableCell selectedCell;
    /**
     * Copied from the shown period even when empty; both times go into every table request, the
     * change request and the published message.
     */
    protected String startTime;
    protected String endTime;

    /**
     * Kept so the period picker and the exchange date picker can be reopened without another
     * request; each picker is launched only when this list is non-empty.
     */
    protected ArrayList<CourseTablePeriodResp.Data> periodList;

    /**
     * Becomes true after one successful server response in onResponse; it unlocks publishing and,
     * together with published, makes back, the left title button and the title date ask before
     * discarding the change.
     */
    protected boolean canSubmit = false;

    protected View changeButton;

    protected TextView approvalPersonValue;

    protected View approvalPersonView;

    /**
     * The cancel-edit dialog shown by showChangeWarning; it is dismissed in onDestroyView if it is
     * still showing.
     */
    protected MessageDialog loadingDialog3;

    protected List<GroupRelationInfo> approvalMembers;
    /**
     * Holds the same list reference as approvalMembers once the approver picker returns;
     * buildPublishList reads only this field.
     */
    protected List<GroupRelationInfo> selectedMembers;

    /**
     * The number of the last group from the type-five list whose PId matches courseTableId,
     * falling back to groupNumber; both settings lookups are keyed on it.
     */
    protected String exchangeGroupId;

    private boolean substituteCrossSubject;
    protected SubstitutionCourseUserResp.User substituteUser;

    /**
     * True when the exchange-control setting is "0"; it hides the approver row and lets publishing
     * go ahead with no approvers.
     */
    protected boolean exchangeControlOff;

    protected ImageButton confirmButton;

    /**
     * Once true, a cell click confirms a change to that cell instead of starting a new selection.
     */
    protected boolean published = false;

    /**
     * Set only by the title-date dialog before requestCourseTable; the response case that checks
     * it clears it, resets the change, reopens the period picker and reloads the period instead of
     * finishing the screen.
     */
    protected boolean clearPending = false;

    /**
     * Returns true when the back or title action has been taken over by the warning dialog. This
     * fragment, a DialogInterface.OnClickListener, is passed to that dialog, so its clicks land in
     * onClick(DialogInterface, int).
     */
    private boolean showChangeWarning(){
        if (canSubmit || published) {
            loadingDialog3 = UIAction.createCancelEditDialog(getActivity(), this);
            loadingDialog3.show();
            return true;
        }
        return false;
    }

    /**
     * Sends the cancelMediationCourse request for the current table, user and course type; the
     * loading indicator is cleared when the reply reaches onResponse.
     */
    private void requestCourseTable(){
        showLoadingWithId(R.string.loading_data, true);
        courseService.cancelMediationCourse(courseTableId, this.getCurrentUserId(), courseType, new WeakRefResponseListener(this));
    }

    /**
     * Used both when a new period is picked and after a successful cancel reply; it hides the
     * confirm button so nothing stale can be published.
     */
    private void resetChangeState(){
        canSubmit = false;
        published = false;
        ViewUtil.hideIfVisible(confirmButton);
    }

    /**
     * The extra keys must match the ones read back in onCreate.
     */
    public static Intent createIntent(Context context, String groupId, String groupNumber,String groupName, String type) {
        Intent intent = NormalActivity.newIntent(context, PublishMediationCourseMessageFragment.class);
        NormalActivity.configureIntent(intent);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("type", type);
        return intent;
    }

    /**
     * Only the first period is shown automatically; an empty or null list leaves the title and
     * table untouched.
     */
    private void handlePeriodResp(CourseTablePeriodResp resp) {
            this.periodList = resp.datas;
        if (Utility.isNotEmpty(periodList)) {
            selectedPeriod = periodList.get(0);
            showPeriod(selectedPeriod);
        }
    }

    /**
     * The source is always selectedCell, so it must be set first, while the cell argument supplies
     * the group id and, for an exchange, the target cell id. Callers show the loading indicator
     * beforehand, which is why the missing-substitute branch must dismiss it before returning.
     */
    private void submitCourseChange(TableResp2.TableContent.TableCell cell) {
        GroupApplyRequest request = new GroupApplyRequest();
        GroupApplyRequest.ApplyDetail detail = request.new ApplyDetail();
        detail.setFromCellId(String.valueOf(selectedCell.getId()));
        detail.setGroupId(cell.getGroupId());
        request.setGroupId(groupNumber);
        request.setUserId(getCurrentUserId());

        // type = 1  调课
        if ("1".equals(courseType)) {
            detail.setToCellId(String.valueOf(cell.getId()));
        } else if ("2".equals(courseType)) {
            if (substituteUser == null) {
                dismissProgress();
                return;
            }
            detail.setToUserId(substituteUser.userId);
            if (!StringUtils.isEmpty(substituteUser.courseId)) {
                detail.setToCourseId(substituteUser.courseId);
            }
        }
        // Hides the exchange date button once a request is on its way.
        changeButton.setVisibility(View.GONE);

        detail.setFromUserId(getCurrentUserId());
        detail.setType(courseType);
        detail.setStartDate(startTime);
        detail.setEndDate(endTime);
        request.setApply(detail);

            courseService.commitMediationCourse(request, new WeakRefResponseListener(this));
    }

    /**
     * Only the positive button submits; the negative button just closes the dialog and leaves the
     * selection as it was.
     */
    private void confirmChange(TableResp2.TableContent.TableCell cell){
        MessageDialog dialog = UIAction.createCommonDialog(getActivity());
        dialog.setMaxProgress(R.string.changing_course_confirm_msg);
        final TableResp2.TableContent.TableCell _cell = cell;
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoadingWithId(R.string.loading_data, true);
                        submitCourseChange(_cell);
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
        dialog.show();
    }

    private void loadCourseTableByDate(String startTime, String endTime){
        ensureHandler();
        courseService.getMediationCourseTable(courseTableId, this.getCurrentUserId(), startTime, endTime, new WeakRefResponseListener(this));
    }

    /**
     * Returns null rather than an empty list when no approvers are chosen. Each approver becomes a
     * recipient with status "3" and type "to"; Long.valueOf throws NumberFormatException if a user
     * id is not numeric.
     */
    public List<PraiseInfo> buildPublishList(){
        if (Utility.isEmpty(selectedMembers)) {
            return null;
        }
        List<PraiseInfo> praiseInfoList = new ArrayList<>();
        List<GroupRelationInfo> fromPerson = selectedMembers;
        for (GroupRelationInfo groupRelationInfo : fromPerson) {
            PraiseInfo info = new PraiseInfo();
            info.setAvatar(groupRelationInfo.getAvatar());
            info.setStatus("3");
            info.setUserType(groupRelationInfo.getUserType());
            info.setName(groupRelationInfo.getName());
            info.setUserId(Long.valueOf(groupRelationInfo.getUserId()));
            info.setType("to");
            praiseInfoList.add(info);
        }
        return praiseInfoList;
    }

    @Override
    public boolean onBackPressed() {
        return showChangeWarning();
    }

    /**
     * The title keeps its old text when the period name is empty. The times are stored even when
     * one is empty, and in that case no table is requested.
     */
    protected void showPeriod(CourseTablePeriodResp.Data data){
        if (data == null) {
            return;
        }

        String periodName = data.name;
        if (StringUtils.isNotEmpty(periodName)) {
            titleView.setText(periodName);
        }

        String startTime = data.startTime;
        String endTime = data.endTime;
        this.startTime = startTime;
        this.endTime = endTime;
        if (!StringUtils.isNotEmpty(startTime) || !StringUtils.isNotEmpty(endTime)) {
            return;
        }
        showLoadingWithId(R.string.loading_data, true);
        loadCourseTableByDate(startTime, endTime);
    }

    protected void requestCourseInit(){
        showLoadingWithId(R.string.loading_data, true);
        courseService.getMediationCoursePeriods(new WeakRefResponseListener(this));
    }

    /**
     * Before publication, type "1" asks for the exchange table of the tapped cell and shows the
     * date button, while type "2" opens either the subject picker or the teacher picker depending
     * on substituteCrossSubject. Both type "2" paths use request code 2, whose result submits the
     * substitution.
     */
    @Override
    public void onCellClick(TableResp2.TableContent.TableCell cell){
        if(!published) {
            selectedCell = cell;
            if ("1".equals(courseType)) {
                showLoadingWithId(R.string.loading_data, true);
                courseService.getExchangeCourseTable(String.valueOf(cell.getId()), startTime, endTime, new WeakRefResponseListener(this));
                changeButton.setVisibility(View.VISIBLE);//显示调课日期选择按钮
            } else if ("2".equals(courseType)) {
                if (substituteCrossSubject) {
                    startActivityForResult(
                            SelectCourseFragment.createIntent(
                                    getActivity(), groupNumber, String.valueOf(cell.getId()), startTime, endTime),
                            2);
                } else {
                    SelectSubstituteTeacherFragment.start(
                            this, 2, String.valueOf(cell.getId()), startTime, endTime, null);
                }
            }
        }else{
            // After publication a tap needs a previously selected source cell; otherwise it is
            // ignored.
            if(selectedCell == null){
                return;
            }
            confirmChange(cell);
        }
    }

    /**
     * A null reply, a missing table or an empty title list shows the empty view instead of the
     * table.
     */
    protected void showTimeTable(@Nullable TableResp2 resp){
        if (resp == null || resp.getTable() == null) {
            timeTableView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        timeTableView.clear();

        TableResp2.TableContent content = resp.getTable();
        List<String> titles = content.getTitles();
        if (Utility.isEmpty(titles)) {
            timeTableView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        timeTableView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        timeTableView.setCellClickListener(this);

        // The screen width is used as the starting width before margins are removed.
        int rightMargin = KeyboardUtils.getScreenWidth(getActivity());

        int availableSpace = rightMargin -
                getResources().getDimensionPixelOffset(R.dimen.pref_item_key_margin_left) * 2;
        availableSpace = availableSpace - 5 ;// 对屏幕边缘留出5像素的空间

        int titleSize = titles.size();
        // Columns get equal integer widths. For example, 1080 px with a 24 px margin gives 1080 -
        // 48 - 5 = 1027, and 7 titles give 146 px each, with the 5 px remainder dropped. Division
        // by zero is prevented by the empty-title check above.
        int w = availableSpace / titles.size();
        int[] arr = new int[titleSize];
        for (int i = 0; i < titleSize; i++) {
            arr[i] = w;
        }

        timeTableView.setTitles(titles.toArray(new String[]{}), arr);

        List<List<TableResp2.TableContent.TableCell>> data = content.getDatas();
        if (Utility.isEmpty(data)) {
            return;
        }
        for (List<TableResp2.TableContent.TableCell> cells : data) {
            // Each row is cast to ArrayList, so a row of any other List type would throw
            // ClassCastException.
            timeTableView.addRow((ArrayList<TableResp2.TableContent.TableCell>) cells);
        }
    }

    @Override
    protected void onLeftButtonClicked(View view,int resid) {
        // The title button's default action runs only when no pending change needs a warning.
        if (showChangeWarning()) {
            return;
        }
        super.onLeftButtonClicked(view, resid);
    }

    @Override
    public void onResponse(Response response) {
        // Replies arriving after the fragment is detached are dropped, because the code below
        // touches views and the activity.
        if (!(isAdded())) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Every handled case treats code 1 as success and returns early; a null body or any other
        // code breaks out of the switch to showResponseMessage.
        BaseResp baseResp = (BaseResp) response.getData();
        switch (requestId) {
            case 15875:
                dismissProgress();
                if (baseResp != null && baseResp.getCode() == 1) {
                    handlePeriodResp((CourseTablePeriodResp) baseResp);
                    return;
                }
                break;
            case 15873:
                dismissProgress();
                if (baseResp != null && baseResp.getCode() == 1) {
                    showTimeTable((TableResp2) baseResp);
                    return;
                }
                break;
            case 15878:
                dismissProgress();
                if (baseResp != null && baseResp.getCode() == 1) {

                    if (selectedPeriod != null) {
                        showPeriod(selectedPeriod);
                    }

                    // This success reloads the current period and then enables publishing by
                    // showing the confirm button.
                    canSubmit = true;
                    published = false;
                    ViewUtil.setVisibleIfHidden(confirmButton);

                    return;
                }
                break;
            case 15874:
                dismissProgress();
                if (baseResp != null && baseResp.getCode() == 1) {
                    // Setting published before drawing the table makes the next cell tap go to
                    // confirmChange.
                    published = true;
                    showTimeTable((TableResp2) baseResp);
                    return;
                }
                break;
            case 15876:
                dismissProgress();
                if (baseResp != null && baseResp.getCode() == 1) {

                    resetChangeState();

                    // The pending-clear path keeps the screen open and reopens the period picker;
                    // every other success of this request closes the screen.
                    if (clearPending) {
                        clearPending = false;
                        if (Utility.isNotEmpty(periodList)) {
                            SelectCoursePeriodsFragment.launchPeriodPicker(this, 1, periodList);
                        }
                        showPeriod(selectedPeriod);
                        return;
                    }
                    finishCurrent();
                    return;
                }
                break;
            case 1026:
                dismissProgress();
                if (baseResp != null && baseResp.getCode() == 1) {
                    finishCurrent();
                    return;
                }
                break;
            default:
                // Unknown request ids go to the superclass without the error message below.
                super.onResponse(response);
                return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    protected void onRightImageClicked(View v, int resid) {
        super.onRightImageClicked(v , resid);

        // Does nothing until a change has succeeded. Approvers are required unless exchange
        // control is off.
        if (canSubmit) {
            if (Utility.isEmpty(selectedMembers) && !exchangeControlOff) {
                ToastUtils.show(getActivity(), R.string.publish_approval_person_empty);
                return;
            }
            // The message carries the course type as its msgType and the current start and end
            // dates; the save reply arrives through onResponse.
            Message msg = new Message();
            msg.setSendState("1");
            String currentUserId = getCurrentUserId();
            msg.setFromUserId(Long.valueOf(currentUserId));
            Utility.fillUserInfo(this.getActivity(), msg, this.groupNumber, currentUserId);
            msg.setIsPrivate("1");
            msg.setFromClientId(MGApp.getClientId(this.getActivity()));
            String refId = MessageManager.randomId();
            msg.setRefId(refId);
            msg.setType("1234");
            msg.setMsgType(courseType);
            msg.setGroupId(groupNumber);
            msg.setStartDate(startTime);
            msg.setEndDate(endTime);

            List<PraiseInfo> praiseInfoList = buildPublishList();

            // This may be null when exchange control is off and no approver was picked.
            msg.setToUsers(praiseInfoList);

            MessageManager.getInstance(this.getAppContext()).saveMessage(msg, currentUserId, new WeakRefResponseListener(this));
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the group is not found, the method returns before courseService is created and before
        // any settings are read.
        ContentQueries.GroupInfo2 group = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber,this.getCurrentUserId());
        if (group == null) {
            return;
        }

        this.courseTableId = group.getPId();

        if (StringUtils.isEmpty(this.courseTableId)) {
            this.finishCurrent();
            return;
        }

        Context appContext = this.getActivity().getApplicationContext();
        this.ensureHandler();
        this.courseService = new TimeTableManager(appContext);
        this.requestCourseInit();
        ArrayList<ContentQueries.GroupInfo2> groupInfo2s = ContentQueries.GroupInfo2.getFiveTypeList(this.getActivity(), ClassTreeContract.GUris.gUri, this.getCurrentUserId());
        if (groupInfo2s != null && !groupInfo2s.isEmpty()) {
            for (ContentQueries.GroupInfo2 gg : groupInfo2s) {
                // Later matches overwrite earlier ones, so the last group whose PId equals
                // courseTableId wins.
                if (!StringUtils.isEmpty(gg.getPId()) && StringUtils.isEqual(gg.getPId(), this.courseTableId)) {
                    exchangeGroupId = gg.getNumber();
                }
            }
        }
        if (StringUtils.isEmpty(exchangeGroupId)) {
            exchangeGroupId = groupNumber;
        }
        String messageExtValueByType = ContentQueries.MessageExt.getValueByTypeAndEx(getActivity(),
                getCurrentUserId(), "m_coursetable_exchange_control", exchangeGroupId);
        // Only the exact string "0" turns control off; null or any other value keeps approvers
        // required.
        exchangeControlOff = "0".equals(messageExtValueByType);

        ViewUtil.updateVisibility(this.approvalPersonView, !exchangeControlOff);

        messageExtValueByType = ContentQueries.MessageExt.getValueByTypeAndEx(getActivity(),
                getCurrentUserId(), "m_substitute_cross_subject", exchangeGroupId);
        // Only the exact string "1" enables the cross-subject picker in onCellClick.
        this.substituteCrossSubject = "1".equals(messageExtValueByType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data go straight to the superclass.
        if (Activity.RESULT_OK == resultCode && data != null) {
            switch (requestCode) {
                case 1://选择的时间
                    // The period is replaced only if the picker returned one; that also drops any
                    // pending change before the new period loads.
                    selectedPeriod = (CourseTablePeriodResp.Data) data.getSerializableExtra("select_course_period");
                    if (selectedPeriod != null) {
                        //日期改变 清除状态
                        resetChangeState();
                        showPeriod(selectedPeriod);
                    }
                    break;
                case 2://代课
                    substituteUser = (SubstitutionCourseUserResp.User) data.getSerializableExtra("select_course_substitution_user");
                    showLoadingWithId(R.string.loading_data, true);
                    // selectedCell is passed as the target too, so the request's group id comes
                    // from the source cell.
                    submitCourseChange(selectedCell);
                    break;

                case 16386: {
                    //审批人
                    approvalMembers = GroupRelationInfo.fromJsonList(data.getStringExtra("text"));
                    // The count is shown only when parsing succeeds, but selectedMembers is
                    // overwritten either way, even with null.
                    if (approvalMembers != null) {
                        approvalPersonValue.setText(getString(R.string.publish_notice_members_fmt, approvalMembers.size()));
                    }
                    selectedMembers = approvalMembers;//往selectedMembers对象存入审批人数据
                    break;
                }
                case 3://调课选择的日期
                    String jsonString = data.getStringExtra("json_string");
                    if (StringUtils.isEmpty(jsonString)) {
                        return;
                    }

                    TableResp2.TableContent.TableCell toCell = TableResp2.TableContent.TableCell.fromJson(jsonString);
                    if (selectedCell == null || toCell == null) {
                        return;
                    }

                    // Only the exchange flow confirms a returned target cell; an empty JSON
                    // string, or a missing source or target cell, ends the method early.
                    if("1".equals(courseType)){
                        confirmChange(toCell);
                    }

                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
       // Does not inspect which, so any click reported by the cancel-edit dialog re-requests the
       // course table.
       showLoadingWithId(R.string.loading_data, true);
        requestCourseTable();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.title_date) {
            // Changing the period while a change is pending needs confirmation; a confirmed change
            // sets clearPending so the cancel reply reopens the period picker.
            if (canSubmit || published) {
                AlertDialog dialog = (AlertDialog) UIAction.createCommonDialog(getActivity());
                dialog.setMaxProgress(R.string.dialog_message_exchage_course_clear);
                dialog.setMessageResId(Gravity.CENTER);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearPending = true;
                                dialog.dismiss();
                                requestCourseTable();
                            }
                        });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return;
            }
            if (Utility.isNotEmpty(periodList)) {
                SelectCoursePeriodsFragment.launchPeriodPicker(this, 1, periodList);
            }
        }else if (id == R.id.approval_person_view) {
            //审批人
            List<GroupRelationInfo> members = approvalMembers;
            ArrayList<String> list = null;
            // Already chosen approvers are passed to the member picker as preselected ids, without
            // duplicates; with none chosen, null is passed.
            if (members != null && !members.isEmpty()) {
                list = new ArrayList<>();
                members = approvalMembers;
                for (GroupRelationInfo member : members) {
                    String uid = member.getUserId();
                    if (!list.contains(uid)) {
                        list.add(uid);
                    }
                }
            }
            Intent i = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, true, list, null);
            GroupMembers.putSelectType(i, 6);
            GroupMembers.putShowSelectAll(i, true);
            startActivityForResult(i, 16386);
        }else if(id == R.id.change_btn){
            if (Utility.isNotEmpty(periodList)) {
                // Opens the exchange date picker with request code 3; its chosen cell returns
                // through onActivityResult.
                SelectStrideWeekCoursePeriodsDateFragment.startForResult(this, 3, periodList, groupId, groupNumber, groupName, selectedCell, selectedPeriod.startTime, selectedCell.getGroupId());
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys are the ones written by createIntent; the course type read here drives every
        // type check in the fragment.
        Bundle args = getArguments();
        this.groupNumber = args.getString("group_number");
        this.groupId = args.getString("group_id");
        this.groupName = args.getString("group_name");
        this.courseType = args.getString("type");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadingDialog3 != null && loadingDialog3.isShowing()) {
            loadingDialog3.dismiss();
        }
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        if("1".equals(courseType)){
            showShortToast(getString(R.string.create_adjust_class));
        }else if("2".equals(courseType)){
            showShortToast(getString(R.string.create_replace_class));
        }
        UIAction.setSubTitleText(this, this.groupName);
        confirmButton = UIAction.setRightImageButton(rootView, R.drawable.ic_ok, this);
        // Kept hidden until a successful reply sets canSubmit.
        confirmButton.setVisibility(View.GONE);
        titleView = (TextView) findViewInRoot(R.id.title_date);
        titleView.setOnClickListener(this);
        timeTableView = (MediationCourseTableViewInfo) findViewInRoot(R.id.time_table);
        emptyView = rootView.findViewById(R.id.empty_view);
        UIAction.setEmptyIcon(emptyView, R.drawable.ico_curriculum);
        UIAction.setEmptyTextRes(emptyView, R.string.empty_time_table_text);
        UIAction.setEmptyTip(emptyView, R.string.empty_time_table_tip);

        // The row acts as a key-value item: the key label names the approver role and the value
        // shows the selected count.
        this.approvalPersonView = rootView.findViewById(R.id.approval_person_view);//审批人选择框
        this.approvalPersonView.setOnClickListener(this);
        TextView pk = (TextView) this.approvalPersonView.findViewById(R.id.key);
        pk.setText(R.string.crm_audit);
        this.approvalPersonValue = (TextView) this.approvalPersonView.findViewById(R.id.value);
        this.approvalPersonValue.setHint(R.string.hint_should);

        changeButton = findViewInRoot(R.id.change_btn);
        changeButton.setOnClickListener(this);
    }

    @Override
    protected int popFragment() {
        return R.layout.publish_create_mediation_class_frag;
    }

}
