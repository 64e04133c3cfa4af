/*
 * Drives the form for composing a categorized group message, or for editing one already stored
 * locally, with behaviour chosen by the message-type codes "1001", "1039", "1235" and "1050".
 * onCreate reads the arguments. onViewCreated wires the category, "to", cc/executor and time rows.
 * onActivityCreated then either loads the stored message, its members and its time, or restores
 * the last category and member choices from UserPrefsCache, falling back to default recipients
 * fetched by requestApproval. Picker results come back through onActivityResult and are written to
 * the cache per user, group, type and category. buildMessage turns the collected state into
 * PraiseInfo and MsgTime entries, and doSend or sendMessageToServer either use the base publish
 * path or update the existing message.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ApprovalLogic;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ApprovalMetaData;
import cn.soldalix.groups.logic.transport.data.ApprovalResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSelection;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@FragmentName("PublishApprovalFragment")
public class PublishApprovalFragment extends BaseContentFragment implements PickerBase.PickerEventListener {

    /**
     * Id of the chosen category as a string. It must be set before either member picker opens or a
     * message is built, and it must be numeric, because buildMessage passes it to Long.parseLong.
     */
    protected String categoryId;
    protected String categoryName;
    protected View personView;
    /**
     * Row for cc or executor members. It is hidden by default and made visible in onViewCreated
     * only for types 1001, 1235 and 1050.
     */
    protected View relationItemView;
    protected TextView typeKeyView;
    protected TextView typeValueView;
    protected TextView toMembersView;
    //抄送的key
    private TextView ccKeyView;
    protected TextView ccMembersView;
    /**
     * Single person returned under request code 16384. buildMessage adds it as an extra "to" entry
     * ahead of toMembers.
     */
    private GroupRelationInfo selectedRelation;
    /**
     * When true, ccMembers are left out of the built message. It starts true and is later set from
     * the picker's "select_all" extra or from the cached GroupSelection.
     */
    private boolean selectAll = true;
    /**
     * Recipients sent with category "to". They come from the picker, the cache, the stored message
     * or the server defaults.
     */
    protected List<GroupRelationInfo> toMembers;
    /**
     * Members sent with category "executor", and only when selectAll is false.
     */
    protected List<GroupRelationInfo> ccMembers;
    /**
     * Every stored "to" member of the message being edited, including ones with status "d".
     * buildMessage uses it to copy existing member ids onto matching recipients.
     */
    private List<ContentQueries.MessageMember> localReceivers;

    // 时间
    private DateHourPicker datePicker;
    private TextView timeValueView;
    /**
     * Normalized time chosen in the picker. buildMessage sends it as the single MsgTime of type
     * "end", and type 1039 cannot be sent without it.
     */
    private Date startDate;
    /**
     * Id of the stored "end" time entry of the message being edited, reused so the update refers
     * to that entry.
     */
    private String timeId;

    /**
     * A non-empty value means an existing message is being edited. It switches the title, the send
     * path and the initial loading.
     */
    private String msgId;

    /**
     * Taken from the arguments with a default of 1. The value 3 makes onActivityCreated read the
     * message from ClassTreeContract.McUris.mcSUri, and the value is also passed on to
     * updateGroupMessage4.
     */
    private int fromWhere;
    /**
     * Stored record of the message being edited. Its extra info is copied into the rebuilt message
     * so the update keeps it.
     */
    private ContentQueries.ContentRecord localMessage;

    @Override
    protected int getEmptyContentErrorRes() {
        // Only types 1039 and 1001 get their own empty-content message; every other type uses the
        // base resource.
        if ("1039".equals(getMessageType())) {
            return R.string.work_content_empty_toast;
        } else if ("1001".equals(getMessageType())) {
            return R.string.approval_content_empty_toast;
        }
        return super.getEmptyContentErrorRes();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_approval;
    }

    @Override
    protected String getTitle() {
        // The edit title exists only for type 1039. An edited message of any other type gets the
        // same title as a new one, and types 1235 and 1050 share one title. An unknown type falls
        // back to categoryName, which may be null.
        if (!StringUtils.isEmpty(msgId) && "1039".equals(getMessageType())) {
            return getString(R.string.edit_work_title);
        } else if ("1001".equals(getMessageType())) {
            return getString(R.string.publish_approval_title);
        } else if ("1039".equals(getMessageType())) {
            return getString(R.string.publish_work_title);
        } else if ("1235".equals(getMessageType())) {
            return getString(R.string.publish_teacher_leave_title);
        } else if ("1050".equals(getMessageType())) {
            return getString(R.string.publish_teacher_leave_title);
        }
        return categoryName;
    }

    @Override
    protected int getHintRes() {
        if ("1039".equals(getMessageType())) {
            return R.string.work_content_hint;
        } else if ("1001".equals(getMessageType())) {
            return R.string.approval_content_hint;
        }
        return super.getHintRes();
    }

    @Override
    protected boolean hasContent() {
        // Any chosen recipient, cc member, time or single person counts as content, as does
        // whatever the base class counts.
        if ((toMembers != null && !toMembers.isEmpty()) ||
                (ccMembers != null && !ccMembers.isEmpty())
                || startDate != null
                || selectedRelation != null
                || super.hasContent()
                ) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean hasChapterInfo() {
        // True only while editing. doSend's edit branch is reached only with a non-empty msgId, so
        // its hasChapterInfo check always passes.
        return !StringUtils.isEmpty(msgId);
    }

    @Override
    public void onConfirm() {
        // The date is normalized before it is compared with the current time. An earlier time
        // shows a toast and leaves the picker open. The field is assigned, and the label updated,
        // only when the time is accepted, because the local variable shadows the field.
        Date date = datePicker.getDate();
        if (date == null) {
            return;
        }
        Date startDate = TimeFormatUtil.normalizeDate(date);
        if (startDate.before(new Date())) {
            showShortToast(R.string.publish_task_start_before_now_toast);
        } else {
            datePicker.hide();
            this.startDate = startDate;
            timeValueView.setText(TimeFormatUtil.formatDateTimeMinuteDate(getActivity(), this.startDate));
        }

    }

    @Override
    protected void doSend() {
        // A new message goes through the base send. An edit builds the message here so the base
        // publish path is skipped, and a null result from buildMessage means validation has
        // already shown a toast.
        if (StringUtils.isEmpty(msgId)) {
            super.doSend();
        } else {
            Message message = buildMessage(true);
            if (message == null) {
                return;
            }
            hideKeyboard();
            // 设置发布消息的专有属性
            message.setGroupNumber(groupNumber);

            Utility.fillSenderInfo(message);

            // 填充属性
            fillMessageInfo(message);

            // pendingMessage must be set before uploadMedia or sendMessageToServer is called,
            // because sendMessageToServer sends pendingMessage. Media, when present, are uploaded
            // first.
            List<Media> medias = message.getMedias();
            if (hasChapterInfo()) {
                showLoadingWithId(R.string.submitting_data, false);
                ensureHandler();
                if (medias != null && !medias.isEmpty()) {
                    pendingMessage = message;
                    uploadMedia();
                } else {
                    pendingMessage = message;
                    sendMessageToServer();
                }
            }
        }
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        // The picker is closed whenever the soft keyboard appears.
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped, because the handling
        // below touches views.
        if (!isAdded()) {
            return;
        }
        Request r = response.getRequestInfo();
        // Id 9730 is handled here as a recipient-defaults result. Only a response with code 1 is
        // used, and the type stored in the request data ("1" for "to", "2" for cc) decides which
        // list fillRecipients fills. All other ids go to the base class.
        if (r.getRequestId() == 9730) {
            ApprovalResp t = (ApprovalResp) response.getData();
            if (t != null && t.getCode() == 1) {
                Object d = r.getData();
                String type = ((ApprovalLogic.ApprovalRequestData) d).getType();
                if (StringUtils.isEmpty(type)) {
                    return;
                }
                fillRecipients(t, type);
            }
        } else {
            super.onRequestResponse(response);
        }
    }

    @Override
    protected void sendMessageToServer() {
        // An edit is sent as an update of the stored message, with fromWhere and a weak-reference
        // listener, so the response reaches onRequestResponse only while the fragment is still
        // referenced.
        if (StringUtils.isEmpty(msgId)) {
            super.sendMessageToServer();
        } else {
            MessageManager.getInstance(getActivity()).updateGroupMessage4(pendingMessage, getCurrentUserId(), fromWhere,
                    new WeakRefResponseListener(this),
                    MessageManager.buildMessageUri(groupNumber));
        }
    }

    @Override
    protected Message buildMessage(boolean inputFlag) {
        // Checks run in this order: category, then "to" members, then the time for type 1039. The
        // first failure shows a toast and returns null, and callers stop on null. Only toMembers
        // are checked, so selectedRelation alone does not pass.
        if (StringUtils.isEmpty(categoryId)) {
            showShortToast(getString(R.string.please_select_fmt_toast, getTypeTitle()));
            return null;
        }
        if (isMembersEmpty()) {
            showShortToast("1039".equals(getMessageType()) ? R.string.please_select_work_to : R.string.please_selected_approval_person);
            return null;
        }

        if ("1039".equals(getMessageType()) && startDate == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.publish_task_time));
            return null;
        }

        Message message = super.buildMessage(inputFlag);
        if (message == null) {
            return null;
        }

        if (!StringUtils.isEmpty(msgId)) {
            // While editing, the message takes the stored id, so the server updates it instead of
            // creating a new one. A non-numeric msgId would throw NumberFormatException here.
            message.setId(Long.parseLong(msgId));
            if (localMessage != null) {
                message.setExtraInfo(localMessage.getExtraInfo());
            }
        }
        message.setExtensionType(categoryId);
        message.setTitle(categoryName);
        message.setCategoryId(Long.parseLong(categoryId));

        // PraiseInfo entries from the base message are kept, and the new entries are appended
        // after them. The list is set on the message again at the end, so every path stores the
        // full list.
        List<PraiseInfo> praiseInfos = message.getPraiseInfos();
        if (praiseInfos == null) {
            praiseInfos = new ArrayList<>();
        }

        PraiseInfo info = new PraiseInfo();
        if (selectedRelation != null) {
            info.setAvatar(selectedRelation.getAvatar());
            info.setName(selectedRelation.getName());
            info.setType("1");
            info.setUserId(selectedRelation.getUserId());
            info.setCategory("to");
            info.setRemark(selectedRelation.getRemark());
            praiseInfos.add(info);
            message.setPraiseInfos(praiseInfos);
        }

        if (toMembers != null && !toMembers.isEmpty()) {
            for (GroupRelationInfo p : toMembers) {
                info = new PraiseInfo();
                praiseInfos.add(info);
                info.setType("1");
                info.setUserId(p.getUserId());
                info.setName(p.getName());
                info.setAvatar(p.getAvatar());
                info.setCategory("to");
                info.setRemark(p.getRemark());
                // Each recipient takes the id of the stored member with the same userId, and the
                // last match wins. For example, with toMembers [A, B] and a stored member A with
                // id 10, A is sent with id 10 and B with no id.
                if (localReceivers != null && !localReceivers.isEmpty()) {
                    for (ContentQueries.MessageMember m : localReceivers) {
                        if (StringUtils.isEqual(m.getUserId(), p.getUserId())) {
                            info.setId(m.getId());
                        }
                    }
                }
            }
        }

        // Cc members use category "executor" and take their remark from getExtraRemark, where "to"
        // entries use getRemark. While selectAll is true none of them are added, even if ccMembers
        // holds a list.
        if (!selectAll && ccMembers != null && !ccMembers.isEmpty()) {
            for (GroupRelationInfo p : ccMembers) {
                info = new PraiseInfo();
                praiseInfos.add(info);
                info.setType("1");
                info.setUserId(p.getUserId());
                info.setName(p.getName());
                info.setAvatar(p.getAvatar());
                info.setCategory("executor");
                info.setRemark(p.getExtraRemark());
            }
        }
        // At most one time is sent, of type "end". While editing it carries the stored timeId and
        // msgId, and its value is the normalized date formatted as GMT.
        if (startDate != null) {
            List<MsgTime> times = new ArrayList<MsgTime>();
            MsgTime t = new MsgTime();
            if (!StringUtils.isEmpty(timeId)) {
                t.setId(Long.parseLong(timeId));
            }
            if (!StringUtils.isEmpty(msgId)) {
                t.setMsgId(Long.parseLong(msgId));
            }
            t.setType("end");
            t.setValue(TimeFormatUtil.formatGmtDateTime(getActivity(), TimeFormatUtil.normalizeDate(startDate)));
            times.add(t);
            message.setTimes(times);
        }

        message.setPraiseInfos(praiseInfos);
        return message;
    }

    protected String getTypeTitle() {
        // Label for the category row. Types 1235 and 1050 share one label, and any unknown type
        // falls back to the approval label.
        if ("1001".equals(getMessageType())) {
            return getString(R.string.approval_type_title);
        } else if ("1039".equals(getMessageType())) {
            return getString(R.string.work_type_title);
        } else if ("1235".equals(getMessageType())) {
            return getString(R.string.teacher_leave_type_title);
        } else if ("1050".equals(getMessageType())) {
            return getString(R.string.teacher_leave_type_title);
        } else {
            return getString(R.string.approval_type_title);
        }
    }

    /**
     * 判断发送对象是否是空
     */
    protected boolean isMembersEmpty() {
        // Protected, so subclasses can change which members count as required.
        return toMembers == null || toMembers.isEmpty();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // needData becomes true for a new message, or when the stored record for msgId cannot be
        // found. In those cases the cached category and selections are used instead.
        boolean needData = false;
        if (!StringUtils.isEmpty(msgId)) {
            Uri uri = MessageManager.buildMessageUri(getGroupNumber());
            Uri receiveUri = uri;
            // With fromWhere 3 the record is read from a different URI, while the member query
            // below still uses the group's message list URI.
            if (fromWhere == 3) {
                receiveUri = (ClassTreeContract.McUris.mcSUri);
            }
            ContentQueries.ContentRecord message = ContentQueries.ContentRecord.query(getActivity(),
                    receiveUri, msgId, getCurrentUserId());
            if (message != null) {
                localMessage = message;
                // The stored message's category replaces any category passed in the arguments.
                categoryId = message.getCategoryId();
                categoryName = message.getCategoryName();
                typeValueView.setText(StringUtils.nullToEmpty(categoryName));
                List<ContentQueries.MessageMember> mems = ContentQueries.MessageMember.listMembersByType(MessageManager.getMessageListUri(getGroupNumber()), getActivity(), msgId, getCurrentUserId(), "to");
                if (mems != null) {
                    toMembers = new ArrayList<>();
                    localReceivers = mems;
                    for (ContentQueries.MessageMember member : mems) {
                        // Members with status "d" are not shown or sent as recipients, but they
                        // stay in localReceivers for matching ids.
                        if ("d".equals(member.getStatus())) {
                            continue;
                        }
                        GroupRelationInfo r = new GroupRelationInfo();
                        toMembers.add(r);
                        r.setUserId(member.getUserId());
                        r.setName(member.getName());
                        r.setAvatar(member.getAvatar());
                    }
                }
                // The label shows the name when there is exactly one recipient and a count
                // otherwise; for example, three recipients produce the count format with 3.
                if (toMembers == null || toMembers.isEmpty()) {
                    toMembersView.setText("");
                } else {
                    int count = toMembers.size();
                    if (count != 1) {
                        toMembersView.setText(getString(R.string.publish_notice_members_fmt, count));
                    } else {
                        GroupRelationInfo r = toMembers.get(0);
                        toMembersView.setText(r == null ? "" : StringUtils.nullToEmpty(r.getName()));
                    }

                }

                getEditor().setText(message.getContent());
                // Puts the cursor at the end of the restored text.
                getEditor().setSelection(getEditor().getText().length());
                // Of the stored "end" entries not marked "d" that parse as GMT time, the last one
                // wins. It sets timeId, startDate, the picker's date and the label.
                if ("1039".equals(getMessageType())) {
                    List<ContentQueries.TimeEntry> timeEntries = ContentQueries.TimeEntry.queryByMsgId(getActivity(), getCurrentUserId(), msgId);
                    if (timeEntries != null) {
                        for (ContentQueries.TimeEntry entry : timeEntries) {
                            if ("end".equals(entry.getType()) && !"d".equals(entry.getStatus())) {
                                String time = entry.getValue();
                                if (StringUtils.isEmpty(time)) {
                                    continue;
                                }
                                Date d = TimeFormatUtil.parseGmtTime(getActivity(), time);
                                if (d == null) {
                                    continue;
                                }
                                timeId = entry.getId();
                                startDate = d;
                                datePicker.setDate(startDate);
                                timeValueView.setText(TimeFormatUtil.formatDateTimeMinuteDate(getActivity(), startDate));
                            }
                        }
                    }
                }
            } else {
                needData = true;
            }
        } else {
            needData = true;
        }

        if (needData) {
            // With no cached category for this user, group and type, the method stops and the
            // category row stays empty until the user picks one.
            CategoryResp.Category c = UserPrefsCache.loadCategory(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType());
            if (c == null) {
                return;
            }
            categoryId = String.valueOf(c.getId());
            categoryName = StringUtils.nullToEmpty(c.getName());
            typeValueView.setText(StringUtils.nullToEmpty(categoryName));
            loadMembers();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }

        // Cancelled or failed results go straight to the base class, so none of the cases below
        // run for them.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Single-person result with a JSON object in "text". It stores selectedRelation, shows
            // its name and caches it for the current category.
            case 16384: {
                if (data == null) {
                    return;
                }
                String json = data.getStringExtra("text");
                if (StringUtils.isEmpty(json)) {
                    return;
                }
                selectedRelation = GroupRelationInfo.fromJson(json);
                if (selectedRelation == null) {
                    return;
                }
                toMembersView.setText(StringUtils.nullToEmpty(selectedRelation.getName()));
                UserPrefsCache.saveToPersonInfo(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), categoryId, selectedRelation);
                return;
            }

            // Category picker result. Missing or unparsable data clears the label but keeps
            // categoryId. A null id, or the category that is already selected, returns early so
            // the current members are kept.
            case 16387: {
                if (data == null) {
                    typeValueView.setText("");
                    return;
                }
                String str = data.getStringExtra("text");
                if (StringUtils.isEmpty(str)) {
                    typeValueView.setText("");
                    return;
                }
                CategoryResp.Category category = CategoryResp.Category.fromJson(str);
                if (category == null) {
                    typeValueView.setText("");
                    return;
                }

                if (category.getId() == null) {
                    return;
                }
                if (StringUtils.isEqual(String.valueOf(category.getId()), categoryId)) {
                    return;
                }
                categoryId = String.valueOf(category.getId());
                categoryName = category.getName();
                typeValueView.setText(StringUtils.nullToEmpty(categoryName));
                // The new category is cached first so the next start restores it. refreshToText
                // and refreshCcText then restore the selections cached for this category, and
                // loadMembers reads them again and may ask for defaults.
                UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(),
                        getGroupNumber(), getMessageType(), category);

                refreshToText();
                refreshCcText();
                loadMembers();

                super.onActivityResult(requestCode, resultCode, data);
                break;
            }

            // "To" picker result. An empty result clears the list and caches an empty,
            // non-select-all selection. loadMembers then finds a cached entry, so for type 1039 it
            // no longer requests defaults, while type 1001 still does.
            case 16386: {
                if (data == null) {
                    toMembersView.setText("");
                    toMembers = null;
                    GroupSelection selection = new GroupSelection();
                    selection.setSelectAll(false);
                    UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), "to", categoryId, selection);
                    return;
                }

                String json = data.getStringExtra("text");
                if (StringUtils.isEmpty(json)) {
                    toMembersView.setText("");
                    toMembers = null;
                    GroupSelection selection = new GroupSelection();
                    selection.setSelectAll(false);
                    UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), "to", categoryId, selection);
                    return;
                }
                // Parse failures are logged and leave toMembers null. A selection with those null
                // members is still cached, and the label is cleared.
                Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {
                }.getType();
                ArrayList<GroupRelationInfo> values = null;
                try {
                    values = (ArrayList<GroupRelationInfo>) GsonUtil.getGson().fromJson(json, type);
                } catch (Exception e) {
                    FileLogger.errorWithThrowable("PublishApprovalFragment", " fromJson error", e);
                }
                toMembers = values;
                GroupSelection selection = new GroupSelection();
                selection.setSelectAll(false);
                selection.setMembers(toMembers);
                UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), "to", categoryId, selection);
                if (toMembers != null && !toMembers.isEmpty()) {
                    int count = toMembers.size();
                    if (count != 1) {
                        toMembersView.setText(getString(R.string.publish_notice_members_fmt, count));
                    } else {
                        GroupRelationInfo r = toMembers.get(0);
                        toMembersView.setText(r.getName());
                    }
                } else {
                    toMembersView.setText("");
                }
                break;
            }

            // Cc or executor picker result. An empty result clears the list, resets the hint for
            // the type, sets selectAll to false and caches the empty selection under "executor"
            // for type 1001, or under the cc key otherwise.
            case 16385: {
                if (data == null) {
                    ccMembers = null;
                    if ("1039".equals(getMessageType())) {
                        ccMembersView.setHint(R.string.publish_work_members_to_title);
                    } else if ("1001".equals(getMessageType()) ||
                            "1050".equals(getMessageType()) ||
                            "1235".equals(getMessageType())) {
                        ccMembersView.setHint(getString(R.string.hint_optional));
                    } else {
                        ccMembersView.setHint(R.string.publish_approval_members_to_title);
                    }
                    ccMembersView.setText("");
                    selectAll = false;
                    GroupSelection selection = new GroupSelection();
                    selection.setSelectAll(false);
                    if ("1001".equals(getMessageType())) {
                        UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), "executor", categoryId, selection);
                    } else {
                        UserPrefsCache.saveCcPerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), categoryId, selection);
                    }
                    return;
                }

                String json = data.getStringExtra("text");
                if (StringUtils.isEmpty(json)) {
                    ccMembers = null;
                    if ("1039".equals(getMessageType())) {
                        ccMembersView.setHint(R.string.publish_work_members_to_title);
                    } else if ("1001".equals(getMessageType()) ||
                            "1050".equals(getMessageType()) ||
                            "1235".equals(getMessageType())) {
                        ccMembersView.setHint(getString(R.string.hint_optional));
                    } else {
                        ccMembersView.setHint(R.string.publish_approval_members_to_title);
                    }
                    ccMembersView.setText("");
                    selectAll = false;
                    GroupSelection selection = new GroupSelection();
                    selection.setSelectAll(false);
                    if ("1001".equals(getMessageType())) {
                        UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), "executor", categoryId, selection);
                    } else {
                        UserPrefsCache.saveCcPerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), categoryId, selection);
                    }
                    return;
                }
                // Read before the member list is parsed, because both together decide the branch
                // below.
                selectAll = data.getBooleanExtra("select_all", false);
                Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {
                }.getType();
                ArrayList<GroupRelationInfo> values = null;
                try {
                    values = (ArrayList<GroupRelationInfo>) GsonUtil.getGson().fromJson(json, type);
                } catch (Exception e) {
                    FileLogger.errorWithThrowable("PublishApprovalFragment", "at fromJson error", e);
                }
                ccMembers = values;
                // An explicit, non-empty selection is cached with its members and returns early,
                // so the flag-only save further down is skipped.
                if (!selectAll && ccMembers != null && !ccMembers.isEmpty()) {
                    ccMembersView.setText(getString(R.string.publish_notice_members_fmt, ccMembers.size()));
                    GroupSelection selection = new GroupSelection();
                    selection.setSelectAll(false);
                    selection.setMembers(ccMembers);
                    if ("1001".equals(getMessageType())) {
                        UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), "executor", categoryId, selection);
                        return;
                    }
                    UserPrefsCache.saveCcPerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), categoryId, selection);
                    UserPrefsCache.saveCcPerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), categoryId, selection);
                    return;
                }
                // A non-empty list that reaches this point came with select_all true, so it shows
                // "all" and stays excluded from the message. An empty list resets the hint and
                // clears selectAll.
                if (ccMembers != null && !ccMembers.isEmpty()) {
                    ccMembersView.setText(R.string.publish_notice_members_all);
                    selectAll = true;
                } else {
                    if ("1039".equals(getMessageType())) {
                        ccMembersView.setHint(R.string.publish_work_members_to_title);
                        ccMembersView.setText("");
                    } else if ("1001".equals(getMessageType()) ||
                            "1050".equals(getMessageType()) ||
                            "1235".equals(getMessageType())) {
                        ccMembersView.setText("");
                        ccMembersView.setHint(R.string.hint_optional);
                    } else {
                        ccMembersView.setHint(R.string.publish_approval_members_to_title);
                        ccMembersView.setText("");
                    }
                    selectAll = false;
                }


                // Only the flag is cached here, with no members. For example, select_all true with
                // 20 members is restored later as "all" alone.
                GroupSelection selection = new GroupSelection();
                selection.setSelectAll(selectAll);
                if ("1001".equals(getMessageType())) {
                    UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), "executor", categoryId, selection);
                } else {
                    UserPrefsCache.saveCcPerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), categoryId, selection);
                }

                break;
            }

            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onCancel() {
        // Closes the picker without changing startDate.
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.approval_type_view) {
            // The category picker's result comes back as request 16387.
            Intent intent = NormalActivity.newCategoryPickerIntent(getActivity(), categoryId, categoryName, getMessageType(), getGroupId(), getGroupNumber(), getGroupName());
            startActivityForResult(intent, 16387);
        } else if (id == R.id.approval_person_view) {
            // Both member pickers require a category, because the cache keys and default
            // recipients depend on categoryId.
            if (StringUtils.isEmpty(categoryId)) {
                showShortToast(getString(R.string.please_select_fmt_toast, getTypeTitle()));
                return;
            }
            // Already chosen ids are passed in without duplicates so the picker can preselect
            // them.
            ArrayList<String> selectedIds = null;
            if (toMembers != null && !toMembers.isEmpty()) {
                selectedIds = new ArrayList<String>();
                for (GroupRelationInfo info : toMembers) {
                    String id1 = info.getUserId();
                    if (selectedIds.contains(id1)) {
                        continue;
                    }
                    selectedIds.add(id1);
                }
            }
            Intent intent = GroupMembers.newPickerIntent(getActivity(), getGroupId(),
                    getGroupNumber(),
                    getGroupName(),
                    true,
                    selectedIds, null);
            GroupMembers.putSelectType(intent, 1);
            // Selection type 1 is used, with a limit of 5 except for type 1039, and select-all is
            // hidden.
            if (!"1039".equals(getMessageType())) {
                GroupMembers.putMaxCount(intent, 5, R.string.publish_approval_person_limit_tip);
            }
            GroupMembers.putShowSelectAll(intent, false);
            startActivityForResult(intent, 16386);
        } else if (id == R.id.approval_relation_item) {
            if (StringUtils.isEmpty(categoryId)) {
                showShortToast(getString(R.string.please_select_fmt_toast, getTypeTitle()));
                return;
            }
            ArrayList<String> selectedIds = null;
            if (ccMembers != null && !ccMembers.isEmpty()) {
                selectedIds = new ArrayList<String>();
                for (GroupRelationInfo info : ccMembers) {
                    String id1 = info.getUserId();
                    if (selectedIds.contains(id1)) {
                        continue;
                    }
                    selectedIds.add(id1);
                }
            }
            Intent intent = GroupMembers.newPickerIntent(getActivity(), getGroupId(),
                    getGroupNumber(),
                    getGroupName(),
                    true,
                    selectedIds, null);
            // For type 1001 the row picks executors: select type 1, at most 5 and no select-all
            // preset. Other types use select type 2 with the current selectAll preset. Both allow
            // an empty result.
            if (!"1001".equals(getMessageType())) {
                GroupMembers.putSelectAll(intent, selectAll);
            }
            GroupMembers.putAllowEmpty(intent, true);
            if ("1001".equals(getMessageType())) {
                GroupMembers.putSelectType(intent, 1);
                GroupMembers.putMaxCount(intent, 5, R.string.publish_approval_executor_limit_tip);
            } else {
                GroupMembers.putSelectType(intent, 2);
            }
            startActivityForResult(intent, 16385);
        } else if (id == R.id.approval_time_view) {
            // datePicker is null unless the type is 1039 and the time row exists, so for other
            // types the click does nothing.
            if (datePicker != null) {
                datePicker.setTitleText(getString(R.string.publish_task_time));
                datePicker.show();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            categoryId = data.getString("category_id");
            categoryName = data.getString("category_name");
            if (data.containsKey("msg_id")) {
                msgId = data.getString("msg_id");
            }
            // Defaults to 1 when the argument is absent.
            fromWhere = data.getInt("from_where", 1);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View v = view.findViewById(R.id.approval_type_view);
        v.setOnClickListener(this);
        typeKeyView = (TextView) v.findViewById(R.id.key);
        typeValueView = (TextView) v.findViewById(R.id.value);
        typeValueView.setHint(R.string.hint_should);
        typeKeyView.setText(getTypeTitle());

        personView = view.findViewById(R.id.approval_person_view);
        personView.setOnClickListener(this);
        TextView key = (TextView) personView.findViewById(R.id.key);
        if ("1039".equals(getMessageType())) {
            key.setText(getString(R.string.work_to_title));
        } else {
            key.setText(R.string.publish_approval_person);
        }
        toMembersView = (TextView) personView.findViewById(R.id.value);
        toMembersView.setHint(R.string.hint_should);

        relationItemView = view.findViewById(R.id.approval_relation_item);
        relationItemView.setOnClickListener(this);
        ccKeyView = (TextView) relationItemView.findViewById(R.id.key);
        ccKeyView.setText(R.string.approval_cc_title);
        ccMembersView = (TextView) relationItemView.findViewById(R.id.value);
        // The relation row starts hidden. The type checks below show it only for 1001, with the
        // executor label, and for 1235 and 1050, with another label; for 1039 and other types it
        // stays hidden and only its hint is set.
        relationItemView.setVisibility(View.GONE);

        if ("1001".equals(getMessageType()) ||
                "1050".equals(getMessageType()) ||
                "1235".equals(getMessageType())) {
            ccKeyView.setHint(R.string.hint_optional);
        } else {
            ccKeyView.setHint(R.string.hint_should);
        }


        if ("1039".equals(getMessageType())) {
            ccMembersView.setHint(R.string.publish_work_members_to_title);
        } else if ("1001".equals(getMessageType())) {
            relationItemView.setVisibility(View.VISIBLE);
            ccKeyView.setText(R.string.approval_executor_title);
        } else if ("1235".equals(getMessageType()) ||
                "1050".equals(getMessageType())) {
            relationItemView.setVisibility(View.VISIBLE);
            ccKeyView.setText(R.string.put_on_record_person_tittle);
        } else {
            ccMembersView.setHint(R.string.publish_approval_members_to_title);
        }
        relationItemView.setOnClickListener(this);

        View timeView = view.findViewById(R.id.approval_time_view);
        // Layouts without the time row stop here, so the picker is never set up and datePicker
        // stays null.
        if (timeView == null) {
            return;
        }
        if ("1039".equals(getMessageType())) {
            timeView.setVisibility(View.VISIBLE);
            timeView.setOnClickListener(this);
            TextView key1 = (TextView) timeView.findViewById(R.id.key);
            key1.setText(R.string.publish_task_time);
            // The picker gets this fragment as its listener, so onConfirm and onCancel come from
            // it. Hour selection is turned off and the picker starts at the current date.
            datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
            datePicker.setPickerEventListener(this);
            datePicker.setSelectFutureEnabled(false);
            datePicker.setHourEnabled(false);
            datePicker.setDate(new Date());
            timeValueView = (TextView) timeView.findViewById(R.id.value);
            timeValueView.setHint(R.string.hint_should);
        } else {
            if (view.findViewById(R.id.approval_time_view) != null) {
                view.findViewById(R.id.approval_time_view).setVisibility(View.GONE);
            }
        }
    }

    /**
     * 获取授权人列表
     */
    private void fillRecipients(ApprovalResp t, String type) {
        // Only the first default entry is used. Type "1" takes its toUsers, any other type takes
        // executorUsers, and user ids are turned into strings.
        List<ApprovalResp.ApprovalPerson> persons = t.getTreatDefaults();
        if (persons == null || persons.isEmpty()) {
            return;
        }

        ApprovalResp.ApprovalPerson p = persons.get(0);
        if (p == null) {
            return;
        }
        List<ApprovalMetaData> tos = "1".equals(type) ? p.getToUsers() : p.getExecutorUsers();
        if (tos == null || tos.isEmpty()) {
            return;
        }
        List<GroupRelationInfo> relations = new ArrayList<>();
        for (ApprovalMetaData data : tos) {
            GroupRelationInfo r = new GroupRelationInfo();
            r.setAvatar(data.getAvatar());
            r.setUserId(String.valueOf(data.getUserId()));
            r.setName(data.getName());
            relations.add(r);
        }
        if (relations.isEmpty()) {
            return;
        }
        // "To" defaults replace toMembers and are cached with their members, so the next
        // loadMembers restores them.
        if ("1".equals(type)) {
            toMembers = relations;
            int count = toMembers.size();
            if (count == 1) {
                toMembersView.setText(toMembers.get(0).getName());
            } else {
                toMembersView.setText(getString(R.string.publish_notice_members_fmt, count));
            }
            GroupSelection selection = new GroupSelection();
            selection.setSelectAll(false);
            selection.setMembers(toMembers);
            UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), "to", categoryId, selection);
        }
        // Cc defaults replace ccMembers, but the cached selection stores only the selectAll flag,
        // without the members. For type 1001 it is saved under "executor", otherwise under the cc
        // key.
        if ("2".equals(type)) {
            ccMembers = relations;
            if (ccMembers.size() == 1) {
                ccMembersView.setText(ccMembers.get(0).getName());
            } else {
                ccMembersView.setText(getString(R.string.publish_notice_members_fmt, ccMembers.size()));
            }
            GroupSelection selection = new GroupSelection();
            selection.setSelectAll(selectAll);
            if ("1001".equals(getMessageType())) {
                UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), "executor", categoryId, selection);
            } else {
                UserPrefsCache.saveCcPerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), categoryId, selection);
            }
        }
    }

    private void requestApproval(String type) {
        // Does nothing without a category. A cached response file for this user, group, category
        // and type fills the list at once when its code is 1; a network request is then always
        // sent and fills the list again through onRequestResponse.
        if (StringUtils.isEmpty(categoryId)) {
            return;
        }
        String key = ApprovalLogic.buildApprovalFileKey(getCurrentUserId(), groupNumber, categoryId, type);
        ApprovalResp t = Utility.readCacheFile(getActivity(), getCurrentUserId(), key,
                ApprovalResp.class);
        if (t != null && t.getCode() == 1) {
            fillRecipients(t, type);
        }
        ensureHandler();
        // Type 1001 asks for approval persons; every other type asks for the work-order principal
        // list.
        if ("1001".equals(getMessageType())) {
            new ApprovalLogic(getActivity().getApplicationContext()).getApprovalPerson(getCurrentUserId(), categoryId,
                    groupNumber, type, true, new WeakRefResponseListener(this));
        } else {
            new ApprovalLogic(getActivity().getApplicationContext()).getWorkOrderPrincipalList(getCurrentUserId(), categoryId,
                    groupNumber, type, true, new WeakRefResponseListener(this));
        }

    }

    /**
     * 加载上次一组成员选择相同
     */
    private void loadMembers() {
        // With no cached "to" selection, types 1001 and 1039 request defaults, and the list and
        // label are then cleared. A cached but empty selection requests defaults only for type
        // 1001.
        GroupSelection to = UserPrefsCache.loadPerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), "to", categoryId);
        if (to == null) {
            if ("1001".equals(getMessageType()) ||
                    "1039".equals(getMessageType())) {
                requestApproval("1");
            }
            toMembersView.setText("");
            toMembers = null;
        } else {
            toMembers = to.getMembers();
            if (toMembers != null && !toMembers.isEmpty()) {
                int count = toMembers.size();
                if (count != 1) {
                    toMembersView.setText(getString(R.string.publish_notice_members_fmt, count));
                } else {
                    toMembersView.setText(toMembers.get(0).getName());
                }
            } else {
                if ("1001".equals(getMessageType())) {
                    requestApproval("1");
                }
                toMembersView.setText("");
            }
        }

        // For type 1001 this row's cache is the "executor" entry; other types use the cc entry.
        GroupSelection cc;
        if ("1001".equals(getMessageType())) {
            cc = UserPrefsCache.loadPerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), "executor", categoryId);
        } else {
            cc = UserPrefsCache.loadCcPerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), categoryId);
        }
        // With no cache, selectAll is reset to false, the hint is set for the type, and only type
        // 1001 requests executor defaults.
        if (cc == null) {
            ccMembers = null;
            selectAll = false;
            if ("1039".equals(getMessageType())) {
                ccMembersView.setHint(R.string.publish_work_members_to_title);
            } else if ("1001".equals(getMessageType()) ||
                    "1050".equals(getMessageType()) ||
                    "1235".equals(getMessageType())) {
                ccMembersView.setHint(R.string.hint_optional);
            } else {
                ccMembersView.setHint(R.string.publish_approval_members_to_title);
            }
            if ("1001".equals(getMessageType())) {
                requestApproval("2");
            }
        } else {
            // A cached select-all sets only the "all" hint and leaves ccMembers as they were.
            // Otherwise the label shows one name or a count, and an empty list shows the type's
            // placeholder text as text.
            selectAll = cc.isSelectAll();
            if (!selectAll) {
                ccMembers = cc.getMembers();
                if (ccMembers != null && !ccMembers.isEmpty()) {
                    if (ccMembers.size() == 1) {
                        ccMembersView.setText(ccMembers.get(0).getName());
                    } else {
                        ccMembersView.setText(getString(R.string.publish_notice_members_fmt, ccMembers.size()));
                    }
                } else {
                    if ("1039".equals(getMessageType())) {
                        ccMembersView.setText(R.string.publish_work_members_to_title);
                    } else if ("1001".equals(getMessageType()) ||
                            "1050".equals(getMessageType()) ||
                            "1235".equals(getMessageType())) {
                        ccMembersView.setText(getString(R.string.hint_optional));
                    } else {
                        ccMembersView.setText(R.string.publish_approval_members_to_title);
                    }
                    if ("1001".equals(getMessageType())) {
                        requestApproval("2");
                    }
                }
            } else {
                ccMembersView.setHint(R.string.publish_notice_members_all);
            }
        }
    }

    /**
     * 从缓存恢复抄送成员
     */
    private void refreshCcText() {
        // Reads the cc entry for every type and changes nothing when there is none. The label is
        // updated only for a non-empty list or select-all, and a single member is shown as a
        // count, not by name.
        GroupSelection cc = UserPrefsCache.loadCcPerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), categoryId);
        if (cc == null) {
            return;
        }
        selectAll = cc.isSelectAll();
        if (!selectAll) {
            ccMembers = cc.getMembers();
            if (ccMembers != null && !ccMembers.isEmpty()) {
                ccMembersView.setText(getString(R.string.publish_notice_members_fmt, ccMembers.size()));
            }
        } else {
            ccMembersView.setText(R.string.publish_notice_members_all);
        }
    }

    /**
     * 从缓存恢复发送对象
     */
    private void refreshToText() {
        // Changes nothing when no selection is cached for the category. A cached selection
        // replaces toMembers, but the label is updated only when the list is non-empty.
        GroupSelection to = UserPrefsCache.loadPerson(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), "to", categoryId);
        if (to != null) {
            toMembers = to.getMembers();
            if (toMembers != null && !toMembers.isEmpty()) {
                int count = toMembers.size();
                if (count != 1) {
                    toMembersView.setText(getString(R.string.publish_notice_members_fmt, count));
                } else {
                    toMembersView.setText(toMembers.get(0).getName());
                }
            }
        }
    }
}
