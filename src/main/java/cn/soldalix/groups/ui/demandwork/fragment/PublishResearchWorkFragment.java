/*
 * Runs a form that publishes a new work item or, when the workAction argument is 2, edits the
 * existing message named by msg_id. onCreate reads the arguments and initViews binds the rows.
 * onActivityCreated loads the existing message, either from local content stores or from the
 * server, and requests two category lists that become the priority and category pickers. Picker
 * choices, the date picker and child screens write into the shared researchInfo WorkOrder and the
 * members list. buildMessage validates these and serializes researchInfo as the message extension,
 * then doSend uploads media or sends directly, and sendMessageToServer picks publish or update by
 * workAction.
 */
package cn.soldalix.groups.ui.demandwork.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.WorkOrder;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发布任务
 *
 */
@FragmentName("PublishResearchWorkFragment")
public class PublishResearchWorkFragment extends BaseContentFragment implements PickerBase.PickerEventListener {

    /**
     * Branches test either ==1 or ==2. A value other than these skips both the default picker
     * selection and the edit-only paths, and sendMessageToServer then takes the update request.
     */
    private int workAction=1;   //1是发布  2是修改

    /**
     * Id of the message to load, from the msg_id argument. When non-empty, onActivityCreated loads
     * that message, and in edit mode buildMessage sets it as the message id.
     */
    private String msgId;

    /**
     * 优先级
     */
    private TextView priorityView;

    /**
     * 类型
     */
    private TextView categoryView;

    /**
     * 应用
     */
    private TextView appView;

    /**
     * 客户
     */
    private TextView customerView;

    /**
     * 执行人
     */
    private TextView executePersonView;

    /**
     * 计划完成日期
     */
    private TextView planTimeEndView;

    /**
     * 任务信息
     */
    private WorkOrder researchInfo = new WorkOrder();

    /**
     * Chosen executors. showMembers replaces this from a loaded draft, a successful member
     * response or the executor screen's result. It may be null, and buildMessage attaches
     * executors only when it is non-empty.
     */
    private List<GroupRelationInfo> members;

    /**
     * True when the local member store reports the current user as a group manager. It decides
     * whether a new item shows the executor and plan-date rows, and whether the publish type is 4
     * or 3.
     */
    private boolean executorEnabled;

    private DatePicker datePicker;
    /**
     * Last date confirmed in the date picker. It is kept alongside researchInfo.commitTime, which
     * holds the same date in GMT text form.
     */
    private Date selectedDate;

    private OptionPicker priorityPicker;
    private OptionPicker categoryPicker;

    /**
     * Body text of the loaded message, which showKeyboard puts into the editor in edit mode.
     */
    private String content;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Row TextViews must exist before onActivityCreated runs, because loadDraft and the picker
        // setup write into them.
        initViews(view);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional. Without them the form publishes a new item with no msgId.
        Bundle bundle=getArguments();
        if (bundle!=null){
            workAction=bundle.getInt("workAction", 1);
            msgId=bundle.getString("msg_id");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ensureHandler();
        // The group message store is tried first, then the second content URI. Only when both miss
        // does the form show a loading dialog and ask the server. The 1034 handler in
        // onRequestResponse then re-queries the group store and calls loadDraft.
        if(StringUtils.isNotEmpty(msgId)){
            ContentQueries.ContentRecord record = ContentQueries.ContentRecord.query(getActivity(), MessageManager.getMessageUri(groupNumber), msgId, getCurrentUserId());
            if (record == null) {
                record = ContentQueries.ContentRecord.query(getActivity(), ClassTreeContract.McUris.mcSUri, msgId, getCurrentUserId());
            }
            if (record==null){
                showLoadingWithId(R.string.loading_data,true);
                MessageManager.getInstance(getActivity()).getMessageById2(msgId, groupNumber, getCurrentUserId(), this);
            }else{
                loadDraft(record);
            }
        }
        // Categories are requested in both modes. In edit mode the pickers skip their default
        // selection, so the values from the draft stay.
        loadCategoryData();
    }

    /**
     * Sends two requests that differ only by the type string. onRequestResponse routes each reply
     * by the type stored on its request, so the two replies may arrive in either order.
     */
    private void loadCategoryData() {
        ensureHandler();

        CategoryRequestManager manager = new CategoryRequestManager(getAppContext());
        manager.getCategoryListByGroupAndFlag(getCurrentUserId(), 0L, "164", groupNumber, true, new WeakRefResponseListener(this));
        manager.getCategoryListByGroupAndFlag(getCurrentUserId(), 0L, "241", groupNumber, true, new WeakRefResponseListener(this));
    }
    /**
     *  加载草稿信息
     * @param record {@link ContentQueries.ContentRecord} 草稿信息
     */
    private void loadDraft(ContentQueries.ContentRecord record) {
        // Members are shown before researchInfo is replaced. showKeyboard runs last because it
        // reads both researchInfo and members to fill the rows.
        content=record.getContent();
        List<ContentQueries.MessageMember> members = ContentQueries.MessageMember.listMembers(ClassTreeContract.MmUris.mmUri, getActivity(), msgId, getCurrentUserId());
        showMembers(convertMembers(members));
        String body = record.getExtraJson();
        // With no extra JSON, researchInfo keeps its current value, which starts as an empty
        // WorkOrder.
        if (!StringUtils.isEmpty(body)) {
            //内容
            researchInfo=WorkOrder.parse(body);
        }
        showKeyboard();
    }
    /**
     * Returns null, not an empty list, for null or empty input. Rows typed "creator" are skipped,
     * so input holding only creators yields an empty, non-null list.
     */
    protected List<GroupRelationInfo> convertMembers(List<ContentQueries.MessageMember> messageMember){
        List<GroupRelationInfo> members=null;
        if (messageMember!=null&&!messageMember.isEmpty()) {
            members = new ArrayList<>();
            GroupRelationInfo item;
            for (ContentQueries.MessageMember member : messageMember) {
                if ("creator".equals(member.getType())) {
                    continue;
                }
                item = new GroupRelationInfo();
                item.setUserId(member.getMuId());
                item.setName(member.getName());
                item.setAvatar(member.getAvatar());
                item.setId(Long.valueOf(member.getMId()));
                item.setType(member.getType());
                item.setUserType(member.getUType());
                item.job = member.job;
                item.value = member.getValue();
                members.add(item);
            }
        }
        return members;
    }
    /**
     * Priority and category pickers exist only after their category replies arrive, so earlier
     * taps show a loading toast instead.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        int id = v.getId();
        if (id == R.id.work_priority_item) {
            if (priorityPicker == null) {
                showShortToast(R.string.loading_data);
                return;
            }
            priorityPicker.show();
            return;
        } else if (id == R.id.category_item) {
            if (categoryPicker == null) {
                showShortToast(R.string.loading_data);
                return;
            }
            categoryPicker.show();
            return;
        }else if(id==R.id.end_time_item){
            if (datePicker == null) {
                return;
            }
            datePicker.show();
        }else if (id == R.id.app_item) {
            intent = SelectAppsFragment.newIntent(getActivity(), groupNumber);
            startActivityForResult(intent, 16387);
            return;
        } else if (id == R.id.customer_item) {
            openTitledSelector(getString(R.string.research_source));
            return;
        } else if (id == R.id.execute_person_item) {
            // The executor screen opens only after an app is chosen. Choosing an app is also what
            // triggers clearGridDeleteMode to request that app's executors.
            if (researchInfo.getAppCategoryId() == null) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_contract_product_section));
                return;
            }
            intent = DemandWorkExecuteFragment.newIntent(getActivity(), groupId,groupName, groupNumber, members);
            startActivityForResult(intent, 16391);
            return;
        }else if (id==R.id.plan_time_end){
            if (datePicker == null) {
                return;
            }
            datePicker.show();
        }else {
            super.onClick(v);
        }

    }
    @Override
    public void onCancel() {

        if (datePicker != null) {
            datePicker.dismiss();
        }
    }



    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    /**
     * A messageType of "1306" selects the bug strings here and in getHintRes and getTitleRes. Any
     * other type gets the work strings.
     */
    @Override
    protected int getEmptyContentErrorRes() {
        if ("1306".equals(messageType)) {
            return R.string.bug_content_empty_toast;
        } else {
            return R.string.work_content_empty_toast;
        }
    }

    @Override
    protected int getHintRes() {
        if ("1306".equals(messageType)) {
            return R.string.bug_content_hint;
        } else {
            return R.string.work_content_hint;
        }
    }

    /**
     * One of four titles, chosen from messageType and whether workAction is 2.
     */
    @Override
    protected int getTitleRes() {
        if ("1306".equals(messageType)) {
            if (workAction==2){
                return R.string.publish_alter_bug_title;
            }
            return R.string.publish_bug_title;
        } else {
            if (workAction==2){
                return R.string.publish_alter_research_title;
            }
            return R.string.publish_research_title;
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_research_work;
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        switch (requestId) {
            case 1280: {//分类
                CategoryResp resp = (CategoryResp) response.getData();
                CategoryRequestManager.CategoryData categoryData = (CategoryRequestManager.CategoryData) requestInfo.getData();
                // A picker is built only for a non-empty list with code 1. Otherwise it stays null
                // and onClick keeps showing the loading toast.
                if (resp != null && resp.getCode() == 1) {
                    ArrayList<CategoryResp.Category> categories = resp.getCategorys();
                    if (categories != null && !categories.isEmpty()) {
                        // The type string stored on the request, not anything in the reply,
                        // decides which picker is built.
                        String groupId = categoryData.getType();
                        if ("164".equals(groupId)) {
                            setupPriorityPicker(categories);
                        } else if ("241".equals(groupId)) {
                            updateImageGrid(categories);
                        }
                    }
                }
                break;
            }
            case 3876://成员列表
                dismissProgress();
                GroupResp umResp = (GroupResp) response.getData();
                if (umResp != null && umResp.getCode() == 1) {
                    showMembers(umResp.persons);
                }
                break;
            case 1034:
                dismissProgress();
                MessageResp mResp = (MessageResp) response.getData();
                if (mResp != null && mResp.getCode() == 1) {
                    // The message is re-read from the group store after the server reply. When it
                    // is still absent, the form stays empty.
                    ContentQueries.ContentRecord record = ContentQueries.ContentRecord.query(getActivity(), MessageManager.getMessageUri(groupNumber), msgId, getCurrentUserId());
                    if (record != null) {
                        loadDraft(record);
                    }
                }
                break;
            default:
                super.onRequestResponse(response);
                break;
        }
    }

    /**
     * 显示成员
     * @param m 成员数据
     */
    private void showMembers(List<GroupRelationInfo> m) {
        members = m;
        if (members == null || members.isEmpty()) {
            return;
        }
        executePersonView.setText(getString(R.string.publish_notice_members_fmt, members.size()));

    }
    /**
     * Sets the row's label and a required or optional hint, and routes taps on the whole row to
     * onClick by the row id. Returns the inner value TextView that other methods write into.
     */
    private TextView bindItem(View parent, int viewId, int nameResId, boolean isOptional) {
        View v = parent.findViewById(viewId);
        UIAction.setKeyTextRes(v, nameResId);
        UIAction.setValueHintRes(v, isOptional ? R.string.hint_optional : R.string.hint_should);
        v.setOnClickListener(this);
        return (TextView) v.findViewById(R.id.value);
    }



    /**
     * Builds the category picker from the "241" list. Each option carries its Category as data, so
     * a selection can read the id and name.
     */
    private void updateImageGrid(ArrayList<CategoryResp.Category> categories) {
        categoryPicker = OptionPicker.create(getActivity());
        if (Utility.isNotEmpty(categories)) {
            for (CategoryResp.Category category : categories) {
                // intValue narrows the Long id to the int key the picker takes.
                int id = category.getId().intValue();
                categoryPicker.addItem(id, category.getName(), category);
            }
            categoryPicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                    CategoryResp.Category category = (CategoryResp.Category) item.getData();
                    selectCategory(category);
                }
            });
            // Only a new item gets the first category preselected. An edit keeps the type loaded
            // from the draft.
            if (workAction==1){
                selectCategory(categories.get(0));
            }
        }
    }

    /**
     * Stores the id as typeId, which buildMessage requires, and shows the name in the category
     * row.
     */
    private void selectCategory(CategoryResp.Category category) {
        String categoryId = String.valueOf(category.getId());
        if (!StringUtils.isEmpty(categoryId)) {
            researchInfo.setTypeId(Long.valueOf(categoryId));
        }

        categoryView.setText(StringUtils.nullToEmpty(category.getName()));
    }

    /**
     * Same pattern as updateImageGrid, applied to the "164" list. For a new item the first
     * priority is preselected.
     */
    private void setupPriorityPicker(ArrayList<CategoryResp.Category> categories) {
        priorityPicker = OptionPicker.create(getActivity());
        if (Utility.isNotEmpty(categories)) {
            for (CategoryResp.Category category : categories) {
                int id = category.getId().intValue();
                priorityPicker.addItem(id, category.getName(), category);
            }
            priorityPicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                    CategoryResp.Category category = (CategoryResp.Category) item.getData();
                    selectPriority(category);
                }
            });
            if (workAction==1){
                selectPriority(categories.get(0));
            }
        }
    }
    /**
     * Stores the id as priorityId, the first field buildMessage checks, and shows the name in the
     * priority row.
     */
    private void selectPriority(CategoryResp.Category category) {
        String categoryId = String.valueOf(category.getId());
        if (!StringUtils.isEmpty(categoryId)) {
            researchInfo.setPriorityId(Long.valueOf(categoryId));
        }
        priorityView.setText(StringUtils.nullToEmpty(category.getName()));
    }

    /**
     * Binds the six rows, then sets row visibility, the date picker and the keyboard state.
     */
    private void initViews(View view) {
        priorityView = bindItem(view, R.id.work_priority_item, R.string.research_priority, false);

        categoryView = bindItem(view, R.id.category_item, R.string.category, false);

        appView = bindItem(view, R.id.app_item, R.string.crm_contract_product_section, false);

        customerView = bindItem(view, R.id.customer_item, R.string.research_source, true);

        executePersonView = bindItem(view, R.id.execute_person_item, R.string.approval_executor_title, false);

        planTimeEndView=bindItem(view,R.id.plan_time_end,R.string.publish_read_task_date,false);

        executorEnabled = ContentQueries.GroupMember.isManager(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
        // An edit always shows the executor and plan-date rows. A new item hides them unless the
        // user is a manager.
        if (workAction==2){
            view.findViewById(R.id.execute_person_item).setVisibility(View.VISIBLE);
            view.findViewById(R.id.plan_time_end).setVisibility(View.VISIBLE);
        }else {
            if (!executorEnabled) {
                view.findViewById(R.id.execute_person_item).setVisibility(View.GONE);
                view.findViewById(R.id.plan_time_end).setVisibility(View.GONE);
            }
        }
        // The date picker starts at today. onConfirm and onCancel receive its events through this
        // fragment.
        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        datePicker.setDate(new Date());

        Activity activity = getActivity();
        // Keeps the soft keyboard closed when the screen opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onKeyboardShown(int keyboardSize) {
        super.onKeyboardShown(keyboardSize);
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    protected void doSend() {
        Message msg = buildMessage(true);
        if (msg == null) {
            return;
        }
        hideKeyboard();
        msg.setGroupNumber(getGroupNumber());
        Utility.fillSenderInfo(msg);
        fillMessageInfo(msg);
        if (workAction==2){
            msg.setAction("update");
        }
        List<Media> ml = msg.getMedias();
        if (hasChapterInfo()) {
            showLoadingWithId(R.string.submitting_data, false);
            ensureHandler();
            if (ml != null && !ml.isEmpty()) {
                pendingMessage = msg;
                uploadMedia();
            } else {
                pendingMessage = msg;
                sendMessageToServer();
            }
        }
    }

    @Override
    protected Message buildMessage(boolean isPublish) {
        if (researchInfo.getPriorityId() == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.research_priority));
            return null;
        }

        if (researchInfo.typeId == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.category));
            return null;
        }
        if (researchInfo.getAppCategoryId() == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_contract_product_section));
            return null;
        }
        if (workAction==2){
            if (validateInput(researchInfo.commitTime, 1, R.string.plan_time)
                    || validateInput(members, 1, R.string.crm_project_principle)) {
                return null;
            }
        }

        Message msg = super.buildMessage(isPublish);
        if (msg == null) {
            return null;
        }

        msg.setMessageType(getMessageType());
        msg.setGroupNumber(getGroupNumber());

        Utility.fillSenderInfo(msg);
        Utility.fillUserInfo(getActivity(), msg, getGroupNumber(), getCurrentUserId());
        // Publish type is "4" for managers and "3" otherwise. Edits always use "4".
        int executorRole = executorEnabled? 4 : 3;

        if (workAction==2){
            executorRole=4;
        }

        msg.setPublishType(String.valueOf(executorRole));
        msg.setSourceType(MessageManager.getSourceType());

        // Build研究任务
        msg.version = "2";
        // In publish mode info is researchInfo itself, so the extension carries all of its fields.
        WorkOrder info = researchInfo;
        // 修改时重置部分字段
        if (workAction==2){
            if (!StringUtils.isEmpty(msgId)) {
                // Long.parseLong throws NumberFormatException if msgId is not numeric.
                msg.setId(Long.parseLong(msgId));
            }
            // This clears fields on a copy of researchInfo, so the values stay available if
            // submitting fails and is tried again.
            info = WorkOrder.parse(researchInfo.toJson());
            info.setPriorityName(null);
            info.setStatus(null);
            info.setFromUserId(null);
            info.setContent(null);
            info.setAppCategoryName(null);
            info.setClientTypeName(null);
            info.setClientName(null);
            // Media are cleared on edits, so doSend finds no media and calls sendMessageToServer
            // directly.
            msg.setMedias(null);
        }
        // Executors are attached for managers, and always when editing. When editing, validateInput
        // has already required members.
        if ((executorEnabled || workAction==2) && Utility.isNotEmpty(members)) {
            ArrayList<PraiseInfo> executors = buildExecutors(members);
            if (executors == null) {
                return null;
            }
            msg.setPraiseInfos(executors);
        }
        msg.setExtension(info.toJson());

        return msg;
    }


    /**
     * 构建执行人
     * @return 构建结果集
     */
    public ArrayList<PraiseInfo> buildExecutors(List<GroupRelationInfo> iterable) {
        ArrayList<PraiseInfo> ms = new ArrayList<>();
        for (GroupRelationInfo m : iterable) {
            if (StringUtils.isEmpty(m.getUserId())) {
                continue;
            }
            PraiseInfo nm = new PraiseInfo();
            nm.setUserId(Long.valueOf(m.getUserId()));
            nm.setName(m.getName());
            nm.setAvatar(m.getAvatar());
            nm.setId(m.getId());
            nm.setType(m.getType());
            nm.setUserType(m.getUserType());
            nm.job = m.job;
            if (StringUtils.isNotEmpty(m.value)) {
                nm.setValue(Float.valueOf(m.value));
            }
            nm.setType("executor");
            ms.add(nm);
        }
        return ms;
    }

    @Override
    protected void sendMessageToServer() {
        if (workAction==1){
            MessageManager.getInstance(getActivity()).publishGroupMessage2(pendingMessage, getCurrentUserId(),
                    new WeakRefResponseListener(this));
        }else{
            MessageManager.getInstance(getActivity()).updateGroupMessage2(pendingMessage, getCurrentUserId(),
                    new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (data == null) {
            return;
        }
        String v;
        TextView view;
        switch (requestCode) {
            case 16386: {// 优先级选择
                v = data.getStringExtra("category_name");
                String tmpId = data.getStringExtra("category_id");
                if (!StringUtils.isEmpty(tmpId)) {
                    researchInfo.setPriorityId(Long.valueOf(tmpId));
                }
                view = priorityView;
                break;
            }
            // Reads the Category JSON that SelectAppsFragment returns under "text" and stores the
            // app id and value. It then requests the executors for that app.
            case 16387: {// 应用分类
                String rt = data.getStringExtra("text");
                if (StringUtils.isEmpty(rt)) {
                    return;
                }

                CategoryResp.Category category = CategoryResp.Category.fromJson(rt);
                if (category == null) {
                    return;
                }

                String tmpId = String.valueOf(category.getId());
                String tmpValue = category.getValue();
                if (!StringUtils.isEmpty(tmpId)) {
                    researchInfo.setAppCategoryId(Long.valueOf(tmpId));
                    researchInfo.setAppType(tmpValue);
                }
                appView.setText(category.getName());
                clearGridDeleteMode();
                return;
            }
            // Handled exactly like 16389: the client id is stored and the name is shown in the
            // customer row.
            case 16388: {
                String rt = data.getStringExtra("text");
                if (StringUtils.isEmpty(rt)) {
                    return;
                }

                GroupBaseInfo category = CrmClientInfoResp.ClientInfo.fromJson3(rt);
                if (category == null) {
                    return;
                }
                researchInfo.setClientId(category.getId());
                v = category.getName();
                view = customerView;
                break;
            }
            case 16389: {//客户选择器
                String rt = data.getStringExtra("text");
                if (StringUtils.isEmpty(rt)) {
                    return;
                }

                GroupBaseInfo category = CrmClientInfoResp.ClientInfo.fromJson3(rt);
                if (category == null) {
                    return;
                }
                researchInfo.setClientId(category.getId());
                v = category.getName();
                view = customerView;
                break;
            }
            case 16390: {// 工作量
                // Strips the unit text before parsing, so a result such as "2.5" followed by the
                // unit yields 2.5.
                String workload = data.getStringExtra("workload").replace(getString(R.string.workload_date_unit), "");
                researchInfo.setWorkload(Double.valueOf(workload));
                return;
            }
            case 16391: {// 成员
                String rt = data.getStringExtra("text");
                try {
                    // A parse failure is logged, and the current members stay unchanged.
                    List<GroupRelationInfo> members = Utility.parseArrayList(rt, GroupRelationInfo.class);
                    showMembers(members);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
        view.setText(StringUtils.nullToEmpty(v));
    }

    @Override
    public void onConfirm() {
        Date date = datePicker.getDate();
        if (date == null) {
            return;
        }

        selectedDate = date;
        planTimeEndView.setText(TimeFormatUtil.formatDate(getActivity(), selectedDate));
        researchInfo.commitTime= TimeFormatUtil.formatGmtDateTime(getActivity(),selectedDate);
        datePicker.dismiss();
    }
    /**
     * 弹出标题指定的选择器
     *
     * @param title - 标题
     */
    private void openTitledSelector(String title) {
        Intent i = NormalActivity.newClientSelectIntent(getActivity(), getGroupId(), getGroupNumber(), getGroupName());
        i.putExtra("title", title);
        startActivityForResult(i, 16389);
    }

    /**
     * 请求加载应用对应的成员信息
     */
    public void clearGridDeleteMode() {
        if (researchInfo.getAppCategoryId() != null) {
            ensureHandler();
            showLoadingRes(R.string.loading_data);
            CrmManager manager = new CrmManager(getAppContext());
            manager.getAppExecutePersonV2(groupNumber, String.valueOf(researchInfo.getAppCategoryId()), new WeakRefResponseListener(this));
        }
    }

    /**
     * Acts only in edit mode, filling every row and the editor from researchInfo and content.
     * commitTime is parsed back from GMT for display. When the draft had no members, the app's
     * executors are requested so the executor row gets filled.
     */
    private void showKeyboard() {
        if (workAction==2){
            priorityView.setText(StringUtils.nullToEmpty(researchInfo.getPriorityName()));
            categoryView.setText(StringUtils.nullToEmpty(researchInfo.getTypeName()));
            if (StringUtils.isNotEmpty(researchInfo.commitTime)){
                Date date=TimeFormatUtil.parseGmtTime(getActivity(),researchInfo.commitTime);
                planTimeEndView.setText(TimeFormatUtil.formatDate(getActivity(),date));
            }
            appView.setText(StringUtils.nullToEmpty(researchInfo.getAppCategoryName()));
            customerView.setText(StringUtils.nullToEmpty(researchInfo.getClientName()));
            researchInfo.getStatus();
            textEditor.setText(StringUtils.nullToEmpty(content));
            if (Utility.isEmpty(members)){
                clearGridDeleteMode();

            }
        }


    }
}
